/*
 * Loads the Produtos row matching a given Codigo into this object, which unlike its sibling record
 * classes is not Serializable. One LoadDB overload queries through a connection the caller already
 * opened. The other opens its own DB_Empresa connection, delegates to the first, then closes it.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

public class CTabProdutos 
{
	  
	 int    NumRegisto = 0;
     String Vendedor = "";
     String Codigo = "";
     String Descricao = "";
     String Situacao = "";
     String Grupo = "";
     String Familia = "";
     String Subfamilia = "";
     String Unidade = "";
     String IvaIncluido = "";
     double TaxaIva = 0.0;
     double PrecoVenda1 = 0.0;
     double PrecoVenda2 = 0.0;
     double PrecoVenda3  = 0.0;
     double PrecoVenda4  = 0.0;
     double Desconto1  = 0.0;
     double Desconto2  = 0.0;
     double Desconto3  = 0.0;
     String Lote = "";
     double Existencia = 0.0;
     double QtyConverteEtiquetas = 0.0;
     double UltPrecoCompra = 0.0;
     double UltPrecoCusto  = 0.0;
     double PrecoMedioCusto  = 0.0;
     double PrecoVenda5  = 0.0;
     double PrecoVenda6  = 0.0;
     double PrecoVenda7   = 0.0;
     double ValorImposto   = 0.0;
     String TabIva = "";
     String Servico = "";
     double TaxaIRS = 0.0;
     String IvaTabCompra = "";           
     double IvaTaxaCompra = 0.0;
     String  OutUnidades = "";
     String  OutUniCod = "";
     double  OutUniQuant = 0.0;
      
     
     /**
      * Leaves oDB_Emp open, so the caller can run many loads over one connection and must close it
      * afterwards.
      */
     public boolean LoadDB(DB_Empresa oDB_Emp, String sn_Codigo){  
    	
    	boolean  LFound = false;
    	
        Cursor c = oDB_Emp.Database().rawQuery("Select * from Produtos Where Codigo=? ", new String[]{ sn_Codigo  });   
        
        if (c != null)
        { 
           // False on an empty result, and the fields then keep whatever values they held before
           // the call.
           LFound  = c.moveToFirst();
            if (LFound)
              Funcoes.void_LoadCursor2Class(this,c); 
            c.close();
            return LFound;  
        }
   
    	return false;
    }
     
     
     /**
      * Each call opens and closes a connection, so repeated lookups cost more than the other
      * overload.
      */
     public boolean LoadDB(Context ctx, String sn_Codigo){  	    	
     	
    	  DB_Empresa    DB_Emp = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
    	  DB_Emp.open();
    	  boolean  LFound = LoadDB(DB_Emp,sn_Codigo);
          DB_Emp.close();    	

          return  LFound;
    	  
     }
     
}
