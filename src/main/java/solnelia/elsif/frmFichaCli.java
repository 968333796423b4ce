/*
 * Shows one customer's record as a two-column label/value table. onCreate picks a layout by
 * display size and reads the customer code from the launching intent's extras. With a code it
 * loads the record straight away; with a missing or blank code it opens the customer list for a
 * pick. The pick comes back through onActivityResult, which loads the chosen code. LoadFichaCli
 * queries the Clientes table and passes each field to addRows, which builds one styled row per
 * field.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class frmFichaCli extends Activity {
	/**
	 * Extras of the launching intent, read once in onCreate.
	 */
	private Bundle m_saco;
	/**
	 * Code of the customer being shown; an empty string means none was passed in.
	 */
	private String m_cli;
	private TableLayout tab;
	/**
	 * Set in onCreate before any row is built, because addRows reads it to choose padding and text
	 * size.
	 */
	private boolean bigscr=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.bigscr = Funcoes.IsBigDisplay(this);

		// ler o saco
		this.m_saco = this.getIntent().getExtras();

		if (this.bigscr) {
			setContentView(R.layout.frmfichacli_tab);
		} else {
			setContentView(R.layout.frmfichacli);
		}
		// Both layouts must contain a TableLayout with id tab; each load clears it and fills it
		// again.
		tab = (TableLayout) findViewById(R.id.tab);

		// procurar o cliente no saco
		try {
			// getExtras returns null when the intent carries no extras; the catch then leaves the
			// code null, which is handled just below.
			this.m_cli = this.m_saco.getString("cliente");
		} catch (Exception ignored) {

		}
		if (this.m_cli == null) {
			this.m_cli = "";
		}
		// A code made only of spaces counts as missing, so the picker opens instead of running an
		// empty lookup.
		if (this.m_cli.trim().equals("")) {
			this.ShowFindCli();
		} else {
			this.LoadFichaCli(this.m_cli);
		}
	}

	// mostrar lista clientes
	private void ShowFindCli() {
		Intent it = new Intent(getApplicationContext(), frmClientesAZ.class);
		// The picked customer comes back in onActivityResult under this request code.
		startActivityForResult(it, MainMod.FRMFICHACLI);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Zero is RESULT_CANCELED, so backing out of the list leaves the table as it was; any
		// other result code is treated as a pick.
		if (resultCode != 0) {
			// chegou aqui é porque o utilizador fez seleccionou um cliente e foi
			// devolvido para aqui
			Bundle saco = data.getExtras();
			// devolveu o cliente (espero eu...)
			try {
				// The picker returns a serialized Cliente under the key cliente; a missing extra
				// or a wrong type lands in the catch and nothing is loaded.
				Cliente c = (Cliente) saco.getSerializable("cliente");
				this.m_cli = c.Codigo;
				LoadFichaCli(this.m_cli);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// procurar dados do cliente na BD
	private void LoadFichaCli(String cliente) {
		// Cleared first so that a second pick replaces the rows instead of appending to them.
		tab.removeAllViews();
		DB_Empresa DBEmpresa = new DB_Empresa(getApplicationContext(), MainMod.DB_EmpresaName);
		DBEmpresa.open();
		Cursor c = null;

		try {
			// The code is bound as a parameter rather than placed in the SQL text; only the first
			// matching row is shown.
			c = DBEmpresa.Database().rawQuery("SELECT Codigo, Descricao, Situacao, Deferencia, Morada, Localidade, CodigoPostal, Contribuinte, Telefone, Telemovel, Fax, Email, LimiteCredito, Desconto1, Desconto2, Desconto3, Saldo FROM  Clientes Where Codigo=?", new String[]{cliente});
		} catch (Exception ignored) {
			return;
		}
		// With no matching customer the table stays empty.
		if (c.getCount() == 0) {
			c.close();
			DBEmpresa.close();
			return;
		}
		if (c.moveToFirst()) {
			String s;
			s = c.getString(c.getColumnIndex("Situacao"));
			// A Situacao of 1 means active; any other value shows as inactive.
			if (!s.equals("1")) s = "Inactivo";
			else s = "Activo";
			addRows(tab, "Código", c.getString(c.getColumnIndex("Codigo")));
			addRows(tab, "Descrição", c.getString(c.getColumnIndex("Descricao")));
			addRows(tab, "Situação", s);
			addRows(tab, "Deferência", c.getString(c.getColumnIndex("Deferencia")));
			addRows(tab, "Morada", c.getString(c.getColumnIndex("Morada")));
			addRows(tab, "Localidade", c.getString(c.getColumnIndex("Localidade")));
			addRows(tab, "Cód. Postal", c.getString(c.getColumnIndex("CodigoPostal")));
			addRows(tab, "Contribuinte", c.getString(c.getColumnIndex("Contribuinte")));
			addRows(tab, "Telefone", c.getString(c.getColumnIndex("Telefone")));
			addRows(tab, "Telemóvel", c.getString(c.getColumnIndex("Telemovel")));
			addRows(tab, "Fax", c.getString(c.getColumnIndex("Fax")));
			addRows(tab, "Email", c.getString(c.getColumnIndex("Email")));
			// Credit limit and balance use the configured general decimals, while the three
			// discounts are fixed to 2 places.
			addRows(tab, "Lim. Crédito", Funcoes.FDNum(c.getDouble(c.getColumnIndex("LimiteCredito")), MainMod.Config_DecimaisGeral));
			addRows(tab, "Desc. 1", Funcoes.FDNum(c.getDouble(c.getColumnIndex("Desconto1")), 2));
			addRows(tab, "Desc. 2", Funcoes.FDNum(c.getDouble(c.getColumnIndex("Desconto2")), 2));
			addRows(tab, "Desc. 3", Funcoes.FDNum(c.getDouble(c.getColumnIndex("Desconto3")), 2));
			addRows(tab, "Saldo", Funcoes.FDNum(c.getDouble(c.getColumnIndex("Saldo")), MainMod.Config_DecimaisGeral));
		}

		c.close();
		DBEmpresa.close();

	}

	// colocar valores da query numa tabela
	private void addRows(TableLayout tab, String colname, String valcol) {
		// create a new TableRow
		TableRow row = new TableRow(this);
		// Each row holds a bold white label on a dark grey cell, then the value cell, with a space
		// padding each text; on big displays both cells get 5px padding and 16sp text.
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setPadding(6,0,0,0);
		// NOME DA COLUNA
		// create a TextView to populate a column
		TextView tv = new TextView(this);
		tv.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		tv.setLineSpacing(1.0f,1.2f);
		tv.setBackgroundColor(Color.DKGRAY);
		tv.setTextColor(ColorStateList.valueOf(Color.WHITE));
		tv.setText(colname + " ");
		tv.setGravity(Gravity.CENTER_VERTICAL);
		if (this.bigscr) {
			tv.setPadding(5,5,5,5);
			tv.setTextSize(16);
		}

		row.addView(tv);
		// VALOR DA COLUNA
		// create a TextView to populate a column
		TextView tv2 = new TextView(this);
		tv2.setGravity(Gravity.CENTER_VERTICAL);
		tv2.setText(" " + valcol);
		if (this.bigscr) {
			tv2.setPadding(5,5,5,5);
			tv2.setTextSize(16);
		}

		row.addView(tv2);
		tab.addView(row);
	}
}
