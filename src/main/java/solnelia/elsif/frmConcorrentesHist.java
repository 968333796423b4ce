/*
 * Lists recorded competitor prices joined with product descriptions and lets the user delete one
 * through a context menu. onCreate binds the list and styles the header, then starts an AsyncTask
 * whose doInBackground reads all rows into m_tabela and whose onPostExecute wraps that list in the
 * adapter. Opening the context menu stores the pressed position, and onContextItemSelected later
 * uses it to pick the record. After the user confirms, the record is deleted by NumRegisto from
 * the database and from the list, RESULT_OK is set and the adapter is refreshed.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmConcorrentesHist extends Activity {
	ListView m_listview;
	private ConcorrentesHistAdapter m_adapter;
	/**
	 * Filled on the background thread and then read on the UI thread by the adapter and the delete
	 * handler. It is replaced only in LoadTabela, which finishes before onPostExecute runs.
	 */
	ArrayList<ConcorrentesHist> m_tabela;

	private static final int CMNU_ELIMINAR=11;
	String Resultado;
	boolean bigscr;
	/**
	 * Position of the row whose context menu was opened last. It stays -1 until a menu opens, and
	 * onContextItemSelected indexes m_tabela with it.
	 */
	private int m_lastitemsel=-1;
	Context ctx;
	/**
	 * Kept as a field so the confirmation callback, which runs later, still sees the record taken
	 * when the menu item was picked.
	 */
	private ConcorrentesHist ob;
	private class backgroundtask extends AsyncTask<String, Void, String>  {
		private final ProgressDialog dialog = new ProgressDialog(frmConcorrentesHist.this);

        @Override
        protected void onPreExecute() {
        	dialog.setMessage("Aguarde por Favor");
            dialog.show();
            super.onPreExecute();
        }
		@Override
		protected String doInBackground(String... params) {
			// Only the database read runs here; the adapter is built in onPostExecute because
			// views may only be touched on the UI thread.
			LoadTabela();
			return null;
		}
			
		@Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
			dialog.dismiss();
			// result is always null because doInBackground returns null.
			Resultado=result;
			m_adapter= new ConcorrentesHistAdapter(ctx,m_tabela);
			m_listview.setAdapter(m_adapter);
        }
		private void LoadTabela() {
			try {
				DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				db.open();
				
				// The inner join keeps only records whose Produto matches a product code, and rows
				// arrive ordered by date, then by competitor.
				Cursor rs=db.Database().rawQuery("Select Concorrencia.*,Produtos.Descricao as ProdutoDescricao from Concorrencia Inner Join Produtos on Produtos.Codigo=Concorrencia.Produto order by Data,Concorrente",null);
				
				m_tabela=new ArrayList<ConcorrentesHist>();
				// With no rows the list stays empty, and the adapter then shows nothing.
				if (rs!=null && rs.getCount()>0) {
					rs.moveToFirst();
					do {
						ConcorrentesHist ob=new ConcorrentesHist();
					
						ob.Concorrente=rs.getString(rs.getColumnIndex("Concorrente"));
						ob.NumRegisto=rs.getInt(rs.getColumnIndex("NumRegisto"));
						ob.Data=rs.getString(rs.getColumnIndex("Data"));
						ob.Observa=rs.getString(rs.getColumnIndex("Observa"));
						ob.Produto=rs.getString(rs.getColumnIndex("Produto"));
						ob.ProdutoDescricao=rs.getString(rs.getColumnIndex("ProdutoDescricao"));
						ob.PReco=rs.getDouble(rs.getColumnIndex("Preco"));
						
						m_tabela.add(ob);
					}
					while (rs.moveToNext());
				}
				if (rs!=null)
					rs.close();
				db.close();
			}
			catch(Exception ee) {
				ee.printStackTrace();
				if (m_tabela==null)
					m_tabela=new ArrayList<ConcorrentesHist>();
			}
		}
	}
	
	boolean m_eliminou=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bigscr=Funcoes.IsBigDisplay(this);
		
		ctx=this;
		
		if (bigscr)
       		setContentView(R.layout.frmconcorrenteshist_tab);
        else
       		setContentView(R.layout.frmconcorrenteshist);
        
        setTitle("Registo de Concorrência");
        
        m_listview=(ListView)findViewById(R.id.listView1);
        
        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Records the pressed row so that onContextItemSelected can look it up.
				m_lastitemsel=((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				menu.setHeaderTitle("Opções diversas");
				menu.add(CMNU_ELIMINAR,CMNU_ELIMINAR,0,"Eliminar Registo");
				
				// The menu built above is passed to this dialog, and its selection is routed back
				// into onContextItemSelected.
				ContextMenuDialog dlg=new ContextMenuDialog(ctx,"Opções diversas");
				dlg.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					
					@Override
					public void onMenu(MenuItem mi) {
						onContextItemSelected(mi);
					}
				});
				dlg.PrepareDialog(menu);
			}
		});
        
        // Each header cell gets a grey background and black text; every id must exist in both
        // layouts.
        TextView editt=(TextView)findViewById(R.id.concorrenteshist_cabCodigo);
		editt.setBackgroundColor(Color.LTGRAY);
		editt.setTextColor(Color.BLACK);

		editt=(TextView)findViewById(R.id.concorrenteshist_cabConcorrente);
		editt.setBackgroundColor(Color.LTGRAY);
		editt.setTextColor(Color.BLACK);

		editt=(TextView)findViewById(R.id.concorrenteshist_cabData);
		editt.setBackgroundColor(Color.LTGRAY);
		editt.setTextColor(Color.BLACK);

		editt=(TextView)findViewById(R.id.concorrenteshist_cabPReco);
		editt.setBackgroundColor(Color.LTGRAY);
		editt.setTextColor(Color.BLACK);

		editt=(TextView)findViewById(R.id.concorrenteshist_cabProduto);
		editt.setBackgroundColor(Color.LTGRAY);
		editt.setTextColor(Color.BLACK);

		// Started after the list view is bound, since onPostExecute sets that view's adapter.
		new backgroundtask().execute();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The record is read before the item id is checked, so m_lastitemsel must already be a
		// valid index.
		ob=m_tabela.get(m_lastitemsel);
		if (item.getItemId()==CMNU_ELIMINAR) {
			Alert f=new Alert(ctx);
			f.ShowOkCancelAlert("Pergunta:","Pretende Eliminar o Registo Selecciondo?");
			f.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int ret, String rets, String par1, String par2) {
					// Runs only when the alert reports 1. NumRegisto is bound as a parameter; the
					// list entry at the same position is then removed and the view refreshed.
					// RESULT_OK tells the caller that data changed.
					if (ret==1) {
						DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
						db.open();
						String ssp[]=new String[1];
						ssp[0]=String.valueOf(ob.NumRegisto);
						db.Database().execSQL("Delete from Concorrencia Where NumRegisto=?",ssp);
						db.close();
						m_tabela.remove(m_lastitemsel);
						m_eliminou=true;
						setResult(RESULT_OK);
						m_adapter.notifyDataSetChanged();
					}
				}
			});
		}
		return super.onContextItemSelected(item);
	}

	public class ConcorrentesHistAdapter extends BaseAdapter {
		private Context c;
		private ArrayList<ConcorrentesHist> elements;

		public ConcorrentesHistAdapter(Context context, ArrayList<ConcorrentesHist> elements) {
			this.elements=elements;
			this.c=context;
		}


		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// The position doubles as the row id.
			return arg0;
		}

		public void Remove(int position) {
			notifyDataSetChanged();
		}

		/**
		 * Reuses the recycled row view when one is given and inflates a new one only otherwise,
		 * using the tablet row layout when bigscr is set. Every cell is rewritten, so no values
		 * from an earlier row remain.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;

			ConcorrentesHist o=elements.get(position);

			if (v==null) {
				
				LayoutInflater vi=(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        if (bigscr)
		        	v=vi.inflate(R.layout.concorrenteshistcols_tab, null);
		        else
		        	v=vi.inflate(R.layout.concorrenteshistcols, null);
			}

			TextView editt;
			editt=(TextView)v.findViewById(R.id.concorrenteshistcol_Codigo);
			editt.setText(o.Produto);
			editt=(TextView)v.findViewById(R.id.concorrenteshistcol_Concorrente);
			editt.setText(o.Concorrente);
			editt=(TextView)v.findViewById(R.id.concorrenteshistcol_Data);
			editt.setText(Funcoes.gData(o.Data));
			editt=(TextView)v.findViewById(R.id.concorrenteshistcol_PReco);
			// Shows the price with the configured number of price decimals.
			editt.setText(Funcoes.FDNum(o.PReco, MainMod.Config_DecimaisPreco));
			editt=(TextView)v.findViewById(R.id.concorrenteshistcol_Produto);
			editt.setText(o.ProdutoDescricao);

			return v;
		}

	}


	
}
