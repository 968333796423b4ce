/*
 * Serializable holder of public fields starting at zero or empty strings; DocIvaComparator orders
 * instances by Codigo.
 */
package solnelia.elsif;

import java.io.Serializable;

public class DocIva implements Serializable {
    private static final long serialVersionUID = 2987657569063441646L;

    public String Codigo = "";
    public double Incidencia = 0;
    public double Taxa = 0;
    public double Desconto = 0;
    public double ValIva = 0;
    public int Incluido = 0;
    public String MotivoIse = "";
    public double TaxaInerente = 0;
    public double ValIntra = 0;

    public DocIva() {

    }

}
