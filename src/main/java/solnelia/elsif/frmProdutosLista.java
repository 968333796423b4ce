/*
 * Shows a list of products with stock, price, discounts and the quantity already on the current
 * Encomenda for each one. onCreate reads the list type, the filters and an optional Cliente from
 * the launching intent, then starts backgroundtask. Its worker thread runs one loader that fills
 * m_tabela from the company database and merges in the Encomenda's lines. onPostExecute wraps
 * m_tabela in ProdutosListaAdapter, whose plus, minus, unit and edit controls save changes through
 * EncomendasIO and keep the in-memory product and Encomenda line in step. Results from the edit
 * screen come back by broadcast to the adapter's Receiver, so that receiver is unregistered when
 * the screen closes.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * State is shared between the UI thread and backgroundtask: the loaders write m_tabela on the
 * worker thread and onPostExecute reads it afterwards on the UI thread, so UI code must not rely
 * on m_tabela before the task completes.
 */
public class frmProdutosLista extends Activity {

	Activity m_formbase;
	Context ctx;
	ListView m_listview;
	String Resultado;
	/**
	 * List type from the intent extra "tipolista". The values "P", "PP", "PC", "PE" and "Manual"
	 * choose the title, and through doInBackground they choose which loader fills m_tabela.
	 */
	String m_tipolista = "";
	/**
	 * Encomenda whose lines are merged into each loaded product. When a Cliente is passed,
	 * onCreate replaces it with the one EncomendasIO loads for that client code, so the intent's
	 * own Encomenda is only used when there is no client.
	 */
	Encomenda m_encomenda;
	/**
	 * Null means browse-only mode: the row buttons are disabled, the unit field is hidden and the
	 * client-specific SQL conditions are left out.
	 */
	Cliente m_cliente;
	private ProdutosListaAdapter m_adapter;
	/**
	 * Rows produced by the last loader. Each loader assigns a fresh list before querying, so a
	 * failed query leaves an empty or partly filled list rather than stale rows.
	 */
	ArrayList<Produto> m_tabela;
	/**
	 * True on large displays; it selects the _tab layouts both for the screen here and for each
	 * row in getView.
	 */
	private boolean bigscr;
	
//	====================================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    
		ctx = frmProdutosLista.this;
		// Computed before any layout is chosen, because both setContentView below and the
		// adapter's row inflation depend on it.
		bigscr = Funcoes.IsBigDisplay(ctx);
		m_formbase = this;
		
		if (bigscr)
			setContentView(R.layout.frmprodutoslista_tab);
		else
			setContentView(R.layout.frmprodutoslista);
		
		// Must run after setContentView, since it looks up the header views in the inflated
		// layout.
		PintaCabecalho();

		Bundle extras = getIntent().getExtras();
		// letra must be present. It is either a description prefix, "Manual" or "NOVO", and it
		// decides which arguments go to backgroundtask below.
		String letra = extras.getString("letra");
		m_tipolista = extras.getString("tipolista");
		// Either extra may be absent; a missing Cliente switches the whole list to browse-only
		// mode.
		m_cliente = (Cliente) getIntent().getSerializableExtra("cliente");
		m_encomenda = (Encomenda) getIntent().getSerializableExtra("encomenda");
		m_listview = (ListView) findViewById(R.id.listView1);

		// With a client, the Encomenda is reloaded from storage by client code and replaces any
		// Encomenda passed in the intent, so quantities reflect what EncomendasIO last saved.
		if (m_cliente != null){
			EncomendasIO encio = new EncomendasIO(ctx);
			m_encomenda = encio.LoadEncomenda(m_cliente.getCodigo());
		}
		
		// An unknown or absent tipolista leaves the default activity title in place.
		if( m_tipolista != null) { 
		
			if (m_tipolista.equals("P"))			 
				setTitle("Selecção de Produtos");
			else if (m_tipolista.equals("PP"))		 
				setTitle("Selecção de Produtos em Promoção");
			else if (m_tipolista.equals("PC"))		 
				setTitle("Selecção de Produtos do Cliente");
			else if (m_tipolista.equals("PE"))		 
				setTitle("Selecção de Produtos já Encomendados");
			else if (m_tipolista.equals("Manual"))		 
				setTitle("Selecção de Produtos Manual");			
		
		}
		
		// Dispatch to backgroundtask. The second argument selects the loader in doInBackground;
		// for "Manual", arguments three to seven carry the codigo, descricao, grupo, familia and
		// subfamilia filters, and CarregaProdutos adds a LIKE clause only for the non-empty ones.
		if (letra.equals("Manual")) {
			
			String codigo = extras.getString("codigo");
			String descricao = extras.getString("descricao");
			String grupo = extras.getString("grupo");
			String familia = extras.getString("familia");
			String subfamilia = extras.getString("subfamilia");
			new backgroundtask().execute(letra, "Manual", codigo, descricao, grupo, familia, subfamilia);
			
		} else if (letra.equals("NOVO")) {
			
				String codigo = extras.getString("codigo");				
				// NOVO reuses the Manual path with only a code filter, so CarregaProdutos matches
				// codes containing that text; for example "12" becomes the pattern "%12%".
				new backgroundtask().execute(letra, "Manual", codigo, "", "", "", "");
				
		} else {
			
			// Letter browsing passes letra as the first argument; for tipolista "P",
			// CarregaProdutos turns it into the description prefix pattern letra + "%".
			new backgroundtask().execute(letra, m_tipolista);
			
		}

	}

//----------------------------------------------------------------------------------------------------		
	@Override
	public void finish() {

		super.finish();
		// The receiver is unregistered here, in onDestroy and in onBackPressed, so this can run
		// more than once. UnregisterRec swallows the exception that a repeated unregister raises.
		if (m_adapter != null) 
			m_adapter.UnregisterRec();
		
	}		

//----------------------------------------------------------------------------------------------------		
	@Override
	protected void onDestroy() {

		if (m_adapter != null) 
			m_adapter.UnregisterRec();
		// The receiver is released before the base class tears the activity down.
		super.onDestroy();
		
	}		

//----------------------------------------------------------------------------------------------------	
		@Override
		public void onBackPressed() {
			
			super.onBackPressed();
			
			if (m_adapter != null) 
				m_adapter.UnregisterRec();
		
			setResult(RESULT_CANCELED);

		}		
		
//----------------------------------------------------------------------------------------------------	
	private void VerTabDescontosNaTabela() {

		String codigo;
		VerTabDescontos descontos;

		// Promotions are looked up per client. Without a client, or with a blank client code, the
		// prices and discounts from the query stay as loaded.
		if ((m_cliente == null) || (m_cliente.getCodigo().trim().length() == 0 ))
			return;

		// One VerTabDescontos lookup per product, using the client, the product, the configured
		// warehouse code and today's date. It runs on the worker thread after CarregaProdutos has
		// closed its own database handle.
		for(Produto item: m_tabela) {

			codigo = item.getCodigo();

			descontos = new VerTabDescontos(ctx, MainMod.DB_EmpresaName, m_cliente.getCodigo(), codigo, MainMod.config_Armazem.Codigo, Funcoes.getCurrentDateAMD());

			// Only a hit ("S") changes the product, and PrecoValor chooses what the promotion
			// replaces: "P" sets only the price, "D" only the three discounts, and "T" both.
			// Because this runs after the row loop, a hit also overrides the price and discounts
			// copied from an Encomenda line.
			if (descontos.Encontrou.equals("S")) {

				item.Promocao = descontos.Encontrou;
				item.Promocao_PrecoValor = descontos.PrecoValor;
				
				if (descontos.PrecoValor.equals("P") || descontos.PrecoValor.equals("T")) 
					item.settempPreco(descontos.Preco);
				
				if (descontos.PrecoValor.equals("T") || descontos.PrecoValor.equals("D")){
					item.setD1(descontos.Desc1);
					item.setD2(descontos.Desc2);
					item.setD3(descontos.Desc3);
				}
				
			}

		}

	}

