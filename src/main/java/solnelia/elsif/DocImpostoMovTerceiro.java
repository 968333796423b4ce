/*
 * Serializable holder of a tax code, three amounts and a map of DocIva entries keyed by string,
 * iterated in insertion order.
 */
package solnelia.elsif;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class DocImpostoMovTerceiro implements Serializable {
    private static final long serialVersionUID = -8468964499987366698L;

    public String CodigoImposto = "";
    public double  Incidencia = 0;
    public double  Imposto = 0;
    public double ValorIva = 0;
    public LinkedHashMap<String, DocIva> Ivas;

    public DocImpostoMovTerceiro() {

        Ivas = new LinkedHashMap<String, DocIva>();
    }


}
