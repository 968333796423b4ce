/*
 * Lists clients from the company database, filtered by the extras it receives, and returns the
 * tapped one. onCreate reads the extras, sets the orders or receipts flags and starts a background
 * task. That task's LoadTabela fills m_tabela off the UI thread, then onPostExecute wraps that
 * list in an adapter on the UI thread. Tapping a row sends the matching Cliente back under the key
 * "cliente" with RESULT_OK. The same m_tabela list backs both the adapter and the click handler.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public  class frmClientesLista extends Activity  {
	Context ctx;
	String Resultado;
	private ClientesListaAdapter m_adapter;
	/**
	 * Filled on the background thread and read on the UI thread only after onPostExecute; it is
	 * set to an empty list when loading fails.
	 */
	ArrayList<Cliente> m_tabela;
	ListView m_listview;
	/**
	 * Both flags are set in onCreate before the task starts; when both are true, LoadTabela uses
	 * the orders query.
	 */
	boolean SoClientesComEncomendas=false;
	boolean SoClientesComRecibos=false;
	
	private boolean bigscr;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bigscr=Funcoes.IsBigDisplay(this);
		ctx=this;
	
		
		// Both layouts must contain the header views, the list view and the ids used below.
		if (bigscr==true){
			setContentView(R.layout.frmclienteslista_tab);
		}else{		
			setContentView(R.layout.frmclienteslista);
		}
		TextView ll=(TextView) findViewById(R.id.clienteslista1_cabcodigo);
		ll.setBackgroundColor(Color.LTGRAY);
		ll.setTextColor(Color.BLACK);
		ll=(TextView) findViewById(R.id.clienteslista1_cabdescricao);
		ll.setBackgroundColor(Color.LTGRAY);
		ll.setTextColor(Color.BLACK);
		ll=(TextView) findViewById(R.id.clienteslista1_cabmorada);
		ll.setBackgroundColor(Color.LTGRAY);
		ll.setTextColor(Color.BLACK);
		ll=(TextView) findViewById(R.id.clienteslista1_cabcontribuinte);
		ll.setBackgroundColor(Color.LTGRAY);
		ll.setTextColor(Color.BLACK);
		
		
		setTitle("Selecção de Cliente");
		
		// lê parâmetros enviados
		Bundle extras =getIntent().getExtras();  // Get extras from the intent bundle
		// The letra extra must be present, because the next check dereferences it; the other
		// filters may be missing and are then skipped.
		String letra = extras.getString("letra");
		String codigo=extras.getString("codigo");
		String descricao=extras.getString("descricao");
		String contribuinte=extras.getString("contribuinte");
		String codpostal=extras.getString("codpostal");
		String Grupo=extras.getString("Grupo");
		String Familia=extras.getString("Familia");
		String SubFamilia=extras.getString("SubFamilia");
		
		// The value "manual" clears the letter and skips reading both flags, so the plain clients
		// query runs with whatever other filters were sent.
		if (letra.equals("manual")){
			letra="";
		}else{
			
			try{
				// A missing extra gives null, the equals call throws, and the empty catch leaves
				// the flag false.
				String tt=extras.getString("clientesencomendas");
				if (tt.equals("S")){
					SoClientesComEncomendas=true;
				}
			}catch(Exception ex){
				
			}
			try{
				String tt=extras.getString("clientesrecibos");
				if (tt.equals("S")){
					SoClientesComRecibos=true;
				}
			}catch(Exception ex){
				
			}
			
		}
		m_listview=(ListView) findViewById(R.id.listView1);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View view, int position,
    				long id) {

	   				// position indexes m_tabela directly, which is the same list the adapter
	   				// shows.
	   				Cliente cliente = m_tabela.get(position);
					
					Intent intent = new Intent();
				  Bundle b = new Bundle();
					
					
					// Put in as Serializable under "cliente"; frmClientesAZ forwards this intent
					// unchanged to its own caller.
					b.putSerializable("cliente", cliente);
					intent.putExtras(b);
					setResult(RESULT_OK, intent);
					finish();
					
    		}
    	}
		);
		
		//carrega lista
		backgroundtask btask=new backgroundtask();
		// The argument order must match the indices read in doInBackground: codpostal is fourth
		// and contribuinte is last.
		btask.execute(letra,codigo,descricao,codpostal,Grupo,Familia,SubFamilia,contribuinte);

	}

	
	
