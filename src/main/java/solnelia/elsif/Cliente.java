/*
 * Serializable customer record with code, name, address, price list, locality, tax number and
 * three discounts. TemEncomenda reports whether the Movimentos table holds any row for this
 * customer's code. Each string getter except getLocalidade returns "" in place of null.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import net.sqlcipher.database.SQLiteDatabase;

public class Cliente implements Serializable {

	
	private static final long serialVersionUID = 8509652574992301984L;
	public String Codigo, Descricao, Morada,
					Precario, Localidade, Contribuinte;
	public int NumRegisto = 0;
	public double Desconto1, Desconto2, Desconto3;
	public Cliente() {
		this.Codigo="";
		this.Descricao="";
		this.Morada="";
		this.NumRegisto=0;
		this.Precario="";
		this.Desconto1=0;
		this.Desconto2=0;
		this.Desconto3=0;
		this.Localidade="";
		this.Contribuinte="";
	}
	
	/**
	 * Opens its own DB_Empresa on MainMod.DB_EmpresaName and closes it before returning. The
	 * result is true when at least one Movimentos row has Cliente equal to Codigo.
	 */
	public boolean TemEncomenda(Context mCtx) {
		boolean xret=false;
		DB_Empresa EmpGeralDB = new DB_Empresa(mCtx,MainMod.DB_EmpresaName);
		EmpGeralDB.open();
		SQLiteDatabase mDB = EmpGeralDB.Database();
		
        Cursor xRec = mDB.rawQuery("Select NumRegisto from Movimentos Where Cliente=?",new String[] {this.Codigo});
        if (xRec!=null) {
            xret=xRec.moveToFirst();
            xRec.close();
        }
        
		EmpGeralDB.close();
		
		return xret;
	}
	
	public void setNumRegisto(int valor) {
		this.NumRegisto = valor;
	}
	public int getNumRegisto() {
		return this.NumRegisto;
	}
	public void setCodigo(String valor) {
		this.Codigo = valor;
	}
	public String getCodigo() {
		return this.Codigo != null ? this.Codigo : "";
	}
	public void setDescricao(String valor) {
		this.Descricao = valor;
	}
	public String getDescricao() {
		return this.Descricao != null ? this.Descricao : "";
	}
	public void setContribuinte(String valor) {
		this.Contribuinte = valor;
	}
	public String getContribuinte() {
		return this.Contribuinte != null ? this.Contribuinte : "";
	}
	public void setMorada(String valor) {
		this.Morada = valor;
	}
	public String getMorada() {
		 return this.Morada != null ? this.Morada : "";
	}
	public void setPrecario(String valor) {
		this.Precario = valor;
	}
	public String getPrecario() {
		return this.Precario != null ? this.Precario : "";
	}
	public void setDesconto1(double valor) {
		this.Desconto1 = valor;
	}
	public double getDesconto1() {
		return this.Desconto1;
	}
	public void setDesconto2(double valor) {
		this.Desconto2 = valor;
	}	
	public double getDesconto2() {
		return this.Desconto2;
	}
	public void setDesconto3(double valor) {
		this.Desconto3 = valor;
	}	
	public double getDesconto3() {
		return this.Desconto3;
	}	
	public void setLocalidade(String valor) {
		this.Localidade = valor;
	}
	public String getLocalidade() {
		// Returns the field as stored, so this can be null after setLocalidade(null).
		return this.Localidade;
	}
}
