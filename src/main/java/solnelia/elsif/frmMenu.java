/*
 * Runs the app's main menu screen. On creation it checks permissions, loads the SQLCipher
 * libraries once, works out the version and wires four buttons; CheckEmpresa then opens the
 * encrypted data and, if that succeeds, LoadDados reads the active company in the background and
 * fills the labels and button states. Company settings, server credentials and database file names
 * are written into static MainMod fields, which the update client and the import and export paths
 * read afterwards. Each activity started for a result reruns CheckEmpresa on return, so the screen
 * reloads after company maintenance, import or export. The options menu requires a company and a
 * device licence check before import or export, and offers a Bluetooth QR code test print.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.sqlcipher.database.SQLiteDatabase;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Views are bound in onCreate, while label texts and enabled states come from LoadDados, which
 * computes them off the UI thread and applies them in its onPostExecute.
 */
public class frmMenu extends Activity 
{   
	/**
	 * Holds this activity, used as the Context for dialogs and intents and cast back to Activity
	 * where an Activity is required.
	 */
	private Context mctx;

	private TextView lblInfo;
	private TextView lblUltExport;
	private TextView lblUltImport;
	
	private TextView lblTotEncomendas;
	private TextView lblTotRecibos;
	
	private ImageButton butEncomendas;
	private ImageButton butRecibos;
	private ImageButton butObjectivos;
	private ImageButton butInventario;
	
	ProgressDialog dialog = null;  
	
	boolean m_exportou = false;
	
	/**
	 * Item ids are consecutive values from Menu.FIRST, so they stay distinct;
	 * onOptionsItemSelected compares the selected item's id against them.
	 */
	private static int mnuManutEmpresas = Menu.FIRST;
	private static int mnuImportaDados = Menu.FIRST + 1;
	private static int mnuExportaDados = Menu.FIRST + 2;
	private static int mnuQRCode = Menu.FIRST + 3;
	
	/**
	 * Replaced on each SetZPrinter call; ImprimeClass prints through whichever instance is current
	 * when it runs.
	 */
	private BluetoothPrinter zprinter;
    private int m_printermodel = 0;
	private String m_printeraddr = "";
	
    /**
     * Chooses the tablet or phone layout in onCreate and the 64 or 48 pixel menu icons.
     */
    private boolean bigscr = false;

    /**
     * Set by LoadInfo on the background thread when the configuration database has no active
     * company; read by the import and export menu guards and by onPostExecute.
     */
    private boolean mNaoExistemEmpresas = false;
    
    /**
     * Bound only in onPostExecute once company data has been imported.
     */
    private UpdateClient updClient;

    /**
     * These three values, with appname, are passed to UpdateClient.InitUpdateClient.
     */
    private String apppackage = "";
    private String appversion = "" ;
    private String appname;
    
