/*
 * Holds the settings row of the Config table, with most values kept as strings, and loads it with
 * LoadDB.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

public class CTabConfig {
	int NumRegisto = 0;
	String Utilizador = "";
	String Armazem = "";
	String TabDescontosMandaDataVazia = "";
	String TipoPreco = "";
	String Preco = "";
	String TipoDesconto = "";
	String Desconto1 = "";
	String Desconto2 = "";
	String Desconto3 = "";
	int DecimaisPreco = 0;
	int DecimaisQuantidade = 0;
	int DecimaisGeral = 0;
	String VendedorDescricao = "";
	String Fornecedor_CodigoECN = "";
	String Fornecedor_Contribuinte = "";
	String Vendedor = "";
	String NomeEmpresa = "";
	String AlteraPrecos = "";
	String AlteraDescontos = "";
	String TipoREC = "";
	String UltNumeroREC = "";
	String MovimentaClientesBloqueados = "";
	String Cabecalho1 = "";
	String Cabecalho2 = "";
	String Cabecalho3 = "";
	String Cabecalho4 = "";
	String Cabecalho5 = "";
	String Cabecalho6 = "";
	String Cabecalho7 = "";
	String TipoREC1 = "";
	String UltNumeroREC1 = "";
	String AlterarNumeroRecibo = "";
	String PermiteEliminarRecibos = "";
	String PermiteMovimentarPrecoVendaZero = "";
	String FornecedorDefault = "";
	String ProdutoDefault = "";
	String Subcentro = "";
	String ArmazemDescricao = "";
	String TextoPrintPDA = "";
	String UltDataREC = "";
	String UltHashREC = "";
	String UltDataREC1 = "";
	String UltHashREC1 = "";
	int VerExistenciasInventario = 0;
	String TipoEnc = "";
	String DataAltIva = "";
	int AcessoFichaCliente = 0;
	
	/**
	 * The result starts false and becomes true only after the first row is copied through
	 * Funcoes.void_LoadCursor2Class. An empty table or a null cursor returns false and leaves the
	 * fields unchanged.
	 */
	public boolean LoadDB(Context context)
	{
		boolean vDevolve = false;
		DB_Empresa mDataBaseGest = new DB_Empresa(context, MainMod.DB_EmpresaName );
		String sql;

		mDataBaseGest.open();
		
		// There is no WHERE clause: the whole table is queried and only its first row is used.
		sql = "Select * from Config ";
		Cursor vCursor = mDataBaseGest.Database().rawQuery(sql, null);
		if(vCursor != null)
		{
			if (vCursor.moveToFirst()){
				Funcoes.void_LoadCursor2Class(this, vCursor);
				vDevolve = true;
			}
			vCursor.close();
		}
		mDataBaseGest.close();
		
		return vDevolve;
	};

}
