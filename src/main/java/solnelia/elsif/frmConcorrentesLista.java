/*
 * Lists competitors and lets the user delete one through a context menu. onCreate binds the list
 * and styles the header, then starts an AsyncTask whose doInBackground reads ConcorrenciaConc into
 * m_tabela and whose onPostExecute puts that list into the adapter. Opening the context menu
 * stores the pressed position, which onContextItemSelected uses to pick the record. After
 * confirmation the row is deleted by NumRegisto, removed from the list, RESULT_OK is set and the
 * view refreshed.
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

public class frmConcorrentesLista extends Activity {
	ListView m_listview;
	private ConcorrentesListaAdapter m_adapter;
	/**
	 * Written by the background task before onPostExecute runs, then read on the UI thread by the
	 * adapter and the delete handler.
	 */
	ArrayList<Concorrente> m_tabela;

	private static final int CMNU_ELIMINAR=11;
	String Resultado;
	private boolean bigscr;
	/**
	 * Stays -1 until a context menu has been opened on a row.
	 */
	private int m_lastitemsel=-1;
	Context ctx;
	/**
	 * Kept as a field because the confirmation callback reads it after onContextItemSelected has
	 * returned.
	 */
	private Concorrente ob;
	private class backgroundtask extends AsyncTask<String, Void, String>  {
		private final ProgressDialog dialog = new ProgressDialog(frmConcorrentesLista.this);

        @Override
        protected void onPreExecute() {
        	dialog.setMessage("Aguarde por Favor");
            dialog.show();
            super.onPreExecute();
        }
		@Override
		protected String doInBackground(String... params) {
			LoadTabela();
			return null;
		}
			
		@Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
			dialog.dismiss();
			Resultado=result;
			m_adapter= new ConcorrentesListaAdapter(ctx,m_tabela);
			m_listview.setAdapter(m_adapter);
        }
		private void LoadTabela() {
			try {
				DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				db.open();
				Cursor rs=null;
				try {
				// Rows come ordered by competitor name. With none the list stays empty.
				rs=db.Database().rawQuery("Select * from ConcorrenciaConc order by Concorrente",null);
				
				m_tabela=new ArrayList<Concorrente>();
				if (rs!=null && rs.getCount()>0) {
					rs.moveToFirst();
					do {
						Concorrente ob=new Concorrente();
					
						ob.Concorrente=rs.getString(rs.getColumnIndex("Concorrente"));
						ob.NumRegisto=rs.getInt(rs.getColumnIndex("NumRegisto"));
						
						m_tabela.add(ob);
					}
					while (rs.moveToNext());
				}
				}
				finally {
					// The finally block closes the cursor and the database even when the query or
					// a read throws.
					if (rs!=null) rs.close();
					db.close();
				}
			}
			catch(Exception ee) {
				ee.printStackTrace();
				// Ensures onPostExecute gets a list even when the failure came before the list was
				// created.
				if (m_tabela==null) m_tabela=new ArrayList<Concorrente>();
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
       		setContentView(R.layout.frmconcorrenteslista_tab);
        else
       		setContentView(R.layout.frmconcorrenteslista);
        
        setTitle("Lista de Concorrentes");
        
        m_listview=(ListView)findViewById(R.id.listView1);
        
        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Stored before the menu is shown so the later item handler knows which row was
				// pressed.
				m_lastitemsel=((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				menu.setHeaderTitle("Opções diversas");
				menu.add(CMNU_ELIMINAR,CMNU_ELIMINAR,0,"Eliminar Concorrente");
				
				
				// The menu built above is handed to this dialog, and a chosen item is passed back
				// to onContextItemSelected.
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
        
        // The single header cell is styled here; its id must exist in both layouts.
        TextView editt=(TextView)findViewById(R.id.concorrenteslista_cabconcorrente);
		editt.setBackgroundColor(Color.LTGRAY);
		editt.setTextColor(Color.BLACK);

		// Started only after m_listview is bound, because onPostExecute sets its adapter.
		new backgroundtask().execute();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The record is read for every menu item before the id check, so m_lastitemsel must be a
		// valid index.
		ob=m_tabela.get(m_lastitemsel);
		if (item.getItemId()==CMNU_ELIMINAR) {
			Alert f=new Alert(ctx);
			f.ShowOkCancelAlert("Pergunta:","Pretende Eliminar o Concorrente Seleccionado?");
			f.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int ret, String rets, String par1, String par2) {
					// Only a return value of 1 deletes. The database row is deleted by NumRegisto
					// before the list entry at the same position is removed, and
					// notifyDataSetChanged then redraws the list.
					if (ret==1) {
						DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
						db.open();
						String[] ssp=new String[1];
						ssp[0]=String.valueOf(ob.NumRegisto);
						db.Database().execSQL("Delete from ConcorrenciaConc Where NumRegisto=?",ssp);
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

	public class ConcorrentesListaAdapter extends BaseAdapter {
		private Context c;
		private ArrayList<Concorrente> elements;

		public ConcorrentesListaAdapter(Context context, ArrayList<Concorrente> elements) {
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
			// The position serves as the row id.
			return arg0;
		}

		public void Remove(int position) {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;

			Concorrente o=elements.get(position);

			if (v==null) {
				
				LayoutInflater vi=(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        if (bigscr)
		        	v=vi.inflate(R.layout.concorrenteslistacol_tab, null);
		        else
		        	v=vi.inflate(R.layout.concorrenteslistacol, null);
			}

			TextView editt;
			editt=(TextView)v.findViewById(R.id.concorrenteslistacol_concorrente);
			editt.setText(o.Concorrente);

			return v;
		}

	}
}