    /**
     * Closes the four database helpers held statically in MainMod. Each close sits in its own try,
     * so an exception from one is swallowed and the others are still attempted.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		try 
    	{
    		if (MainMod.dbInv.Database().isOpen())
    			MainMod.dbInv.close();
    	}
    	catch (Exception e) {}  	
    	
    	try 
    	{
    		if (MainMod.dbImg.Database().isOpen())
    			MainMod.dbImg.close();
    	}
    	catch (Exception e) {}    	
    	
    	try 
    	{
    		if (MainMod.dbEmp.Database().isOpen())
    			MainMod.dbEmp.close();
    	}
    	catch (Exception e) {}  

    	try 
    	{
    		if (MainMod.dbConfig.Database().isOpen())
    			MainMod.dbConfig.close();
    	}
    	catch (Exception e) {}   
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mctx = this;

		// The display density is stored before the base sizes of 60 and 70 are passed through
		// MainMod.Medidas_Densi.
		MainMod.Densidade_Display = getResources().getDisplayMetrics().density; 
        MainMod.BAZ_Height = 60;
        MainMod.BAZ_Width = 70;
		MainMod.BAZ_Height = MainMod.Medidas_Densi(MainMod.BAZ_Height);
		MainMod.BAZ_Width = MainMod.Medidas_Densi(MainMod.BAZ_Width);
        
        // If any permission is still missing, the permission screen is opened instead and this
        // activity finishes; the return skips the rest of setup, so no views are bound.
        String[] permissions = MainMod.checkPermissions(mctx);        
        if (permissions.length > 0) {
        	startActivity(new Intent(mctx, CheckPermissions.class));
        	finish();
        	return;
        }
        
        // The static flag makes SQLiteDatabase.loadLibs run once per process, even when the menu
        // is recreated.
        if (!MainMod.SQLCipherLoadLibs) 
        {
        	SQLiteDatabase.loadLibs(mctx);
        	MainMod.SQLCipherLoadLibs = true;
        	
        	// The device-id database is opened and closed straight away; an open failure is only
        	// printed, and finally closes it only if it is open.
        	DB_DeviceID _db = new DB_DeviceID(mctx);
    		try 
    		{
    			_db.open();
    		} 
    		catch (Exception ex) { ex.printStackTrace(); } 
    		finally { if (_db.Database().isOpen()) _db.close(); }
        	
        }                   
        
    	// Reads the stored screen size setting, with -1 when none has been saved.
    	MainMod.Conf_ScreenSize = Integer.valueOf(SaveSettings.getStringSetting(mctx, "screen", "-1"));
        bigscr = Funcoes.IsBigDisplay((Activity)this); 
        apppackage = mctx.getPackageName();

        appversion = ""; 
        try
		{
			// Mov_AppVersion is built as the major part, then "0000", then the text after the
			// first dot, each part passed through Funcoes.string_Zerar with width 4. A versionName
			// with no dot makes indexOf return -1, so substring throws, appversion becomes empty
			// and Mov_AppVersion keeps its previous value.
			appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
			String s1 = appversion.substring(0, appversion.indexOf("."));
			String s2 = Funcoes.string_Zerar(appversion.substring(appversion.indexOf(".") + 1), 4);
			MainMod.Mov_AppVersion = Funcoes.string_Zerar(s1, 4) + "0000" + s2;
		}
		catch(Exception ex)  { appversion = ""; }
		
		appname = mctx.getResources().getString(R.string.app_name);
		
        setTitle(appname + " - v" + appversion);

        // Both layouts must declare every id looked up below, or findViewById returns null and the
        // listener setup fails.
        if (bigscr)
            setContentView(R.layout.frmmenu_tab);
        else
            setContentView(R.layout.frmmenu);
        
        lblInfo = (TextView) findViewById(R.id.mnu_lblInfo);
        lblUltExport = (TextView) findViewById(R.id.mnu_text_ultExport);
        lblUltImport = (TextView) findViewById(R.id.mnu_text_ultImport);
        
        lblTotEncomendas = (TextView) findViewById(R.id.mnu_text_totEncomendas);
        lblTotRecibos = (TextView) findViewById(R.id.mnu_text_totRecibos);
        
        butEncomendas = (ImageButton) findViewById(R.id.mnu_butEncomenda);
        butRecibos = (ImageButton) findViewById(R.id.mnu_butRecibos);
        butObjectivos = (ImageButton) findViewById(R.id.mnu_butObjectivos);
        butInventario = (ImageButton) findViewById(R.id.mnu_butInventario);

        // Each of the four buttons first checks MainMod.CheckLastVersion and shows the version
        // warning instead of opening its screen when that check fails.
        butEncomendas.setOnClickListener(new View.OnClickListener() 
        {          
            @Override
            public void onClick(View v) 
            {
            	if (!MainMod.CheckLastVersion()) {
            		Alert a = new Alert(mctx);
            		a.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
            	} else {
            		
            		// Started for a result, so returning from orders runs onActivityResult and
            		// reloads the totals.
            		Intent it = new Intent(mctx, frmEncomendas.class);
            		startActivityForResult(it, MainMod.FRMENCOMENDAS);
            	}
            	
            }
        });
        
        // Copies the configuration, company and inventory database files into the elsif folder on
        // the SD card path, then shows the button hint.
        butEncomendas.setOnLongClickListener(new View.OnLongClickListener() 
        {
			
			@Override
			public boolean onLongClick(View v) 
			{
				
				Funcoes.CopiaDBToSDCard(mctx, MainMod.DB_ConfigName, "mnt/sdcard/elsif", false);				
				Funcoes.CopiaDBToSDCard(mctx, MainMod.DB_EmpresaName, "mnt/sdcard/elsif", false);				
				Funcoes.CopiaDBToSDCard(mctx, MainMod.DB_EmpresaNameInv, "mnt/sdcard/elsif", false);				
				Toast.makeText(mctx, "Lançar Notas de Encomenda", Toast.LENGTH_SHORT).show();
				
				// Returning false leaves the long press unconsumed, so the normal click listener
				// can still fire when the finger is lifted and open the orders screen as well.
				return false;
			}
		});

        butRecibos.setOnClickListener(new View.OnClickListener() 
        {           
            @Override
            public void onClick(View v) 
            {
            	if (!MainMod.CheckLastVersion()) {
            		Alert a = new Alert(mctx);
            		a.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
            	} else {
            		
            		Intent it = new Intent(mctx, frmRecibos.class);
            		// Also started for a result, so the receipts total is refreshed on return.
            		startActivityForResult(it, MainMod.FRMRECIBOS);
            	}
            	
            }
        });
        
        butRecibos.setOnLongClickListener(new View.OnLongClickListener() 
        {
			
			@Override
			public boolean onLongClick(View v) 
			{
				Toast.makeText(mctx, "Lançar Recibos de Cliente", Toast.LENGTH_SHORT).show();
				
				// Returning true consumes the long press, so only the hint is shown.
				return true;
			}
		});
        
        butObjectivos.setOnClickListener(new View.OnClickListener() 
        {           
            @Override
            public void onClick(View v) 
            {
            	if (!MainMod.CheckLastVersion()) {
            		Alert a = new Alert(mctx);
            		a.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
            	} else {
            		
		    		Intent it = new Intent(mctx, frmObjectivos.class);
		    		// Started with startActivity, so returning from objectives does not trigger
		    		// onActivityResult or a reload.
		    		startActivity(it);
		    		
            	}
            	
            }
        });
        
        butObjectivos.setOnLongClickListener(new View.OnLongClickListener() 
        {			
			@Override
			public boolean onLongClick(View v) 
			{
				Toast.makeText(mctx, "Consultar Objectivos Definidos", Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});
        
        // Gives the inventory button its initial state; LoadDados disables it and then sets it
        // again from ImportouInventario when it finishes.
        boolean bImportou = MainMod.ImportouInventario(mctx);
        
        butInventario.setOnClickListener(new View.OnClickListener() 
        {           
            @Override
            public void onClick(View v) 
            {
            	if (!MainMod.CheckLastVersion()) {
            		Alert a = new Alert(mctx);
            		a.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
            	} else {
            		
		    		Intent it = new Intent(mctx, frmInventario.class);
		    		// Like objectives, inventory returns without a reload.
		    		startActivity(it);
		    		
            	}            	
            }
        });
        
        butInventario.setOnLongClickListener(new View.OnLongClickListener() 
        {			
			@Override
			public boolean onLongClick(View v) 
			{
				Toast.makeText(mctx, "Introduzir movimentos de inventário", Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});
        
        butInventario.setEnabled(bImportou);
        
        // Starts the data load; it runs again after each activity that was started for a result.
        CheckEmpresa();         
    }

    /**
     * Runs the DBCrypt check and continues from its callback. If the database cannot be opened,
     * the user is offered a fresh import; otherwise LoadDados runs with the version check on.
     */
    private void CheckEmpresa()
    {
    	DBCrypt crypt = new DBCrypt(mctx);
    	
    	crypt.setOnTerminouListener(new DBCrypt.onTerminouListener() 
    	{			
			@Override
			public void onTerminou(boolean isOpen, String erro) 
			{
				if (!isOpen)
				{
					String s = erro + "\n\nNão foi possível abrir a base de dados.\nProvavelmente está danificada!\nPretende Importar Novos Dados?";
					Alert alertanewdb = new Alert(mctx);
					alertanewdb.Show2ButtonAlert("Atenção!", s, "Sim", "Não");
					
					alertanewdb.setOnRetAlertListener(new Alert.RetAlertListener() 
					{						
						@Override
						public void RetAlert(Context ctx, int Result, String button1, String button2,
								String button3) 
						{
							// Result 1 is the first button ("Sim"); the import is opened through
							// frmImporta.GetBaseIntent with "S", and its return triggers
							// CheckEmpresa again.
							if (Result == 1) { 
								Intent it = frmImporta.GetBaseIntent(mctx, "S");
								startActivityForResult(it, MainMod.FRMIMPORTA);
							}								
						}
					});
					
				}
				else
					new LoadDados().execute();
			}
		});
    	
    	// Processa is called only after the listener is set, so its result has a handler.
    	crypt.Processa();
    }

