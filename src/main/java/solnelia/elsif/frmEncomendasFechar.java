/*
 * Closes a client's pending order and returns the result to the calling screen. onCreate reads the
 * client, movement type and dates from the extras and may move the dates. CarregaDoc then rebuilds
 * a Doc from the client's order-provenance Movimentos rows and fills the form, adding a picker for
 * each zero-rate VAT code that has no exemption reason. The menu item runs Encerra, which
 * validates, copies the form into m_doc and asks Doc to prepare transport data. Its listener
 * starts FechaEncomenda, which closes the document on a worker thread and then returns the
 * generated number, type, year and print flag.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class frmEncomendasFechar extends Activity {

	/**
	 * Item id shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private static final int MNU_ENCERRAR = 1;
	private Context ctx;
	private boolean bigscr;
	private String m_cliente = "";
	private String m_tipo = "";
	private Doc m_doc;
	/**
	 * Set by CarregaDoc when a line fails to join the document; while non-empty, Encerra shows it
	 * and refuses to close.
	 */
	private String m_erro = "";
	private ProgressDialog m_pgDialog;

	private Edata edtData, edtDataEntrega;
	private Ehora ehoraEntrega;
	private EditText txtNumero, txtExpedicao, txtMatricula, txtTecnico, txtObs, txtObsInt;
	private CheckBox chkImprimir;

	/**
	 * Dates are read back with setDataAMD and the hour with _setHoraHH_MM, so callers pass
	 * year-month-day strings and an HH:MM hour.
	 */
	public static Intent GetBaseIntent(Context ctx, String cliente, String tipomov, String data, String dataentrega, String horaentrega) {
		Intent it = new Intent(ctx, frmEncomendasFechar.class);
		Bundle b = new Bundle();
		b.putString("cliente", cliente);
		b.putString("tipomov", tipomov);
		b.putString("data", data);
		b.putString("dataentrega", dataentrega);
		b.putString("horaentrega", horaentrega);
		it.putExtras(b);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr)
			setContentView(R.layout.frmencomendasfechar_tab);
		else
			setContentView(R.layout.frmencomendasfechar);
		setTitle("Encerramento da Encomenda");

		// getExtras is used without a null check, so the activity expects to be started through
		// GetBaseIntent.
		Bundle b = getIntent().getExtras();
		m_cliente = b.getString("cliente");
		m_tipo = b.getString("tipomov");
		String data = b.getString("data");
		String dataentrega = b.getString("dataentrega");

		//nao deixa propor uma data anterior a ultima encomenda
		RetDiversos rd = FuncoesWEuroGest.VerificaUltimaDataEncomenda(ctx, data, m_tipo);
		// When the check fails, strResult replaces both the order date and the delivery date, so
		// delivery is never proposed before the replacement date.
		if (!rd.boolResult) {
			data = rd.strResult;
			dataentrega = rd.strResult;
		}

		edtData = (Edata) findViewById(R.id.fecenc_edtData);
		edtDataEntrega = (Edata) findViewById(R.id.fecenc_edtDataEntrega);
		ehoraEntrega = (Ehora) findViewById(R.id.fecenc_ehoraEntrega);
		txtNumero = (EditText) findViewById(R.id.fecenc_txtNumero);
		txtExpedicao = (EditText) findViewById(R.id.fecenc_txtExpedicao);
		txtMatricula = (EditText) findViewById(R.id.fecenc_txtMatricula);
		txtTecnico = (EditText) findViewById(R.id.fecenc_txtTecnico);
		txtObs = (EditText) findViewById(R.id.fecenc_txtObs);
		txtObsInt = (EditText) findViewById(R.id.fecenc_txtObsInt);
		chkImprimir = (CheckBox) findViewById(R.id.fecenc_chkImprimir);

		edtData.setDataAMD(data);
		edtDataEntrega.setDataAMD(dataentrega);
		ehoraEntrega._setHoraHH_MM(b.getString("horaentrega"));

		// Runs after the views are bound, because CarregaDoc writes into txtNumero, txtObs and the
		// labels.
		CarregaDoc(data);
	}

	// Doc com as linhas da encomenda em aberto (Movimentos) do cliente, como ExportaDados
	private void CarregaDoc(String data) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();

		CTabTipoMov tipomov = new CTabTipoMov();
		tipomov.LoadDB(db, m_tipo);
		CTabClientes cli = new CTabClientes();
		cli.LoadDB(ctx, m_cliente);
		m_doc = new Doc(tipomov, data, cli);

		// Removes this client's order lines and tax rows that still have an empty number, before
		// the loop below adds the lines again through AddLinhaToDoc.
		db.Database().execSQL("Delete from MovEncLin Where Terceiro=? and length(ifnull(Numero,''))=0 and Clifor='C' ", new Object[]{cli.Codigo});
		db.Database().execSQL("Delete from ImpostosMovProduto Where Terceiro=? and length(ifnull(Numero,''))=0 and Clifor='C' ", new Object[]{cli.Codigo});

		String obsgeral = "";
		// Proveniencia is passed as text because rawQuery only binds String arguments.
		Cursor csMov = db.Database().rawQuery("Select * from Movimentos Where Movimentos.Proveniencia=? and Movimentos.Cliente=? ",
				new String[]{String.valueOf(MainMod.Proveniencia_Encomendas), cli.Codigo});
		while (csMov.moveToNext()) {
			CTabProdutos p = new CTabProdutos();
			p.LoadDB(db, FuncoesDB.cs(csMov, "Produto"));

			DocLinha docL = new DocLinha();
			docL.setProduto(p);
			// Loads the product's default values first, so the setters that follow can overwrite
			// them with the values stored in the movement.
			docL.LoadValoresProduto(db, cli, data, tipomov.Codigo);
			docL.setQuantNormal(FuncoesDB.cd(csMov, "Quantidade"), false);
			docL.setPreco(FuncoesDB.cd(csMov, "Preco"), false);
			docL.setIvaTab_Cod(p.TabIva);
			docL.setDescPer1(FuncoesDB.cd(csMov, "Desconto1"), false);
			docL.setDescPer2(FuncoesDB.cd(csMov, "Desconto2"), false);
			docL.setDescPer3(FuncoesDB.cd(csMov, "Desconto3"), false);
			docL.setPromocao(FuncoesDB.cs(csMov, "Promocao"));
			docL.setObsLinha(FuncoesDB.cs(csMov, "Obs"));
			docL.setUnidade(p.Unidade);
			docL.setPrecoAplicado(FuncoesDB.cd(csMov, "Preco"), false);
			docL.setVendedor(MainMod.Vendedor);
			// Recomputes the line totals once every quantity, price and discount has been set.
			docL.ActValoresLinha();

			// The loop continues after a failure, so m_erro keeps only the message of the last
			// line that failed.
			if (m_doc.AddLinhaToDoc(db, "E", docL, false) == -1)
				m_erro = m_doc.LastErrorMsg;
			// Takes the general note from the first row whose ObsGeral is non-empty.
			if (obsgeral.length() == 0)
				obsgeral = FuncoesDB.cs(csMov, "ObsGeral");
		}
		csMov.close();

		// LoadDoc0 runs only after every line has been added. LoadDBForMov must run before
		// db.close, because it supplies Mov_ProxNumero and Mov_PodeMexerNumero, which are used
		// further down.
		m_doc.LoadDoc0(db);
		tipomov.LoadDBForMov(db, m_tipo, data);
		db.close();

		//motivos de isencao: da tabela de iva ou escolhidos aqui
		LinearLayout loMotivos = (LinearLayout) findViewById(R.id.fecenc_loMotivos);
		for (final DocIva ivaDOC : m_doc.getResIva()) {
			CTabIva tabIva = new CTabIva();
			// The reason from the VAT table is copied only when the document's rate is zero.
			if (tabIva.LoadDB(ctx, ivaDOC.Codigo) && tabIva.MotivoIseIva.trim().length() > 0 && ivaDOC.Taxa == 0)
				ivaDOC.MotivoIse = tabIva.MotivoIseIva;
			// A picker is added only for a non-empty code with zero rate that still has no reason.
			// Its listener writes into the same DocIva object that Encerra checks later.
			if ((ivaDOC.Codigo.trim().length() > 0) && (ivaDOC.MotivoIse.trim().length() == 0) && (ivaDOC.Taxa == 0)) {
				CTabPesqMotivosIseIva pesq = new CTabPesqMotivosIseIva(ctx);
				pesq._Init(ctx, false);
				pesq._setInicialText("Motivo de Isenção de Iva (" + ivaDOC.Codigo + ") - Clique para selecionar.");
				pesq.setOnClicouListener(new CTabPesqMotivosIseIva.onClicouListener() {
					@Override
					public void onClicou(CTabMotivoIseIva motivo_seleccionado) {
						ivaDOC.MotivoIse = motivo_seleccionado.Codigo;
					}
				});
				loMotivos.addView(pesq, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		CTabPesqCAE pesqCAE = (CTabPesqCAE) findViewById(R.id.fecenc_ctabCAE);
		pesqCAE._Init(ctx, false);
		pesqCAE._setConteudo(m_doc.getCAE());
		pesqCAE.setOnClicouListener(new CTabPesqCAE.onClicouListener() {
			@Override
			public void onClicou(CTabCAE item) {
				m_doc.setCAE(item.Codigo);
			}
		});

		// The proposed next number can be edited only when the movement type allows it.
		txtNumero.setText(tipomov.Mov_ProxNumero);
		txtNumero.setEnabled(tipomov.Mov_PodeMexerNumero);
		txtObs.setText(obsgeral);
		((TextView) findViewById(R.id.fecenc_lblCliente)).setText(cli.Codigo + " - " + cli.Descricao);
		((TextView) findViewById(R.id.fecenc_lblTotal)).setText("Total: " + Funcoes.FDNum(m_doc.getTotDoc(), MainMod.Config_DecimaisGeral));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mnu = menu.add(0, MNU_ENCERRAR, 0, "Encerrar Encomenda");
		mnu.setIcon(bigscr ? R.drawable.save_as_64 : R.drawable.save_as_48);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MNU_ENCERRAR)
			Encerra();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each check shows an alert and returns before any field is written into m_doc. A rejected
	 * attempt therefore leaves the document unchanged.
	 */
	private void Encerra() {
		Alert a = new Alert(ctx);
		if (m_erro.length() > 0) {
			a.ShowInfoAlert("Atenção!", m_erro, "OK");
			return;
		}
		String data = edtData.getDataAMD();
		// An empty date falls back to today, in the same year-month-day form.
		if (data.length() == 0)
			data = Funcoes.string_getCurrentDateAMD();

		String dataAltIva = MainMod.config_Config.DataAltIva;
		// Compares the dates as strings. This orders them by date only while both use the same
		// fixed-width year-month-day form.
		if (dataAltIva != null && dataAltIva.trim().length() > 0 && data.compareTo(dataAltIva) >= 0) {
			a.ShowInfoAlert("Atenção!", MainMod.getMsgIvaAlteracoes(), "OK");
			return;
		}
		String msg = CTabTipoMov.ValidaData(ctx, m_tipo, data);
		// Blocking messages from ValidaData start with "exp_". substring(4) removes that prefix
		// before display, and any other message lets the closing continue.
		if (msg.startsWith("exp_")) {
			a.ShowInfoAlert("Atenção!", msg.substring(4), "OK");
			return;
		}
		FuncoesWEuroGest_Val_Msg_RET res = FuncoesWEuroGest.ValidaSeriesTabTipoMov(ctx, m_tipo, data, false);
		if (!res.blnRet) {
			a.ShowInfoAlert("Atenção!", res.Msg, "OK");
			return;
		}
		for (DocIva ivaDOC : m_doc.getResIva()) {
			if ((ivaDOC.Codigo.trim().length() > 0) && (ivaDOC.MotivoIse.trim().length() == 0) && (ivaDOC.Taxa == 0)) {
				a.ShowInfoAlert("Atenção!", "Tem que selecionar o motivo de isenção de Iva da taxa " + ivaDOC.Codigo + ".", "OK");
				return;
			}
		}

		// The form is copied into the document only after every validation has passed.
		m_doc.setData(data);
		m_doc.setEnc_DataEntrega(edtDataEntrega.getDataAMD());
		m_doc.setEnc_HoraEntrega(ehoraEntrega._getHoraHH_MM());
		m_doc.setNumFechar(txtNumero.getText().toString().trim());
		m_doc.setModoExpedicao(txtExpedicao.getText().toString().trim());
		m_doc.setMatricula(txtMatricula.getText().toString().trim());
		m_doc.setEnc_Tecnico(txtTecnico.getText().toString().trim());
		m_doc.setObserva(txtObs.getText().toString());
		m_doc.setEnc_ObservaInt(txtObsInt.getText().toString());

		// Indeterminate dialog, dismissed in onPostExecute.
		m_pgDialog = ProgressDialog.show(ctx, "Encerrando Encomenda", "Aguarde por favor!", true);
		m_doc.setOnPreparaDadosTransporteListener(new Doc.onPreparaDadosTransporteListener() {
			@Override
			public void onPreparaDadosTransporte(boolean finished) {
				// The background close starts only when the preparation reports finished as true.
				if (finished)
					new FechaEncomenda().execute();
			}
		});
		m_doc.PreparaDadosTransporte(ctx);
	}

	/**
	 * Closes the document and clears the pending movements off the UI thread.
	 */
	private class FechaEncomenda extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String num = "";
			try {
				DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				db.open();
				// An empty number means the close failed. Doc.LastErrorMsg then holds the reason.
				num = m_doc.FechaDocDirecto(ctx, db);
				// Pending Movimentos rows are deleted only after a number has been produced, so a
				// failed close leaves the order open.
				if (num.length() > 0)
					db.Database().execSQL("Delete from Movimentos Where Cliente=? and Proveniencia=?", new Object[]{m_cliente, MainMod.Proveniencia_Encomendas});
				db.close();
			} catch (Exception e) {
				// num keeps whatever it held before the exception, so an exception raised during
				// the delete still returns the generated number.
				m_doc.LastErrorMsg = e.getMessage();
			}
			return num;
		}

		@Override
		protected void onPostExecute(String num) {
			m_pgDialog.dismiss();
			// On failure the screen stays open and shows the error, so the user can try again.
			if (num.length() == 0) {
				new Alert(ctx).ShowInfoAlert("Atenção!", m_doc.LastErrorMsg, "OK");
				return;
			}
			Intent it = new Intent();
			Bundle b = new Bundle();
			b.putString("NumGerado", num);
			b.putString("TipoGerado", m_tipo);
			// The year is the first four characters of the year-month-day date.
			b.putString("AnoGerado", m_doc.getData().substring(0, 4));
			b.putBoolean("Imprimir", chkImprimir.isChecked());
			it.putExtras(b);
			setResult(RESULT_OK, it);
			finish();
		}
	}
}
