/*
 * Asks a SOAP service for its version on a background AsyncTask and shows a progress dialog
 * meanwhile. It compares the reply with m_requiredversion and reports the outcome to the
 * registered listener. Verifica starts the work, VerificaServico runs the call off the UI thread,
 * and onPostExecute delivers a boolean on the UI thread. The listener should be set before
 * Verifica so that the result is not lost.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceVersion {

    ProgressDialog dialog;
    ServiceVersion thisInstance;
    /**
     * Compared as a string with compareTo, so ordering is character by character. Digit strings of
     * equal length order numerically: "0010" comes after "0009".
     */
    String m_requiredversion="20160704";

    private Context m_ctx;
    private onVerifiedListener onVerified = null;
    public interface onVerifiedListener {
        public abstract void onVerified(boolean blSucess);
    }
    public void setOnVerifiedListener(onVerifiedListener onVerified){
        this.onVerified=onVerified;
    }

    public ServiceVersion(Context ctx){
        this.m_ctx=ctx;
        // Gives the inner task a named reference to the outer object so it can reach the listener.
        this.thisInstance=this;

    }

    public void Verifica() {
        // A new task is created on every call, because an AsyncTask instance can run only once.
        new AT_VerificaServiceVersion().execute();
    }

    private class AT_VerificaServiceVersion extends AsyncTask<Void, Void, String> {
        ProgressDialog dialog = new ProgressDialog(m_ctx);

        @Override
        protected String doInBackground(Void... params) {
            String serviceVersion=VerificaServico();
            return serviceVersion;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and replaces the dialog created at field
            // initialisation.
            dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando Versão do Serviço ", true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed whatever the result, and the listener is called only when
            // one is set.
            dialog.dismiss();
            if (thisInstance.onVerified != null) {

                boolean blOK = false;
                // The reply counts as acceptable when it sorts equal to or after
                // m_requiredversion.
                if(result.compareTo(m_requiredversion)>=0) {
                    blOK = true;
                }
                thisInstance.onVerified.onVerified(blOK);
            }
            super.onPostExecute(result);
        }

        private String VerificaServico() {

            // This default is returned only if no branch below assigns a value.
            String resultado = "OK";
            String URL = MainMod.ServerAddress;
            SoapObject request = new SoapObject("http://tempuri.org/",
                    "ServiceVersion");


            // A system property, so it disables HTTP keep-alive for the whole process, not only
            // for this call.
            System.setProperty("http.keepAlive", "false");

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            // dotNet makes ksoap2 encode the request in the style a .NET service expects.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            soapEnvelope.implicitTypes = true;

            // The timeout is 60000 ms, so the background thread can wait up to a minute.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
                    60000); // ms
            try {

                MarshalBase64 marshal = new MarshalBase64();
                // Registers Base64 marshalling for byte arrays in this envelope.
                marshal.register(soapEnvelope);


                androidHttpTransport.debug = true;
                // this is the actual part that will call the webservice
                androidHttpTransport.call(
                        "http://tempuri.org/IAndroidImport/ServiceVersion",
                        soapEnvelope);

                // The reply is trimmed so that surrounding whitespace does not affect the string
                // comparison.
                resultado = soapEnvelope.getResponse().toString().trim();

                try {
                    androidHttpTransport.getConnection().disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (ConnectException e) {

                // Errors are turned into text starting with "exp_" and flow into the same
                // comparison as a real version.
                resultado = "exp_" + e.getMessage();
            } catch (Exception e) {

                resultado = "exp_" + e.getMessage();
                e.printStackTrace();
            }

            return resultado;
        }

    }

}
