/*
 * Lists the receipts of one client and prints a tapped one over Bluetooth. The client comes from
 * frmClientesAZ, started for a result on a first start or from the menu, or from the saved state
 * after recreation. Each time the client is set, and after frmRecibosIns reports a new receipt,
 * backgroundtask rereads that client's rows from the Recibos table. The task fills its own list
 * off the UI thread and swaps it into m_tabela, which RecibosAdapter reads, only once back on the
 * UI thread.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmRecibos extends Activity {

	private Context ctx;
	private boolean bigscr;
	private Cliente m_cliente;

	private TextView lblCliente;
	private ListView m_listview;
	private RecibosAdapter m_adapter;
	/**
	 * Starts empty, so the adapter has zero rows until the first load; it is replaced whole, never
	 * filled in place.
	 */
	private ArrayList<Recibo> m_tabela=new ArrayList<Recibo>();

	private ProgressDialog m_pgDialog;

	private static final int MNU_Cliente=0;
	private static final int MNU_NovoRecibo=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;

		bigscr=Funcoes.IsBigDisplay(this);

		if (bigscr)
			setContentView(R.layout.frmrecibos_tab);
		else
			setContentView(R.layout.frmrecibos);

		setTitle("Recibos de Clientes");

		lblCliente=(TextView)findViewById(R.id.recibos_lblCliente);

		Funcoes.SetCorCab(this, R.id.recibos_cabdata);
		Funcoes.SetCorCab(this, R.id.recibos_cabtipo);
		Funcoes.SetCorCab(this, R.id.recibos_cabnumero);
		Funcoes.SetCorCab(this, R.id.recibos_cabvalor);
		Funcoes.SetCorCab(this, R.id.recibos_cabenviado);

		m_listview=(ListView)findViewById(R.id.listView1);
		m_adapter=new RecibosAdapter();
		m_listview.setAdapter(m_adapter);

		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				// The position indexes m_tabela directly, because the adapter's rows are its
				// elements in order.
				ImprimeRecibo(m_tabela.get(position));
			}
		});

		// On a first start savedInstanceState is null, so containsKey throws and the empty catch
		// leaves m_cliente null.
		try {
			if (savedInstanceState.containsKey("cliente"))
				m_cliente=(Cliente)savedInstanceState.getSerializable("cliente");
		} catch (Exception ex) {
		}

		// With no client, the picker opens only on a first start, so a recreation without a saved
		// client does not start it a second time. With a restored client, the list is reloaded at
		// once.
		if (m_cliente==null) {
			if (savedInstanceState==null)
				SelCliente();
		} else
			new backgroundtask().execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the client lets a recreated screen reload its list without asking for a client
		// again.
		outState.putSerializable("cliente", m_cliente);
	}

	private void SelCliente() {
		Intent it=new Intent(ctx, frmClientesAZ.class);
		Bundle b=new Bundle();
		b.putBoolean("recibos", true);
		it.putExtras(b);
		startActivityForResult(it, MainMod.FRMCLIENTESAZ);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mCliente=menu.add(1, MNU_Cliente, 0, "Seleccionar Cliente");
		if (bigscr)
			mCliente.setIcon(R.drawable.users_64);
		else
			mCliente.setIcon(R.drawable.users_48);

		MenuItem mNovo=menu.add(1, MNU_NovoRecibo, 0, "Novo Recibo");
		if (bigscr)
			mNovo.setIcon(R.drawable.money2_edit_64);
		else
			mNovo.setIcon(R.drawable.money2_edit_48);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MNU_Cliente:
			SelCliente();
			break;
		case MNU_NovoRecibo:
			// A new receipt needs the client's code and description, which are handed to
			// frmRecibosIns as "cli_cod" and "cli_desc".
			if (m_cliente!=null) {
				Intent it=new Intent(ctx, frmRecibosIns.class);
				Bundle b=new Bundle();
				b.putString("cli_cod", m_cliente.Codigo);
				b.putString("cli_desc", m_cliente.Descricao);
				it.putExtras(b);
				startActivityForResult(it, MainMod.FRMRECIBOSINS);
			} else {
				new Alert(ctx).ShowInfoAlert("Atenção!", "Não pode criar recibos sem um cliente seleccionado!", "OK");
			}
			break;
		}
		// Returns false for every item, after handling it.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker closes the screen only when no client was chosen before, since
		// without one there is nothing to list; with one, the previous list stays.
		if (requestCode==MainMod.FRMCLIENTESAZ) {
			if (resultCode==RESULT_OK) {
				m_cliente=(Cliente)data.getSerializableExtra("cliente");
				new backgroundtask().execute();
			} else if (m_cliente==null)
				finish();
		} else if (requestCode==MainMod.FRMRECIBOSINS && resultCode==RESULT_OK) {
			new backgroundtask().execute();
		}
	}

	private void ImprimeRecibo(Recibo rec) {
		if (Funcoes.CheckBluetoothEnabled((Activity) ctx)) {
			// The dialog is indeterminate and not cancelable; only the onImprimiu callback below
			// dismisses it, so the screen stays blocked until ImprimeDocs reports back.
			m_pgDialog=ProgressDialog.show(ctx, "Imprimindo !", "", true, false);

			ImprimeDocs imprime=new ImprimeDocs(ctx, m_pgDialog);
			imprime.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
				@Override
				public void onImprimiu(String _what) {
					m_pgDialog.dismiss();
				}
			});
			imprime.ImprimeRecibo(rec.Tipo, rec.Numero, rec.Data);
		} else {
			Funcoes.TostaBluetooth(ctx, null);
		}
	}

	private class backgroundtask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog=new ProgressDialog(frmRecibos.this);
		private ArrayList<Recibo> tabela=new ArrayList<Recibo>();

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			// onPreExecute runs on the UI thread, so the label is set here. Every caller sets
			// m_cliente before starting the task.
			lblCliente.setText(m_cliente.Codigo+"\n"+m_cliente.Descricao);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				DB_Empresa db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				db.open();
				// Newest first: ordered by date, then time, then number, all descending.
				Cursor rs=db.Database().rawQuery("Select Data, Tipo, Numero, Valor, EnviadoSQL " +
						"from Recibos Where Cliente=? Order by Data desc, Hora desc, Numero desc", new String[]{m_cliente.Codigo});
				while (rs.moveToNext()) {
					Recibo r=new Recibo();
					r.Data=rs.getString(rs.getColumnIndex("Data"));
					r.Tipo=rs.getString(rs.getColumnIndex("Tipo"));
					r.Numero=rs.getString(rs.getColumnIndex("Numero"));
					r.Valor=rs.getDouble(rs.getColumnIndex("Valor"));
					r.EnviadoSQL=rs.getString(rs.getColumnIndex("EnviadoSQL"));
					tabela.add(r);
				}
				rs.close();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the rows read so far are still handed over in onPostExecute, and the
				// message is shown after the list is refreshed.
				return "Erro ao ler os recibos do cliente: "+e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// The swap and notifyDataSetChanged happen together on the UI thread, so the adapter
			// never sees a list that is still being filled.
			m_tabela=tabela;
			m_adapter.notifyDataSetChanged();
			if (result!=null)
				new Alert(ctx).ShowInfoAlert("Atenção!", result, "OK");
		}
	}

	public class RecibosAdapter extends BaseAdapter {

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
			// EnviadoSQL shows as "Sim" only for "S"; any other value, null included, shows as
			// "Não", and the constant-first equals avoids a null dereference.
			Recibo rec=m_tabela.get(position);

			// A row is inflated only when no recycled view is passed. Every field is rewritten
			// below, so a reused row keeps no text from an earlier receipt.
			if (v==null) {
				LayoutInflater vi=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr)
					v=vi.inflate(R.layout.reciboslistacols_tab, null);
				else
					v=vi.inflate(R.layout.reciboslistacols, null);
			}

			((TextView)v.findViewById(R.id.recibos_data)).setText(Funcoes.gData(rec.Data));
			((TextView)v.findViewById(R.id.recibos_tipo)).setText(rec.Tipo);
			((TextView)v.findViewById(R.id.recibos_numero)).setText(rec.Numero);
			((TextView)v.findViewById(R.id.recibos_valor)).setText(Funcoes.FDNum(rec.Valor, MainMod.Config_DecimaisGeral));
			((TextView)v.findViewById(R.id.recibos_enviado)).setText("S".equals(rec.EnviadoSQL) ? "Sim" : "Não");

			return v;
		}
	}
}
