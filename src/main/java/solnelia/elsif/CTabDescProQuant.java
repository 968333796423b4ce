/*
 * Serializable data holder with public fields and no logic; the fixed serialVersionUID keeps
 * serialized instances compatible while unchanged.
 */
package solnelia.elsif;

import java.io.Serializable;

public class CTabDescProQuant  implements Serializable{

	public static final long serialVersionUID = 4406334002059842758L;
	public String ChaveDescricao = "";
    public String TipoReg = "";
	public String Agrup = "";
	public double QuantIni = 0;
	public double QuantFim = 0;
	public double PerDesc1 = 0;
	public double PerDesc2 = 0;
	public double PerDesc3 = 0;

}
