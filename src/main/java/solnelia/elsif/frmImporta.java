/*
 * Imports company data into the local SQLite databases along one of two paths chosen by radio
 * buttons. The direct path asks a server whether receipts are still pending and then hands the
 * work to ImportaDados. After a successful run it copies the company name into the config database
 * and chains GetPars and then GetDevK_CRY. The ECN path runs TestaImportaECN, which either offers
 * to send an update request (ProcessaPedidoActualizacaoPDA) or starts GetDadosECN. GetDadosECN
 * downloads a fixed-width text file and rebuilds the local tables inside one transaction. The
 * tasks share ctx, mECN, mECNDataFile and lastDateImporta, and both paths are blocked while local
 * movements, receipts or price records are still unsent.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.util.EncodingUtils;

/**
 * Every background step is an AsyncTask inner class that reads the activity's fields, and each one
 * starts the next step from its onPostExecute or from an alert callback, so the order of steps
 * lives in those callbacks rather than in one method.
 */
public class frmImporta extends Activity {

    /**
     * When CheckDBImagens fails, onCreate forces chkImportaImg checked and disabled, so the image
     * import cannot be turned off while the image database cannot be queried.
     */
    private CheckBox chkImportaInv, chkImportaImg;
    /**
     * Set from Funcoes.IsBigDisplay and used only to choose between the two layouts; both layouts
     * must define every view id looked up below.
     */
    private boolean bigscr = false;
    /**
     * Holds the UltimaImportacaoECN text read by ReadConfig. ReadConfig turns null into an empty
     * string, so after onCreate it is never null, and an empty value means no previous ECN import
     * date is recorded.
     */
    private String lastDateImporta;
    /**
     * Shared by every ECN task for web-service calls. Its Servidor string is also the base of the
     * download URL built in GetDadosECN.
     */
    private ECN mECN;
    /**
     * Written by TestaImportaECN in the background from WS_TabelasPDACheck, compared with
     * lastDateImporta in its onPostExecute, and stored as UltimaImportacaoECN by GetDadosECN; it
     * stays null until TestaImportaECN reaches that call.
     */
    private GregorianCalendar mECNDataFile;
    /**
     * The checked button decides which task the confirmation starts; if neither is checked,
     * confirming does nothing.
     */
    private RadioButton radECN, radDirect;
    /**
     * The activity itself, kept so that inner classes and listeners can open databases and show
     * alerts; it must be assigned before anything in onCreate that opens a database.
     */
    Context ctx;
    /**
     * Kept as a field so the automatic start in onCreate and the retry after a failed direct
     * import can call performClick and rerun the whole checked flow.
     */
    Button butImporta;

