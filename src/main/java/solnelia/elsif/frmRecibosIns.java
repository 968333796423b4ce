/*
 * Builds a customer receipt from that customer's open account movements. Documents are loaded in
 * the background into an editable list, the user marks which ones to pay and how much, and the
 * total is kept as the signed sum of the assigned values. Row widgets talk back to the activity
 * through package-scoped broadcasts: one recomputes the total and one opens an editor for a single
 * document. Closing the receipt hands the list to a separate screen. Its result triggers
 * GravaRecibo, which signs the receipt when configured, inserts the header and its lines, and
 * lowers document balances in one database transaction.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Activity that holds the working list of documents for one customer, shared by the loading task,
 * the adapter, the menu actions and the receipt save.
 */
public class frmRecibosIns extends Activity{

    /**
     * Customer code and description read from the launching intent. The code filters the documents
     * loaded and is written on every receipt row.
     */
    private String m_clicod="",m_clidesc="";

    /**
     * Working list, shared by reference with the adapter. It stays null until LoadDocumentos
     * finishes, so methods that iterate it require the load to have completed.
     */
    private ArrayList<DocAtribRecibos> m_recs;
    /**
     * List restored from saved state, used instead of a database query when the activity is
     * recreated.
     */
    private ArrayList<DocAtribRecibos> m_savedrecs;

    private ListView lvwDocs;
    private Button butAtribAuto;
    private TextView lblRecInsTotProc,lblCodCli,lblDescCli;
    private Valor evalAtribAuto;

    /**
     * Receiver for the row broadcasts; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver rec;
    private Context mctx;

    /**
     * Ids given to the options menu items in onCreateOptionsMenu and compared in
     * onOptionsItemSelected.
     */
    private static int mnu_Restart=0,mnu_SelTodos=1,mnu_EndRec=2;

    private  DocAtribRecibosAdapter m_adapter;

    /**
     * True on large displays; selects the tablet layouts for the screen and the rows, and the
     * larger restart icon.
     */
    private boolean bigscr;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Assigns and tests bigscr in one expression, so the flag is set before the menu and the
        // adapter read it.
        if (bigscr=Funcoes.IsBigDisplay(this))
            setContentView(R.layout.frmrecibosins_tab);
        else
            setContentView(R.layout.frmrecibosins);

        this.setTitle("Composição do Recibo");

        mctx=this;

        // Header labels all get the same fixed colours; SetCorCab ignores any id that the chosen
        // layout lacks.
        TextView lblcab=null;
        lblcab=(TextView)findViewById(R.id.lvwrecibosins_cabpaga);
        SetCorCab(lblcab);
        lblcab=(TextView)findViewById(R.id.lvwrecibosins_cabvalores);
        SetCorCab(lblcab);
        lblcab=(TextView)findViewById(R.id.lvwrecibosins_cabprop);
        SetCorCab(lblcab);
        lblcab=(TextView)findViewById(R.id.lvwrecibosins_cabtipo);
        SetCorCab(lblcab);
        lblcab=(TextView)findViewById(R.id.lvwrecibosins_cabnumero);
        SetCorCab(lblcab);
        lblcab=(TextView)findViewById(R.id.lvwrecibosins_cabdtvenc);
        SetCorCab(lblcab);
        lblcab=(TextView)findViewById(R.id.lvwrecibosins_cabdtemi);
        SetCorCab(lblcab);
        lblcab=null;

        lblRecInsTotProc=(TextView)findViewById(R.id.lblRecInsTotProc);

        evalAtribAuto=(Valor)findViewById(R.id.evalRecInsAtribAuto);
        evalAtribAuto.SetInputTypeToNull();

        lblCodCli=(TextView)findViewById(R.id.lblRecInsCodCli);
        lblDescCli=(TextView)findViewById(R.id.lblRecInsDescCli);

        lvwDocs=(ListView)findViewById(R.id.lvwrecibosinsdoc);
        butAtribAuto=(Button)findViewById(R.id.butRecInsAtribAuto);

        // getExtras is used without a null check, so the activity expects to be started with
        // extras.
        Bundle bun=getIntent().getExtras();

        if(bun.containsKey("cli_cod"))
            m_clicod=bun.getString("cli_cod");
        if(bun.containsKey("cli_desc"))
            m_clidesc=bun.getString("cli_desc");

