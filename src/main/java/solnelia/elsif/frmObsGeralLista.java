/*
 * Shows stored observations of one type in a list and lets the user pick, add or delete them.
 * onCreate reads the type from the launching Intent, sets the title, wires row clicks and the
 * context menu, then starts a background task that queries Observacoes by type into m_tabela and
 * only then attaches the adapter. A row click returns its text to the caller and closes the
 * screen. New text comes back from frmObsGeralListaIns through onActivityResult and is inserted
 * and appended. Deletion goes through the context menu and a confirmation alert. m_tabela is
 * shared by the loader, the adapter and both edit paths.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmObsGeralLista extends Activity {
	
	private static final int MNU_ADDOBS = 0;
	
	Context ctx;
	private boolean bigscr=false;
	/**
	 * Rows shown in the list, which the adapter reads directly; the background load replaces it
	 * and inserts and deletes change it in place, each followed by notifyDataSetChanged so the
	 * view stays in step.
	 */
	ArrayList<Observacao> m_tabela;
	private ObsGeralListaAdapter m_adapter;
	
	ListView m_listview;
	String Resultado;
	/**
	 * Position captured when the context menu opens and read later when deletion is confirmed; it
	 * is -1 until a context menu has been shown.
	 */
	private int m_lastitemsel=-1;
	
	private final static int CMNU_ELIMINAR = 11;
	/**
	 * Observation type code: "G" selects the general title and any other value the order-line
	 * title; it is also the query filter for the load and the tipo stored on new rows.
	 */
	String m_tipoobs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_tipoobs="";
		
		ctx=this;
		bigscr=Funcoes.IsBigDisplay(this);
		
    	if (bigscr)
    		setContentView(R.layout.frmobsgerallista_tab);
    	else
    		setContentView(R.layout.frmobsgerallista);
    	
    	Bundle extras = getIntent().getExtras();
    	// The launching Intent must carry a tipoobs extra, since equals is called on it directly
    	// below.
    	m_tipoobs=extras.getString("tipoobs");
    	    	
    	if (m_tipoobs.equals("G"))
    		setTitle("Observações Gerais da Encomenda");
    	else
    		setTitle("Observações à Linha da Encomenda");
       	
    	m_listview=(ListView)findViewById(R.id.listView1);
    	
    	m_listview.setSelected(true);
    	m_listview.setItemsCanFocus(true);
    	
		// Tapping a row returns its text as the obs extra with RESULT_OK and closes the screen, so
		// the list also works as a picker for the caller.
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				Intent data = new Intent();
				Bundle bundle= new Bundle();
				Observacao m_rec=m_tabela.get(position);
				
	    		bundle.putString("obs",m_rec.Observacao);
	    		data.putExtras(bundle);
	    		setResult(RESULT_OK, data);
	    		finish();
				
			}
			
		});
		
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				m_lastitemsel = info.position;
								
				menu.setHeaderTitle("Opções diversas");  
				menu.add(11,CMNU_ELIMINAR, 0, "Eliminar Observação");							
				
				// The same menu is also handed to a ContextMenuDialog whose selection is routed to
				// onContextItemSelected, so both ways of choosing reach the same delete handling.
				ContextMenuDialog m_dialog = new ContextMenuDialog(ctx,"Opções diversas"); 
				m_dialog.setonMenuListener( new ContextMenuDialog.onMenuSel() {
					
					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);
					}
				});
				m_dialog.PrepareDialog(menu);			
			}
		});
		
		// Loading runs off the UI thread and the adapter is only created in onPostExecute, so the
		// list stays empty until the query finishes.
		backgroundtask t1 = new backgroundtask(); 
		t1.execute(m_tipoobs);	
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem m_mnu1;
		m_mnu1=menu.add(1,MNU_ADDOBS,0,"Nova Observação");
		if (bigscr)
			m_mnu1.setIcon(R.drawable.note_add_64);
		else
			m_mnu1.setIcon(R.drawable.note_add_48);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
		
			case MNU_ADDOBS:
			{
				Intent go=new Intent(ctx,frmObsGeralListaIns.class);
				Bundle bundle=new Bundle();
				// The insert screen is always given type G here; the stored row takes its type
				// from m_tipoobs instead, in onActivityResult.
				bundle.putString("tipoobs", "G");
						
				go.putExtras(bundle);					
				startActivityForResult(go,MainMod.FRMOBSGERALLISTAINS);
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data); 
		// Relies on the background load having finished, because m_tabela and m_adapter are set
		// there. The new row is appended at the end, so it shows last until the next load sorts by
		// Obs.
		if  ((requestCode==MainMod.FRMOBSGERALLISTAINS) && (resultCode==RESULT_OK)) {
			Bundle bundle = data.getExtras();
			String obs=bundle.getString("obs");
						
			DB_Empresa m_da = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			m_da.open();
			
			ContentValues values = new ContentValues();	            	
        	values.put("obs", obs);
        	values.put("tipo", Funcoes.ReplacePelicula(m_tipoobs));
        				
        	// Insert returns the new row id, kept as NumRegisto so this row can later be deleted
        	// by that key.
        	long NumReg=m_da.Insert("Observacoes", values);		
			
        	Observacao d=new Observacao();
        	d.Observacao=obs; 
        	d.NumRegisto=(int)NumReg;
			m_tabela.add(d);					 
			
			m_da.close();					
			
			m_adapter.notifyDataSetChanged();			
		}
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CMNU_ELIMINAR:				
					Alert dialog=new Alert(ctx);
					dialog.ShowOkCancelAlert("Pergunta:", "Pretende Eliminar o Registo Seleccionado?");
					dialog.setOnRetAlertListener(new Alert.RetAlertListener() {					
						
						@Override
						public void RetAlert(Context ctx,int Button, String param1, String param2, String param3) {
							// Only button 1 deletes: the row is removed from the database by
							// NumRegisto first, then from the in-memory list at the same position.
							if (Button==1)
							{
								Observacao row=m_tabela.get(m_lastitemsel);										
								
								DB_Empresa m_da = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
								m_da.open();
								m_da.Database().execSQL("Delete from Observacoes Where NumRegisto=?", new String[]{String.valueOf(row.NumRegisto)});
								m_da.close();
								
								m_tabela.remove(m_lastitemsel);
								m_adapter.notifyDataSetChanged();
							}
						}
					});
					break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private class backgroundtask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(frmObsGeralLista.this);		
		
		// can use UI thread here
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");				
			dialog.show();					
			super.onPreExecute();
		}
		
		// automatically done on worker thread (separate from UI thread)
		protected String doInBackground(final String... args) {
			// Fills m_tabela as a side effect; the null return value is what ends up in Resultado.
			LoadTabela(args[0]);
			return null;
		}

		// can use UI thread here
		protected void onPostExecute(final String file) {
			super.onPostExecute(file);
			this.dialog.dismiss();
			Resultado=file;
			
			m_adapter=new ObsGeralListaAdapter();
			m_listview.setAdapter(m_adapter);
		}
		
		private void LoadTabela(String m_tipotabela)
		{
			try {
				DB_Empresa m_da = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				m_da.open();
				
								
				String[] m_args={m_tipotabela};
	    		Cursor m_cursor = m_da.Database().rawQuery("Select * from Observacoes where tipo=? Order by Obs;", m_args);
				
			    // The list is recreated on each load, so a reload replaces rows instead of adding
			    // to them; an exception is only printed, and rows read before it stay in the list.
			    m_tabela=new ArrayList<Observacao>();
				
			    if (m_cursor!=null)
			    	if (m_cursor.getCount()>0)
			    	{	    		
			    	
			    		m_cursor.moveToFirst();
						
						// moveToFirst is needed because the do-while reads the current row before
						// advancing; the getCount check stops an empty result from reading a row.
						do {
								Observacao d=new Observacao();
								d.Observacao=m_cursor.getString(m_cursor.getColumnIndex("Obs"));
								d.NumRegisto=m_cursor.getInt(m_cursor.getColumnIndex("NumRegisto"));
								m_tabela.add(d);
								
						} while (m_cursor.moveToNext());			    	
			    	}
				
				if (m_cursor!=null)
					m_cursor.close();
				m_da.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
							
		}
		
	}
	
	
	public class ObsGeralListaAdapter extends BaseAdapter {		

		@Override
		public int getCount() {
			return m_tabela.size();
		}

		@Override
		public Object getItem(int position) {
			return m_tabela.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so they shift after a delete.
			return position;
		}
		
		public void Remove(int position)
		{
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused when given; the large- or small-screen row layout is inflated
			// only when there is none, and each call rebinds just the text.
			View v = convertView;			
			
			Observacao rec = m_tabela.get(position);
			
		     // First let's verify the convertView is not null
			 if (v == null) {           
				 LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 if (bigscr)
					 v = vi.inflate(R.layout.obsgerallistacols_tab, null);
				 else					 
					 v = vi.inflate(R.layout.obsgerallistacols, null);
			 }
			 
             // This is how you obtain a reference to the TextViews.
             // These TextViews are created in the XML files we defined.

             TextView obs_obs = (TextView) v.findViewById(R.id.obsgerallista_obs);
                          
        	 obs_obs.setText(rec.Observacao);
			 
			return v;
		}
		
	}
	
}
