/*
 * Shows every row of the ConcorrenciaObs table, sorted by Observa, in a ListView and lets the user
 * delete one from a long-press menu. onCreate picks a layout by screen size, wires the context
 * menu and starts backgroundtask. That task reads all rows into m_tabela off the UI thread, then
 * binds ConcorrentesObsListaAdapter to the list on the UI thread. A long press stores the pressed
 * position in m_lastitemsel. onContextItemSelected uses that position to find the Observacao, asks
 * for confirmation, deletes the row by NumRegisto and removes it from m_tabela. The adapter holds
 * that same list object, so notifyDataSetChanged is enough to redraw.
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

public class frmConcorrentesObsLista extends Activity {

	/**
	 * The main adapter that fills the Result ListView.
	 */
	private  ConcorrentesObsListaAdapter m_adapter;
	/**
	 * Result returned by the background task.
	 */
	String Resultado;
	
	/** Reference to itself */
	Context ctx;

	/** Handle to the ListView with the results */
	ListView m_listview; 
	
	/** Set once an observation has been deleted */
	boolean m_eliminou=false;
	
	/** Observations shown in the list */
	ArrayList<Observacao> m_tabela;		
	
	/**
	 * Used as both the group id and the item id of the delete entry; onContextItemSelected matches
	 * on the item id only.
	 */
	private static final int CMNU_ELIMINAR=11;
	/**
	 * Stays -1 until a context menu opens. The position is used directly as an index into
	 * m_tabela, which works because the adapter shows m_tabela in its own order.
	 */
	private int m_lastitemsel=-1;
	private Observacao ob;
	/**
	 * Set once in onCreate and also read by the adapter's getView, so each row layout matches the
	 * activity layout (tablet or phone).
	 */
	private boolean bigscr;

	/** Called with the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ctx=this;

    	bigscr=Funcoes.IsBigDisplay(this);
        if (bigscr) setContentView(R.layout.frmconcorrentesobslista_tab);
        else setContentView(R.layout.frmconcorrentesobslista);
  	  	setTitle("Lista de Observações");
  	  	
        m_listview= (ListView) findViewById(R.id.listView1);
        // The standard menu built here is handed to ContextMenuDialog through PrepareDialog. Its
        // selection callback forwards the item to onContextItemSelected, and that is how the
        // delete entry reaches its handler.
        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
 	    {
 	       @Override
 	       public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
 	       {
 	          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
 	          m_lastitemsel = info.position;
 	          menu.setHeaderTitle("Opções diversas"); 	          
			  menu.add(CMNU_ELIMINAR, CMNU_ELIMINAR, 0, "Eliminar Observação");		
			  ContextMenuDialog cmndlg=new ContextMenuDialog(ctx,"Opções diversas");
			  cmndlg.setonMenuListener(new ContextMenuDialog.onMenuSel() {					
					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);
					}
			  });	             
	          cmndlg.PrepareDialog(menu);
 	       }
 	    });         
        
  		TextView obs=(TextView) findViewById(R.id.concorrentesobslista_cabobs);
 		obs.setBackgroundColor(Color.LTGRAY);
 		obs.setTextColor(Color.BLACK);	        
        
  		//disparar thread de pesquisa
  	  	backgroundtask search=new backgroundtask();
  	  	// Until onPostExecute runs, m_adapter is null and the list has no adapter.
  	  	search.execute();        
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reads the observation before checking the item id, using the position captured when the
		// menu last opened.
		this.ob=m_tabela.get(m_lastitemsel);
		int id=item.getItemId();
		if (id==CMNU_ELIMINAR) {
			Alert alrt=new Alert(ctx);
			alrt.ShowOkCancelAlert("Pergunta", "Pretende Eliminar o Registo Seleccionado?");
			alrt.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctx, int params, String s1, String s2, String s3) {
					//apagar
					if (params==1) {
						DB_Empresa db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
						db.open();
						// The row is matched by NumRegisto, passed as a bound string argument, so
						// the text of the observation does not affect the statement.
						db.Database().execSQL("Delete from ConcorrenciaObs Where NumRegisto=?",new String[]{String.valueOf(ob.NumRegisto)});
						db.close();
						// Removes by index, so items after the deleted one shift down by one.
						// Because the adapter wraps this same ArrayList, notifying it is all that
						// is needed to redraw.
						m_tabela.remove(m_lastitemsel);
						m_eliminou=true;
						// Tells the calling activity that at least one deletion happened; if
						// nothing is deleted, the default result is kept.
						setResult(RESULT_OK);
						m_adapter.notifyDataSetChanged();
					}
				}
			});
			
		}		
		return super.onContextItemSelected(item);
	}    

    /**
     * Private class that extends AsyncTask and loads the observations in the background.
     * The list is filled by the onPostExecute method. 
     */
    private class backgroundtask extends AsyncTask <String, Void, String>{

    	/** A progressdialog to show user that the backgroundtask is working*/
    	private final ProgressDialog dialog = new ProgressDialog(frmConcorrentesObsLista.this);

    	/** A callback method executed before doInBackground is executed. */
    	@Override  
    	protected void onPreExecute() {  
    	    this.dialog.setMessage("Aguarde por Favor");  
    	    this.dialog.show();  
    	    super.onPreExecute();  
    	}         
    	
    	/** The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         */
		@Override
		protected String doInBackground(String... params) {
	    	LoadTabela();				  
	    	// The result is always null, so Resultado in onPostExecute is always null.
	    	return null;
		}
		
		/** A callback method executed after doInBackground is executed. */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			this.dialog.dismiss();
			//listar no m_adapter
			Resultado=result;		
			m_adapter=new ConcorrentesObsListaAdapter(ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
		}  
    	
		/**
		 * Runs on the worker thread and replaces m_tabela with a new list before the database is
		 * opened. Any exception is printed and swallowed, and rows read before the failure remain in
		 * the list.
		 */
		private void LoadTabela() {
			DB_Empresa db=null;
			Cursor cursor=null;
			try {
			  	m_tabela = new ArrayList<Observacao>();
				db=new DB_Empresa(ctx, MainMod.DB_EmpresaName); 
		  	  	db.open();

			  	String sql="Select * from ConcorrenciaObs order by Observa";
			    cursor=db.Database().rawQuery(sql,null);
			    if (cursor!=null) {
			    	if (cursor.getCount()>0) {
			    		cursor.moveToFirst();
			    		// Walks the cursor by count. It reads the Observa and NumRegisto columns
			    		// by name for each row, so the column order in the table does not matter.
			    		for(int i=0;i<cursor.getCount();i++) {
			    			Observacao obs=new Observacao();
			    			obs.Observacao=cursor.getString(cursor.getColumnIndex("Observa"));
			    			obs.NumRegisto=cursor.getInt(cursor.getColumnIndex("NumRegisto"));
			    			m_tabela.add(obs);				    			
			    			cursor.moveToNext();
			    		}
			    	}
			    }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor!=null) cursor.close();
				if (db!=null) db.close();
			}
		}

    }
    
    
    
	public class ConcorrentesObsListaAdapter extends BaseAdapter{

		/**
		 * Reference to the context.
		 */
		private Context context;
		
		/**
		 * Reference to the list of observations built by the backgroundtask.
		 */
		private ArrayList<Observacao> elements;

		/**
		 * Public constructor that takes all the arguments needed to operate this class.
		 * 
		 * @param cont reference to the context where this all happens.
		 * @param elem the observations to show.
		 */
		public ConcorrentesObsListaAdapter(Context cont, ArrayList<Observacao> elem) {
			this.elements=elem;
			this.context=cont;
		}

		/**
		 * Returns the size of the elements list.
		 */
		public int getCount() {
			return elements.size();
		}

		/**
		 * Returns the element at the given index.
		 */
		public Object getItem(int index) {
			return elements.get(index);
		}
		
		/**
		 * Calls notifyDataSetChanged to update the View; the item itself is not removed here.
		 */
		public void Remove(int index) {
			 notifyDataSetChanged();
		}

		public long getItemId(int position) {
			// The id is just the position, not NumRegisto, so ids change after a deletion.
			return position;
		}

		/**
		 * One of 3 main methods needed to create a custom adapter. This method is used
		 * to make a view that will hold a single item in the list will be placed.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;

			//Elemento a mostrar nesta linha
			final Observacao mov = elements.get(pos);

			// Inflates a row only when the ListView has no recycled view to offer. A recycled view
			// already has the right layout because bigscr never changes after onCreate.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      	  	if (bigscr) v = vi.inflate(R.layout.concorrentesobslistacols_tab, null);
	      	  	else v = vi.inflate(R.layout.concorrentesobslistacols, null);
			}								
		      	TextView descrip=(TextView) v.findViewById(R.id.concorrentesobslistacol_observa);
		      	descrip.setText(mov.Observacao);		      		      		      	
			
			return v;
		}

	}

}
