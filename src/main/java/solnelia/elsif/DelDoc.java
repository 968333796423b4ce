/*
 * Checks whether a document, identified by type, number and year, may be cancelled, and then
 * cancels it in the company SQLite database, off the UI thread. DeleteDoc stores the key and
 * starts CheckDeleteClosedDoc. Its background step reads the document type's settings and the
 * header row. Its UI step runs a chain of checks that either shows a refusal alert or opens
 * Dlg_AlertDelete. When the user confirms there, DeleteClosedDoc marks or removes the rows in one
 * transaction and reports through the registered listener. The two tasks share state only through
 * the outer instance's fields, so one DelDoc should carry one deletion at a time.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Every field below is written by one task and read by the next. Starting a second DeleteDoc
 * before the first finishes would overwrite the key and flags that the pending task still uses.
 */
public class DelDoc {

    private Context mctx;
    /**
     * Cleared in each task's onPreExecute and filled from a caught SQLException. A non-blank value
     * makes onPostExecute show a toast with the exception text.
     */
    private String mLastErrorMsg="";
    private String mTipo="";
    private String mNumero="";
    private String mAno="";
    /**
     * Points at this same object, so the inner AsyncTask classes can reach the listener field
     * through it.
     */
    private DelDoc thisInstance=null;
    private String mModuloOrigem="";
    /**
     * Stored by DeleteDoc but not read by either task in this class.
     */
    private int mNumReg_ST_CA_BA=0;

    private int mContaReflex=0;
    private int mRegistoServer=0;
    private String mModulo="";
    private String mAfectaCaixa="";
    private String mAfectaBan="";
    private String mAfectaCli="";
    private String mAfectaFor="";
    private int mGuiaRemessa=0;
    /**
     * Appended as an extra line to the confirmation text when it is not empty.
     */
    private StringBuilder mListaAtrib=new StringBuilder();
    private int mGuiaRemessaCountMovPro=0;
    private String mCaixa="";
    private String mBanco="";
    private String mContaBan="";
    private String mMovBancoNumOrigem="";
    private String mMovBancoTipoOrigem="";
    private String mMovBancoAnoOrigem="";
    private String mTipoMovClassifica="";
    private int mCopiaDocOriginal=0;
    private int mControloHash=0;
    private String mNomeEntidade="";
    private String mData="";
    private String mEstado="";
    private int mEnviou=0;
    private int mWebS=0;
    private String mCliFor="";
    private String mVersao="";
    private String mATDocCodeID="";
    private String mHashElsif="";
    private String mEncID="";

    /**
     * True only when the type's ControloHash and CopiaDocumentoOriginal add up to zero. For
     * example, 0 and 0 lead to a physical delete, while 1 and 0 keep the rows and set Estado to
     * "A".
     */
    private boolean mEliminaMesmo=false;
    private ArrayList<LinhasAtribui> mLinhasAtrib=new ArrayList<>();
    private onDeleteCompletedListener  onDeleteCompleted;


    /**
     * Holds a document reference plus an amount, as the element type of mLinhasAtrib.
     */
    private class LinhasAtribui{
        String Tipo="";
        String Numero="";
        String Ano="";
        double Valor=0;
    }

    private class LinhaUpdate{
        String Codigo="";
        String Localizacao="";
        String Lote="";
        String Estacao="";
        String Sexo="";
        String Referencia="";
        String Modelo="";
        String Cor="";
        String Tamanho="";
        String Comprimento="";
        String Fornece="";
        double QuantNormal=0;
        String AfectaStk="";
    }

    public DelDoc(Context ctx){
        mctx=ctx;
        thisInstance=this;
    }

    public void setOnDeleteCompletedListener(onDeleteCompletedListener listener){
        onDeleteCompleted=listener;
    }

