/*
 * Holds one TabIva row, including the rate Taxa and the Saft_ fields, and loads it by Codigo with
 * LoadDB.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabIva implements Serializable{

	private static final long serialVersionUID = -328107655836063025L;
	int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    double Taxa = 0;
    String Zona = "";
    int Incluido = 0;
    String CompraVenda = "";
    String Utilizador = "";
    String DataSys = "";
    String IvaServicos = "";
    String IvaPortes = "";
    double TaxaInerente = 0;
    String Situacao = "";
    String Saft_TipoImpostoDescricao= "";
    String Saft_TipoTaxa= "";
    String Saft_TipoTaxaDescricao= "";
    String Saft_TipoImposto= "";
    String Saft_TaxCountryRegion= "";
    String Saft_TaxExpirationDate= "";
    String Saft_TaxType= "";
    String Saft_TaxCode= "";
    String Saft_Description= "";
    String Saft_TaxExemptionReason= "";
    String Equivalencia = "";
    String ELSIF = "";
    String MotivoIseIva = "";
	
	/**
	 * Opens the company database, binds pCodigo as a query argument and copies the first match
	 * through Funcoes.void_LoadCursor2Class. Returns false when nothing matches or the cursor is
	 * null, without resetting the fields, and closes the database before returning.
	 */
	public boolean LoadDB(Context context, String pCodigo){
		DB_Empresa mDataBaseGest = new DB_Empresa(context, MainMod.DB_EmpresaName );
		String sql;
		boolean vDevolve = true;
		Cursor vCursor;

		mDataBaseGest.open();
		
		sql = "Select * from TabIva Where Codigo=? ";
		vCursor = mDataBaseGest.Database().rawQuery(sql, new String[] {pCodigo});
		if(vCursor != null)
		{
			if (vCursor.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, vCursor);
			else
				vDevolve = false;
			vCursor.close();
		}
		else
			vDevolve = false;
		mDataBaseGest.close();
		return vDevolve;
	};
    
}
