/*
 * Closes the locally stored open orders into order documents, then uploads the company database
 * and, when one exists, the inventory database to a server, and reports the outcome through a
 * listener. Start_Export runs EncerraTodasAsEncomendas in the background, and only a true result
 * makes its onPostExecute start EnviaDBEmpresaTOSrv. That task's success in turn starts
 * EnviaDBInventarioTOSrv or reports success directly. Each upload task copies the database to a
 * "_seg" file, decrypts the copy, streams it in chunks through AndroidImportService, then calls a
 * SOAP method whose "0" reply clears the local tables. The tasks share one ProgressDialog field,
 * and the SOAP helpers pass failures back through lastErrorMsg.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ExportaDados {

	/**
	 * Written only by the two SOAP helpers when they return false; the upload tasks copy it into
	 * their own lasterror right after the failing call.
	 */
	private String lastErrorMsg = "";
	private Context mctx;
	/**
	 * Shared by all three tasks; each onPreExecute replaces it with a new dialog, and since the
	 * tasks run one after another only the current task's dialog is in use.
	 */
	private ProgressDialog pgdial;
	/**
	 * Optional; every task checks for null before calling it, so an export without a listener
	 * still runs to its end.
	 */
	private onExportouListener onExportou = null;
	/**
	 * Lets the inner task classes reach the outer listener explicitly; it refers to the same
	 * object as ExportaDados.this.
	 */
	private ExportaDados thisInstance = this;

	public ExportaDados(Context ctx) {
		mctx = ctx;
	}
	
	public void setOnExportouListener (onExportouListener listener) {
		onExportou = listener;
	}
	
	/**
	 * Called on the UI thread from a task's onPostExecute, with ok false and the chunk or server
	 * error text, or ok true and an empty message. It is not called when closing the orders fails;
	 * that case shows an Alert instead.
	 */
	public interface onExportouListener {
		public void onExportou(boolean ok, String msg);
	}
	
	/**
	 * AsyncTask.execute must be called on the UI thread, and so must this method. Calling it twice
	 * starts two independent chains that overwrite the same dialog field.
	 */
	public void Start_Export() {
		EncerraTodasAsEncomendas tskEncAbertas = new EncerraTodasAsEncomendas();
		tskEncAbertas.execute();
	}
	
	/**
	 * Turns each client's pending order movements into a closed order document. It returns true
	 * only if every client was closed, and false if any client was skipped or an exception stopped
	 * the loop, with erro holding the last message.
	 */
	private class EncerraTodasAsEncomendas extends AsyncTask<Void, String, Boolean> {
		/**
		 * Holds only the latest failure: a later client's message overwrites an earlier one, so
		 * the Alert shows a single client's problem.
		 */
		String erro = "";
		
		@Override
		protected void onProgressUpdate(String... values) {
			// show() is repeated so the dialog is visible before the message changes to the
			// current client code.
			pgdial.show();
			pgdial.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			pgdial = new ProgressDialog(mctx);
			pgdial.setTitle("Encerrando Encomendas Abertas");
			pgdial.setMessage("");
			pgdial.setCancelable(false);
			pgdial.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ArrayList<String> ClientesPedidos = new ArrayList<String>(); 

			// Today's date is the default; when the check returns boolResult false, its strResult
			// is used instead as the date and delivery date of every document built below.
			String lastEncDt = Funcoes.string_getCurrentDateAMD();
			RetDiversos rd = FuncoesWEuroGest.VerificaUltimaDataEncomenda(mctx, lastEncDt, MainMod.Config_TipoENC);
			if (rd.boolResult == false) {
				lastEncDt = rd.strResult;
			}			

			DB_Empresa dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				dbEmp.open();

				//--- saber a lista de clientes que tem encomendas por encerrar
				Cursor csPedidos = null;
				String sql = "";
				
				// Takes distinct clients from all movements regardless of origin. The per-client
				// query below filters by Proveniencia, so a client without order movements gets a
				// document with no lines, which still goes through the IVA check and closing.
				sql = "Select Distinct Cliente from Movimentos Order By Data";
				csPedidos = dbEmp.Database().rawQuery("" + sql, null);
				if (csPedidos != null) {
					while (csPedidos.moveToNext()) {
						ClientesPedidos.add(FuncoesDB.cs(csPedidos, "Cliente"));
					}
					csPedidos.close();
				}
				
				//--- um cliente com erro nao impede o encerramento dos restantes
				boolean todasEncerradas = true;
				for (String cliCod : ClientesPedidos) {
					
					publishProgress("Cliente (" + cliCod + ")");
					
					// The order movement type is loaded again for each client, so each Doc
					// receives its own instance.
					CTabTipoMov TipoMoveENC = new CTabTipoMov();
					TipoMoveENC.LoadDB(dbEmp, MainMod.Config_TipoENC);
					
					CTabClientes cli = new CTabClientes();
					cli.LoadDB(mctx, cliCod);
					Doc docENC =  new Doc(TipoMoveENC, lastEncDt, cli);
					
					// Clears this client's order lines and tax rows that have no document number
					// yet, before the lines are rebuilt from Movimentos.
					dbEmp.Database().execSQL("Delete from MovEncLin Where Terceiro=? and length(ifnull(Numero,''))=0 and Clifor='C' ", new Object[]{cli.Codigo});
					dbEmp.Database().execSQL("Delete from ImpostosMovProduto Where Terceiro=? and length(ifnull(Numero,''))=0 and Clifor='C' ", new Object[]{cli.Codigo});
					
					// Proveniencia is concatenated in as a numeric constant; only the client code
					// is bound as a parameter.
					sql =  "Select * from Movimentos " +
							"Where " +
							"Movimentos.Proveniencia=" + String.valueOf(MainMod.Proveniencia_Encomendas) + 
							"  and Movimentos.Cliente=? ";
					ArrayList<String> sParams = new ArrayList<String>();
					sParams.add(cli.Codigo);
		
					Cursor csMov = dbEmp.Database().rawQuery("" + sql, Funcoes.stringarray_ArrayList2Array(sParams));
					if (csMov != null) {
						// Each movement row becomes one document line. LoadValoresProduto fills
						// product defaults first, then the stored quantity, price, discounts,
						// promotion and note override them. ActValoresLinha runs after all setters
						// so that it sees the final values.
						while (csMov.moveToNext()) {
							CTabProdutos p = new CTabProdutos();
							p.LoadDB(mctx, FuncoesDB.cs(csMov, "Produto"));
							
							DocLinha docL = new DocLinha();
							docL.setProduto(p);
							docL.LoadValoresProduto(mctx, cli, lastEncDt, TipoMoveENC.Codigo);
							docL.setQuantNormal(FuncoesDB.cd(csMov, "Quantidade"), false);
							docL.setPreco(FuncoesDB.cd(csMov, "Preco"), false);
							docL.setIvaTab_Cod(p.TabIva);
							docL.setDescPer1(FuncoesDB.cd(csMov, "Desconto1"), false);
							docL.setDescPer2(FuncoesDB.cd(csMov, "Desconto2"), false);
							docL.setDescPer3(FuncoesDB.cd(csMov, "Desconto3"), false);
							docL.setPromocao(FuncoesDB.cs(csMov, "Promocao"));
							docL.setObsLinha(FuncoesDB.cs(csMov, "Obs"));
							docL.setUnidade(p.Unidade);
							// The stored Preco serves both as the line price and the applied
							// price.
							docL.setPrecoAplicado(FuncoesDB.cd(csMov, "Preco"), false);
							docL.setVendedor(MainMod.Vendedor);
							docL.ActValoresLinha();
							
							// A -1 result aborts the whole task, not just this client. The cursor
							// is closed, the thrown exception reaches the outer catch, which
							// returns false, and later clients are not processed. Earlier clients
							// stay closed, because their movements were already deleted.
							long res = docENC.AddLinhaToDoc(mctx, "E", docL, false);
							if (res == -1) {
								erro = "Cliente:" + cli.Codigo + " - " + cli.Descricao + "\n" + docENC.LastErrorMsg;
								csMov.close();
								throw new Exception(erro);
							}
						}
						csMov.close();
					}

					//--- DocENC: Load de cursor de Iva e calculos de totais
					boolean ivaIse = false;
					// Called before getResIva is read, so the IVA groups are taken from the
					// document as loaded here.
					docENC.LoadDoc0(dbEmp);
					for (DocIva ivaDOC : docENC.getResIva()) {
						CTabIva tabIva = new CTabIva();
						if (tabIva.LoadDB(mctx, ivaDOC.Codigo)) {
							//essa tab iva tem motivo ise
							if (tabIva.MotivoIseIva.trim().length() > 0) {
								if (ivaDOC.Taxa == 0) {
									//adiciona o motivo ise ao docIva
									ivaDOC.MotivoIse = tabIva.MotivoIseIva;
								}
							}
						}	
						
						if (ivaIse == false) {
							if ((ivaDOC.Codigo.trim().length() > 0) && (ivaDOC.MotivoIse.trim().length() == 0)) {
								if (ivaDOC.Taxa == 0) {
									ivaIse = true;
								}
							}
						}
					}
					
					
					//verifica se algum iva isento ficou sem motivo de isenção
					if (ivaIse) {
						//actualiza o ultimo erro e passa ao cliente seguinte
						erro = "Cliente:" + docENC.getCliente().Codigo + " - " + docENC.getCliente().Descricao + "\n" + 
								"Tem encomendas com produtos lançados que tem isenção de IVA.\n" +
								"Isto requer intervenção do utilizador para selecionar os motivos de isenção.\n" +
								"Por favor encerre as encomendas manualmente antes de enviar para o servidor."; 
						todasEncerradas = false;
						continue;
					}
					
					//---- Encerramento da encomenda
					docENC.setEnc_DataEntrega(lastEncDt);
					docENC.setData(lastEncDt);
					
					//---- primeiro valida e depois encerra ele mesmo a encomenda
					FuncoesWEuroGest_Val_Msg_RET res = FuncoesWEuroGest.ValidaSeriesTabTipoMov(mctx, docENC.getTipoMov().Codigo, lastEncDt, false);
					if (res.blnRet == false) {
						erro = res.Msg;
						todasEncerradas = false;
						continue;
					} else {
						//--- Fecha docENC
						docENC.FechaDocDirecto(mctx, dbEmp);

						//--- Depois de passar as encomendas para o doc, apagar os movimentos importados da base de dados local 
						dbEmp.Database().execSQL("Delete from Movimentos Where Cliente=? and Proveniencia=" + String.valueOf(MainMod.Proveniencia_Encomendas), new Object[]{docENC.getCliente().Codigo});
					}
				}
				
				// True only if no client was skipped by the IVA check or the series check.
				return todasEncerradas;
			} catch (Exception e) {
				// getMessage can be null, so the exception's toString is used as the fallback
				// text.
				erro = (e.getMessage() != null) ? e.getMessage() : e.toString();
				return false;
			} finally {
				// Runs on every path, including the returns inside the try, so the company
				// database is closed whenever it is still open.
				if (dbEmp.Database().isOpen()) {
					dbEmp.close();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On false the chain stops here: nothing is uploaded and the listener is not called;
			// the user only sees erro in an Alert.
			pgdial.dismiss();
			
			if (result) {
				EnviaDBEmpresaTOSrv tskEnviaDbSrv = new EnviaDBEmpresaTOSrv();
				tskEnviaDbSrv.execute(MainMod.DB_EmpresaName);
			} else {
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Atenção!", erro, "OK");
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Asks the server, through a SOAP 1.1 call in .NET style, to import the uploaded company file
	 * db_filename. A reply of exactly "0" means success: the local movement, order, tax, visit and
	 * competition tables are emptied, receipts are marked as sent, product ParaCriar flags are
	 * reset and Config.UltimaExportacao is stamped. Any other reply or an exception returns false
	 * with lastErrorMsg set. It makes a blocking HTTP call, so it runs inside doInBackground.
	 */
	private boolean DeviceToWebService(String db_filename, String WebServiceUrl, String VendNumber, String SQL_Server, String SQLDatabase,
			String SQLLogin, String SQLPwd, int DiasHistObjectivos,
			String WS_LicSQL,String WS_LicLogin, String WS_LicPwd)
	{
	    //Prepare the SOAP container
		final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WEncoMovel_DeviceToSQL";
		final String METHOD_NAME = "WEncoMovel_DeviceToSQL";
		final String NAMESPACE = "http://tempuri.org/";

	    SoapObject soapReq = new SoapObject(NAMESPACE, METHOD_NAME);
	    PropertyInfo propMyInfo;

	    // Each parameter is a separate PropertyInfo; the names must match the parameter names of
	    // the server method.
	    propMyInfo=new PropertyInfo();
        propMyInfo.setName("pp");
        propMyInfo.setValue("PP_KEY_PLACEHOLDER");
        soapReq.addProperty(propMyInfo);

	    propMyInfo=new PropertyInfo();
        propMyInfo.setName("Vendedor");
        propMyInfo.setValue(VendNumber);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("s");
        propMyInfo.setValue(SQL_Server);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("db");
        propMyInfo.setValue(SQLDatabase);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("u");
        propMyInfo.setValue(SQLLogin);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("p");
        propMyInfo.setValue(SQLPwd);
        soapReq.addProperty(propMyInfo);

		propMyInfo=new PropertyInfo();
		propMyInfo.setName("DiasHistObjectivos");
		propMyInfo.setValue(DiasHistObjectivos);
		soapReq.addProperty(propMyInfo);

	    propMyInfo=new PropertyInfo();
        propMyInfo.setName("db_filename");
        propMyInfo.setValue(db_filename );
        soapReq.addProperty(propMyInfo);
        
      
        //-- Licencas WS:
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("licSrv");
        propMyInfo.setValue(WS_LicSQL);
        soapReq.addProperty(propMyInfo);

        propMyInfo=new PropertyInfo();
        propMyInfo.setName("licUid");
        propMyInfo.setValue(WS_LicLogin);
        soapReq.addProperty(propMyInfo);

        propMyInfo=new PropertyInfo();
        propMyInfo.setName("licPwd");
        propMyInfo.setValue(WS_LicPwd);
        soapReq.addProperty(propMyInfo);
        
        /////---- Assembly Key
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("assembly");
        
        String mtext = new String(MainMod.AssemblyKeyP);
        propMyInfo.setValue(mtext);
        
        soapReq.addProperty(propMyInfo);

        SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet=true makes ksoap2 write parameters in the namespace-qualified form a .NET service
        // expects.
        soapEnvelope.dotNet=true;
        soapEnvelope.setOutputSoapObject(soapReq);

        // An Integer.MAX_VALUE millisecond timeout, so the call waits as long as the server import
        // takes.
        HttpTransportSE transport = new HttpTransportSE(WebServiceUrl,Integer.MAX_VALUE);
            
        try
        {
    	   // Registering MarshalBase64 lets byte array values in the envelope be serialized as
    	   // base64.
    	   final MarshalBase64 marshal = new MarshalBase64();
    	   marshal.register(soapEnvelope);
           
           transport.call(SOAP_ACTION, soapEnvelope);
           
           String res = "";
           res = soapEnvelope.getResponse().toString();
           
           if (res.equals("0")) {
	           //Apaga todas as movimentacoes depois de enviado para o servidor
	           //Se existe dbEmp aberta fecha-a
	           if (MainMod.dbEmp_IsOpen()) {
	        	   MainMod.dbEmp.close();
	           }
									           
	           //Depois de enviado ao servidor limpa a db local
	           DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
	           db.open();
	           db.Database().execSQL("Delete from movimentos ");
	           db.Database().execSQL("Delete from MovEnc ");
	           db.Database().execSQL("Delete from MovEncLin ");
	           db.Database().execSQL("Delete from ImpostosMovProduto ");
	           db.Database().execSQL("Delete from ImpostosMovTerceiro ");
	           db.Database().execSQL("Delete from visitas ");
	           db.Database().execSQL("Delete from concorrencia ");
	           
	           // Receipts are flagged rather than deleted, so they stay on the device.
	           db.Database().execSQL("Update Recibos Set EnviadoSQL='S'");
             db.Database().execSQL("Update produtos set paracriar=0");
	           
	           //Actualiza a data da ultima exportacao
	           String sDT = Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime(); 
	           ContentValues cv = new ContentValues();
	           cv.put("UltimaExportacao", sDT);
	           // Stamps every Config row with NumRegisto>0; the value is the date, a space, then
	           // the time.
	           db.Update("Config", cv, "NumRegisto>0" , new String[]{});
	           db.close();
	           
	           return true;
           } else {
        	   lastErrorMsg = "Ocorreu um erro no servidor.\n" + res;
        	   return false;
           }
        }
        catch(Exception e)
        {
               lastErrorMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        return false;
	}

	/**
	 * Same protocol as DeviceToWebService but for the inventory file, without the
	 * DiasHistObjectivos and assembly parameters; a "0" reply empties only produtosinventario.
	 */
	private boolean DeviceToWebService_Inventario(String db_filename, String WebServiceUrl, String VendNumber, String SQL_Server, String SQLDatabase,
			String SQLLogin, String SQLPwd,
			String WS_LicSQL,String WS_LicLogin, String WS_LicPwd)
	{
	    //Prepare the SOAP container
		final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WEncoMovelInv_DeviceToSQL";
		final String METHOD_NAME = "WEncoMovelInv_DeviceToSQL";
		final String NAMESPACE = "http://tempuri.org/";
	    SoapObject soapReq = new SoapObject(NAMESPACE, METHOD_NAME);
	    PropertyInfo propMyInfo;

	    propMyInfo=new PropertyInfo();
        propMyInfo.setName("pp");
        propMyInfo.setValue("PP_KEY_PLACEHOLDER");
        soapReq.addProperty(propMyInfo);

	    propMyInfo=new PropertyInfo();
        propMyInfo.setName("Vendedor");
        propMyInfo.setValue(VendNumber);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("s");
        propMyInfo.setValue(SQL_Server);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("db");
        propMyInfo.setValue(SQLDatabase);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("u");
        propMyInfo.setValue(SQLLogin);
        soapReq.addProperty(propMyInfo);
      
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("p");
        propMyInfo.setValue(SQLPwd);
        soapReq.addProperty(propMyInfo);
      
	    propMyInfo=new PropertyInfo();
        propMyInfo.setName("db_filename");
        propMyInfo.setValue(db_filename );
        soapReq.addProperty(propMyInfo);
        
      
        //-- Licencas WS:
        propMyInfo=new PropertyInfo();
        propMyInfo.setName("licSrv");
        propMyInfo.setValue(WS_LicSQL);
        soapReq.addProperty(propMyInfo);

        propMyInfo=new PropertyInfo();
        propMyInfo.setName("licUid");
        propMyInfo.setValue(WS_LicLogin);
        soapReq.addProperty(propMyInfo);

        propMyInfo=new PropertyInfo();
        propMyInfo.setName("licPwd");
        propMyInfo.setValue(WS_LicPwd);
        soapReq.addProperty(propMyInfo);

        SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet=true;
        soapEnvelope.setOutputSoapObject(soapReq);

        HttpTransportSE transport = new HttpTransportSE(WebServiceUrl,Integer.MAX_VALUE);
            
        try
        {
    	   final MarshalBase64 marshal = new MarshalBase64();
    	   marshal.register(soapEnvelope);
           
           transport.call(SOAP_ACTION, soapEnvelope);
           
           String res = "";
           res = soapEnvelope.getResponse().toString();
           
           if (res.equals("0")) {
	           //Apaga todos os produtos inventariados depois de enviado para o servidor
	           //Se existe dbInv aberta fecha-a
	           if (MainMod.dbInv_IsOpen()) {
	        	   MainMod.dbInv.close();
	           }
									           
	           //Depois de enviado ao servidor limpa a db local de inventario
	           DB_Inventario dbinv = new DB_Inventario(mctx, MainMod.DB_EmpresaNameInv);
	           dbinv.open();
	           dbinv.Database().execSQL("Delete from produtosinventario ");
	           dbinv.close();
	           
	           return true;
           } else {
        	   lastErrorMsg = "Ocorreu um erro no servidor.\n" + res;
        	   return false;
           }
        }
        catch(Exception e)
        {
               lastErrorMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        return false;
	}
	
	/**
	 * Uploads the company database. It makes sure ParaCriar exists, closes the shared connection,
	 * copies and decrypts the file to "_seg", streams it chunk by chunk and, if the last chunk
	 * reply is one character long, calls DeviceToWebService. lasterror carries the outcome to
	 * onPostExecute; the returned file name is not read there.
	 */
	private class EnviaDBEmpresaTOSrv extends AsyncTask<String, String, String> {
		String lasterror = "";
		
		@Override
		protected void onPreExecute() {
			pgdial = new ProgressDialog(mctx);
			pgdial.setTitle("Exportando Dados");
			pgdial.setMessage("");
			pgdial.setCancelable(false);
			pgdial.show();
			
			super.onPreExecute();
		}
		
		protected String doInBackground(String... btf) {
			publishProgress("Preparando dados de encomendas!");

			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				db.open();

				//garante que o campo ParaCriar existe e esta preenchido na tabela de produtos
				try {
					// Alter Table throws when the column already exists, and the empty catch makes
					// this harmless. The update then turns nulls into 0.
					db.ExecSQL("Alter Table Produtos Add ParaCriar Integer null");
				} catch (Exception e) {
				}
				try {
					db.ExecSQL("Update Produtos Set ParaCriar=0 Where ParaCriar Is Null");
				} catch (Exception e) {
				}
			} catch (Exception e) {
				Log.e("", e.getMessage());
			} finally {
				db.close();
			}
			
			
			//Se existe dbEmp aberta fecha-a
			if (MainMod.dbEmp_IsOpen()) {
				MainMod.dbEmp.close();
			}
			
			//Copia a base de dados para o ficheiro _seg
			String Filename_orig = MainMod.DB_EmpresaName;
			// The copy is made from the file on disk, which is why the shared connection is closed
			// first. decryptDB is given the "_seg" name, so it works on the copy.
			String FilenameP_dest = "//data/data/" +  mctx.getPackageName() + "/databases/" + Filename_orig;  String FilenamePSEG_dest = FilenameP_dest + "_seg";
			Funcoes.CopyFile(mctx, FilenameP_dest, FilenamePSEG_dest);
			//desencripta a copia
			FuncoesDB.decryptDB(mctx, Filename_orig + "_seg", MainMod.Device_ID);
			
			//temp filename
			String temp_filename = "";
		    try {
		        File f;
		        // createTempFile is used only to get a unique name; the file is deleted at once.
		        // If it fails, the upload name ends with "_" and nothing after it.
		        f = File.createTempFile("WEM", null);
		        temp_filename = f.getName();
		        f.delete();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    //kill previous export...
		    String filenameExportP = MainMod.DB_EmpresaName + "_" + MainMod.Vendedor + "_" +temp_filename;
		    AndroidImportService.KillFile(filenameExportP);
		    
		    try {
		    	File source = new File("//data/data/" +  mctx.getPackageName() + "/databases/" + Filename_orig + "_seg");
		    	byte[] video = null; 
		    	// The buffer is one chunk in size, or the whole file when the file is smaller.
		    	if (source.length() > MainMod.FileGet_ChunkSize) {
		    		video = new byte[MainMod.FileGet_ChunkSize];
		    	} else {
		    		video = new byte[(int)source.length()];
		    	}
		    	long fileSize = source.length();

		    	FileInputStream in = new FileInputStream(source);
		    	try {

		    	int count = 0;
		    	int offset = 0;
		    	String ChunkRes = "";
		    	// Each read fills at most one buffer. offset is the file position where the chunk
		    	// starts and count is how many buffer bytes are valid, so a shorter last chunk
		    	// sends only count bytes. A reply longer than one character counts as an error and
		    	// stops the loop.
		    	while ((count = in.read(video)) != -1) {
		    		// The division is done on longs before the cast: 150 of 400 bytes gives
		    		// 15000/400 = 37, shown as "37.0%".
		    		double iguess = (double)(in.getChannel().position() * 100 / fileSize);
		    		publishProgress("Enviando ("  + iguess + "%)");
		    		ChunkRes = AndroidImportService.SendFileChuk(filenameExportP, offset, count, video);
		    		lasterror = ChunkRes;
		    		offset = offset + count;
		    		if (ChunkRes.trim().length() > 1) {
		    			break;
		    		}
		    	}
		    	} finally {
		    		in.close();
		    	}
		    } catch (Exception e) {
		    	lasterror = e.getMessage();
		    }
		    	    	           
		    // Only a one-character reply to the last chunk leads to the import call; if that call
		    // fails, lastErrorMsg replaces lasterror.
		    if (lasterror.trim().length() == 1) {
		    	//SUCESSO
		    	if (!DeviceToWebService (filenameExportP, MainMod.ServerAddress, MainMod.Vendedor, MainMod.SQLServer, MainMod.SQLDatabase,
		    			MainMod.SQLLogin, MainMod.SQLPassword,MainMod.DiasHistObjectivos,
		    			MainMod.WS_LicSQL, MainMod.WS_LicLogin, MainMod.WS_LicPwd)) {
		    		lasterror = lastErrorMsg;
		    	}
		    }	        
		    return filenameExportP;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			pgdial.show();
			pgdial.setMessage(values[0]);
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			pgdial.dismiss();
			// A message longer than one character means failure. Otherwise the inventory upload
			// follows when its database file exists, and the listener gets success here only when
			// there is no inventory file to send.
			if (lasterror.trim().length() > 1) {
				if (thisInstance.onExportou != null) {
					thisInstance.onExportou.onExportou(false, lasterror);
				}
			} else {
	
				//Envia a base de dados de inventarios
				//para o servidor (so se existir a base de inventarios)
				if ((new File ("//data/data/" +  mctx.getPackageName() + "/databases/" + MainMod.DB_EmpresaNameInv)).exists()) {
					EnviaDBInventarioTOSrv tskEnviaInvTOSQL = new EnviaDBInventarioTOSrv();
					tskEnviaInvTOSQL.execute(MainMod.DB_EmpresaNameInv);
				} else {
					if (thisInstance.onExportou != null) {
						thisInstance.onExportou.onExportou(true, "");
					}
				}
			}
		}
	}

	/**
	 * Inventory counterpart of EnviaDBEmpresaTOSrv. It is always the last step, so its
	 * onPostExecute reports to the listener whether the result is success or failure.
	 */
	private class EnviaDBInventarioTOSrv extends AsyncTask<String, String, Void> {
		String lasterror = "";
		
		@Override
		protected void onPreExecute() {
			pgdial = new ProgressDialog(mctx);
			pgdial.setTitle("Exportando Dados");
			pgdial.setMessage("");
			pgdial.setCancelable(false);
			pgdial.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			publishProgress("Preparando dados de inventário!");

			String dbName = MainMod.DB_EmpresaNameInv;

			if (MainMod.dbInv_IsOpen()) {
				MainMod.dbInv.close();
			}

			//Copia a base de dados de inventario para o ficheiro _seg
			String FilenameP_dest = "//data/data/" +  mctx.getPackageName() + "/databases/" + dbName; 
			String FilenamePSEG_dest = FilenameP_dest + "_seg";
			File fCheck = new File(FilenameP_dest);
			// An early return leaves lasterror empty, which onPostExecute reports as success.
			if (fCheck.exists() == false) return null;
			
			Funcoes.CopyFile(mctx, FilenameP_dest, FilenamePSEG_dest);
			//desencripta a copia
			FuncoesDB.decryptDB(mctx, dbName + "_seg", MainMod.Device_ID);
			
			//temp filename
			String temp_filename = "";
		    try {
		        File f;
		        f = File.createTempFile("WEM", null);
		        temp_filename = f.getName();
		        f.delete();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    //kill previous export...
		    String filenameExportP = MainMod.DB_EmpresaNameInv + "_" + MainMod.Vendedor + "_" +temp_filename;
		    AndroidImportService.KillFile(filenameExportP);
		    
		    try {
		    	File source = new File("//data/data/" +  mctx.getPackageName() + "/databases/" + dbName + "_seg");
		    	byte[] video = null; 
		    	if (source.length() > MainMod.FileGet_ChunkSize) {
		    		video = new byte[MainMod.FileGet_ChunkSize];
		    	} else {
		    		video = new byte[(int)source.length()];
		    	}
		    	long fileSize = source.length();

		    	FileInputStream in = new FileInputStream(source);
		    	try {

		    	int count = 0;
		    	int offset = 0;
		    	String ChunkRes = "";
		    	while ((count = in.read(video)) != -1) {
		    		double iguess = (double)(in.getChannel().position() * 100 / fileSize);
		    		publishProgress("Enviando ("  + iguess + "%)");
		    		ChunkRes = AndroidImportService.SendFileChuk(filenameExportP, offset, count, video);
		    		lasterror = ChunkRes;
		    		offset = offset + count;
		    		if (ChunkRes.trim().length() > 1) {
		    			break;
		    		}
		    	}
		    	} finally {
		    		in.close();
		    	}
		    } catch (Exception e) {
		    	lasterror = e.getMessage();
		    }
		    
		    // Same rule as the company upload: a one-character reply to the last chunk triggers
		    // the inventory import call.
		    if (lasterror.trim().length() == 1) {
		    		    	
		    	//SUCESSO
		    	if (!DeviceToWebService_Inventario (filenameExportP, MainMod.ServerAddress, MainMod.Vendedor, MainMod.SQLServer, MainMod.SQLDatabase,
		    			MainMod.SQLLogin, MainMod.SQLPassword,
		    			MainMod.WS_LicSQL, MainMod.WS_LicLogin, MainMod.WS_LicPwd)) {
		    		lasterror = lastErrorMsg;
		    	}
		    	
		    }

			// The outcome travels in lasterror, not in the return value.
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			pgdial.show();
			pgdial.setMessage(values[0]);
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			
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
	}
}
