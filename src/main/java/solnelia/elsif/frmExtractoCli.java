/*
 * Shows a client's account statement: a list of the client's movement documents and their summed
 * balance. onCreate picks a tablet or phone layout, styles the header cells, reads the serialized
 * client from the intent extras and starts LoadExtractoClass. Its background step reads MovCliente
 * rows into m_elements and builds madapter. It also posts the formatted total to lblSaldo on the
 * UI thread. onPostExecute then binds madapter to the list, where ExtractoCliAdapter renders one
 * DocCC per row.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmExtractoCli extends Activity
{
	/**
	 * True on a large display; it selects both the screen layout and the row layout, so the two
	 * always match.
	 */
	private boolean bigscr;
	
	/**
	 * Held for the adapter's inflater lookup and the progress dialog shown from the inner classes.
	 */
	private Context mctx;
	private Cliente mcli;
	
	private ExtractoCliAdapter madapter;
	/**
	 * Replaced by LoadExtracto on each load, and read by the adapter at draw time rather than
	 * copied.
	 */
	private ArrayList<DocCC> m_elements;
	private TextView lblCli;
	private TextView lblSaldo;
	private ListView lvwExtractoCli;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		bigscr=Funcoes.IsBigDisplay(this);
		if (bigscr) { setContentView(R.layout.frmextractocli_tab); }
		else { setContentView(R.layout.frmextractocli); }
		
		setTitle("Extrato de Conta do Cliente");		
		
		mctx=this;		
		
		//Configurar Cores da Tabela
		SetCorCab((TextView) findViewById(R.id.lvwextracto_cabdata));
		SetCorCab((TextView) findViewById(R.id.lvwextracto_cabtipo));
		SetCorCab((TextView) findViewById(R.id.lvwextracto_cabnum));
		SetCorCab((TextView) findViewById(R.id.lvwextracto_cabsaldo));
		SetCorCab((TextView) findViewById(R.id.lvwextracto_cabtotdoc));
		SetCorCab((TextView) findViewById(R.id.lvwextracto_cabtipodesc));
		
		lblCli = (TextView)findViewById(R.id.lblExtractoDescCli);
		lblSaldo = (TextView)findViewById(R.id.lblExtractoSaldo);
		lvwExtractoCli = (ListView)findViewById(R.id.lvwextractocli);
		
		Bundle extras=getIntent().getExtras();
		if (extras.containsKey("cliente")) { mcli=(Cliente)extras.getSerializable("cliente"); }
		else { finish(); }
		lblCli.setText(((Cliente)mcli).Codigo+"\r\n"+((Cliente)mcli).Descricao);
		
		// Loads off the UI thread; the list stays empty until onPostExecute sets the adapter.
		new LoadExtractoClass().execute((Void)null);
	}
	private void SetCorCab(TextView obj)
	{
		if (obj==null) { return; }
		obj.setBackgroundColor(Color.LTGRAY);
		obj.setTextColor(Color.BLACK);
	}

	private class ExtractoCliAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return m_elements.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return m_elements.get(arg0);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The row is taken by position, so the adapter relies on m_elements being fully built
			// before the adapter is attached.
			DocCC md=m_elements.get(position);
			
			if (convertView==null)
			{
				LayoutInflater inf=(LayoutInflater)mctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				if (bigscr) { convertView=inf.inflate(R.layout.frmextractoclilista_tab, null);  }
				else { convertView=inf.inflate(R.layout.frmextractoclilista, null); }
								
				convertView.setId((int)position);
			}
			TextView tv;
			tv=(TextView)convertView.findViewById(R.id.extratocliitem_data); tv.setText(Funcoes.gData(md.Data));
			tv=(TextView)convertView.findViewById(R.id.extratocliitem_tipo); 
			String strtipo;
			// Tipo is split at its first dash: for "AB-CDE" this column shows "AB" and the
			// description column shows "CDE". Without a dash, this column shows "SI" and the
			// description shows the whole Tipo.
			if (md.Tipo.contains("-")) 
			{
				int indice=(int)md.Tipo.indexOf("-");
				strtipo=md.Tipo.substring(0, indice);				
			}
			else 
			{
				strtipo="SI";
			}
			tv.setText(strtipo);
			tv=(TextView)convertView.findViewById(R.id.extratocliitem_num); tv.setText(md.Numero);
			// Both amounts arrive here already sign-adjusted by LoadExtracto.
			tv=(TextView)convertView.findViewById(R.id.extratocliitem_totdoc); tv.setText(Funcoes.FDNum(md.TotalDoc,MainMod.Config_DecimaisGeral));
			tv=(TextView)convertView.findViewById(R.id.extratocliitem_saldo); tv.setText(Funcoes.FDNum(md.Saldo,MainMod.Config_DecimaisGeral));
			tv=(TextView)convertView.findViewById(R.id.extratocliitem_tipodesc); 
			String strtipodesc;
			if (md.Tipo.contains("-")) 
			{
				int indice=(int)md.Tipo.indexOf("-");
				strtipodesc=md.Tipo.substring(indice+1);				
			}
			else 
			{
				strtipodesc=md.Tipo;
			}
			tv.setText(strtipodesc);
			
			return convertView;
		}
		
	}
	 
	private class LoadExtractoClass extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog pgdial;

		@Override
		protected Void doInBackground(Void... params)
		{
			LoadExtracto();
			return null;
		}

		@Override
		protected void onPostExecute(Void objresult)
		{
			// Runs on the UI thread after doInBackground, so the list is attached only once
			// m_elements is complete. If an exception stopped the load, the rows read so far are
			// still shown.
			lvwExtractoCli.setAdapter(madapter);
			pgdial.dismiss();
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
			// The list is created before the try block, so getCount works even if the database
			// fails to open.
			madapter=new ExtractoCliAdapter();
			m_elements=new ArrayList<DocCC>();
			DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try
			{				
				db.open();
				
				String strsql="Select " +
						"MovCliente.Data, " +
						"MovCliente.Tipo, " +
						"MovCliente.Numero, " +
						"MovCliente.Afecta, " +
						"MovCliente.TotalDoc, " +
						"MovCliente.SaldoDoc " +
						"from MovCliente " +
						"Where Cliente=? " +
						"Order By MovCliente.Data, " +
						"MovCliente.Tipo, " +
						"MovCliente.Numero";
				// The client code is bound as a query parameter. Rows arrive in Data, Tipo, Numero
				// order, which is the list order.
				Cursor cur=db.Database().rawQuery(strsql,new String[] { mcli.Codigo} );
				double totsaldo=0;
				while (cur.moveToNext())
				{
					double total=cur.getDouble(cur.getColumnIndex("TotalDoc"));
					double saldo=cur.getDouble(cur.getColumnIndex("SaldoDoc"));
					
					String strafecta=cur.getString(cur.getColumnIndex("Afecta"));
					// These Afecta codes flip the sign of both amounts. For example, SaldoDoc 50
					// with "C+" adds -50, and SaldoDoc 30 with any other code adds 30, so the
					// total becomes -20.
					if (strafecta.equals("D-") || strafecta.equals("C+") || strafecta.equals("S-") )
					{
						total=total*-1;
						saldo=saldo*-1;
					}
					totsaldo+=saldo;
					
					DocCC doc=new DocCC(
							cur.getString(cur.getColumnIndex("Data")),
							cur.getString(cur.getColumnIndex("Tipo")),
							cur.getString(cur.getColumnIndex("Numero")),
							total,
							saldo);
					m_elements.add(doc);
					
				}
				cur.close();
				
				db.close();
				final String saldo=Funcoes.FDNum(totsaldo,MainMod.Config_DecimaisGeral);
				// This method runs on a background thread, so the label must be updated on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						lblSaldo.setText(saldo);
					}
				});
			}catch (SQLiteException se)
			{
				se.printStackTrace();
			}catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}		
	}
		
	
	private class DocCC
	{
		public String Data;
		public String Tipo;
		public String Numero;
		public double TotalDoc=0;
		public double Saldo=0;
		
		/**
		 * Takes boxed Double values and unboxes them into the primitive fields; the callers pass
		 * plain doubles.
		 */
		public DocCC(String data, String tipo, String numero,Double total, Double saldo)
		{
			Data=data;
			Tipo=tipo;
			Numero=numero;
			TotalDoc=total; 
			Saldo=saldo;
		}
	}

}
