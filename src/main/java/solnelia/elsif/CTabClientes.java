/*
 * Holds one Clientes row in package-private fields and builds a SQL filter from its Impostos list.
 * LoadDB(Context) opens the company database and delegates to LoadDB(DB_Empresa), which queries by
 * Codigo and copies the first match through Funcoes.void_LoadCursor2Class. sqlOutrosImpostos turns
 * the tax codes into an OR condition on ProdutosImpostos.Codigo.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

public class CTabClientes {

	int NumRegisto = 0;
	String Vendedor = "";
	String Codigo = "";
	String Descricao = "";
	String Deferencia = "";
	String Morada = "";
	String Localidade = "";
	String CodigoPostal = "";
	String Contribuinte = "";
	String Situacao = "";
	String Grupo = "";
	String Familia = "";
	String Subfamilia = "";
	String Telefone = "";
	String Telemovel = "";
	String Fax = "";
	String Email = "";
	String Precario = "";
	double LimiteCredito = 0;
	double Desconto1 = 0;
	double Desconto2 = 0;
	double Desconto3 = 0;
	double Saldo = 0;
	int DecValor = 0;
	int DecDesc = 0;
	int DecIva = 0;
	int DecMerLin = 0;
	int DecDescLin = 0;
	int DecIvaLin = 0;
	int DecMerGeral = 0;
	int DecDescGeral = 0;
	int DecIvaGeral = 0;
	int DecTotalGeral = 0;
	int ArreValor = 0;
	int ArreDesc = 0;
	int ArreIva = 0;
	int ArreMerLin = 0;
	int ArreDescLin = 0;
	int ArreIvaLin = 0;
	int ArreMerGeral = 0;
	int ArreDescGeral = 0;
	int ArreIvaGeral = 0;
	int ArreTotalGeral = 0;
	int FormulaIVA = 0;
	int Diversos = 0;
	String CodigoPostal_Codigo = "";
	int CondPag = 0;
	String NumSercla = "";
	String Local = "";
	String Pais = "";
	String TipoRetencao = "";
	String MotivoRetencao = "";
	int ClienteIRS = 0;
	int SujeitoPassivo = 0;
	String CodPost = "";
	String Impostos = "";
	String Distrito = "";
	String Rua = "";
	String Policia = "";
	int DocVencRecebeAviso = 0;
	int DocVencDiasControlo = 0;
	
	
	/**
	 * Owns its connection: any exception becomes false, and the finally block closes the database
	 * only if it is still open.
	 */
	public boolean LoadDB(Context context, String pCodigo){
		boolean vDevolve = true;
		
		DB_Empresa mDataBaseGest = new DB_Empresa(context, MainMod.DB_EmpresaName );
		mDataBaseGest.open();
		
		try {
			vDevolve = LoadDB(mDataBaseGest, pCodigo);
		} catch (Exception e) { 
			e.printStackTrace();
			vDevolve = false;
		}finally {
			if(mDataBaseGest.Database().isOpen())
				mDataBaseGest.close();
		}
		
		return vDevolve;
	};	
	
	
	/**
	 * Uses the caller's open database and never closes it, so the caller keeps ownership. Returns
	 * false when the query fails or no row matches.
	 */
	public boolean LoadDB(DB_Empresa pDb, String pCodigo){
		Cursor vCursor;
		boolean vDevolve = true;
		boolean vEncontrou;
		String sql;
		
		try {
			sql = "Select * from Clientes Where Codigo=? ";
			vCursor = pDb.Database().rawQuery(sql, new String[] {pCodigo});
			if(vCursor == null)
				return false;
			vEncontrou = vCursor.moveToFirst();
		} catch (Exception e) { 
			e.printStackTrace();
			return false;
		}

		// Errors while loading the row are only logged; the result stays as found
		try {
			if (vEncontrou){
				Funcoes.void_LoadCursor2Class(this, vCursor);
				try {
					// The column is read under the spelling FormulaIva into the field FormulaIVA;
					// if this read fails, the value already loaded stays.
					FormulaIVA = vCursor.getInt(vCursor.getColumnIndex("FormulaIva"));
				} catch (Exception e) {
				}
			}
			else
				vDevolve = false;
			vCursor.close();
		} catch (Exception e) { 
			e.printStackTrace();
		}	

		return vDevolve;
	};

	public String sqlOutrosImpostos(){
		String sql = "";
		String vSQL = "";

		// Codes are split on the section sign and blank pieces are skipped. For Impostos "A§B'"
		// the result is " and ( ProdutosImpostos.Codigo='A' or  ProdutosImpostos.Codigo='B''')",
		// with quotes doubled for SQL. An empty list gives an empty string, so the fragment can be
		// appended to a WHERE clause either way.
		String[] vImpostos = this.Impostos.split("\u00a7");

		for (String vImp : vImpostos){
			if (vImp.trim().length()>0)	{
				if (sql.length() > 0)
					sql=sql+" or ";
				sql = sql+" ProdutosImpostos.Codigo='"+vImp.replace("'", "''")+"'";		
			}
		}

		if (sql.trim().length() > 0)
			vSQL = " and ("+ sql +")";

		return vSQL.toString();
	}
	
}