//----------------------------------------------------------------------------------------------------		
	private void CarregaProdutosCliente() {
		
		// Loads the products linked to the client in ClienteProdutos, ordered by description. Any
		// exception is swallowed silently, leaving m_tabela as far as it was filled.
		try{
			
			m_tabela = new ArrayList<Produto>();
	
			Cursor cursor;
			Produto item;
			String[] params;
			EncomendaLinha enclin;
	
			DB_Empresa database = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			database.open();
	
			// Stays empty when there is no client, so the ClienteProdutos filter then matches only
			// rows whose Cliente is an empty string.
			String ClienteCodigo = "";
			CTabClientes tabclientes = new CTabClientes();
	
			if (m_cliente != null){
				ClienteCodigo = m_cliente.getCodigo();
				tabclientes.LoadDB(ctx, ClienteCodigo);
			}
			
			String sql = "";
			
			// Positional binding: the first ? is the warehouse in the ExistArm subquery and the
			// second is the ClienteProdutos.Cliente filter. The array order must follow the order
			// of the ? marks in sql.
			params = new String[]{MainMod.config_Armazem.Codigo,ClienteCodigo};
			
			// ExistTot is stock across all warehouses, minus all Movimentos quantities, minus
			// pending MovEncLin quantities (Estado 'N'). ExistArm applies the same two
			// subtractions to the configured warehouse's stock only. Example: warehouse stock 10,
			// Movimentos 3 and pending 2 give ExistArm 5.
			sql = " SELECT Produto as Codigo,Produtos.Descricao,Produtos.Situacao, "+ 
					" IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo), 0) "+
					"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
					"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistTot, "+

					"IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo and ArmazensExistencia.Armazem=?), 0) "+
					"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
					"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistArm "; 
			
			// ContaImpostos counts the product's ProdutosImpostos rows with
			// ValorResulSujeitoIva=0. With a client, the text from tabclientes.sqlOutrosImpostos()
			// is appended inside that subquery's WHERE clause.
			if (m_cliente != null) 				
				sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 " + tabclientes.sqlOutrosImpostos() + ") as ContaImpostos ";
			else
				sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 ) as ContaImpostos ";
					
			// Only products linked to this client are listed; rows whose product is missing from
			// Produtos drop out of the inner join.
			sql = sql + " FROM ClienteProdutos INNER JOIN Produtos on ClienteProdutos.Produto=Produtos.Codigo  WHERE ClienteProdutos.Cliente=? ORDER BY Produtos.Descricao";
			
			cursor = database.Database().rawQuery(sql, params);
		    if (cursor != null) {
		        // An empty result skips the loop, leaving m_tabela empty but non-null.
		        if  (cursor.getCount() > 0) {
		        	cursor.moveToFirst();
		        	do {
						item = new Produto();
						item.setCodigo(cursor.getString(cursor.getColumnIndex("Codigo")));
						item.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
						item.setSituacao(cursor.getString(cursor.getColumnIndex("Situacao")));
						item.existArm = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistArm")));
						item.existTot = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistTot")));
						item.contaImpostosSemIva = cursor.getInt(cursor.getColumnIndex("ContaImpostos"));
						
		
						// A product already on the Encomenda takes its quantity, discounts,
						// delivery date, Obs and both prices from the line. Both stock figures are
						// also raised by the line quantity, so ExistArm 5 with a line of 2 shows
						// 7.
						if (m_encomenda != null) {
		
							enclin = m_encomenda.Find(item.getCodigo());
		
							if (enclin != null){
								item.setQuantidade(enclin.Quantidade);
								item.existArm += enclin.Quantidade;
								item.existTot += enclin.Quantidade;
								item.setD1(enclin.Desconto1);
								item.setD2(enclin.Desconto2);
								item.setD3(enclin.Desconto3);
								item.setDataEntrega(enclin.DataEntrega);
								item.setObsLinha(enclin.Obs);
								item.setQuantidade(enclin.Quantidade);
								item.settempPreco(enclin.Preco);
								item.settempPrecoImposto(enclin.PrecoImposto);
							}
						}
		
						m_tabela.add(item);
		
			        } while (cursor.moveToNext());
		        
		        }
		        
		        cursor.close();
		        	
		    }

		    database.close();
			
		} catch (Exception e) {
		}

	}

//----------------------------------------------------------------------------------------------------	

	private void CarregaProdutosSoMovimento() {
		
		// Same columns and Encomenda merge as CarregaProdutosCliente, but the product rows come
		// from this client's Movimentos instead of ClienteProdutos.
		try{
			
			m_tabela = new ArrayList<Produto>();
	
			Cursor cursor;
			Produto item;
			String[] params;
			EncomendaLinha enclin;
	
			DB_Empresa database = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			database.open();
	
			String ClienteCodigo = "";
			CTabClientes tabclientes = new CTabClientes();
	
			if (m_cliente != null){
				ClienteCodigo = m_cliente.getCodigo();
				tabclientes.LoadDB(ctx, ClienteCodigo);
			}
	
			// Same binding order as CarregaProdutosCliente: the warehouse for the ExistArm
			// subquery first, then the client for Movimentos.Cliente.
			params = new String[]{MainMod.config_Armazem.Codigo,ClienteCodigo};
		    
			
			String sql = "";
			
		    sql = "Select Movimentos.Produto as Codigo,Produtos.Descricao,Produtos.Situacao, "+
			    	"IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo), 0) "+
			    	"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
			    	"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistTot, "+

					"IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo and ArmazensExistencia.Armazem=?), 0) "+
					"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
					"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistArm ";			    
			    			    	
		    if (m_cliente != null) 				
		    	sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 " + tabclientes.sqlOutrosImpostos() + ") as ContaImpostos ";
		    else
		    	sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 ) as ContaImpostos ";

			 // The query is driven from Movimentos rather than Produtos, so only products with at
			 // least one Movimentos row for this client appear.
			 sql = sql + "from Movimentos   INNER JOIN Produtos on Movimentos.Produto=Produtos.Codigo "+
				     "Where Movimentos.Cliente=? ORDER BY Produtos.Descricao";
			    
			cursor = database.Database().rawQuery(sql, params);
		    if (cursor != null) {
		        if  (cursor.getCount() > 0) {
		        	cursor.moveToFirst();
		        	do {
						item = new Produto();
						item.setCodigo(cursor.getString(cursor.getColumnIndex("Codigo")));
						item.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
						item.setSituacao(cursor.getString(cursor.getColumnIndex("Situacao")));
						item.existArm = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistArm")));
						item.existTot = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistTot")));
						item.contaImpostosSemIva = cursor.getInt(cursor.getColumnIndex("ContaImpostos"));
						
		
						if (m_encomenda != null) {
		
							enclin = m_encomenda.Find(item.getCodigo());
		
							if (enclin != null){
								item.setQuantidade(enclin.Quantidade);
								item.existArm += enclin.Quantidade;
								item.existTot += enclin.Quantidade;
								item.setD1(enclin.Desconto1);
								item.setD2(enclin.Desconto2);
								item.setD3(enclin.Desconto3);
								item.setDataEntrega(enclin.DataEntrega);
								item.setObsLinha(enclin.Obs);
								item.setQuantidade(enclin.Quantidade);
								item.settempPreco(enclin.Preco);
								item.settempPrecoImposto(enclin.PrecoImposto);
							}
						}
		
						m_tabela.add(item);
		
			        } while (cursor.moveToNext());
		        
		        }
		        
		        cursor.close();
		        	
		    }

		    database.close();
			
		} catch (Exception e) {
		}

	}

	
