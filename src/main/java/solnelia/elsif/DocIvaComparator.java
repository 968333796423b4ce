/*
 * Sorts DocIva by Codigo in String.compareTo order; a null Codigo throws.
 */
package solnelia.elsif;

import java.util.Comparator;

public class DocIvaComparator implements Comparator<DocIva> {
    @Override
    public int compare(DocIva iva1, DocIva iva2) {
        return  iva1.Codigo.compareTo(iva2.Codigo);
    }
}
