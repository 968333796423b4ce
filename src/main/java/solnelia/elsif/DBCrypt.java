/*
 * Runs on a background thread while a non-cancelable progress dialog is shown. It checks each
 * local database and encrypts any that FuncoesDB.getDatabaseState reports as 0, using
 * MainMod.Device_ID as the key. The configuration database comes first, because when
 * MainMod.DB_EmpresaName is blank, IniDBEmpresaName reads it and the two derived names from that
 * database. Each step runs even after an earlier one failed, and the overall result and last error
 * go to the onTerminouListener on the UI thread.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.Cursor;

public class DBCrypt extends AsyncTask<Void, Void, Boolean> {

    private Context mctx;
    private ProgressDialog m_dialog;
    /**
     * Holds only the most recent failure message, because each failing step overwrites it.
     */
    String lastError ="";
    private onTerminouListener onTerminou=null;
    /**
     * Set by both Processa overloads, but only Processa(boolean) reads it.
     */
    private boolean m_skipcrypt=false;
    DBCrypt thisInstance = this;;


    public DBCrypt(Context ctx) {
        mctx=ctx;
    }

    public void setOnTerminouListener (onTerminouListener evt) {
        onTerminou=evt;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. The dialog stays up until onPostExecute.
        m_dialog = new ProgressDialog(mctx);
        m_dialog.setTitle("Verificando base de dados ! ");
        m_dialog.setMessage("Aguarde por Favor!");
        m_dialog.setCancelable(false);
        m_dialog.show();
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean ret=true;

            // Must precede IniDBEmpresaName, which reads this configuration database.
            if (FuncoesDB.getDatabaseState(mctx, MainMod.DB_ConfigName)==0) {
                try {
                    FuncoesDB.encryptDB(mctx, MainMod.DB_ConfigName, MainMod.Device_ID);
                } catch (Exception e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                    ret = false;
                }
            }

            // Fills the company database names when blank, so the three checks below get real file
            // names.
            if (MainMod.DB_EmpresaName.trim().length()==0) {
                try {
                    IniDBEmpresaName();
                } catch (Exception e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                    ret = false;
                }
            }


            if (FuncoesDB.getDatabaseState(mctx, MainMod.DB_EmpresaName)==0) {
                try {
                    FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);
                } catch (Exception e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                    ret = false;
                }
            }


            if (FuncoesDB.getDatabaseState(mctx, MainMod.DB_EmpresaNameInv)==0) {
                try {
                    FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaNameInv, MainMod.Device_ID);
                } catch (Exception e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                    ret = false;
                }
            }

            if (FuncoesDB.getDatabaseState(mctx, MainMod.DB_EmpresaNameImg)==0) {
                try {
                    FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaNameImg, MainMod.Device_ID);
                } catch (Exception e) {
                    lastError = e.getMessage();
                    e.printStackTrace();
                    ret = false;
                }
            }

        // False if any step threw; the steps after a failure still ran.
        return ret;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Called on the UI thread, so the dialog is dismissed and the listener runs there.
        m_dialog.dismiss();
        if (thisInstance.onTerminou!=null){
            thisInstance.onTerminou.onTerminou(result, lastError);
        }
    }


    // Processa DB's
    public void Processa () {
        m_skipcrypt=false;
        // AsyncTask allows one execute per instance, so a second Processa call on the same object
        // throws IllegalStateException.
        thisInstance.execute();
    }


    public void Processa (boolean ImportTablasBase) {
        m_skipcrypt=ImportTablasBase;
        // Skips the background work and the progress dialog entirely. The listener gets success
        // and an empty message, on the calling thread.
        if (m_skipcrypt) {
            // m_dialog is null here unless an earlier run on this instance created it.
            if (m_dialog != null)
                m_dialog.dismiss();
            if (thisInstance.onTerminou!=null){
                thisInstance.onTerminou.onTerminou(true, "");
            }
        } else
            thisInstance.execute();
    }

    // Fim Processa



    private void IniDBEmpresaName() {
        String SQLServer,Vendedor,SQLDatabase,NomeEmpresa;
        DB_Config dbConfig = new DB_Config(mctx, MainMod.DB_ConfigName);
        Cursor config = null;
        try {
            dbConfig.open();
            // Ler a configuracao da empresa activa
            config = dbConfig.Database().rawQuery("Select *  From Configura  where activo=1 ",null);

            if (config.moveToNext()) {
                SQLServer=config.getString(config.getColumnIndex("SQLServer"));
                NomeEmpresa=config.getString(config.getColumnIndex("NomeEmpresa"));
                SQLDatabase=config.getString(config.getColumnIndex("SQLDatabase"));
                Vendedor=config.getString(config.getColumnIndex("Vendedor"));

                MainMod.NumRegEmpSel=config.getInt(config.getColumnIndex("NumRegisto"));

                MainMod.Vendedor=Vendedor;
                MainMod.SQLDatabase=SQLDatabase;
                MainMod.SQLServer=SQLServer;
                MainMod.CodEcnVendedor= config.getString(config.getColumnIndex("CodigoECNVendedor"));
                MainMod.SQLLogin= config.getString(config.getColumnIndex("SQLLogin"));
                MainMod.SQLPassword= config.getString(config.getColumnIndex("SQLPassword"));
                MainMod.ServerAddress= config.getString(config.getColumnIndex("ServerAddress"));

                MainMod.WS_LicSQL=config.getString(config.getColumnIndex("Lic_SQL"));
                MainMod.WS_LicLogin=config.getString(config.getColumnIndex("Lic_Login"));
                MainMod.WS_LicPwd=config.getString(config.getColumnIndex("Lic_Pwd"));

                // A blank WS_LicSQL falls back to SQLServer. A blank WS_LicLogin takes both
                // SQLLogin and SQLPassword, so login and password always come from one source.
                if (MainMod.WS_LicSQL.trim().equals("")){
                    MainMod.WS_LicSQL=MainMod.SQLServer;
                }

                if (MainMod.WS_LicLogin.trim().equals("")){
                    MainMod.WS_LicLogin=MainMod.SQLLogin;
                    MainMod.WS_LicPwd=MainMod.SQLPassword;
                }

                MainMod.DB_EmpresaName=config.getString(config.getColumnIndex("FileName"));
                // The other two database names are the same file name with a prefix: "emp.db"
                // gives "Invemp.db" and "Imgemp.db".
                MainMod.DB_EmpresaNameInv="Inv" + config.getString(config.getColumnIndex("FileName"));
                MainMod.DB_EmpresaNameImg="Img" + config.getString(config.getColumnIndex("FileName"));


                MainMod.ImportaDadosECN =  config.getInt(config.getColumnIndex("ImportaDadosECN"));
                MainMod.ImprimePrecoDescontoEncomenda=config.getInt(config.getColumnIndex("ImprimePrecoDescontoEncomenda"));
                MainMod.ImprimeTotaisEncomenda=config.getInt(config.getColumnIndex("ImprimeTotaisEncomenda"));
                MainMod.UnidadesEncomendas = config.getString(config.getColumnIndex("UnidadesEncomendas"));
                MainMod.DiasHistObjectivos=config.getInt(config.getColumnIndex("DiasHistObjectivos"));
                MainMod.RecScanner =  config.getInt(config.getColumnIndex("RecScanner"));
                MainMod.PesqProTresNiveis =  config.getInt(config.getColumnIndex("PesqProTresNiveis"));

                MainMod.lastVersion =config.getString(config.getColumnIndex("LastVersion"));;
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The catch above rethrows any exception, so doInBackground's own catch around this
            // call records it. The no-argument close leaves the shared MainMod.dbConfig
            // connection open.
            if (config != null)
                config.close();
            dbConfig.close();
        }

    }

    public interface onTerminouListener {
        /**
         * sucesso is the doInBackground result, or true from Processa(true). lastError stays empty
         * when nothing failed.
         */
        public abstract void onTerminou (boolean sucesso, String lastError);
    }

}