    /**
     * Module is the caller's module, which the UI step compares against CA, BA and ST. Tipo,
     * Numero and Ano become the key for every query and update that follows.
     */
    public void DeleteDoc(String Modulo, String Tipo, String Numero, String Ano, int RegistoST_CA_BA){
        mTipo=Tipo;
        mNumero=Numero;
        mAno=Ano;
        mModuloOrigem=Modulo;
        mNumReg_ST_CA_BA=RegistoST_CA_BA;
        // Returns at once. The outcome arrives later through the listener, and only on the paths
        // that call it.
        new CheckDeleteClosedDoc().execute();
    }

    /**
     * Result is true only after DeleteClosedDoc's background step finished without a SQLException.
     * Refusals and an already-annulled document report false.
     */
    public interface onDeleteCompletedListener {
        void onDeleteCompleted(boolean Result, String Tipo, String Numero, String Ano);
    }

    /**
     * First stage: loads the data in the background, then decides on the UI thread whether to
     * refuse or to ask the user for confirmation.
     */
    private class CheckDeleteClosedDoc extends AsyncTask<Void, Void, Boolean> {

        private  CheckDeleteClosedDoc(){
            super();
        }

        /**
         * Clears the previous error, so a toast only reflects a failure from this run.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            mLastErrorMsg="";
        }

        /**
         * Returns false only on a SQLException. Fields not present in the row keep the values they
         * had before.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            DB_Empresa EmpresaDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            Cursor cUrsor;

            try {
                EmpresaDB.open();

                ArrayList<String> ArgumentosSelect = new ArrayList<String>();
                cUrsor = null;
                ArgumentosSelect.add(mNumero);
                ArgumentosSelect.add(mAno);
                ArgumentosSelect.add(mTipo);

                // TabTipoMov drives the query, so a row comes back whenever the type exists, even
                // with no matching header. In that case the IfNull defaults apply: Estado 'N',
                // CtrlTFS 0 and RegistoServer 0.
                cUrsor = EmpresaDB.Database().rawQuery("Select TabTipoMov.TipoMovClassifica, TabTipoMov.ControloHash, TabTipoMov.CopiaDocumentoOriginal, TabTipoMov.Modulo, TabTipoMov.AfectaCaixa, \n"+
                                                       "TabTipoMov.AfectaBan, TabTipoMov.AfectaCli, TabTipoMov.AfectaFor, \n"+
                                                       "IfNull(MovEnc.Descricao,'') as EncCliDesc, TabTipoMov.GuiaTransp, \n"+
                                                       " IfNull(Clientes.Descricao,'')  as MovProEntidade, \n"+
                                                       "IfNull(MovEnc.Data,'') as MovEncData, IfNull(MovEnc.VersaoApp,'') as MovEncVersao, \n"+
                                                       "IfNull(MovEnc.IDEnc,'') as MovEncID,  \n"+
                                                       "IfNull(MovEnc.Estado,'N') as MovEncEstado, \n"+
                                                       "IfNull(MovEnc.CtrlTFS,0) as MovEncEnviou, \n"+
                                                       "IfNull(MovEnc.Hash_Elsif, '') as MovEnc_HashElsif, \n"+
                                                       "IfNull(MovEnc.RegistoServer,0) as MovEncServer \n"+
                                                       "from TabTipoMov \n"+
                                                       "Left Outer Join MovEnc on MovEnc.Tipo = TabTipoMov.Codigo and MovEnc.Numero=? and MovEnc.Ano=? \n"+
                                                       "Left Outer Join Clientes on Clientes.Codigo = MovEnc.Codigo  \n"+
                                                       "Where TabTipoMov.Codigo=? Limit 1 ", ArgumentosSelect.toArray(new String[ArgumentosSelect.size()]));

                // Runs at most once because of Limit 1. If the type code is unknown, no field is
                // updated.
                while (cUrsor.moveToNext()) {

                    mRegistoServer=cUrsor.getInt(cUrsor.getColumnIndex("MovEncServer"));

                    mModulo=cUrsor.getString(cUrsor.getColumnIndex("Modulo"));
                    mAfectaCaixa=cUrsor.getString(cUrsor.getColumnIndex("AfectaCaixa"));
                    mAfectaBan=cUrsor.getString(cUrsor.getColumnIndex("AfectaBan"));
                    mAfectaCli=cUrsor.getString(cUrsor.getColumnIndex("AfectaCli"));
                    mControloHash=cUrsor.getInt(cUrsor.getColumnIndex("ControloHash"));
                    mCopiaDocOriginal=cUrsor.getInt(cUrsor.getColumnIndex("CopiaDocumentoOriginal"));
                    mTipoMovClassifica=cUrsor.getString(cUrsor.getColumnIndex("TipoMovClassifica"));

                    // The first half is always true when the module equals "EC", so header details
                    // are loaded only for EC types. For other modules, fields such as mEstado and
                    // mVersao keep their earlier values.
                    if(!(( mModulo.equals("CL") || (mModulo.equals("FC")) || (mModulo.equals("ST")) || (mModulo.equals("CA")) || (mModulo.equals("BA")) )) && (mModulo.equals("EC")) ){
                        mNomeEntidade=cUrsor.getString(cUrsor.getColumnIndex("EncCliDesc"));
                        mData=cUrsor.getString(cUrsor.getColumnIndex("MovEncData"));
                        mEstado=cUrsor.getString(cUrsor.getColumnIndex("MovEncEstado"));
                        mEnviou=cUrsor.getInt(cUrsor.getColumnIndex("MovEncEnviou"));
                        mCliFor="C";
                        mVersao=cUrsor.getString(cUrsor.getColumnIndex("MovEncVersao"));
                        mEncID=cUrsor.getString(cUrsor.getColumnIndex("MovEncID"));
                        mHashElsif=cUrsor.getString(cUrsor.getColumnIndex("MovEnc_HashElsif"));

                        // Enviado por WebService à AT, e o código que a AT devolveu
                        Cursor cWebS = EmpresaDB.Database().rawQuery("Select IfNull(AT_Enviou,0), IfNull(ATDocCodeID,'') from MovEnc Where Tipo=? and Numero=? and Ano=?", new String[]{mTipo, mNumero, mAno});
                        if (cWebS.moveToFirst()) {
                            mWebS=cWebS.getInt(0);
                            mATDocCodeID=cWebS.getString(1);
                        }
                        cWebS.close();
                    }
                }
                cUrsor.close();

                // Evaluated after the loop, so an unknown type leaves both values at their
                // defaults.
                if((mControloHash+mCopiaDocOriginal)==0){
                    mEliminaMesmo=true;
                }

                return true;
            }catch (SQLException ex){
                ex.printStackTrace();
                mLastErrorMsg=ex.getMessage();
                return false;
            } finally {
                // Closing in finally means the connection is released even on the SQLException
                // path.
                if (EmpresaDB.Database().isOpen() == true) EmpresaDB.close();
            }
        }


        /**
         * Runs on the UI thread. When success is false, only the toast appears and the listener is
         * not called.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if(mLastErrorMsg.trim().length()!=0){
                Toast.makeText(mctx,"Ocorreu uma excepção na eliminação do documento\n"+mLastErrorMsg, Toast.LENGTH_LONG).show();
            }


            if(success){

                // A header that came from the central server is refused before any other check.
                if(mRegistoServer>0){
                    // Doc que vem dos dados sede
                    Alert alerta=new Alert(mctx);
                    alerta.ShowInfoAlert("Eliminação de documentos","Este documento é proveniente dos dados da sede\nNão pode anular!","Ok");
                    if(thisInstance.onDeleteCompleted!=null){
                        thisInstance.onDeleteCompleted.onDeleteCompleted(false,mTipo,mNumero,mAno);
                    }
                    return;
                }

                // Only a header with Estado "N" goes on to the checks. Any other value is treated
                // as already annulled.
                if(mEstado.equals("N") ){
                    // Documents opened from cash, bank or stock are always refused here, with a
                    // message chosen by the reflection fields, and the method returns. Only the
                    // first two messages notify the listener.
                    if(mModuloOrigem.equals("CA") || mModuloOrigem.equals("BA") || mModuloOrigem.equals("ST") ){

                        // An empty origin type means the document mirrors one from another module.
                        if( mMovBancoTipoOrigem.equals("") ){
                            Alert alerta=new Alert(mctx);
                            alerta.ShowInfoAlert("Eliminação de documentos","O documento selecionado não pode ser eliminado por ser uma reflexão de um documento registado noutro módulo","Ok").show();

                            if(thisInstance.onDeleteCompleted!=null){
                                thisInstance.onDeleteCompleted.onDeleteCompleted(false,mTipo,mNumero,mAno);
                            }

                        }else{
                            // A positive count means the document is one side of a transfer, so
                            // the message points to the origin that must be deleted instead.
                            if(mContaReflex>0){
                                Alert alerta=new Alert(mctx);
                                alerta.ShowInfoAlert("Eliminação de documentos","O documento indicado não pode ser eliminado por ser parte de uma transferência!\n"+
                                                             "Para eliminar este documento, elimine a sua origem\n"+
                                                             "O documento de origem é "+mMovBancoTipoOrigem+" Nº."+mMovBancoNumOrigem+" de "+mMovBancoAnoOrigem+"."
                                        ,"Ok").show();

                                if(thisInstance.onDeleteCompleted!=null){
                                    thisInstance.onDeleteCompleted.onDeleteCompleted(false,mTipo,mNumero,mAno);
                                }

                            }else{
                                Alert alerta=new Alert(mctx);
                                alerta.ShowInfoAlert("Eliminação de documentos","O documento selecionado não pode ser eliminado por ser uma reflexão de um documento registado noutro módulo","Ok");
                            }
                        }
                        return;
                    }

                    // Every failed rule below appends one line to msg and clears BolAtrib. The
                    // user therefore sees all reasons at once, not only the first.
                    final StringBuilder msg=new StringBuilder("");
                    boolean BolAtrib=true;

                    // The document date is checked by FuncoesWEuroGest.VerDatas, and its message
                    // is used as given.
                    RetDiversos BolDatas= FuncoesWEuroGest.VerDatas(mData);
                    if(!BolDatas.boolResult){
                        if(msg.length()>0) msg.append("\n");
                        msg.append(BolDatas.retMsg);

                        BolAtrib=false;
                    }

                    // Verificar se alguma vez foi enviado para a AT
                    if(mEnviou==1){
                        // CtrlTFS equal to 1 blocks the cancellation in every case.
                        if(msg.length()>0) msg.append("\n");
                        msg.append("O documento já foi reportado à AT");
                        BolAtrib=false;
                    }

                    // Documento que não é de transporte e já foi enviado por WebService
                    if((!(FuncoesWEuroGest.IsDocTransporte(mTipoMovClassifica))) && (mWebS==1)){
                        // A web-service submission blocks only non-transport documents. For
                        // transport documents it becomes a warning in the confirmation dialog
                        // instead.
                        if(msg.length()>0) msg.append("\n");
                        msg.append("O documento já foi enviado (WebService) à AT");
                        BolAtrib=false;
                    }

                    // Blocks a delivery note that already has billing documents linked to it.
                    if((mGuiaRemessa==1) && (mGuiaRemessaCountMovPro>0)){
                        if(msg.length()>0) msg.append("\n");
                        msg.append("Existem documentos de faturação ligados a esta Guia de Remessa");
                        BolAtrib=false;
                    }

                    // The version limit applies only when rows would be marked rather than
                    // deleted, and only to CL, FC, FO and FF modules.
                    if((!mEliminaMesmo) && ((mModulo.equals("CL")) || (mModulo.equals("FC")) || (mModulo.equals("FO")) || (mModulo.equals("FF")))){
                        // This is a string comparison. It works because versions are zero-padded
                        // to equal width: "000100000120" sorts below "000100000133" and is
                        // refused, while "000100000140" passes.
                        if(mVersao.compareTo("000100000133")<0){
                            if(msg.length()>0) msg.append("\n");
                            msg.append("Não pode eliminar documentos produzidos em versões anteriores à versão 1.0.133");
                            BolAtrib=false;
                        }
                    }


                    // No dialog and no listener call on this path, so a caller waiting on the
                    // listener gets nothing.
                    if(BolAtrib==false){
                        // Foi manifestado qualquer problema não permitindo a avulsão do documento.
                        Alert alert = new Alert(mctx);
                        alert.ShowInfoAlert("Não é possível anular o documento", msg.toString(), "Ok").show();

                    }else {

                        // Alerta para dar opção ao utilizador saber o que corre mal se algo corre mal...
                        final StringBuilder msgAlerta = new StringBuilder("");
                        // Verificar se existem reflexões em caixa...
                        if (!(mAfectaCaixa.equals("NA"))) {
                            // Any AfectaCaixa value other than "NA" adds this warning. It does not
                            // block the cancellation.
                            msgAlerta.append("Documento com reflexão em Caixa!");
                        }

                        // The counterpart of the earlier check: a transport document sent by web
                        // service may still be cancelled, and the returned code is shown.
                        if(  (FuncoesWEuroGest.IsDocTransporte(mTipoMovClassifica)) && (mWebS==1) ){
                            if (msgAlerta.length()>0){
                                msgAlerta.append("\n");
                            }
                            msgAlerta.append("O documento já foi enviado (WebService) à AT. (Código Retorno: "+mATDocCodeID+")");
                        }

                        if(mListaAtrib.length()>0){
                            if (msgAlerta.length()>0){
                                msgAlerta.append("\n");
                            }
                            msgAlerta.append(mListaAtrib);
                        }

                        // mEliminaMesmo is passed so the dialog knows whether the rows will be
                        // removed or only marked.
                        Dlg_AlertDelete AlertEliminar = new Dlg_AlertDelete(mctx, mTipo, mNumero, mAno, mNomeEntidade, msgAlerta.toString(), mEliminaMesmo);
                        AlertEliminar.setOnDeleteAlertListener(new Dlg_AlertDelete.onDeleteAlertListener() {
                            // The reason typed in the dialog is passed on to the second task. On
                            // cancel nothing runs and the listener is not called.
                            @Override
                            public void onDeleteAlert(boolean result, String Tipo, String Numero, String Ano, String Motivo) {
                                if(result){
                                    DeleteClosedDoc deleteDoc = new DeleteClosedDoc(Motivo);
                                    deleteDoc.execute();
                                }
                            }
                        });
                    }

                }else{
                    Alert aLert=new Alert(mctx);
                    aLert.ShowInfoAlert("Eliminação de documentos","O documento selecionado já se encontra anulado!","Ok");
                    if(thisInstance.onDeleteCompleted!=null){
                        thisInstance.onDeleteCompleted.onDeleteCompleted(false,mTipo,mNumero,mAno);
                    }
                }
            }
        }
    }

    /**
     * Second stage: writes the cancellation inside one transaction, then reports the result to the
     * listener.
     */
    private class DeleteClosedDoc extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stored in Estado_Motivo when rows are marked as annulled.
         */
        private String mMotivo="";