private class backgroundtask extends AsyncTask<String, Void, String> {
		
	    private final ProgressDialog dialog = new ProgressDialog(frmClientesLista.this);
	  
	    protected void onPreExecute() {

	        this.dialog.setMessage("Aguarde por Favor");
	        this.dialog.show();
	        super.onPreExecute();
	    }
		
		@Override
		protected String doInBackground(String... arg0) {
			String letra=arg0[0];
			String codigo=arg0[1];
			String descricao=arg0[2];
			String codpostal=arg0[3];
			String Grupo=arg0[4];
			String Familia=arg0[5];
			String SubFamilia=arg0[6];
			String Contribuinte=arg0[7];
			LoadTabela(letra,codigo,descricao,codpostal,Grupo,Familia,SubFamilia,Contribuinte);
			// Always returns null; the loaded rows travel through the m_tabela field instead.
			return null;
		}
		
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // do UI work here
	        this.dialog.dismiss();
	        Resultado=result;
	        // The adapter is only built after loading ends, so it never sees a partly filled list.
	        m_adapter=new ClientesListaAdapter(ctx,m_tabela);
	        m_listview.setAdapter(m_adapter);
	    }

	}


private void LoadTabela(String letra,String codigo,String descricao,String codpostal,String Grupo,String Familia,String SubFamilia,String Contribuinte){
	
	try{
		DB_Empresa dbempresa=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbempresa.open();
		String Condicoes="";	
		String SQL="";
		
		ArrayList<String> ListaFiltros = new ArrayList<String>();
				
		// In orders mode the letter filter is skipped. Otherwise a letter such as "B" adds the
		// argument "B%" and a "Descricao like ?" condition.
		if (SoClientesComEncomendas==true){
			
		}else{
			if (letra.trim().length()>0){
				ListaFiltros.add(letra+"%");
				Condicoes = Condicoes + " and Clientes.Descricao like ? ";
			}
		}
		
		// Each filter below matches anywhere in the field ("%x%") and adds one ? together with one
		// argument, so conditions and arguments stay in the same order.
		if (descricao!=null && descricao.trim().length()>0){
			ListaFiltros.add("%"+descricao+"%");
			Condicoes = Condicoes + " and Clientes.Descricao like ? ";
		}
		if (Contribuinte!=null && Contribuinte.trim().length()>0){
			ListaFiltros.add("%"+Contribuinte+"%");
			Condicoes = Condicoes + " and Clientes.Contribuinte like ? ";
		}
		if (codigo!=null && codigo.trim().length()>0){
			ListaFiltros.add("%"+codigo+"%");
			Condicoes = Condicoes + " and Clientes.Codigo like ? ";
		}
		if (codpostal!=null && codpostal.trim().length()>0){
			ListaFiltros.add("%"+codpostal+"%");
			Condicoes = Condicoes + " and Clientes.CodigoPostal like ? ";
		}
		if (Grupo!=null && Grupo.trim().length()>0){
			ListaFiltros.add("%"+Grupo+"%");
			Condicoes = Condicoes + " and Clientes.Grupo like ? ";
		}
		if (Familia!=null && Familia.trim().length()>0){
			ListaFiltros.add("%"+Familia+"%");
			Condicoes = Condicoes + " and Clientes.Familia like ? ";
		}
		if (SubFamilia!=null && SubFamilia.trim().length()>0){
			ListaFiltros.add("%"+SubFamilia+"%");
			Condicoes = Condicoes + " and Clientes.SubFamilia like ? ";
		}
		Cursor cursor;
		// Orders mode lists each client with at least one row in Movimentos, joined on the client
		// code.
		if (SoClientesComEncomendas==true){		
			SQL = "";
			SQL = SQL + " Select DISTINCT Cliente as Codigo,Clientes.Descricao,Clientes.Situacao,Clientes.Morada, Clientes.Localidade,";
			SQL = SQL + "  Clientes.Precario,Clientes.Desconto1,Clientes.Desconto2,Clientes.Desconto3, Clientes.Contribuinte";
			SQL = SQL + "  from Movimentos";
			SQL = SQL + "  Inner Join Clientes on Movimentos.Cliente=Clientes.Codigo ";
			// The Codigo<>'' test leaves out clients whose code is empty.
			SQL = SQL + " Where Clientes.Codigo<>'' " + Condicoes;
			SQL = SQL + " ORDER BY Clientes.Descricao";
	
			cursor=dbempresa.Database().rawQuery(SQL, null);	
			
		}else if (SoClientesComRecibos==true){
			
			SQL = SQL + "Select DISTINCT Cliente as Codigo,Clientes.Descricao,Clientes.Situacao,Clientes.Morada, Clientes.Localidade, ";
			SQL = SQL + "Clientes.Precario,Clientes.Desconto1,Clientes.Desconto2,Clientes.Desconto3, Clientes.Contribuinte";
			SQL = SQL + " from Recibos Inner Join Clientes on Clientes.Codigo = Recibos.Cliente";
			SQL = SQL + " Where Clientes.Codigo<>''" + Condicoes;
			SQL = SQL + " ORDER BY Clientes.Descricao";
			
			cursor=dbempresa.Database().rawQuery(SQL, null);
	
		}else{
			SQL = "";
			// Every column read while building Cliente must appear in all three queries, and it
			// does, because the other two alias Cliente as Codigo.
			SQL = SQL + "Select rowid _id,NumRegisto,Codigo,Descricao,Morada,Precario,Desconto1,Desconto2,Desconto3, Clientes.Localidade, Clientes.Contribuinte ";
			SQL = SQL + " from clientes  where Clientes.Codigo<>'' " + Condicoes;
			SQL = SQL + " Order by Descricao;";
			String[] whereArgs=null;
			// The argument array follows the order of ListaFiltros, which is the order of the ?
			// placeholders in Condicoes.
			whereArgs= Funcoes.ArrayList2Array(ListaFiltros);
			cursor=dbempresa.Database().rawQuery(SQL, whereArgs);
		}
		// A fresh list on each load; it stays empty when the query returns no rows.
		m_tabela = new ArrayList<Cliente>();
		if (cursor != null) {
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				do{
					Cliente cliente=new Cliente();
					cliente.setCodigo(cursor.getString(cursor.getColumnIndex("Codigo")));
					cliente.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
					cliente.setMorada(cursor.getString(cursor.getColumnIndex("Morada")));
					cliente.setPrecario(cursor.getString(cursor.getColumnIndex("Precario")));
					cliente.setDesconto1(cursor.getDouble(cursor.getColumnIndex("Desconto1")));
					cliente.setDesconto2(cursor.getDouble(cursor.getColumnIndex("Desconto2")));
					cliente.setDesconto3(cursor.getDouble(cursor.getColumnIndex("Desconto3")));
					cliente.setLocalidade(cursor.getString(cursor.getColumnIndex("Localidade")));
					cliente.setContribuinte(cursor.getString(cursor.getColumnIndex("Contribuinte")));
					m_tabela.add(cliente);
				}while (cursor.moveToNext());
			}
			cursor.close();
		}
	dbempresa.close();
	}catch(Exception e){
		e.printStackTrace();
		// Any failure leaves an empty list, so onPostExecute still gets a non-null list for the
		// adapter.
		m_tabela = new ArrayList<Cliente>();
	}

}




