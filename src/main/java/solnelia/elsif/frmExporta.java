/*
 * Sends the device's local data to a SOAP web service, either through the frmExportaECN screen or
 * directly. On the direct route, a confirmation alert starts a worker thread. That thread first
 * makes sure Produtos has a ParaCriar column, then uploads the company database and, only if that
 * succeeds, the inventory database. Each upload closes the shared open database, copies its file
 * to a "_seg" copy, decrypts the copy with the device id, reads it into a byte array and sends it
 * along with settings taken from MainMod. A "0" reply clears or marks the local rows that were
 * sent; any other reply or exception is shown in an alert. The result travels back to the UI
 * thread through m_exportou, where it triggers the completion alert and RESULT_OK.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmExporta extends Activity 
{
	
	/**
	 * Holds the activity itself so the anonymous listeners and runnables below can pass it
	 * wherever a Context is needed.
	 */
	Context ctx;
	/**
	 * Set in the confirmation callback just before the worker starts, and dismissed by the worker
	 * once both uploads have ended.
	 */
	ProgressDialog dialog = null;
	/**
	 * Written by the worker thread and read in the runnable it posts to the UI thread; it ends
	 * true only when the company upload succeeds and the inventory upload succeeds or is skipped.
	 */
	boolean m_exportou = false;
	private RadioButton radECN , radDirect;
	private boolean bigscr = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ctx  = this;
		// The assignment inside the condition both stores the screen check in bigscr and picks the
		// layout, so both layouts must define every id looked up below.
		if (bigscr = Funcoes.IsBigDisplay((Activity)this))
			setContentView(R.layout.frmexporta_tab);
		else
			setContentView(R.layout.frmexporta);
		
		Button butExporta = (Button)findViewById(R.id.but_frmExporta_Exportar);
		radECN = (RadioButton)findViewById(R.id.frmexporta_ecn);
		radDirect = (RadioButton)findViewById(R.id.frmexporta_direct);
		
		// With ImportaDadosECN at 0 the ECN option is disabled and the direct option preselected,
		// which steers the click handler to the direct branch.
		if (MainMod.ImportaDadosECN == 0)
		{
			radECN.setEnabled(false);
			radDirect.setChecked(true);
		}	
	
		butExporta.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{				
				if (radECN.isChecked())
				{
					Intent in = new Intent(ctx,frmExportaECN.class);
					startActivityForResult(in, MainMod.FRMEXPORTAECN);
				}
				else
				{				
					final Alert alert = new Alert(ctx);
					alert.ShowOkCancelAlert("Exportação de dados", "Confirma a exportação dos dados?").show();
					alert.setOnRetAlertListener(new Alert.RetAlertListener(){
						public void RetAlert(Context context, int MsgBoxResult, String SenderName, String Title, String Message)
						{
							// Only a result of 1 counts as confirmation; any other value leaves
							// everything untouched.
							if (MsgBoxResult==1)
							{
								dialog = ProgressDialog.show(context, "Exportação de Dados",	"Aguarde por Favor!!", true);	
								// File copying, decryption and the SOAP calls run off the UI
								// thread, so every toast or alert from here on is posted through
								// runOnUiThread.
								Thread thread = new Thread() 
								{
							        public void run() 
							        {
							            try 
							            {	   	            		
							            	
								            DB_Empresa dbe_X = new DB_Empresa(getApplicationContext(), MainMod.DB_EmpresaName);	
							            	// ALTER TABLE throws when ParaCriar already exists;
							            	// the empty catch swallows that so the export still
							            	// goes ahead, and then existing null values become 0.
							            	try
											{
												dbe_X.open();
												String sql = "Alter Table Produtos Add ParaCriar Integer null";
												dbe_X.ExecSQL(sql);
												dbe_X.ExecSQL("Update Produtos Set ParaCriar=0 Where ParaCriar Is Null");
												dbe_X.close();
											} catch (Exception e) { 	}
											
							            	
											m_exportou = DeviceToWebService(
													MainMod.ServerAddress,
													MainMod.Vendedor,
													MainMod.SQLServer,
													MainMod.SQLDatabase,
													MainMod.SQLLogin,
													MainMod.SQLPassword,
													MainMod.DiasHistObjectivos,
													MainMod.WS_LicSQL,
													MainMod.WS_LicLogin,
													MainMod.WS_LicPwd);
											
											// The inventory upload only runs after the company
											// upload succeeded, and its result overwrites
											// m_exportou, so a failure here yields no completion
											// alert even though company rows were already cleared.
											if (m_exportou)
											{
												m_exportou = DeviceToWebService_Inventario(
														MainMod.ServerAddress,
														MainMod.Vendedor,
														MainMod.SQLServer,
														MainMod.SQLDatabase,
														MainMod.SQLLogin,
														MainMod.SQLPassword,
														MainMod.WS_LicSQL,
														MainMod.WS_LicLogin,
														MainMod.WS_LicPwd);
											}
							            } 
								    	catch(final Exception ex1) 
								    	{
								    		runOnUiThread(new Runnable() {
								    			public void run()
								    			{
								    				Toast.makeText(ctx, ex1.getMessage(), Toast.LENGTH_LONG).show();
								    			}
								    		});                    
								    	}
							                            
							            // The dismiss is wrapped in its own try, so a failure
							            // there cannot stop the final runnable from being posted.
							            try {
							            	dialog.dismiss();
							            } catch (Exception e) {
							                e.printStackTrace();
							            }
							                            
							            runOnUiThread(new Runnable() {
							            	public void run()
							            	{
							            		// A failure shows nothing here because the failure
							            		// paths of the upload methods post their own toast
							            		// or alert.
							            		if(m_exportou)
							            		{	        	
							            			Alert alert = new Alert(ctx);
							            			alert.ShowInfoAlert("Atenção!", "Exportação Terminada !", "OK").show();				    
							            			setResult(RESULT_OK);
								    	        }
							            	}
							            });
							        }
							    };
							    thread.start();
							}
						}
					});
				}
			}
    	});
		
		// Returning true consumes the long press, so it shows only the hint toast and does not
		// also fire the click.
		butExporta.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View arg0) 
			{
				Toast.makeText(ctx, "Exportar os dados para a Sede", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
	
	/**
	 * Uploads the decrypted copy of the company database to the DeviceToSQL operation. It returns
	 * true only when the server replies "0" and the local cleanup finishes without throwing; a
	 * read failure, any other reply, or an exception returns false after telling the user.
	 */
	private boolean DeviceToWebService(String webServiceUrl, String vendedor, 
			String sqlserver, String sqldb, String sqlUser,String sqlPass,int diasHistObjectivos,
			String WS_LicSQL,String WS_LicLogin,String WS_LicPwd)
	{		
		final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/DeviceToSQL";
		final String OPERATION_NAME = "DeviceToSQL";
		final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
		
		
		
		final String SOAP_ADDRESS = webServiceUrl;

		boolean ret = false;
	
		// Close the database before copying it
		if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
		
		
		///////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Copy the database and decrypt the copy
		String DBEmpresa = MainMod.DB_EmpresaName;
		// For example, with DB_EmpresaName "emp.db" the copy is ".../databases/emp.db_seg";
		// decryptDB then works on that copy by name, so the original file is never decrypted.
		String path_BD_Emp = "//data/data/" + getPackageName() + "/databases/" + MainMod.DB_EmpresaName;
		String path_BD_Emp_seg = path_BD_Emp + "_seg";
		Funcoes.CopyFile(ctx, path_BD_Emp, path_BD_Emp_seg);
		FuncoesDB.decryptDB(ctx ,DBEmpresa + "_seg", MainMod.Device_ID);
		///////////////////////////////////////////////////////////////////////////////////////////////////////
		
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

		// Property names and their order form the parameter list of the DeviceToSQL operation, so
		// the service must expect exactly these names.
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("pp");propInfo.setValue("PP_KEY_PLACEHOLDER");request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("Vendedor");propInfo.setValue(vendedor);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("s");propInfo.setValue(sqlserver);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("db");propInfo.setValue(sqldb);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("u");propInfo.setValue(sqlUser);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("p");propInfo.setValue(sqlPass);request.addProperty(propInfo);
		
		propInfo = new PropertyInfo();
		propInfo.setName("DiasHistObjectivos");propInfo.setValue(diasHistObjectivos);request.addProperty(propInfo);
		
		// The whole file goes into one array sized by a cast to int, so the file must fit in
		// memory and under the int range; a single read call fills it.
		byte[] b = new byte[1];
		try {			
			File file = new File(path_BD_Emp_seg);			
			b = new byte[(int) file.length()];		
			FileInputStream fileInputStream = new FileInputStream(file);
			try {
				fileInputStream.read(b);
			} finally {
				fileInputStream.close();
			}
		} catch (final Exception e) {
			runOnUiThread(new Runnable() {
				public void run()
				{
					Toast.makeText(getBaseContext(), e.getMessage(),
							   Toast.LENGTH_SHORT).show();
				}
			});
			// A read failure returns before any network call, so no local data is deleted.
			return false;
		}
		
		//Cria um ficheiro temporario
		String sfiletemp = "";
		// The temp file is created only for its unique generated name and deleted at once. With
		// "emp.db", Vendedor "7" and a name like "WEM123.tmp", db_filename becomes
		// "emp.db_7_WEM123.tmp"; if creation fails, the suffix is empty.
		try {
			File file = File.createTempFile("WEM", null);
			sfiletemp = file.getName();
			file.delete();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		propInfo = new PropertyInfo();
		propInfo.setName("db_filename");propInfo.setValue(MainMod.DB_EmpresaName + "_"+ MainMod.Vendedor+"_"+sfiletemp);request.addProperty(propInfo);
		propInfo = new PropertyInfo();
		// The raw bytes are sent as base64, which works only because MarshalBase64 is registered
		// on the envelope before the call.
		propInfo.setName("db_data");propInfo.setValue(b);request.addProperty(propInfo);
		
		propInfo = new PropertyInfo();
		propInfo.setName("licSrv");propInfo.setValue(WS_LicSQL);request.addProperty(propInfo);
		
		propInfo = new PropertyInfo();
		propInfo.setName("licUid");propInfo.setValue(WS_LicLogin);request.addProperty(propInfo);
		
		propInfo = new PropertyInfo();
		propInfo.setName("licPwd");propInfo.setValue(WS_LicPwd);request.addProperty(propInfo);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 encode the request in the style expected by .NET SOAP services.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The timeout is set to Integer.MAX_VALUE so a large database upload is not cut off by the
		// transport.
		HttpTransportSE aht = new HttpTransportSE(SOAP_ADDRESS, Integer.MAX_VALUE);
		
		try
		{
			new MarshalBase64().register(envelope);
			aht.call(SOAP_ACTION, envelope);
			
			final String response = (envelope.getResponse()).toString();
			
			// Only the exact string "0" is success; any other text is shown to the user after a
			// fixed error line.
			if (response.equals("0")) // Sucesso
			{
				DB_Empresa emp = new DB_Empresa(ctx , MainMod.DB_EmpresaName);
				emp.open();	
				
				// After a confirmed upload, the sent movements, order headers and lines, visits
				// and competition rows are deleted, receipts are marked 'S', and every product's
				// paracriar is reset to 0.
				emp.Database().execSQL("Delete from movimentos ");
				emp.Database().execSQL("Delete from movenc ");
				emp.Database().execSQL("Delete from movenclin ");
				emp.Database().execSQL("Delete from visitas ");
				emp.Database().execSQL("Delete from concorrencia ");
		        emp.Database().execSQL("Update Recibos Set EnviadoSQL='S'");
		                       
                emp.Database().execSQL("Update produtos set paracriar=0");
				
				// The date and time are written to UltimaExportacao in every Config row whose
				// NumRegisto is above 0.
				String current_date_time=Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime();
				
				ContentValues valuesTransf = new ContentValues();
				valuesTransf.put("UltimaExportacao" , current_date_time);
				emp.Update("Config", valuesTransf, "NumRegisto>0", new String[]{});					
				
				emp.close();	
				ret = true;
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						Alert alert = new Alert(ctx);
						alert.ShowInfoAlert("Atenção!", "Ocorreu um erro no servidor.\n" + response, "OK").show();
					}
				});
				ret = false;
			}
		}
		catch (final Exception error)
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					Alert alert = new Alert(ctx);
					alert.ShowInfoAlert("Atenção!", error.getMessage(), "OK").show();
				}
			});
		}
		
		return ret;
	}
	
	/**
	 * Same flow as DeviceToWebService, but for the inventory database and the DeviceToSQLInv
	 * operation, without DiasHistObjectivos. A missing "_seg" copy counts as nothing to send and
	 * returns true; a "0" reply empties produtosinventario.
	 */
	private boolean DeviceToWebService_Inventario(String webServiceUrl, String vendedor, 
			String sqlserver, String sqldb, String sqlUser,String sqlPass,
			String WS_LicSQL,String WS_LicLogin,String WS_LicPwd)
	{		
		final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/DeviceToSQLInv";
		final String OPERATION_NAME = "DeviceToSQLInv";
		final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
		
		final String SOAP_ADDRESS = webServiceUrl;

		boolean ret = false;
	
		// Close the inventory database before copying it
		if (MainMod.dbInv_IsOpen()) MainMod.dbInv.close();
		
		
		///////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Copy the database and decrypt the copy
		String DBEmpresa = MainMod.DB_EmpresaNameInv;
		String path_BD_Emp = "//data/data/" + getPackageName() + "/databases/" + MainMod.DB_EmpresaNameInv;
		String path_BD_Emp_seg = path_BD_Emp + "_seg";
		Funcoes.CopyFile(ctx, path_BD_Emp, path_BD_Emp_seg);
		FuncoesDB.decryptDB(ctx ,DBEmpresa + "_seg", MainMod.Device_ID);
		///////////////////////////////////////////////////////////////////////////////////////////////////////
		
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("pp");propInfo.setValue("PP_KEY_PLACEHOLDER");request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("Vendedor");propInfo.setValue(vendedor);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("s");propInfo.setValue(sqlserver);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("db");propInfo.setValue(sqldb);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("u");propInfo.setValue(sqlUser);request.addProperty(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("p");propInfo.setValue(sqlPass);request.addProperty(propInfo);
				
		byte[] b = new byte[1];
		try {					
			File file = new File(path_BD_Emp_seg);
			
			// Returning true here lets the caller treat the export as finished, so the completion
			// alert still appears.
			if (!file.exists())return true; 
			
			b = new byte[(int) file.length()];		
			FileInputStream fileInputStream = new FileInputStream(file);
			try {
				fileInputStream.read(b);
			} finally {
				fileInputStream.close();
			}
		} catch (final Exception e) {
			runOnUiThread(new Runnable() {
				public void run()
				{
					Toast.makeText(getBaseContext(), e.getMessage(),
							   Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		
		//Cria um ficheiro temporario
		String sfiletemp = "";
		try {
			File file = File.createTempFile("WEM", null);
			sfiletemp = file.getName();
			file.delete();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		propInfo = new PropertyInfo();
		propInfo.setName("db_filename");propInfo.setValue(MainMod.DB_EmpresaName + "_"+ MainMod.Vendedor+"_"+sfiletemp);request.addProperty(propInfo);
		propInfo = new PropertyInfo();
		propInfo.setName("db_data");propInfo.setValue(b);request.addProperty(propInfo);
		
		propInfo = new PropertyInfo();
		propInfo.setName("licSrv");propInfo.setValue(WS_LicSQL);request.addProperty(propInfo);
		
		propInfo = new PropertyInfo();
		propInfo.setName("licUid");propInfo.setValue(WS_LicLogin);request.addProperty(propInfo);
		
		propInfo = new PropertyInfo();
		propInfo.setName("licPwd");propInfo.setValue(WS_LicPwd);request.addProperty(propInfo);
			
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE aht = new HttpTransportSE(SOAP_ADDRESS, Integer.MAX_VALUE);
		
		try
		{
			new MarshalBase64().register(envelope);
			aht.call(SOAP_ACTION, envelope);
			
			final String response = (envelope.getResponse()).toString();
			
			// On success, produtosinventario is the only local table that gets cleared; the
			// company tables were already handled by the first upload.
			if (response.equals("0")) // Sucesso
			{
				DB_Inventario inv = new DB_Inventario(ctx , MainMod.DB_EmpresaNameInv);
				
				inv.open();	
				
				inv.Database().execSQL("Delete from produtosinventario ");
                	
				inv.close();	

										
				ret = true;
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						Alert alert = new Alert(ctx);
						alert.ShowInfoAlert("Atenção!", "Ocorreu um erro no servidor.\n" + response, "OK").show();
					}
				});
				ret = false;
			}
		}
		catch (final Exception error)
		{
			// Covers transport, SOAP and cleanup errors; ret is still false, so the caller shows
			// no completion alert.
			runOnUiThread(new Runnable() {
				public void run()
				{
					Alert alert = new Alert(ctx);
					alert.ShowInfoAlert("Atenção!", error.getMessage(), "OK").show();
				}
			});
		}
		
		return ret;
	}
	
}