    // Com ícones
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // All four items use group 1 and order 1, so they appear in the order they are added.
        MenuItem mnuman = menu.add(1, mnuManutEmpresas, 1, "Manutenção de Empresas");
            if (bigscr)
                mnuman.setIcon(R.drawable.data_64);
            else
                mnuman.setIcon(R.drawable.data_48);
        
        MenuItem mnuimp = menu.add(1, mnuImportaDados, 1, "Importar Dados do Servidor");
            if (bigscr)
                mnuimp.setIcon(R.drawable.pda_into_64);
            else
                mnuimp.setIcon(R.drawable.pda_into_48);
        
        MenuItem mnuexp = menu.add(1, mnuExportaDados, 1, "Enviar Dados para o Servidor");
            if (bigscr)
                mnuexp.setIcon(R.drawable.pda_out_64);
            else
                mnuexp.setIcon(R.drawable.pda_out_48);
            
        MenuItem mnuqrcode = menu.add(1, mnuQRCode, 1, "Teste Impressão QRCode");
            // The QR code item uses the 64 pixel printer icon for both screen sizes.
            if (bigscr)
            	mnuqrcode.setIcon(R.drawable.printer_64);
            else
            	mnuqrcode.setIcon(R.drawable.printer_64);

        return true; 
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Company maintenance has no company or licence guard, since it is where the first company
        // is created.
        if (item.getItemId() == mnuManutEmpresas) {

			Intent it = new Intent(mctx, frmSelEmpresa.class);
			startActivityForResult(it, MainMod.FRMSELEMPRESAS);

        } else if (item.getItemId() == mnuImportaDados) {
        	
        	// Import is refused while LoadInfo has found no active company.
        	if (!mNaoExistemEmpresas) 
        	{

        		// The device registration check runs first, and the import screen opens only from
        		// its callback when Verified is true; otherwise ErrorDescription is shown.
        		VerificaDeviceReg vr = new VerificaDeviceReg(mctx);
				
				vr.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() 
				{
					@Override
					public void onVerified(boolean Verified, String ErrorDescription) 
					{
						if (Verified)
						{
							Intent it = new Intent(mctx, frmImporta.class);
							startActivityForResult(it, MainMod.FRMIMPORTA);
						} 
						else 
						{
							Alert a = new Alert(mctx);
							a.ShowInfoAlert("Falha no licenciamento", ErrorDescription, "Ok");
						}						
					}
				});
				
				// Verifica is called after the listener is attached so the outcome is delivered.
				vr.Verifica();
        
            		
        	} else {
        		Alert a = new Alert(mctx);
        		a.ShowInfoAlert("Atenção", "Não pode importar enquanto não Existirem Empresas!", "Ok");
        	}
        	
        } else if (item.getItemId() == mnuExportaDados) {
            
            // Export needs an active company and a verified device registration, like import.
            if (!mNaoExistemEmpresas) {
            	
            	if (!mNaoExistemEmpresas) 
            	{
            		VerificaDeviceReg vr = new VerificaDeviceReg(mctx);
  				
  				vr.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() 
  				{
  					@Override
  					public void onVerified(boolean Verified, String ErrorDescription) 
  					{
  						// When the company's ImportaDadosECN setting is 1, the export screen is
  						// opened for a result; any other value asks for confirmation and exports
  						// directly through ExportaDados_.
  						if (Verified && MainMod.ImportaDadosECN == 1)
  							startActivityForResult(new Intent(mctx, frmExporta.class), MainMod.FRMEXPORTA);
  						else if (Verified)
  							ExportaDados_();
  						else 
  						{
  							Alert a = new Alert(mctx);
  							a.ShowInfoAlert("Falha no licenciamento", ErrorDescription, "Ok");
  						}						
  					}
  				});
  				
  				vr.Verifica();

            	} else {
            		Alert a = new Alert(mctx);
            		a.ShowInfoAlert("Atenção", "Não pode importar enquanto não Existirem Empresas!", "Ok");
            	}
            	
            	
            } else {
            	Alert a = new Alert(mctx);
            	a.ShowInfoAlert("Atenção", "Não pode exportar enquanto não Existirem Empresas!", "Ok");
            }
            
        } else if (item.getItemId() == mnuQRCode) {
        	
        	// Reads the saved printer settings and prints the test QR code once the printer
        	// reports ready.
        	SetZPrinter();
        	
        }  
        
        // Returns false for every item, including the ones it handled.
        return false;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Ignores requestCode, resultCode and data: any return from a screen started for a result
		// reloads the company and totals.
		super.onActivityResult(requestCode, resultCode, data);
		
		CheckEmpresa();
	}
    
    /**
     * Covers orders, receipts and objectives only; inventory is enabled separately from
     * ImportouInventario.
     */
    private void SetOpcoesEnabled(boolean aenablevalue)
    {
    	butEncomendas.setEnabled(aenablevalue);
    	butRecibos.setEnabled(aenablevalue);
    	butObjectivos.setEnabled(aenablevalue);
    }

    /**
     * Asks for confirmation and, on Result 1, runs ExportaDados. On success it reloads the menu
     * with LoadDados(false), which skips the last-version warning; on failure it shows the
     * returned message.
     */
    private void ExportaDados_()
    {
    	String s="";    
    	String s2="";
    	Alert confirmatransmissao = new Alert(mctx);

    	s2="Confirma a exportação dos dados?";
    	s = "Exportação de dados";

    	confirmatransmissao.ShowOkCancelAlert(s,s2).show();
    	confirmatransmissao.setOnRetAlertListener(new Alert.RetAlertListener() 
    	{

    		@Override
    		public void RetAlert(Context ctx, int Result, String button1,
    				String button2, String button3) 
    				{
    					if (Result == 1)
    					{                             
    						final ExportaDados ed = new ExportaDados(mctx);

    						ed.setOnExportouListener(new ExportaDados.onExportouListener() 
    						{

    							@Override
    							public void onExportou(boolean Exportou, final String msg_retexport) 
    							{
    								if (Exportou) 
    								{
    									new Alert(mctx).ShowInfoAlert("Atenção!", "Exportação Terminada !", "OK").show(); 
	    								// A fresh LoadDados instance is needed because an
	    								// AsyncTask can execute only once.
	    								LoadDados l = new LoadDados(false);
	    								l.execute();

    								} else {

    									// The failure alert is posted through runOnUiThread on
    									// this activity.
    									Activity a = (Activity)mctx;
    									a.runOnUiThread(new Runnable() {   		
    										public void run() {

    											new Alert(mctx).ShowInfoAlert("Atenção!", msg_retexport, "OK");

    										}
    									});        

    								}

    							}
    						});

    						ed.Start_Export();
    					}
    	}
    });

    }
    
    /**
     * The printer address and model come from the saved settings "zprinter" and "model". A new
     * BluetoothPrinter is built each time, and its ready callback starts the print task.
     */
    private void SetZPrinter()
    {
		
		m_printermodel = 0;
		m_printeraddr = SaveSettings.getStringSetting(mctx, "zprinter", "");
		// A missing or non-numeric model setting leaves the model at 0.
		try { m_printermodel = Integer.valueOf(SaveSettings.getStringSetting(mctx, "model", "0")); } catch (Exception ex) {}

    	zprinter = null;
		zprinter = new BluetoothPrinter(mctx, m_printermodel, m_printeraddr);
		
		zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() 
		{
			@Override
			public void onPrinterReady(boolean ready, int result_code, String printeraddress) {
				
				// An empty address from the ready callback only shows a toast asking the user to
				// try again; nothing is printed.
				if (printeraddress.trim().length() == 0) {
					
					Toast.makeText(mctx, "Aguarde um momento e tente novamente por favor!", Toast.LENGTH_SHORT).show();
					
					return;
					
				}
				
				m_printeraddr = printeraddress;
				ImprimeClass i = new ImprimeClass();
				i.execute();
				
			}
		});
		
		// InitPrinter runs after the listener is set, so the ready callback has a handler.
		zprinter.InitPrinter();

    }
    
    
    /**
     * Prints the test QR code off the UI thread between showing and dismissing a progress dialog;
     * any exception text is kept in mRetQRCodeMsg and shown afterwards.
     */
    private class ImprimeClass extends AsyncTask<Void, Void, Void>
    {
    	
    	private ProgressDialog pgPrint;
    	
    	private String mRetQRCodeMsg = "";
    	
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		super.onPostExecute(result);
    		
			// ShowList is called on the printer after each run, whether or not printing failed.
			zprinter.ShowList(true, true);

    		
    		pgPrint.dismiss();
    		
    		// An empty message means the print raised no exception, so no alert is shown.
    		if (mRetQRCodeMsg.trim().length() != 0) {
    			
    			new Alert(mctx).ShowInfoAlert("Atenção:", mRetQRCodeMsg, "Ok");
    			
    		}
    		
    	}
    	
    	@Override
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    		
    		pgPrint = ProgressDialog.show(mctx, "Aguarde por Favor", "Imprimindo", true);
    		
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) 
    	{
    		
    		try
    		{
    			ImprimeDocs.ImprimeTesteQRCode(zprinter);
    		}
    		catch(Exception ex) { mRetQRCodeMsg = ex.toString(); }
    		
    		return null;
    	}
    	
    }
    
    /**
     * Gathers company settings, totals and labels in LoadInfo on the background thread into its
     * own fields, then applies them to the views in onPostExecute on the UI thread.
     */
    private class LoadDados extends AsyncTask<Void, Void, Void>
    {

    	private String mError = "";
    	
    	/**
    	 * Defaults used if LoadInfo stops early: the three option buttons stay disabled and the
    	 * inventory button enabled.
    	 */
    	private boolean mOpcoesenabledValue = false;
    	private boolean mbutInvenntarioEnabled = true;
    	
    	private String mlblTotEncomendas = "";
    	private String mlblTotRecibos = "";
    	
        private boolean mShowConfig = false; 
        private boolean mJaImportouEmpresa = false;
        private boolean mActualizou = false;
        
        /**
         * When false, onPostExecute skips the last-version warning; the no-argument constructor
         * leaves it true.
         */
        private boolean mcontrolaver = true;

    	private String mlblInfo = "";

        private String mlblUltImport = "";
        private String mlblUltExport = "";

        private ProgressDialog pgDial;
        
        private StringBuilder mUtil;
        private StringBuilder mVendedores;

        public LoadDados() {
        	this.mcontrolaver = true;
        }
        
        public LoadDados(boolean aControlaVer) {
        	this.mcontrolaver = aControlaVer;
        }
        
    	/**
    	 * Disables every button while loading, so no screen can be opened with half-loaded MainMod
    	 * settings, and shows a progress dialog the user cannot cancel.
    	 */
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    		
    		SetOpcoesEnabled(false);
    		butInventario.setEnabled(false);
    		
    		pgDial = new ProgressDialog(mctx);
    		pgDial.setIndeterminate(true);
    		pgDial.setCancelable(false);
    		
    		pgDial.setTitle("Aguarde por Favor");
    		pgDial.setMessage("Carregando Configurações");
    		pgDial.show();
    	}
    	
    	protected Void doInBackground(Void... params) 
    	{
    		LoadInfo();
    		
    		return null;
    	}
    	
    	/**
    	 * Applies the collected texts and states, then follows one branch: show the error, prompt
    	 * to create a company, offer an import, or set up the update client.
    	 */
    	protected void onPostExecute(Void result) 
    	{
    		super.onPostExecute(result);
    		
    		pgDial.dismiss();
    		
    		lblTotEncomendas.setText(mlblTotEncomendas);
    		lblTotRecibos.setText(mlblTotRecibos);
    		
    		lblInfo.setText(mlblInfo);
            lblUltImport.setText(mlblUltImport);
            lblUltExport.setText(mlblUltExport);
            
            SetOpcoesEnabled(mOpcoesenabledValue);
    		butInventario.setEnabled(mbutInvenntarioEnabled);
            
    		// mError is set only by LoadInfo's outer catch, so a failure there replaces all the
    		// other prompts.
    		if (mError.trim().length() > 0) 
    			new Alert(mctx).ShowInfoAlert("ERRO", mError, "OK").show();
    		else 
    			
                if (mNaoExistemEmpresas) 
                {
                	Alert a = new Alert(mctx);
                	// The listener ignores Result, so closing the welcome alert always opens
                	// company maintenance.
                	a.setOnRetAlertListener(new Alert.RetAlertListener() 
                	{
						@Override
						public void RetAlert(Context ctx, int Result, String button1, String button2, String button3) {
							Intent it = new Intent(mctx, frmSelEmpresa.class);
							startActivityForResult(it, MainMod.FRMSELEMPRESAS);
							
						}
					});
                	
                	a.ShowInfoAlert("Bem Vindo ao WEncoMovel", "Para começar a trabalhar, crie uma empresa.", "Ok");
                	
                } 
                else {

                	// Not having imported means MainMod.LoadConfiguraEmpresa failed in LoadInfo;
                	// confirming with Result 1 goes through the same licence check as the import
                	// menu item.
                	if (!mJaImportouEmpresa) {
                		
                		Alert a = new Alert(mctx);
                		a.setOnRetAlertListener(new Alert.RetAlertListener() 
                		{
                			
                			@Override
                			public void RetAlert(Context ctx, int Result, String button1,
                					String button2, String button3) 
                					{
                						if (Result == 1) 
                						{
                							
                							VerificaDeviceReg vr = new VerificaDeviceReg(mctx);
                							
                							vr.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() 
                							{
                								@Override
                								public void onVerified(boolean Verified, String ErrorDescription) 
                								{
                									if (Verified)
                									{
                										Intent it = new Intent(mctx, frmImporta.class);
                										startActivityForResult(it, MainMod.FRMIMPORTA);
                									} 
                									else 
                									{
                										Alert a = new Alert(mctx);
                										a.ShowInfoAlert("Falha no licenciamento", ErrorDescription, "Ok");
                									}						
                								}
                							});
                							
                							vr.Verifica();
                						}
                					}
                		});
                		
                		a.ShowOkCancelAlert("Ainda não Importou Dados!", "Pretende ir para a Importação de dados?");

                	} else {
                		
                		// The update client is set up only after an import, because it is given
                		// the server address and SQL credentials that LoadInfo copied into
                		// MainMod.
                		updClient = (UpdateClient) findViewById(R.id.updClientMenu);
                		updClient.setButUpdateClickedListener(new UpdateClient.ButUpdateClickedListener() 
                		{           
                			 
                	        @Override
                	        public void onButUpdate(Context context) 
                	        {
                	        	PodeFazerUpdate p = new PodeFazerUpdate(mctx);
                				
                				p.setOnVerifiedListener(new PodeFazerUpdate.onVerifiedListener() 
                				{
                					@Override
                					public void onVerified(boolean TemDocsPorEnviar, boolean Verified_NaoPodeProssegirUpdate, String ErrorDescription) 
                					{
                						// The update starts only when there are no documents
                						// waiting to be sent and PodeFazerUpdate did not block it;
                						// otherwise the reason is shown, with the unsent-documents
                						// note added when that applies.
                						if (!(TemDocsPorEnviar || Verified_NaoPodeProssegirUpdate)) 
                							updClient.BeginUpdate();
                						else
                						{
                							String s = ErrorDescription + "\r\nA actualização não é possível neste momento";
                							
                							if (TemDocsPorEnviar) 
                								s = s + "\r\n Tem documentos por enviar para o servidor";
                							
                							Alert a = new Alert(mctx);
                							a.ShowInfoAlert("Atenção", s, "OK");
                							
                						}						
                					}
                				});
                				
                				p.Verifica();
                	        }
                	    });
                		
                		updClient.InitUpdateClient((Activity)mctx, MainMod.ServerAddress, MainMod.SQLServer, MainMod.SQLLogin, MainMod.SQLPassword, MainMod.SQLDatabase, appname, apppackage, appversion);
                		
                		// Export reloads with mcontrolaver false, so this warning shows on normal
                		// loads but not right after an export.
                		if (mcontrolaver && !MainMod.CheckLastVersion()) 
                		{
                			Alert a = new Alert(mctx);
                			a.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
                		}
                		
                	}

                }      
                
                // Runs on every branch: if a Bluetooth printer address is saved and Bluetooth is
                // off, Funcoes.TostaBluetooth is called.
                if (SaveSettings.getStringSetting(mctx, "zprinter", "").trim().length() > 0)
                	if (!Funcoes.CheckBluetoothEnabled((Activity) mctx))
                		Funcoes.TostaBluetooth(mctx, null);
    	}
    	
    	/**
    	 * Reads the first active row of configura into MainMod. It then opens that company's
    	 * database for the last import and export dates, order and receipt counts and column
    	 * additions, and finally calls MainMod.LoadConfiguraEmpresa. Any exception that reaches
    	 * the outer catch becomes mError.
    	 */
    	private void LoadInfo() 
    	{

            mlblTotEncomendas = "";
            mlblTotRecibos = "";
            
        	// The static company helper is closed and cleared before the configuration is read
        	// again, since the active company and its file name may have changed.
        	if (MainMod.dbEmp_IsOpen()) {
        		MainMod.dbEmp.close();
        		MainMod.dbEmp = null;
        	}
            
            DB_Config dbEmp = new DB_Config(mctx, MainMod.DB_ConfigName);
            
        	try 
        	{
        		dbEmp.open();
        		
                Cursor c;
                String sql;
                sql = "Select configura.* from configura where activo=1";             

                c = dbEmp.Database().rawQuery(sql, null);
                
                // With no active row, only the message and flag are set; the company database
                // steps are skipped, but LoadConfiguraEmpresa still runs below.
                if (c.getCount() <= 0) 
                {                	
                    mlblInfo = "Não Existem Empresas Criadas. \r\n Utilize a tecla de Menu para aceder à opção de Manutenção de Empresas.";
                    mNaoExistemEmpresas = true;
                } 
                else 
                {
                	// Only the first active row is used, even if several rows have activo=1.
                	c.moveToFirst();
                	
                	//PARAMETROS DE CONFIGURAÇÃO VALOR;                
            		String ser_sqlserver = c.getString(c.getColumnIndex("SQLServer"));
                	String emp_Nome = c.getString(c.getColumnIndex("NomeEmpresa"));
            		String ser_sqlDatabase = c.getString(c.getColumnIndex("SQLDatabase"));
                	String emp_vendedor = c.getString(c.getColumnIndex("Vendedor"));
                	MainMod.NumRegEmpSel = (int) c.getInt(c.getColumnIndex("NumRegisto"));
                	MainMod.Vendedor = emp_vendedor;
                	MainMod.SQLDatabase = ser_sqlDatabase;
            		MainMod.SQLServer = ser_sqlserver;
                	
                	MainMod.CodEcnVendedor = c.getString(c.getColumnIndex("CodigoECNVendedor"));
                	
                	MainMod.SQLLogin = c.getString(c.getColumnIndex("SQLLogin"));
                	MainMod.SQLPassword = c.getString(c.getColumnIndex("SQLPassword"));
                	
                	MainMod.ServerAddress = c.getString(c.getColumnIndex("ServerAddress"));
                	
                	MainMod.WS_LicSQL = c.getString(c.getColumnIndex("Lic_SQL"));
                	MainMod.WS_LicLogin = c.getString(c.getColumnIndex("Lic_Login"));
                	MainMod.WS_LicPwd = c.getString(c.getColumnIndex("Lic_Pwd"));
                	
                	// Blank licence fields fall back to the company's own server; an empty
                	// Lic_Login replaces both login and password. A null column value makes trim
                	// throw, which ends in mError.
                	if (MainMod.WS_LicSQL.trim().equals("")) {
                		MainMod.WS_LicSQL = MainMod.SQLServer;
                	}
                	
                	if (MainMod.WS_LicLogin.trim().equals("")) {
                		MainMod.WS_LicLogin = MainMod.SQLLogin;
                		MainMod.WS_LicPwd = MainMod.SQLPassword;
                	}
                	
                    // The inventory and image databases share the company file name with "Inv" and
                    // "Img" prefixes; for example, FileName "A.db" gives "InvA.db" and "ImgA.db".
                    MainMod.DB_EmpresaName = c.getString(c.getColumnIndex("FileName"));
                    MainMod.DB_EmpresaNameInv = "Inv" + c.getString(c.getColumnIndex("FileName"));
                    MainMod.DB_EmpresaNameImg = "Img" + c.getString(c.getColumnIndex("FileName"));
                	
                	
                	MainMod.ImportaDadosECN = c.getInt(c.getColumnIndex("ImportaDadosECN"));
                	MainMod.ImprimePrecoDescontoEncomenda = c.getInt(c.getColumnIndex("ImprimePrecoDescontoEncomenda"));
                	MainMod.ImprimeTotaisEncomenda = c.getInt(c.getColumnIndex("ImprimeTotaisEncomenda"));
                	
                	MainMod.UnidadesEncomendas = c.getString(c.getColumnIndex("UnidadesEncomendas"));
                	
                	MainMod.DiasHistObjectivos = c.getInt(c.getColumnIndex("DiasHistObjectivos"));
                	
                    MainMod.RecScanner = c.getInt(c.getColumnIndex("RecScanner"));
                    MainMod.PesqProTresNiveis = c.getInt(c.getColumnIndex("PesqProTresNiveis"));
                    
                    MainMod.lastVersion = c.getString(c.getColumnIndex("LastVersion"));
                	
        			StringBuilder sbInfo = new StringBuilder();
        			 
        			// Without a company name, the label shows server.database instead, followed by
        			// a line with the salesperson.
        			if (emp_Nome == null || emp_Nome.length() == 0) 
        			{
        				sbInfo.append(ser_sqlserver).append(".").append(ser_sqlDatabase);
        			} 
        			else 
        				sbInfo.append(emp_Nome);
        			
        			sbInfo.append("\r\n").append(String.format("Vendedor(%1$s)", emp_vendedor));        			
        			
                	mlblInfo = sbInfo.toString();
                	
                	mNaoExistemEmpresas = false;
                	
                	try
                	{
                		DB_Empresa dbEmpr = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                		
                		try
                		{
                			dbEmpr.open();
                    
                			Cursor cc;
                			cc = dbEmpr.Database().rawQuery("Select * from config", null);
                    
                			if (cc != null) {
                				
                				String importacao;
                				String exportacao;
                				
                				// Each config row overwrites the labels, so the last row wins. A
                				// null export date leaves the export label unchanged; an empty one
                				// sets it to a bare line break.
                				while (cc.moveToNext()) {                        	
                					importacao = cc.getString(cc.getColumnIndex("UltimaImportacao"));
                					exportacao = cc.getString(cc.getColumnIndex("UltimaExportacao"));
                					
                					mlblUltImport = "Última Importação : " + importacao;
                					
                					if (exportacao != null)
                						if (!exportacao.equals("")) {
                							mlblUltExport = "Última Exportação : " + exportacao;
                						} else {
                							mlblUltExport = "\r\n" + exportacao;
                						}

                				}                    	

                			}
                			cc.close();              
                			
                	        // Each distinct row is one combination of sent flag, customer and
                	        // date. For example, three movement lines for the same customer on the
                	        // same date with the same flag count as one order.
                	        StringBuilder sv = new StringBuilder("Select distinct ");
                	        
                	        sv.append("Movimentos.enviadoecn, ");
                	        sv.append("Movimentos.cliente, ");
                	        sv.append("Movimentos.data,");
                	        sv.append("(Select sum(mov.preco*mov.quantidade) as iliq from Movimentos as Mov Where Mov.enviadoecn = Movimentos.EnviadoECN and Mov.cliente = Movimentos.Cliente and Mov.Data = Movimentos.data) as iliq,");
                	        sv.append("(Select ");
                	        sv.append("Sum(Mov.Quantidade * Mov.Preco) -( ");
                	        sv.append("Sum((Mov.Quantidade*Mov.Preco)*(Mov.Desconto1*0.01) )  + ");
                	        sv.append("Sum(((Mov.Quantidade*Mov.Preco)- (Mov.Quantidade*Mov.Preco)*(Mov.Desconto1*0.01)) * (Mov.Desconto2*0.01) ) + ");
                	        sv.append("Sum((((Mov.Quantidade*Mov.Preco) - ((Mov.Quantidade*Mov.Preco)*(Mov.Desconto1*0.01)) -((Mov.Quantidade*Mov.Preco)- (Mov.Quantidade*Mov.Preco)*(Mov.Desconto1*0.01)) * (Mov.Desconto2*0.01)) *(Mov.Desconto3*0.01) ))) ");
                	        sv.append("from Movimentos as Mov Where Mov.Enviadoecn = Movimentos.EnviadoECN and Mov.cliente = Movimentos.Cliente and Mov.Data = Movimentos.data ");
                	        sv.append(") as liq, ");
                	        sv.append("(Select sum(Produtos.ValorImposto* Movimentos.Quantidade) " ); 
                			sv.append(" from Movimentos as Mov ");
            				sv.append(" Inner Join Produtos on Produtos.Codigo = Mov.Produto ");
            				sv.append(" Where Mov.enviadoecn = Movimentos.EnviadoECN and Mov.cliente = Movimentos.Cliente and Mov.Data = Movimentos.data) as ValorImpostos ");
            				sv.append(" From Movimentos ");                        
            				sv.append(" Order By Movimentos.enviadoecn, Movimentos.cliente,Movimentos.data "); 
                			
                			Cursor ca;
                			ca = dbEmpr.Database().rawQuery(sv.toString(), null);
                			
                			// Only the rows are counted to get the number of grouped orders; the
                			// counting loop reads no column values.
                			int n = 0;
                			
                			if (ca != null) 
                				while (ca.moveToNext())                         	
                					n += 1;
                			
                			ca.close(); 
                			
                			// The count of MovEnc rows in state 'N' is added to the grouped
                			// movement count. For example, 2 groups plus 3 MovEnc rows shows 5
                			// orders.
                			Cursor cr = dbEmpr.Database().rawQuery("Select Count(*) as conta, Sum(Valor) as ILiq, Sum(Valor-Desconto) as Liq from MovEnc Where Estado='N' ", null);
                			
                			if (cr != null) {
                				while (cr.moveToNext()) {
                					
                					n += cr.getDouble(cr.getColumnIndex("conta"));
            						

            					}
                			}
                			
                			cr.close();				
                			
                			double mt = 0;
                 
                			mt =  Funcoes.Arredonda(0, MainMod.Config_DecimaisGeral);
                			mt = Funcoes.Arredonda(0, MainMod.Config_DecimaisGeral);           		
                			
                			mlblTotEncomendas = "Nº de Encomendas Efectuadas: " + String.valueOf(n);
                			
                			// n and mt are reset so the receipts totals do not include the order
                			// figures.
                			n = 0;
                			mt = 0;
                			double d = 0;
                			
                			// The count includes every unsent receipt, while the total below
                			// leaves out those with estado 'A'.
                			cr = dbEmpr.Database().rawQuery("select count(numregisto) as conta from recibos where enviadosql='N' ", null);
                			
                			if (cr != null) 
                				while (cr.moveToNext())                		
                					n += cr.getDouble(cr.getColumnIndex("conta"));
                			
                			cr.close();
                			
                			// ifnull maps a null estado to '', so receipts with no estado are
                			// still summed; only estado 'A' is excluded.
                			Cursor cx = dbEmpr.Database().rawQuery("select sum(valor) as total from recibos where enviadosql='N' and ifnull(estado,'')<>'A' ", null);
                			
                			if (cx != null) 
                				while (cx.moveToNext()) 
                				{
                					d = cx.getDouble(cx.getColumnIndex("total"));
                					
                					mt += d;
                				}
                			
                			cx.close();
                			
                			// For example, 4 unsent receipts with valor 10, 20, 30 and 40, where
                			// the 40 one has estado 'A', show a count of 4 and a total of 60.
                			mlblTotRecibos = "Nº de Recibos Efectuados: " + String.valueOf(n) + "\r\n(Total: " + Funcoes.FDNum(mt, MainMod.Config_DecimaisGeral) + ")\r\n";
                			
                			
							// Schema additions are attempted on every load; each has its own try,
							// so a table or column that already exists only prints its exception
							// and the next statement still runs.
							try {
								
								StringBuilder s = new StringBuilder();
								
								s.append("create table ClientesTabIva (");
								s.append("NumRegisto integer primary key autoincrement, ");
								s.append("Cliente text null COLLATE NOCASE ,");
								s.append("TabIva text null COLLATE NOCASE , ");
								s.append("TabIvaEquivalente  text null COLLATE NOCASE");
								s.append(") ");
								
								dbEmpr.Database().execSQL(s.toString());
								
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							try 
							{
								dbEmpr.Database().execSQL("Alter Table MovEnc Add Column TipoMovClassifica text null COLLATE NOCASE");
							}
							catch (Exception ex) { 	ex.printStackTrace(); }   
							
							try 
							{
								dbEmpr.Database().execSQL("Alter Table Recibos Add Column ATCUD text null COLLATE NOCASE");
							}
							catch (Exception ex) { 	ex.printStackTrace(); }   
							
							// Runs after the column is added, so existing receipts get an empty
							// ATCUD instead of null.
							try 
							{
								dbEmpr.Database().execSQL("Update Recibos Set ATCUD='' Where ATCUD Is Null");
							}
							catch (Exception ex) { 	ex.printStackTrace(); }  
							
							
							try 
							{
								dbEmpr.Database().execSQL("Alter Table MovEnc Add Column ATCUD text null COLLATE NOCASE");
							}
							catch (Exception ex) { 	ex.printStackTrace(); }   
							
							try 
							{
								// The same backfill for orders, likewise after its column is
								// added.
								dbEmpr.Database().execSQL("Update MovEnc Set ATCUD='' Where ATCUD Is Null");
							}
							catch (Exception ex) { 	ex.printStackTrace(); }   
							
							dbEmpr.close();
                			
                		}
                		catch (Exception E) 
                		{
                			E.printStackTrace();
						}
                		finally {
                			dbEmpr.close();
						}
                	}
                	catch (Exception E) 
                	{
                		E.printStackTrace();
                	}
                }
                
                // The configuration cursor and database are closed before LoadConfiguraEmpresa
                // runs.
                c.close();
                dbEmp.close();
                
                // Success is what enables the order, receipt and objective buttons and selects the
                // update client branch in onPostExecute; failure appends its error text and import
                // instructions to the info label.
                if (MainMod.LoadConfiguraEmpresa(mctx)) 
                {
                	mOpcoesenabledValue = true;
                	mJaImportouEmpresa = true;
                } 
                else 
                {
                	
                	mJaImportouEmpresa = false;

                	mlblInfo = mlblInfo + "\r\n" + MainMod.errorstrLoadConfiguraEmpresa;
                	mlblInfo = mlblInfo + "\r\nAínda não foram importados os dados do servidor.\r\nAtravés do menu, efectue a importação.";

                }                	                	
                
                // The inventory button follows ImportouInventario separately from the other
                // options.
                mbutInvenntarioEnabled = MainMod.ImportouInventario(mctx);
                
        	} catch (Exception e) {
        		
        		new Alert(mctx);
        		// The message is prefixed with the method name and shown as an alert by
        		// onPostExecute.
        		mError = e.getMessage();
        		mError = "LoadInfo()\r\n" + mError;
        		
			}
            
    		
    	}
    }

}
