/*
 * Uploads the app's SQLite databases one after another to a SOAP import service, showing a
 * non-cancelable progress dialog for each upload. Start_Export runs the configuration database
 * task; on success its onPostExecute starts the main database task, which goes on to the inventory
 * task or the images task only if that database file exists in the app's databases directory. Each
 * task closes the shared MainMod handle, copies the database to a "_seg" file, and passes that
 * copy to FuncoesDB.decryptDB. It then asks the server to KillFile the name and sends the copy in
 * chunks through SendFileChuk. The first failure, or the last step, reports once to the
 * onExportouListener.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ExportAllDatabases2Srv {
	

	/**
	 * Used to build each ProgressDialog and, through getPackageName, every database path under
	 * /data/data/<package>/databases/.
	 */
	private Context mctx;
	/**
	 * Set by KillFile and SendFileChuk and cleared at the start of each call; the tasks keep their
	 * own lasterror and never read this field.
	 */
	private String lastErrorMsg = "";
	
	public ExportAllDatabases2Srv(Context ctx) {
		this.mctx = ctx;
	}
	
	/**
	 * When no listener has been set, an export still runs but its result is not reported to
	 * anyone.
	 */
	private onExportouListener onExportou = null;
	/**
	 * Same object as ExportAllDatabases2Srv.this; the inner tasks reach the listener through it.
	 */
	private ExportAllDatabases2Srv thisInstance = this;
	
	public void setOnExportouListener(onExportouListener listener) {
		this.onExportou = listener;
	}
	
	/**
	 * Called on the UI thread from a task's onPostExecute: OK false with the failing message, or
	 * OK true with an empty message when the chain ends.
	 */
	public interface onExportouListener {
		public void onExportou(boolean OK, String Msg);
	}
	

	/**
	 * Because it calls AsyncTask.execute, Android requires this to run on the main thread; it
	 * returns at once and the result arrives through the listener.
	 */
	public void Start_Export() {
		// Envia em sequência: Configurações, Principal, Inventário e Imagens.
		// Cada tarefa inicia a seguinte quando termina sem erro.
		new EnviaConfigDB2Srv().execute();
	}
	
	
	/**
	 * Sends one SOAP KillFile call for db_filename and returns nothing; a failure only leaves a
	 * message in lastErrorMsg, and the calling tasks upload the chunks regardless.
	 */
	private void KillFile(String db_filename) {
		lastErrorMsg = "";
		
		String WSURL = MainMod.ServerAddress;
		String NAMESPACE = "http://tempuri.org/";
		String METHOD_NAME = "KillFile";
		String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		PropertyInfo pi = new PropertyInfo();
		pi.setName("db_filename");
		pi.setValue(db_filename);
		request.addProperty(pi);
		
		// This is a process-wide JVM property, so it turns off HTTP connection reuse for every
		// HttpURLConnection in the app, not only this call.
		System.setProperty("http.keepAlive", "false"); 
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

        // HttpTransportSE takes the timeout in milliseconds, so 600000 allows ten minutes per
        // call.
        HttpTransportSE transport = new HttpTransportSE(WSURL,600000);

		try {
			transport.call(SOAP_ACTION, envelope);
		} catch (ConnectException e) {
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";	
		} catch (Exception e) {
			lastErrorMsg = e.getMessage();
		}
	}
	

	/**
	 * Sends data with its byte offset StartIndex and Length, the count of leading bytes that are
	 * valid, and returns the server's reply text or "exp_" plus a message when the call throws.
	 */
	private String SendFileChuk(String db_filename, int StartIndex, int Length, byte[] data) {
		// Envia um bloco do ficheiro e devolve a resposta do servidor.
		// Respostas começadas por "exp_" indicam erro.

		lastErrorMsg = "";

		String WSURL = MainMod.ServerAddress;
		String NAMESPACE = "http://tempuri.org/";
		String METHOD_NAME = "SendFileChunk";
		String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		PropertyInfo pi = new PropertyInfo();
		pi.setName("db_filename");
		pi.setValue(db_filename);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("StartIndex");
		pi.setValue(StartIndex);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("Length");
		pi.setValue(Length);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("data");
		pi.setValue(data);
		request.addProperty(pi);

		System.setProperty("http.keepAlive", "false"); 
		@SuppressWarnings("deprecation")
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE transport = new HttpTransportSE(WSURL,600000);
		
		try {
			// Registers base64 marshalling on this envelope so the byte[] property can be
			// serialized; without it the data parameter would not serialize.
			new MarshalBase64().register(envelope);
			
			transport.call(SOAP_ACTION, envelope);
			
			// The leading "" forces a String concatenation; the reply text is returned as is, and
			// the caller decides from its length whether to go on.
			String resultado = "" + envelope.getResponse().toString();
			
			if (resultado.toLowerCase().startsWith("exp_")) {
				// Trata-se de um erro, registar e retornar.
				lastErrorMsg = resultado;
			}

			return resultado;
			
		} catch (ConnectException e) {
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			// The "exp_" prefix guarantees a reply longer than one character, which makes the
			// calling loop stop and treat the upload as failed.
			return "exp_" + lastErrorMsg;
		} catch (Exception e) {
			lastErrorMsg = e.getMessage();
			return "exp_" + lastErrorMsg;
		}
	}

	
	/**
	 * Uploads MainMod.DB_ConfigName and, if nothing failed, starts EnviaMainDB2Srv; it always runs
	 * first in the chain.
	 */
	private class EnviaConfigDB2Srv extends AsyncTask<Void, String, Void> {
		private final ProgressDialog dialog = new ProgressDialog(mctx);
		String lasterror = "";

		@Override
		protected void onPreExecute() {
			dialog.setTitle("Exportar DB (Configurações)");
			dialog.setMessage("Enviando Base de Dados Configurações");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(Void... arg0) {
			String _from = "";
			String _to = "";
			
			String dbName = MainMod.DB_ConfigName;

			// The open MainMod handle is closed before the copy, so the copy is made while this
			// code holds no connection to the database.
			if (MainMod.dbConfig_IsOpen()) {
				MainMod.dbConfig.close();
			}
			
			// The upload reads only the "_seg" copy that decryptDB was given, never the live
			// database file.
			_from = "//data/data/" + mctx.getPackageName() + "/databases/" + dbName;
			_to = _from + "_seg";
			Funcoes.CopyFile(mctx, _from, _to); 
			FuncoesDB.decryptDB(mctx, dbName + "_seg", MainMod.Device_ID);
	
			// Asks the server to discard any earlier file of this name before the first chunk at
			// offset 0 is sent.
			KillFile(dbName); // Mata o Arquivo previamente.

			
			File dbFile = null;
			FileInputStream fis;
			byte[] data0;
			
			try { 
				dbFile = new File("//data/data/" + mctx.getPackageName() + "/databases/" + dbName + "_seg");

				// The buffer holds at most FileGet_ChunkSize bytes, or the whole file when it is
				// smaller.
				if (dbFile.length() > MainMod.FileGet_ChunkSize) { 
					data0 = new byte[MainMod.FileGet_ChunkSize];
				} else {
					data0 = new byte[(int) dbFile.length()];
				}
					
				long tlength = dbFile.length();
				long tamEnviados = 0;
				int StartIndex = 0;
				fis = new FileInputStream(dbFile);
				String ret = "";

				int red = 0;
					
				// With a 1000-byte chunk size and a 2500-byte file, reads return 1000, 1000, 500
				// and then -1, sent at StartIndex 0, 1000 and 2000; the last send passes the full
				// buffer with Length 500.
				while (true) {
					red = fis.read(data0);
					if (red != -1) {
						// After the read, the channel position equals the bytes read so far, which
						// is used for the progress text.
						tamEnviados = fis.getChannel().position();

						// The division is done in long arithmetic before widening, so 300 of 1000
						// bytes gives 30000/1000 = 30 and shows "Enviando (30.0%)".
						double p = (tamEnviados*100L)/tlength;
					    publishProgress("Enviando (" + p + "%)");
						
					    // The reply becomes lasterror, so an upload that ends normally leaves
					    // whatever the last reply was for onPostExecute to judge.
					    ret = lasterror = SendFileChuk(dbName, StartIndex, red, data0);
					    StartIndex += red;
						// The loop goes on only while the trimmed reply has at most one character;
						// any longer reply, whether or not it starts with "exp_", ends this upload
						// and later counts as a failure.
						if (ret.trim().length() > 1) {
							// Terminar o processo..
							break;
						}
					} else {
	        			break;
	        		}
			 	}
					
				fis.close(); 
			} catch (Exception e) {
				// An I/O failure while reading also lands in lasterror and stops the chain in
				// onPostExecute.
				lasterror = e.getMessage();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			dialog.show();
			dialog.setMessage(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			// The same length rule decides failure here: more than one character reports false and
			// the chain stops; otherwise the main database is sent next.
			if (lasterror.trim().length() > 1) {
				if (thisInstance.onExportou != null) {
					thisInstance.onExportou.onExportou(false, lasterror);
				}
			} else {
				// DB Proximo..
				new EnviaMainDB2Srv().execute();
			}
		}
	} // Fim EnviaConfigDB2Srv
	

	/**
	 * Uploads MainMod.DB_EmpresaName in the same way, then chooses the next step from the files
	 * present on the device.
	 */
	private class EnviaMainDB2Srv extends AsyncTask<Void, String, Void> {
		private final ProgressDialog dialog = new ProgressDialog(mctx);
		String lasterror = "";

		@Override
		protected void onPreExecute() {
			dialog.setTitle("Exportar DB (Principal)");
			dialog.setMessage("Enviando Base de Dados Principal");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(Void... arg0) {
			String _from = "";
			String _to = "";
			
			String dbName = MainMod.DB_EmpresaName;

			// The main database handle is closed for the same reason as in the configuration task,
			// before it is copied and decrypted.
			if (MainMod.dbEmp_IsOpen()) {
				MainMod.dbEmp.close();
			}
			
			_from = "//data/data/" + mctx.getPackageName() + "/databases/" + dbName;
			_to = _from + "_seg";
			Funcoes.CopyFile(mctx, _from, _to); 
			FuncoesDB.decryptDB(mctx, dbName + "_seg", MainMod.Device_ID);
	
			KillFile(dbName); // Mata o Arquivo previamente.

			
			File dbFile = null;
			FileInputStream fis;
			byte[] data0;
			
			try { 
				dbFile = new File("//data/data/" + mctx.getPackageName() + "/databases/" + dbName + "_seg");

				if (dbFile.length() > MainMod.FileGet_ChunkSize) { 
					data0 = new byte[MainMod.FileGet_ChunkSize];
				} else {
					data0 = new byte[(int) dbFile.length()];
				}
					
				long tlength = dbFile.length();
				long tamEnviados = 0;
				int StartIndex = 0;
				fis = new FileInputStream(dbFile);
				String ret = "";

				int red = 0;
					
				while (true) {
					red = fis.read(data0);
					if (red != -1) {
						tamEnviados = fis.getChannel().position();

						double p = (tamEnviados*100L)/tlength;
					    publishProgress("Enviando (" + p + "%)");
						
					    ret = lasterror = SendFileChuk(dbName, StartIndex, red, data0);
					    StartIndex += red;
						if (ret.trim().length() > 1) {
							// Terminar o processo..
							break;
						}
					} else {
	        			break;
	        		}
			 	}
					
				fis.close(); 
			} catch (Exception e) {
				lasterror = e.getMessage();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			dialog.show();
			dialog.setMessage(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			// The return keeps a failed upload from also starting the next task or reporting
			// success.
			if (lasterror.trim().length() > 1) {
				if (thisInstance.onExportou != null) {
					thisInstance.onExportou.onExportou(false, lasterror);
				}
				return;
			}
			
			// Inventory comes before images; if neither file exists, the export ends here with
			// success.
			if (new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_EmpresaNameInv).exists()) {
				new EnviaInvDB2Srv().execute();
			} else {
				if (new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_EmpresaNameImg).exists()) {
					// Proxima..
					new EnviaImgDB2Srv().execute();
				} else {
					// Concluido.
					if (thisInstance.onExportou != null) {
						thisInstance.onExportou.onExportou(true, "");
					}
				}
			}
		}
	} // Fim EnviaMainDB2Srv

	
	/**
	 * Uploads MainMod.DB_EmpresaNameInv; it only runs when EnviaMainDB2Srv found that file.
	 */
	private class EnviaInvDB2Srv extends AsyncTask<Void, String, Void> {
		private final ProgressDialog dialog = new ProgressDialog(mctx);
		String lasterror = "";

		@Override
		protected void onPreExecute() {
			dialog.setTitle("Exportar DB (Inventário)");
			dialog.setMessage("Enviando Base de Dados de Inventário");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(Void... arg0) {
			String _from = "";
			String _to = "";
			
			String dbName = MainMod.DB_EmpresaNameInv;

			// The inventory handle is closed only if it is open, since this database may not be in
			// use.
			if (MainMod.dbInv_IsOpen()) {
				MainMod.dbInv.close();
			}
			
			_from = "//data/data/" + mctx.getPackageName() + "/databases/" + dbName;
			_to = _from + "_seg";
			Funcoes.CopyFile(mctx, _from, _to); 
			FuncoesDB.decryptDB(mctx, dbName + "_seg", MainMod.Device_ID);
	
			KillFile(dbName); // Mata o Arquivo previamente.

			
			File dbFile = null;
			FileInputStream fis;
			byte[] data0;
			
			try { 
				dbFile = new File("//data/data/" + mctx.getPackageName() + "/databases/" + dbName + "_seg");

				if (dbFile.length() > MainMod.FileGet_ChunkSize) { 
					data0 = new byte[MainMod.FileGet_ChunkSize];
				} else {
					data0 = new byte[(int) dbFile.length()];
				}
					
				long tlength = dbFile.length();
				long tamEnviados = 0;
				int StartIndex = 0;
				fis = new FileInputStream(dbFile);
				String ret = "";

				int red = 0;
					
				while (true) {
					red = fis.read(data0);
					if (red != -1) {
						tamEnviados = fis.getChannel().position();

						double p = (tamEnviados*100L)/tlength;
					    publishProgress("Enviando (" + p + "%)");
						
					    ret = lasterror = SendFileChuk(dbName, StartIndex, red, data0);
					    StartIndex += red;
						if (ret.trim().length() > 1) {
							// Terminar o processo..
							break;
						}
					} else {
	        			break;
	        		}
			 	}
					
				fis.close(); 
			} catch (Exception e) {
				lasterror = e.getMessage();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			dialog.show();
			dialog.setMessage(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			if (lasterror.trim().length() > 1) {
				if (thisInstance.onExportou != null) {
					thisInstance.onExportou.onExportou(false, lasterror);
				}
				return;
			}
			
			// After inventory, images are sent only if their file exists; otherwise success is
			// reported now.
			if (new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_EmpresaNameImg).exists()) {
				// Proxima..
				new EnviaImgDB2Srv().execute();
			} else {
				// Concluido.
				if (thisInstance.onExportou != null) {
					thisInstance.onExportou.onExportou(true, "");
				}
			}
		}
	} // Fim EnviaInvDB2Srv
	

	/**
	 * Uploads MainMod.DB_EmpresaNameImg and is always the last task, so it ends the export either
	 * way.
	 */
	private class EnviaImgDB2Srv extends AsyncTask<Void, String, Void> {
		private final ProgressDialog dialog = new ProgressDialog(mctx);
		String lasterror = "";

		@Override
		protected void onPreExecute() {
			dialog.setTitle("Exportar DB (Imagens)");
			dialog.setMessage("Enviando Base de Dados Imagens");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(Void... arg0) {
			String _from = "";
			String _to = "";
			
			String dbName = MainMod.DB_EmpresaNameImg;

			// The images handle is closed before the copy, as in the other tasks.
			if (MainMod.dbImg_IsOpen()) {
				MainMod.dbImg.close();
			}
			
			_from = "//data/data/" + mctx.getPackageName() + "/databases/" + dbName;
			_to = _from + "_seg";
			Funcoes.CopyFile(mctx, _from, _to); 
			FuncoesDB.decryptDB(mctx, dbName + "_seg", MainMod.Device_ID);
	
			KillFile(dbName); // Mata o Arquivo previamente.

			
			File dbFile = null;
			FileInputStream fis;
			byte[] data0;
			
			try { 
				dbFile = new File("//data/data/" + mctx.getPackageName() + "/databases/" + dbName + "_seg");

				if (dbFile.length() > MainMod.FileGet_ChunkSize) { 
					data0 = new byte[MainMod.FileGet_ChunkSize];
				} else {
					data0 = new byte[(int) dbFile.length()];
				}
					
				long tlength = dbFile.length();
				long tamEnviados = 0;
				int StartIndex = 0;
				fis = new FileInputStream(dbFile);
				String ret = "";

				int red = 0;
					
				while (true) {
					red = fis.read(data0);
					if (red != -1) {
						tamEnviados = fis.getChannel().position();

						double p = (tamEnviados*100L)/tlength;
					    publishProgress("Enviando (" + p + "%)");
						
					    ret = lasterror = SendFileChuk(dbName, StartIndex, red, data0);
					    StartIndex += red;
						if (ret.trim().length() > 1) {
							// Terminar o processo..
							break;
						}
					} else {
	        			break;
	        		}
			 	}
					
				fis.close(); 
			} catch (Exception e) {
				lasterror = e.getMessage();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			dialog.show();
			dialog.setMessage(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			// As the final step it reports false with the message, or true with an empty message,
			// and starts no further task.
			if (lasterror.trim().length() > 1) {
				if (thisInstance.onExportou != null) {
					thisInstance.onExportou.onExportou(false, lasterror);
				}
			} else {
				if (thisInstance.onExportou != null) {
					thisInstance.onExportou.onExportou(true, "");
				}
			}
		}
	} // Fim EnviaImgDB2Srv
}
