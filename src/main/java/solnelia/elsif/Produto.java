/*
 * Holds one product line as a Serializable bean. The bean carries a code, a description, a
 * quantity, seven PVP values, three D values, two temp price values and the Situacao, ObsLinha and
 * DataEntrega strings, and its String getters turn null into an empty string. It also keeps the
 * quantity-break discount rows for one customer. LoadDescProQuant fills m_DescProQuant from
 * TabDescProQuant for the current Codigo, and GetDescProQuant then picks the row whose range
 * contains a given quantity. Codigo must therefore be set, and the database open, before loading,
 * and the lookup sees only what the last load read.
 */
package solnelia.elsif;

import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class Produto implements Serializable{
	private static final long serialVersionUID = 2521731383907990226L;
	private String Codigo = "";
	private String Descricao = "";
	private double Quantidade = 0;
	private double PVP1 = 0;
	private double PVP2 = 0;
	private double PVP3 = 0;
	private double PVP4 = 0;
	private double PVP5 = 0;
	private double PVP6 = 0;
	private double PVP7 = 0;
	private double D1 = 0;
	private double D2 = 0;
	private double D3 = 0;
	
	private double tempPreco  = 0.0;
	private double tempPrecoImposto  = 0.0;
	
	private String Situacao = "";
	private String ObsLinha = "";
	private String DataEntrega = "";
	
	public double existArm = 0;
	public double existTot = 0;
	
	public int contaImpostosSemIva = 0;

	/**
	 * Starts empty, so a lookup before any load returns a fresh default row.
	 */
	ArrayList<CTabDescProQuant> m_DescProQuant = new ArrayList<CTabDescProQuant>();

	public String Promocao = "";
	public String Promocao_PrecoValor = "";
	
	String Unidade;
	int UnidadePos;

	public void setCodigo(String Codigo) {
		this.Codigo = Codigo;
	}

	public String getCodigo() {

		// A null passed to the setter comes back as an empty string; the other String getters do
		// the same.
		return (this.Codigo == null) ? "" : this.Codigo;
	}

	public void setDescricao(String Descricao) {
		this.Descricao = Descricao;
	}

	public String getDescricao() {
		return (this.Descricao == null) ? "" : this.Descricao;
	}

	public void setQuantidade(double Quantidade) {
		this.Quantidade = Quantidade;
	}

	public double getQuantidade() {
		return this.Quantidade;
	}

	public void setPVP1(double PVP1) {
		this.PVP1 = PVP1;
	}

	public double getPVP1() {
		return this.PVP1;
	}

	public void setPVP2(double PVP2) {
		this.PVP2 = PVP2;
	}

	public double getPVP2() {
		return this.PVP2;
	}

	public void setPVP3(double PVP3) {
		this.PVP3 = PVP3;
	}

	public double getPVP3() {
		return this.PVP3;
	}

	public void setPVP4(double PVP4) {
		this.PVP4 = PVP4;
	}

	public double getPVP4() {
		return this.PVP4;
	}

	public void setPVP5(double PVP5) {
		this.PVP5 = PVP5;
	}

	public double getPVP5() {
		return this.PVP5;
	}

	public void setPVP6(double PVP6) {
		this.PVP6 = PVP6;
	}

	public double getPVP6() {
		return this.PVP6;
	}

	public void setPVP7(double PVP7) {
		this.PVP7 = PVP7;
	}

	public double getPVP7() {
		return this.PVP7;
	}

	public void setD1(double D1) {
		this.D1 = D1;
	}

	public double getD1() {
		return this.D1;
	}

	public void setD2(double D2) {
		this.D2 = D2;
	}

	public double getD2() {
		return this.D2;
	}

	public void setD3(double D3) {
		this.D3 = D3;
	}

	public double getD3() {
		return this.D3;
	}


	public void settempPreco(double tempPreco) {
		this.tempPreco = tempPreco;
	}

	public double gettempPreco() {
		return this.tempPreco;
	}


	public void settempPrecoImposto(double tempPrecoImposto) {
		this.tempPrecoImposto = tempPrecoImposto;
	}

	public double gettempPrecoImposto() {
		return this.tempPrecoImposto;
	}

	public void setSituacao(String Situacao) {
		this.Situacao = Situacao;
	}

	public String getSituacao() {
		return (this.Situacao == null) ? "" : this.Situacao;
	}

	public void setObsLinha(String ObsLinha) {
		this.ObsLinha = ObsLinha;
	}

	public String getObsLinha() {
		return (this.ObsLinha == null) ? "" : this.ObsLinha;
	}

	public void setDataEntrega(String DataEntrega) {
		this.DataEntrega = DataEntrega;
	}

	public String getDataEntrega() {
		return (this.DataEntrega == null) ? "" : this.DataEntrega;
	}
	
	public void LoadDescProQuant(DB_Empresa xDB_Empresa, String xCliente) {

		// Replaced rather than cleared on each call, so rows from an earlier customer or product
		// never remain.
		m_DescProQuant = new ArrayList<CTabDescProQuant>();

		String[] argumentos = null;
		ArrayList<String> vArg = new ArrayList<String>();

		// Eight parameters, one client and product pair for each SELECT branch below, in the order
		// their placeholders appear.
		vArg.add(xCliente);
		vArg.add(Codigo);
		vArg.add(xCliente);
		vArg.add(Codigo);
		vArg.add(xCliente);
		vArg.add(Codigo);
		vArg.add(xCliente);
		vArg.add(Codigo);

		try {

			// The first branch matches discounts set for this exact client (TipoReg 'C') and is
			// tagged Ordem 0. The other three match through a prefix of the client's Grupo,
			// Familia or Subfamilia (TipoReg 'G', 'F', 'S') and share Ordem 1. Sorting by Ordem
			// then QuantIni puts the client-specific ranges first. UNION also drops rows that are
			// identical across branches.
			String vQuery = "Select 0 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, "
					+ "\nTabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, "
					+ "\nTabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 "
					+ "\nFrom TabDescProQuant "
					+ "\nInner Join Clientes on Clientes.Codigo = TabDescProQuant.Agrup "
					+ "\nWhere TabDescProQuant.TipoReg='C' "
					+ "\nand TabDescProQuant.Agrup=? "
					+ "\nand TabDescProQuant.Produto=? "
					+ "\nUNION "
					+ "\nSelect 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, "
					+ "\nTabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, "
					+ "\nTabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 "
					+ "\nFrom TabDescProQuant "
					+ "\nInner Join Clientes on Substr(Clientes.Grupo,0,4)  = TabDescProQuant.Agrup  "
					+ "\nWhere TabDescProQuant.TipoReg='G' "
					+ "\nand Clientes.Codigo=? "
					+ "\nand TabDescProQuant.Produto=? "
					+ "\nUNION  "
					+ "\nSelect 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg,  "
					+ "\nTabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, "
					+ "\nTabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3  "
					+ "\nFrom TabDescProQuant  "
					+ "\nInner Join Clientes on Substr(Clientes.Familia,0,4)  = TabDescProQuant.Agrup  "
					+ "\nWhere TabDescProQuant.TipoReg='F' "
					+ "\nand Clientes.Codigo=? "
					+ "\nand TabDescProQuant.Produto=? "
					+ "\nUNION "
					+ "\nSelect 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, "
					+ "\nTabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, "
					+ "\nTabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 "
					+ "\nFrom TabDescProQuant "
					+ "\nInner Join Clientes on Substr(Clientes.Subfamilia,0,4)  = TabDescProQuant.Agrup  "
					+ "\nWhere TabDescProQuant.TipoReg='S' "
					+ "\nand Clientes.Codigo=? "
					+ "\nand TabDescProQuant.Produto=? "
					+ "\nOrder by Ordem,  QuantIni";

			argumentos = vArg.toArray(new String[vArg.size()]);

			SQLiteDatabase Db = xDB_Empresa.Database();

			Cursor XSQLConsulta = Db.rawQuery(vQuery, argumentos);

			CTabDescProQuant xTabDescProQuant = null;

			// Each result row becomes one CTabDescProQuant, appended in query order, which
			// GetDescProQuant relies on to prefer client-specific rows.
			while (XSQLConsulta.moveToNext()) {

				xTabDescProQuant = new CTabDescProQuant();

				xTabDescProQuant.ChaveDescricao = XSQLConsulta
						.getString(XSQLConsulta.getColumnIndex("ChaveDescricao"));

				xTabDescProQuant.TipoReg = XSQLConsulta.getString(XSQLConsulta
						.getColumnIndex("TipoReg"));

				xTabDescProQuant.Agrup = XSQLConsulta.getString(XSQLConsulta
						.getColumnIndex("Agrup"));

				xTabDescProQuant.QuantIni = XSQLConsulta.getDouble(XSQLConsulta
						.getColumnIndex("QuantIni"));

				xTabDescProQuant.QuantFim = XSQLConsulta.getDouble(XSQLConsulta
						.getColumnIndex("QuantFim"));

				xTabDescProQuant.PerDesc1 = XSQLConsulta.getDouble(XSQLConsulta
						.getColumnIndex("PerDesc1"));

				xTabDescProQuant.PerDesc2 = XSQLConsulta.getDouble(XSQLConsulta
						.getColumnIndex("PerDesc2"));

				xTabDescProQuant.PerDesc3 = XSQLConsulta.getDouble(XSQLConsulta
						.getColumnIndex("PerDesc3"));

				m_DescProQuant.add(xTabDescProQuant);

				xTabDescProQuant = null;

			}

			XSQLConsulta.close();

		} catch (Exception ex) {

			// Errors are only printed; the list keeps any rows read before the failure.
			System.out.println(ex.getMessage());

		}

	}

	/**
	 * Returns the first loaded row with QuantIni <= Quantidade <= QuantFim, both ends inclusive,
	 * or a new CTabDescProQuant when none matches. Take a client row from 10 to 50 and a group row
	 * from 1 to 100. A quantity of 20 gets the client row, because Ordem 0 is listed first, while
	 * 5 gets the group row.
	 */
	public CTabDescProQuant GetDescProQuant(double Quantidade) {

		CTabDescProQuant vTabDescProQuant = new CTabDescProQuant();

		for (CTabDescProQuant xTabDescProQuant : m_DescProQuant) {

			if ((xTabDescProQuant.QuantIni <= Quantidade)
					&& (xTabDescProQuant.QuantFim >= Quantidade)) {

				vTabDescProQuant = xTabDescProQuant;

				break;

			}

		}

		return vTabDescProQuant;

	}

}