//----------------------------------------------------------------------------------------------------	
	private void CarregaProdutosPromocao(String procura, boolean bcliente) {
		
		// Loads the products that have an active TabDescontos row for the configured warehouse.
		// procura is appended unchanged to the WHERE clause, and bcliente narrows the promotions
		// to the current client.
		try{

			m_tabela = new ArrayList<Produto>();

			Cursor cursor;
			Produto item;
			EncomendaLinha enclin;

			CTabClientes tabclientes = new CTabClientes();
			
			DB_Empresa database = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			database.open();

			if (m_cliente != null) 
				tabclientes.LoadDB(database, m_cliente.Codigo);

			String DataAtual = Funcoes.getCurrentDateAMD();
			String ClienteCodigo = "";

			if (m_cliente != null) 
				ClienteCodigo = m_cliente.getCodigo();
			
			String[] params;
			// Parameter order mirrors the ? order in sql: ExistArm warehouse, TabDescontos
			// warehouse, the client only when bcliente is true, then today's date twice for the
			// start and end bounds. Adding or moving a placeholder means editing both arrays.
			if (bcliente)
				params = new String[]{MainMod.Config_Armazem,MainMod.Config_Armazem, ClienteCodigo, DataAtual,DataAtual};
			else
				params = new String[]{MainMod.Config_Armazem,MainMod.Config_Armazem, DataAtual,DataAtual};

		    // DISTINCT collapses duplicate rows when several TabDescontos rows match one product,
		    // because every selected column depends only on that product.
		    String sql = "select DISTINCT Codigo,Descricao,Situacao,TabDescontos.Produto as promo, "+
					"IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo), 0) "+
					"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
					"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistTot, "+
					"IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo and ArmazensExistencia.Armazem=?), 0) "+
					"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
					"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistArm ";

		    if (m_cliente != null) 
		    	sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 " + tabclientes.sqlOutrosImpostos() + ") as ContaImpostos ";
		    else
		    	sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 ) as ContaImpostos ";
					
		    // Inner join, so products with no qualifying promotion row are left out.
		    sql = sql + "from Produtos"+ 
					" Inner Join TabDescontos on (TabDescontos.Produto=Produtos.Codigo and TabDescontos.Armazem=? ";

            if (bcliente) 
            	sql = sql + "and TabDescontos.Cliente=? ";
            
            // A promotion row qualifies when both dates are empty strings or today lies between
            // them. The dates compare as text against Funcoes.getCurrentDateAMD(), so they must
            // share its format for the ordering to hold.
            sql = sql + "and ((TabDescontos.DataInicial='' and TabDescontos.DataFinal='') or (TabDescontos.DataInicial<=? "+
			    			"and TabDescontos.DataFinal>=?))"+
			    			") "+ 
			    			"WHERE descricao=descricao "+ procura + " ORDER BY descricao";

		    cursor = database.Database().rawQuery(sql,params);
		    if (cursor != null) {
		        if  (cursor.getCount() > 0) {
		        	cursor.moveToFirst();

		        	do{
						item = new Produto();
						item.setCodigo(cursor.getString(cursor.getColumnIndex("Codigo")));
						item.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
						item.setSituacao(cursor.getString((cursor.getColumnIndex("Situacao"))));
						item.existTot = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistTot")));
						item.existArm = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistArm")));
						item.contaImpostosSemIva = cursor.getInt(cursor.getColumnIndex("ContaImpostos"));
						
						// Same Encomenda merge as the other loaders, including raising the stock
						// figures by the line quantity.
						if (m_encomenda != null) {

							enclin = m_encomenda.Find(item.getCodigo());

							if (enclin != null){
								item.setQuantidade(enclin.Quantidade);
								item.existArm += enclin.Quantidade;
								item.existTot += enclin.Quantidade;
								item.setD1(enclin.Desconto1);
								item.setD2(enclin.Desconto2);
								item.setD3(enclin.Desconto3);
								item.setDataEntrega(enclin.DataEntrega);
								item.setObsLinha(enclin.Obs);
								item.setQuantidade(enclin.Quantidade);
								item.settempPreco(enclin.Preco);
								item.settempPrecoImposto(enclin.PrecoImposto);
							}
						}

						m_tabela.add(item);

		        	} while (cursor.moveToNext());
		        
		        }
		        
		        cursor.close();
		        	
		    }

		    database.close();
			
		} catch (Exception e) {
		}

	}

//----------------------------------------------------------------------------------------------------	
	private String SQLPreco() {
		
		// Builds the price column pair that CarregaProdutos splices into its select list.
		// Config_TipoPreco "C" takes the tier from the client's Precario and "P" takes it from
		// Config_Preco; tiers "1" to "7" map to PrecoVenda1 to PrecoVenda7. For example, "C" with
		// Precario "3" yields PrecoVenda3 as Preco.
		if (MainMod.Config_TipoPreco.equals("C")) {
			
			if(m_cliente != null) {
				
				if (m_cliente.Precario.equals("1"))				
					return " PrecoVenda1 as Preco, ValorImposto as PrecoImposto ";
				
				else if (m_cliente.Precario.equals("2"))
					return " PrecoVenda2 as Preco, ValorImposto as PrecoImposto ";
				
				else if (m_cliente.Precario.equals("3"))
					return " PrecoVenda3 as Preco, ValorImposto as PrecoImposto ";
				
				else if (m_cliente.Precario.equals("4"))
					return " PrecoVenda4 as Preco, ValorImposto as PrecoImposto ";
				
				else if (m_cliente.Precario.equals("5"))
					return " PrecoVenda5 as Preco, ValorImposto as PrecoImposto ";
				
				else if (m_cliente.Precario.equals("6"))
					return " PrecoVenda6 as Preco, ValorImposto as PrecoImposto ";
				
				else if (m_cliente.Precario.equals("7"))
					return " PrecoVenda7 as Preco, ValorImposto as PrecoImposto ";
				
			}
			
		} else if (MainMod.Config_TipoPreco.equals("P")) {
			
			if (MainMod.Config_Preco.equals("1"))
				return " PrecoVenda1 as Preco , ValorImposto as PrecoImposto ";
			else if (MainMod.Config_Preco.equals("2"))
				return " PrecoVenda2 as Preco , ValorImposto as PrecoImposto ";
			else if (MainMod.Config_Preco.equals("3"))
				return " PrecoVenda3 as Preco , ValorImposto as PrecoImposto ";
			else if (MainMod.Config_Preco.equals("4"))
				return " PrecoVenda4 as Preco , ValorImposto as PrecoImposto ";
			else if (MainMod.Config_Preco.equals("5"))
				return " PrecoVenda5 as Preco , ValorImposto as PrecoImposto ";
			else if (MainMod.Config_Preco.equals("6"))
				return " PrecoVenda6 as Preco , ValorImposto as PrecoImposto ";
			else if (MainMod.Config_Preco.equals("7"))
				return " PrecoVenda7 as Preco , ValorImposto as PrecoImposto ";
			
		}

		// Fallback for any other configuration, an unmatched tier, or "C" without a client. Both
		// columns read as 0, and when a client is present that zero price makes getView fetch one
		// through VerTabDescontos.
		return " 0 as Preco, 0 as PrecoImposto ";

	}

