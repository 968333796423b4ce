/*
 * Holds one row of the Armazens table in package-private fields with empty or zero defaults.
 * LoadDB fills them from the row whose Codigo matches, opening and closing the company database
 * around the query.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabArmazens implements Serializable{

	/**
	 * A fixed serialVersionUID lets serialized instances deserialize across builds as long as the
	 * value stays unchanged; changing it makes earlier serialized objects unreadable.
	 */
	private static final long serialVersionUID = -840053624707014773L;
	int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    String Linha1 = "";
    String Linha2 = "";
    String Linha3 = "";
    String Linha4 = "";
    String Linha5 = "";
    String Linha6 = "";
    String Linha7 = "";
    String ObsGerais = "";
    String ObsRodape = "";
    String Carga = "";
    String Descarga = "";
    String Utilizador = "";
    String DataSys = "";
    int ConfPassa = 0;
    int ControlaAno = 0;
    int ControlaMes = 0;
    String Ano = "";
    String Mes = "";
    String MoviPesa_PrefixoLote = "";
    String MoviPesa_GLN = "";
    double PercControloAviso = 0;
    String ContaControlo = "";
    String PeriodoControlo = "";
    int ControloActivo = 0;
    int MostraGrelhaContas = 0;
    String CaminhoDestinoRAP = "";
    String ExtensaoFicheiroRAP = "";
    String CodigoEntidadeRAP = "";
    String GR_DesignacaoEmpresa = "";
    String GR_Endereco = "";
    String GR_CodigoPostal = "";
    String GR_Telefone = "";
    String GR_Fax = "";
    String GR_Contribuinte = "";
    String GR_NumAlvaraOpGestaoRed = "";
    String GR_Prefixo = "";
    String GR_LocalCarga = "";
    String GR_LocalDescarga = "";
    String GR_Tipo1 = "";
    String GR_Tipo2 = "";
    String GR_Tipo3 = "";
    String GR_Tipo4 = "";
    String GR_Tipo6 = "";
    String GR_Tipo7 = "";
    String GR_Tipo8 = "";
    String GR_Tipo9 = "";
    String ClassificacaoIvaIsento = "";
    int GR_ArmazemDestruicao = 0;
    String Carga_EntregaID = "";
    String Carga_ArmazemDescricao = "";
    String Carga_Localizacao = "";
    String Carga_CodPostal = "";
    String Carga_Rua = "";
    String Carga_Policia = "";
    String Carga_Morada = "";
    String Carga_Localidade = "";
    String Carga_Distrito = "";
    String Carga_Pais = "";
    String GR_Concelho = "";
    int IgnoraCtrlExistencia = 0;
	String GR_Tipo5 = "";
	
	/**
	 * Returns true only when a row with Codigo equal to pCodigo exists. The code is bound as a
	 * query argument, so quotes in it need no escaping. On false the fields are not reset and keep
	 * any earlier values.
	 */
	public boolean LoadDB(Context context, String pCodigo){
		DB_Empresa mDataBaseGest = new DB_Empresa(context, MainMod.DB_EmpresaName );
		String sql;
		boolean vDevolve = true;
		Cursor vCursor;

		mDataBaseGest.open();
		
		sql = "Select * from Armazens Where Codigo=? ";
		vCursor = mDataBaseGest.Database().rawQuery(sql, new String[] {pCodigo});
		if(vCursor != null)
		{
			// Only the first matching row is copied into this object, through
			// Funcoes.void_LoadCursor2Class.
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