        public DeleteClosedDoc(String Motivo){
            super();
            mMotivo=Motivo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLastErrorMsg="";
        }

        /**
         * Only SQLException is caught. A caught error leaves the transaction unmarked, so the
         * finally block ends it without committing.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            DB_Empresa EmpresaDB = new DB_Empresa(mctx,MainMod.DB_EmpresaName);

            boolean doDeleteMovEnc=false;
            boolean doDeleteMovEncLin=false;

            try{
                // Every branch except EC leaves both flags false. For those modules, only the
                // QRCode update below runs.
                if(mModulo.equals("FC") || mModulo.equals("CL") || mModulo.equals("ST")){
                    doDeleteMovEnc=false;
                    doDeleteMovEncLin=false;

                }else if(mModulo.equals("CA")){
                    if(!mAfectaBan.equals("NA")){
                        doDeleteMovEnc=false;
                        doDeleteMovEncLin=false;

                    }else{
                        doDeleteMovEnc=false;
                        doDeleteMovEncLin=false;
                    }

                }else if(mModulo.equals("BA")){
                    if(!mAfectaCaixa.equals("NA")){
                        doDeleteMovEnc=false;
                        doDeleteMovEncLin=false;

                    }else{
                        doDeleteMovEnc=false;
                        doDeleteMovEncLin=false;
                    }

                }else if(mModulo.equals("EC")){
                    // Only EC documents touch MovEnc and MovEncLin here.
                    doDeleteMovEnc=true;
                    doDeleteMovEncLin=true;

                }

                EmpresaDB.open();
                // Opened before any write, so that marking or deleting the header and its lines
                // succeeds or fails together.
                EmpresaDB.Database().beginTransaction();

                String DocTipo=mTipo;
                String DocNumero=mNumero;
                String DocAno=mAno;

                // Bound in the same Tipo, Numero, Ano order used by every where clause below.
                String[] mtipo = {DocTipo, DocNumero, DocAno};

                // Sem controlo de hash nem cópia do original elimina-se; caso contrário marca-se como anulado
                if(!mEliminaMesmo){
                    // Stamps the current device time, formatted as yyyy-MM-dd HH:mm:ss, with the
                    // configured user.
                    GregorianCalendar dataDoc = new GregorianCalendar();

                    ContentValues valores = new ContentValues();
                    valores.put("Estado", "A");
                    valores.put("Estado_DataSys", Funcoes.string_getCalendarDate(dataDoc, "yyyy-MM-dd HH:mm:ss") );
                    valores.put("Estado_Utilizador", MainMod.config_Config.Utilizador);
                    valores.put("Estado_Motivo", mMotivo);

                    if(doDeleteMovEnc) EmpresaDB.Database().update("MovEnc", valores, "Tipo=? and Numero=? and Ano=?", mtipo );
                    if(doDeleteMovEncLin) EmpresaDB.Database().update("MovEncLin", valores, "Tipo=? and Numero=? and Ano=?", mtipo );

                }else{
                    // A physical delete happens only for types without hash control and without an
                    // original copy.
                    if(doDeleteMovEnc) EmpresaDB.Database().delete("MovEnc", "Tipo=? and Numero=? and Ano=?", mtipo);
                    if(doDeleteMovEncLin) EmpresaDB.Database().delete("MovEncLin", "Tipo=? and Numero=? and Ano=?", mtipo);
                }

                // Ao efetuar anulação interna o QRCODE passa de (E:N*) para (E:A*)
                EmpresaDB.Database().execSQL("Update MovEnc Set QRCode=Replace(QRCode, 'E:N*', 'E:A*') Where Tipo=? and Numero=? and Ano=?", mtipo);

                // Marks the transaction successful before ending it, which commits all writes made
                // above.
                EmpresaDB.Database().setTransactionSuccessful();
                EmpresaDB.Database().endTransaction();

                return true;
            }catch (SQLException ex){
                ex.printStackTrace();
                mLastErrorMsg=ex.getMessage();
                return false;
            } finally {

                // Still true only if an exception skipped the normal end. Ending without the
                // success mark rolls the writes back.
                if(EmpresaDB.Database().inTransaction()) EmpresaDB.Database().endTransaction();
                if(EmpresaDB.Database().isOpen()) EmpresaDB.close();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if(mLastErrorMsg.trim().length()!=0){
                Toast.makeText(mctx,"Ocorreu uma excepção na eliminação do documento\n"+mLastErrorMsg, Toast.LENGTH_LONG).show();
            }

            // Reports the background result for the document key stored by DeleteDoc.
            if(thisInstance.onDeleteCompleted!=null){
                thisInstance.onDeleteCompleted.onDeleteCompleted(success,mTipo,mNumero,mAno);
            }
        }
    }
}
