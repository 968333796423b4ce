/*
 * Loads one TabCAE row by Codigo into its fields through Funcoes.void_LoadCursor2Class. LoadDB
 * returns false when no row matches or the cursor is null, and leaves earlier values in place.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabCAE implements Serializable{

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while it stays unchanged.
	 */
	private static final long serialVersionUID = 2712728511241007671L;
	int NumRegisto = 0;
	String Codigo = "";
	String Descricao = "";
	int CAEPrinc = 0;
	String DataSys = "";
	String Utilizador = "";
	
	public boolean LoadDB(Context context, String pCodigo){
		DB_Empresa mDataBaseGest = new DB_Empresa(context, MainMod.DB_EmpresaName );
		String sql;
		boolean vDevolve = true;
		Cursor vCursor;

		mDataBaseGest.open();
		
		sql = "Select * from TabCAE Where Codigo=? ";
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
