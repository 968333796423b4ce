/*
 * Loads the TabMotivosIseIva row matching a given Codigo into this serializable record, opening
 * and closing its own DB_Empresa connection around the query.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

public class CTabMotivoIseIva implements java.io.Serializable
{
	private static final long serialVersionUID = -2594395759279373275L;
	

	int    NumRegisto = 0;
    String Codigo = "";
    String Mencao = "";
    String MotivoOficial = ""; 
    String Norma="";
    String DataSys = "";
    String Utilizador = "";
    
    
    public boolean LoadDB(Context ctx, String sn_Codigo){
    	
    	boolean  LClienteFound = false;
    	
    	DB_Empresa    DB_Emp = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
        DB_Emp.open();
        
        Cursor c = DB_Emp.Database().rawQuery("Select * from TabMotivosIseIva Where Codigo=? ", new String[]{ sn_Codigo  });   
        
        if (c != null)
        { 
            // False on an empty result, which leaves the fields at their defaults. If several rows
            // match, only the first is loaded.
            LClienteFound = c.moveToFirst();
            if (LClienteFound)
              Funcoes.void_LoadCursor2Class(this,c); 
            c.close();  
        }

        DB_Emp.close();    	
    	return LClienteFound;
    }
    
}