//----------------------------------------------------------------------------------------------------	
	private String SQLDescontos() {

		// Builds the three discount columns aliased Desconto1 to Desconto3. The aliases must stay
		// as they are, because CarregaProdutos reads the columns by those names.
		String Desc1Sql = "";
		String Desc2Sql = "";
		String Desc3Sql = "";

		// TipoDesconto "D" returns three zero columns at once.
		if (MainMod.Config_TipoDesconto.equals("D")){
			
			return " 0 as Desconto1, 0 as Desconto2, 0 as Desconto3";
			
		} else if (MainMod.Config_TipoDesconto.equals("P")) {

			// With "P", each configured value names a product column; for example,
			// Config_Desconto1 "2" gives "Desconto2 as Desconto1".
			Desc1Sql = "Desconto" + MainMod.Config_Desconto1 + " as Desconto1";
			Desc2Sql = "Desconto" + MainMod.Config_Desconto2 + " as Desconto2";
			Desc3Sql = "Desconto" + MainMod.Config_Desconto3 + " as Desconto3";
			
		} else {
			
			Desc1Sql = " 0 as Desconto1";
			Desc2Sql = " 0 as Desconto2";
			Desc3Sql = " 0 as Desconto3";
			
		}
		
		// With "C", the client's own discount values are written into the SQL as literals, chosen
		// by index. If Config_Desconto2 is "1" and m_cliente.Desconto1 prints as 5.0, the column
		// becomes "5.0 as Desconto2". An index other than "1" to "3" keeps the zero set above.
		if (MainMod.Config_TipoDesconto.equals("C")) {
			
			if (m_cliente != null) {
				
				if (MainMod.Config_Desconto1.equals("1"))
					Desc1Sql = m_cliente.Desconto1 + " as Desconto1";
				if (MainMod.Config_Desconto1.equals("2"))
					Desc1Sql = m_cliente.Desconto2 + " as Desconto1";
				if (MainMod.Config_Desconto1.equals("3"))
					Desc1Sql = m_cliente.Desconto3 + " as Desconto1";
				
				if (MainMod.Config_Desconto2.equals("1"))
					Desc2Sql = m_cliente.Desconto1 + " as Desconto2";
				if (MainMod.Config_Desconto2.equals("2"))
					Desc2Sql = m_cliente.Desconto2 + " as Desconto2";
				if (MainMod.Config_Desconto2.equals("3"))
					Desc2Sql = m_cliente.Desconto3 + " as Desconto2";
				
				if (MainMod.Config_Desconto3.equals("1"))
					Desc3Sql = m_cliente.Desconto1 + " as Desconto3";
				if (MainMod.Config_Desconto3.equals("2"))
					Desc3Sql = m_cliente.Desconto2 + " as Desconto3";
				if (MainMod.Config_Desconto3.equals("3"))
					Desc3Sql = m_cliente.Desconto3 + " as Desconto3";				
				
			} else {
				
				Desc1Sql = "0 as Desconto1";
				Desc2Sql = "0 as Desconto2";
				Desc3Sql = "0 as Desconto3";				
				
			}
			
		}

	   // The three parts are joined with commas; the caller adds its own comma before this text.
	   return Desc1Sql + "," + Desc2Sql +","+Desc3Sql;

	}
	
	
//----------------------------------------------------------------------------------------------------		
	private class backgroundtask extends AsyncTask<String, Void, String> {

			/**
			 * Created together with the task, shown in onPreExecute and dismissed in
			 * onPostExecute, both on the UI thread.
			 */
			private final ProgressDialog dialog = new ProgressDialog(frmProdutosLista.this);

	        // can use UI thread here
	        protected void onPreExecute() {
	   		     this.dialog.setMessage("Aguarde por Favor");
	   		     this.dialog.show();
	        	super.onPreExecute();
	        }

	     // automatically done on worker thread (separate from UI thread)
	        protected String doInBackground(final String... args) {
	        		        	
	        	// args[1] selects the loader; args[0] is the description prefix for "P", and
	        	// "Manual" expects the seven arguments built in onCreate.
	        	String param = args[1];

	        	if (param.equals("P")) { 
	        		
	        		CarregaProdutos(args[0], "", "", "", "", "");
	        		
	        	} else if (param.equals("PP")) {

	        		// With a client, promotions are limited to that client's TabDescontos rows;
	        		// without one, every qualifying row for the warehouse counts.
	        		if (m_cliente != null)
	        			 CarregaProdutosPromocao("",true);
				else
					CarregaProdutosPromocao("",false);
					
	        	} else if (param.equals("PC")) {
	        		
					CarregaProdutosCliente();
					
				} else if (param.equals("PE")) {
	        			 
					CarregaProdutosSoMovimento();

				} else if (param.equals("Manual")) {

					String codigo = args[2];
					String descricao = args[3];
					String grupo = args[4];
					String familia = args[5];
					String subfamilia = args[6];
					CarregaProdutos("", codigo, descricao, grupo, familia, subfamilia);					
					
				}
	        	// The result is always null; the loaded rows travel through the shared m_tabela
	        	// field instead.
	        	return null;
	        }

	       // can use UI thread here
	        protected void onPostExecute(final String result) {
	       		
	        	super.onPostExecute(result);
	        	
	            this.dialog.dismiss();
        		// As a result, Resultado always becomes null.
        		Resultado = result;
        		
        		// These are the unit choices that a row's unit field cycles through on each click.
        		ArrayList<String> m_listaUnidades = Funcoes.Lista2ArrayList(" ;UN;KG;Litros;Metros;Caixas;");

        		// The adapter is built only after loading, so it receives the fully populated
        		// m_tabela; its constructor also registers the Receiver.
        		m_adapter = new ProdutosListaAdapter(ctx, m_tabela, m_encomenda, m_listaUnidades);
	            m_listview.setAdapter(m_adapter);

		    }
	        
        
	        private void CarregaProdutos(String letra, String codigo, String descricao, String grupo, String familia, String subfamilia) {
				
				try{            
	        
					// Loads every product, or only those matching the non-empty filters, with
					// price and discount columns from SQLPreco and SQLDescontos, then applies
					// promotions through VerTabDescontosNaTabela. Exceptions are printed and leave
					// m_tabela as far as it was filled.
					m_tabela = new ArrayList<Produto>();

				Cursor cursor;
				Produto item;
				EncomendaLinha enclin;

				String DataAtual = Funcoes.getCurrentDateAMD();
				String ClienteCodigo = "";

				DB_Empresa database = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				database.open();
					
				CTabClientes tabclientes = new CTabClientes();
					if (m_cliente != null) {
					ClienteCodigo = m_cliente.getCodigo();
						tabclientes.LoadDB(ctx, ClienteCodigo);
					}


					// Positional parameters, kept in the same order as the ? marks in sql. Some
					// entries are inserted by index where a placeholder sits between ones already
					// added.
					ArrayList<String> ListaParams = new ArrayList<String>();

					ListaParams.add(MainMod.Config_Armazem);
					ListaParams.add(DataAtual);
					ListaParams.add(DataAtual);
					
					String sql = "Select distinct Codigo,Descricao, Situacao, TabDescontos.Produto as Promo, "+   
						"IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo), 0) "+
						"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
						"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistTot, "+

						"IfNull((Select sum(ArmazensExistencia.Existencia) from ArmazensExistencia where ArmazensExistencia.Produto = Produtos.Codigo and ArmazensExistencia.Armazem=?), 0) "+
						"- IfNull((Select Sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto = Produtos.Codigo),0) "+
						"- IfNull((Select Sum(MovEncLin.QuantNormal) from MovencLin Where MovEncLin.Codigo = Produtos.Codigo and MovEncLin.Estado='N'),0) as ExistArm, ";

					// Inserted at index 1, so the list reads: ExistArm warehouse, TabDescontos
					// warehouse, date, date. This second entry binds TabDescontos.Armazem=?.
					ListaParams.add(1, MainMod.config_Armazem.Codigo);

					// Relies on the trailing comma after ExistArm above. SQLPreco supplies the
					// Preco and PrecoImposto columns and SQLDescontos the three discounts.
					sql = sql + frmProdutosLista.this.SQLPreco()+","+frmProdutosLista.this.SQLDescontos();
					
				if (m_cliente != null) 
				sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 " + tabclientes.sqlOutrosImpostos() + ") as ContaImpostos ";
				else
				sql = sql + ",(Select count(*) from ProdutosImpostos Where ProdutosImpostos.Produto=Produtos.Codigo and ValorResulSujeitoIva=0 ) as ContaImpostos ";

					
					sql = sql + " FROM Produtos ";
					// The left outer join keeps every product; Promo is null where no active
					// promotion exists, and DISTINCT collapses repeats caused by several matching
					// TabDescontos rows.
					sql = sql + " LEFT OUTER JOIN TabDescontos on (TabDescontos.Produto=Produtos.Codigo and TabDescontos.Armazem=? ";
						
				// With a client, the list becomes warehouse, warehouse, client, date, date.
				if (m_cliente != null) {
						sql = sql + " and TabDescontos.Cliente=? ";
						// third placeholder of the query
						ListaParams.add(2, ClienteCodigo);
				}
						
						sql = sql + " and ((TabDescontos.DataInicial='' and TabDescontos.DataFinal='') or (TabDescontos.DataInicial<=? and TabDescontos.DataFinal>=?)))  ";
						
												
					// Anchor condition, so each optional filter below can start with "and".
					sql = sql + " Where descricao=descricao ";

					// Filters are appended in a fixed order, and their values are pushed in that
					// same order. letra is a prefix match and the others match anywhere, so letra
					// "B" with codigo "12" ends params with "B%", "%12%". Each filter string must
					// be non-null.
					if (letra.length() > 0) {
						sql = sql + " and descricao like ? ";
						ListaParams.add(letra+"%");
					}
					
					if (codigo.length() > 0) {
						sql = sql + " and codigo like ? ";
						ListaParams.add("%"+codigo+"%");
					}
					
					if (descricao.length() > 0) {
						sql = sql + " and descricao like ? ";
						ListaParams.add("%"+descricao+"%");
					}
					
					if (grupo.length() > 0) {
						sql = sql + " and grupo like ? ";
						ListaParams.add("%"+grupo+"%");
					}
					
					if (familia.length() > 0) {
						sql = sql + " and familia like ? ";
						ListaParams.add("%"+familia+"%");
					}
					
					if (subfamilia.length() > 0) {
						sql = sql + " and subfamilia like ? ";
						ListaParams.add("%"+subfamilia+"%");
					}
						
					sql = sql + " order by Descricao";

					String[] params = Funcoes.ArrayList2Array(ListaParams);
						
					cursor = database.Database().rawQuery(sql, params);

		      if (cursor != null) {
		          if  (cursor.getCount() > 0) {

		        	  cursor.moveToFirst();
		        	  
		        	  do {
		        		  
						item = new Produto();
							
						item.setCodigo(cursor.getString(cursor.getColumnIndex("Codigo")));
						item.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
						// Price, tax price and discounts come from the SQLPreco and SQLDescontos
						// columns; a matching Encomenda line below overrides all of them except
						// PrecoImposto.
						item.settempPreco(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("Preco"))));
						item.settempPrecoImposto(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("PrecoImposto"))));
						item.setD1(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("Desconto1"))));
						item.setD2(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("Desconto2"))));
						item.setD3(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("Desconto3"))));
						item.setSituacao(cursor.getString(cursor.getColumnIndex("Situacao")));
						item.existArm = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistArm")));
						item.existTot = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("ExistTot")));
						item.contaImpostosSemIva = cursor.getInt(cursor.getColumnIndex("ContaImpostos"));

						// Stock figures are raised by the line quantity, as in the other loaders.
						if (m_encomenda != null){
							enclin = m_encomenda.Find(item.getCodigo());
							if (enclin != null) {
							item.setQuantidade(enclin.Quantidade);
							item.existArm += enclin.Quantidade;
							item.existTot += enclin.Quantidade;
							item.setD1(enclin.Desconto1);
							item.setD2(enclin.Desconto2);
							item.setD3(enclin.Desconto3);
							item.setDataEntrega(enclin.DataEntrega);
							item.setObsLinha(enclin.Obs);
							item.setQuantidade(enclin.Quantidade);
							item.settempPreco(enclin.Preco);
							}
						}
							m_tabela.add(item);

						} while (cursor.moveToNext());
			        }

			        cursor.close();

			      }

		            database.close();
		        
		        // Runs after the database is closed and after every row is built, so promotions
		        // override both the query values and the Encomenda line values. It is skipped if
		        // anything above throws.
		        VerTabDescontosNaTabela();
	        	} catch (Exception e) {
					e.printStackTrace();
				}        
	        }


	 }    

