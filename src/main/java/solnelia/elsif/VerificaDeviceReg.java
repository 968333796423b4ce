/*
 * Checks whether this device is registered. It first confirms the service version through
 * ServiceVersion, and only if that passes calls the CheckReg SOAP operation on a background task.
 * The reply or an error text comes back as a string; only the reply "1" counts as verified. The
 * answer reaches the caller through the onVerifiedListener, which has to be set before Verifica
 * runs. When the version check fails, an alert is shown and the listener is never called.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaDeviceReg {
	

	private Context m_ctx;
	
	
	ProgressDialog dialog;
	public  interface onVerifiedListener {
		  
		void onVerified(boolean resultado, String ErrorMsg);
	}
	
   /**
    * Null until setOnVerifiedListener is called; onPostExecute skips the callback while it stays
    * null.
    */
   private onVerifiedListener onVerified=null;
   
   public void setOnVerifiedListener(onVerifiedListener listener) {
	      this.onVerified = listener;
	    }
	  VerificaDeviceReg thisInstance;

	public VerificaDeviceReg(Context ctx) {
		m_ctx=ctx;
		// Kept so the inner task can reach this object's listener field.
		thisInstance=this;
	}	

	public void Verifica(){
		ServiceVersion srvversion = new ServiceVersion(m_ctx);
		srvversion.setOnVerifiedListener(new ServiceVersion.onVerifiedListener() {

			@Override
			public void onVerified(boolean resultado) {

				// Registration is only checked after the service version passes; the task does the
				// network call off the UI thread and reports back in onPostExecute.
				if(resultado==true)
				{
					 AT_VerificaDeviceReg at=new AT_VerificaDeviceReg();
			   		 at.execute();
				}else{
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção!",
							"A versão do serviço que está a utilizar encontra-se desatualizada para esta versão da aplicação.\nPor favor atualize o Serviço para a última versão disponível.",
							"OK");
				}
			}
		});
		srvversion.Verifica();
	}
	
	
	 private class AT_VerificaDeviceReg extends AsyncTask<Void, Void, String> {
		    ProgressDialog dialog=new ProgressDialog(m_ctx);

		    @Override
		    protected String doInBackground(Void... params) {
		        return VerificaDevReg();
		    }

		    @Override
		    protected void onPreExecute() {
		        // Replaces the field's dialog with one that is already showing and indeterminate;
		        // onPostExecute dismisses it before doing anything else.
		        dialog = ProgressDialog.show(m_ctx,"Aguarde por Favor!", "Verificando Registo ", true);
		        super.onPreExecute();
		    }

		    @Override
		    protected void onPostExecute(String result) {
		    	 dialog.dismiss();
		     if (thisInstance.onVerified!=null){
		    	 Boolean resultado;	    	
			     // result is never null, because every path in VerificaDevReg returns a string.
			     // Only an exact "1" gives true; "0" or any "exp_" text gives false.
			     if (result.equals("1")){
			    	 resultado=true;
			     }else{
			    	 resultado=false;
			     }
		    thisInstance.onVerified.onVerified(resultado, MainMod.FiltraMsgExcep(result));
		     }
		     	super.onPostExecute(result);
		    }
		    
			
			  private String VerificaDevReg() {
					String ErrorMsg;
					 String WS_URI = "http://tempuri.org/";
					 String METHOD_NAME ="CheckReg";  
					  
					 String SOAP_ACTION=WS_URI+"IAndroidImport/"+METHOD_NAME; 
					 String NAMESPACE =WS_URI;
					 String URL=MainMod.ServerAddress;	
					
					  // The request carries five properties, s, u, p, did and aid, in that order,
					  // taken from MainMod values and a fixed string.
					  SoapObject request= new SoapObject(NAMESPACE,METHOD_NAME);
					  PropertyInfo sql=new PropertyInfo();
					   sql.setName("s"); 
					   sql.setValue(MainMod.WS_LicSQL); 
					   request.addProperty(sql);
					
					   PropertyInfo user=new PropertyInfo();
					   user.setName("u"); 
					   user.setValue(MainMod.WS_LicLogin); 
					   request.addProperty(user);
					   
					   PropertyInfo pass=new PropertyInfo();
					   pass.setName("p"); 
					   pass.setValue(MainMod.WS_LicPwd); 
					   request.addProperty(pass);
					   
					   PropertyInfo id=new PropertyInfo();
					   id.setName("did"); 
					   id.setValue(MainMod.Device_ID); 
					   request.addProperty(id);
					   

					   PropertyInfo appid=new PropertyInfo();
					   appid.setName("aid");					
					   appid.setValue("WEC543"); 
					   request.addProperty(appid);
					  
							  
					   // Sets a JVM-wide property that turns off persistent HTTP connections, so
					   // each call opens a new one.
					   System.setProperty("http.keepAlive", "false");
					   SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					   envelope.dotNet=true;
					   envelope.setOutputSoapObject(request);
						envelope.implicitTypes = true;
						// The second argument is the timeout in milliseconds, here 60 seconds.
						HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,60000);
						
						try {
						    new MarshalBase64().register(envelope);
							androidHttpTransport.debug = true;
							androidHttpTransport.call(SOAP_ACTION,  envelope);
							String result=envelope.getResponse().toString().trim();
							ErrorMsg=result;
							try {
					            androidHttpTransport.getConnection().disconnect();
					        } catch (IOException e) {
					            e.printStackTrace();
					        }
							return ErrorMsg;
						} catch (ConnectException e) {
					    	 // Errors come back as text prefixed with exp_, so the caller sees a
					    	 // failed verification instead of an exception.
					    	 ErrorMsg = "exp_" +e.getMessage();							
							return ErrorMsg;
						}
				
						catch (Exception e) {
							  ErrorMsg = "exp_" +e.getMessage();
							e.printStackTrace();
							return ErrorMsg;
						}
						
				}
		}
}
