/*
 * Shows one product's record as a label/value table, adding the promotion, bonus, price and
 * discounts that apply to the customer passed in. onCreate reads the customer, product code and
 * quantity from the intent extras and calls LoadFichaPro once. That method reads the Produtos row,
 * asks VerTabDescontos and GetBonus for a promotion and a bonus, and uses SQLPreco and
 * SQLDescontos to choose which sale price and which discount columns to show, both driven by
 * MainMod settings. ListaArmExist adds stock rows per warehouse and lot, and addRows builds every
 * styled row.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;

public class frmFichaPro extends Activity {
	private Bundle m_saco;
	/**
	 * Customer the sheet is priced for; when null, the promotion and bonus lookups are skipped and
	 * the customer-based price and discount choices show nothing.
	 */
	private Cliente m_cliente;
	private TableLayout tab;
	/**
	 * The activity itself, handed to the helpers that open the database.
	 */
	private Context ctx;
	private boolean bigscr=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.bigscr = Funcoes.IsBigDisplay(this);
		ctx = this;
		// ler o saco
		this.m_saco = this.getIntent().getExtras();
		// The launching intent must carry extras; a missing cliente entry gives null, which the
		// rest of the class allows.
		this.m_cliente = (Cliente) this.m_saco.getSerializable("cliente");
		if (this.bigscr) {
			setContentView(R.layout.frmfichapro_tab);
		} else {
			setContentView(R.layout.frmfichapro);
		}
		tab = (TableLayout) findViewById(R.id.tab);

		//fazer loadfichaproduto
		String s = m_saco.getString("produto");
		// getDouble gives 0.0 when quantidade is absent; the quantity only feeds the bonus lookup.
		double m_qty = m_saco.getDouble("quantidade");
		// A null customer is passed as an empty code, which LoadFichaPro treats as no customer.
		LoadFichaPro(s,(this.m_cliente == null ? "" : this.m_cliente.getCodigo()),m_qty);
	}

	private void LoadFichaPro(String prod,String cliente,double qty) {
		// Stays 0 when there is no customer, so no bonus row appears.
		double m_bonus = 0.0;
		tab.removeAllViews();
		DB_Empresa DBEmpresa = new DB_Empresa(getApplicationContext(), MainMod.DB_EmpresaName);
		DBEmpresa.open();
		Cursor c;
		try {
			// Every column read by name below must exist in Produtos.
			c = DBEmpresa.Database().rawQuery("SELECT * from Produtos Where Codigo=?", new String[]{prod});
		}
		catch (Exception ignored) {
			return;
		}
		if (c.getCount() == 0) {
			c.close();
			DBEmpresa.close();
			return;
		}
		if (c.moveToFirst()) {
			String s;
			String _cod = c.getString(c.getColumnIndex("Codigo"));
			addRows(tab,"Código",_cod);
			addRows(tab,"Descrição",c.getString(c.getColumnIndex("Descricao")));
			addRows(tab,"Grupo",c.getString(c.getColumnIndex("Grupo")));
			addRows(tab,"Família",c.getString(c.getColumnIndex("Familia")));
			addRows(tab,"Subfamilia",c.getString(c.getColumnIndex("SubFamilia")));
			//promoções
			s = Funcoes.getCurrentDateAMD();
			double m_preco = 0.0;double m_d1 = 0.0;double m_d2 = 0.0;double m_d3 = 0.0;String m_res = "";
			if (cliente.length() > 0){
				VerTabDescontos pt = new VerTabDescontos(ctx, MainMod.DB_EmpresaName, cliente, prod, MainMod.Config_Armazem, s);
				m_preco = pt.Preco;
				m_d1 = pt.Desc1;
				m_d2 = pt.Desc2;
				m_d3 = pt.Desc3;
				m_res = pt.Encontrou;

				//bónus
				m_bonus = new GetBonus(ctx, MainMod.DB_EmpresaName, cliente, prod, MainMod.Config_Armazem, s, qty).Bonus;

				// Encontrou "S" marks a promotion found; any other value adds no promotion row.
				if (m_res.equals("S")) {
					//Encontrou promoção
					s="";
					// The text lists the non-zero discounts in order after the price; e.g. price
					// 10 with d1 5, d2 2 and d3 0 shows the formatted price, the euro sign and
					// "Desc: 5.0% + 2.0%".
					if (m_d1 == 0.0 && m_d2 == 0.0 && m_d3 == 0.0) {
						s = Funcoes.FDNum(m_preco,MainMod.Config_DecimaisPreco) + "\u20ac";
					}
					if (m_d1 != 0.0 && m_d2 == 0.0 && m_d3 == 0) {
						s = Funcoes.FDNum(m_preco,MainMod.Config_DecimaisPreco) + "\u20ac" + "  Desc: " + m_d1 + "%";
					}
					if (m_d1 != 0.0 && m_d2 != 0.0 && m_d3 == 0.0) {
						s = Funcoes.FDNum(m_preco,MainMod.Config_DecimaisPreco) + "\u20ac" + "  Desc: " + m_d1 + "% + " + m_d2 + "%";
					}
					if (m_d1 != 0.0 && m_d2 != 0.0 && m_d3 != 0.0) {
						s = Funcoes.FDNum(m_preco,MainMod.Config_DecimaisPreco) + "\u20ac" + "  Desc: " + m_d1 + "% + " + m_d2 + "% +" + m_d3 +"%";
					}
					addRows(tab,"Promoção",s);
				}
			}
			// The bonus row is added whether or not a promotion was found, formatted with the
			// quantity decimals.
			if (m_bonus > 0.0) addRows(tab,"BÓNUS",Funcoes.FDNum(m_bonus,MainMod.Config_DecimaisQuantidade));
			//situação
			s = c.getString(c.getColumnIndex("Situacao"));
			// Comparing as "1".equals(s) makes a null Situacao show as inactive.
			if ("1".equals(s)) s = "Activo"; else s = "Inactivo";
			addRows(tab,"Situação",s);
			//unidade
			addRows(tab,"Unidade",c.getString(c.getColumnIndex("Unidade")));
			addRows(tab,"Tx. Iva:",Funcoes.FDNum(c.getDouble(c.getColumnIndex("TaxaIva")),2));
			// Only the one sale price chosen by SQLPreco is shown, and only when it is non-zero; a
			// result of 0 hides all seven.
			int _prec = SQLPreco();
			double _preco1 = c.getDouble(c.getColumnIndex("PrecoVenda1"));
			double _preco2 = c.getDouble(c.getColumnIndex("PrecoVenda2"));
			double _preco3 = c.getDouble(c.getColumnIndex("PrecoVenda3"));
			double _preco4 = c.getDouble(c.getColumnIndex("PrecoVenda4"));
			double _preco5 = c.getDouble(c.getColumnIndex("PrecoVenda5"));
			double _preco6 = c.getDouble(c.getColumnIndex("PrecoVenda6"));
			double _preco7 = c.getDouble(c.getColumnIndex("PrecoVenda7"));
			double _pcompra = c.getDouble(c.getColumnIndex("UltPrecoCompra"));
			double _pcustotab = c.getDouble(c.getColumnIndex("UltPrecoCusto"));
			double _pcustomedio = c.getDouble(c.getColumnIndex("PrecoMedioCusto"));
			double _desc1 = c.getDouble(c.getColumnIndex("Desconto1"));
			double _desc2 = c.getDouble(c.getColumnIndex("Desconto2"));
			double _desc3 = c.getDouble(c.getColumnIndex("Desconto3"));
			double _qtyemb = c.getDouble(c.getColumnIndex("QtyConverteEtiquetas"));
			String _lote = c.getString(c.getColumnIndex("Lote"));
			double _totalexist = c.getDouble(c.getColumnIndex("Existencia"));
			double _otherimp = c.getDouble(c.getColumnIndex("ValorImposto"));
			if (_preco1 != 0.0 && _prec == 1) addRows(tab,"P.Venda 1:",Funcoes.FDNum(_preco1,MainMod.Config_DecimaisPreco));
			if (_preco2 != 0.0 && _prec == 2) addRows(tab,"P.Venda 2:",Funcoes.FDNum(_preco2,MainMod.Config_DecimaisPreco));
			if (_preco3 != 0.0 && _prec == 3) addRows(tab,"P.Venda 3:",Funcoes.FDNum(_preco3,MainMod.Config_DecimaisPreco));
			if (_preco4 != 0.0 && _prec == 4) addRows(tab,"P.Venda 4:",Funcoes.FDNum(_preco4,MainMod.Config_DecimaisPreco));
			if (_preco5 != 0.0 && _prec == 5) addRows(tab,"P.Venda 5:",Funcoes.FDNum(_preco5,MainMod.Config_DecimaisPreco));
			if (_preco6 != 0.0 && _prec == 6) addRows(tab,"P.Venda 6:",Funcoes.FDNum(_preco6,MainMod.Config_DecimaisPreco));
			if (_preco7 != 0.0 && _prec == 7) addRows(tab,"P.Venda 7:",Funcoes.FDNum(_preco7,MainMod.Config_DecimaisPreco));
			if (_pcompra != 0.0) addRows(tab,"Últ.P.Compra:",Funcoes.FDNum(_pcompra,MainMod.Config_DecimaisPreco));
			if (_pcustotab != 0.0) addRows(tab,"Últ.P.Custo:",Funcoes.FDNum(_pcustotab,MainMod.Config_DecimaisPreco));
			// REVER
			if (_pcustomedio != 0.0) addRows(tab,"P.M.C.:",Funcoes.FDNum(_pcustomedio,MainMod.Config_DecimaisPreco));

			//SQLDescontos
			SQLDescontos sqldesc = new SQLDescontos(_desc1,_desc2,_desc3);
			if (sqldesc.d1 != 0.0) addRows(tab,"Desc. 1:",Funcoes.FDNum(sqldesc.d1,2));
			if (sqldesc.d2 != 0.0) addRows(tab,"Desc. 2:",Funcoes.FDNum(sqldesc.d2,2));
			if (sqldesc.d3 != 0.0) addRows(tab,"Desc. 3:",Funcoes.FDNum(sqldesc.d3,2));
			// Plain double concatenation, so a value of 12 shows as 12.0 without decimal
			// formatting.
			if (_qtyemb != 0.0) addRows(tab,"Qty Emb:",_qtyemb+"");
			// A Lote of 1 shows Sim; any other value, null included, shows Não.
			if ("1".equals(_lote)) addRows(tab,"Lote:","Sim"); else addRows(tab,"Lote:","Não");
			java.util.ArrayList<ArmazemExistencia> L = ListaArmExist(_cod);
			for(ArmazemExistencia i : L){
				// Lot and expiry are added only for groups with a non-blank lot; e.g. 5 units of
				// lot A1 show as the formatted 5 followed by "(Lot.A1/Val." and the expiry date.
				if (i.lote.trim().length() > 0) {
					s = Funcoes.FDNum(i.existe, MainMod.Config_DecimaisQuantidade) + " (Lot." + i.lote + "/Val." + i.datavalidade + ")";
				}
				else
				{
					s = Funcoes.FDNum(i.existe, MainMod.Config_DecimaisQuantidade);
				}
				addRows(tab,"Ex.Arm ("+i.armazem+")",s);
			}
			// The total comes from the product row's Existencia, not from summing the warehouse
			// rows above.
			addRows(tab,"Ex. Total:",Funcoes.FDNum(_totalexist,MainMod.Config_DecimaisQuantidade));
			if (_otherimp != 0.0) addRows(tab,"Outros Impostos:",Funcoes.FDNum(_otherimp,MainMod.Config_DecimaisQuantidade));
		}

		c.close();
		DBEmpresa.close();

	}

	// colocar valores da query numa tabela
	private void addRows(TableLayout tab, String colname, String valcol) {
		// create a new TableRow
		TableRow row = new TableRow(this);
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

	//Lista de existências por armazém
	class ArmazemExistencia {
		/**
		 * One grouped stock line: warehouse, manufacture date, expiry, lot and summed quantity;
		 * datafabrico is filled but not displayed.
		 */
		public String armazem;
		public String datafabrico;
		public String datavalidade;
		public String lote;
		public double existe;
	}
	/**
	 * Opens its own DB_Empresa connection, apart from the one LoadFichaPro holds open, and closes
	 * it before returning. Rows sharing warehouse, dates and lot are merged with Existencia summed
	 * and ordered by warehouse then expiry; e.g. two rows of 3 and 2 for one lot in one warehouse
	 * give a single entry of 5. A product with no stock rows gives an empty list.
	 */
	private java.util.ArrayList<ArmazemExistencia> ListaArmExist(String Produto) {
		java.util.ArrayList<ArmazemExistencia> L = new java.util.ArrayList<ArmazemExistencia>();
		DB_Empresa empresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		empresa.open();
		String SQL=" Select distinct Armazem,DataFabrico,DataValidade,Lote,sum(Existencia) as Existencia "+
				" from ArmazensExistencia "+
				" Where produto=? "+
				" Group by armazem,datafabrico,datavalidade,lote "+
				" Order by Armazem,datavalidade ";
		Cursor cursor;
		cursor = empresa.Database().rawQuery(SQL, new String[] { Produto });
		// A null cursor goes straight to closing the database and returns the empty list.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ArmazemExistencia AE= new ArmazemExistencia();
				AE.armazem = cursor.getString(cursor.getColumnIndex("Armazem"));
				AE.datafabrico = cursor.getString(cursor.getColumnIndex("DataFabrico"));
				AE.datavalidade = cursor.getString(cursor.getColumnIndex("DataValidade"));
				AE.lote = cursor.getString(cursor.getColumnIndex("Lote"));
				AE.existe = cursor.getDouble(cursor.getColumnIndex("Existencia"));
				L.add(AE);
			}
			cursor.close();
		}
		empresa.close();
		return L;
	}

	private int SQLPreco() {
		// Picks which of PrecoVenda1 to PrecoVenda7 applies: under TipoPreco C the customer's
		// Precario, under P the global Config_Preco; e.g. Precario 3 gives 3. Any other setting, a
		// null customer or code, or a value outside 1 to 7 gives 0.
		if (MainMod.Config_TipoPreco.equals("C")) {
			if (this.m_cliente != null) {
				if (this.m_cliente.getCodigo() != null) {
					if (this.m_cliente.Precario.equals("1")) return 1;
					if (this.m_cliente.Precario.equals("2")) return 2;
					if (this.m_cliente.Precario.equals("3")) return 3;
					if (this.m_cliente.Precario.equals("4")) return 4;
					if (this.m_cliente.Precario.equals("5")) return 5;
					if (this.m_cliente.Precario.equals("6")) return 6;
					if (this.m_cliente.Precario.equals("7")) return 7;
				}
			}
		} else if (MainMod.Config_TipoPreco.equals("P")) {
			if (MainMod.Config_Preco.equals("1")) return 1;
			if (MainMod.Config_Preco.equals("2")) return 2;
			if (MainMod.Config_Preco.equals("3")) return 3;
			if (MainMod.Config_Preco.equals("4")) return 4;
			if (MainMod.Config_Preco.equals("5")) return 5;
			if (MainMod.Config_Preco.equals("6")) return 6;
			if (MainMod.Config_Preco.equals("7")) return 7;
		}
		return 0;
	}

	/**
	 * Each Config_DescontoN names which source column (1, 2 or 3) fills displayed slot N; e.g.
	 * Config_Desconto1 of 2 under TipoDesconto P puts the product's Desconto2 into d1. P takes the
	 * product's values, C the customer's, and any other setting leaves every slot at 0.
	 */
	private class SQLDescontos {
		public double d1=0.0;
		public double d2=0.0;
		public double d3=0.0;
		public SQLDescontos(double D1,double D2,double D3){
			if (MainMod.Config_TipoDesconto.equals("P")) {
				if (MainMod.Config_Desconto1.equals("1")) d1 = D1;
				if (MainMod.Config_Desconto1.equals("2")) d1 = D2;
				if (MainMod.Config_Desconto1.equals("3")) d1 = D3;
				if (MainMod.Config_Desconto2.equals("1")) d2 = D1;
				if (MainMod.Config_Desconto2.equals("2")) d2 = D2;
				if (MainMod.Config_Desconto2.equals("3")) d2 = D3;
				if (MainMod.Config_Desconto3.equals("1")) d3 = D1;
				if (MainMod.Config_Desconto3.equals("2")) d3 = D2;
				if (MainMod.Config_Desconto3.equals("3")) d3 = D3;
			}
			// Reads the outer m_cliente, so it must be set before construction; a null customer
			// under C leaves all three slots at zero and no discount rows show.
			if (m_cliente != null) {
				if (MainMod.Config_TipoDesconto.equals("C")) {
					if (MainMod.Config_Desconto1.equals("1")) d1 = m_cliente.Desconto1;
					if (MainMod.Config_Desconto1.equals("2")) d1 = m_cliente.Desconto2;
					if (MainMod.Config_Desconto1.equals("3")) d1 = m_cliente.Desconto3;
					if (MainMod.Config_Desconto2.equals("1")) d2 = m_cliente.Desconto1;
					if (MainMod.Config_Desconto2.equals("2")) d2 = m_cliente.Desconto2;
					if (MainMod.Config_Desconto2.equals("3")) d2 = m_cliente.Desconto3;
					if (MainMod.Config_Desconto3.equals("1")) d3 = m_cliente.Desconto1;
					if (MainMod.Config_Desconto3.equals("2")) d3 = m_cliente.Desconto2;
					if (MainMod.Config_Desconto3.equals("3")) d3 = m_cliente.Desconto3;
				}
			}
		}
	}

}