    /**
     * Builds an intent that opens this activity with an "auto" extra. The text is upper-cased, so
     * "s" and "S" both trigger the automatic import in onCreate, and any other value only opens
     * the screen. acao must not be null because toUpperCase is called on it.
     */
    public static Intent GetBaseIntent(Context caller, String acao) {

        Intent it = new Intent(caller, frmImporta.class);
        Bundle bundle = new Bundle();
        //ENVIA UMA ACTION OPCIONAL AO INICIAR ESTE FORM
        bundle.putString("auto", acao.toUpperCase());
        it.putExtras(bundle);
        return it;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ctx is set first because CheckDBImagens and ReadConfig below open databases through it.
        ctx = this;

        bigscr = Funcoes.IsBigDisplay(this);
        mECN = new ECN();
        // The saved "ecnserver" setting overrides the server; when the setting is absent the
        // default is the value ECN already holds.
        mECN.Servidor = SaveSettings.getStringSetting(this, "ecnserver", mECN.Servidor);
        if (bigscr) setContentView(R.layout.frmimporta_tab);
        else setContentView(R.layout.frmimporta);

        radECN = (RadioButton) findViewById(R.id.frmimporta_ecn);
        radDirect = (RadioButton) findViewById(R.id.frmimporta_direct);

        chkImportaInv = (CheckBox) findViewById(R.id.frmimporta_chkImportaInv);
        chkImportaImg = (CheckBox) findViewById(R.id.frmimporta_chkImportaImg);
        // When MainMod.ImportaDadosECN is 0 the ECN option is disabled and the direct path is
        // preselected, so only the direct import can be started.
        if (MainMod.ImportaDadosECN == 0) {

            radECN.setEnabled(false);
            radDirect.setChecked(true);

        }

        // CheckDBImagens returns false only when opening or querying the image table throws.
        if (!CheckDBImagens()) {

            chkImportaImg.setChecked(true);
            chkImportaImg.setEnabled(false);

        }

        // Must run after ctx is set; it fills lastDateImporta, which TestaImportaECN later reads
        // without a null check.
        ReadConfig();

        butImporta = (Button) findViewById(R.id.but_frmImporta_Importar);
        butImporta.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CheckCondicoesParaImportar shows its own alert when it refuses, so a false
                // result needs no further message here.
                if (CheckCondicoesParaImportar()) {

                    final Alert alrtChamadaWS = new Alert(ctx);
                    alrtChamadaWS.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context ctx, int button, String sMsg, String txt, String par) {
                            // Button 1 is taken as the OK of the OK/Cancel alert; any other button
                            // cancels without starting a task.
                            if (button == 1) {

                                // The direct path first checks for pending receipts on the server;
                                // the ECN path first tests connectivity and the state of the last
                                // transactions.
                                if (radDirect.isChecked())

                                    new CheckRecibosPorProcessar().execute();


                                else if (radECN.isChecked())
                                    new TestaImportaECN().execute();

                            }
                        }
                    });
                    alrtChamadaWS.ShowOkCancelAlert("Importação de Dados:", "Confirma a Importação dos Dados?");
                }
            }
        });
        // Returning true consumes the long press, so the hint toast is shown and the click
        // listener is not fired as well.
        butImporta.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(ctx, "Importar os dados da Sede", Toast.LENGTH_SHORT
                ).show();
                return true;
            }
        });


        //Importação automática quando pedida pelo Intent
        Bundle params = getIntent().getExtras();

        // The click listener is registered above, so performClick runs the same pending-data
        // checks and confirmation alert as a manual tap; only the value "S" triggers it.
        if (params != null && params.containsKey("auto")) {

            String retparametro = params.getString("auto");
            if (retparametro.equals("S"))
                butImporta.performClick();
        }


    }


    /**
     * Asks the server how many receipts are still pending. A negative count reports a connection
     * or credential problem, a positive count blocks the import, and zero starts ImportaDados with
     * the two checkbox choices.
     */
    private class CheckRecibosPorProcessar extends AsyncTask<Void, Void, Void> {

        ProgressDialog pgdial;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
         * thread after the background work returns.
         */
        private int retRecibos = 0;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts and dismissed in onPostExecute
            // whatever the result.
            pgdial = android.app.ProgressDialog.show(ctx,
                    "Aguarde por favor",
                    "Verificando a Existência de Recibos por Processar!");
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // All connection values come from MainMod; the reply is a count of pending receipts or
            // a negative code.
            retRecibos = AndroidImportService.WSTemRecibosPorProcessar(
                    MainMod.ServerAddress,
                    MainMod.SQLServer,
                    MainMod.SQLLogin,
                    MainMod.SQLPassword,
                    MainMod.SQLDatabase,
                    MainMod.Vendedor,
                    MainMod.CodEcnVendedor,
                    MainMod.Config_Fornecedor_CodigoECN
            );


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Any exception from dismiss is only printed, so the result below is still handled.
            try {
                pgdial.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The two negative cases: -2 shows the server-address message, and any other negative
            // value, such as -1, shows the SQL Server credentials message.
            if (retRecibos < 0) {
                if (retRecibos == -2) {

                    new Alert(ctx).ShowInfoAlert("Não é possível importar!", "Verifique o endereço do servidor para transferência de dados e se o mesmo se encontra disponível", "Ok");

                } else {

                    new Alert(ctx).ShowInfoAlert("Não é possível importar!", "Verifique as credenciais de acesso ao SQL Server (Base de Dados, Login e Password).", "Ok");

                }
            } else {

                if (retRecibos > 0) {

                    new Alert(ctx).ShowInfoAlert("Atenção", "Não pode importar, porque tem recibos por processar na sede!!", "OK").show();

                } else {


                    // Zero pending receipts: the import runs with the current states of the
                    // inventory and image checkboxes, and its listener receives the success flag
                    // and the error text.
                    ImportaDados implmtr = new ImportaDados(ctx, chkImportaInv.isChecked(), chkImportaImg.isChecked());
                    implmtr.setOnImportouListener(new ImportaDados.onImportouListener() {
                        @Override
                        public void onImportou(boolean XOk, String xErr) {

                            if (XOk) {

                                // After a successful import, the first Config row with numregisto
                                // > 0 supplies NomeEmpresa. That name and MainMod.Mov_AppVersion
                                // are written into the active company's Configura row in the
                                // config database. When no such row exists, only the cursor is
                                // closed and GetPars is not started.
                                DB_Empresa empresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
                                empresa.open();
                                Cursor cur = empresa.Database().rawQuery("Select * from Config where numregisto>0 ", null);
                                if (cur != null) {
                                    if (cur.getCount() > 0) {
                                        cur.moveToFirst();
                                        String NomeEmpresa = cur.getString(cur.getColumnIndex("NomeEmpresa"));
                                        cur.close();

                                        DB_Config dbCfg = new DB_Config(ctx, MainMod.DB_ConfigName);
                                        dbCfg.open();
                                        // Row number of the active company, used as the key for
                                        // the Update below.
                                        int numreg = dbCfg.GetNumRegistoEmpresaActiva();
                                        ContentValues values = new ContentValues();
                                        values.put("NomeEmpresa", NomeEmpresa);
                                        values.put("LastVersion", MainMod.Mov_AppVersion);
                                        dbCfg.Update("Configura", values, numreg);
                                        dbCfg.close();

                                        // GetPars starts only after the config row has been
                                        // updated, and GetPars in turn starts GetDevK_CRY.
                                        new GetPars().execute();
                                    } else {
                                        cur.close();
                                    }
                                }
                                empresa.close();

                            } else {

                                // A failed import shows the error text; pressing button 1 replays
                                // the whole Importar flow through performClick, including the
                                // pending-data checks and the confirmation.
                                final Alert alert = new Alert(ctx);
                                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                    @Override
                                    public void RetAlert(Context ctx, int button, String sMsg, String txt, String par) {

                                        if (button == 1) {

                                            //REPLICA AS ACÇÕES DO BOTÃO IMPORTAR
                                            butImporta.performClick();

                                        }

                                    }
                                });
                                alert.ShowInfoAlert("Erro", "A Importação terminou com erros.\n" + xErr + "\nNecessita importar novamente os dados!", "Ok");


                            }

                        }
                    });
                    implmtr.Start_Importa();

                }
            }
        }

    }

    /**
     * Fetches eight values from WsGetK, indexes 0 to 7, all with the same two encrypted arguments,
     * and stores them as par1 to par8 in the NV table. They are kept all-or-nothing: one reply
     * starting with "exp_" clears all eight, and nothing is saved unless every one is non-empty.
     */
    private class GetPars extends AsyncTask<Void,Void,Void> {

        /**
         * GetDevK_CRY runs after every GetPars, whether or not the eight values were saved.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new GetDevK_CRY().execute(ctx);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Becomes 1 only when all eight replies are non-empty after the "exp_" check; the
            // database is written only in that case.
            int par1Ok = 0;
            String retPar1 = "";
            String retPar2 = "";
            String retPar3 = "";
            String retPar4 = "";
            String retPar5 = "";
            String retPar6 = "";
            String retPar7 = "";
            String retPar8 = "";
            try {

                // Both arguments come from CryptBlowFish.encrypt with a string built from
                // MainMod.GlobalCache; "UTF8" and "UTF-8" name the same charset in Java, so the
                // mixed spellings decode the bytes the same way.
                retPar1 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        0);


                retPar2 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        1);


                retPar3 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        2);

                retPar4 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        3);


                retPar5 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        4);

                retPar6 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        5);

                retPar7 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        6);

                retPar8 = AndroidImportService.WsGetK(MainMod.ServerAddress,
                        CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP, "UTF8"), new String(MainMod.GlobalCache, "UTF-8")),
                        CryptBlowFish.encrypt(MainMod.AEResult, new String(MainMod.GlobalCache, "UTF8")),
                        7);


                // A single "exp_" reply among the eight blanks all of them, so the length test
                // below fails and nothing is stored.
                if (retPar1.startsWith("exp_") ||
                        retPar2.startsWith("exp_") ||
                        retPar3.startsWith("exp_") ||
                        retPar4.startsWith("exp_") ||
                        retPar5.startsWith("exp_") ||
                        retPar6.startsWith("exp_") ||
                        retPar7.startsWith("exp_") ||
                        retPar8.startsWith("exp_")) {

                    retPar1 = "";
                    retPar2 = "";
                    retPar3 = "";
                    retPar4 = "";
                    retPar5 = "";
                    retPar6 = "";
                    retPar7 = "";
                    retPar8 = "";
                }

                // Example: seven non-empty replies and one empty one leave par1Ok at 0, and the
                // stored NV values stay as they were.
                if (retPar1.length() != 0 && retPar2.length() != 0 && retPar3.length() != 0
                        && retPar4.length() != 0 && retPar5.length() != 0 && retPar6.length() != 0
                        && retPar7.length() != 0 && retPar8.length() != 0) {
                    par1Ok = 1;
                }
            }
            catch(Exception e){
                // Any exception during the eight calls, such as a null reply reaching startsWith,
                // leaves par1Ok at 0, so nothing is written.
                e.printStackTrace();
            }

            if (par1Ok == 1) {

                    try {
                        ContentValues values = new ContentValues();
                        values.put("par1", retPar1);
                        values.put("par2", retPar2);
                        values.put("par3", retPar3);
                        values.put("par4", retPar4);
                        values.put("par5", retPar5);
                        values.put("par6", retPar6);
                        values.put("par7", retPar7);
                        values.put("par8", retPar8);

                        DB_Config cfg = new DB_Config(ctx, MainMod.DB_ConfigName);
                        cfg.open();

                        // NV is treated as a table with a single row: an insert when it is empty,
                        // otherwise an update.
                        int count = 0;
                        Cursor rset = cfg.Database().rawQuery("Select count(*) as conta from NV", null);
                        if (rset != null) {
                            if (rset.moveToFirst()) {
                                count = rset.getInt(rset.getColumnIndex("conta"));
                            }
                            rset.close();
                        }
                        if (count <= 0) {
                            cfg.Insert("NV", values);
                        } else {
                            // The update passes a null where clause, so it rewrites every row in
                            // NV, not just the first.
                            cfg.Database().update("NV", values, null, null);
                        }
                        cfg.close();
                    } catch (Exception newK) {
                        // A database failure here is only printed; the task still finishes and
                        // GetDevK_CRY still runs.
                        System.out.println(newK.getMessage());
                    }
            }

            return null;
        }
    }

    /**
     * Reports whether the ImagensProdutos table in the image database can be queried; any
     * exception while opening or querying yields false.
     */
    private boolean CheckDBImagens() {

        try{

            DB_Image dbImage = new DB_Image(ctx, MainMod.DB_EmpresaNameImg);
            dbImage.open();
            Cursor cur = dbImage.Database().rawQuery("Select count(*) from ImagensProdutos ;", null);
            cur.close();
            dbImage.close();

        } catch(Exception ex){

            return false;

        }
        return true;

    }

    /**
     * Refuses the import while local data is still waiting to be sent. Movements and receipts are
     * checked before competitor prices, and the first positive count shows its alert and returns
     * false, so at most one alert appears per tap.
     */
    private boolean CheckCondicoesParaImportar() {

        int CountResult = 0;
        CountResult = TemMovimentos();
        if (CountResult > 0) {
            new Alert(ctx).ShowInfoAlert("Atenção", "Não pode importar, porque tem movimentos ainda por enviar para o SQL Server!", "OK").show();
            return false;
        }

        CountResult = 0;
        CountResult = TemPrecosConcorrencia(ctx);
        if (CountResult > 0) {
            new Alert(ctx).ShowInfoAlert("Atenção", "Não pode importar, porque tem recolhas de preços da concorrência ainda por enviar para o SQL Server!", "OK").show();
            return false;
        }

        return true;

    }

    /**
     * Result of the ECN tasks. Every failure code is negative and retOk is 0, which is why
     * TestaImportaECN tests retCode < 0 before picking the specific case; Msg carries the text
     * shown to the user.
     */
    private class retECN {
        public static final int retNaoPodeImportar = -1;
        public static final int retPerguntaPedido = -2;
        public static final int retImportacaoFalhou = -3;
        public static final int retOk = 0;

        public retECN(int retCode, String Msg) {
            this.retCode = retCode;
            this.Msg = Msg;
        }

        public int retCode;
        public String Msg;
    }

    /**
     * Builds one fixed-width request record with transaction code "5021" and sends it with
     * WS_PedidoActualizacaoPDA. An alert is shown only when pedidoFalhou was set.
     */
    private class ProcessaPedidoActualizacaoPDA extends AsyncTask<Void, Void, Void> {

        ProgressDialog pgdialDialog;
        /**
         * Set by ProcessaPedido in the background from the web-service reply and read in
         * onPostExecute.
         */
        boolean pedidoFalhou = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The final true makes the progress dialog indeterminate.
            pgdialDialog = android.app.ProgressDialog.show(ctx,
                    "Aguarde por favor",
                    "Processando Pedido de Actualização dos Dados", true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ProcessaPedido();
            return null;
        }

        @Override
        protected void onPostExecute(Void a) {
            super.onPostExecute(a);

            pgdialDialog.dismiss();
            if (pedidoFalhou)
                new Alert(ctx).ShowInfoAlert("Falha no Pedido:", "Não foi possível enviar o pedido de actualização dos dados.", "Ok");
        }


        /**
         * Returns the web-service reply, or 0 when an exception was thrown; a reply of 0 or less
         * counts as a failed request.
         */
        private int ProcessaPedido() {

            // The file name is "E", vendor code, "R", supplier code, "T5021N", a number from
            // Funcoes.CriaNumeroFicheiroECN, and ".ecn"; for example vendor 12, supplier 34 and
            // number 7 give E12R34T5021N7.ecn.
            String strFilePar3 = "E" + MainMod.CodEcnVendedor + "R" +
                    MainMod.Config_Fornecedor_CodigoECN + "T5021N"
                    + Funcoes.CriaNumeroFicheiroECN() + ".ecn";

            StringBuilder strBuffLinha3 = new StringBuilder();
            // Every field goes through Funcoes.ZerarD with a width and a space filler, apart from
            // the literal "5021". The widths, in the order appended, add up to 697 characters
            // before the CRLF, so any change to a width shifts every later field of the record.
            strBuffLinha3.append(Funcoes.ZerarD(MainMod.CodEcnVendedor, 10, " "))//Codigo Vendedor (ECN)
                    .append(Funcoes.ZerarD(MainMod.Config_Fornecedor_CodigoECN, 10, " "))//Codigo Fornecedor (ECN)
                    .append(Funcoes.ZerarD(Funcoes.getCurrentDateAMD(), 10, " "))//Data Operaçao
                    .append("5021")//Identificaçao Transaçao
                    .append(Funcoes.ZerarD("", 10, " "))
                    .append(Funcoes.ZerarD("", 10, " "))
                    .append(Funcoes.ZerarD("", 50, " "))
                    .append(Funcoes.ZerarD("", 50, " "))
                    .append(Funcoes.ZerarD("", 50, " "))
                    .append(Funcoes.ZerarD("", 10, " "))
                    .append(Funcoes.ZerarD("", 20, " "))
                    .append(Funcoes.ZerarD("", 12, " "))
                    .append(Funcoes.ZerarD("", 3, " "))
                    .append(Funcoes.ZerarD("", 10, " "))
                    .append(Funcoes.ZerarD("", 10, " "))
                    .append(Funcoes.ZerarD("", 20, " "))
                    .append(Funcoes.ZerarD("", 20, " "))
                    .append(Funcoes.ZerarD("", 1, " "))
                    .append(Funcoes.ZerarD("", 30, " "))
                    .append(Funcoes.ZerarD("", 100, " "))
                    .append(Funcoes.ZerarD("", 20, " "))
                    .append(Funcoes.ZerarD("", 3, " "))
                    .append(Funcoes.ZerarD("", 60, " "))
                    .append(Funcoes.ZerarD("", 60, " "))
                    .append(Funcoes.ZerarD("", 30, " "))

                    .append(Funcoes.ZerarD("", 2, " "))
                    .append(Funcoes.ZerarD("", 3, " "))
                    .append(Funcoes.ZerarD("", 3, " "))
                    .append(Funcoes.ZerarD("C", 1, " "))
                    .append(Funcoes.ZerarD("N", 1, " "))
                    .append(Funcoes.ZerarD("Pedido de Actualização  (PDA - Vend.)", 50, " "))
                    .append(Funcoes.ZerarD("", 10, " "))
                    .append(Funcoes.ZerarD("", 14, " "))
                    .append("\r\n");//CRLF (Enter)

            int ret = 0;
            try {

                // The record is sent as ASCII bytes, so characters outside ASCII, such as the
                // accented ones in the description text, cannot be kept as they are.
                byte[] ansiStrBuffer = EncodingUtils.getAsciiBytes(strBuffLinha3.toString());
                ret = mECN.WS_PedidoActualizacaoPDA(strFilePar3, ansiStrBuffer,
                        MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
                // Any reply of 0 or less marks the request as failed, so onPostExecute shows the
                // failure alert.
                pedidoFalhou = ret <= 0;


            } catch (Exception e) {

                e.printStackTrace();
                // When the call throws, the method returns 0; pedidoFalhou keeps whatever value it
                // already had.
                ret = 0;
            }

            return ret;
        }
    }

    /**
     * Runs the ECN import. WS_TabelasPDA names a file, which is downloaded from the server's temp
     * folder into the app cache and read line by line as ISO-8859-1. Inside one transaction the
     * local tables are cleared, each line is inserted according to its first letter, and Config
     * gets the import dates. The transaction is committed only when every line and the final
     * Config update succeed.
     */
    private class GetDadosECN extends AsyncTask<Void, Void, retECN> {

        ProgressDialog pgdialDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgdialDialog = android.app.ProgressDialog.show(ctx,
                    "Aguarde Por favor", "Pedindo dados ao ECN...", true);

        }

        @Override
        protected retECN doInBackground(Void... params) {
            // Default result, returned when the server gives an empty file name, when the file has
            // no usable lines, or when the final Config update fails.
            retECN retornoExecute = new retECN(retECN.retImportacaoFalhou, "Não foi possível importar os dados do ECN!");
            String strZIPFile = mECN.WS_TabelasPDA(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN);
            // retbool is the length of the returned name; zero skips the download and returns the
            // default failure.
            int retbool = strZIPFile.length();
            String strWebUrl = "";
            if (retbool > 0) {

                // The URL is the server string followed directly by "temp/" and the file name,
                // with no separator added between them.
                strWebUrl = mECN.Servidor + "temp/" + strZIPFile;
                InputStreamReader isr = null;
                DB_Empresa dbEmpresa = null;
                try {
                    //Download do ficheiro para a cache da aplicação
                    String strFilePathLocal = new File(ctx.getCacheDir(), strZIPFile).getPath();
                    Funcoes.DowloadFile(ctx, strZIPFile, strWebUrl, strFilePathLocal);
                    File ecnFile = new File(strFilePathLocal);

                    FileInputStream fis = new FileInputStream(ecnFile);
                    // Read as ISO-8859-1 so that each byte of the file becomes one character and
                    // the fixed column offsets stay aligned.
                    isr = new InputStreamReader(fis, "ISO-8859-1");
                    BufferedReader reader1 = new BufferedReader(isr);
                    String line;
                    String strTipoReg = "";
                    // Despite its name, this flag is true when the last insert succeeded. It
                    // starts false, so a file with no lines ends the loop with false: no commit,
                    // and the default failure result.
                    boolean error = false;

                    dbEmpresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
                    dbEmpresa.open();

                    // The transaction is opened before the tables are cleared, so the clearing and
                    // all inserts are committed together; any endTransaction reached without
                    // setTransactionSuccessful rolls back and keeps the previous local data.
                    dbEmpresa.Database().beginTransaction();
                    // If clearing fails, the transaction is rolled back at once and the failure
                    // message is returned without reading the file.
                    boolean elimsucc = EliminaTabelasLocais(dbEmpresa);
                    if (!elimsucc) {
                        dbEmpresa.Database().endTransaction();
                        dbEmpresa.close();
                        return new retECN(retECN.retImportacaoFalhou, "Erro ao eliminar registos locais");
                    }
                    do {
                        line = reader1.readLine();

                        if (line != null) {

                            // Record type is chosen by the first letter, ignoring case. A line
                            // with any other first letter matches no branch and leaves the flag as
                            // the previous line set it: after a good line it is skipped, but as
                            // the very first line it leaves false and aborts with an empty table
                            // name.
                            if (line.toLowerCase().startsWith("a")) {
                                strTipoReg = "Configurações";
                                error = ECN_InsertConfig(dbEmpresa, line);

                            } else if (line.toLowerCase().startsWith("b")) {
                                strTipoReg = "Clientes";
                                error = ECN_InsertClientes(dbEmpresa, line);

                            } else if (line.toLowerCase().startsWith("c")) {

                                strTipoReg = "Produtos";

                                error = ECN_InsertProdutos(dbEmpresa, line);

                            } else if (line.toLowerCase().startsWith("d")) {
                                strTipoReg = "ArmazensExistencias";

                                error = ECN_InsertArmazensExistencias(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("g")) {
                                strTipoReg = "MovCliente";
                                error = ECN_InsertMovCliente(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("h")) {
                                strTipoReg = "MovProduto";
                                error = ECN_InsertMovProduto(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("i")) {
                                strTipoReg = "TabDescontos";
                                error = ECN_InsertTabDescontos(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("e")) {
                                strTipoReg = "Bonus";
                                error = ECN_InsertTabBonus(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("f")) {
                                strTipoReg = "BonusPatamares";
                                error = ECN_InsertTabBonusPatamares(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("j")) {
                                strTipoReg = "Objectivos";
                                error = ECN_InsertTabObjectivos(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("l")) {
                                strTipoReg = "PagaComo";
                                error = ECN_InsertPagaComo(dbEmpresa, line);
                            } else if (line.toLowerCase().startsWith("m")) {
                                strTipoReg = "ClientesProdutos";
                                error = ECN_InsertClienteProdutos(dbEmpresa, line);
                            }
                            // One failed insert closes the reader, rolls back every change so far
                            // and reports the table named by the record type.
                            if (!error) {
                                isr.close();
                                dbEmpresa.Database().endTransaction();
                                dbEmpresa.close();
                                return new retECN(retECN.retImportacaoFalhou, "Erro ao Importar Registos da Tabela " + strTipoReg);
                            }
                        }
                    } while (line != null);
                    // Reached with true only when the last handled line succeeded, since any
                    // failed line returns earlier. The import dates are written into the rebuilt
                    // Config rows, and only then is the transaction marked successful.
                    if (error) {
                        try {
                            ContentValues values = new ContentValues();

                            // UltimaImportacao gets the current date and time; UltimaImportacaoECN
                            // gets the file date found by TestaImportaECN, which ReadConfig reads
                            // back on the next visit.
                            values.put("UltimaImportacao", Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime());
                            values.put("UltimaImportacaoECN", Funcoes.getCalendarDate(mECNDataFile));
                            dbEmpresa.Database().update("Config", values, null, null);

                            dbEmpresa.Database().setTransactionSuccessful();

                        } catch (SQLiteException ex) {
                            ex.printStackTrace();
                            // If the Config update throws, the flag is cleared so the transaction
                            // ends without being marked successful and the default failure result
                            // is returned.
                            error = false;
                        }
                        dbEmpresa.Database().endTransaction();
                        dbEmpresa.close();
                        if (error)
                            retornoExecute = new retECN(retECN.retOk, "Importação Terminada!");

                    } else {
                        // No line was imported, so the transaction, which has only the deletes, is
                        // rolled back.
                        dbEmpresa.Database().endTransaction();
                        dbEmpresa.close();
                    }
                    //In any case close
                    isr.close();
                } catch (Exception ex) {
                    // Any other exception, such as a failed download or file open, rolls back an
                    // open transaction, closes what was opened and returns the exception message
                    // as the failure text.
                    ex.printStackTrace();
                    try {
                        if (dbEmpresa != null) {
                            if (dbEmpresa.Database().inTransaction())
                                dbEmpresa.Database().endTransaction();
                            dbEmpresa.close();
                        }
                        if (isr != null) isr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return new retECN(retECN.retImportacaoFalhou, ex.getMessage());
                }
            }

            return retornoExecute;
        }

        /**
         * Maps one configuration record into a Config row. Each value is taken with
         * Funcoes.cSubString at a fixed offset and width that must match the server's record
         * layout. Decimal counts are stored as integers and the rest as text. It returns true only
         * when the insert did not throw.
         */
        private boolean ECN_InsertConfig(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("Armazem", Funcoes.cSubString(line, 1, 3, true));
                values.put("TabDescontosMandaDataVazia", Funcoes.cSubString(line, 4, 1, true));
                values.put("TipoPreco", Funcoes.cSubString(line, 5, 1, true));
                values.put("Preco", Funcoes.cSubString(line, 6, 1, true));
                values.put("TipoDesconto", Funcoes.cSubString(line, 7, 1, true));
                values.put("Desconto1", Funcoes.cSubString(line, 8, 1, true));
                values.put("Desconto2", Funcoes.cSubString(line, 9, 1, true));
                values.put("Desconto3", Funcoes.cSubString(line, 10, 1, true));

                //NOTA: SELECCIONA DECIMAIS PRECO E QUANTIDADE
                values.put("DecimaisPreco", Funcoes.ParseInt(Funcoes.cSubString(line, 11, 1, true)));
                // Example of the integer fields: a single character "2" at this offset is stored
                // as the integer 2 through Funcoes.ParseInt.
                values.put("DecimaisQuantidade", Funcoes.ParseInt(Funcoes.cSubString(line, 12, 1, true)));
                values.put("DecimaisGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 13, 1, true)));


                values.put("VendedorNome", Funcoes.cSubString(line, 14, 30, true));


                values.put("Fornecedor_CodigoECN", Funcoes.cSubString(line, 44, 4, true));
                values.put("Fornecedor_Contribuinte", Funcoes.cSubString(line, 48, 9, true));
                values.put("NomeEmpresa", Funcoes.cSubString(line, 57, 50, true));


                values.put("AlteraPrecos", Funcoes.cSubString(line, 107, 1, true));
                values.put("AlteraDescontos", Funcoes.cSubString(line, 108, 1, true));
                values.put("TipoRec", Funcoes.cSubString(line, 109, 3, true));
                values.put("UltNumeroRec", Funcoes.cSubString(line, 112, 8, true));

                values.put("MovimentaClientesBloqueados", Funcoes.cSubString(line, 120, 1, true));

                values.put("EmpresaCab1", Funcoes.cSubString(line, 121, 50, true));
                values.put("EmpresaCab2", Funcoes.cSubString(line, 171, 50, true));
                values.put("EmpresaCab3", Funcoes.cSubString(line, 221, 50, true));
                values.put("EmpresaCab4", Funcoes.cSubString(line, 271, 50, true));
                values.put("EmpresaCab5", Funcoes.cSubString(line, 321, 50, true));
                values.put("EmpresaCab6", Funcoes.cSubString(line, 371, 50, true));
                values.put("EmpresaCab7", Funcoes.cSubString(line, 421, 50, true));

                values.put("TipoRec1", Funcoes.cSubString(line, 471, 3, true));
                values.put("UltNumeroRec1", Funcoes.cSubString(line, 474, 3, true));

                values.put("EliminaRecibos", Funcoes.cSubString(line, 482, 3, true));
                values.put("AlteraNumerosRecibos", Funcoes.cSubString(line, 483, 3, true));

                dbEmpresa.Insert("Config", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return error;

        }

        /**
         * Maps one client record into Clientes: text fields, credit limit, discounts and balance
         * as doubles, and single-character decimal and rounding settings as integers. It returns
         * true only when the insert did not throw.
         */
        private boolean ECN_InsertClientes(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("Codigo", Funcoes.cSubString(line, 1, 10, true));
                values.put("Descricao", Funcoes.cSubString(line, 11, 50, true));

                values.put("Deferencia", Funcoes.cSubString(line, 61, 20, true));
                values.put("Morada", Funcoes.cSubString(line, 81, 50, true));
                values.put("Localidade", Funcoes.cSubString(line, 131, 50, true));
                values.put("CodigoPostal", Funcoes.cSubString(line, 181, 41, true));
                values.put("Contribuinte", Funcoes.cSubString(line, 222, 15, true));

                values.put("Situacao", Funcoes.cSubString(line, 237, 1, true));

                values.put("Telefone", Funcoes.cSubString(line, 238, 30, true));
                values.put("Telemovel", Funcoes.cSubString(line, 268, 30, true));
                values.put("Fax", Funcoes.cSubString(line, 298, 30, true));
                values.put("Email", Funcoes.cSubString(line, 328, 75, true));
                values.put("Precario", Funcoes.cSubString(line, 403, 1, true));

                // Amounts are parsed with Funcoes.ParseDouble from fixed-width slices; the offsets
                // of later fields depend on these widths staying as written.
                values.put("LimiteCredito", (Funcoes.ParseDouble(Funcoes.cSubString(line, 405, 15, true))));
                values.put("Desconto1", (Funcoes.ParseDouble(Funcoes.cSubString(line, 419, 6, true))));
                values.put("Desconto2", (Funcoes.ParseDouble(Funcoes.cSubString(line, 425, 6, true))));
                values.put("Desconto3", (Funcoes.ParseDouble(Funcoes.cSubString(line, 431, 6, true))));
                values.put("Saldo", (Funcoes.ParseDouble(Funcoes.cSubString(line, 437, 15, true))));

                values.put("DecValor", Funcoes.ParseInt(Funcoes.cSubString(line, 462, 1, true)));
                values.put("DecDesc", Funcoes.ParseInt(Funcoes.cSubString(line, 463, 1, true)));
                values.put("DecIva", Funcoes.ParseInt(Funcoes.cSubString(line, 464, 1, true)));
                values.put("DecMerLin", Funcoes.ParseInt(Funcoes.cSubString(line, 465, 1, true)));
                values.put("DecDescLin", Funcoes.ParseInt(Funcoes.cSubString(line, 466, 1, true)));
                values.put("DecIvaLin", Funcoes.ParseInt(Funcoes.cSubString(line, 467, 1, true)));
                values.put("DecMerGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 468, 1, true)));
                values.put("DecDescGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 469, 1, true)));
                values.put("DecIvaGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 470, 1, true)));
                values.put("DecTotalGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 471, 1, true)));

                values.put("ArreValor", Funcoes.ParseInt(Funcoes.cSubString(line, 472, 1, true)));
                values.put("ArreDesc", Funcoes.ParseInt(Funcoes.cSubString(line, 473, 1, true)));
                values.put("ArreIva", Funcoes.ParseInt(Funcoes.cSubString(line, 474, 1, true)));
                values.put("ArreMerLin", Funcoes.ParseInt(Funcoes.cSubString(line, 475, 1, true)));
                values.put("ArreDescLin", Funcoes.ParseInt(Funcoes.cSubString(line, 476, 1, true)));
                values.put("ArreIvaLin", Funcoes.ParseInt(Funcoes.cSubString(line, 477, 1, true)));
                values.put("ArreMerGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 478, 1, true)));
                values.put("ArreDescGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 479, 1, true)));
                values.put("ArreIvaGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 480, 1, true)));
                values.put("ArreTotalGeral", Funcoes.ParseInt(Funcoes.cSubString(line, 481, 1, true)));

                values.put("FormulaIVA", Funcoes.ParseInt(Funcoes.cSubString(line, 482, 1, true)));

                values.put("Grupo", Funcoes.cSubString(line, 500, 35, true));
                values.put("Familia", Funcoes.cSubString(line, 535, 35, true));
                values.put("Subfamilia", Funcoes.cSubString(line, 570, 35, true));

                dbEmpresa.Insert("Clientes", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return error;
        }

        /**
         * Maps one product record into Produtos. When the included-tax flag is "1", the seven sale
         * prices are first divided by (rate/100 + 1) and rounded to MainMod.Config_DecimaisPreco.
         * The parsing of prices happens before the try block, so only the building and inserting
         * of the row are covered by its catches.
         */
        private boolean ECN_InsertProdutos(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            String ivaincluido = Funcoes.cSubString(line, 70, 1, true);
            double txiva = Funcoes.ParseDouble(Funcoes.cSubString(line, 71, 6, true));

            double Preco1 = Funcoes.ParseDouble(Funcoes.cSubString(line, 77, 15, true));
            double Preco2 = Funcoes.ParseDouble(Funcoes.cSubString(line, 92, 15, true));
            double Preco3 = Funcoes.ParseDouble(Funcoes.cSubString(line, 107, 15, true));
            double Preco4 = Funcoes.ParseDouble(Funcoes.cSubString(line, 122, 15, true));
            double Preco5AC = Funcoes.ParseDouble(Funcoes.cSubString(line, 231, 15, true));
            double Preco6AC = Funcoes.ParseDouble(Funcoes.cSubString(line, 246, 15, true));
            double Preco7AC = Funcoes.ParseDouble(Funcoes.cSubString(line, 261, 15, true));

            //Retira o IVA dos preços quando vêm com IVA incluído
            if ("1".equals(ivaincluido)) {
                // Example: a rate of 23 gives a factor of 1.23, so a price of 12.30 becomes 10.00
                // before rounding.
                double fatorIva = txiva / 100 + 1;

                Preco1 = Funcoes.Arredonda((Preco1 / fatorIva), MainMod.Config_DecimaisPreco);
                Preco2 = Funcoes.Arredonda((Preco2 / fatorIva), MainMod.Config_DecimaisPreco);
                Preco3 = Funcoes.Arredonda((Preco3 / fatorIva), MainMod.Config_DecimaisPreco);
                Preco4 = Funcoes.Arredonda((Preco4 / fatorIva), MainMod.Config_DecimaisPreco);
                Preco5AC = Funcoes.Arredonda((Preco5AC / fatorIva), MainMod.Config_DecimaisPreco);
                Preco6AC = Funcoes.Arredonda((Preco6AC / fatorIva), MainMod.Config_DecimaisPreco);
                Preco7AC = Funcoes.Arredonda((Preco7AC / fatorIva), MainMod.Config_DecimaisPreco);
            }

            ContentValues values = new ContentValues();
            try {
                values.put("Codigo", Funcoes.cSubString(line, 1, 15, true));
                values.put("Descricao", Funcoes.cSubString(line, 16, 50, true));
                values.put("Situacao", Funcoes.cSubString(line, 66, 1, true));
                values.put("Unidade", Funcoes.cSubString(line, 67, 3, true));
                // The flag is stored as received even though the stored prices above are already
                // net of tax.
                values.put("IvaIncluido", ivaincluido);
                values.put("TaxaIva", txiva);

                values.put("PrecoVenda1", Preco1);
                values.put("PrecoVenda2", Preco2);
                values.put("PrecoVenda3", Preco3);
                values.put("PrecoVenda4", Preco4);
                values.put("PrecoVenda5", Preco5AC);
                values.put("PrecoVenda6", Preco6AC);
                values.put("PrecoVenda7", Preco7AC);

                values.put("Desconto1", (Funcoes.ParseDouble(Funcoes.cSubString(line, 137, 6, true))));
                values.put("Desconto2", (Funcoes.ParseDouble(Funcoes.cSubString(line, 143, 6, true))));
                values.put("Desconto3", (Funcoes.ParseDouble(Funcoes.cSubString(line, 149, 6, true))));
                values.put("Lote", Funcoes.cSubString(line, 155, 1, true));

                values.put("Existencia", (Funcoes.ParseDouble(Funcoes.cSubString(line, 156, 15, true))));
                values.put("QtyConverteEtiquetas", (Funcoes.ParseDouble(Funcoes.cSubString(line, 171, 15, true))));

                values.put("UltPrecoCompra", (Funcoes.ParseDouble(Funcoes.cSubString(line, 186, 15, true))));
                values.put("UltPrecoCusto", (Funcoes.ParseDouble(Funcoes.cSubString(line, 201, 15, true))));
                values.put("PrecoMedioCusto", (Funcoes.ParseDouble(Funcoes.cSubString(line, 216, 15, true))));

                values.put("ValorImposto", (Funcoes.ParseDouble(Funcoes.cSubString(line, 276, 15, true))));

                values.put("Grupo", Funcoes.cSubString(line, 293, 35, true));
                values.put("Familia", Funcoes.cSubString(line, 328, 35, true));
                values.put("Subfamilia", Funcoes.cSubString(line, 363, 35, true));

                dbEmpresa.Insert("Produtos", values);
                error = true;

            } catch (SQLiteException ex) {
                ex.printStackTrace();

            } catch (Exception ex) {
                ex.printStackTrace();

            }

            return error;
        }

        /**
         * Maps one stock record (product, warehouse, lot, dates, quantity, location) into
         * ArmazensExistencia; dates are kept as the received text.
         */
        private boolean ECN_InsertArmazensExistencias(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("Produto", Funcoes.cSubString(line, 1, 15, true));
                values.put("Armazem", Funcoes.cSubString(line, 16, 3, true));
                values.put("Lote", Funcoes.cSubString(line, 19, 10, true));
                values.put("DataFabrico", Funcoes.cSubString(line, 29, 10, true));
                values.put("DataValidade", Funcoes.cSubString(line, 39, 10, true));
                values.put("Existencia", (Funcoes.ParseDouble(Funcoes.cSubString(line, 49, 15, true))));

                values.put("localizacao", Funcoes.cSubString(line, 64, 5, true));

                dbEmpresa.Insert("ArmazensExistencia", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return error;

        }

        /**
         * Maps one client movement record into MovCliente, with the document total and balance
         * parsed as doubles.
         */
        private boolean ECN_InsertMovCliente(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("Cliente", Funcoes.cSubString(line, 1, 10, true));
                values.put("Data", Funcoes.cSubString(line, 11, 10, true));
                values.put("DataVenc", Funcoes.cSubString(line, 21, 10, true));
                values.put("Tipo", Funcoes.cSubString(line, 31, 35, true));
                values.put("Numero", Funcoes.cSubString(line, 66, 8, true));
                values.put("Afecta", Funcoes.cSubString(line, 74, 2, true));
                values.put("TotalDoc", (Funcoes.ParseDouble(Funcoes.cSubString(line, 76, 15, true))));
                values.put("SaldoDoc", (Funcoes.ParseDouble(Funcoes.cSubString(line, 91, 15, true))));

                dbEmpresa.Insert("MovCliente", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return error;

        }

        /**
         * Maps one product movement record into MovProduto, with quantity, price and three
         * discounts parsed as doubles.
         */
        private boolean ECN_InsertMovProduto(DB_Empresa dbEmpresa, String line) {
            boolean error = false;

            ContentValues values = new ContentValues();
            try {
                values.put("Cliente", Funcoes.cSubString(line, 1, 10, true));
                values.put("Produto", Funcoes.cSubString(line, 11, 15, true));
                values.put("Data", Funcoes.cSubString(line, 26, 10, true));
                values.put("Tipo", Funcoes.cSubString(line, 36, 35, true));
                values.put("Numero", Funcoes.cSubString(line, 71, 8, true));
                values.put("AfectaStk", Funcoes.cSubString(line, 79, 2, true));
                values.put("AfectaCli", Funcoes.cSubString(line, 81, 2, true));
                values.put("Quantidade", (Funcoes.ParseDouble(Funcoes.cSubString(line, 83, 15, true))));
                values.put("Preco", (Funcoes.ParseDouble(Funcoes.cSubString(line, 98, 15, true))));

                values.put("Desconto1", (Funcoes.ParseDouble(Funcoes.cSubString(line, 113, 6, true))));
                values.put("Desconto2", (Funcoes.ParseDouble(Funcoes.cSubString(line, 119, 6, true))));
                values.put("Desconto3", (Funcoes.ParseDouble(Funcoes.cSubString(line, 125, 6, true))));

                dbEmpresa.Insert("MovProduto", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            return error;
        }

        /**
         * Maps one discount-table record into TabDescontos; the price and three discount values
         * are parsed as doubles and the three flags are kept as single characters.
         */
        private boolean ECN_InsertTabDescontos(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("Cliente", Funcoes.cSubString(line, 1, 10, true));
                values.put("Produto", Funcoes.cSubString(line, 11, 15, true));
                values.put("Armazem", Funcoes.cSubString(line, 26, 3, true));
                values.put("DataInicial", Funcoes.cSubString(line, 29, 10, true));
                values.put("DataFinal", Funcoes.cSubString(line, 39, 10, true));
                values.put("PrecoDesc", Funcoes.cSubString(line, 49, 1, true));
                values.put("PrecoDigit", (Funcoes.ParseDouble(Funcoes.cSubString(line, 50, 15, true))));
                values.put("Desc1Digit", (Funcoes.ParseDouble(Funcoes.cSubString(line, 65, 6, true))));
                values.put("Desc2Digit", (Funcoes.ParseDouble(Funcoes.cSubString(line, 71, 6, true))));
                values.put("Desc3Digit", (Funcoes.ParseDouble(Funcoes.cSubString(line, 77, 6, true))));

                values.put("DescCli", Funcoes.cSubString(line, 83, 1, true));
                values.put("DescPro", Funcoes.cSubString(line, 84, 1, true));
                values.put("PrecoPro", Funcoes.cSubString(line, 85, 1, true));

                dbEmpresa.Insert("TabDescontos", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return error;

        }

        /**
         * Maps one bonus header record into Bonus; BonusPatamares rows are linked to it through
         * the same Codigo field.
         */
        private boolean ECN_InsertTabBonus(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("Codigo", Funcoes.cSubString(line, 1, 15, true));
                values.put("Cliente", Funcoes.cSubString(line, 16, 10, true));
                values.put("Produto", Funcoes.cSubString(line, 26, 15, true));
                values.put("Armazem", Funcoes.cSubString(line, 41, 3, true));

                values.put("DataInicial", Funcoes.cSubString(line, 44, 10, true));
                values.put("DataFinal", Funcoes.cSubString(line, 54, 10, true));

                values.put("FormulaAcumulativa", Funcoes.cSubString(line, 64, 1, true));
                values.put("FormulaPatamar", Funcoes.cSubString(line, 65, 1, true));

                dbEmpresa.Insert("Bonus", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return error;
        }

        /**
         * Maps one bonus tier record into BonusPatamares, with its minimum, maximum and bonus
         * quantity parsed as doubles.
         */
        private boolean ECN_InsertTabBonusPatamares(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("Codigo", Funcoes.cSubString(line, 1, 15, true));
                values.put("LimiteMinimo", (Funcoes.ParseDouble(Funcoes.cSubString(line, 16, 15, true))));
                values.put("LimiteMaximo", (Funcoes.ParseDouble(Funcoes.cSubString(line, 31, 15, true))));
                values.put("BonusQuantidade", (Funcoes.ParseDouble(Funcoes.cSubString(line, 46, 15, true))));

                dbEmpresa.Insert("BonusPatamares", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return error;
        }

        /**
         * Maps one target record into TabObjectivos: a date range, a product and a quantity.
         */
        private boolean ECN_InsertTabObjectivos(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("DataInicial", Funcoes.cSubString(line, 1, 10, true));
                values.put("DataFinal", Funcoes.cSubString(line, 11, 10, true));
                values.put("Produto", Funcoes.cSubString(line, 21, 15, true));
                values.put("Quantidade", (Funcoes.ParseDouble(Funcoes.cSubString(line, 36, 15, true))));

                dbEmpresa.Insert("TabObjectivos", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return error;
        }


        /**
         * Maps one payment-method record into PagaComo from a 1-character code and a 25-character
         * description.
         */
        private boolean ECN_InsertPagaComo(DB_Empresa dbEmpresa, String line) {

            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("codigo", Funcoes.cSubString(line, 1, 1, true));
                values.put("descricao", Funcoes.cSubString(line, 2, 25, true));
                dbEmpresa.Insert("PagaComo", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return error;
        }

        /**
         * Maps one client-product record into ClienteProdutos from a 10-character code and a
         * 15-character description.
         */
        private boolean ECN_InsertClienteProdutos(DB_Empresa dbEmpresa, String line) {
            boolean error = false;
            ContentValues values = new ContentValues();
            try {
                values.put("codigo", Funcoes.cSubString(line, 1, 10, true));
                values.put("descricao", Funcoes.cSubString(line, 11, 15, true));
                dbEmpresa.Insert("ClienteProdutos", values);
                error = true;
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return error;
        }

        /**
         * Deletes every row from thirteen local tables, including Movimentos, which no record type
         * refills. It runs inside the caller's transaction, so the deletes last only if the whole
         * import commits. Only SQLiteException is caught and turned into false.
         */
        private boolean EliminaTabelasLocais(DB_Empresa dbEmpresa) {
            boolean eliminarTablas = true;
            try {

                dbEmpresa.Database().execSQL("Delete from Config");
                dbEmpresa.Database().execSQL("Delete from Movimentos");
                dbEmpresa.Database().execSQL("Delete from Clientes");
                dbEmpresa.Database().execSQL("Delete from Produtos");
                dbEmpresa.Database().execSQL("Delete from ArmazensExistencia");
                dbEmpresa.Database().execSQL("Delete from Bonus");
                dbEmpresa.Database().execSQL("Delete from BonusPatamares");
                dbEmpresa.Database().execSQL("Delete from MovCliente");
                dbEmpresa.Database().execSQL("Delete from MovProduto");
                dbEmpresa.Database().execSQL("Delete from TabDescontos");
                dbEmpresa.Database().execSQL("Delete from TabObjectivos");
                dbEmpresa.Database().execSQL("Delete from PagaComo");
                dbEmpresa.Database().execSQL("Delete from ClienteProdutos");

            } catch (SQLiteException ex) {
                ex.printStackTrace();
                eliminarTablas = false;
            }
            return eliminarTablas;
        }

        /**
         * Dismisses the progress dialog and shows either a completion message or the failure text
         * carried in the result.
         */
        @Override
        protected void onPostExecute(retECN xr) {

            super.onPostExecute(xr);
            pgdialDialog.dismiss();
            if (xr.retCode == retECN.retOk)
                new Alert(ctx).ShowInfoAlert("Mensagem:", "Processo Terminado!", "Ok");
            else
                new Alert(ctx).ShowInfoAlert("Falha na Importação:", xr.Msg, "Ok");

        }
    }

    /**
     * Decides whether an ECN import can run, in this order. The connection must answer positively.
     * Transaction "5022" must return no message, since any text blocks the import and is shown.
     * Transaction "5021" must test false, or no updates are available yet. Transaction "5014" must
     * test true; otherwise the user is offered an update request. Only then is the file date
     * fetched into mECNDataFile.
     */
    private class TestaImportaECN extends AsyncTask<Void, Void, retECN> {

        ProgressDialog pgdialDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pgdialDialog = android.app.ProgressDialog.show(ctx,
                    "Importando por ECN",
                    "Efectuando Ligações", true);
        }

        @Override
        protected retECN doInBackground(Void... params) {

            boolean retbool = false;
            int retInt = 0;
            // A value of 0 or less means the service could not be reached, and the task ends with
            // a not-possible result.
            retInt = mECN.WS_VerInternet();

            if (retInt > 0) {

                String strResp = mECN.WS_TestaUltimaTransaccaoMSG(MainMod.CodEcnVendedor,
                        MainMod.Config_Fornecedor_CodigoECN,
                        "5022");

                // Any non-blank message from the "5022" check is shown to the user as the reason
                // the import cannot proceed.
                if (strResp.trim().length() > 0) {

                    return new retECN(retECN.retNaoPodeImportar, strResp);

                }

                retbool = mECN.WS_TestaUltimaTransaccao(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, "5021");

                if (retbool) {
                    return new retECN(retECN.retNaoPodeImportar, "Ainda não existem actualizações disponíveis.");
                }

                retbool = mECN.WS_TestaUltimaTransaccao(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, "5014");

                if (!retbool) {

                    // This is the one outcome that leads to the update-request question instead of
                    // a plain message.
                    return new retECN(retECN.retPerguntaPedido, "Não pode Importar porque não existem actualizações disponíveis.");

                } else {
                    // Set in the background and read in onPostExecute; GetDadosECN later stores it
                    // as the last imported file date.
                    mECNDataFile = mECN.WS_TabelasPDACheck(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN);
                    return new retECN(retECN.retOk, "");
                }

            } else {

                return new retECN(retECN.retNaoPodeImportar, "Não foi possível aceder ao ECN!");

            }

        }

        @Override
        protected void onPostExecute(retECN ecnresult) {

            super.onPostExecute(ecnresult);

            pgdialDialog.dismiss();

            // Negative codes are failures: retPerguntaPedido offers the update request and the
            // others show their message. Code 0 goes on to compare dates.
            if (ecnresult.retCode < 0) {

                if (ecnresult.retCode == retECN.retPerguntaPedido) {

                    PerguntaProcessaPedido();

                } else {

                    new Alert(ctx).ShowInfoAlert("Não é possível processar o pedido!", ecnresult.Msg, "Ok");

                }

            } else {


                // retDate only aliases mECNDataFile, and the assignment back leaves the field
                // unchanged.
                GregorianCalendar retDate;
                retDate = mECNDataFile;
                mECNDataFile = retDate;

                int yearRet = retDate.get(Calendar.YEAR);
                // A returned date in year 1 is handled like missing updates: the user is asked
                // whether to send an update request instead of importing.
                if (yearRet == 1) {

                    PerguntaProcessaPedido();

                } else {


                    // With no recorded previous import, the file is imported without asking.
                    if (!lastDateImporta.equals("")) {

                        GregorianCalendar toFacoDate =
                                Funcoes.getDateFromDateTime(lastDateImporta, "");
                        // The difference is taken from the last import date to the file date with
                        // Funcoes.datediff0; a result of 0 or less means the file is not newer, so
                        // the user must confirm.
                        int difDates = Funcoes.datediff0("s", toFacoDate, retDate);

                        //Pergunta também quando as datas são iguais
                        if (difDates <= 0) {

                            final Alert alrt = new Alert(ctx);
                            alrt.setOnRetAlertListener(new Alert.RetAlertListener() {
                                @Override
                                public void RetAlert(Context ctx, int button, String sMsg, String txt, String par) {

                                    if (button == 1) {
                                        PerguntaProcessaPedido();
                                    } else {
                                        new GetDadosECN().execute();
                                    }
                                }
                            });

                            // Button 1 sends the update request; any other button re-imports the
                            // same file through GetDadosECN.
                            alrt.Show2ButtonAlert("Já Importou este ficheiro:", "Pretende Continuar?", "Não", "Sim");
                        } else {

                            new GetDadosECN().execute();

                        }
                    } else {

                        new GetDadosECN().execute();

                    }
                }
            }

        }

        /**
         * Asks whether to send an update request and starts ProcessaPedidoActualizacaoPDA only
         * when button 1 is pressed; any other button does nothing.
         */
        private void PerguntaProcessaPedido() {
            final Alert alrt = new Alert(ctx);
            alrt.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int button, String sMsg, String txt, String par) {
                    if (button == 1) {
                        new ProcessaPedidoActualizacaoPDA().execute();
                    }
                }
            });

            alrt.Show2ButtonAlert("Pergunta:", "Pretende efectuar o pedido de actualização dos dados?", "Sim", "Não");

        }
    }

    /**
     * Counts Concorrencia rows whose EnviadoECN is not 'S'. A failing query is ignored silently
     * and any other failure is printed; in both cases the count stays 0, which lets the import go
     * ahead.
     */
    private int TemPrecosConcorrencia(Context ctx) {

        int ret = 0;

        try {
            DB_Empresa dbEmpresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            dbEmpresa.open();

            Cursor cur;
            String sel = "Select Count(NumRegisto) as Contagem from Concorrencia Where EnviadoECN<>'S'";
            try {
                cur = dbEmpresa.Database().rawQuery(sel, null);
                if (cur.moveToFirst()) {
                    ret = cur.getInt(cur.getColumnIndex("Contagem"));
                }
                cur.close();
            } catch (Exception e) {
            }
            dbEmpresa.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * Counts receipts already marked EnviadoSQL = 'S'. Any exception returns the count reached so
     * far, 0 if the query never ran, and may leave the database open.
     */
    public int TemRecibosEnviadosSQL(Context ctx) {

        int TemRec = 0;

        DB_Empresa dbEmpresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        try {
            dbEmpresa.open();
            Cursor cur;
            String sel = "Select Count(NumRegisto) as Contagem from Recibos Where EnviadoSQL='S'";
            cur = dbEmpresa.Database().rawQuery(sel, null);
            if (cur.moveToFirst()) {
                TemRec = cur.getInt(cur.getColumnIndex("Contagem"));
            }
            cur.close();
            dbEmpresa.close();

        } catch (Exception e) {
        }
        return TemRec;
    }

    /**
     * Adds three counts: Movimentos rows whose EnviadoECN is not 'S', Recibos rows whose
     * EnviadoSQL is not 'S', and every MovEnc row. For example 2, 1 and 0 give 3, which blocks the
     * import. If one query throws, the later queries are skipped and the partial sum is returned.
     */
    private int TemMovimentos() {

        int conta = 0;
        DB_Empresa dbEmpresa = null;
        String sel = "";

        try {
            dbEmpresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            dbEmpresa.open();
            Cursor cur;
            try {
                sel = "Select Count(NumRegisto) as Contagem from Movimentos Where EnviadoECN<>'S'";
                cur = dbEmpresa.Database().rawQuery(sel, null);
                if (cur.moveToFirst()) {
                    conta = cur.getInt(cur.getColumnIndex("Contagem"));
                }
                cur.close();

                sel = "Select Count(NumRegisto) as Contagem from Recibos Where EnviadoSQL<>'S'";
                cur = dbEmpresa.Database().rawQuery(sel, null);
                if (cur.moveToFirst()) {
                    conta += cur.getInt(cur.getColumnIndex("Contagem"));
                }
                cur.close();

                sel = "Select Count(NumRegisto) as Contagem from MovEnc ";
                cur = dbEmpresa.Database().rawQuery(sel, null);
                if (cur.moveToFirst()) {
                    conta += cur.getInt(cur.getColumnIndex("Contagem"));
                }
                cur.close();
            } catch (Exception ex) {
            }

            dbEmpresa.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conta;
    }

    /**
     * Reads UltimaImportacaoECN from every config row and keeps the value from the last row
     * visited. SQLite matches table names without regard to case, so this is the Config table the
     * ECN import writes; no rows or a null value leave an empty string.
     */
    private void ReadConfig() {

        DB_Empresa dbEmpresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        try {
            dbEmpresa.open();
            String select = "Select UltimaImportacaoECN from config";
            Cursor cur = dbEmpresa.Database().rawQuery(select, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    lastDateImporta = cur.getString(cur.getColumnIndex("UltimaImportacaoECN"));
                }
                cur.close();
            }
            dbEmpresa.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Guarantees a non-null value, since TestaImportaECN calls equals on it without checking.
        if (lastDateImporta == null) {
            lastDateImporta = "";
        }

    }

}
