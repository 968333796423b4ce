package solnelia.elsif;

import java.io.Serializable;

public class DocLinhaImposto implements Serializable {
    private static final long serialVersionUID = -5612739535749212624L;

    // Usado para as configurações
    public String CodigoImposto = "";
    public double cfg_ValorUnitario = 0;
    public double cfg_Factor1 = 0;
    public double cfg_Factor2 = 0;
    public double cfg_Factor3 = 0;
    public int cfg_Incid_Iliquido = 0;
    public int cfg_Incid_Desconto = 0;
    public int cfg_ValorResulSujeitoIva = 0;
    public int cfg_CalculaPrecoZero = 0;
    public double cfg_ConvertePV1 = 0;
    public double cfg_ConvertePV2 = 0;
    public double cfg_ConvertePV3 = 0;
    public double cfg_ConvertePV4 = 0;
    public String cfg_MotivoIseIva = "";
    public boolean cfg_ActUPC = false;


    public double ValorUnitario = 0; // Não é um dado de entrada !!
    public double Incidencia = 0; // Não é um dado de entrada !!
    public double Imposto = 0; // Não é um dado de entrada !!

    public double IvaVal = 0;  // Não é um dado de entrada !!
    public double IvaTaxa = 0;  // Não é um dado de entrada !!
    public String IvaTab = "";  // Não é um dado de entrada !!

    public double Factor1 = 0; // não é um dado de entrada !!
    public double Factor2 = 0; // Não é um dado de entrada !!
    public double Factor3 = 0; // Não é um dado de entrada !!

    public DocLinhaImposto() {

    }
}
