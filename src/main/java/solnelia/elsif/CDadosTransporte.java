/*
 * Plain data holder for a document's transport details: identification (type, number, year, third
 * party), start, end, reception and delivery dates and times, and the loading and unloading places
 * with warehouse, address parts, district and country. Every field is a public String that starts
 * as "", so unset values read as empty rather than null.
 */
package solnelia.elsif;

public class CDadosTransporte {
    public String Tipo="";
    public String Numero="";
    public String Ano="";
    public String Terceiro = "";    
    public String CliFor = "";
    /**
     * Dates and times are kept as strings, and no format is enforced here.
     */
    public String Data_Inicio="";
    public String Hora_Inicio="";
    public String Data_Fim="";
    public String Hora_Fim="";
    public String Data_Recepcao="";
    public String Data_Entrega="";
    /**
     * The Carga_ fields and the Descarga_ fields match one for one.
     */
    public String Carga_Armazem="";
    public String Carga_EntregaID="";
    public String Carga_ArmazemDescricao="";
    public String Carga_Localizacao="";
    public String Carga_CodPostal="";
    public String Carga_Rua="";
    public String Carga_Policia="";
    public String Carga_Morada="";
    public String Carga_Localidade="";
    public String Carga_Distrito="";
    public String Carga_Pais="";
    public String Descarga_Armazem="";
    public String Descarga_EntregaID="";
    public String Descarga_ArmazemDescricao="";
    public String Descarga_Localizacao="";
    public String Descarga_CodPostal="";
    public String Descarga_Rua="";
    public String Descarga_Policia="";
    public String Descarga_Morada="";
    public String Descarga_Localidade="";
    public String Descarga_Distrito="";
    public String Descarga_Pais="";

    public CDadosTransporte()
    {

    }
}
