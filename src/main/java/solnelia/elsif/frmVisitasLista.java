/*
 * Lists visits newest first, for one client or, when the intent carries none, for all clients.
 * onCreate reads the optional client and sets the title to match. backgroundtask then reads the
 * Visitas table, joined to Clientes, into m_tabela off the UI thread. The VisitasListaAdapter that
 * renders m_tabela is created only in onPostExecute, once the list is complete.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmVisitasLista extends Activity {

	private Context ctx;
	private boolean bigscr;
	private Cliente m_cliente;

	private ListView m_listview;
	/**
	 * Null until the task runs; built anew inside doInBackground.
	 */
	private ArrayList<Visita> m_tabela;

	private static class Visita {
		String Data, Hora, Cliente, ClienteDescricao;
	}

	// O cliente pode ser nulo: lista as visitas de todos os clientes
	public static Intent BaseIntent(Context ctx, Cliente cliente) {
		Intent i=new Intent(ctx, frmVisitasLista.class);
		Bundle b=new Bundle();
		b.putSerializable("cliente", cliente);
		i.putExtras(b);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;

		bigscr=Funcoes.IsBigDisplay(this);

		if (bigscr)
			setContentView(R.layout.frmvisitaslista_tab);
		else
			setContentView(R.layout.frmvisitaslista);

		m_cliente=(Cliente)getIntent().getSerializableExtra("cliente");

		// Without a client the title shows no client; with one, it adds the client's code and
		// description.
		if (m_cliente==null)
			setTitle("Histórico de Visitas");
		else
			setTitle("Histórico de Visitas - "+m_cliente.Codigo+" "+m_cliente.Descricao);

		Funcoes.SetCorCab(this, R.id.visitaslista_cabdata);
		Funcoes.SetCorCab(this, R.id.visitaslista_cabhora);
		Funcoes.SetCorCab(this, R.id.visitaslista_cabcliente);

		m_listview=(ListView)findViewById(R.id.listView1);

		new backgroundtask().execute();
	}

	private class backgroundtask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog=new ProgressDialog(frmVisitasLista.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Errors are printed and swallowed, so a failing query shows the rows read up to that
			// point, or an empty list.
			m_tabela=new ArrayList<Visita>();
			try {
				DB_Empresa db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				db.open();
				// The left outer join keeps visits whose client code has no row in Clientes; for
				// those, Descricao comes back null.
				String sql="Select Visitas.Data, Visitas.Hora, Visitas.Cliente, Clientes.Descricao from Visitas " +
						"Left Outer Join Clientes on Clientes.Codigo=Visitas.Cliente ";
				// Without a client no Where is added and args stays null, since the query then has
				// no placeholders.
				String[] args=null;
				if (m_cliente!=null) {
					sql=sql+"Where Visitas.Cliente=? ";
					args=new String[]{m_cliente.Codigo};
				}
				Cursor rs=db.Database().rawQuery(sql+"Order by Visitas.Data desc, Visitas.Hora desc", args);
				while (rs.moveToNext()) {
					Visita v=new Visita();
					v.Data=rs.getString(rs.getColumnIndex("Data"));
					v.Hora=rs.getString(rs.getColumnIndex("Hora"));
					v.Cliente=rs.getString(rs.getColumnIndex("Cliente"));
					v.ClienteDescricao=rs.getString(rs.getColumnIndex("Descricao"));
					m_tabela.add(v);
				}
				rs.close();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A new adapter is set only here, so getCount is never called while m_tabela is still
			// null or being filled.
			m_listview.setAdapter(new VisitasListaAdapter());
		}
	}

	public class VisitasListaAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			Visita o=m_tabela.get(position);

			if (v==null) {
				LayoutInflater vi=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr)
					v=vi.inflate(R.layout.visitaslistacols_tab, null);
				else
					v=vi.inflate(R.layout.visitaslistacols, null);
			}

			((TextView)v.findViewById(R.id.visitaslista_data)).setText(Funcoes.gData(o.Data));
			((TextView)v.findViewById(R.id.visitaslista_hora)).setText(o.Hora);
			// A client found in Clientes shows as code and name, e.g. "C01 - Café"; a client
			// missing from Clientes shows its code alone.
			String cli=o.Cliente;
			if (o.ClienteDescricao!=null) cli=cli+" - "+o.ClienteDescricao;
			((TextView)v.findViewById(R.id.visitaslista_cliente)).setText(cli);

			return v;
		}
	}
}
