/*
 * Prints customer orders and receipts on a Bluetooth printer, reading each document from the
 * company SQLite database and laying it out line by line through a BluetoothPrinter instance. A
 * public call sets the document key and mode, may ask the user to confirm or pick a copy, and then
 * runs InitImpressao, which shows the shared progress dialog and calls InitPrinter. The ready
 * listener registered in SetZPrinter starts ImprimeClass only when it receives a non-blank printer
 * address. ImprimeClass prints in the background through ImpRecibo or ImprimeEncomenda1 and then
 * reports the printer's last error to the listener. All fields are instance state shared by these
 * steps, except the static printer address.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

import static solnelia.elsif.Funcoes.FDNum;
import static solnelia.elsif.Funcoes.gData;
import static solnelia.elsif.Funcoes.getString;
import static solnelia.elsif.Funcoes.string_FDNum;
import static solnelia.elsif.Funcoes.string_TiraAcentos;
import static solnelia.elsif.Funcoes.string_getString;
import static solnelia.elsif.FuncoesDB.cd;
import static solnelia.elsif.FuncoesDB.ci;
import static solnelia.elsif.FuncoesDB.cs;

public class ImprimeDocs {

	/**
	 * Created once in SetZPrinter and reused by every print; it stays null if creation throws.
	 */
	private BluetoothPrinter zprinter;
	/**
	 * When set, this receives both the "try again" message from the ready listener and m_lastError
	 * after a print. With no listener, the first case falls back to a toast.
	 */
	private onImprimiuListener onImprimiu = null;

	/**
	 * Shared by all instances. Each constructor loads it from the "zprinter" setting, and the
	 * ready callback overwrites it with the address the printer reports. The two print methods
	 * write it back to that setting.
	 */
	public static String m_printeraddr="";
	/**
	 * "E" sends ImprimeClass to the order path and "R" to the receipt path; any other value prints
	 * nothing.
	 */
	private String m_modelodoc_R_F_E ="";
	/**
	 * These form the document key bound into the SQL. m_ano receives the caller's Data argument:
	 * the receipt query matches it against Recibos.Data and the order query against MovEnc.Ano.
	 */
	private String m_tipo, m_numero, m_ano;
	/**
	 * Copy selector used by ImprimeEncomenda1 to pick the copy label. The multi-copy loop in
	 * ImprimeClass rewrites it, so after printing it holds the last copy number.
	 */
	private int m_via;
	/**
	 * The same dialog is shown by InitImpressao, retitled by both tasks and dismissed on every
	 * exit path: cancel, missing address or finished print.
	 */
	private ProgressDialog pgPrint;
	/**
	 * Filled only from the printer's last error message after EndPrinterTask and passed unchanged
	 * to the listener.
	 */
	private String m_lastError = "";

	String m_cliente ="", m_vendedor="", m_dataini="", m_datafim="", m_grupo="", m_familia="", m_subfamilia="", m_ordenacao="",m_produto="", m_sqlexcvendpront="";
	int m_servicos, m_portes;
	boolean m_impsalper=false;
	int printermodel;

	/**
	 * Lets the inner AsyncTask reach the listener field of the outer instance.
	 */
	ImprimeDocs thisInstance;
	Context m_ctx;

	/**
	 * Callback fired on the UI thread with an error text. After a print that text can be empty,
	 * which means no error was recorded.
	 */
	public interface onImprimiuListener {
		public void onImprimiu(String lastError);
	}

	public void setOnImprimiuListener(onImprimiuListener earg){
		this.onImprimiu = earg;
	}

	/**
	 * Loads the saved printer address before SetZPrinter runs, because the BluetoothPrinter is
	 * built with that address.
	 */
	public ImprimeDocs(Context context, ProgressDialog pgPrn){
		thisInstance = this;
		m_ctx = context;
		m_printeraddr = SaveSettings.getStringSetting(context, "zprinter", "");
		pgPrint = pgPrn;
		SetZPrinter();
	}

	/**
	 * Prints an order. Via 1 prints every copy defined for the movement type; any other value lets
	 * the user choose between the original and a second copy.
	 */
	public void ImprimeEncomenda(String tipo, String Codigo, String Data, int via){
		m_modelodoc_R_F_E = "E";
		m_tipo = tipo;
		m_numero = Codigo;
		m_ano = Data;
		m_via = via;

		// For a via other than 1, the dialog offers codes 1 and 0 and preselects the current via.
		// The chosen code replaces m_via, so picking "Original" switches to the full multi-copy
		// run.
		if (via != 1) {
			final Alert alerta = new Alert(m_ctx);
			alerta.ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ºVia;", String.valueOf(via));
			alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int key, String strCod, String strNome, String strTotal) {
					// Key 1 is the confirm button. Any other key only closes the progress dialog,
					// and nothing is sent to the printer.
					if (key == 1) {
						m_via = Funcoes.int_dr(strCod);
						new InitImpressao().execute();
					} else {
						pgPrint.dismiss();
					}
				}
			});
		} else
			new InitImpressao().execute();
	}

	/**
	 * Receipts always print a single copy with via 1, and only after the yes/no confirmation.
	 */
	public void ImprimeRecibo(String tipo, String Codigo, String Data){
		m_modelodoc_R_F_E = "R";
		m_tipo = tipo;
		m_numero = Codigo;
		m_ano = Data;
		m_via = 1;
		final Alert alerta = new Alert(m_ctx);
		alerta.Show2ButtonAlert("Impressão de Documentos", "Confirma a impressão?", "Sim", "Não");
		alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
			@Override
			public void RetAlert(Context context, int key, String strCod, String strNome, String strTotal) {
				if (key == 1) {
					new InitImpressao().execute();
				} else {
					pgPrint.dismiss();
				}
			}
		});
	}

	/**
	 * Reads the printer model from the "model" setting, default "0", and builds the printer for
	 * the current address. Any exception, such as a non-numeric model, is swallowed and leaves
	 * zprinter null.
	 */
	private void SetZPrinter(){
		zprinter = null;
		try {
			printermodel = Integer.valueOf(SaveSettings.getStringSetting(m_ctx, "model", "0")); //Recolhe o modelo de impressora;
			zprinter = new BluetoothPrinter(m_ctx,printermodel, m_printeraddr);
			zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
				@Override
				public void onPrinterReady(boolean isImpressoraLigada, int m_errorCode, final String m_printeraddr) {
					// The callback's own m_printeraddr parameter shadows the static field. A blank
					// value means no printer was reached, so the dialog is closed and the user is
					// told to retry, with the printer's last error message appended.
					if (m_printeraddr.trim().length()==0) {
						pgPrint.dismiss();
						if (onImprimiu!=null)
							onImprimiu.onImprimiu("Aguarde um momento e tente novamente por favor!\r\n" + zprinter.getLastErrorMessage());
						else
							Toast.makeText(m_ctx, "Aguarde um momento e tente novamente por favor!\r\n" + zprinter.getLastErrorMessage(), Toast.LENGTH_SHORT).show();
					}
					else {
						// Stores the reported address before printing, so that ImpRecibo or
						// ImprimeEncomenda1 can persist it to the "zprinter" setting.
						ImprimeDocs.m_printeraddr = m_printeraddr;
						new ImprimeClass().execute();
					}
				}
			});
		}
		catch (Exception e) {

		}
	}

	/**
	 * Background print job started from the ready callback. Each document is followed by
	 * ShowList(true,true), and EndPrinterTask runs once at the end.
	 */
	private class ImprimeClass  extends AsyncTask<Void, String, Void> {

		/**
		 * True when the last document printed had at least one row. In a multi-copy run only the
		 * final copy's result counts.
		 */
		private boolean m_imprimiu = false;

		/**
		 * Runs on the UI thread. The toast appears when nothing printed, and the listener is
		 * called in every case, even after that toast.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			pgPrint.dismiss();
			if (!m_imprimiu)
				Toast.makeText(m_ctx, "Não existem registos a imprimir!", Toast.LENGTH_SHORT).show();

			if (thisInstance.onImprimiu != null)
				thisInstance.onImprimiu.onImprimiu(m_lastError);

		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pgPrint.setMessage("Imprimindo!");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			pgPrint.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Loads the movement type first because its Vias count decides how many order copies are
		 * printed.
		 */
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				CTabTipoMov TipoMov = new CTabTipoMov();
				TipoMov.LoadDB(m_ctx, m_tipo);
				if (m_modelodoc_R_F_E.equals("E")) {
					// With via 1, each copy gets its own number so the copy label changes. For
					// example, Vias = 3 prints "Original", "Duplicado" and "Triplicado". With Vias
					// of 0 nothing prints, and the "no records" toast follows.
					if (m_via==1) {
						for(int via = 1; (via <= TipoMov.Vias); via++ ){
							m_via = via;
							publishProgress("Imprimindo Encomenda (" + via + ")");
							m_imprimiu = ImprimeEncomenda1();
							zprinter.ShowList(true,true);
						}
					}
					else {
						// A user-chosen copy, normally 0 for "Segunda Via", prints once.
						publishProgress("Imprimindo Encomenda");
						m_imprimiu = ImprimeEncomenda1();
						zprinter.ShowList(true,true);
					}
				} else if (m_modelodoc_R_F_E.equals("R")){
					m_imprimiu = ImpRecibo();
					zprinter.ShowList(true,true);
				}
				// Runs only when nothing above threw. The error check that follows must come after
				// it so that write errors from the whole job are included.
				zprinter.EndPrinterTask();
				// O erro de escrita que a impressora guardou (ligação perdida) chega a quem pediu a impressão
				if (zprinter.getLastErrorMessage() != null && zprinter.getLastErrorMessage().length() > 0)
					m_lastError = zprinter.getLastErrorMessage();
			}
			catch (Exception e) {
				// Any exception ends the job silently here; onPostExecute still runs and reports
				// m_imprimiu and m_lastError.
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Shows the progress dialog and then, back on the UI thread, calls InitPrinter. The actual
	 * printing continues from the ready listener, not from this task.
	 */
	private class InitImpressao extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute(){
			pgPrint.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			pgPrint.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * The background step only publishes the wait message. That message is applied on the UI
		 * thread before onPostExecute starts the printer.
		 */
		@Override
		protected Void doInBackground(Void... unused) {
			publishProgress("Aguarde por Favor!");
			return null;
		}

		/**
		 * InitPrinter is called on the UI thread after the dialog is visible.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			zprinter.InitPrinter();
		}
	}

	/**
	 * Prints one receipt and returns true when it was found. The header comes from the first
	 * cursor row, and the paid-document list is printed from every row.
	 */
	private boolean ImpRecibo(){
		// Persists the address confirmed by the ready callback so the next constructor reuses it.
		SaveSettings.setStringSetting(m_ctx, "zprinter", m_printeraddr);
		boolean m_imprimiu = false;

		DB_Empresa loadDB  = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		loadDB.open();
		try {
			String query = "";
			Cursor CDados;

			// The left outer join keeps a receipt with no RecibosLin rows. It then yields one row
			// whose line columns are null and whose RecLinNumReg is 0. Each line row repeats the
			// receipt and client columns.
			query = "SELECT Recibos.NotaCertificacao, Recibos.Cliente, Clientes.Deferencia, Clientes.Descricao, Clientes.Morada, Clientes.Localidade," +
					"Clientes.CodigoPostal, Clientes.Contribuinte, Recibos.Tipo, Recibos.Numero, Recibos.Data, Recibos.Valor," +
					" IfNull(RecibosLin.NumRegisto ,0) as RecLinNumReg " +
					" , RecibosLin.DocTipo, RecibosLin.DocNum, RecibosLin.DocData, " +
					"RecibosLin.DocValor, RecibosLin.CreditoTipo, RecibosLin.CreditoNum, RecibosLin.CreditoData, " +
					"Recibos.Observacoes, Recibos.QRCode, Recibos.NumDocAT, Recibos.ATCUD from Recibos " +
					"Inner Join Clientes on Clientes.Codigo = Recibos.Cliente " +
					"Left Outer Join RecibosLin on RecibosLin.Cliente = Recibos.Cliente and RecibosLin.ReciboTipo = Recibos.Tipo " +
					"and RecibosLin.ReciboNum = Recibos.Numero " +
					"Where Recibos.Tipo=?" +
					"and Recibos.Numero=?" +
					"and Recibos.Data=?";

			CDados = loadDB.Database().rawQuery(query, new String[]{m_tipo, m_numero, m_ano});

			// Returns false without printing when no receipt matches the type, number and date.
			if (CDados.moveToFirst()) {

				// The QR and ATCUD values are read now because they are the same on every row, and
				// the cursor is past the last row once the loop ends.
				String strCodValidaAT = CDados.getString(CDados.getColumnIndex("QRCode"));
				String strAtCud = CDados.getString(CDados.getColumnIndex( "ATCUD"));

				// The first company line uses font setting 1 and bold 2; the rest of the header is
				// switched back to the 0 settings.
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.SetBold(2);
				zprinter.L(MainMod.EmpresaCab1); //1Linha
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
				zprinter.SetBold(0);
				zprinter.NewLine();

				if (MainMod.EmpresaCab2.trim().length()>0){
					zprinter.L("  " + MainMod.EmpresaCab2); //2Linha
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab3.trim().length()>0){
					zprinter.L("  " + MainMod.EmpresaCab3); //3Linha
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab4.trim().length()>0){
					zprinter.L("  " + MainMod.EmpresaCab4); //4Linha
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab5.trim().length()>0){
					zprinter.L("  " + MainMod.EmpresaCab5); //5Linha
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab6.trim().length()>0){
					zprinter.L("  " + MainMod.EmpresaCab6); //6Linha
					zprinter.NewLine();
				}
				zprinter.NewLine();
				zprinter.L("  " + CDados.getString(CDados.getColumnIndex( "Deferencia")));
				zprinter.NewLine();
				zprinter.L("  " + CDados.getString(CDados.getColumnIndex( "Descricao")));
				zprinter.NewLine();
				zprinter.L("  " + CDados.getString(CDados.getColumnIndex( "Morada")));
				zprinter.NewLine();
				zprinter.L("  " + CDados.getString(CDados.getColumnIndex( "Localidade")));
				zprinter.NewLine();
				zprinter.L("  " + CDados.getString(CDados.getColumnIndex( "CodigoPostal")));
				zprinter.NewLine();
				zprinter.L("  Contribuinte: " + CDados.getString(CDados.getColumnIndex( "Contribuinte")));
				zprinter.NewLine();
				zprinter.SetBold(2);
				zprinter.NewLine();
				String NotaCert = CDados.getString(CDados.getColumnIndex("NumDocAT"));
				zprinter.L("Recibo Cliente (" + NotaCert +")" );
				zprinter.NewLine();

				zprinter.L("Data: " + CDados.getString(CDados.getColumnIndex( "Data")));
				zprinter.R("Vend: (" + MainMod.Vendedor + ")");
				zprinter.NewLine();
				// The separator is as wide as the printer's column count, so it fills the paper
				// width for any model.
				zprinter.L(Funcoes.getString("=",zprinter.getPrintCols()));

				zprinter.SetBold(0);
				zprinter.NewLine();
				zprinter.L("Recebemos de V. Exas. o montante de:");
				zprinter.NewLine();
				// The receipt value is passed to Funcoes.Extenso with "EUROS" and "M"; the numeric
				// total follows, formatted with Config_DecimaisGeral decimals.
				zprinter.L(Funcoes.Extenso(CDados.getDouble(CDados.getColumnIndex("Valor")), "EUROS","M"));
                zprinter.NewLine();
                zprinter.SetBold(2);
                zprinter.NewLine();
				zprinter.L("Total do Recibo:");
				zprinter.R(FDNum(CDados.getDouble(CDados.getColumnIndex("Valor")),MainMod.Config_DecimaisGeral));
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.NewLine();
				zprinter.L(CDados.getString(CDados.getColumnIndex("NotaCertificacao")));
                zprinter.NewLine();
                zprinter.NewLine();

				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
				zprinter.SetBold(0);
                zprinter.L("Relação dos documentos pagos:");

                zprinter.SetBold(2);
                zprinter.NewLine();
                zprinter.L(Funcoes.getString("=",zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.L("Tipo");
                // The offsets 8 and 18 are also used in the row loop, so each paid document lines
                // up under these headings.
                zprinter.L("Numero", 8);
                zprinter.L("Data",18);
                zprinter.R("Pago");
                zprinter.NewLine();
                zprinter.L(Funcoes.getString("=",zprinter.getPrintCols()));
                zprinter.SetBold(0);
                // Read before the loop because the loop leaves the cursor after the last row.
                String strObservacoes = CDados.getString(CDados.getColumnIndex("Observacoes"));
                // The cursor is still on the first row from moveToFirst, so the first line row is
                // printed too. A receipt without lines prints one row built from null columns.
                while (!CDados.isAfterLast()){
					zprinter.NewLine();
                    zprinter.L(CDados.getString(CDados.getColumnIndex( "DocTipo")));
					zprinter.L(CDados.getString(CDados.getColumnIndex( "DocNum")), 8);
					zprinter.L(gData(CDados.getString(CDados.getColumnIndex("DocData"))), 18);
					zprinter.R(FDNum(CDados.getDouble(CDados.getColumnIndex("DocValor")), MainMod.Config_DecimaisGeral));

					// A line that settles a credit document prints a second row for that credit.
					if (!CDados.isNull(CDados.getColumnIndex("CreditoTipo")) && CDados.getString(CDados.getColumnIndex("CreditoTipo")).trim().length() > 0) {
						zprinter.NewLine();
						zprinter.L(CDados.getString(CDados.getColumnIndex("CreditoTipo")));
						zprinter.L(CDados.getString(CDados.getColumnIndex( "CreditoNum")), 8);
						zprinter.L(gData(CDados.getString(CDados.getColumnIndex( "CreditoData"))), 18);
						// The credit row shows the same DocValor negated. For example, 50 prints
						// as -50 with Config_DecimaisGeral decimals.
						zprinter.R(FDNum(-1d*CDados.getDouble(CDados.getColumnIndex("DocValor")), MainMod.Config_DecimaisGeral));
					}
					CDados.moveToNext();
				}

                zprinter.NewLine();
                zprinter.SetBold(2);
                zprinter.L(Funcoes.getString("=",zprinter.getPrintCols()));
                zprinter.NewLine();

                zprinter.SetBold(0);
				if (strObservacoes.trim().length()>0){
					zprinter.LMultiLine("Obs: " +strObservacoes, true);
				}
				// With no QR code, four blank lines are fed instead of the QR block.
				if (strCodValidaAT.trim().length()==0){
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
				    // The label under the QR is "ATCUD:" plus the value when ATCUD is non-blank,
				    // for example "ATCUD:X" for a value of X. When ATCUD is blank, that blank
				    // value is passed as is.
				    if (strCodValidaAT.trim().length() > 0) {
				    	String strAtCudPrint = strAtCud;
						if (strAtCud.trim().length()>0)
							strAtCudPrint = "ATCUD:" + strAtCud;
						zprinter.printQRCode(strCodValidaAT, 37, strAtCudPrint);
				    }

				m_imprimiu = true;
			}
			CDados.close();
		}
		catch (Exception e){
			// Any failure while reading or printing makes the receipt count as not printed.
			e.printStackTrace();
			m_imprimiu = false;
		}

		// Kept in its own try so a close failure cannot change the returned result.
		try {
			loadDB.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_imprimiu;
	}

	private void PrintLogo(){
		try{
			float widthpaper = zprinter.getPaperWidth();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Prints one copy of an order, labelled by m_via. It returns true only when the query returns
	 * at least one product line.
	 */
	private boolean  ImprimeEncomenda1(){
		String miniquery;
		Cursor c_Produto;
		boolean m_imprimiu = false;

		// Runs before the query, which left-joins ImpDocImpostosMovProduto for each line's
		// OutrosImpLinha text.
		MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E", m_tipo, m_numero, m_ano);
		SaveSettings.setStringSetting(m_ctx, "zprinter", m_printeraddr);

		DB_Empresa codbdEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		codbdEmpresa.open();
		// This call sits outside the try, so m_ano must have at least four characters. Otherwise
		// the exception reaches ImprimeClass's catch.
		GetCodigoValidacaoAT(codbdEmpresa, m_tipo, m_ano);
		try{

			// Each row is one product line repeating all header, tax-slot and transport columns.
			// Lines with an empty product code are excluded. The inner joins to TabTipoMov and
			// Clientes mean a document lacking either yields no rows. OutImpTotSIva sums, for this
			// document, each Imposto minus its six IncidIVA values: Imposto 10 with incidences
			// totalling 4 gives 6, and no rows give 0.
			miniquery = "Select MovEnc.NumRegisto, MovEnc.DataSys, MovEnc.Codigo, MovEnc.Descricao, MovEnc.Deferencia, MovEnc.Morada,MovEnc.Local, MovEnc.CodPostal, Clientes.CodigoPostal as CodigoPostal " +
					", MovEnc.Contribuinte,MovEnc.Data, MovEnc.Tipo, TabTipoMov.Descricao As TipoDesc, " +
					"TabTipoMov.TipoMovClassifica,TabTipoMov.AutoFacturacao, MovEnc.Numero,MovEnc.TabIva1, MovEnc.TabIva2, MovEnc.TabIva3, MovEnc.TabIva4, MovEnc.TabIva5, MovEnc.TabIva6,MovEnc.TaxIva1, MovEnc.TaxIva2, MovEnc.TaxIva3, MovEnc.TaxIva4, MovEnc.TaxIva5, MovEnc.TaxIva6," +
					"MovEnc.Valor1, MovEnc.Valor2, MovEnc.Valor3, MovEnc.Valor4, MovEnc.Valor5, MovEnc.Valor6,MovEnc.ValIva1, MovEnc.ValIva2, MovEnc.ValIva3, MovEnc.ValIva4, MovEnc.ValIva5, MovEnc.ValIva6," +
					"MovEnc.Desconto1, MovEnc.Desconto2, MovEnc.Desconto3, MovEnc.Desconto4, MovEnc.Desconto5, MovEnc.Desconto6," +
					"IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse,IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse,IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse,IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse,IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse,IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse," +
                    "MovEnc.Valor, MovEnc.Desconto, MovEnc.Iva, MovEnc.TotalDoc, MovEnc.NotaCertificacao, MovEnc.Observa, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, " +
                    "IfNull(DadosTransporte.Carga_Morada,'') as Carga_Morada,IfNull(DadosTransporte.Carga_CodPostal,'') as Carga_CodPostal, " +
                    "IfNull(DadosTransporte.Carga_Localidade,'') as Carga_Localidade,IfNull(DadosTransporte.Data_Inicio,'') as Data_Inicio,IfNull(DadosTransporte.Hora_Inicio,'') as Hora_Inicio," +
                    "IfNull(DadosTransporte.Descarga_Morada,'') as Descarga_Morada, " +
                    "IfNull(DadosTransporte.Descarga_CodPostal,'') as Descarga_CodPostal,IfNull(DadosTransporte.Descarga_Localidade,'') as Descarga_Localidade, " +
                    "IfNull(DadosTransporte.Data_Fim,'') as Data_Fim, IfNull(DadosTransporte.Hora_Fim,'') as Hora_Fim," +
					"MovEncLin.Codigo as Produto, MovEncLin.Descricao as ProdutoDesc, " +
					"MovEncLin.QuantNormal, MovEncLin.PrecoAplicado,MovEncLin.Preco, MovEncLin.TotalDesconto as TotDescPro, " +
					"MovEncLin.IvaTaxa, MovEncLin.ValorIva as ValorIvaPro, " +
					"IfNull(ImpDocImpostosMovProduto.StringImprimeTal,'') as OutrosImpLinha, " +
					"MovEncLin.Unidade, " +
					" IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + " +
					"IMTerc.IncidIVA4+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc " +
					"Where IMTerc.Tipo = MovEnc.Tipo and IMTerc.Numero = MovEnc.Numero and IMTerc.Ano = MovEnc.Ano ),0) as OutImpTotSIva, " +
					" MovEncLin.ValorIliq , MovEncLin.IvaTabela, MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, " +
                    " MovEnc.QRCode, MovEnc.NumDocAT, MovEnc.ATCUD " +
					" From MovEnc Inner Join MovEncLin " +
					" on (MovEncLin.Tipo = MovEnc.Tipo and MovEncLin.Numero = MovEnc.Numero and MovEncLin.Data = MovEnc.Data) " +
					"Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovEncLin.Tipo " +
					"and ImpDocImpostosMovProduto.Numero = MovEncLin.Numero and ImpDocImpostosMovProduto.Ano = MovEncLin.Ano " +
					"and ImpDocImpostosMovProduto.Identifica = MovEncLin.Identifica " +
					"Inner Join TabTipoMov  on TabTipoMov.Codigo = MovEnc.Tipo " +
					"Inner Join Clientes  on Clientes.Codigo = MovEnc.Codigo " +
                    "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovEnc.Tipo and DadosTransporte.Numero = MovEnc.Numero and DadosTransporte.Ano = MovEnc.Ano " +
					"Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovEnc.TabIva1MotivoIse "+
					"Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovEnc.TabIva2MotivoIse "+
					"Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovEnc.TabIva3MotivoIse "+
					"Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovEnc.TabIva4MotivoIse "+
					"Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovEnc.TabIva5MotivoIse "+
					"Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovEnc.TabIva6MotivoIse "+
					"Where MovEnc.Tipo=? and MovEnc.Numero=? and MovEnc.Ano=? and MovEncLin.Codigo <> '' ";

			// Orders lines by their record number, in the sequence they were entered.
			miniquery += " Order By MovEncLin.NumRegisto";

			String[] sParam;
			sParam = new String[]{
					m_tipo,
					m_numero,
					m_ano
			};

			c_Produto = codbdEmpresa.Database().rawQuery(miniquery, sParam);

			// Six slots, one for each tax column group 1 to 6 in the header. Slot iAliq-1 holds
			// group iAliq.
			ArrayList<DocIva> aliqIva = new ArrayList<>();
			aliqIva.add(new DocIva());
			aliqIva.add(new DocIva());
			aliqIva.add(new DocIva());
			aliqIva.add(new DocIva());
			aliqIva.add(new DocIva());
			aliqIva.add(new DocIva());


			// Copy labels for vias 0 to 4. Any other number leaves the label empty, so for example
			// a fifth copy prints a blank label line.
			String strVia="";
			if (m_via==0)
				strVia="Segunda Via";
			else if (m_via==1)
				strVia="Original";
			else if (m_via==2)
				strVia="Duplicado";
			else if (m_via==3)
				strVia="Triplicado";
			else if (m_via==4)
				strVia="Quadruplicado";

			// All header values are taken from the first row, because every row carries the same
			// document columns.
			if (c_Produto!=null)
				if (c_Produto.moveToFirst()){
					int nAutoFacturacao = ci(c_Produto, "AutoFacturacao");
					String strQRCodeTxt = cs(c_Produto, "QRCode");
					String strNumDocAT = cs(c_Produto, "NumDocAT");
					String strATCUD = cs(c_Produto, "ATCUD");


					// Builds column names by suffix. For iAliq = 2, this reads TabIva2, Desconto2,
					// Valor2, TaxIva2, ValIva2 and TabIva2MotivoIse.
					for ( int iAliq = 1; iAliq<=6; iAliq++) {
						aliqIva.get(iAliq-1).Codigo = cs(c_Produto, "TabIva" + String.valueOf(iAliq));
						aliqIva.get(iAliq-1).Desconto = cd(c_Produto, "Desconto" + String.valueOf(iAliq));
						aliqIva.get(iAliq-1).Incidencia = cd(c_Produto, "Valor" + String.valueOf(iAliq));
						aliqIva.get(iAliq-1).Taxa = cd(c_Produto, "TaxIva" + String.valueOf(iAliq));
						aliqIva.get(iAliq-1).ValIva = cd(c_Produto,"ValIva" + String.valueOf(iAliq));
						aliqIva.get(iAliq-1).MotivoIse = cs(c_Produto, "TabIva" + String.valueOf(iAliq)+"MotivoIse");
					}

					double ValTotalILiq = cd(c_Produto, "Valor");
					double ValTotalDesc = cd(c_Produto, "Desconto");
					double ValTotalIva  = cd(c_Produto, "Iva");
					double ValTotalDoc  = cd(c_Produto, "TotalDoc");
					double TotalOutImpostos = cd(c_Produto, "OutImpTotSIva");

					String strCliente 	= cs(c_Produto, "Codigo");
					String strClienteNom= string_TiraAcentos(cs(c_Produto, "Descricao"));
					String strMorada 	= string_TiraAcentos(cs(c_Produto, "Morada"));
					String strCodPost 	= cs(c_Produto, "CodPostal");
					String strLocalidade= string_TiraAcentos(cs(c_Produto, "CodigoPostal"));

					String strContribuinte = cs(c_Produto, "Contribuinte");

					String strTipoMovDesc= string_TiraAcentos(cs(c_Produto,"TipoDesc"));
					String strDeferencia	= string_TiraAcentos(cs(c_Produto,"Deferencia"));
					String strData 		= cs(c_Produto,"Data");
					String strNotaAvisoCert = cs(c_Produto, "NotaCertificacao");
					String strTipoMovCla = cs(c_Produto, "TipoMovClassifica");

					String strLocarrOri = cs(c_Produto, "Carga_Morada");
					String strLocalidarrOri = cs(c_Produto, "Carga_CodPostal");
					String strLocMorarrOri = cs(c_Produto, "Carga_Localidade");

					String strDataCarga = cs(c_Produto, "Data_Inicio");
					String strHoraCarga = cs(c_Produto, "Hora_Inicio");

					String strLocarrDest = cs(c_Produto, "Descarga_Morada");
					String strLocalidarrDest = cs(c_Produto, "Descarga_CodPostal");
					String strLocDestMora = cs(c_Produto, "Descarga_Localidade");

					String strDataDescarga = cs(c_Produto, "Data_Fim");
					String strHoraDescarga = cs(c_Produto, "Hora_Fim");

					String strObs = cs(c_Produto, "Observa");

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(MainMod.config_Armazem.Linha1))); //1Linha
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha2));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha3));
					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha4));
					zprinter.NewLine();
					if (MainMod.config_Armazem.Linha5.trim().length()>0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha5)); //5Linha
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha6.trim().length()>0) {
						zprinter.L(string_TiraAcentos(MainMod.config_Armazem.Linha6)); //6Linha
						zprinter.NewLine();
					}
					if (MainMod.config_Armazem.Linha7.trim().length()>0) {
						zprinter.L(MainMod.config_Armazem.Linha7);
						zprinter.NewLine();
					}

					zprinter.SetBold(1);
					zprinter.R(strVia);
					zprinter.NewLine();
					zprinter.SetBold(0);

					zprinter.L(string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(strDeferencia);
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(strClienteNom,11);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(strContribuinte),11);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(strMorada,11);
					// The "C.Post." line prints strLocalidade, which holds Clientes.CodigoPostal.
					// It is left out only when the document's own CodPostal is exactly ten zeros.
					if (!strCodPost.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(strLocalidade,11);
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));

					zprinter.NewLine();
					zprinter.L(string_TiraAcentos(cs(c_Produto,"TipoDesc")));
					zprinter.R(strNumDocAT);
					zprinter.NewLine();
					String strVendedor = string_TiraAcentos(MainMod.VendedorNome);
					// The salesperson name is cut to 21 characters so it fits on the same line as
					// the right-aligned date.
					if (strVendedor.length() > 21) {
						strVendedor = strVendedor.substring(0, 21);
					}
					zprinter.L("Vend.("+ MainMod.Vendedor + "):" + strVendedor);
					zprinter.R("Data: "+cs(c_Produto,"Data"));
					zprinter.NewLine();
					zprinter.L("Emitido em:" + c_Produto.getString(c_Produto.getColumnIndex("DataSys")));
					zprinter.NewLine();
					zprinter.R("ESTE DOCUMENTO NAO SERVE DE FATURA");
					zprinter.NewLine();
					zprinter.L(string_getString("-",zprinter.getPrintCols()));
					zprinter.NewLine();
					// Layout flag: 0 prints description, quantity and tax code on one line. Any
					// other value adds price and discount columns at cols-25, cols-14, cols-9 and
					// cols; with 48 print columns these are 23, 34, 39 and 48.
					if (MainMod.ImprimePrecoDescontoEncomenda==0) {
						zprinter.L("Produto");
						zprinter.R("Quantidade", zprinter.getPrintCols() - 9);
						zprinter.R("Iva");

					}
					else {
						zprinter.L("Produto");
						zprinter.R("Qty",zprinter.getPrintCols() - 25);
						zprinter.R("Preço",zprinter.getPrintCols() - 14);
						zprinter.R("Iva",zprinter.getPrintCols() - 9);
						zprinter.R("Desc.",zprinter.getPrintCols());
					}
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));

					// A do-while is used because moveToFirst already placed the cursor on the
					// first line, which must print before moveToNext.
					do {
						if (MainMod.ImprimePrecoDescontoEncomenda==0) {
							zprinter.NewLine();
							zprinter.L(string_TiraAcentos(cs(c_Produto,"ProdutoDesc")),0,zprinter.getPrintCols());
							zprinter.R(string_FDNum(cd(c_Produto,"QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim(),zprinter.getPrintCols() - 9);
							zprinter.R("[" + cs(c_Produto,"IvaTabela") + "]",zprinter.getPrintCols());
						}
						else {
							zprinter.NewLine();
							zprinter.L(string_TiraAcentos(cs(c_Produto,"ProdutoDesc")),0,zprinter.getPrintCols());
							zprinter.NewLine();

							zprinter.R(string_FDNum(cd(c_Produto,"QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim(),zprinter.getPrintCols() - 25);
							zprinter.R(string_FDNum(cd(c_Produto,"PrecoAplicado"),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols() - 14);
							zprinter.R("[" + cs(c_Produto,"IvaTabela") + "]",zprinter.getPrintCols() - 9);
							// The three line discount percentages are joined with "+". If they
							// read back as "10", "5" and "0", the column shows "10+5+0".
							String strDesc = c_Produto.getString(c_Produto.getColumnIndex("DescontoPer1"))
									.concat("+")
									.concat(c_Produto.getString(c_Produto.getColumnIndex("DescontoPer2")))
									.concat("+")
									.concat(c_Produto.getString(c_Produto.getColumnIndex("DescontoPer3")));
							zprinter.R(strDesc,zprinter.getPrintCols());
						}
						// Extra tax text for the line prints on its own row only when the left
						// join found a non-blank value.
						if (cs(c_Produto,"OutrosImpLinha").trim().length() >0) {
							zprinter.NewLine();
							zprinter.L(string_TiraAcentos(cs(c_Produto,"OutrosImpLinha")));
						}

					} while (c_Produto.moveToNext());
					zprinter.NewLine();
					zprinter.L(string_getString("=",zprinter.getPrintCols()));

					// Observations and totals are only printed when totals are enabled
					if (MainMod.ImprimeTotaisEncomenda==1){
						zprinter.NewLine();
						zprinter.L("IVA");
						zprinter.R("Taxa",zprinter.getPrintCols() - 32);
						zprinter.R("Incidencia",zprinter.getPrintCols() - 16);
						zprinter.R("Valor",zprinter.getPrintCols());

						// Only slots with a non-blank tax code are listed, so unused groups print
						// nothing.
						for (DocIva i:aliqIva){
							if(i.Codigo.trim().length()>0) {
								zprinter.NewLine();
								zprinter.L("["+ i.Codigo+ "]");
								zprinter.R(string_FDNum(i.Taxa,2) + "%",zprinter.getPrintCols() - 32);
								// The incidence shown is net of the slot's discount; for example,
								// Valor 100 with Desconto 10 prints 90.
								zprinter.R(string_FDNum(i.Incidencia - i.Desconto,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols() - 16);
								zprinter.R(string_FDNum(i.ValIva,MainMod.config_ParamGeral.CasaDec));
								// An exemption reason is printed only for a zero rate, and only
								// when one is recorded.
								if(i.Taxa==0 && i.MotivoIse.trim().length()>0) {
									zprinter.NewLine();
									zprinter.L(" -" + i.MotivoIse);
								}
							}
						}

						zprinter.NewLine();
						zprinter.L(string_getString("=",zprinter.getPrintCols()));


						if (strObs==null)
							strObs = "";

						if (strObs.trim().length()>0){
							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(strObs));
							zprinter.NewLine();
							zprinter.L(string_getString("=",zprinter.getPrintCols()));

						}

						zprinter.NewLine();
						zprinter.SetBold(1);zprinter.L("Total Iliquido");zprinter.R(string_FDNum(ValTotalILiq,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.L("Total Desconto");zprinter.R(string_FDNum(ValTotalDesc,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.L("Total Iva");zprinter.R(string_FDNum(ValTotalIva,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

						// The other-taxes total line is left out when the sum from the subquery is
						// exactly zero.
						if (TotalOutImpostos!=0) {
							zprinter.NewLine();
							zprinter.L("Total Out. Imp. (n/ suj. IVA)");
							zprinter.R(string_FDNum(TotalOutImpostos,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						}

						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL");
						zprinter.R(string_FDNum(ValTotalDoc,MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

					}

					zprinter.NewLine();
					zprinter.NewLine();

					// The signature area splits the width at (cols-2)/2. With 48 columns the split
					// is 23, so "Vendedor" is centred in 0 to 23 and "Cliente" in 23 to 48, with a
					// 15-underscore line under each.
					zprinter.C("Vendedor",0,(zprinter.getPrintCols()-2)/2);
					zprinter.C("Cliente",((zprinter.getPrintCols()-2)/2), zprinter.getPrintCols());

					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();

					zprinter.C(getString("_",15),0,(zprinter.getPrintCols()-2)/2);
					zprinter.C(getString("_",15),((zprinter.getPrintCols()-2)/2), zprinter.getPrintCols());
					zprinter.NewLine();zprinter.NewLine();

					zprinter.SetBold(1);
					zprinter.L(strNotaAvisoCert);
					zprinter.NewLine();
					zprinter.SetBold(0);
					String strLicenc ="Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " ("+
							MainMod.config_ParamGeral.ContribuinteEmpresa +
							")";
					zprinter.NewLine();
					zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(strLicenc)));
					zprinter.NewLine();


					// The self-billing notice is added only when the movement type flags
					// AutoFacturacao as 1.
					if (nAutoFacturacao==1){
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Documento de Autofaturacao");
						zprinter.NewLine();
					}

					if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0){
						zprinter.NewLine();
						zprinter.L(string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
					}

					// The QR block follows the same rule as in ImpRecibo: four blank lines when
					// there is no code, otherwise a QR at size 37 with an optional "ATCUD:" label.
					if (strQRCodeTxt.trim().length()==0){
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
					if (strQRCodeTxt.trim().length()>0) {
						String strAtCudPrint = strATCUD;
						if (strATCUD.trim().length()>0)
							strAtCudPrint = "ATCUD:" + strATCUD;

						zprinter.printQRCode(strQRCodeTxt, 37, strAtCudPrint);
					}
					m_imprimiu = true;

				}
			// The cursor is closed only on the normal path; the finally block handles the
			// database.
			if (c_Produto!=null)
				c_Produto.close();
		}
		catch (Exception E){
			E.printStackTrace();
		}
		finally {
			// The database is closed only if still open, whether printing succeeded or threw.
			if (codbdEmpresa.Database().isOpen())
				codbdEmpresa.close();
		}

		return m_imprimiu;
	}

	private String ShrinkNotaCert(String strNoraCert){
		String strNotaCertRes = strNoraCert
													.replace("Processado","Proc.")
													.replace("por","p/");
		return strNotaCertRes;
	}

	/**
	 * Looks up the series code for a movement type and the year taken from the first four
	 * characters of strAno. It returns an empty string when no series row exists.
	 */
	private static String GetCodigoValidacaoAT(DB_Empresa loadBD,String strTipo, String strAno){
		Cursor qAT = loadBD.Database().rawQuery("Select CodigoValidaAT from TabTipoMovSeriesAT Where Tipo=? and Ano=?", new String[]{strTipo, strAno.substring(0,4)});

		String strCodValidaAT = "";
		if (qAT.moveToFirst())
			strCodValidaAT = qAT.getString(qAT.getColumnIndex("CodigoValidaAT"));

		qAT.close();

		return strCodValidaAT;
	}

	/**
	 * Static test print on a printer supplied by the caller. It prints the test text, then its QR
	 * at size 57 with a fixed label, flushes with ShowList, and always returns true without
	 * calling EndPrinterTask.
	 */
	public static boolean ImprimeTesteQRCode(BluetoothPrinter bprnt){
		bprnt.L("Conteúdo representado pelo QR-Code");
		bprnt.NewLine();
		bprnt.NewLine();
		bprnt.LMultiLine(MainMod.String_Teste_QRCode,false);
		bprnt.printQRCode(MainMod.String_Teste_QRCode,57 ,"ATCUD 1234567");
		bprnt.ShowList(true,true);

		return true;
	}

	private String GetContribImpDocCliRapid(String strContribString){
		String resString = strContribString;
		return resString;
	}

}
