/*
 * Edits one row of the local Configura table, plus the printer model, printer address and screen
 * size kept through SaveSettings. GetBaseIntent packs a mode ("N" for new, "A" for alter) and a
 * record number, and onCreate reads them back after binding the widgets. LoadDados then fills the
 * form from stored settings and either placeholders or the selected row. A QR scan through
 * frmScanner can fill the server and login fields in onActivityResult. The Gravar menu item runs
 * SaveDados, which validates the form, rejects a duplicate server/database/vendedor, makes the
 * saved row the only active one inside a transaction, stores the printer settings and closes with
 * RESULT_OK.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmConfig extends Activity {
	private EditText txtServerAddress, txtSQLServer, txtSQLLogin, 
						txtSQLPassword, txtSQLDatabase, txtLic_SQL, txtLic_Login, txtLic_Pwd,
						txtBlueAddr,txtUnidadesEncomenda, txtVendedor, txtCodigoECNVendedor;
	private ImageButton butQRConfig;
	private CheckBox chkPesqProTresNiveis;
	private Inteiro eintDiasHistObjectivos;
	private Esel eselImportaDadosECN, eselImprimePrecoDescontoEncomenda, eselImprimeTotaisEncomenda, eselModeloImpressora,
				eselScreenSize,eselRecScanner;
	private Button butPrintersDialog;
	/**
	 * The id of the single options-menu item, compared in onOptionsItemSelected.
	 */
	private static int mnuGravar= Menu.FIRST;		
	/**
	 * Stays empty when no mode extra arrives. In that case LoadDados reads row m_numreg, and
	 * SaveDados runs its updates but neither inserts nor updates the row.
	 */
	private String m_modo="";
	private int m_numreg=0;
	private boolean bigscr;
	private Context mctx;

	/*Modo N- Novo
	 * Modo A- Alterar */
	//Método estático que devolve um intent totalmente preenchido
	public static Intent GetBaseIntent(Context ctx, String modo, int numreg) {
		Intent i = new Intent(ctx, frmConfig.class);
		Bundle b = new Bundle();
		b.putString("modo", modo.toUpperCase());
		b.putInt("numreg",numreg);
		i.putExtras(b);
		return i;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bigscr=Funcoes.IsBigDisplay(this);
        mctx=this;
        if (bigscr) setContentView(R.layout.frmconfig_tab);
        else setContentView(R.layout.frmconfig);
        
        //inicializar botoes
        this.butQRConfig=(ImageButton) findViewById(R.id.butQRConfig);
        this.butQRConfig.setOnClickListener(new View.OnClickListener() {		
		
    		@Override
    		public void onClick(View v) {
    			Intent intent = frmScanner.GetBaseIntent(mctx,"Scan");
    			// The request code is matched in onActivityResult to tell the scan result apart
    			// from other results.
    			startActivityForResult(intent,MainMod.FRMSCANNER);
    		}
        });
        
        this.txtServerAddress=(EditText) findViewById(R.id.conf_txtServerAddress);
        this.txtSQLServer=(EditText) findViewById(R.id.conf_txtSQLServer);
        this.txtSQLLogin=(EditText) findViewById(R.id.conf_txtSQLLogin);
        this.txtSQLPassword=(EditText) findViewById(R.id.conf_txtSQLPassword);
        this.txtSQLDatabase=(EditText) findViewById(R.id.conf_txtSQLDatabase);
        this.txtVendedor=(EditText) findViewById(R.id.conf_txtVendedor);
        this.txtCodigoECNVendedor=(EditText) findViewById(R.id.conf_txtCodigoECNVendedor);
        this.eselImportaDadosECN=(Esel) findViewById(R.id.conf_eselImportaDadosECN);
        this.eselImprimePrecoDescontoEncomenda=(Esel) findViewById(R.id.conf_eselImprimePrecoDescontoEncomenda);
        this.eselImprimeTotaisEncomenda=(Esel) findViewById(R.id.conf_eselImprimeTotaisEncomenda);
        this.eselRecScanner=(Esel) findViewById(R.id.conf_eselRecScanner);
        this.txtUnidadesEncomenda=(EditText) findViewById(R.id.conf_txtUnidadesEncomenda);
        this.eintDiasHistObjectivos=(Inteiro) findViewById(R.id.conf_eintDiasHistObjectivos);
        this.eselModeloImpressora=(Esel) findViewById(R.id.conf_eselModeloImpressora);
        eselImportaDadosECN.SetLista(MainMod.Lista_NaoSim);
        eselImprimePrecoDescontoEncomenda.SetLista(MainMod.Lista_NaoSim);
        eselRecScanner.SetLista(MainMod.Lista_NaoSim);
        eselImprimeTotaisEncomenda.SetLista(MainMod.Lista_NaoSim);
        
        //Eliminar o documento pdf da lista de modelos
        eselModeloImpressora.SetLista(BluetoothPrinter.ListaModeloImpressora.replace("2:Documento PDF;", ""));
        // Limits the days-of-history field to the range 0 to 45.
        eintDiasHistObjectivos.setMinimo(0);
        eintDiasHistObjectivos.setMaximo(45);
        this.txtLic_SQL=(EditText) findViewById(R.id.conf_txtLic_SQL);
        this.txtLic_Login=(EditText) findViewById(R.id.conf_txtLic_Login);
        this.txtLic_Pwd=(EditText) findViewById(R.id.conf_txtLic_Pwd);
        this.txtBlueAddr=(EditText) findViewById(R.id.conf_txtBlueAddr);
         this.butPrintersDialog=(Button) findViewById(R.id.butPrintersDialog);
        this.eselScreenSize=(Esel) findViewById(R.id.conf_eselScreenSize);
        this.eselScreenSize.SetLista(MainMod.Lista_ScreenSize);
        // A provisional key; LoadDados replaces it with the stored screen setting, which also
        // defaults to "-1".
        eselScreenSize.SetChave("-1");
        
        this.chkPesqProTresNiveis=(CheckBox) findViewById(R.id.conf_chkPesqProTresNiveis);
        Bundle extras=getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("modo")) {
				m_modo=extras.getString("modo");
				m_modo=m_modo.toUpperCase();
			}
			if (extras.containsKey("numreg"))             
            	m_numreg=extras.getInt("numreg");
		}

		butPrintersDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chosen device is written only into the text field; it is stored only when
				// SaveDados succeeds.
				final PrintersDialog pd = new PrintersDialog(mctx, txtBlueAddr.getText().toString());
				pd.setTitle("Dispositivos disponíveis:");
				pd.setCancelable(true);
				pd.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener() {
					@Override
					public void OnPrintersDialog(Boolean ok, String dispositivo) {
						if (ok) txtBlueAddr.setText(dispositivo);
					}
				});
				pd.show();
			}
		});


        LoadDados();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
	    // A cancelled or failed scan leaves every field unchanged.
	    if (resultCode == RESULT_OK) {
	        try {
	           if (requestCode==MainMod.FRMSCANNER) {
	        	   String contents = intent.getExtras().getString("barcode");
	        	   // The decoder is built with a fixed tag, and Init parses the scanned text;
	        	   // values are then fetched by key.
	        	   QRCodeConfig qrcode=new QRCodeConfig("WEuroGest");	        	   
	        	   qrcode.Init(contents);
	        	   try {
			            this.txtServerAddress.setText("http://"+qrcode.getValue("WS_Address")+":"+
			            							qrcode.getValue("WS_Port")+"/AndroidImportService");
			            this.txtSQLServer.setText(qrcode.getValue("WS_SQLServer"));
			            this.txtSQLLogin.setText(qrcode.getValue("WS_SQLLogin"));
			            this.txtSQLPassword.setText(qrcode.getValue("WS_SQLPassword"));
			            this.txtSQLDatabase.setText(qrcode.getValue("WS_SQLDB"));
			            this.txtLic_SQL.setText(qrcode.getValue("WS_SQLServerLIC"));
			            this.txtLic_Login.setText(qrcode.getValue("WS_SQLLoginLIC"));
			            this.txtLic_Pwd.setText(qrcode.getValue("WS_SQLPasswordLIC"));
	        	   }
	        	   catch (Exception err) {
	        		   Toast.makeText(this.mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();
	        	   }
	           }
	        } catch (Exception e) {
	            // Catches failures outside the QR parsing, such as an intent with no extras, and
	            // logs them.
	            Log.e("Scan", e.getMessage(), e);
	        }
	    }		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem mnu=menu.add(Menu.NONE, mnuGravar, 1,"Gravar");
		if (bigscr) mnu.setIcon(R.drawable.save_as_64);
		else mnu.setIcon(R.drawable.save_as_48);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId()==mnuGravar) {
    		//guardar
			if (SaveDados()) {
		    	setResult(RESULT_OK);
		    	finish();
			}
    	}
        return super.onOptionsItemSelected(item);
    }
    
   /**
    * The printer and screen settings come from SaveSettings in every mode, before the mode is
    * checked. Every exception is swallowed, so a database that fails to open leaves the remaining
    * fields at their blank or placeholder values.
    */
   private void LoadDados() {
		DB_Config db=new DB_Config(mctx, MainMod.DB_ConfigName);
		try {
			db.open();

			// Configuração da Impressora, guardada com SaveSettings
			this.eselModeloImpressora.SetChave(SaveSettings.getStringSetting(mctx, "model", "0"));
			try {
				this.txtBlueAddr.setText(SaveSettings.getStringSetting(mctx, "zprinter", ""));
			} catch (Exception e) {}

			try {
				this.eselScreenSize.SetChave(SaveSettings.getStringSetting(mctx, "screen", "-1"));
			} catch (Exception e) {}
       	
			// New records get template values for the user to edit. Any other mode, including an
			// empty one, loads row m_numreg.
			if (m_modo.equals("N")) {
               	this.txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
        		this.txtSQLDatabase.setText("EuroGestXXXX");
			}
			else {		
				Cursor cursor=db.Database().rawQuery("Select * from Configura Where NumRegisto=?",new String[]{String.valueOf(m_numreg)});
				// If no row matches m_numreg, the form keeps its empty defaults.
				if (cursor.moveToFirst()) {			   		                	                    		
					this.txtServerAddress.setText(cursor.getString(cursor.getColumnIndex("ServerAddress")));
					this.txtSQLServer.setText(cursor.getString(cursor.getColumnIndex("SQLServer")));
					this.txtSQLLogin.setText(cursor.getString(cursor.getColumnIndex("SQLLogin")));
					this.txtSQLPassword.setText(cursor.getString(cursor.getColumnIndex("SQLPassword")));
					this.txtSQLDatabase.setText(cursor.getString(cursor.getColumnIndex("SQLDatabase")));
					this.txtVendedor.setText(cursor.getString(cursor.getColumnIndex("Vendedor")));
					this.txtCodigoECNVendedor.setText(cursor.getString(cursor.getColumnIndex("CodigoECNVendedor")));
					
					// Esel keys are strings, so the integer columns are converted; a stored 1
					// becomes the key "1".
					this.eselImportaDadosECN.SetChave(String.valueOf(cursor.getInt(cursor.getColumnIndex("ImportaDadosECN"))));
					this.eselImprimePrecoDescontoEncomenda.SetChave(String.valueOf(cursor.getInt(cursor.getColumnIndex("ImprimePrecoDescontoEncomenda"))));
					this.eselImprimeTotaisEncomenda.SetChave(String.valueOf(cursor.getInt(cursor.getColumnIndex("ImprimeTotaisEncomenda"))));
					this.eselRecScanner.SetChave(String.valueOf(cursor.getInt(cursor.getColumnIndex("RecScanner"))));
					
					this.txtUnidadesEncomenda.setText(cursor.getString(cursor.getColumnIndex("UnidadesEncomendas")));
					this.eintDiasHistObjectivos.setValor(cursor.getInt(cursor.getColumnIndex("DiasHistObjectivos")));

					this.txtLic_SQL.setText(cursor.getString(cursor.getColumnIndex("Lic_SQL")));
					this.txtLic_Login.setText(cursor.getString(cursor.getColumnIndex("Lic_Login")));
					this.txtLic_Pwd.setText(cursor.getString(cursor.getColumnIndex("Lic_Pwd")));
					
					this.chkPesqProTresNiveis.setChecked(Funcoes.IntToBool(cursor.getInt(cursor.getColumnIndex("PesqProTresNiveis"))));	                		
					
				}
				cursor.close();
				}
				// Reached only when nothing above has thrown; the catch blocks below do nothing.
				db.close();
        	}catch (SQLiteException e) {		
        	}
        	catch (Exception e) {
        	}
   }
	
	/**
	 * Checks the fields in a fixed order: SQL server, database name, login, then server address.
	 * The first empty one gets focus and a message, and the method returns false.
	 */
	private boolean SaveDados() {
		String base=this.txtSQLDatabase.getText().toString();
		String sqlsrv=this.txtSQLServer.getText().toString();
		String usr=this.txtSQLLogin.getText().toString();
		String server=this.txtServerAddress.getText().toString();
        
		if (sqlsrv.trim().equals("")) {
			this.txtSQLServer.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server!", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (base.trim().equals("")) {
			this.txtSQLDatabase.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Nome da Base de Dados!", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (usr.trim().equals("")) {
			this.txtSQLLogin.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor!", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (server.trim().equals("")) {
			this.txtServerAddress.setText("http://"+sqlsrv+":porta/androidimportservice");
			Toast.makeText(mctx, "Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!", Toast.LENGTH_SHORT).show();
			this.txtServerAddress.requestFocus();
			return false;
		}
		else {						
			DB_Config db=new DB_Config(mctx, MainMod.DB_ConfigName);
			db.open();
			boolean gravado=false;
			try {
				// Excludes the record being edited through NumRegisto<>m_numreg, so saving an
				// existing row does not collide with itself.
				Cursor cursor=db.Database().rawQuery("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and Vendedor=? and NumRegisto <>?",
								new String[]{sqlsrv,base,this.txtVendedor.getText().toString(),String.valueOf(m_numreg)});
				// Returns before the transaction starts, so nothing has been changed yet.
				if (cursor.getCount()!=0) {
					cursor.close();
					db.close();
					this.txtSQLServer.requestFocus();
        			Alert alert=new Alert(mctx);
    				alert.ShowInfoAlert("Atenção:", "Já existe a empresa "+base+" para o servidor "+sqlsrv+" e vendedor "+this.txtVendedor.getText().toString()+"!", "Ok");
    				return false;
				}				
				cursor.close();
				// The Activo shuffle and the write share this transaction. If anything throws,
				// setTransactionSuccessful is skipped and endTransaction rolls back all of it.
				db.Database().beginTransaction();
	            //Update Configura
	        	db.Database().execSQL("Update Configura Set LastActivo=0");
	        	db.Database().execSQL("Update Configura Set LastActivo=Activo");
	        	db.Database().execSQL("Update Configura Set Activo=0");
	        	ContentValues values = new ContentValues();
	        	values.put("Activo", 1);
	        	// Only new rows get an empty company name; an update leaves the existing
	        	// NomeEmpresa untouched.
	        	if (m_modo.equals("N"))
	        		values.put("NomeEmpresa", "");
	        	values.put("ServerAddress", server);
	    		values.put("SQLServer", sqlsrv);
	    		values.put("SQLLogin", usr);
	    		values.put("SQLPassword", this.txtSQLPassword.getText().toString());
	    		values.put("SQLDatabase", base);
	    		values.put("Vendedor", this.txtVendedor.getText().toString());
	    		values.put("CodigoECNVendedor", this.txtCodigoECNVendedor.getText().toString());
	    		values.put("ImportaDadosECN", this.eselImportaDadosECN.GetChave());
	    		values.put("ImprimePrecoDescontoEncomenda", this.eselImprimePrecoDescontoEncomenda.GetChave());
	    		values.put("ImprimeTotaisEncomenda", this.eselImprimeTotaisEncomenda.GetChave());
	    		values.put("RecScanner", this.eselRecScanner.GetChave());
	    		values.put("UnidadesEncomendas", this.txtUnidadesEncomenda.getText().toString());
	    		values.put("DiasHistObjectivos", this.eintDiasHistObjectivos.getValor());
	    		
	    		values.put("Lic_SQL", this.txtLic_SQL.getText().toString());
	    		values.put("Lic_Login", this.txtLic_Login.getText().toString());
	    		values.put("Lic_Pwd", this.txtLic_Pwd.getText().toString());
	    		values.put("LastActivo", 0);
	    		values.put("PesqProTresNiveis", Funcoes.BoolToInt(this.chkPesqProTresNiveis.isChecked()));
	    		
	    		if (m_modo.equals("N")) {
		    		// Hyphens are stripped from the date and colons from the time. The file name
		    		// becomes "WEnconMovel" followed by the date digits, the time digits and
		    		// ".db".
		    		values.put("FileName", "WEnconMovel"+
		    							Funcoes.getCurrentDateAMD().replace("-", "")+
		    							Funcoes.getCurrentTime().replace(":", "")+".db");
		        	db.Insert("Configura", values);		                	
	    		}
	    		else if (m_modo.equals("A")) {
	        		db.Database().update("Configura",values, "numregisto=?", new String[]{String.valueOf(m_numreg)});
	    		}
    			// Skipped when any earlier statement in the try throws.
    			db.Database().setTransactionSuccessful();
    			gravado=true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	    	// Runs on both the success and the failure path.
	    	db.Database().endTransaction();
	    	db.close();
	    	if (!gravado) {
	    		Toast.makeText(mctx, "Não foi possível gravar a configuração!", Toast.LENGTH_LONG).show();
	    		return false;
	    	}
		}//else

		// Runs only after validation, the duplicate check and the database write have succeeded.
		try {
			// Configuração da impressora, guardada com SaveSettings
			SaveSettings.setStringSetting(mctx, "zprinter", txtBlueAddr.getText().toString());
			SaveSettings.setStringSetting(mctx, "model", eselModeloImpressora.GetChave());
			SaveSettings.setStringSetting(mctx, "screen", eselScreenSize.GetChave());
		} catch (Exception err) {
			err.getMessage();
		}

		// Returns true once validation, the duplicate check and the database write succeed.
		return true;
	}
}
