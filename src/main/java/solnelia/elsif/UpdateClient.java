/*
 * Shows an update banner for the running app and downloads and installs a newer APK from a SOAP
 * web service. InitUpdateClient stores the connection settings and starts AskService, which asks
 * the service for the latest package and decides whether the banner offers an update, shows a red
 * notice, or hides itself. The banner's button asks for confirmation and then calls the registered
 * listener. BeginUpdate runs UpdatePackage, which fetches the file in Base64 chunks to external
 * storage and opens the system installer. Both tasks read the fields set by InitUpdateClient, and
 * UpdatePackage also needs mAvailableVersion, which only a successful AskService sets.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UpdateClient extends LinearLayout {
    /**
     * First child of the inflated layout; holds the message text and the button and is shown or
     * hidden as a whole.
     */
    private RelativeLayout lParent;
    private TextView vText;
    private Button bUpdate;

    /**
     * Service endpoint passed to every HttpTransportSE; an empty value makes InitUpdateClient skip
     * the check.
     */
    private String mWsAddress = "";
    /**
     * Database connection values passed through to the version-check call as sqlServer, uid, pwd
     * and dbName.
     */
    private String msqlServer = "";
    private String msqlLogin = "";
    private String msqlPwd = "";
    private String mdbName = "";
    private String mAppPackage = "";
    private String mAppVersion = "";
    private String mAppName = "";
    /**
     * Version offered by the last successful check; UpdatePackage sends it as packageVersion, so
     * it stays empty until AskService finds an update.
     */
    private String mAvailableVersion = "";

    /**
     * Called only after the user confirms the dialog; if none is set, confirming does nothing.
     */
    private ButUpdateClickedListener mUpdateClickedListener = null;
    private Activity mCallingActivity;

    public interface ButUpdateClickedListener {
        void onButUpdate(Context pContext);
    }

    public void setButUpdateClickedListener(ButUpdateClickedListener listener) {
        mUpdateClickedListener = listener;
    }

    /**
     * Used from layout XML. The banner starts invisible at runtime and appears only once
     * AskService gets an answer worth showing; in the layout editor it shows sample text instead.
     */
    public UpdateClient(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.updateclientbase, this);

        // Index 0 is the root of the inflated layout, because inflate attaches it to this view,
        // which has no other children yet.
        lParent = (RelativeLayout) this.getChildAt(0);

        if (!isInEditMode())
            lParent.setVisibility(View.INVISIBLE);

        vText = lParent.findViewById(R.id.updClientTv);
        bUpdate = lParent.findViewById(R.id.updClientButon);

        if (isInEditMode()) {
            vText.setVisibility(VISIBLE);
            vText.setText("Update Client Messages");
        }

        // The click only asks for confirmation; the update itself starts from whatever the
        // listener does.
        if (!isInEditMode())
            bUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alert alert = new Alert(v.getContext());
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context pContext, int iControl, String pTitle, String pMessage, String pButtonText) {
                            // Only a return code of 1 from the alert passes on to the listener;
                            // any other choice closes silently.
                            if (iControl != 1)
                                return;

                            if (mUpdateClickedListener != null)
                                mUpdateClickedListener.onButUpdate(pContext);
                        }
                    });
                    alert.ShowOkCancelAlert("Vai iniciar o processo de atualização", "Confirma a atualização?\r\nDurante este processo a aplicação vai encerrar.\r\nDepois do diálogo de sistema, inicie a aplicação normalmente");
                }
            });
    }

    /**
     * Needs InitUpdateClient to have run and found an update first, since the download uses
     * mAvailableVersion and mCallingActivity.
     */
    public void BeginUpdate() {
        new UpdatePackage().execute((Void) null);
    }

    /**
     * Stores the settings and starts the background check. If the app version or the service
     * address is blank (after trimming), no check runs and the banner stays hidden.
     */
    public void InitUpdateClient(Activity pCallActivity, String wsAddress, String sqlServer, String sqlLogin, String sqlPwd, String dbName, String appName, String appPackage, String appVersion) {
        mCallingActivity = pCallActivity;
        mWsAddress = wsAddress;
        msqlServer = sqlServer;
        msqlLogin = sqlLogin;
        msqlPwd = sqlPwd;
        mdbName = dbName;
        mAppName = appName;
        mAppPackage = appPackage;
        mAppVersion = appVersion;

        if (mAppVersion.trim().equals("") || mWsAddress.trim().equals(""))
            return;

        new AskService().execute((Void) null);
    }

    /**
     * Runs the version check off the UI thread and applies its outcome to the banner on the UI
     * thread.
     */
    private class AskService extends AsyncTask<Void, Void, UpdateClientRetValue> {

        @Override
        protected void onPostExecute(UpdateClientRetValue pResult) {
            super.onPostExecute(pResult);

            // Three outcomes: an update offers the button in white text and remembers the version;
            // no update but a message shows the message in red without a button; an empty message
            // hides the whole view.
            if (pResult.canUpdate) {
                setVisibility(VISIBLE);
                lParent.setVisibility(VISIBLE);
                vText.setTextColor(Color.argb(255, 255, 255, 255));
                vText.setText(pResult.Message);
                bUpdate.setEnabled(true);
                bUpdate.setVisibility(VISIBLE);
                mAvailableVersion = pResult.availableVersion;
            } else if (pResult.getMessage().trim().length() != 0) {
                setVisibility(VISIBLE);
                lParent.setVisibility(VISIBLE);
                bUpdate.setVisibility(GONE);
                vText.setTextColor(Color.argb(255, 255, 0, 50));
                vText.setText(pResult.Message);
            } else {
                lParent.setVisibility(INVISIBLE);
                setVisibility(GONE);
            }
        }

        @Override
        protected UpdateClientRetValue doInBackground(Void... parsms) {
            // Sends the package name and current version with the database settings and parses the
            // reply. Every failure turns into a result instead of an exception, so onPostExecute
            // always gets a value.
            SoapSerializationEnvelope envelope;
            SoapObject Request;
            PropertyInfo pinfo;
            String URL;
            HttpTransportSE androidhttpTransport1;

            UpdateClientRetValue retvalue = new UpdateClientRetValue();
            URL = mWsAddress;
            String response;

            try {
                Request = new SoapObject("http://tempuri.org/", "GetListaActualizacoes");

                pinfo = new PropertyInfo();
                pinfo.setName("sqlServer");
                pinfo.setValue(msqlServer);
                Request.addProperty(pinfo);

                pinfo = new PropertyInfo();
                pinfo.setName("dbName");
                pinfo.setValue(mdbName);
                Request.addProperty(pinfo);

                pinfo = new PropertyInfo();
                pinfo.setName("uid");
                pinfo.setValue(msqlLogin);
                Request.addProperty(pinfo);

                pinfo = new PropertyInfo();
                pinfo.setName("pwd");
                pinfo.setValue(msqlPwd);
                Request.addProperty(pinfo);

                pinfo = new PropertyInfo();
                pinfo.setName("packagename");
                pinfo.setValue(mAppPackage);
                Request.addProperty(pinfo);

                pinfo = new PropertyInfo();
                pinfo.setName("packageversion");
                pinfo.setValue(mAppVersion);
                Request.addProperty(pinfo);

                // JVM-wide setting that turns off HTTP connection reuse; it is set again before
                // each service call in this class.
                System.setProperty("http.keepAlive", "false");

                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Makes ksoap2 serialize parameters in the style a .NET service expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);

                // 2500 ms timeout, so a missing server fails fast and, through the
                // ConnectException or SocketException branches, leaves the banner hidden.
                androidhttpTransport1 = new HttpTransportSE(URL, 2500);
                androidhttpTransport1.call("http://tempuri.org/IAndroidImport/GetListaActualizacoes", envelope);
                response = envelope.getResponse().toString();

                // A reply starting with exp_ (any case) is a service error; the text after those
                // four characters becomes the red message.
                if (response.toLowerCase().startsWith("exp_")) {
                    retvalue.setCanUpdate(false);
                    retvalue.setMessage(response.substring(4));
                } else {
                    // Fields are separated by "<@>"; fields not returned stay empty
                    String[] retValues = response.split("<@>", -1);
                    String serviceOk = retValues[0];
                    String packageName = "";
                    String packageVersion = "";
                    String parentName = "";
                    String packageParentRequiredVersion = "";
                    String parentVersion = "";
                    String serviceVersion = "";
                    String serviceVersionRequired = "";
                    try {
                        packageName = retValues[1];
                        packageVersion = retValues[2];
                        parentName = retValues[3];
                        packageParentRequiredVersion = retValues[4];
                        parentVersion = retValues[5];
                        serviceVersionRequired = retValues[6];
                        serviceVersion = retValues[7];

                        // Versions become major plus minor/10000, so 3.12 gives 3 + 12/10000 =
                        // 3.0012 and 3.9 gives 3.0009; 3.12 therefore counts as newer. A version
                        // without a dot fails here and is handled by the catch.
                        double dCurrVersion = Funcoes.double_dr(mAppVersion.substring(0, mAppVersion.indexOf("."))) + (Funcoes.double_dr(mAppVersion.substring(mAppVersion.indexOf(".") + 1)) / 10000);
                        double dRetVersion = Funcoes.double_dr(packageVersion.substring(0, packageVersion.indexOf("."))) + (Funcoes.double_dr(packageVersion.substring(packageVersion.indexOf(".") + 1)) / 10000);

                        // Same version: no update and an empty message, which hides the banner.
                        if (dCurrVersion == dRetVersion) {
                            retvalue.setCanUpdate(false);
                            retvalue.setMessage("");
                            return retvalue;
                        }

                        // An update is offered only when the status field is 1, the service's
                        // version is higher and the package name matches this app's.
                        if ((serviceOk.equals("1")) && (dCurrVersion < dRetVersion) && (packageName.equals(mAppPackage))) {
                            retvalue.setCanUpdate(true);
                            retvalue.setAvailableVersion(packageVersion);
                            retvalue.setMessage(String.format("Está disponível para download a versão %1$s desta aplicação.", packageVersion));
                        }

                    } catch (Exception exp) {
                        retvalue.setCanUpdate(false);
                        retvalue.setMessage("");
                    }

                    // When no update is offered, picks one explanation: the parent app is older
                    // than required; otherwise the import service is older than required;
                    // otherwise, if a package name came back, a dump of the returned values.
                    // Versions here are compared as plain strings, and each message needs its
                    // current-version field to be non-blank.
                    if (!retvalue.getCanUpdate()) {
                        if (parentVersion.compareTo(packageParentRequiredVersion) < 0) {
                            if (parentVersion.trim().length() > 0) {
                                retvalue.setMessage(String.format("Está disponível para download a versão %1$s desta aplicação, mas não pode actualizar porque o %2$s não se encontra actualizado.\r\nVersão actual %3$s e versão necessária %4$s", packageVersion, parentName, parentVersion, packageParentRequiredVersion));
                            }
                        } else {
                            if (serviceVersion.compareTo(serviceVersionRequired) < 0) {
                                if (serviceVersion.trim().length() > 0) {
                                    retvalue.setMessage(String.format("A versão %1$s está disponível para download mas não pode actualizar porque  o Android Import Service está desactualizado.\r\nVersão actual %2$s e versão necessária %3$s", packageVersion, serviceVersion, serviceVersionRequired));
                                }
                            } else if (packageName.trim().length() > 0) {
                                retvalue.setMessage(String.format("Não foi possível aceder à informação de actualização.\r\nPacote retornado %1$s\r\nVersão Retornada %2$s\r\nDependência retornada %3$s\r\nVersão da Dependência Actual %4$s\r\nVersão da Dependência necessária %5$s.", packageName, packageVersion, parentName, parentVersion, packageParentRequiredVersion));
                            }
                        }
                    }

                }
            } catch (ConnectException connExp) {
                retvalue.setCanUpdate(false);
                retvalue.setMessage("");
            } catch (SocketException socketExp) {
                retvalue.setCanUpdate(false);
                retvalue.setMessage("");
            } catch (Exception exception) {
                retvalue.setCanUpdate(false);
                retvalue.setMessage("Foi detectada uma excepção:\r\n" + exception.getMessage());
            }

            return retvalue;
        }
    }

    /**
     * Downloads the offered APK and starts its installation. permOk, set in onPreExecute, lets the
     * other two steps return at once when storage permission is missing.
     */
    private class UpdatePackage extends AsyncTask<Void, String, Void> {
        private String retError = "";
        private File retUpdatePackage;
        private boolean permOk = true;
        ProgressDialog pgdial;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // pgdial is never created when permission was refused, so this check must come before
            // dismiss.
            if (!permOk)
                return;

            pgdial.dismiss();

            if (retError == null)
                return;

            // A non-empty error is only toasted; the installer starts only when retError is empty.
            if (retError.trim().length() != 0) {
                Toast.makeText(mCallingActivity, retError, Toast.LENGTH_LONG).show();
                return;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Uri contentUri = FileProvider.getUriForFile(mCallingActivity, mCallingActivity.getApplicationContext().getPackageName() + ".GenericFileProvider", retUpdatePackage);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    mCallingActivity.startActivity(intent);
                    System.exit(0);
                }else {
                    Uri urlFile = Uri.fromFile(retUpdatePackage);

                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.setDataAndType(urlFile, "application/vnd.android.package-archive");
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCallingActivity.startActivity(promptInstall);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // From Android 11 writing to external storage here needs all-files access. Without it
            // the user is sent to the settings screen, whichever button closes the alert, and must
            // start the update again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Alert alert = new Alert(mCallingActivity);
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context pContext, int iControl, String pTitle, String pMessage, String pButtonText) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            mCallingActivity.startActivity(intent);
                        }
                    });
                    alert.ShowInfoAlert("Permissões adicionais necessárias:", "A versão do Android que está a utilizar requer permissões adicionais para que esta instalação possa continuar.\nPor favor conceda a permissão a esta aplicação para gerir os ficheiros do seu dispositivo no diálogo que se segue e tente novamente.", "Ok");
                    permOk = false;
                    return;
                }
            }

            // The dialog can't be cancelled, so it stays until onPostExecute dismisses it;
            // onProgressUpdate changes its text.
            pgdial = new ProgressDialog(mCallingActivity);
            pgdial.setIndeterminate(true);
            pgdial.setCancelable(false);
            pgdial.setMessage("Aguarde por favor...\r\nDownload em curso");
            pgdial.show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            pgdial.setMessage(progress[0]);
        }

        /**
         * Asks the service to prepare the file, then pulls it in chunks into <external
         * storage>/ElsifUpdate/<app name>.apk. Errors end up in retError rather than being thrown.
         */
        @Override
        protected Void doInBackground(Void... params) {

            if (!permOk)
                return null;

            SoapSerializationEnvelope envelope;
            SoapObject Request;
            PropertyInfo pinfo;
            String URL;
            HttpTransportSE androidhttpTransport1;
            String response;

            URL = mWsAddress;
            String mWsFileName;

            try {

                Request = new SoapObject("http://tempuri.org/", "RequestDownload_New");

                pinfo = new PropertyInfo();
                pinfo.setName("appName");
                pinfo.setValue(mAppName);
                Request.addProperty(pinfo);

                pinfo = new PropertyInfo();
                pinfo.setName("packageVersion");
                pinfo.setValue(mAvailableVersion);
                Request.addProperty(pinfo);

                System.setProperty("http.keepAlive", "false");

                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);

                // Long 600000 ms timeout because the service prepares the package during this
                // call.
                androidhttpTransport1 = new HttpTransportSE(URL, 600000);
                androidhttpTransport1.call("http://tempuri.org/IAndroidImport/RequestDownload_New", envelope);
                response = envelope.getResponse().toString();

                // exp_ here is matched case-sensitively; its text becomes the toast. A reply with
                // neither exp_ nor OK_ ends the task without downloading.
                if (response.startsWith("exp_")) {
                    retError = response.substring(4);
                    retUpdatePackage = null;
                    return null;
                } else if (!response.startsWith("OK_"))
                    return null;

                String FilePathTemp = Environment.getExternalStorageDirectory() + "/ElsifUpdate/";
                // The text after OK_ is the service-side file name used for the size and chunk
                // calls.
                mWsFileName = response.substring(3);
                File Directory = new File(FilePathTemp);
                Directory.mkdirs();
                FileOutputStream osFileTemp;

                // 0 when the size call fails; then the loop below never runs, an empty file is
                // left, and retError holds the size call's error.
                long FileLenght = GetFileSize(mWsFileName);
                long position = 0;
                long received = 0;
                long length = MainMod.FileGet_ChunkSize;
                byte[] retbytes;
                int badcalls = 0;
                String retfolhastr = "";
                double percentage = 0.0;

                // Opening without append truncates any APK left by an earlier attempt.
                retUpdatePackage = new File(FilePathTemp + "/" + mAppName + ".apk");
                osFileTemp = new FileOutputStream(retUpdatePackage);
                try {

                // Each pass asks for the chunk at position. The last request is cut to what
                // remains: a 250000-byte file with 100000-byte chunks asks for 100000, 100000,
                // then 50000.
                while (received < FileLenght) {
                    if (position + length > FileLenght)
                        length = FileLenght - position;

                    retfolhastr = GetFileChuk(mWsFileName, position, length);

                    // A failed chunk leaves position unchanged, so the next pass retries it.
                    // badcalls is never reset, so the fourth failure in the whole download ends
                    // the loop with the error kept.
                    if (retfolhastr.trim().startsWith("exp_")) {
                        badcalls++;
                        if (badcalls > 3) {
                            retError = retfolhastr;
                            break;
                        }
                    } else {
                        retError = "";
                        position += length;
                        retbytes = Base64.decode(retfolhastr);
                        osFileTemp.write(retbytes);
                        received += retbytes.length;
                        // Integer division happens before the cast: 150000 of 250000 bytes gives
                        // 60.0.
                        percentage = (double) (100L * received / FileLenght);
                        publishProgress("Download em curso (" + percentage + "%)");
                    }
                }
                } finally {
                    osFileTemp.close();
                }
                Thread.sleep(1000);

            } catch (Exception exc_oth) {
                retError = exc_oth.getMessage() != null ? exc_oth.getMessage() : exc_oth.toString();
            }
            return null;
        }

        /**
         * Asks the service for the file's length in bytes. Returns 0 on any failure and stores the
         * service's exp_ text or the exception message in retError.
         */
        private long GetFileSize(String db_filename) {
            HttpTransportSE androidhttpTransport;
            SoapSerializationEnvelope envelope;
            SoapObject Request;
            PropertyInfo pinfo;
            String URL;

            URL = mWsAddress;

            Request = new SoapObject("http://tempuri.org/", "GetFileSize");

            pinfo = new PropertyInfo();
            pinfo.setName("db_filename");
            pinfo.setValue(db_filename);
            Request.addProperty(pinfo);

            System.setProperty("http.keepAlive", "false");

            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);

            try {
                androidhttpTransport = new HttpTransportSE(URL, 120000);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }

            try {
                androidhttpTransport.call("http://tempuri.org/IAndroidImport/GetFileSize", envelope);
                String retstr = envelope.getResponse().toString();
                if (retstr.toLowerCase().startsWith("exp_")) {
                    retError = retstr;
                    return 0;
                } else
                    return Funcoes.long_dr(retstr);
            } catch (Exception exc) {
                exc.printStackTrace();
                retError = exc.getMessage() != null ? exc.getMessage() : exc.toString();
                return 0;
            }
        }

        /**
         * Fetches one Base64 chunk. On failure returns exp_ plus the message, so the download loop
         * treats transport errors and service errors the same way.
         */
        private String GetFileChuk(String file_name, long startindex, long length) {
            SoapSerializationEnvelope envelope;
            SoapObject Request;
            PropertyInfo pinfo;
            String URL;
            HttpTransportSE androidhttpTransport;
            String response;

            URL = mWsAddress;

            Request = new SoapObject("http://tempuri.org/", "GetUpdateChunk");

            pinfo = new PropertyInfo();
            pinfo.setName("filename");
            pinfo.setValue(file_name);
            Request.addProperty(pinfo);

            PropertyInfo pinfo2 = new PropertyInfo();
            pinfo2.setName("StartIndex");
            pinfo2.setValue(startindex);
            Request.addProperty(pinfo2);

            PropertyInfo pinfo3 = new PropertyInfo();
            pinfo3.setName("Length");
            pinfo3.setValue(length);
            Request.addProperty(pinfo3);

            System.setProperty("http.keepAlive", "false");

            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(Request);

            androidhttpTransport = new HttpTransportSE(URL, 600000);

            try {
                androidhttpTransport.call("http://tempuri.org/IAndroidImport/GetUpdateChunk", envelope);
                response = envelope.getResponse().toString();
                if (response.toLowerCase().startsWith("exp_"))
                    retError = response;
            } catch (ConnectException connException) {
                // A refused connection gets a fixed hint to check the server settings and that the
                // import service is running.
                retError = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                response = "exp_" + retError;
            } catch (Exception exc) {
                retError = exc.getMessage();
                response = "exp_" + retError;
            }

            return response;
        }
    }

    /**
     * Carries the check result from the background thread to onPostExecute; AskService sets only
     * the update flag, the available version and the message.
     */
    public class UpdateClientRetValue {
        private boolean canUpdate = false;
        private String currentVersion = "";
        private String availableVersion = "";
        private String ParentVersion = "";
        private String ParentRequiredVersion = "";
        private String Message = "";

        public boolean getCanUpdate() {
            return canUpdate;
        }

        public void setCanUpdate(boolean canUpdate) {
            this.canUpdate = canUpdate;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public String getAvailableVersion() {
            return availableVersion;
        }

        public void setAvailableVersion(String availableVersion) {
            this.availableVersion = availableVersion;
        }

        public String getParentVersion() {
            return ParentVersion;
        }

        public void setParentVersion(String parentVersion) {
            ParentVersion = parentVersion;
        }

        public String getParentRequiredVersion() {
            return ParentRequiredVersion;
        }

        public void setParentRequiredVersion(String parentRequiredVersion) {
            ParentRequiredVersion = parentRequiredVersion;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }
    }
}
