/*
 * Background task that fetches eight parameters from a SOAP service and stores them as one row in
 * table NK_CRY of the config database. doInBackground encrypts the assembly key and the device id
 * with CryptBlowFish, keyed by GlobalCache, and sends them through WsGetK_CRY. It splits the reply
 * on "<@>" and writes only when all eight parts are non-empty and none carries the "exp_" prefix.
 * onPostExecute then shows a completion alert on the Context captured in doInBackground.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetDevK_CRY extends AsyncTask<Context, Void, Boolean>
{
	Context mctx;

	private String lastErrorMsg = "";

	/**
	 * Calls CRY_getPars with p1 and p2 and returns the response text. Failures come back as text
	 * prefixed with "exp_" instead of an exception, so the caller receives a single-part string.
	 */
	private String WsGetK_CRY(String AssemblyKeyP, String GlobalCache)
	{
		String LICENCASWIFIP = MainMod.ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "CRY_getPars");				
		PropertyInfo pi = new PropertyInfo();
		pi.setName("p1");
		pi.setValue(AssemblyKeyP);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("p2");
		pi.setValue(GlobalCache);
		request.addProperty(pi);

		// Disables HTTP keep-alive for the whole process through a system property before the
		// call.
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Switches ksoap2 into its .NET compatibility mode for serializing the request.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The timeout is 600000 ms, that is ten minutes.
		HttpTransportSE transport = new HttpTransportSE(LICENCASWIFIP, 600000);
		try 
		{
	        transport.call("http://tempuri.org/IAndroidImport/CRY_getPars", envelope);
	        String result = envelope.getResponse().toString();
	        return result;
		} 
		catch (ConnectException cex)
	    { 
				lastErrorMsg = cex.getMessage();
				return "exp_" + "Verifique se tem ligação ao servidor e se o mesmo tem o serviço de importação disponível";
		}
		catch (Exception ex)
	    { 
			lastErrorMsg = ex.getMessage();
			return "exp_" + ex.getMessage();
	    }
	}
	
	@Override
	protected Boolean doInBackground(Context... params)
	{
		try
		{
			mctx = params[0];		
			String PDA_ID = MainMod.Device_ID;
			// "UTF8" and "UTF-8" name the same charset in Java, so both byte arrays decode
			// identically.
			String pars = WsGetK_CRY(CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"),new String(MainMod.GlobalCache,"UTF-8")),CryptBlowFish.encrypt(PDA_ID,new String(MainMod.GlobalCache,"UTF8")));			
			// A reply with fewer than eight parts throws when indexed; the outer catch prints it
			// and nothing is stored.
			String[] vls = pars.split("<@>");
			String p1=vls[0],p2=vls[1],p3=vls[2],p4=vls[3],p5=vls[4],p6=vls[5],p7=vls[6],p8=vls[7];
			DB_Config db_config=null;			
			
			// Any part carrying the error prefix blanks all eight, which makes the length check
			// below fail and skips the write.
			if ((p1.startsWith("exp_")) || (p2.startsWith("exp_")) || (p3.startsWith("exp_")) || (p4.startsWith("exp_")) || (p5.startsWith("exp_")) || (p6.startsWith("exp_")) || (p7.startsWith("exp_")) || (p8.startsWith("exp_")))
			{
				p1="";p2="";p3="";p4="";p5="";p6="";p7="";p8="";
			}

			if ((p1.length()!=0) && (p2.length()!=0) && (p3.length()!=0) && (p4.length()!=0) && (p5.length()!=0) && (p6.length()!=0) && (p7.length()!=0) && (p8.length()!=0))
			{
				db_config = new DB_Config(params[0],MainMod.DB_ConfigName);
				try
				{
				
					db_config.open();
					// Emptying NK_CRY before the insert means this task leaves exactly one row
					// there.
					db_config.Database().execSQL("Delete from NK_CRY");
					ContentValues values = new ContentValues();							
					values.put("par1", p1);
					values.put("par2", p2);
					values.put("par3", p3);
					values.put("par4", p4);
					values.put("par5", p5);
					values.put("par6", p6);
					values.put("par7", p7);
					values.put("par8", p8);
					db_config.Database().insert("NK_CRY", null, values);
					db_config.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();	
				}
				// Runs after the write attempt even when the inner catch swallowed a storage
				// failure.
				CEncripta.ClearKeys();
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		// The result is always null, so onPostExecute shows the same alert whatever happened.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		// Runs on the UI thread using mctx, which is set only in doInBackground, so the task must
		// be executed with a Context argument.
		new solnelia.elsif.Alert(mctx).ShowInfoAlert("Atenção", "Importação Terminada!", "OK").show();
	}



}
