/*
 * Serializable holder of public fields with no behaviour; the no-argument constructor keeps the
 * declared defaults, and the other constructor sets every field from its arguments.
 */
package solnelia.elsif;

import java.io.Serializable;

public class DocAtribRecibos implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 7806009415947038263L;

    public boolean Pagamento = false;
    public double Valor = 0;
    public double Saldo = 0;
    public String Tipo = "";
    public String  Numero = "";
    public String  DtVenc = "";
    public String  DtEmi = "";
    public double  TotDoc = 0;
    public String Afecta = "";
    /**
     * Has no initializer, so it starts at 0.
     */
    public int Sinal;
    public long NumRegisto = 0;

    public DocAtribRecibos() {

    }
    public DocAtribRecibos(boolean _Pagamento, double _Valor, double _Saldo, String _Tipo, String _Numero, String _DtVenc, String _DtEmi, double _TotDoc, String _Afecta, int _Sinal, long _NumRegisto) {
        Pagamento = _Pagamento;
        Valor = _Valor;
        Saldo = _Saldo;
        Tipo = _Tipo;
        Numero = _Numero;
        DtVenc = _DtVenc;
        DtEmi = _DtEmi;
        TotDoc = _TotDoc;
        Afecta = _Afecta;
        Sinal = _Sinal;
        NumRegisto = _NumRegisto;
    }
}