/**
 * Shows m_tabela rows and uses the position as the item id.
 */
public class ClientesListaAdapter extends BaseAdapter {
private ArrayList<Cliente> elements;
private Context context;

public ClientesListaAdapter(Context ctx, ArrayList<Cliente> elements) {
	this.elements = elements; this.context = ctx;
}
public int getCount() { return elements.size(); }
public Object getItem(int arg0) { return elements.get(arg0); }
public long getItemId(int position) { return position; }

public void Remove(int position) {
	notifyDataSetChanged();
}

public View getView(int position, View view, ViewGroup parent) {
	Cliente entry = elements.get(position);
	
	// A row view is only inflated when none is recycled. All four fields are set on every call, so
	// a recycled row always shows the current entry.
	if (view == null) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (bigscr==true){
			view = inflater.inflate(R.layout.clienteslistacol_tab, null);
		}else{
			view = inflater.inflate(R.layout.clienteslistacol, null);
		}
	}
		
		((TextView)view.findViewById(R.id.clienteslista1_codigo)).setText(entry.getCodigo());
		((TextView)view.findViewById(R.id.clienteslista1_descricao)).setText(entry.getDescricao());
		((TextView)view.findViewById(R.id.clienteslista1_morada)).setText(entry.getLocalidade());
		((TextView)view.findViewById(R.id.clienteslista1_contribuinte)).setText(entry.getContribuinte());
		return view;
	}
}

}