//----------------------------------------------------------------------------------------------------	
	private void PintaCabecalho() {

		// Every header cell gets the same light grey background and black text. The ids must exist
		// in both screen layouts, since either one may be active.
		TextView cod = (TextView) findViewById(R.id.produtoslista_cabcodigo);
		cod.setBackgroundColor(Color.LTGRAY);
		cod.setTextColor(Color.BLACK);

		TextView desc = (TextView) findViewById(R.id.produtoslista_cabdescricao);
		desc.setBackgroundColor(Color.LTGRAY);
		desc.setTextColor(Color.BLACK);

		TextView d1 = (TextView) findViewById(R.id.produtoslista_cabd1);
		d1.setBackgroundColor(Color.LTGRAY);
		d1.setTextColor(Color.BLACK);

		TextView d2 = (TextView) findViewById(R.id.produtoslista_cabd2);
		d2.setBackgroundColor(Color.LTGRAY);
		d2.setTextColor(Color.BLACK);

		TextView d3 = (TextView) findViewById(R.id.produtoslista_cabd3);
		d3.setBackgroundColor(Color.LTGRAY);
		d3.setTextColor(Color.BLACK);

		TextView preco = (TextView) findViewById(R.id.produtoslista_cabpreco);
		preco.setBackgroundColor(Color.LTGRAY);
		preco.setTextColor(Color.BLACK);
		
		TextView precoImposto = (TextView) findViewById(R.id.produtoslista_cabprecoimposto);
		precoImposto.setBackgroundColor(Color.LTGRAY);
		precoImposto.setTextColor(Color.BLACK);
		
		TextView obs = (TextView) findViewById(R.id.produtoslista_cabobs);
		obs.setBackgroundColor(Color.LTGRAY);
		obs.setTextColor(Color.BLACK);
		
	}
	
