/*
 * Holds one document-type row from TabTipoMov plus, when loaded for a dated document, that type's
 * numbering state for the year from TipoMovHash. Every LoadDB and LoadDBForMov overload delegates
 * to LoadDB0, which clears the Mov_ fields, copies the matching TabTipoMov row into this object
 * through Funcoes.void_LoadCursor2Class, and reads the last hash, date and number only when a load
 * date is given. The static ValidaData checks a proposed date against the calculation year and the
 * last stored date, and ActualizaUltMov writes that stored state back. Overloads taking a Context
 * open and close their own DB_Empresa, while those taking a DB_Empresa use the caller's connection
 * and leave it open.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabTipoMov implements Serializable {

	private static final long serialVersionUID = -5017961442115889171L;
	
	int NumRegisto=0;
	String Codigo="";
	String Descricao="";
	String Modulo="";
	int AfectaIva=0;
	int Devolucao=0;
	int Proforma=0;
	int GuiaTransp=0;
	String AfectaCli="";
	String AfectaFor="";
	String AfectaBan="";
	String AfectaCaixa="";
	String AfectaStk="";
	String Observa="";
	String Situacao="";
	String Utilizador="";
	String DataSys="";
	String UltNumero="";
	String ImpDoc="";
	String AbreCaixa="";
	int ConfPassa=0;
	int Vias=0;
	String AfectaLOJAS="";
	int TipoTransit=0;
	String CodigoEDI = "";
	int PermiteLancarStkZero = 0;
	int EfectuaReconciliacao = 0;
	double ValorParaImpressao = 0;
	int CopiaDocumentoOriginal = 0;
	int ControloHash = 0;
	String TipoMovClassifica = "";
	int Autorizacao = 0;
	int RecebePorEMailPDF = 0;
	int IncrementaMes = 0;
	int CopiaDocumentoOriginal_Manual = 0;
	int AutoFacturacao = 0;
	int Adiantamento = 0;
	String MotivoIseIVA = "";
	String TipoSubstitui = "";
	int JaExistiaAntesEquivalencias = 0;
	int AutoFacturacaoAtribNA = 0;
	int CopiaDocumentoOriginal_ConfirmaEnvioWebS = 0;
	int PedeDadosTransp = 0;
	int DocTranspEnviaAT = 0;
	int PedeRefGuia = 0;
	int DocContaTerc = 0;
	String GtTipoCriar = "";
	int CopiaDocumentoOriginal_Integrado = 0;
	int IvaCaixa = 0;
	String IvaCaixaTipoCriar = "";
	int SNG_PedeDepartamento = 0;
	int SNG_ObrigDepartamento = 0;
	int SNG_PedePrograma = 0;
	int SNG_ObrigPrograma = 0;
	int SNG_PedeMeio = 0;
	int SNG_ObrigMeio = 0;
	int SNG_InibirQuandoCompleto = 0;
	String SNG_PrecoEntMov = "";
	String ImpDoc2Via = "";
	String TipoDesconto = "";
	int Recibo = 0;
	String ReciboEquiv = "";
	
    /**
     * Derived state, filled by LoadDB0 from TipoMovHash rather than TabTipoMov; Mov_ProxNumero is
     * the next document number as text, and Mov_DataLoad is the date string the object was last
     * loaded with.
     */
    String Mov_UltHash = "", Mov_ProxNumero = "", Mov_UltData = "";
    boolean Mov_PodeMexerNumero = false;
    boolean Mov_PedeSujPass = false;
    String Mov_DataLoad = "";
	
	/**
	 * Sets the same values as the field initializers, so a new instance starts with empty strings,
	 * zeros and false flags.
	 */
	public CTabTipoMov() {
		this.NumRegisto=0;
		this.Codigo="";
		this.Descricao="";
		this.Modulo="";
		this.AfectaIva=0;
		this.Devolucao=0;
		this.Proforma=0;
		this.GuiaTransp=0;
		this.AfectaCli="";
		this.AfectaFor="";
		this.AfectaBan="";
		this.AfectaCaixa="";
		this.AfectaStk="";
		this.Observa="";
		this.Situacao="";
		
		this.Utilizador = "";
		
		this.DataSys = "";
		this.UltNumero = "";
		this.ImpDoc = "";
		this.AbreCaixa = "";
		this.ConfPassa=0;
		this.Vias=0;
		this.AfectaLOJAS = "";
		this.TipoTransit=0;
		this.CodigoEDI="";
		this.PermiteLancarStkZero = 0;
		this.EfectuaReconciliacao = 0;
		this.ValorParaImpressao = 0;
		this.CopiaDocumentoOriginal = 0;
		this.ControloHash = 0;
		this.TipoMovClassifica = "";
		this.Autorizacao = 0;
		this.RecebePorEMailPDF = 0;
		this.IncrementaMes = 0;
		this.CopiaDocumentoOriginal_Manual = 0;
		this.AutoFacturacao = 0;
		this.Adiantamento = 0;
		this.MotivoIseIVA = "";
		this.TipoSubstitui = "";
		this.JaExistiaAntesEquivalencias = 0;
		this.AutoFacturacaoAtribNA = 0;
		this.CopiaDocumentoOriginal_ConfirmaEnvioWebS = 0;
		this.PedeDadosTransp = 0;
		this.DocTranspEnviaAT = 0;
		this.PedeRefGuia = 0;
		this.DocContaTerc = 0;
		this.GtTipoCriar = "";
		this.CopiaDocumentoOriginal_Integrado = 0;
		this.IvaCaixa = 0;
		this.IvaCaixaTipoCriar = "";
		this.SNG_PedeDepartamento = 0;
		this.SNG_ObrigDepartamento = 0;
		this.SNG_PedePrograma = 0;
		this.SNG_ObrigPrograma = 0;
		this.SNG_PedeMeio = 0;
		this.SNG_ObrigMeio = 0;
		this.SNG_InibirQuandoCompleto = 0;
		this.SNG_PrecoEntMov = "";
		this.ImpDoc2Via = "";
		this.TipoDesconto = "";
		this.Recibo = 0;
		this.ReciboEquiv = "";
		
	    this.Mov_UltHash = ""; this.Mov_ProxNumero = ""; this.Mov_UltData = "";
	    this.Mov_PodeMexerNumero = false;
	    this.Mov_PedeSujPass = false;
	    this.Mov_DataLoad = "";		
	}
	
	
	/**
	 * Returns "" when the date is acceptable, otherwise a message for the user that starts with
	 * "exp_". The date must begin with a four-digit year and compare as text in date order, since
	 * both checks are plain string comparisons. The year check runs before any database work. An
	 * exception while querying is swallowed, so the result is then "".
	 */
	public static String ValidaData(Context mCtx, String xTipo, String xYMD_Data) {
		
		String xret = ""; 
		
		// Year texts are compared as strings; e.g. "2023" against an AnoCalculo of "2024" is
		// negative, so the date is rejected without opening the database.
		if (xYMD_Data.substring(0,4).compareTo(MainMod.config_ParamGeral.AnoCalculo)<0) {
			xret = "exp_O Ano da data não pode ser inferior a "+MainMod.config_ParamGeral.AnoCalculo+"!";
			return xret;
		}
		
		DB_Empresa EmpGeralDB = new DB_Empresa(mCtx,MainMod.DB_EmpresaName);
		try {
			EmpGeralDB.open();
			
			String xAno = xYMD_Data.substring(0,4);
			
        	ArrayList<String> xSQL_Param = new ArrayList<String>();         	
	       	xSQL_Param.add(xTipo);
	       	xSQL_Param.add(xAno);
        	
			// With no row for this type and year there is no earlier movement, and the date
			// passes.
			Cursor xRec = EmpGeralDB.Database().rawQuery("Select UltData from TipoMovHash Where Tipo=? and Ano=? ",Funcoes.stringarray_ArrayList2Array(xSQL_Param));
			if (xRec!=null) {
				if (xRec.moveToFirst()) {
					String xUltData = FuncoesDB.cs(xRec,"UltData");
					
					// E.g. "20240310" against a UltData of "20240315" is negative, so a date
					// before the last recorded movement is refused.
					if (xYMD_Data.compareTo(xUltData)<0) {
						xret = "exp_Data Inválida!\nA data não pode ser anterior à data do último movimento efectuado!\nÚltima Data:"+Funcoes.string_gData(xUltData);
					}
				} 
				xRec.close();
			}
		}
		catch (Exception e1)
	    {
	    }
	    finally
	    {
	    	if (EmpGeralDB.Database().isOpen()) {
	    		EmpGeralDB.close();	    		
	    	}
	    }		
		
		return xret;
		
	}
	
	/**
	 * Inserts or updates the single TipoMovHash row for a type and year, using the caller's open
	 * database. The method returns true after either write, and false when an
	 * android.database.SQLException is caught.
	 */
	public static boolean ActualizaUltMov(DB_Empresa mDB, String xTipo, String xAno, String xHash, String xData, String xNum) {
		String[] params = new String[2];
		params[0] = xTipo;
		params[1] = xAno;

		try {
			Cursor xRec = mDB.Database().rawQuery("Select Tipo from TipoMovHash Where Tipo=? and Ano=?",params);
		    boolean xExiste=false;
			if (xRec != null) {
				xExiste = xRec.moveToFirst();
				xRec.close();
			}
			
			ContentValues cv = new ContentValues();

			// The existence check decides between update and insert, so repeated calls for the
			// same type and year keep overwriting one row.
			if (xExiste) {
				cv.put("UltHash", xHash);
				cv.put("UltData", xData);
				cv.put("UltNum", xNum);
				mDB.Database().update("TipoMovHash", cv, "Tipo=? and Ano=?",new String[] { xTipo, xAno });
			} else {
				cv.put("Tipo", xTipo);
				cv.put("Ano", xAno);
				cv.put("UltHash", xHash);
				cv.put("UltData", xData);
				cv.put("UltNum", xNum);
				mDB.Database().insertOrThrow("TipoMovHash", null, cv);
			}
			
			return true;
		}
		catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
	}	

    /**
     * Returns true only when a TabTipoMov row with this code exists. Clearing the Mov_ fields
     * first stops values from an earlier load on the same object carrying into this one.
     */
    private boolean LoadDB0(DB_Empresa mDB,String xTipo, String xDataLoad) {
    	boolean xret=false;
    	
    	this.Mov_UltHash=""; this.Mov_ProxNumero=""; this.Mov_UltData="";
        this.Mov_PodeMexerNumero = false;
        this.Mov_PedeSujPass = false;
        this.Mov_DataLoad = xDataLoad;
        
		try
		{

	        String[] params = new String[1];
	        params[0] = xTipo;
	        Cursor xRec = mDB.Database().rawQuery("Select * from TabTipoMov Where Codigo=? ",params);  

			if (xRec.moveToFirst()) {
					xret=true;
    
					Funcoes.void_LoadCursor2Class(this, xRec);
			}        

			xRec.close();
	        
	        // Sem data, não verifica o número seguinte nem o histórico de Hashs
	        if (xDataLoad.equals("")) {
	        	return xret;
	        }	        

		    this.Mov_PodeMexerNumero=false;
	        // Informações associadas ao Hash do Documento, por tipo e ano
			Cursor xRecHash = mDB.Database().rawQuery("Select UltHash,UltData,UltNum from TipoMovHash Where Tipo=? and Ano=? ",new String[] { this.Codigo, xDataLoad.substring(0,4) });
			if (xRecHash.moveToNext()) {

				// Next number is the stored UltNum plus one, e.g. 41 becomes 42, then passed to
				// Funcoes.string_Zerar with width 10, the same width as the "0000000001" used when
				// no row exists.
				this.Mov_ProxNumero = Funcoes.string_Zerar(String.valueOf(Funcoes.int_dr(xRecHash.getString(xRecHash.getColumnIndex("UltNum")))+1),10);

				this.Mov_UltHash = xRecHash.getString(xRecHash.getColumnIndex("UltHash"));
				this.Mov_UltData = xRecHash.getString(xRecHash.getColumnIndex("UltData"));				
			
				
			} else {
				// First document of this type in that year.
				this.Mov_ProxNumero="0000000001";
			}
			xRecHash.close();
		}
		catch (Exception e)
		{
			// Errors are only printed; the method goes on to apply the rule below and returns
			// whatever xret was reached.
			System.out.println(e.getMessage());
		}
		// Documentos FS dos módulos FC e CL pedem sempre o Sujeito Passivo
		if ((this.Modulo.equals("FC") || this.Modulo.equals("CL")) && this.TipoMovClassifica.equals("FS")) {
			this.Mov_PedeSujPass = true;
		}
		
        return xret;        
    } 
      
    /**
     * Loads the type row only, with no numbering state, on the caller's connection.
     */
    public boolean LoadDB(DB_Empresa mDB,String pTipo) {
        boolean xret=false;
        
        try {
            return LoadDB0(mDB,pTipo,"");   
        }
        catch (Exception e)     {
            e.printStackTrace();
        }
        return xret;
    }              
      
    /**
     * The finally block still closes the connection even though the result is returned from inside
     * the try.
     */
    public boolean LoadDB(Context mCtx,String pTipo) {
    	DB_Empresa EmpGeralDB = new DB_Empresa(mCtx,MainMod.DB_EmpresaName);
        boolean xret=false;
        
        try {
        	EmpGeralDB.open();
            return LoadDB0(EmpGeralDB,pTipo,"");  
        }
        catch (Exception e)     {
            e.printStackTrace();
        }
        finally {
        	if (EmpGeralDB.Database().isOpen()) {
        		EmpGeralDB.close();
        	}
        }
        return xret;
    }
    
    // Só para o carregamento do Tipo para os Documentos
    public boolean LoadDBForMov(Context mCtx,String pTipo, String pDataLoad) {
    	// Unlike LoadDB, passes the load date through, so the next number, last hash and last date
    	// for that year are also read.
    	DB_Empresa EmpGeralDB = new DB_Empresa(mCtx,MainMod.DB_EmpresaName);
        boolean xret=false;
        
        try {
        	EmpGeralDB.open();
            return LoadDB0(EmpGeralDB,pTipo,pDataLoad);  
        }
        catch (Exception e)     {
            e.printStackTrace();
        }
        finally {
        	if (EmpGeralDB.Database().isOpen()) {
        		EmpGeralDB.close();
        	}
        }
        return xret;    	
    	
    }

    // Só para o carregamento do Tipo para os Documentos
    public boolean LoadDBForMov(DB_Empresa mDB,String pTipo, String pDataLoad) {
        // Same as the Context overload but on the caller's open connection, which it neither opens
        // nor closes.
        return LoadDB0(mDB,pTipo,pDataLoad);  
    }
    
}
