/*
 * Counts, on a background thread, the rows in Movimentos, Recibos, MovEnc and Concorrencia that
 * are still pending, while a modal spinner is shown. It then hands a boolean to the registered
 * onVerifiedListener back on the UI thread. Verifica starts a new AsyncTask on each call. The task
 * uses the outer Context and writes the outer lastError, which onPostExecute then passes on, so
 * the listener should be set before Verifica is called.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class PodeFazerUpdate {
	
	/**
	 * Null until setOnVerifiedListener is called; while it is null, onPostExecute skips the
	 * callback.
	 */
	private onVerifiedListener onVerified = null;
	
	
	public void setOnVerifiedListener(onVerifiedListener xOn){
		onVerified = xOn;
	}
	ProgressDialog dialog;
	private Context ctx;
	private String lastError;
	
	PodeFazerUpdate thisInstance;
	
	public PodeFazerUpdate(Context xCtx){
		
		ctx = xCtx;
		thisInstance = this;
	}
	
	public void Verifica(){
		
		new  AT_VerificaMovimentos().execute();
		
	}
	
	private class AT_VerificaMovimentos extends AsyncTask<Void, Void, Boolean>{
		
		private int mDocsAbertos = 0;
		ProgressDialog dialog = new ProgressDialog(ctx);
		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean Terminado = true;
			// Cleared on each run so a message from an earlier run is not reported again.
			lastError = "";
			
			try{
				DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				db.open();
				try{
					
					int DocumentosAbertos = 0;
					
					Cursor xCursor = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Movimentos Where EnviadoECN<>'S'", null);
					if (xCursor.moveToFirst()){
						
						DocumentosAbertos = xCursor.getInt(xCursor.getColumnIndex("Contagem"));
						
					}
					
					xCursor.close();
					
					xCursor = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Recibos Where EnviadoSQL<>'S'", null);
					if (xCursor.moveToFirst()){
						
						DocumentosAbertos += xCursor.getInt(xCursor.getColumnIndex("Contagem"));
					}
					 
					xCursor.close();
					
					// Unlike the other three tables, every MovEnc row is counted, with no
					// sent-flag filter.
					xCursor = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovEnc ", null);
					if (xCursor.moveToFirst()){
						
						DocumentosAbertos += xCursor.getInt(xCursor.getColumnIndex("Contagem"));
					}
					 
					xCursor.close();
					
					
					xCursor = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Concorrencia Where EnviadoECN<>'S'", null);
					if (xCursor.moveToFirst()){
						
						DocumentosAbertos += xCursor.getInt(xCursor.getColumnIndex("Contagem"));
					}
					
					xCursor.close();
					
					// Any pending row in any of the four tables yields true, and only all-zero
					// counts yield false. If a query throws, the inner catch leaves the initial
					// true in place and records the message.
					if (DocumentosAbertos > 0) {
						Terminado = true;
					}else{
						Terminado = false;
					}
					
				}catch(Exception ex){
					lastError = ex.getMessage();
				} 
				
				db.close();
			}
			catch (Exception ex) {
				
				ex.printStackTrace();
				lastError = ex.getMessage();
				// Failing to create or open the database also reports true, with the message in
				// lastError.
				Terminado = true;

			}
			
			
			return Terminado;
		}

		@Override
		protected void onPreExecute() {
			
		    dialog = ProgressDialog.show(ctx,"Aguarde por Favor!", "Verificando existencia de movimentos ", true); 
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			dialog.dismiss();
			
			if (thisInstance.onVerified != null){
				// The second argument is always false here; the third is empty unless an exception
				// was caught.
				thisInstance.onVerified.onVerified(result, false,lastError);
			}
			
			super.onPostExecute(result);
		}
		
		
	}
	
	
	
	
	public interface onVerifiedListener {
		void onVerified(boolean PodeFazerUpdate, boolean ExisteNovaVersao,String Error);
	}

}