        // With no amount entered, the button only warns. If values are already assigned, it asks
        // for confirmation, and on OK clears every assignment before distributing, so earlier
        // marks are dropped. Otherwise it distributes directly.
        butAtribAuto.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                double tot=CalculaTotalRecibo();
                if (evalAtribAuto.getValor()==0){
                    Toast.makeText(mctx, "Não indicou valor a atribuir!", Toast.LENGTH_SHORT).show();
                }else if (tot!=0){
                    Alert Alrt=new Alert(mctx);
                    Alrt.setOnRetAlertListener(new Alert.RetAlertListener() {
                        public void RetAlert(Context ctx, int retBtn,
                                             String dlgTitulo, String dlgMsg, String extra) {
                            // Only button 1 of the OK/Cancel dialog acts; any other button leaves
                            // the list as it is.
                            switch(retBtn){
                                case 1:
                                    ResetRecibos();
                                    AtribuiValor();
                                    CalculaTotalRecibo();
                                    break;
                            }
                        }
                    });
                    Alrt.ShowOkCancelAlert("Já Existem Valores Atribuidos!", "Caso Continue, os Documentos Assinalados Serão Ignorados!");
                }else{
                    AtribuiValor();
                    CalculaTotalRecibo();
                }

            }
        });


        // Both row broadcasts land here. The calc-total action only refreshes the total. Any other
        // action, which given the filter is the edit action, copies the item bundle, adds the
        // customer, and opens frmRecibosEdit, whose result is merged in onActivityResult.
        rec=new BroadcastReceiver() {
            public void onReceive(Context arg0, Intent inte) {
                if (inte.getAction().contains("reciboslistacalctotal")){
                    CalculaTotalRecibo();
                }else{
                    Bundle b=inte.getExtras();
                    b.putString("clicod",m_clicod);
                    b.putString("clidesc",m_clidesc);
                    inte=new Intent(mctx,frmRecibosEdit.class);
                    inte.putExtras(b);
                    startActivityForResult(inte,MainMod.FRMRECIBOSEDIT);
                }

            }
        };
        IntentFilter ifilter=new IntentFilter("pt.elsif.wencodroid.reciboslistaeditar");
        ifilter.addAction("pt.elsif.wencodroid.reciboslistacalctotal");
        try {
            // From API 33 a runtime receiver must state whether it is exported. Not exported
            // limits it to broadcasts from this app, which the adapter targets with setPackage.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(rec, ifilter, Context.RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(rec, ifilter);
            }
        }catch (Exception e){
            Log.e("Register Receiver",e.getMessage(),e);
        }

        evalAtribAuto.setValor(0);
        lblCodCli.setText(m_clicod);
        lblDescCli.setText(m_clidesc);

        // Reset before the optional restore, so a fresh launch loads from the database.
        m_savedrecs=null;

        // On a first launch savedInstanceState is null; the resulting exception is swallowed and
        // m_savedrecs stays null. A saved value of the wrong type is likewise ignored.
        try{
            if (savedInstanceState.containsKey("recsel")){
                Serializable s=savedInstanceState.getSerializable("recsel");
                try{
                    m_savedrecs=(ArrayList<DocAtribRecibos>)s;
                }catch(ClassCastException e){

                }
            }
        }catch(Exception e){

        }

        // Loads or restores the list off the UI thread; m_recs and m_adapter become usable only
        // after its onPostExecute.
        LoadDocumentos ld=new LoadDocumentos();
        ld.execute("");
    }

    @Override
    protected void onDestroy(){
        // Pairs with the registration in onCreate.
        unregisterReceiver(rec);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int reqcode,int retcode,Intent inte){
        super.onActivityResult(reqcode, retcode, inte);
        // Result of the closing screen frmRecibosEnd, started from the Encerrar Recibo menu item.
        if (reqcode==MainMod.FRMRECIBOSEND){
            Bundle b=null;
            try{
                b=inte.getExtras();
            }catch(Exception e){

            }
            if (b!=null){
                // A "Cancel" extra abandons the whole receipt and closes this screen too.
                if (b.containsKey("Cancel")){
                    finish();
                }else{
                    boolean canceled = false;
                    // back_key true means the user left the closing screen without confirming; the
                    // fields entered there are then kept rather than saved.
                    if (b.containsKey("back_key"))
                        canceled = b.getBoolean("back_key");
                    String rectipo = "";
                    String recnum = "";
                    String recfp = "";
                    String recobs = "";

                    rectipo=b.getString("rec_tipo");
                    recnum=b.getString("rec_numero");
                    recfp=b.getString("rec_fpaga");
                    recobs=b.getString("rec_obs");

                    if (canceled == false) {
                        // The series for this type must validate for today's date before anything
                        // is written; if it doesn't, nothing here saves.
                        if (FuncoesWEuroGest.ValidaSeriesTabTipoMov(mctx, rectipo, Funcoes.getCurrentDateAMD(), true).blnRet) {


                            try {
                                GravaRecibo(rectipo, recnum, recfp, recobs);
                            } catch (Exception e) {
                                String s = e.getMessage();
                                Toast.makeText(mctx, s, Toast.LENGTH_LONG).show();
                            }
                        }
                    }else{
                        // Stores the typed header fields in this activity's own intent, with
                        // back_key reset to false. The Encerrar Recibo handler copies
                        // getIntent().getExtras() into the next closing screen, so those fields
                        // reappear there.
                        Bundle nb=new Bundle(getIntent().getExtras());
                        nb.putString("rec_tipo", rectipo);
                        nb.putString("rec_numero",recnum);
                        nb.putString("rec_fpaga",recfp);
                        nb.putString("rec_obs",recobs);
                        nb.putBoolean("back_key", false);
                        getIntent().putExtras(nb);
                    }

                }


            }
        }else if(reqcode==MainMod.FRMRECIBOSEDIT){
            // Only a confirmed edit is merged. The returned document arrives as a separate
            // deserialized object, so it is matched to the list by NumRegisto, and only Valor and
            // Pagamento are copied. The first match ends the search.
            if (retcode==RESULT_OK){
                Bundle b=inte.getExtras();
                DocAtribRecibos rdoc;
                try{
                    rdoc=(DocAtribRecibos) b.getSerializable("docret");
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                for (DocAtribRecibos drec:m_recs){
                    if (drec.NumRegisto==rdoc.NumRegisto){
                        drec.Valor=rdoc.Valor;
                        drec.Pagamento=rdoc.Pagamento;
                        m_adapter.notifyDataSetChanged();
                        CalculaTotalRecibo();
                        return;
                    }
                }

            }
        }
    }

    /**
     * Chain state for one of two receipt series in Config: last hash and date, which column set is
     * active (0 or 1), and whether signing is on (ControloHash 1).
     */
    private class UltHashData{
        public String UltHash="",UltData="";
        public int TipoActivo=0;
        public int ControloHash=0;
    }

    /**
     * Reads the first Config row. The REC type takes the unsuffixed columns and TipoActivo 0; any
     * other type takes the columns ending in 1 and TipoActivo 1. With no Config row the defaults
     * stay: empty hash and date, TipoActivo 0, signing off.
     */
    private UltHashData GetUltHash(String tipo){
        UltHashData uhd=new UltHashData();
        DB_Empresa em=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        em.open();
        Cursor cur=em.Database().rawQuery("Select ifnull(ControloHash,0) as ControloHash, ifnull(UltHashRec,'') as UltHashRec ," +
                "ifnull(UltHashRec1,'') as UltHashRec1, ifnull(UltDataRec,'') as UltDataRec, ifnull(UltDataRec1,'') as UltDataRec1, " +
                "ifnull(ControloHash1,0) as ControloHash1 from Config ", null);
        if (cur.moveToFirst()){
            if (tipo.equals(MainMod.Config_TipoREC)){
                uhd.UltHash=cur.getString(cur.getColumnIndex("UltHashRec"));
                uhd.UltData=cur.getString(cur.getColumnIndex("UltDataRec"));
                uhd.TipoActivo=0;
                uhd.ControloHash=cur.getInt(cur.getColumnIndex("ControloHash"));
            }else{
                uhd.TipoActivo=1;
                uhd.UltHash=cur.getString(cur.getColumnIndex("UltHashRec1"));
                uhd.UltData=cur.getString(cur.getColumnIndex("UltDataRec1"));
                uhd.ControloHash=cur.getInt(cur.getColumnIndex("ControloHash1"));
            }
        }
        cur.close();
        em.close();
        return uhd;
    }



    /**
     * Saves the receipt. It fixes the AT classification, the customer's country and tax number,
     * and rejects a date earlier than the series' last receipt. It then builds the signed text
     * and, in one transaction, updates the chain state in Config, inserts the Recibos header,
     * writes RecibosLin lines and lowers SaldoDoc in MovCliente. Exceptions inside the transaction
     * are shown as a toast.
     */
    private void GravaRecibo(String tipo,String numero,String fp,String obs){
        DB_Empresa em=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        em.open();

        String classrec="",cpais="",ccontrib="";

        UltHashData uhd=GetUltHash(tipo);

        String tmpDate = Funcoes.getCurrentDateAMD();

        // The year passed is the first four characters of the date string.
        Cursor cur=em.Database().rawQuery("Select IfNull(CodigoValidaAT, '') as CodigoValidaAT, IfNull(TipoMovClassifica,'RG') as TipoMovClassifica from TabTipoMovSeriesAT Where Tipo=? and Ano=?",new String[]{tipo, tmpDate.substring(0,4)});
        if (cur.moveToFirst()){
            classrec=cur.getString(cur.getColumnIndex("TipoMovClassifica"));
        }
        cur.close();
        // No row, a null or a blank classification all fall back to RG.
        if (classrec==null)
            classrec="";
        if (classrec.trim().length()==0)
            classrec="RG";



        cur=em.Database().rawQuery("Select Pais, Contribuinte from Clientes Where Codigo=?", new String[]{m_clicod});
        if (cur.moveToFirst()){
            cpais=cur.getString(cur.getColumnIndex("Pais"));
            ccontrib=cur.getString(cur.getColumnIndex("Contribuinte"));
        }
        cur.close();

        // Also refreshes the label; the value is the signed total of the assigned documents.
        double totrec=CalculaTotalRecibo();
        String tmpHour=Funcoes.getCurrentTime();

        String ult="";
        // Lexical comparison of date strings; with the year first, string order matches date
        // order. An empty UltData (no previous receipt) sorts before any date, so the check
        // passes.
        if (tmpDate.compareTo(uhd.UltData)<0){
            new Alert(mctx).ShowInfoAlert("Atenção", "Já fez recibos com datas posteriores a data de hoje("+uhd.UltData+")!\nNão pode continuar!", "OK");
            return;
        }



        String numefecdoc=FuncoesWEuroGest.GetNumDocAT(classrec, tipo, numero, tmpDate.substring(0, 4));
        String atcud=FuncoesWEuroGest.GetATCUD(em, tipo, numero, tmpDate);
        String sAgora=Funcoes.getCurrentDateAMD(),sHora=Funcoes.getCurrentTime();

        String dataSys=sAgora+" "+sHora;
        String hash="",notas="",dumdthora=sAgora+"T"+sHora;
        String valAServ = Funcoes.FDNumHash(totrec, 2);
        // Texto a assinar: data;data-hora;num. doc AT;total;hash anterior
        ult=tmpDate+";"+dumdthora+";"+numefecdoc+";"+valAServ+";"+uhd.UltHash;
        // Signing happens only when the active series has ControloHash 1; otherwise hash and notas
        // stay empty and are stored empty. The signed text ends with the previous hash, so each
        // receipt is chained to the one before it in the same series.
        if (uhd.ControloHash==1) {
            RSASign se = new RSASign(mctx);
            try {
                hash=se.Sign(ult);
            } catch (Exception e) {
                Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                em.Database().close();
                return;
            }
            // The certification note takes the characters at positions 0, 10, 20 and 30 of the
            // signature, followed by fixed text.
            String cnum=Funcoes.cSubString(hash, 0, 1, true)+Funcoes.cSubString(hash, 10, 1, true)+
                    Funcoes.cSubString(hash, 20, 1, true)+Funcoes.cSubString(hash, 30, 1, true)+
                    "-Processado por Programa Certificado nº 0365/ AT";
            notas=cnum;
        }

        // retop holds the header row id. Any failed line insert sets it to -1, and the transaction
        // is committed only if it is still positive.
        long retop=0;
        try{
            em.Database().beginTransaction();
            // Writes the new number, date and hash into the column set that GetUltHash reported as
            // active, so the next receipt of this series chains from this one. The empty where
            // clause updates every Config row.
            if (uhd.TipoActivo==0) {
                ContentValues valst = new ContentValues();
                valst.put("UltNumeroRec", numero);
                valst.put("UltDataRec", tmpDate);
                valst.put("UltHashRec", hash);
                em.Database().update("Config", valst, "", null);
            }
            else {
                ContentValues valst = new ContentValues();
                valst.put("UltNumeroRec1", numero);
                valst.put("UltDataRec1", tmpDate);
                valst.put("UltHashRec1", hash);
                em.Database().update("Config", valst, "", null);
            }

            ContentValues vals=new ContentValues();
            vals.put("Cliente", m_clicod);
            vals.put("Data",tmpDate);
            vals.put("Hora", tmpHour);
            vals.put("Tipo", tipo);
            vals.put("Numero",numero);
            vals.put("Valor",totrec);
            vals.put("PagaComo", fp);
            vals.put("EnviadoECN", "N");
            vals.put("EnviadoSQL", "N");
            vals.put("Observacoes", obs);
            vals.put("Hash",hash);
            vals.put("HashControl", 1);
            vals.put("NotaCertificacao", notas);
            vals.put("DataSys",dataSys);
            vals.put("NumDocAT",numefecdoc);
            vals.put("ATCUD", atcud);
            vals.put("QRCode", FuncoesWEuroGest.QRCode_Create_Recibos_(mctx, numefecdoc, numero, atcud, tmpDate, totrec, hash, ccontrib, cpais));

            // insertOrThrow raises on failure, which skips the commit by jumping to the catch
            // below.
            long numreg=em.Database().insertOrThrow("Recibos","",vals);
            retop=numreg;

            /*

                CRIAR LINHAS COM ABATIMENTOS SE EXISTIREM
             */


            DocAtribRecibos rdocb;

            // First pass offsets credits against debits. For each paid negative-sign document, it
            // walks the paid positive documents with a non-zero value. For each pair it takes nit
            // as the smaller of the two values, writes a RecibosLin line pairing them, and lowers
            // both balances by nit. Example: a credit note valued 30 against an invoice valued 100
            // gives nit 30, credit Valor 0, invoice Valor 70, and the invoice Saldo reduced by 30.
            // The inner loop stops once the credit's value reaches 0.
            for(int x=0;x<m_recs.size();x++){
                rdocb=m_recs.get(x);
                if(rdocb.Pagamento==false)continue;
                if (rdocb.Sinal<0){
                    for (int y=0;y<m_recs.size();y++){
                        DocAtribRecibos rdoca=m_recs.get(y);
                        if (rdoca.Pagamento==true && rdoca.Sinal==1 && rdoca.Valor!=0){
                            double nit=0;
                            if (rdocb.Valor>=rdoca.Valor){
                                nit=rdoca.Valor;	
                                rdocb.Valor=rdocb.Valor-rdoca.Valor;
                            }else{
                                nit=rdocb.Valor;
                                rdocb.Valor=0;
                            }
                            ContentValues vrc=new ContentValues();
                            vrc.put("Cliente",m_clicod);
                            vrc.put("ReciboTipo",tipo);
                            vrc.put("ReciboNum",numero);
                            // Only the first three characters of each document type are stored, so
                            // Tipo needs at least three characters.
                            String st=rdoca.Tipo.substring(0,3);
                            vrc.put("DocTipo",st);
                            vrc.put("DocNum",rdoca.Numero);
                            vrc.put("DocData",rdoca.DtEmi);
                            vrc.put("DocValor",nit);

                            st=rdocb.Tipo.substring(0, 3);
                            vrc.put("CreditoTipo",st);
                            vrc.put("CreditoNum",rdocb.Numero);
                            vrc.put("CreditoData",rdocb.DtEmi);

                            long regreci=0;
                            regreci=em.Database().insert("RecibosLin", "", vrc);
                            if (regreci<0) retop=-1;

                            ContentValues vru=new ContentValues();
                            // Balances are written from the in-memory Saldo, which is then reduced
                            // too, so a later pass on the same document starts from the lowered
                            // figure.
                            vru.put("SaldoDoc", rdocb.Saldo-nit);
                            regreci=(int)em.Database().update("MovCliente",vru, "NumRegisto=?", new String[]{String.valueOf(rdocb.NumRegisto)});
                            if (regreci<0) retop=-1;

                            vru=new ContentValues();
                            vru.put("SaldoDoc", rdoca.Saldo-nit);
                            regreci=(int)em.Database().update("MovCliente",vru, "NumRegisto=?", new String[]{String.valueOf(rdoca.NumRegisto)});
                            if (regreci<0) retop=-1;

                            rdocb.Saldo-=nit;
                            rdoca.Saldo-=nit;
                            rdoca.Valor-=nit;
                            m_recs.set(x, rdocb);
                            m_recs.set(y, rdoca);
                            if (rdocb.Valor==0)break;
                        }
                    }
                }
            }
            // Second pass writes what is left of each paid document after offsetting, with empty
            // credit fields. Continuing the example, the invoice gets a line of 70 and its
            // SaldoDoc becomes 70 - 70 = 0. The fully used credit note (Valor 0) gets no line.
            for (int x=0;x<m_recs.size();x++){
                DocAtribRecibos rdoc=m_recs.get(x);
                if (rdoc.Pagamento==false)continue;
                if (rdoc.Valor!=0){
                    ContentValues vr=new ContentValues();
                    vr.put("Cliente",m_clicod);
                    vr.put("ReciboTipo",tipo);
                    vr.put("ReciboNum",numero);
                    String st=rdoc.Tipo.substring(0, 3);
                    vr.put("DocTipo",st);
                    vr.put("DocNum",rdoc.Numero);
                    vr.put("DocData",rdoc.DtEmi);
                    vr.put("DocValor",rdoc.Valor);
                    vr.put("CreditoTipo","");
                    vr.put("CreditoNum","");
                    vr.put("CreditoData","");
                    long regrec=-1;
                    regrec=em.Database().insert("RecibosLin","",vr);
                    if (regrec<0) retop=-1;

                    ContentValues vu=new ContentValues();
                    vu.put("SaldoDoc", rdoc.Saldo-rdoc.Valor);
                    regrec=em.Database().update("MovCliente",vu, "NumRegisto=?",new String[]{String.valueOf(rdoc.NumRegisto)});
                    if (regrec<0) retop=-1;
                }
            }
            // A positive header id and no failed line are required to commit; otherwise
            // endTransaction below rolls everything back.
            if (retop>0) {
                em.Database().setTransactionSuccessful();
            }
        }catch(Exception e){
            Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }


        em.Database().endTransaction();
        em.close();

        this.setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Restart asks first, then clears every assignment through ResetRecibos.
        if (item.getItemId()==mnu_Restart){
            Alert a=new Alert(mctx);
            a.setOnRetAlertListener(new Alert.RetAlertListener() {
                public void RetAlert(Context ctx, int retbtn, String dlgtitle,String dlgmsg, String dlgextra) {
                    if (retbtn==1){
                        ResetRecibos();
                    }
                }
            });
            a.ShowOkCancelAlert("Pergunta", "Pretende Reiniciar a Atribuição?");
        }else if (item.getItemId()==mnu_SelTodos){
            // Assign-all gives every unmarked document, credit notes included, its full balance;
            // documents already marked keep their current value.
            for (DocAtribRecibos drec:m_recs){
                if (drec.Pagamento==false){
                    drec.Valor=drec.Saldo;
                    drec.Pagamento=true;
                }
            }
            m_adapter.notifyDataSetChanged();
            CalculaTotalRecibo();
        }else if (item.getItemId()==mnu_EndRec){
            // The receipt must total more than zero before the closing screen opens. That screen
            // receives this activity's extras plus the whole working list under "listarecs".
            if (CalculaTotalRecibo()<=0){
                new Alert(mctx).ShowInfoAlert("Atenção:","Não pode encerrar um recibo com valor igual ou inferior a zero!","Ok");
            }else{
                Intent inte=new Intent(mctx,frmRecibosEnd.class);
                Bundle b=new Bundle(getIntent().getExtras());
                b.putSerializable("listarecs", m_recs);
                inte.putExtras(b);
                startActivityForResult(inte,MainMod.FRMRECIBOSEND);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids come from the mnu_ constants; the third argument only sets the order of the
        // items.
        MenuItem it=menu.add(Menu.NONE, mnu_Restart, 1, "Reiniciar Atribuição");
        if (bigscr)
            it.setIcon(R.drawable.recycle_64);
        else
            it.setIcon(R.drawable.recycle_48);

        it=menu.add(Menu.NONE, mnu_SelTodos, 2, "Atribuir Todos");
        it.setIcon(R.drawable.scroll_replace_48);

        it=menu.add(Menu.NONE,mnu_EndRec, 3, "Encerrar Recibo");
        it.setIcon(R.drawable.save_as_48);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Distributes the typed amount over positive-sign documents in list order, which LoadLista
     * sorts by due date, then type and number. Each document is paid in full until the amount runs
     * short. Example: amount 150 with balances 100 and 80 gives values 100 and 50, and a third
     * document is not reached. Credit notes and unreached documents keep their earlier state. The
     * amount field is cleared afterwards.
     */
    private void AtribuiValor(){
        double vvalor=evalAtribAuto.getValor();

        for (DocAtribRecibos drec:m_recs){
            double vemdoc=drec.Saldo;
            if (drec.Sinal<=0)continue;	//SE É NOTA CREDITO JÁ FOI FEITO O ABATIMENTO
            if (vvalor<=0)break;
            if (vemdoc<=vvalor){
                drec.Pagamento=true;
                drec.Valor=vemdoc;
                vvalor-=vemdoc;
            }else if (vemdoc>vvalor){
                drec.Pagamento=true;
                drec.Valor=vvalor;
                vvalor=0;
            }
        }

        m_adapter.notifyDataSetChanged();
        evalAtribAuto.setValor(0);
        CalculaTotalRecibo();
    }

    /**
     * Clears every mark and value; the list and its balances stay as loaded.
     */
    private void ResetRecibos(){
        for (DocAtribRecibos drec:m_recs){
            drec.Pagamento=false;
            drec.Valor=0;
        }
        m_adapter.notifyDataSetChanged();
        CalculaTotalRecibo();
    }

    /**
     * Signed total: each document adds Valor times Sinal, so credits subtract. Example: an invoice
     * valued 100 and a credit note valued 30 give 70. It also writes the formatted total to the
     * label, so callers use it both to refresh and to read.
     */
    private double CalculaTotalRecibo(){
        double tot=0;
        for(DocAtribRecibos drec:m_recs){
            tot+=drec.Valor*drec.Sinal;
        }
        lblRecInsTotProc.setText(Funcoes.FDNum(tot, MainMod.Config_DecimaisGeral));
        return tot;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // The working list, with its marks and values, is kept across recreation and read back in
        // onCreate as m_savedrecs.
        savedInstanceState.putSerializable("recsel", m_recs);
    }

    /**
     * Runs the load in the background and binds the result on the UI thread. A progress dialog is
     * shown from onPreExecute until onPostExecute.
     */
    private class LoadDocumentos extends AsyncTask<String, Void, String> {

        private ProgressDialog pgdial;

        protected String doInBackground(String... selcod) {

            // On recreation the saved list replaces the database query, keeping the user's marks.
            if (m_savedrecs!=null){
                m_recs=m_savedrecs;
            }else{
                LoadLista();
            }
            return null;
        }

        protected void onPostExecute(String result) {

            try{
                // The adapter gets the same list object as m_recs, so changes made through either
                // are seen by both.
                m_adapter=new DocAtribRecibosAdapter(mctx,m_recs);
                lvwDocs.setAdapter(m_adapter);
                CalculaTotalRecibo();
                pgdial.dismiss();
            }catch(Exception e){

            }

            super.onPostExecute(result);
        }

        protected void onPreExecute() {
            pgdial = ProgressDialog.show(frmRecibosIns.this, "Aguarde por Favor","Carregando Documentos para Atribuição!",true);
            super.onPreExecute();
        }
    }

    private void SetCorCab(TextView txt){
        if (txt==null)return;
        txt.setBackgroundColor(Color.LTGRAY);
        txt.setTextColor(Color.BLACK);
    }

    /**
     * Loads the customer's open movements with a positive balance whose Afecta is D+, C+ or D-,
     * excluding the opening balance, ordered by due date, type and number. C+ and D- get sign -1
     * so they subtract from the total; D+ keeps +1. Each document starts unmarked with value 0. A
     * query failure is printed and leaves the list empty or partly filled.
     */
    private void LoadLista(){
        m_recs=new ArrayList<DocAtribRecibos>();
        DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        db.open();
        Cursor cur;
        try{
            /*
				ORDEM POR DATA VENCIMENTO,TIPO,NUMERO
             */
            cur=db.Database().rawQuery("Select 0 as C, 1 as Sinal, Tipo, Numero, " +
                    "SaldoDoc, TotalDoc, Data, DataVenc, Afecta, NumRegisto " +
                    "from MovCliente Where Cliente=? and SaldoDoc>0 and (Afecta='D+' or Afecta='C+' or Afecta='D-') " +
                    "and tipo<>'Saldo Inicial' order by datavenc,Tipo,Numero", new String[]{m_clicod});
            while (cur.moveToNext()){
                String af;
                int sinaldoc=1;
                af=cur.getString(cur.getColumnIndex("Afecta"));
                if (af.equals("C+") || af.equals("D-"))
                    sinaldoc=-1;
                m_recs.add(new DocAtribRecibos(false, 0.00d,
                        cur.getDouble(cur.getColumnIndex("SaldoDoc")),
                        cur.getString(cur.getColumnIndex("Tipo")),
                        cur.getString(cur.getColumnIndex("Numero")),
                        cur.getString(cur.getColumnIndex("DataVenc")),
                        cur.getString(cur.getColumnIndex("Data")),
                        cur.getDouble(cur.getColumnIndex("TotalDoc")),
                        cur.getString(cur.getColumnIndex("Afecta")),
                        sinaldoc,
                        cur.getLong(cur.getColumnIndex("NumRegisto"))));
            }
            cur.close();
            cur=null;
        }catch(Exception e){
            e.printStackTrace();
        }
        db.close();
        db=null;
    }

    /**
     * Row adapter over the shared list; rows report back through broadcasts instead of calling
     * into the activity directly.
     */
    public class DocAtribRecibosAdapter extends BaseAdapter{
        private ArrayList<DocAtribRecibos> m_elements;
        private Context m_ctx;

        public DocAtribRecibosAdapter(Context ctx,ArrayList<DocAtribRecibos> elements){
            m_ctx=ctx;
            m_elements=elements;
        }

        public int getCount() {
            return m_elements.size();
        }

        public Object getItem(int arg0) {
            return m_elements.get(arg0);
        }
        public long getItemId(int arg0) {
            return arg0;
        }
        public View getView(final int position,View convertView,ViewGroup parent){
            final DocAtribRecibos item=m_elements.get(position);
            View v=convertView;
            if (v==null){
                LayoutInflater vi=(LayoutInflater)m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr)
                    v=vi.inflate(R.layout.frmrecibosinslista_tab,null);
                else
                    v=vi.inflate(R.layout.frmrecibosinslista,null);
                // Set only when a new row is inflated; recycled rows keep the id of the position
                // they were created for.
                v.setId(position);
            }

            // Row clicks are consumed and do nothing; the actions come from the row's buttons.
            v.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {

                }
            });

            ToggleButton butpag=(ToggleButton)v.findViewById(R.id.lvwrecibosins_butpag);
            butpag.setChecked(item.Pagamento);
            // Toggling pays the document's full balance or clears it. It updates the value text in
            // the same parent view directly, then broadcasts so the activity recomputes the total.
            butpag.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    boolean gr=((ToggleButton)arg0).isChecked();
                    double vl=0;
                    if (gr==true) vl=m_elements.get(position).Saldo;
                    m_elements.get(position).Valor=vl;
                    m_elements.get(position).Pagamento=gr;

                    ViewParent vp=arg0.getParent();
                    try{
                        TextView tx=(TextView)((View)vp).findViewById(R.id.lvwrecibosins_valor);
                        tx.setText(Funcoes.FDNum(vl, MainMod.Config_DecimaisGeral));
                        Intent inte=new Intent();
                        inte.setAction("pt.elsif.wencodroid.reciboslistacalctotal");
                        inte.setPackage(m_ctx.getPackageName());
                        Bundle b=new Bundle();
                        b.putSerializable("item", item);
                        inte.putExtras(b);
                        m_ctx.sendBroadcast(inte);
                    }catch(Exception e){

                    }
                }
            });

            /*VALOR LINHA*/
            TextView lbldoc=(TextView)v.findViewById(R.id.lvwrecibosins_totdoc);
            lbldoc.setText(Funcoes.FDNum(item.TotDoc,MainMod.Config_DecimaisGeral));
            TextView lblsaldo=(TextView)v.findViewById(R.id.lvwrecibosins_saldo);
            lblsaldo.setText(Funcoes.FDNum(item.Saldo,MainMod.Config_DecimaisGeral));
            TextView lblval=(TextView)v.findViewById(R.id.lvwrecibosins_valor);
            lblval.setText(Funcoes.FDNum(item.Valor,MainMod.Config_DecimaisGeral));

            /*DADOS DOCUMENTO*/
            TextView lell=(TextView)v.findViewById(R.id.lvwrecibosins_tipo);
            lell.setText(item.Tipo);
            lell=(TextView)v.findViewById(R.id.lvwrecibosins_numero);
            lell.setText(item.Numero);
            lell=(TextView)v.findViewById(R.id.lvwrecibosins_dtvenc);
            lell.setText(Funcoes.gData(item.DtVenc));
            lell=(TextView)v.findViewById(R.id.lvwrecibosins_dtemi);
            lell.setText(Funcoes.gData(item.DtEmi));
            lell=null;

            ImageButton lbal=(ImageButton)(v.findViewById(R.id.lvwrecibosins_butalt));

            // The edit button sends the row's document to the activity, which opens frmRecibosEdit
            // for it.
            lbal.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    Intent inte=new Intent();
                    inte.setAction("pt.elsif.wencodroid.reciboslistaeditar");
                    inte.setPackage(m_ctx.getPackageName());
                    Bundle b=new Bundle();
                    b.putSerializable("item", item);
                    inte.putExtras(b);
                    m_ctx.sendBroadcast(inte);
                }
            });

            LinearLayout ll=null;
            try{
                ll=(LinearLayout)v;
            }catch(Exception e){
                e.printStackTrace();
            }

            if (ll!=null){
                // Views are recycled, so the colour is set both ways: red for negative sign
                // (credits), light gray otherwise. The current-colour check avoids setting it
                // again when it already matches.
                if (item.Sinal<0 && lbldoc.getCurrentTextColor()!=Color.RED){
                    lbldoc.setTextColor(Color.RED);
                    lblsaldo.setTextColor(Color.RED);
                    lblval.setTextColor(Color.RED);
                }else{
                    if (item.Sinal>=0 && lbldoc.getCurrentTextColor()!=Color.LTGRAY){
                        lbldoc.setTextColor(Color.LTGRAY);
                        lblsaldo.setTextColor(Color.LTGRAY);
                        lblval.setTextColor(Color.LTGRAY);
                    }
                }
            }

            return v;
        }
    }

}
