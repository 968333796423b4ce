/*
 * Lets the user choose five inventory filters (warehouse, location, group, family, subfamily) and
 * hands the chosen keys back to the activity that started it. Each Esel selector is first filled
 * by LoadEsels from ProdutosInventarioTabelas rows, and only then given its starting key. That key
 * comes from the saved instance state after a recreation, or otherwise from the launching intent's
 * extras. The same five string keys are used for intent input, saved state and the result bundle,
 * so the caller can feed a previous result straight back in.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class frmInventarioFiltros extends Activity {

	/**
	 * One selector per filter; each receives its option list through SetLista and its current key
	 * through SetChave, and reports the chosen key through GetChave.
	 */
	private Esel eselArmazem, eselLocalizacao, eselGrupo, eselFamilia,
			eselSubFamilia;
	private Context mctx;
	private boolean isBigDisplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		// Both layouts must define the same view ids, because the lookups below do not depend on
		// which layout was chosen.
		isBigDisplay = Funcoes.IsBigDisplay(this);
		if (isBigDisplay) {
			setContentView(R.layout.frminventariofiltros_tab);
		} else {
			setContentView(R.layout.frminventariofiltros);
		}
		setTitle("Filtros para Inventário");

		eselArmazem = (Esel) findViewById(R.id.invsel_eselArmazem);
		eselLocalizacao = (Esel) findViewById(R.id.invsel_eselLocalizacao);
		eselGrupo = (Esel) findViewById(R.id.invsel_eselGrupo);
		eselFamilia = (Esel) findViewById(R.id.invsel_eselFamilia);
		eselSubFamilia = (Esel) findViewById(R.id.invsel_eselSubFamilia);
		// Lists are loaded before any SetChave call, in both the restore branch and the intent
		// branch below.
		LoadEsels();

		// Saved state takes precedence over the intent, and a filter is restored only when its key
		// was saved; otherwise it keeps whatever LoadEsels left.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("armazem")) {
				eselArmazem.SetChave(savedInstanceState.getString("armazem"));
			}
			if (savedInstanceState.containsKey("localizacao")) {
				eselLocalizacao.SetChave(savedInstanceState.getString("localizacao"));
			}
			if (savedInstanceState.containsKey("grupo")) {
				eselGrupo.SetChave(savedInstanceState.getString("grupo"));
			}
			if (savedInstanceState.containsKey("familia")) {
				eselFamilia.SetChave(savedInstanceState.getString("familia"));
			}
			if (savedInstanceState.containsKey("subfamilia")) {
				eselSubFamilia.SetChave(savedInstanceState.getString("subfamilia"));
			}
		}else{
			// On first creation the starting keys come from the launching intent's extras;
			// getString returns null for a key the caller did not put.
			eselArmazem.SetChave(getIntent().getExtras().getString("armazem"));
			eselLocalizacao.SetChave(getIntent().getExtras().getString("localizacao"));
			eselGrupo.SetChave(getIntent().getExtras().getString("grupo"));
			eselFamilia.SetChave(getIntent().getExtras().getString("familia"));
			eselSubFamilia.SetChave(getIntent().getExtras().getString("subfamilia"));
		}

		ImageButton butSeleccionar = (ImageButton) findViewById(R.id.invsel_butSeleccionar);
		butSeleccionar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent mIntent = new Intent();
				Bundle mBundle = new Bundle();
				// The result uses the same key names as the input extras, so a caller can pass
				// these extras back unchanged on the next launch.
				mBundle.putString("armazem", eselArmazem.GetChave());
				mBundle.putString("localizacao", eselLocalizacao.GetChave());
				mBundle.putString("grupo", eselGrupo.GetChave());
				mBundle.putString("familia", eselFamilia.GetChave());
				mBundle.putString("subfamilia", eselSubFamilia.GetChave());
				mIntent.putExtras(mBundle);
				// RESULT_OK is set only here; leaving by any other route returns Android's default
				// cancelled result with no extras.
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
		// Help no botão
		butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Aplicar os filtros seleccionados",
						Toast.LENGTH_LONG).show();
				return true;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the same key names that onCreate checks with containsKey, so current selections
		// survive recreation.
		outState.putString("armazem", eselArmazem.GetChave());
		outState.putString("localizacao", eselLocalizacao.GetChave());
		outState.putString("grupo", eselGrupo.GetChave());
		outState.putString("familia", eselFamilia.GetChave());
		outState.putString("subfamilia", eselSubFamilia.GetChave());
	}

	/**
	 * Opens the inventory database once and runs five queries that differ only in the Tabela
	 * value. Each query builds a list of "Codigo:Descricao;" pairs ordered by description; for
	 * example, rows (01, Norte) and (02, Sul) give "01:Norte;02:Sul;". The database is closed
	 * after the last list is set.
	 */
	private void LoadEsels() {
		StringBuilder sb;
		Cursor rs;

		DB_Inventario db = new DB_Inventario(mctx,
				MainMod.DB_EmpresaNameInv);
		db.open();

		// lower(Tabela) makes the table-name match case-insensitive; the warehouse list gets no
		// empty leading entry, unlike the other four.
		rs = db.Database().rawQuery("Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='armazens' Order By Descricao", null);
		sb = new StringBuilder();
		while (rs.moveToNext()) {
			sb.append(rs.getString(rs.getColumnIndex("Codigo")));
			sb.append(":");
			sb.append(rs.getString(rs.getColumnIndex("Descricao")));
			sb.append(";");
		}
		rs.close();
		eselArmazem.SetLista(sb.toString());

		rs = db.Database().rawQuery("Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='localizacao' Order By Descricao", null);
		// The list starts with an entry whose code is empty, labelled as "all", so a location list
		// becomes ":Todas;01:Norte;" for a single row.
		sb = new StringBuilder(":Todas;");
		while (rs.moveToNext()) {
			sb.append(rs.getString(rs.getColumnIndex("Codigo")));
			sb.append(":");
			sb.append(rs.getString(rs.getColumnIndex("Descricao")));
			sb.append(";");
		}
		rs.close();
		eselLocalizacao.SetLista(sb.toString());

		rs = db.Database().rawQuery("Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='grupopro' Order By Descricao", null);
		// Same empty-code "all" entry, labelled in the masculine form for groups.
		sb = new StringBuilder(":Todos;");
		while (rs.moveToNext()) {
			sb.append(rs.getString(rs.getColumnIndex("Codigo")));
			sb.append(":");
			sb.append(rs.getString(rs.getColumnIndex("Descricao")));
			sb.append(";");
		}
		rs.close();
		eselGrupo.SetLista(sb.toString());

		rs = db.Database().rawQuery("Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='fampro' Order By Descricao", null);
		sb = new StringBuilder(":Todas;");
		while (rs.moveToNext()) {
			sb.append(rs.getString(rs.getColumnIndex("Codigo")));
			sb.append(":");
			sb.append(rs.getString(rs.getColumnIndex("Descricao")));
			sb.append(";");
		}
		rs.close();
		eselFamilia.SetLista(sb.toString());

		rs = db.Database().rawQuery("Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='subfampro' Order By Descricao", null);
		sb = new StringBuilder(":Todas;");
		while (rs.moveToNext()) {
			sb.append(rs.getString(rs.getColumnIndex("Codigo")));
			sb.append(":");
			sb.append(rs.getString(rs.getColumnIndex("Descricao")));
			sb.append(";");
		}
		rs.close();
		eselSubFamilia.SetLista(sb.toString());

		db.close();

	}
}
