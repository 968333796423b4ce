/*
 * Shows a client's product movement statement, either for all products or for the one code passed
 * as the "produto" extra. onCreate picks the layout, styles the header cells, reads the client and
 * optional product from the extras, and calls RefreshExtrato. That starts LoadExtractoClass: its
 * background step looks up the product description, queries MovProduto joined with Produtos, and
 * fills m_elements with DocMovPro rows. onPostExecute binds ExtractoProAdapter, reports any load
 * error and labels the selected product. The menu overrides only delegate to the base class.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmExtractoProduto extends Activity
{
	private boolean bigscr;
	
	private Context mctx;
	private Cliente mcli;
	
	private ArrayList<DocMovPro> m_elements;
	private ExtractoProAdapter madapter;
	private TextView lblCli;
	private TextView lblProSel;
	private ListView lvwExtractoPro;
	
	/**
	 * Empty means no product filter. It is set only from the extras in onCreate.
	 */
	private String mpro="";
	/**
	 * Filled by the background lookup and read in onPostExecute for the product label. It stays
	 * empty when no Produtos row matches mpro.
	 */
	private String mprodesc="";
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		bigscr=Funcoes.IsBigDisplay(this);
		if (bigscr) { setContentView(R.layout.frmextractoproduto_tab); }
		else { setContentView(R.layout.frmextractoproduto); }
		
		setTitle("Extrato de Conta de Produto");
		
		mctx=this;
		
		//Configurar Cores da Tabela
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabdata));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabtipo));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabnum));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabquant));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabpreco));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabbonus));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabdescproduto));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabdesc1));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabdesc2));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabdesc3));
		SetCorCab((TextView) findViewById(R.id.lvwextpro_cabproduto));
		
		lblCli = (TextView)findViewById(R.id.lblExtProCli);
		lblProSel=(TextView)findViewById(R.id.lblExtProSelProd);
		lvwExtractoPro = (ListView)findViewById(R.id.lvwextractopro);
		
		Bundle extras=getIntent().getExtras();
		if (extras.containsKey("cliente")) { mcli=(Cliente)extras.getSerializable("cliente"); }
		else { finish(); }
		mpro="";
		if (extras.containsKey("produto")) { mpro=(String)extras.getString("produto"); }
		
		lblCli.setText(((Cliente)mcli).Codigo+"\r\n"+((Cliente)mcli).Descricao);
		
		// Each call starts a new AsyncTask that replaces both m_elements and madapter.
		RefreshExtrato();
	}

	private void RefreshExtrato()
	{
		new LoadExtractoClass().execute((Void)null);
	}
	
	//Menus
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	private void SetCorCab(TextView obj)
	{
		if (obj==null) { return; }
		obj.setBackgroundColor(Color.LTGRAY);
		obj.setTextColor(Color.BLACK);
	}
	
	private class LoadExtractoClass extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog pgdial;
		/**
		 * Set on the background thread when any exception occurs; onPostExecute reads it to show
		 * the error toast.
		 */
		private boolean merro=false;

		@Override
		protected Void doInBackground(Void... params)
		{
			LoadExtracto();
			return null;
		}

		@Override
		protected void onPostExecute(Void objresult)
		{
			//AtualizarListaProdutos
			lvwExtractoPro.setAdapter(madapter);
			pgdial.dismiss();
			// The adapter is still attached before this check, so on error the rows read before
			// the failure are listed.
			if (merro) { Toast.makeText(mctx, "Erro ao carregar documentos", Toast.LENGTH_LONG).show(); }
			//Visualizar Produto Selecionado
			if (!"".equals(mpro)) { lblProSel.setText(mprodesc+" ("+mpro+")"); }
			else { lblProSel.setText("Todos os Produtos"); }
			
			super.onPostExecute(objresult);
		}

		@Override
		protected void onPreExecute()
		{
			pgdial=ProgressDialog.show(mctx, "Aguarde por Favor", "Carregando Documentos",true);
			super.onPreExecute();
		}
		
		private void LoadExtracto()
		{
			madapter=new ExtractoProAdapter();
			m_elements=new ArrayList<DocMovPro>();
			DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try
			{				
				db.open();
				
				String strsql;
				Cursor cur;
				
				//Buscar Decrição do Produto
				strsql="Select Descricao from Produtos Where Codigo=?";
				// Runs even when mpro is empty; in that case no row is expected and mprodesc stays
				// "".
				cur=db.Database().rawQuery(strsql, new String[] { mpro });
				if (cur.moveToNext())
				{
					mprodesc=cur.getString(cur.getColumnIndex("Descricao"));
				}
				cur.close();
				
				// Parameters are gathered in the same order as the "?" placeholders: the client
				// code first, then the product code only when the filter applies.
				ArrayList<String> params=new ArrayList<String>();					

				strsql="SELECT " +
						"MovProduto.Data, " +
						"MovProduto.Tipo, " +
						"MovProduto.Numero, " +
						"MovProduto.Produto, " +
						"IfNull(Produtos.Descricao,'') as ProdutoDesc, " +
						"MovProduto.AfectaStk, " +
						"MovProduto.Quantidade, " +
						"MovProduto.Preco, " +
						"MovProduto.Desconto1, " +
						"MovProduto.Desconto2, " +
						"MovProduto.Desconto3, " +
						"MovProduto.Bonus " +
						"from MovProduto " +
						"Left Outer Join Produtos on Produtos.Codigo = MovProduto.Produto " +
						"Where MovProduto.Cliente =? ";
				params.add(mcli.Codigo);
				// A code made only of spaces counts as no filter here, but the label in
				// onPostExecute would still treat it as a selected product.
				if (mpro.trim().length()>0)
				{
					strsql="SELECT " +
							"MovProduto.Data, " +
							"MovProduto.Tipo, " +
							"MovProduto.Numero, " +
							"MovProduto.Produto, " +
							"IfNull(Produtos.Descricao,'') as ProdutoDesc, " +
							"MovProduto.AfectaStk, " +
							"MovProduto.Quantidade, " +
							"MovProduto.Preco, " +
							"MovProduto.Desconto1, " +
							"MovProduto.Desconto2, " +
							"MovProduto.Desconto3, " +
							"MovProduto.Bonus " +						
							"from MovProduto " +
							"Left Outer Join Produtos on Produtos.Codigo = MovProduto.Produto " +
							"Where MovProduto.Cliente =?  " +
							"and MovProduto.Produto=?";
					params.add(mpro);
				}
				// Appended after either query variant, so both are sorted by date, type and
				// number.
				strsql+="Order By MovProduto.Data, MovProduto.Tipo, MovProduto.Numero ";
				
				cur=db.Database().rawQuery(strsql,params.toArray(new String []{}));
				String strafecstk="";
				while (cur.moveToNext())
				{
					strafecstk=cur.getString(cur.getColumnIndex("AfectaStk"));
					
					if (!strafecstk.equals("S-")) { strafecstk.equals("E+"); }
					
					// The values are copied as stored; no sign is applied from AfectaStk.
					DocMovPro doc=new DocMovPro(
							cur.getString(cur.getColumnIndex("Data")),
							cur.getString(cur.getColumnIndex("Tipo")),
							cur.getString(cur.getColumnIndex("Numero")),
							cur.getString(cur.getColumnIndex("Produto")),
							cur.getString(cur.getColumnIndex("ProdutoDesc")),
							cur.getDouble(cur.getColumnIndex("Quantidade")),
							cur.getDouble(cur.getColumnIndex("Preco")),
							cur.getDouble(cur.getColumnIndex("Bonus")),
							cur.getDouble(cur.getColumnIndex("Desconto1")),
							cur.getDouble(cur.getColumnIndex("Desconto2")),
							cur.getDouble(cur.getColumnIndex("Desconto3"))
							);
					
					m_elements.add(doc);					
				}
				cur.close();				
				db.close();
			}catch (SQLiteException se)
			{
				merro=true;
				se.printStackTrace();
			}catch (Exception ex)
			{
				merro=true;
				ex.printStackTrace();
			}
		}		
	}
		
	private class ExtractoProAdapter extends BaseAdapter
	{
		public long getItemId(int position)
		{
			return position;
		}

		public Object getItem(int position)
		{
			return m_elements.get(position);
		}

		public int getCount()
		{
			return m_elements.size();
		}

		public View getView(int position, View convertview, ViewGroup parent)
		{
			DocMovPro md=m_elements.get(position);
			if (convertview==null)
			{
				// Rows are inflated only when no recycled view is offered; a recycled row is
				// refilled field by field below.
				LayoutInflater li=(LayoutInflater)mctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				if (bigscr) { convertview=li.inflate(R.layout.frmextractoprodutolista_tab,null); }
				else { convertview=li.inflate(R.layout.frmextractoprodutolista,null); }
			}
			TextView tv;
			//Data
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_data); tv.setText(Funcoes.gData(md.Data));
			//Tipo
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_tipo); tv.setText(md.Tipo.substring(0, 3));
			//Numero
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_num); tv.setText(md.Numero);
			//Quant
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_quant); tv.setText(Funcoes.FDNum(md.Quant,MainMod.Config_DecimaisQuantidade));
			//Preço
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_preco); tv.setText(Funcoes.FDNum(md.Preco,MainMod.Config_DecimaisPreco));
			//Bonus
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_bonus); tv.setText(Funcoes.FDNum(md.Bonus,0));
			//Descrição do Produto
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_descproduto); if (tv!=null) { tv.setText(md.ProdutoDesc); }
			//Desc1
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_desc1); tv.setText(Funcoes.FDNum(md.Desc1,MainMod.Config_DecimaisGeral));
			//Desc2
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_desc2); tv.setText(Funcoes.FDNum(md.Desc2,MainMod.Config_DecimaisGeral));
			//Desc3
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_desc3); tv.setText(Funcoes.FDNum(md.Desc3,MainMod.Config_DecimaisGeral));
			//Código do Produto
			tv=(TextView)convertview.findViewById(R.id.lvwextpro_produto); if (tv!=null) { tv.setText(md.ProdutoCod); }			
			
			return convertview;
		}
	}
	
	
	/**
	 * Holds one row of the statement. Desc1 to Desc3 map to the Desconto1 to Desconto3 columns.
	 */
	private class DocMovPro
	{
		public String Data;		
		public String Tipo;
		public String Numero;
		public String ProdutoCod;
		public String ProdutoDesc;
		public double Quant;
		public double Preco;
		public double Bonus;
		public double Desc1;
		public double Desc2;
		public double Desc3;
		public DocMovPro(String data, String tipo, String numero, String produtocod, String produtodesc,
				double quant, double preco, double bonus, double desc1, double desc2, double desc3)
		{
			Data=data; 
			Tipo=tipo;
			Numero=numero;
			ProdutoCod=produtocod;
			ProdutoDesc=produtodesc;
			Quant=quant;
			Preco=preco;
			Bonus=bonus;
			Desc1=desc1;
			Desc2=desc2;
			Desc3=desc3;			
		}
	}

}
