/*
 * Shows one customer's order lines, stored in the Movimentos table, as a list where each row can
 * be edited. onCreate picks a layout by screen size and reads the Cliente from the intent and the
 * saved printer settings. It then starts backgroundtask, which fills the shared m_tabela off the
 * UI thread and afterwards builds EncomendaListaAdapter over it. The adapter saves each change
 * through EncomendasIO and copies it into m_tabela and the row views. Edits made in the product
 * edit screen come back as a broadcast to the adapter's Receiver, which must be unregistered when
 * the activity ends. The options menu opens the general-note screen and the order-closing screen;
 * closing can print through ImprimeDocs and then finishes the activity.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmEncomendaLista extends Activity {

	/**
	 * Shown while ImprimeDocs prints after the order is closed, and dismissed in its onImprimiu
	 * callback.
	 */
	ProgressDialog m_pgDialog;
	/**
	 * Item ids used both when the menu is built and when a selection is dispatched in
	 * onOptionsItemSelected.
	 */
	private static final int MNU_OBSGERAL = 0;
	private static final int MNU_IMPENCOME = 1;
	
	/**
	 * Bluetooth printer address read from the "zprinter" setting in onCreate and saved back at the
	 * start of ImprimeEncomenda.
	 */
	private String m_printeraddr = "";
	/**
	 * Stays 0 when the "model" setting is not a number.
	 */
	private int m_printermodel = 0;
	
	/**
	 * True on large displays; it selects the _tab variant of both the activity layout and each row
	 * layout.
	 */
	private boolean bigscr;
	
	/**
	 * Null until backgroundtask finishes, so every UnregisterRec call is guarded.
	 */
	private EncomendaListaAdapter m_adapter;
	
	Context ctx;
	Cliente m_cliente;
	ListView m_listview;

	/**
	 * Type, number and year of the document created by the closing screen, filled in
	 * onActivityResult.
	 */
	String m_tipo = "";
	String m_numero = "";
	String m_ano = "";
	int m_via = 0;
	
	/**
	 * Shared list. LoadEncomenda replaces it on a worker thread, and the adapter reads and changes
	 * it on the UI thread. The adapter reads it directly, not a copy, so a removal here shows in
	 * the list after notifyDataSetChanged.
	 */
	ArrayList<EncomendaLinha> m_tabela;
	
	private BluetoothPrinter zprinter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be computed before setContentView because it chooses which layout to load.
		bigscr = Funcoes.IsBigDisplay(this);
		
		ctx = this;
		
		if (bigscr) {
			this.setContentView(R.layout.frmencomendalista_tab);
			
		} else {
			this.setContentView(R.layout.frmencomendalista);
		}
		
		setTitle("Encomenda de Cliente");
		
		// Runs after setContentView because it looks up header cells in the loaded layout.
		PintaCabecalho();
		
		Intent intent = getIntent();
		// Precondition: the starting intent carries a Cliente under "cliente"; its code drives the
		// load below.
		m_cliente = (Cliente) intent.getSerializableExtra("cliente");
		
		m_listview = (ListView) findViewById(R.id.listView1);
		
		m_printeraddr = SaveSettings.getStringSetting(ctx, "zprinter", "");
		
		m_printermodel = 0;
		// Integer.valueOf throws on non-numeric text, and the empty catch keeps the model at 0.
		try {
			m_printermodel = Integer.valueOf(SaveSettings.getStringSetting(ctx, "model", "0"));
		} catch (Exception e2) {
		}
		
		SetZPrinter();
		
		// Loading runs off the main thread. The list shows nothing until onPostExecute attaches
		// the adapter.
		backgroundtask btask = new backgroundtask();
		btask.execute(m_cliente.getCodigo());
		
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// finish, onBackPressed and onDestroy can all run for one close, so UnregisterRec may be
		// called more than once. Its own catch absorbs the exception Android raises for a receiver
		// that is no longer registered.
		if (m_adapter != null) {
			m_adapter.UnregisterRec();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (m_adapter != null) {
			m_adapter.UnregisterRec();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if (m_adapter != null) {
			m_adapter.UnregisterRec();
		}

	}
	
	/**
	 * Blocks the screen with a progress dialog while LoadEncomenda reads the customer's lines. It
	 * then binds the adapter on the UI thread, once m_tabela has been assigned.
	 */
	private class backgroundtask extends AsyncTask<String, Void, String>   {
		
		/**
		 * Built when the task is constructed on the UI thread, with the activity as its context.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmEncomendaLista.this); 

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the customer code. The String result is not used, so null is returned.
			LoadEncomenda(params[0]);
					
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			dialog.dismiss(); 
			
			// Unit names the adapter steps through, in this order, each time a row's unit cell is
			// tapped.
			ArrayList<String> munidades = Funcoes.Lista2ArrayList(" ;UN;KG;Litros;Metros;Caixas;");
			
			// Created only after the load so that getCount and getView find m_tabela set.
			m_adapter = new EncomendaListaAdapter(ctx, m_cliente, munidades);
			m_listview.setAdapter(m_adapter);

		}
		
		/**
		 * Joins Movimentos to Produtos for the product description and filters only on the
		 * customer code, sorted by description. Rows whose product is missing from Produtos are
		 * dropped by the inner join. Any failure leaves an empty list, so the adapter never sees
		 * null.
		 */
		private void LoadEncomenda(String codigo) {
			try {
				
				DB_Empresa db_empresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				db_empresa.open();
				Cursor c = null;
				try {
				
				String sSql = "Select  Movimentos.*,  Produtos.Descricao as ProdutoDescricao from Movimentos INNER JOIN Produtos on Produtos.Codigo=Movimentos.Produto where Cliente=? Order by Produtos.Descricao ;";
				String[] sArgs = {codigo};
				
				c = db_empresa.Database().rawQuery(sSql, sArgs);
				
				// Reset before reading, so a customer with no rows gets an empty list.
				m_tabela = new ArrayList<EncomendaLinha>();
				
				// The count check avoids reading an empty cursor. moveToFirst is needed because
				// the do/while reads before it advances.
				if ((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();
					
					do {
						EncomendaLinha item = new EncomendaLinha();
						// Columns are looked up by name on every row. A missing column gives index
						// -1, the getter throws, and the outer catch leaves the list empty.
						item.NumRegisto = c.getInt(c.getColumnIndex("NumRegisto"));
						item.Proveniencia = c.getInt(c.getColumnIndex("Proveniencia"));
						item.Cliente = c.getString(c.getColumnIndex("Cliente"));
						item.Produto = c.getString(c.getColumnIndex("Produto"));
						item.ProdutoDescricao = c.getString(c.getColumnIndex("ProdutoDescricao"));
						item.Data = c.getString(c.getColumnIndex("Data"));
						item.Hora = c.getString(c.getColumnIndex("Hora"));
						item.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
						item.Preco = c.getDouble(c.getColumnIndex("Preco"));
						item.Desconto1 = c.getDouble(c.getColumnIndex("Desconto1"));
						item.Desconto2 = c.getDouble(c.getColumnIndex("Desconto2"));
						item.Desconto3 = c.getDouble(c.getColumnIndex("Desconto3"));
						item.Promo = c.getString(c.getColumnIndex("Promo"));
						item.Obs = c.getString(c.getColumnIndex("Obs"));
						item.ObsGeral = c.getString(c.getColumnIndex("ObsGeral"));
						item.EnviadoECN = c.getString(c.getColumnIndex("EnviadoECN"));
						item.UnidadePos = c.getInt(c.getColumnIndex("UnidadePos"));
						item.Unidade = c.getString(c.getColumnIndex("Unidade"));
						item.DataEntrega = c.getString(c.getColumnIndex("DataEntrega"));
						item.Promo = c.getString(c.getColumnIndex("Promo"));
						item.Promocao = c.getString(c.getColumnIndex("Promocao"));
						
						m_tabela.add(item);
					}   while (c.moveToNext());
				}
				
				} finally {
					// Closes the cursor and the database even when mapping a row throws, before
					// the outer catch resets the list.
					if (c != null) {
						c.close();
					}
					db_empresa.close();
				}
			}   catch (Exception e) {
				e.printStackTrace();
				m_tabela = new ArrayList<EncomendaLinha>();
			}
		}
		

	}
	
	/**
	 * Prints the order text with ImprimeEncomenda on a worker thread. An indeterminate progress
	 * dialog covers the screen from onPreExecute until onPostExecute dismisses it.
	 */
	private class ImprimeClass extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog pgPrint;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgPrint.dismiss();
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgPrint = ProgressDialog.show(ctx, "Aguarde por Favor", "Imprimindo", true);
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_via=1;
				ImprimeEncomenda ();
			}catch (Exception e) {
				// Print errors are only logged; the dialog is still dismissed in onPostExecute.
				e.printStackTrace();
			}
			return null;
		}

	} 
	
	/**
	 * Shortens a line by abbreviating two words. String.replace changes every occurrence, so
	 * "Processado por computador" becomes "Proc. p/ computador", and "por" inside a longer word is
	 * replaced too.
	 */
	private String ShrinkNotaCert(String sLinha) {
		String sRet = sLinha;
		
		sRet = sRet.replace("Processado", "Proc.");
		sRet = sRet.replace("por", "p/");
		
		return sRet;
	}
	
	/**
	 * Writes an order note to zprinter in this order: company header, customer block, title, date
	 * and seller, a product table, optional totals, two signature fields and a footer. It selects
	 * only the customer's rows whose Proveniencia equals MainMod.Proveniencia_Encomendas. When
	 * there are none, nothing is printed.
	 */
	private void ImprimeEncomenda () {
		
		SaveSettings.setStringSetting(ctx, "zprinter", m_printeraddr);
		
		DB_Empresa db_empresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		
		try {

			db_empresa.open();
			
			
			// Proveniencia is put into the SQL text as a number, and the customer code is bound as
			// a parameter.
			String sSql = "Select Movimentos.Cliente, Clientes.Deferencia, Clientes.Descricao as ClienteDesc, Clientes.Morada, Clientes.Localidade, Clientes.CodigoPostal, Clientes.Contribuinte, Movimentos.Data, Movimentos.Produto, Produtos.Descricao as ProdutoDesc, Movimentos.Quantidade, Movimentos.Preco, Movimentos.Desconto1, "+
					"Movimentos.Desconto2, Movimentos.Desconto3 from Movimentos Inner Join Clientes on Clientes.Codigo = Movimentos.Cliente Inner Join Produtos on Produtos.Codigo = Movimentos.Produto "+ 
					"Where Movimentos.Proveniencia="+String.valueOf(MainMod.Proveniencia_Encomendas)+" and Movimentos.Cliente=?";
			
			String[] sArgs = {m_cliente.Codigo};
			
	    	Cursor c = db_empresa.Database().rawQuery(sSql, sArgs);
			
	        // On a new cursor, moveToNext moves to the first row; it returns false for an empty
	        // result and skips all printing.
	        if (c.moveToNext()) {

				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.SetBold(2);
				zprinter.L(MainMod.EmpresaCab1);
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
				zprinter.SetBold(0);
				zprinter.NewLine();

				if (MainMod.EmpresaCab2.trim().length() > 0) {
					zprinter.L("  " + MainMod.EmpresaCab2);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab3.trim().length() > 0) {
					zprinter.L("  " + MainMod.EmpresaCab3);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab4.trim().length() > 0) {
					zprinter.L("  " + MainMod.EmpresaCab4);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab5.trim().length() > 0) {
					zprinter.L("  " + MainMod.EmpresaCab5);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab6.trim().length() > 0) {
					zprinter.L("  " + MainMod.EmpresaCab6);
					zprinter.NewLine();
				}

				zprinter.NewLine();
				// Customer fields are read from the first row. The query is filtered to one
				// customer, so every row carries the same values.
				zprinter.L("  " + c.getString(c.getColumnIndex("Deferencia")));
				zprinter.NewLine();
				zprinter.L("  " + c.getString(c.getColumnIndex("ClienteDesc")));
				zprinter.NewLine();
				zprinter.L("  " + c.getString(c.getColumnIndex("Morada")));
				zprinter.NewLine();
				zprinter.L("  " + c.getString(c.getColumnIndex("Localidade")));
				zprinter.NewLine();
				zprinter.L("  " + c.getString(c.getColumnIndex("CodigoPostal")));
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.SetBold(2);
				zprinter.C("<< Nota de Encomenda >>");
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.L(" Data da Encomenda:"+Funcoes.gData(c.getString(c.getColumnIndex("Data"))));
				zprinter.R("(Vend:"+MainMod.Vendedor+")");
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.SetBold(2);
				// Draws a rule of "=" as wide as the printer's column count.
				zprinter.L(Funcoes.getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				
				// With flag 0 the table has two columns: product on the left and quantity on the
				// right. Otherwise quantity, price and discounts are placed at getPrintCols()-25,
				// -10 and getPrintCols(), for example 23, 38 and 48 on a 48-column printer.
				if (MainMod.ImprimePrecoDescontoEncomenda == 0) {
					zprinter.L("Produto");
					zprinter.R("Quantidade");
				}else {
					zprinter.L("Produto");
					zprinter.R("Quantidade",  zprinter.getPrintCols()-25);
					zprinter.R("Preço",  zprinter.getPrintCols()-10);
					zprinter.R("Descontos",  zprinter.getPrintCols());
				}
				
				zprinter.NewLine();
				zprinter.L(Funcoes.getString("=", zprinter.getPrintCols()));
				
	            // The first row is already current from the moveToNext above, so it is printed
	            // too. The moveToNext at the end of the loop advances until isAfterLast.
	            while (!c.isAfterLast()) {
	            	zprinter.NewLine();
	            	zprinter.SetBold(0);
	            	
					if (MainMod.ImprimePrecoDescontoEncomenda == 0) {
		            	zprinter.L(c.getString(c.getColumnIndex("ProdutoDesc")));
		            	zprinter.R(Funcoes.FDNum(c.getDouble(c.getColumnIndex("Quantidade")), MainMod.Config_DecimaisQuantidade));
					}else {
		            	zprinter.L(c.getString(c.getColumnIndex("ProdutoDesc")));
		            	// In the detailed layout the description takes its own line, and the
		            	// figures go on the next line.
		            	zprinter.NewLine();
		            	zprinter.R(Funcoes.FDNum(c.getDouble(c.getColumnIndex("Quantidade")), MainMod.Config_DecimaisQuantidade),  zprinter.getPrintCols()-25);
		            	zprinter.R(Funcoes.FDNum(c.getDouble(c.getColumnIndex("Preco")), MainMod.Config_DecimaisPreco),  zprinter.getPrintCols()-10);
		            	
		            	// Unlike quantity and price, the discounts are not formatted by FDNum.
		            	// They are the cursor's string form of each column, joined with "+".
		            	String sDesc = c.getString(c.getColumnIndex("Desconto1")).concat("+").concat(c.getString(c.getColumnIndex("Desconto2"))).concat("+").concat(c.getString(c.getColumnIndex("Desconto3")));
		            	zprinter.R(sDesc,  zprinter.getPrintCols());
					}
		            
		            
		            c.moveToNext();
	            }
	            
	            zprinter.NewLine();
				zprinter.SetBold(2);
				zprinter.L(Funcoes.getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				
	    		// Totals come from TotaisEncomenda for the same customer and are printed only when
	    		// the setting is 1.
	    		if (MainMod.ImprimeTotaisEncomenda == 1) {
	    			TotaisEncomenda totais = new TotaisEncomenda(ctx, MainMod.DB_EmpresaName, m_cliente.Codigo);

	    			zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Total Incidência:", 10);
					zprinter.R(Funcoes.FDNum(totais.TotalIliq, MainMod.Config_DecimaisGeral));
					zprinter.NewLine();
					zprinter.L("Total Descontos:", 10);
					zprinter.R(Funcoes.FDNum(totais.TotalDescontos, MainMod.Config_DecimaisGeral));
					zprinter.NewLine();
					zprinter.L("Total IVA:", 10);
					zprinter.R(Funcoes.FDNum(totais.TotalIva, MainMod.Config_DecimaisGeral));
					zprinter.NewLine();
					zprinter.L("Total Documento:", 10);
					zprinter.R(Funcoes.FDNum(totais.TotalGeral, MainMod.Config_DecimaisGeral));
	    		}

				zprinter.NewLine();
				zprinter.NewLine();

				// Each caption is centred in half of the line: 0 to (cols-2)/2 and then to cols,
				// for example 0–23 and 23–48 on 48 columns.
				zprinter.C("Vendedor", 0, (zprinter.getPrintCols()-2)/2);
				zprinter.C("Cliente", (zprinter.getPrintCols()-2)/2, zprinter.getPrintCols());
				
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.C(Funcoes.getString("_", 15), 0, (zprinter.getPrintCols()-2)/2);
				zprinter.C(Funcoes.getString("_", 15), (zprinter.getPrintCols()-2)/2, zprinter.getPrintCols());
				zprinter.NewLine();
				zprinter.NewLine();

				zprinter.SetBold(0);
				zprinter.L("Processado por computador"); zprinter.NewLine();
				zprinter.L("* art.7 Dec. Lei 147/2003"); zprinter.NewLine();
				zprinter.NewLine();zprinter.NewLine();

			}
	        
			// Reached only when printing did not throw; any exception goes to the catches below,
			// which only log it.
			c.close();
			db_empresa.close();

			
		}   catch (SQLiteException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private String GetContribImpDocCliRapid(String sCont) {
		String sRet = "";
		
		sRet = sCont;
		
		return sRet;
	}

	private void SetZPrinter() {
	}
	
	/**
	 * Gives each header cell of the list a light grey background and black text. Both layout
	 * variants must contain these ids, because findViewById returns null for a missing one and the
	 * next call would then throw.
	 */
	private void PintaCabecalho() {
		TextView tv = (TextView) findViewById(R.id.encomendalista_cabcodigo);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);
		
		tv = (TextView) findViewById(R.id.encomendalista_cabdescricao);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabd1);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);
		
		tv = (TextView) findViewById(R.id.encomendalista_cabd2);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabd3);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabpreco);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabcodigo);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);
		
		tv = (TextView) findViewById(R.id.encomendalista_cabdescricao);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabd1);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);
		
		tv = (TextView) findViewById(R.id.encomendalista_cabd2);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabd3);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabpreco);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabobs);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);

		tv = (TextView) findViewById(R.id.encomendalista_cabdataentrega);
		tv.setBackgroundColor(Color.LTGRAY);
		tv.setTextColor(Color.BLACK);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Both items go in group 1 with the same order value, and their ids are matched in
		// onOptionsItemSelected.
		MenuItem mnuItem = menu.add(1, MNU_OBSGERAL, 0, "Observação Geral");
		mnuItem.setIcon(R.drawable.edit_48);
		
		mnuItem = menu.add(1, MNU_IMPENCOME, 0, "Encerrar Nota Encomenda");
		mnuItem.setIcon(R.drawable.printer_48);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case MNU_OBSGERAL:{
				// Opens the note list with type "G". The chosen text comes back under
				// FRMOBSGERALLISTA in onActivityResult.
				Intent intent = new Intent(ctx, frmObsGeralLista.class);
				Bundle b = new Bundle();
				b.putString("tipoobs", "G");
				intent.putExtras(b);
				startActivityForResult(intent, MainMod.FRMOBSGERALLISTA);
				
				break;

			}case MNU_IMPENCOME:{
				// Opens the closing screen with the customer code and the configured document
				// type. It passes the current date from Funcoes.string_getCurrentDateAMD for both
				// date arguments and an empty string as the last argument. The result arrives
				// under FRMENCOMENDASFECHAR.
				startActivityForResult(frmEncomendasFechar.GetBaseIntent(ctx, m_cliente.Codigo, MainMod.Config_TipoENC, Funcoes.string_getCurrentDateAMD(), Funcoes.string_getCurrentDateAMD(), ""), MainMod.FRMENCOMENDASFECHAR);
				
				break;
			}
				
		}
		
		// Returns false in every case, including after an item has been handled.
		return false;
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Acts only on a successful close whose extras include "NumGerado"; the generated type,
		// number and year are kept in the fields.
		if ((requestCode == MainMod.FRMENCOMENDASFECHAR) && (resultCode == RESULT_OK)) {
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					
					if (b.containsKey("NumGerado")) {
						
						m_numero = b.getString("NumGerado");
						m_tipo = b.getString("TipoGerado");
						m_ano = b.getString("AnoGerado");
						
						// Printing needs both the "Imprimir" flag and Bluetooth enabled. In that
						// case the activity closes only when ImprimeDocs calls back, after a toast
						// if the message is not blank. Otherwise the else branch calls
						// TostaBluetooth and closes at once, whether printing was declined or
						// Bluetooth is off.
						if (b.getBoolean("Imprimir") && Funcoes.CheckBluetoothEnabled(this)) {
								
							m_pgDialog = ProgressDialog.show(ctx, "Imprimindo !", "", true);
							
							ImprimeDocs iDocs = new ImprimeDocs(this.ctx, m_pgDialog);
							iDocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
								
								@Override
								public void onImprimiu(String aMsg) {
									m_pgDialog.dismiss();
									
									if (aMsg.trim().length() > 0) {
										
										Toast.makeText(ctx, aMsg, Toast.LENGTH_SHORT).show();
										
										finish();
										
									}else {
										finish();
									}
									
								}
							});
							
							iDocs.ImprimeEncomenda(m_tipo, m_numero, m_ano, 1);
							
						}else {
							Funcoes.TostaBluetooth(ctx, null);
							
							finish();
						}
					}
				
				}
				
			}	
			
		}
			
			
		// Writes the chosen note to ObsGeral on every Movimentos row of this customer. SQLite
		// matches table and column names regardless of case, so "movimentos" and "cliente" find
		// them.
		if ((requestCode == MainMod.FRMOBSGERALLISTA) && (resultCode == RESULT_OK)) {
			Bundle b = data.getExtras();
			String sResult = b.getString("obs");
			
			DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			db.open();
			
			ContentValues statement = new ContentValues();
			statement.put("ObsGeral", sResult);
			
			db.Database().update("movimentos", statement, "cliente=?", new String[]{m_cliente.getCodigo()});
			db.close();
		}
	
	}
	
	/**
	 * Binds the outer m_tabela to row views and keeps database, list and views in step on every
	 * button press. Its constructor registers a Receiver for the edit screen's broadcast; the
	 * owner must call UnregisterRec when closing.
	 */
	public class  EncomendaListaAdapter extends BaseAdapter {

		/**
		 * One receiver serves all rows. Each Editar click replaces its listener, so only the row
		 * clicked last handles the next broadcast.
		 */
		Receiver	 rec;
		
		private Context c;
		private Cliente m_cliente;
		private ArrayList<String> m_listaUnidades;
		
		public EncomendaListaAdapter(Context aCtx, Cliente aCliente, ArrayList<String> aListaUnidades) {
			
			this.m_cliente = aCliente;
			this.c = aCtx;
			
			this.m_listaUnidades = aListaUnidades;
			
			IntentFilter filter = new IntentFilter("pt.elsif.wencodroid.produtoslistaeditar");
			rec = new Receiver();
			
			try {
				// The RECEIVER_NOT_EXPORTED flag exists from API 33, so older versions use the
				// two-argument registration.
				if (Build.VERSION.SDK_INT >= 33) {
					aCtx.registerReceiver(rec, filter, RECEIVER_NOT_EXPORTED);
				}else {
					aCtx.registerReceiver(rec, filter);
				}
		        
			}   catch (Exception e) {
		           // A failed registration is only logged, and results from the edit screen would
		           // then not reach the list.
		           Log.e("Register Receiver", e.getMessage(), e);
			}
		}
		
		public void UnregisterRec() {
			try {
				c.unregisterReceiver(rec);
			}   catch (Exception e) {
			}
		}

		@Override
		public int getCount() {
			// Reads the live list size, so removals elsewhere show after notifyDataSetChanged.
			return m_tabela.size();
		}

		@Override
		public Object getItem(int position) {
			return m_tabela.get(position);
		}

		public void Remove(int item) {
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift when a row is removed.
			return position;
		}

		@Override
		public View getView(final int colpos, View aconvertView, ViewGroup parent) {
			final ImageButton btnEditar,  btnMais, btnMenos;
			final TextView tv_descricao, tv_codigo, tv_Quantidade, tv_d1, tv_d2, tv_d3, tv_preco, tv_obs, tv_dataentrega, tv_unidades;
			
			final EncomendaLinha item = m_tabela.get(colpos);
			
			View convertView = aconvertView;
			
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (bigscr) {
					convertView = li.inflate(R.layout.encomendalistacols_tab, null);
				} else {
					convertView = li.inflate(R.layout.encomendalistacols, null);
				}
			}
			
			// ColPos travels with the line to the edit screen and back, so the receiver knows
			// which entry of m_tabela to update.
			item.ColPos = colpos;
			m_tabela.get(colpos).ColPos = colpos;
			
			tv_codigo = (TextView) convertView.findViewById(R.id.encomendalistacols_codigo);
			tv_codigo.setText(item.Produto);
			
			tv_descricao = (TextView) convertView.findViewById(R.id.encomendalistacols_descricao);
			tv_descricao.setText(item.ProdutoDescricao);
			
			tv_preco = (TextView) convertView.findViewById(R.id.encomendalistacols_preco);
			tv_preco.setTextSize(20);
			// Price uses the configured decimals plus a euro sign. Discounts show 4 decimals here,
			// while the update paths below show 2.
			tv_preco.setText(Funcoes.FDNum(item.Preco, MainMod.Config_DecimaisPreco)+"€");
			
			tv_d1 = (TextView) convertView.findViewById(R.id.encomendalistacols_d1);
			tv_d1.setText(Funcoes.FDNum(item.Desconto1, 4)+"%");

			tv_d2 = (TextView) convertView.findViewById(R.id.encomendalistacols_d2);
			tv_d2.setText(Funcoes.FDNum(item.Desconto2, 4)+"%");
			
			tv_d3 = (TextView) convertView.findViewById(R.id.encomendalistacols_d3);
			tv_d3.setText(Funcoes.FDNum(item.Desconto3, 4)+"%");
			
			tv_Quantidade = (TextView) convertView.findViewById(R.id.encomendalistacols_quantidade);
			tv_Quantidade.setTextColor(Color.YELLOW);
			tv_Quantidade.setTextSize(20);	
			tv_Quantidade.setText(Funcoes.FDNum(item.Quantidade, MainMod.Config_DecimaisQuantidade));
			
			tv_obs = (TextView) convertView.findViewById(R.id.encomendalistacols_obs);
			tv_obs.setText(item.Obs);
			
			tv_dataentrega = (TextView) convertView.findViewById(R.id.encomendalistacols_dataentrega);
			tv_dataentrega.setText(Funcoes.gData(item.DataEntrega));
			
			tv_unidades = (TextView) convertView.findViewById(R.id.encomendalistacols_unidades);
			tv_unidades.setBackgroundColor(Color.LTGRAY);
			tv_unidades.setTextColor(Color.RED);
			tv_unidades.setHeight(32);
			
			// A null unit becomes "" so the display and the tap logic treat it as no unit.
			if (item.Unidade == null) {
				item.Unidade="";
			}
			
			tv_unidades.setText(item.Unidade);
			
			tv_unidades.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View aView) {
					// Units cycle only while the quantity is non-zero. An empty unit starts from
					// -1, so the next index is 0; otherwise the index after UnidadePos is used.
					// With a list of n entries, position n-1 gives index n, which fails the size
					// check: the unit becomes "unidades" at position -1, and the next tap goes
					// back to index 0.
					if (item.Quantidade != 0) {
						int iPos = item.UnidadePos;
						String sUnidadeCorrente = item.Unidade;
						
						if (sUnidadeCorrente == null) {
							sUnidadeCorrente = "";
						}
						
						if (sUnidadeCorrente.length() == 0) {
							iPos = -1;
						}

						iPos += 1;
						
						String sUnidade = "";
						
						if (m_listaUnidades.size() > iPos) {
							sUnidade = m_listaUnidades.get(iPos);						
							
							tv_unidades.setText(sUnidade);
							
							item.UnidadePos = iPos;
							item.Unidade = sUnidade;
							
						}else {
							sUnidade = "unidades";
							tv_unidades.setText(sUnidade);
							iPos = -1;
							
							item.UnidadePos = iPos;
							item.Unidade = sUnidade;
							
						}

						// Saves the new position and unit name for this customer and product.
						EncomendasIO encomendaio = new EncomendasIO(c);
						encomendaio.ActualizaUNIEncomenda(m_cliente.getCodigo(), item.Produto, iPos, sUnidade);
						
					}
					
				}
			});
			
			btnEditar = (ImageButton) convertView.findViewById(R.id.encomendalistacols_editar);
			btnEditar.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View aView) {
					Toast.makeText(c, "Editar os dados do produto na encomenda", Toast.LENGTH_LONG).show();
					return true;
				}
			});
			
			btnEditar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					final Context cprod = v.getContext();
					// The listener is set before the edit screen starts so that the broadcast it
					// sends back is handled for this row.
					rec.setOnReciveListener(new Receiver.onDataReceived() {
						
						@Override
						public void onReceived(Intent intent) {
							boolean bResult = false;
							int iRemove = 0;

							try {
								// Only a broadcast with "gravou" equal to 1 counts as a saved
								// edit; anything else is ignored.
								bResult = intent.getIntExtra("gravou", 0) == 1;
							}   catch (Exception e) {
							}
							
							if (bResult){
								
								EncomendaLinha linha = (EncomendaLinha) intent.getSerializableExtra("encomendalinha") ;
								
								EncomendasIO encomendaio = new EncomendasIO(cprod);
								// A return value of 1 means the line was removed from the order;
								// the row is taken out of the list after the updates below.
								iRemove = encomendaio.ActualizaEncomendaManual(m_cliente.getCodigo(), linha.Produto, linha.Quantidade, 
										linha.Preco, linha.Desconto1, linha.Desconto2, linha.Desconto3);
								
								encomendaio.ActualizaOBSEncomenda(m_cliente.getCodigo(), linha.Produto, linha.Obs);
								
								m_tabela.get(linha.ColPos).Quantidade = linha.Quantidade;
								m_tabela.get(linha.ColPos).Desconto1 = linha.Desconto1;
								m_tabela.get(linha.ColPos).Desconto2 = linha.Desconto2;
								m_tabela.get(linha.ColPos).Desconto3 = linha.Desconto3;
								m_tabela.get(linha.ColPos).Preco = linha.Preco;
								m_tabela.get(linha.ColPos).Obs = linha.Obs;
								
								tv_Quantidade.setText(Funcoes.FDNum(linha.Quantidade, MainMod.Config_DecimaisQuantidade));
								tv_preco.setText(Funcoes.FDNum(linha.Preco, MainMod.Config_DecimaisPreco)+"€");
								tv_d1.setText(Funcoes.FDNum(linha.Desconto1, 2)+"%");
								tv_d2.setText(Funcoes.FDNum(linha.Desconto2, 2)+"%");
								tv_d3.setText(Funcoes.FDNum(linha.Desconto3, 2)+"%");
								tv_dataentrega.setText(Funcoes.gData(linha.DataEntrega));
								tv_obs.setText(linha.Obs);
								
								// The "dataentrega_op" extra sets the scope of the delivery date.
								// 1 sets it on this row only, 2 on every row, and 3 only on rows
								// with no date. Any other value leaves all dates unchanged.
								int sTipoDataEntrega = intent.getExtras().getInt("dataentrega_op");
								
								if (sTipoDataEntrega == 1) {
									m_tabela.get(colpos).DataEntrega = linha.DataEntrega;
									
								}else {
									if (sTipoDataEntrega == 2) {
										for (EncomendaLinha eItem : m_tabela) {
											eItem.DataEntrega = linha.DataEntrega;
										}
										
									}else {
										if (sTipoDataEntrega == 3) {
											/* Utilizar a data definida para as linhas que ainda não tenham data de entrega !! */
											
											for (EncomendaLinha eItem : m_tabela) {
												if (eItem.DataEntrega == null) {
													eItem.DataEntrega = linha.DataEntrega;
												}
											}
											
										}
									}
								}
								
								
								// Removal comes last so that colpos still points at the right
								// entry during the updates above.
								if (iRemove == 1) {
									m_tabela.remove(colpos);
								}
								
								// Rebinds every visible row, so all rows show the changed dates
								// and the removal.
								notifyDataSetChanged();
								
							}
						}
					});
					
					// Started with startActivity, not for a result, so the edit screen's answer
					// comes back only through the broadcast handled above.
					Intent intent = new Intent(cprod, frmProdutosListaEditar.class);
					Bundle b = new Bundle();
					
					EncomendaLinha eLinha = m_tabela.get(colpos);
					
					b.putString("FormOrigem", "Encomenda");
					b.putSerializable("encomendalinha", eLinha);
					b.putSerializable("cliente", m_cliente);
					intent.putExtras(b);
					
					cprod.startActivity(intent);
				}
				
			});
			
			
			btnMais = (ImageButton) convertView.findViewById(R.id.encomendalistacols_mais);
			btnMais.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View aView) {
					Toast.makeText(c, "Aumentar em 1 a quantidade a encomendar do produto", Toast.LENGTH_LONG).show();
					return true;
				}
			});
			
			btnMais.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Adds 1, for example 2 becomes 3, and saves it. A return of 1 removes the
					// row. Otherwise, when retVal.retUpdate is set, the recalculated discounts are
					// shown and stored on the item.
					item.Quantidade = item.Quantidade + 1;
					tv_Quantidade.setText(Funcoes.FDNum(item.Quantidade, MainMod.Config_DecimaisQuantidade));
					
					EncomendasIO encomendaio = new EncomendasIO(c);
					
					CRetUpdateEncomenda retVal = new CRetUpdateEncomenda();
					int iRetVal = encomendaio.ActualizaEncomenda(m_cliente.getCodigo(), item.Produto, item.Quantidade, retVal);
					
					if (iRetVal == 1){
						m_tabela.remove(colpos);
					}else{
						if (retVal.retUpdate) {
							tv_d1.setText(Funcoes.FDNum(retVal.retDesc1Per, 2)+"%");
							tv_d2.setText(Funcoes.FDNum(retVal.retDesc2Per, 2)+"%");
							tv_d3.setText(Funcoes.FDNum(retVal.retDesc3Per, 2)+"%");
							
							item.Desconto1 = retVal.retDesc1Per;
							item.Desconto2 = retVal.retDesc2Per;
							item.Desconto3 = retVal.retDesc3Per;
						}
					}
					
					notifyDataSetChanged();
					
				}
			});
			
			
			btnMenos = (ImageButton) convertView.findViewById(R.id.encomendalistacols_menos);
			btnMenos.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View aView) {
					Toast.makeText(c, "Diminuir em 1 a quantidade a encomendar do produto", Toast.LENGTH_LONG).show();
					return true;
				}
			});
			
			btnMenos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Above 1 the quantity is lowered by 1 and saved. A quantity above 0 and at
					// most 1, such as 1 or 0.5, asks for confirmation first. A quantity of 0 or
					// less does nothing.
					if (item.Quantidade>0) {
						if (item.Quantidade > 1){
							item.Quantidade = item.Quantidade -1;
							
							CRetUpdateEncomenda retVal = new CRetUpdateEncomenda();
							
							tv_Quantidade.setText(Funcoes.FDNum(item.Quantidade, MainMod.Config_DecimaisQuantidade));
							
							EncomendasIO encomendaio = new EncomendasIO(c);
							
							int iRetVal = encomendaio.ActualizaEncomenda(m_cliente.getCodigo(), item.Produto, item.Quantidade, retVal);
							
							if (iRetVal == 1){
								m_tabela.remove(colpos);
							}else{
								if (retVal.retUpdate) {
									tv_d1.setText(Funcoes.FDNum(retVal.retDesc1Per, 2)+"%");
									tv_d2.setText(Funcoes.FDNum(retVal.retDesc2Per, 2)+"%");
									tv_d3.setText(Funcoes.FDNum(retVal.retDesc3Per, 2)+"%");
									
									item.Desconto1 = retVal.retDesc1Per;
									item.Desconto2 = retVal.retDesc2Per;
									item.Desconto3 = retVal.retDesc3Per;
								}
							}
							
							notifyDataSetChanged();
						}else{
							
							Alert xx = new Alert(frmEncomendaLista.this.ctx);
							xx.ShowOkCancelAlert("Quantidade Zero:", "Pretende Eliminar a Linha?");
							xx.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context context, int aOpcao, String mensagem, String inputtext1, String inputtext2) {
									int iRetVal = 0;
									
									// Option 1 confirms: the quantity becomes 0 and is saved
									// without a result holder. The row leaves the list only when
									// the save returns 1.
									if (aOpcao == 1) {
										item.Quantidade = 0;
										tv_Quantidade.setText(Funcoes.FDNum(item.Quantidade, MainMod.Config_DecimaisQuantidade));
										
										EncomendasIO encomendaio = new EncomendasIO(c);
										iRetVal = encomendaio.ActualizaEncomenda(m_cliente.getCodigo(), item.Produto, item.Quantidade, null);
										
										if (iRetVal == 1){
											m_tabela.remove(colpos);
											notifyDataSetChanged();
										}
									}
								}
							});
						}
					}
					
				}
			});
			
			// The plus and minus buttons work only when a customer is set.
			btnMenos.setEnabled(m_cliente != null);
			btnMais.setEnabled(m_cliente != null);
			
			
			
			return convertView;
		}
		
	}
}
