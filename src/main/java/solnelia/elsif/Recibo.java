/*
 * Plain mutable record of one Recibo's fields, built either empty or from all eight values at
 * once.
 */
package solnelia.elsif;

public class Recibo {
    public String Data = "";
    public String Tipo = "";
    public String Numero = "";
    public double Valor = 0;
    public String Obs = "";
    public long NumRegisto = 0;
    public String EnviadoSQL = "";
    public String EnviadoECN = "";

    public Recibo() {
    }

    public Recibo(String Data_, String Tipo_, String Numero_, Double Valor_, String Obs_, long NumRegisto_, String EnviadoSQL_, String EnviadoECN_) {
        Data = Data_;
        Tipo = Tipo_;
        Numero = Numero_;
        // Valor_ is a boxed Double, so passing null throws NullPointerException during unboxing.
        Valor = Valor_;
        Obs = Obs_;
        NumRegisto = NumRegisto_;
        EnviadoSQL = EnviadoSQL_;
        EnviadoECN = EnviadoECN_;
    }
}