//====================================================================================================		
	private class ProdutosListaAdapter extends BaseAdapter
	{

		/**
		 * The same Encomenda as the activity's m_encomenda. The row buttons update its lines in
		 * memory after EncomendasIO saves.
		 */
		Encomenda m_encomenda;
		private Context context;
		/**
		 * Listens for the broadcast action registered in the constructor; the edit button installs
		 * the handler that applies the received EncomendaLinha.
		 */
		Receiver rec;
		private ArrayList<Produto> elements;
		private ArrayList<String> m_listaUnidades;

		public ProdutosListaAdapter(final Context context, ArrayList<Produto> elementos, Encomenda encomenda, ArrayList<String> listaUnidades)
		{
			
			m_listaUnidades = listaUnidades;
			m_encomenda = encomenda;
			elements = elementos;
			this.context = context;
			
			// On API 33 and above the registration is marked not exported. Registration failures
			// are logged and leave the adapter without edit callbacks.
			IntentFilter filter = new IntentFilter("pt.elsif.wencodroid.produtoslistaeditar");
			rec = new Receiver();

			try {
				if (Build.VERSION.SDK_INT >= 33) { //33 = Build.VERSION_CODES.TIRAMISU
					context.registerReceiver(rec, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(rec, filter);
				}
			} catch (Exception e) {
				Log.e("Register Receiver", e.getMessage(), e);
			}

			// sincroniza Obs com a lista de encomendas			
			SincronizaObs();
				
	     }

		/**
		 * Called from finish, onDestroy and onBackPressed. Repeated calls throw inside
		 * unregisterReceiver and are ignored.
		 */
		public void UnregisterRec(){
		  try {context.unregisterReceiver(rec);}
		  catch (Exception e){}
		}
		
		@Override
		
		public int getCount()
		{
			
			return elements.size();
			
		}

		@Override
		public Object getItem(int pos)
		{
			
			return elements.get(pos);
			
		}

		@Override
		public long getItemId(int pos)
		{
			
			return pos;
			
		}

		@Override
		public View getView(int pos, View vista, ViewGroup parent)
		{
			
			// Every bind rewrites every field and reattaches every listener, because a recycled
			// view still carries the previous row's text and listeners tied to that row's item and
			// position.
			final int position = pos;			
			final Produto item = elements.get(position);
			final View vw;
			
			vw = vista;
					
			LayoutInflater inflater;
	        
			// Only a missing view is inflated, choosing the _tab row layout on large displays; a
			// recycled view is reused as it is.
			if (vw == null) {
	            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (bigscr)
	            	vista = inflater.inflate(R.layout.encomendasprodutoslistacolunas_tab, null);
	            else
					vista = inflater.inflate(R.layout.encomendasprodutoslistacolunas, null);
			}

			// Código
			TextView ltv_codigo = (TextView) vista.findViewById(R.id.produtoslista_codigo);
			ltv_codigo.setText(item.getCodigo());
			
			//Descrição
			TextView ltv_descricao = (TextView) vista.findViewById(R.id.produtoslista_descricao);
			ltv_descricao.setText(item.getDescricao());

			// Preço
			TextView ltv_preco = (TextView) vista.findViewById(R.id.produtoslista_preco);
			ltv_preco.setTextSize(20);
			// Prices are formatted with Config_DecimaisPreco decimals, discounts with
			// Config_DecimaisGeral and quantities with Config_DecimaisQuantidade.
			ltv_preco.setText(Funcoes.FDNum(item.gettempPreco(), MainMod.Config_DecimaisPreco)+"€");

			// PrecoImposto
			TextView ltv_precoImposto = (TextView) vista.findViewById(R.id.produtoslista_precoImposto);
			ltv_precoImposto.setTextSize(20);
			ltv_precoImposto.setText(Funcoes.FDNum(item.gettempPrecoImposto(), MainMod.Config_DecimaisPreco)+"€");
			

			// Desconto 1
			final TextView ltv_desconto1 = (TextView) vista.findViewById(R.id.produtoslista_d1);
			ltv_desconto1.setText(Funcoes.FDNum(item.getD1(), MainMod.Config_DecimaisGeral)+"%");

			// Desconto 2
			final TextView ltv_desconto2 = (TextView) vista.findViewById(R.id.produtoslista_d2);
			ltv_desconto2.setText(Funcoes.FDNum(item.getD2(), MainMod.Config_DecimaisGeral)+"%");

			// Desconto 3
			final TextView ltv_desconto3 = (TextView) vista.findViewById(R.id.produtoslista_d3);
			ltv_desconto3.setText(Funcoes.FDNum(item.getD3(), MainMod.Config_DecimaisGeral)+"%");

			// Exist. Armazem Label
			TextView txt_lblExistArm = (TextView) vista.findViewById(R.id.lblExistArm);
			txt_lblExistArm.setText("Exist. Arm. " + MainMod.config_Armazem.Codigo);

			// Exist. Armazem
			TextView txt_existArm = (TextView) vista.findViewById(R.id.tvExistArm);
			txt_existArm.setText(Funcoes.string_FDNum(item.existArm, MainMod.config_ParamGeral.CasaDecQuant));

			// Exist. Total Label
			TextView txt_lblExistTot = (TextView) vista.findViewById(R.id.lblExistTot);
			txt_lblExistTot.setText("Exist. Tot. ");

			// Exist. Total
			TextView txt_existTot = (TextView) vista.findViewById(R.id.tvExistTot);
			txt_existTot.setText(Funcoes.string_FDNum(item.existTot, MainMod.config_ParamGeral.CasaDecQuant));
			
			// Quantidade
			final TextView ltv_Quantidade = (TextView) vista.findViewById(R.id.produtoslista_quantidade);
			ltv_Quantidade.setTextColor(Color.YELLOW);
			ltv_Quantidade.setTextSize(20);
			ltv_Quantidade.setText(Funcoes.FDNum(item.getQuantidade(), MainMod.Config_DecimaisQuantidade));

			// Obs
			final TextView ltv_obs = (TextView) vista.findViewById(R.id.produtoslista_obs);
			ltv_obs.setText(item.getObsLinha());
			
			// Unidades
			final TextView ltv_unidades = (TextView) vista.findViewById(R.id.produtoslista_unidades);
			ltv_unidades.setBackgroundColor(Color.LTGRAY);
			ltv_unidades.setTextColor(Color.RED);
			ltv_unidades.setHeight(32);
			
			// Normalises a missing unit to "", so the click handler below treats it as no unit
			// chosen yet.
			if (item.Unidade == null)
				item.Unidade = "";
			
			ltv_unidades.setText(item.Unidade);
			
			// INVISIBLE rather than GONE, so the hidden field still keeps its space in the row
			// layout.
			if (m_cliente == null)
				ltv_unidades.setVisibility(View.INVISIBLE);
							
			ltv_unidades.setOnClickListener(new View.OnClickListener() {

			    public void onClick(View v){

			    	if (m_cliente != null){

			    		// Unit changes apply only when there is a client and the product's
			    		// quantity is non-zero.
			    		if (item.getQuantidade() != 0){
			    		
				    		String unidade, novaunidade;
				    		int unipos;
	
				    		unidade = item.Unidade;
				    		unipos = item.UnidadePos;
				    		
							if (unidade == null)
								unidade = "";
				
							// An empty unit resets the position to -1, so the increment below
							// lands on index 0.
							if (unidade.length() == 0)
								unipos = -1;
				
				    		unipos++;
	
				    		
				    		// Cycles through m_listaUnidades. Past the last entry it shows
				    		// "unidades" with position -1, so the next click returns to index 0;
				    		// with three entries, the positions go 0, 1, 2, then "unidades", then
				    		// 0 again.
				    		if (m_listaUnidades.size() > unipos)
				    		{
								novaunidade = m_listaUnidades.get(unipos);
								ltv_unidades.setText(novaunidade);
								item.UnidadePos = unipos;
								item.Unidade = novaunidade;
				    		} else {
				    			novaunidade = "unidades";
								unipos = -1;
								ltv_unidades.setText("unidades");
								item.UnidadePos = unipos;
								item.Unidade = "unidades";
				    		}
				    		
				    		EncomendasIO encio = new EncomendasIO(context);
				    		// Saves the new position and unit text for this client and product.
				    		encio.ActualizaUNIEncomenda(m_cliente.getCodigo(), item.getCodigo(), unipos, novaunidade);
			    	}
				
			    	}
			    	
			    }
			    
			});
			
			// Botão Editar Manual
			
			ImageButton btn_editar = (ImageButton) vista.findViewById(R.id.produtoslista_editar);

			btn_editar.setOnLongClickListener(new View.OnLongClickListener() {
				
		    	@Override
				public boolean onLongClick(View v) {

					Toast.makeText(context, "Editar os dados do produto na encomenda", Toast.LENGTH_SHORT).show();
		            return true;

				}				
				
			});
			
			btn_editar.setOnClickListener(new View.OnClickListener(){

				public void onClick(final  View v) {
				
					double promoPreco = 0, promoDesconto1 = 0, promoDesconto2 = 0, promoDesconto3 = 0;
					
					boolean ok;
					// Reached only with a client, since the button is disabled otherwise; a false
					// result blocks editing for this client and product.
					ok = MainMod.MovimentaProdutoCliente(ctx, m_cliente.Codigo, item.getCodigo());
					
					if (!ok)
					{	
						
						Alert errorDialog = new Alert(context);
						errorDialog.ShowInfoAlert("Atenção", "Não pode movimentar este produto para este cliente!", "Ok").show();
						
					} else {
					
						final Context ctx = v.getContext();				

						// The handler is set before the edit screen starts, so the returning
						// broadcast can be applied. It saves the line through EncomendasIO, then
						// updates the product at ColPos, the captured item and this row's views.
						rec.setOnReciveListener(new Receiver.onDataReceived(){
							public void onReceived(Intent received) {
								EncomendaLinha enclin;

								if (m_cliente == null)
									return;

								enclin = (EncomendaLinha) received.getSerializableExtra("encomendalinha");

								EncomendasIO encio = new EncomendasIO(ctx);
	
								encio.ActualizaEncomendaManual(m_cliente.getCodigo(), enclin.Produto, enclin.Quantidade, enclin.Preco, enclin.Desconto1, enclin.Desconto2, enclin.Desconto3);

								encio.ActualizaOBSEncomenda(m_cliente.getCodigo(), enclin.Produto, enclin.Obs);
								encio.ActualizaDataEntregaEncomenda(m_cliente.getCodigo(), enclin.Produto, enclin.DataEntrega, "1");
							
								// ColPos carries the row position set when the edit screen was
								// opened, so it points at the product that was edited.
								elements.get(enclin.ColPos).setQuantidade(enclin.Quantidade);
								elements.get(enclin.ColPos).setDataEntrega(enclin.DataEntrega);
								elements.get(enclin.ColPos).settempPreco(enclin.Preco);
								elements.get(enclin.ColPos).setD1(enclin.Desconto1);
								elements.get(enclin.ColPos).setD2(enclin.Desconto2);
								elements.get(enclin.ColPos).setD3(enclin.Desconto3);
								elements.get(enclin.ColPos).setObsLinha(enclin.Obs);
	
								item.setQuantidade(enclin.Quantidade);
								item.setD1(enclin.Desconto1);
								item.setD2(enclin.Desconto2);
								item.setD3(enclin.Desconto3);
								item.settempPreco(enclin.Preco);
	
								ltv_Quantidade.setText(Funcoes.FDNum(item.getQuantidade(), MainMod.Config_DecimaisQuantidade));
								ltv_obs.setText(enclin.Obs);
								ltv_desconto1.setText(Funcoes.FDNum(enclin.Desconto1, MainMod.Config_DecimaisGeral)+"%");
								ltv_desconto2.setText(Funcoes.FDNum(enclin.Desconto2, MainMod.Config_DecimaisGeral)+"%");
								ltv_desconto3.setText(Funcoes.FDNum(enclin.Desconto3, MainMod.Config_DecimaisGeral)+"%");
							}						
						});
					
						Intent it = new Intent(ctx, frmProdutosListaEditar.class);    					
						
						Bundle b = new Bundle();					
						// Seeds the EncomendaLinha sent to the edit screen. Promo starts as "N"
						// and Promocao empty unless a promotion is found below.
						EncomendaLinha enclin = new EncomendaLinha();

						enclin.Produto = item.getCodigo();
						enclin.ProdutoDescricao = item.getDescricao();
						enclin.Quantidade = item.getQuantidade();
						enclin.ColPos = position;
						enclin.Promo = "N";
						enclin.Promocao = "";
						
						VerTabDescontos descontos;
						
						if (m_cliente != null) {
							
							descontos = new VerTabDescontos(ctx, MainMod.DB_EmpresaName, m_cliente.getCodigo(), item.getCodigo(), MainMod.Config_Armazem, Funcoes.getCurrentDateAMD());

							// A found promotion marks the line with Promo "S" and stores its
							// PrecoValor kind. The promotion price and discounts are captured
							// whether or not one was found, to serve as fallbacks for a product
							// with no quantity.
							if (descontos.Encontrou.equals("S")) {
								
								try {
								
									enclin.Promo = "S";
									enclin.Promocao = descontos.PrecoValor;
									
								} catch (Exception e){}
				
							}
				
							promoPreco = descontos.Preco;
							promoDesconto1 = descontos.Desc1;
							promoDesconto2 = descontos.Desc2;  
							promoDesconto3 = descontos.Desc3;
							
						}
						
												
						// A product that already has a quantity takes its price, discounts and Obs
						// from its first Movimentos row for this client with provenance
						// MainMod.Proveniencia_Encomendas. Without such a row it falls back to the
						// item's own values, and the delivery date always comes from the item.
						if (enclin.Quantidade != 0){
							
							DB_Empresa database = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
							
							try {database.open();
							
								String sql = "Select Preco, Desconto1, Desconto2, Desconto3, Obs, DataEntrega from Movimentos Where "+
										"Proveniencia=? and Cliente=? and Produto=?";
								
								String params[] = new String[]{String.valueOf(MainMod.Proveniencia_Encomendas),m_cliente.getCodigo(), item.getCodigo()};
								
								Cursor cursor = database.Database().rawQuery(sql,params);
					      
								if (cursor.moveToNext()){
					        	  
									enclin.Desconto1 = cursor.getDouble(cursor.getColumnIndex("Desconto1"));
									enclin.Desconto2 = cursor.getDouble(cursor.getColumnIndex("Desconto2"));
									enclin.Desconto3 = cursor.getDouble(cursor.getColumnIndex("Desconto3"));
									enclin.Preco = cursor.getDouble(cursor.getColumnIndex("Preco"));
									enclin.Obs = cursor.getString(cursor.getColumnIndex("Obs"));
									enclin.DataEntrega = item.getDataEntrega();
					      
								} else {
					                          
									enclin.Desconto1 = item.getD1();
									enclin.Desconto2 = item.getD2();
									enclin.Desconto3 = item.getD3();
									enclin.Preco =item.gettempPreco();	  
		                        
									enclin.Obs = item.getObsLinha();
									enclin.DataEntrega = item.getDataEntrega();
									
								}
	                        
								cursor.close();
								database.close();
	
							} catch (Exception e) {
	                      
								e.printStackTrace();
								
	    						try {database.close();} catch (Exception x) {}
								
							}// try
	                      
						} else {	                   
	            
							// For a product with no quantity yet, each zero price or discount is
							// replaced by the promotion value; a zero first discount with a
							// promotion Desc1 of 10 sends 10.
							enclin.Desconto1 = item.getD1();
							enclin.Desconto2 = item.getD2();
							enclin.Desconto3 = item.getD3();
							enclin.Preco = item.gettempPreco();

							if (enclin.Preco == 0 && enclin.Quantidade == 0)
								enclin.Preco = promoPreco;
	
							if (enclin.Desconto1 == 0 && enclin.Quantidade == 0)
								enclin.Desconto1 = promoDesconto1;
							
							if (enclin.Desconto2 == 0 && enclin.Quantidade == 0)
								enclin.Desconto2 = promoDesconto2;
							
							if (enclin.Desconto3 == 0 && enclin.Quantidade == 0)
								enclin.Desconto3 = promoDesconto3;
							
							enclin.Obs = item.getObsLinha();
							enclin.DataEntrega = item.getDataEntrega();
						}
	
						b.putSerializable("encomendalinha", enclin);
						b.putSerializable("cliente", m_cliente);
						b.putString("FormOrigem", "Produtos");
						it.putExtras(b);
						// Starts the edit screen without waiting for a result; changes come back
						// through the Receiver handler set above.
						ctx.startActivity(it);
						
					}
					
				}
				
			});

			// Botão Editar Mais
			final ImageButton btn_mais = (ImageButton) vista.findViewById(R.id.produtoslista_mais);

			btn_mais.setOnLongClickListener(new View.OnLongClickListener() {
	        		
	            @Override
	            public boolean onLongClick(View v) { 

	                CharSequence texto = "Aumentar em 1 a quantidade a encomendar do produto";

					int duracao = Toast.LENGTH_SHORT;

					Toast mensagem = Toast.makeText(context, texto, duracao);
					mensagem.show();
					
	                return true;
	        			        			
	            }
	            
	        });

			
			// Butão Mais
			btn_mais.setOnClickListener(new View.OnClickListener() {
	        		
	            @Override
	            public void onClick(View v) { 

					boolean ok;
					ok = MainMod.MovimentaProdutoCliente(ctx, m_cliente.Codigo, item.getCodigo());
						
					if (!ok)
						{

						Alert errorDialog = new Alert(context);

						errorDialog.ShowInfoAlert("Atenção", "Não pode movimentar este produto para este cliente!", "Ok").show();

					} else {
					
					
						// Situacao "0" blocks the increase and shows the inactive-product alert.
						if (item.getSituacao().equals("0"))
						{
				      	  
							Alert errorDialog = new Alert(context);      	  

							errorDialog.ShowInfoAlert("Atenção", "Produto Inactivo!\nNão pode efectuar encomendas", "Ok").show();
						
					} else {
				      	  
						// Adds exactly one, so 2.5 becomes 3.5.
						double qtdAtual = (double) item.getQuantidade();
				      	  
						qtdAtual++;
						item.setQuantidade(qtdAtual);

					    ltv_Quantidade.setText(Funcoes.FDNum(item.getQuantidade(), MainMod.Config_DecimaisQuantidade));
					    
			            EncomendasIO encio = new EncomendasIO(context);
			            CRetUpdateEncomenda retval = new CRetUpdateEncomenda();
			         
			            // Saves the new quantity. retval.retUpdate reports whether new discount
			            // percentages came back, and only then are they shown and stored on the
			            // item.
			            encio.ActualizaEncomenda(m_cliente.getCodigo(), item.getCodigo(), (double)item.getQuantidade(), retval);
						
						if (retval.retUpdate){

							ltv_desconto1.setText(Funcoes.FDNum(retval.retDesc1Per, MainMod.Config_DecimaisGeral)+"%");
							ltv_desconto2.setText(Funcoes.FDNum(retval.retDesc2Per, MainMod.Config_DecimaisGeral)+"%");
							ltv_desconto3.setText(Funcoes.FDNum(retval.retDesc3Per, MainMod.Config_DecimaisGeral)+"%");
							
							item.setD1(retval.retDesc1Per);
							item.setD2(retval.retDesc2Per);
							item.setD3(retval.retDesc3Per);
							
						}
				      
					  // Keeps the in-memory Encomenda line in step; a product with no existing
					  // line is not added here.
					  if (m_encomenda != null) {
						  
							EncomendaLinha enclin;
				        	  enclin = m_encomenda.Find(item.getCodigo());
					        
							if (enclin != null){
								
							enclin.Quantidade = item.getQuantidade();
							
								if (retval.retUpdate){
							
							enclin.Desconto1 = retval.retDesc1Per;
							enclin.Desconto2 = retval.retDesc2Per;
							enclin.Desconto3 = retval.retDesc3Per;
									
								}
							
					  			}
						}
					  
					  // Rebinds the visible rows so they reflect the changed item.
					  notifyDataSetChanged();
								
					}
					
				}
				
	     	}//end public

	    });
		
			// Butão Botão Menos
			final ImageButton btn_menos = (ImageButton) vista.findViewById(R.id.produtoslista_menos);
						
			btn_menos.setOnLongClickListener(new View.OnLongClickListener() {
				
		        @Override
		        public boolean onLongClick(View v) { 

	                CharSequence texto = "Diminuir em 1 a quantidade a encomendar do produto";

					int duracao = Toast.LENGTH_SHORT;

					Toast mensagem = Toast.makeText(context, texto, duracao);
					mensagem.show();
	                
	                return true;
		        			        			
		        }
		        
		    });
			
			
			btn_menos.setOnClickListener(new View.OnClickListener() {

				 public void onClick(View v) {
				
					boolean ok;
					ok = MainMod.MovimentaProdutoCliente(ctx, m_cliente.Codigo, item.getCodigo());
						
					if (!ok)
						{

						Alert errorDialog = new Alert(context);

						errorDialog.ShowInfoAlert("Atenção", "Não pode movimentar este produto para este cliente!", "Ok").show();

					} else {
					
						if (item.getSituacao().equals("0"))
						{
		      
							Alert errorDialog = new Alert(context);      	  
	
							errorDialog.ShowInfoAlert("Atenção", "Produto Inactivo!\nNão pode efectuar encomendas", "Ok").show();
						
					} else {
			      	   
						// A zero quantity does nothing. Above 1, one is subtracted; at 1 or less
						// it goes straight to 0, so the quantity never becomes negative and 1.5
						// becomes 0.5, then 0.
						if(item.getQuantidade() > 0) {
	
							if(item.getQuantidade() > 1){
						
								double qtdAtual = (double) item.getQuantidade();
								qtdAtual--;
								item.setQuantidade(qtdAtual);
							
							} else {
								
								item.setQuantidade(0);
								
							}							

							ltv_Quantidade.setText(Funcoes.FDNum(item.getQuantidade(), MainMod.Config_DecimaisQuantidade));
						
							EncomendasIO encio = new EncomendasIO(context);
			          
							CRetUpdateEncomenda retval = new CRetUpdateEncomenda();
			          
							encio.ActualizaEncomenda(m_cliente.getCodigo(), item.getCodigo(), (double)item.getQuantidade(), retval);
						
							if (retval.retUpdate) {
			            	  
								ltv_desconto1.setText(Funcoes.FDNum(retval.retDesc1Per, MainMod.Config_DecimaisGeral)+"%");
								ltv_desconto2.setText(Funcoes.FDNum(retval.retDesc2Per, MainMod.Config_DecimaisGeral)+"%");
								ltv_desconto3.setText(Funcoes.FDNum(retval.retDesc3Per, MainMod.Config_DecimaisGeral)+"%");
								
								item.setD1(retval.retDesc1Per);
								item.setD2(retval.retDesc2Per);
								item.setD3(retval.retDesc3Per);
	
							}
						
				          if (m_encomenda != null) {
				        	  
				        	EncomendaLinha enclin;
							enclin = m_encomenda.Find(item.getCodigo());
					        
							if (enclin != null){
								enclin.Quantidade = item.getQuantidade();
							
								if (retval.retUpdate){
							
									enclin.Desconto1 = retval.retDesc1Per;
									enclin.Desconto2 = retval.retDesc2Per;
									enclin.Desconto3 = retval.retDesc3Per;
								}
							
						  }
						}
						
						notifyDataSetChanged();
							
						}
					
					}
					
				}
				
	        		
	     	}//end public

	    });
	
				// Without a client none of the row buttons can be used, which is what lets their
				// handlers dereference m_cliente.
				if (m_cliente == null) {

				btn_editar.setEnabled(false);
				btn_menos.setEnabled(false);
				btn_mais.setEnabled(false);
	
				} else {
	
					btn_editar.setEnabled(true);
					btn_menos.setEnabled(true);
					btn_mais.setEnabled(true);
	
					}
			
				// While a product's price stays zero, each bind fetches price and discounts from
				// VerTabDescontos. These values are applied even when Encontrou is not "S", and
				// PrecoImposto is only redisplayed, not refetched.
				if(item.gettempPreco() == 0 && m_cliente != null) {

				VerTabDescontos descontos = new VerTabDescontos(ctx, MainMod.DB_EmpresaName, m_cliente.Codigo, item.getCodigo(), MainMod.Config_Armazem, Funcoes.getCurrentDateAMD());
				item.settempPreco(descontos.Preco);
				item.setD1(descontos.Desc1);
				item.setD2(descontos.Desc2);
				item.setD3(descontos.Desc3);
				
				ltv_preco.setText(Funcoes.FDNum(item.gettempPreco(), MainMod.Config_DecimaisPreco)+"€");
				ltv_precoImposto.setText(Funcoes.FDNum(item.gettempPrecoImposto(), MainMod.Config_DecimaisPreco)+"€");
				ltv_desconto1.setText(Funcoes.FDNum(item.getD1(), MainMod.Config_DecimaisGeral)+"%");
				ltv_desconto2.setText(Funcoes.FDNum(item.getD2(), MainMod.Config_DecimaisGeral)+"%");
				ltv_desconto3.setText(Funcoes.FDNum(item.getD3(), MainMod.Config_DecimaisGeral)+"%");
	
			}
				
			return vista;
				
		}
		
		
		/**
		 * Runs once from the constructor and copies each product's Obs from its matching Encomenda
		 * line. Products without a line are left untouched, and nothing happens when there is no
		 * Encomenda.
		 */
		private void SincronizaObs(){
			
			EncomendaLinha enclin;
			
			if (m_encomenda != null) {
				
				for(Produto item: elements) {

					enclin = m_encomenda.Find(item.getCodigo());
					
					if (enclin != null)
						item.setObsLinha(enclin.Obs);
					
				}
				
			}
			
		}

	}
//====================================================================================================
}
