/*
 * Downloads up to three SQLite database files (main, inventory, images) from a SOAP import
 * service. Each file is written over its local copy in the app's databases folder and then passed
 * to FuncoesDB.encryptDB with the device id. Start_Importa runs the main download as an AsyncTask,
 * and each task's onPostExecute starts the next stage chosen by the Inv and Img flags. The last
 * stage, or the first one that fails, reports to the registered listener. Each task asks the
 * server to build the file, polls until it is ready, then fetches it in Base64 chunks, and every
 * stage starts only after the previous one has finished.
 */
package solnelia.elsif;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ImportaDados {

    /**
     * Progress dialog shared by the three tasks: each onPreExecute replaces it with a new one and
     * each onPostExecute dismisses it, so the stages must not overlap.
     */
    private ProgressDialog pgdial;
    /**
     * Last failure text, shared by all stages: it is reset at the start of each doInBackground and
     * written on the background thread, then read in onPostExecute and passed through
     * MainMod.FiltraMsgExcep to the listener.
     */
    private String lastErrorMsg = "";
    /**
     * Optional callback; every call site checks it for null, so without one the outcome of the
     * chain is simply dropped.
     */
    private onImportouListener onImportou = null;
    /**
     * Reference to the outer instance, used by the inner tasks to reach the listener field.
     */
    private ImportaDados thisInstance = this;
    /**
     * When true, the inventory download runs after a successful main download.
     */
    boolean Inv;
    /**
     * When true, the image download runs last, after the main download and, if chosen, the
     * inventory download have succeeded.
     */
    boolean Img;

    /**
     * Context used for the progress dialogs, the package name in the database path, the manifest
     * version, and the encryption call.
     */
    private Context mctx;

    /**
     * Only stores the flags and context; nothing is downloaded until Start_Importa is called.
     */
    public ImportaDados(Context ctx, boolean importaInventario, boolean importaImagens) {
        Inv = importaInventario;
        Img = importaImagens;
        mctx = ctx;
    }

    // region OnImportouListener
    // --------------------------------------------------------------------------------------------
    public interface onImportouListener {
        /**
         * Called on the UI thread when the chain ends: false with a filtered message from the
         * first stage that fails, or true with an empty string after the last chosen stage
         * succeeds.
         */
        void onImportou(boolean resultado, String msgerro);
    }
    /**
     * The field is read only when a stage ends, so the listener must be set before the chain can
     * finish.
     */
    public void setOnImportouListener(onImportouListener listener) {
        this.onImportou = listener;
    }
    // --------------------------------------------------------------------------------------------
    // endregion

    public void Start_Importa() {
        // The main database is always downloaded first; the inventory and image stages can only be
        // started from its onPostExecute. AsyncTask.execute has to be called from the UI thread.
        new ImportaDados_MainDB().execute();
    }

    // region Importação DB Principal
    // --------------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private class ImportaDados_MainDB extends AsyncTask<Void, String, Boolean> {

        /**
         * Runs on the UI thread with the text passed to publishProgress; only the first value is
         * shown.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            pgdial.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread before the download and shows an indeterminate dialog titled for
         * the main database.
         */
        @Override
        protected void onPreExecute() {
            pgdial = ProgressDialog.show(mctx, "Encomendas\nAguarde por Favor!", "", true);
            // Closes the open main database and sets MainMod.dbEmp to null so the handle is not
            // held while doInBackground overwrites the file.
            if (MainMod.dbEmp_IsOpen()) {
                MainMod.dbEmp.close();
                MainMod.dbEmp = null;
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            super.onPostExecute(resultado);
            pgdial.dismiss();
            // A failure ends the chain here; the later stages are not started even if Inv or Img
            // is set.
            if (!resultado) {
                if (thisInstance.onImportou != null)
                    thisInstance.onImportou.onImportou(false, MainMod.FiltraMsgExcep(lastErrorMsg));
            } else {
                // Chooses the next stage: inventory when Inv is set, else images when Img is set,
                // else success is reported now. Example: with Inv false and Img true, the chain
                // goes straight to the image task.
                if (Inv)
                    new ImportaDados_InventarioDB().execute();
                else {
                    if (Img) {
                        new ImportaDados_ImgDB().execute();
                    } else {
                        if (thisInstance.onImportou != null) thisInstance.onImportou.onImportou(true, "");
                    }
                }
            }
        }

        /**
         * Runs off the UI thread. It returns true only after the whole file has been written,
         * handed to KillFile and encrypted; any other path returns false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;
            // Cleared so a message left over from an earlier run cannot be reported for this one.
            lastErrorMsg = "";

            String SOAP_ACTION;
            // Server operation for the main database; the other two tasks differ here, in their
            // parameters and in the target file.
            String METHOD_NAME = "SQLToSQLite_WEncoMovel";
            String NAMESPACE = "http://tempuri.org/";

            String FILENAME;
            Object response;

            long i_DurFile = 0;

            SoapObject request;
            PropertyInfo val;

            String URL = MainMod.ServerAddress;

            request = new SoapObject(NAMESPACE, METHOD_NAME);

            // region Parâmetros do pedido ao servidor
            // ------------------------------------------------------------------------------------
            val = new PropertyInfo();
            // The main request sends thirteen named parameters; devid, ilic_s, ilic_l, ilic_p,
            // appversion and androidversion are sent only here, not by the inventory or image
            // requests.
            val.setName("i_pp");
            val.setValue("YOUR_SERVICE_KEY");
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("Vendedor");
            val.setValue(MainMod.Vendedor);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("cecnVend");
            val.setValue(MainMod.CodEcnVendedor);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_ser");
            val.setValue(MainMod.SQLServer);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_db");
            val.setValue(MainMod.SQLDatabase);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_l");
            val.setValue(MainMod.SQLLogin);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_p");
            val.setValue(MainMod.SQLPassword);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("devid");
            val.setValue(MainMod.Device_ID);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("ilic_s");
            val.setValue(MainMod.WS_LicSQL);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("ilic_l");
            val.setValue(MainMod.WS_LicLogin);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("ilic_p");
            val.setValue(MainMod.WS_LicPwd);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("appversion");
            val.setValue(Funcoes.String_getManifestVersion(mctx));
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("androidversion");
            val.setValue(Funcoes.String_getAndroidVersion());
            request.addProperty(val);
            // ------------------------------------------------------------------------------------
            // endregion

            System.setProperty("http.keepAlive", "false");

            // SOAP 1.1 envelope; setting dotNet makes ksoap2 encode the request elements the way
            // .NET services expect.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport;
            try {
                // A timeout of 120000 ms, two minutes, applies to calls made through this
                // transport.
                androidHttpTransport = new HttpTransportSE(URL, 120000);
            } catch (Exception e) {
                e.printStackTrace();
                // Returns before any message is set, so lastErrorMsg is still the empty string
                // when onPostExecute reports the failure.
                return false;
            }

            try {

                publishProgress("Preparando dados!");

                // The action is the namespace, then the IAndroidImport interface name, then the
                // method name.
                SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

                // Blocking call; a refused connection raises ConnectException, which is caught
                // below and given a fixed hint message.
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Resposta do servidor com a identificação do arquivo a gerar
                response = envelope.getResponse();

                FILENAME = response.toString();

                // A reply starting with exp_ in any letter case is an exception text from the
                // server and becomes the error message.
                if (FILENAME.toLowerCase().startsWith("exp_")) {
                    // Ocorreu exceção no servidor
                    lastErrorMsg = FILENAME;
                    return false;
                }

                // Polls CheckFile with the reply text. An empty result is an error, a result
                // longer than one character is the ready name|size string, and a one-character
                // result means the file is not built yet, so the thread waits two seconds and
                // checks again.
                loopverify: while (true) {

                    response = envelope.getResponse();
                    FILENAME = AndroidImportService.CheckFile(response.toString());

                    if (FILENAME.length() == 0) {
                        // Ocorreu algum erro, vamos ver em lastErrorMsg
                        lastErrorMsg = AndroidImportService.lastErrorMsg;
                        return false;
                    } else if (FILENAME.length() > 1) {
                        // Ok arquivo gerado no servidor, vamos copiar parte em parte em base64
                        i_DurFile = AndroidImportService.GetFileSize(response.toString());
                        // A size of zero is treated as an error, which also keeps the later
                        // percentage from dividing by zero.
                        if (i_DurFile == 0) { lastErrorMsg = AndroidImportService.lastErrorMsg; return false; }
                        break loopverify;
                    } else {
                        // O arquivo ainda não foi gerado, vamos aguardar 2 segundos
                        Thread.sleep(2000);
                    }
                }

                publishProgress("Copiando dados!");

                // Nome do arquivo e tamanho separados por |
                int i_Total = Funcoes.int_Parse(FILENAME.substring(FILENAME.indexOf("|") + 1));
                // FILENAME holds name|size; i_Total takes the part after the bar, and this line
                // keeps the part before it. Example: "x.db|2500" gives i_Total 2500 and the name
                // "x.db".
                FILENAME = FILENAME.substring(0, FILENAME.indexOf("|"));

                // Cópia da base de dados
                // ------------------------------------------------------------------------------------
                FileOutputStream fos = null;
                try {

                    // Target is the databases folder under the app's package name.
                    // FileOutputStream truncates an existing file, so the old main database is
                    // gone from the first write onward.
                    File file = new File("//data/data/" + mctx.getPackageName() + "/databases/", MainMod.DB_EmpresaName);
                    fos = new FileOutputStream(file);

                    int i_St = 0; // Início
                    // Chunk size comes from MainMod.FileGet_ChunkSize; i_St is the offset of the
                    // next request in the server file.
                    int i_Len = MainMod.FileGet_ChunkSize;
                    // Counts decoded bytes actually written; this count, not i_St, decides when
                    // the copy is done.
                    long i_TotRead = 0L;

                    int i_GetErrors = 0;
                    double PrcGet;
                    String result_envelope;

                    // Loops until the decoded bytes written reach the size from GetFileSize;
                    // i_Total only bounds the range asked for.
                    while (i_TotRead < (long)i_DurFile) {

                        // The last request is shortened to end at i_Total. Example: a chunk size
                        // of 1000 and an i_Total of 2500 give requests 0+1000, 1000+1000, then
                        // 2000+500.
                        if (i_St + i_Len > i_Total)
                            i_Len = i_Total - i_St;

                        // Obtém um CHUNK de dados
                        response = AndroidImportService.GetFileChuk(FILENAME, i_St, i_Len);

                        result_envelope = response.toString();

                        // Unlike the first reply check, this one trims spaces and is
                        // case-sensitive; any other reply is taken as Base64 data.
                        if (!result_envelope.trim().startsWith("exp_")) {

                            // Grava o arquivo localmente
                            i_St += i_Len;
                            result_envelope = response.toString();
                            // The offset moves on only after a good reply, so a failed chunk is
                            // asked for again from the same place.
                            byte[] xs = Base64.decode(result_envelope);

                            fos.write(xs);

                            i_TotRead += xs.length;

                            // The integer division runs before the cast, so the percentage is
                            // always whole: 1500 of 4000 bytes gives 150000 / 4000 = 37, shown as
                            // 37.0%.
                            PrcGet = (double) ((100L * i_TotRead) / i_DurFile);

                            publishProgress("Copiando dados (" + PrcGet + "%)");

                        } else {
                            // Ocorreu exceção ao tentar obter um CHUNK, repete o CHUNK até 3 vezes
                            i_GetErrors += 1;

                            // Failures add up across the whole copy, not per chunk. The fourth one
                            // stores the reply and throws to the catch below.
                            if (i_GetErrors > 3) {
                                lastErrorMsg = result_envelope;
                                throw new Exception(result_envelope);
                            }
                        }
                    }

                    // Closed before encryption so that every byte is on disk when encryptDB runs.
                    fos.close();

                    // Passes the server file name to AndroidImportService.KillFile only after the
                    // local copy is complete.
                    AndroidImportService.KillFile(FILENAME);

                    // Encrypts the newly written main database, passing the device id to
                    // FuncoesDB.encryptDB.
                    FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);

                } catch (Exception ex) {
                    // Write, decode, retry-limit and encryption failures land here. The stream is
                    // closed quietly, and because result is still false the method returns before
                    // the outer catches.
                    lastErrorMsg = ex.getMessage();
                    if (fos != null) try { fos.close(); } catch (Exception ignored) { }
                    return result;
                }

                result = true;

            } catch (ConnectException e) {
                // ConnectException is a SocketException, so it must be caught first to get this
                // fixed message; SocketTimeoutException is handled on its own.
                lastErrorMsg = "Verifique os par\u00e2metros de Liga\u00e7\u00e3o ao servidor e se o mesmo tem o servi\u00e7o de importa\u00e7\u00e3o dispon\u00edvel.";
            } catch (SocketTimeoutException e) {
                lastErrorMsg = e.getMessage();
            } catch (SocketException e) {
                lastErrorMsg = e.getMessage();
            } catch (Exception e) {
                // Other failures, including an interrupted sleep or a reply with no bar, keep the
                // exception's own message, which can be null.
                lastErrorMsg = e.getMessage();
            }

            return result;
        }
    }
    // --------------------------------------------------------------------------------------------
    // endregion

    // region Importação DB Inventário
    // --------------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private class ImportaDados_InventarioDB extends AsyncTask<Void, String, Boolean> {

        /**
         * Same as in the main task: the first progress text replaces the dialog message.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            pgdial.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            pgdial = ProgressDialog.show(mctx, "Invent\u00e1rio\nAguarde por Favor!", "", true);
            // Closes and clears MainMod.dbInv so the inventory file is not held open while it is
            // replaced.
            if (MainMod.dbInv_IsOpen()) {
                MainMod.dbInv.close();
                MainMod.dbInv = null;
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            super.onPostExecute(resultado);
            pgdial.dismiss();
            // A failure is reported here, and the image stage is not started.
            if (!resultado) {
                if (thisInstance.onImportou != null) thisInstance.onImportou.onImportou(false, MainMod.FiltraMsgExcep(lastErrorMsg));
            } else {
                // Only the image stage can follow this one; without Img the chain ends here with
                // success.
                if (Img) {
                    new ImportaDados_ImgDB().execute();
                } else {
                    if (thisInstance.onImportou != null) thisInstance.onImportou.onImportou(true, "");
                }
            }
        }

        /**
         * Same request, poll and chunk flow as the main task, but with a different server method,
         * fewer parameters and the inventory file as target.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;
            // Cleared again so a message left by the main stage is not reported for this one.
            lastErrorMsg = "";

            String SOAP_ACTION;
            String METHOD_NAME = "SQLToSQLite_WEncoMovelInv";
            String NAMESPACE = "http://tempuri.org/";

            String FILENAME;
            Object response;

            long i_DurFile = 0;

            SoapObject request;
            PropertyInfo val;

            String URL = MainMod.ServerAddress;

            request = new SoapObject(NAMESPACE, METHOD_NAME);

            // region Parâmetros do pedido ao servidor
            // ------------------------------------------------------------------------------------
            val = new PropertyInfo();
            // Only the seven server and login parameters are sent here; the device, licence and
            // version values are not.
            val.setName("i_pp");
            val.setValue("YOUR_SERVICE_KEY");
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("Vendedor");
            val.setValue(MainMod.Vendedor);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("cecnVend");
            val.setValue(MainMod.CodEcnVendedor);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_ser");
            val.setValue(MainMod.SQLServer);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_db");
            val.setValue(MainMod.SQLDatabase);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_l");
            val.setValue(MainMod.SQLLogin);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_p");
            val.setValue(MainMod.SQLPassword);
            request.addProperty(val);
            // ------------------------------------------------------------------------------------
            // endregion

            System.setProperty("http.keepAlive", "false");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport;
            try {
                androidHttpTransport = new HttpTransportSE(URL, 120000);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            try {

                publishProgress("Preparando dados!");

                SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

                // Blocking call bounded by the two-minute transport timeout; a refused connection
                // ends in the ConnectException catch.
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Resposta do servidor com a identificação do arquivo a gerar
                response = envelope.getResponse();

                FILENAME = response.toString();

                // Same exp_ test as in the main task, in any letter case.
                if (FILENAME.toLowerCase().startsWith("exp_")) {
                    // Ocorreu exceção no servidor
                    lastErrorMsg = FILENAME;
                    return false;
                }

                // Same three-way poll on CheckFile: empty is an error, one character waits two
                // seconds, and a longer result is name|size.
                loopverify: while (true) {

                    response = envelope.getResponse();
                    FILENAME = AndroidImportService.CheckFile(response.toString());

                    if (FILENAME.length() == 0) {
                        // Ocorreu algum erro, vamos ver em lastErrorMsg
                        lastErrorMsg = AndroidImportService.lastErrorMsg;
                        return false;
                    } else if (FILENAME.length() > 1) {
                        // Ok arquivo gerado no servidor, vamos copiar parte em parte em base64
                        i_DurFile = AndroidImportService.GetFileSize(response.toString());
                        // A zero size stops the task here, before it could become the divisor of
                        // the percentage.
                        if (i_DurFile == 0) { lastErrorMsg = AndroidImportService.lastErrorMsg; return false; }
                        break loopverify;
                    } else {
                        // O arquivo ainda não foi gerado, vamos aguardar 2 segundos
                        Thread.sleep(2000);
                    }
                }

                publishProgress("Copiando dados!");

                // Nome do arquivo e tamanho separados por |
                int i_Total = Funcoes.int_Parse(FILENAME.substring(FILENAME.indexOf("|") + 1));
                // Splits name|size as in the main task. If the reply has no bar, indexOf gives -1,
                // substring throws, and the outer catch records the message.
                FILENAME = FILENAME.substring(0, FILENAME.indexOf("|"));

                // Cópia da base de dados
                // ------------------------------------------------------------------------------------
                FileOutputStream fos = null;
                try {

                    // Writes over MainMod.DB_EmpresaNameInv in the same databases folder,
                    // truncating it first.
                    File file = new File("//data/data/" + mctx.getPackageName() + "/databases/", MainMod.DB_EmpresaNameInv);
                    fos = new FileOutputStream(file);

                    int i_St = 0; // Início
                    int i_Len = MainMod.FileGet_ChunkSize;
                    long i_TotRead = 0L;

                    int i_GetErrors = 0;
                    double PrcGet;
                    String result_envelope;

                    while (i_TotRead < (long)i_DurFile) {

                        // The last range is clipped at i_Total as in the main task.
                        if (i_St + i_Len > i_Total)
                            i_Len = i_Total - i_St;

                        // Obtém um CHUNK de dados
                        response = AndroidImportService.GetFileChuk(FILENAME, i_St, i_Len);

                        result_envelope = response.toString();

                        // Same trimmed, case-sensitive exp_ test; anything else is decoded as
                        // Base64.
                        if (!result_envelope.trim().startsWith("exp_")) {

                            // Grava o arquivo localmente
                            i_St += i_Len;
                            result_envelope = response.toString();
                            byte[] xs = Base64.decode(result_envelope);

                            fos.write(xs);

                            i_TotRead += xs.length;

                            // Whole-number percentage: long division comes before the cast to
                            // double.
                            PrcGet = (double) ((100L * i_TotRead) / i_DurFile);

                            publishProgress("Copiando dados (" + PrcGet + "%)");

                        } else {
                            // Ocorreu exceção ao tentar obter um CHUNK, repete o CHUNK até 3 vezes
                            i_GetErrors += 1;

                            // The fourth failed reply during the copy throws with the reply text
                            // as the message.
                            if (i_GetErrors > 3) {
                                lastErrorMsg = result_envelope;
                                throw new Exception(result_envelope);
                            }

                        }

                    }
                    fos.close();

                    AndroidImportService.KillFile(FILENAME);

                    // Encrypts the inventory file with the same device id as the main database.
                    FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaNameInv, MainMod.Device_ID);

                } catch (Exception ex) {
                    lastErrorMsg = ex.getMessage();
                    if (fos != null) try { fos.close(); } catch (Exception ignored) { }
                    return result;
                }

                result = true;

            } catch (ConnectException e) {
                // Caught ahead of SocketException, its superclass, so the fixed hint is used.
                lastErrorMsg = "Verifique os par\u00e2metros de Liga\u00e7\u00e3o ao servidor e se o mesmo tem o servi\u00e7o de importa\u00e7\u00e3o dispon\u00edvel.";
            } catch (SocketTimeoutException e) {
                lastErrorMsg = e.getMessage();
            } catch (SocketException e) {
                lastErrorMsg = e.getMessage();
            } catch (Exception e) {
                lastErrorMsg = e.getMessage();
            }

            return result;
        }
    }
    // --------------------------------------------------------------------------------------------
    // endregion

    // region Importação DB Imagens
    // --------------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private class ImportaDados_ImgDB extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onProgressUpdate(String... values) {
            pgdial.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // Same dialog setup as the other stages, titled for images.
            pgdial = ProgressDialog.show(mctx, "Imagens\nAguarde por Favor!", "", true);
            // Closes and clears MainMod.dbImg before its file is overwritten.
            if (MainMod.dbImg_IsOpen()) {
                MainMod.dbImg.close();
                MainMod.dbImg = null;
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            super.onPostExecute(resultado);
            pgdial.dismiss();
            // Last stage of the chain: both outcomes go to the listener, and no further stage is
            // started.
            if (!resultado) {
                if (thisInstance.onImportou != null) thisInstance.onImportou.onImportou(false, MainMod.FiltraMsgExcep(lastErrorMsg));
            } else {
                if (thisInstance.onImportou != null) thisInstance.onImportou.onImportou(true, "");
            }
        }

        /**
         * Same flow again with the image method and file; like the inventory request, it sends
         * only the seven server and login parameters.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;
            // Reset so a message from an earlier stage cannot be shown for this one.
            lastErrorMsg = "";

            String SOAP_ACTION;
            String METHOD_NAME = "SQLToSQLite_WEncoMovelImg";
            String NAMESPACE = "http://tempuri.org/";

            String FILENAME;
            Object response;

            long i_DurFile = 0;

            SoapObject request;
            PropertyInfo val;

            String URL = MainMod.ServerAddress;

            request = new SoapObject(NAMESPACE, METHOD_NAME);

            // region Parâmetros do pedido ao servidor
            // ------------------------------------------------------------------------------------
            val = new PropertyInfo();
            val.setName("i_pp");
            val.setValue("YOUR_SERVICE_KEY");
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("Vendedor");
            val.setValue(MainMod.Vendedor);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("cecnVend");
            val.setValue(MainMod.CodEcnVendedor);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_ser");
            val.setValue(MainMod.SQLServer);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_db");
            val.setValue(MainMod.SQLDatabase);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_l");
            val.setValue(MainMod.SQLLogin);
            request.addProperty(val);

            val = new PropertyInfo();
            val.setName("i_p");
            val.setValue(MainMod.SQLPassword);
            request.addProperty(val);
            // ------------------------------------------------------------------------------------
            // endregion

            System.setProperty("http.keepAlive", "false");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport;
            try {
                androidHttpTransport = new HttpTransportSE(URL, 120000);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            try {

                publishProgress("Preparando dados!");

                SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Resposta do servidor com a identificação do arquivo a gerar
                response = envelope.getResponse();

                FILENAME = response.toString();

                // A reply beginning with exp_ here means the server could not start building the
                // image file.
                if (FILENAME.toLowerCase().startsWith("exp_")) {
                    // Ocorreu exceção no servidor
                    lastErrorMsg = FILENAME;
                    return false;
                }

                // Same poll as in the other tasks: a one-character result sleeps two seconds, an
                // empty result fails, and a longer result is name|size.
                loopverify: while (true) {

                    response = envelope.getResponse();
                    FILENAME = AndroidImportService.CheckFile(response.toString());

                    if (FILENAME.length() == 0) {
                        // Ocorreu algum erro, vamos ver em lastErrorMsg
                        lastErrorMsg = AndroidImportService.lastErrorMsg;
                        return false;
                    } else if (FILENAME.length() > 1) {
                        // Ok arquivo gerado no servidor, vamos copiar parte em parte em base64
                        i_DurFile = AndroidImportService.GetFileSize(response.toString());
                        // A zero size fails the stage and keeps the percentage from dividing by
                        // zero.
                        if (i_DurFile == 0) { lastErrorMsg = AndroidImportService.lastErrorMsg; return false; }
                        break loopverify;
                    } else {
                        // O arquivo ainda não foi gerado, vamos aguardar 2 segundos
                        Thread.sleep(2000);
                    }
                }

                publishProgress("Copiando dados!");

                // Nome do arquivo e tamanho separados por |
                int i_Total = Funcoes.int_Parse(FILENAME.substring(FILENAME.indexOf("|") + 1));
                // Keeps the name before the bar; the size after it was already parsed into
                // i_Total.
                FILENAME = FILENAME.substring(0, FILENAME.indexOf("|"));

                // Cópia da base de dados de imagens
                // ------------------------------------------------------------------------------------
                FileOutputStream fos = null;
                try {

                    // Target is MainMod.DB_EmpresaNameImg, truncated by FileOutputStream before
                    // the first chunk.
                    File file = new File("//data/data/" + mctx.getPackageName() + "/databases/", MainMod.DB_EmpresaNameImg);
                    fos = new FileOutputStream(file);

                    int i_St = 0; // Início
                    int i_Len = MainMod.FileGet_ChunkSize;
                    long i_TotRead = 0;

                    int i_GetErrors = 0;
                    double PrcGet;
                    String result_envelope;

                    while (i_TotRead < (long)i_DurFile) {

                        // The final request is shortened so that i_St + i_Len does not pass
                        // i_Total.
                        if (i_St + i_Len > i_Total)
                            i_Len = i_Total - i_St;

                        // Obtém um CHUNK de dados
                        response = AndroidImportService.GetFileChuk(FILENAME, i_St, i_Len);

                        result_envelope = response.toString();

                        if (!result_envelope.trim().startsWith("exp_")) {

                            // Grava o arquivo localmente
                            i_St += i_Len;
                            result_envelope = response.toString();
                            // Each good reply is decoded and appended in request order, so the
                            // file is rebuilt in sequence.
                            byte[] xs = Base64.decode(result_envelope);

                            fos.write(xs);

                            i_TotRead += (long) xs.length;

                            // Long division before the cast gives whole percentages, for example
                            // 37.0 and never 37.5.
                            PrcGet = (double) ((100L * i_TotRead) / i_DurFile);

                            publishProgress("Copiando dados (" + PrcGet + "%)");

                        } else {
                            // Ocorreu exceção ao tentar obter um CHUNK, repete o CHUNK até 3 vezes
                            i_GetErrors += 1;

                            // Failures are counted for the whole copy; the fourth one throws and
                            // ends the stage.
                            if (i_GetErrors > 3) {
                                lastErrorMsg = result_envelope;
                                throw new Exception(result_envelope);
                            }

                        }

                    }
                    fos.close();

                    AndroidImportService.KillFile(FILENAME);

                    // Encrypts the image database with the device id once the file is closed and
                    // handed to KillFile.
                    FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaNameImg, MainMod.Device_ID);

                } catch (Exception ex) {
                    lastErrorMsg = ex.getMessage();
                    if (fos != null) try { fos.close(); } catch (Exception ignored) { }
                    return result;
                }

                result = true;

            } catch (ConnectException e) {
                // Caught before SocketException, which it extends, so this message takes priority.
                lastErrorMsg = "Verifique os par\u00e2metros de Liga\u00e7\u00e3o ao servidor e se o mesmo tem o servi\u00e7o de importa\u00e7\u00e3o dispon\u00edvel.";
            } catch (SocketTimeoutException e) {
                lastErrorMsg = e.getMessage();
            } catch (SocketException e) {
                lastErrorMsg = e.getMessage();
            } catch (Exception e) {
                lastErrorMsg = e.getMessage();
            }

            return result;
        }
    }
    // --------------------------------------------------------------------------------------------
    // endregion

}
