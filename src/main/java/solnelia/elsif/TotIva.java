/*
 * Holds the totals for one IvaTab and Taxa: Incidencia, Desconto and Valor.
 */
package solnelia.elsif;

public class TotIva {
public String IvaTab = "";
public double Taxa = 0;
public double Incidencia = 0;
public double Desconto = 0;
public double Valor = 0;
        }
