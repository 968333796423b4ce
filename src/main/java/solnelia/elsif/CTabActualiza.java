/*
 * Loads the Actualiza table into this object. LoadDB queries all rows but copies only the first
 * through Funcoes.void_LoadCursor2Class, and with an empty table the fields keep their defaults.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabActualiza implements Serializable{

	private static final long serialVersionUID = 8414285578832068141L;
	int NumRegisto = 0;
	String Versao = "";
	
	public void LoadDB(Context context){
		DB_Empresa mDataBaseGest = new DB_Empresa(context, MainMod.DB_EmpresaName );
		String sql;

		mDataBaseGest.open();
		
		sql = "Select * from Actualiza ";

		Cursor vCursor = mDataBaseGest.Database().rawQuery(sql, null);
		if(vCursor != null)
		{
			if (vCursor.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, vCursor);
			vCursor.close();
		}
		mDataBaseGest.close();
	};

}
