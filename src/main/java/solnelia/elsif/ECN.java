/*
 * Builds fixed-layout ECN text documents from the company database and the caller's arguments,
 * then sends them to the ECN server or queries it through SOAP 1.1 calls made with ksoap2. Each
 * Processa method writes a header record ended by "\r\n" and adds detail records: one per source
 * row, or one fixed line for visits. It converts the text to bytes and hands them to a matching
 * private WS method, which returns the server's integer reply, or 0 after posting an alert. The
 * WS_ methods are direct request and reply calls that take no Activity and report failure through
 * their return value: -1, false, an exception message or a fallback date. Every call builds its
 * URL from Servidor, reads its codes from MainMod, and blocks its thread until the server answers
 * or the 600000 ms timeout passes.
 */
package solnelia.elsif;

import android.app.Activity;
import android.database.Cursor;

import java.util.GregorianCalendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Keeps no state between calls apart from Servidor; every method builds its own request, envelope,
 * transport, database handle and cursor.
 */
public class ECN {

    /**
     * Every web-service method below appends the .asmx file name directly to this value, so it has
     * to end with a slash.
     */
    String Servidor = "http://ws.vendor.example/"; // endereço do ECN; frmImporta e frmExportaECN lêem-no da definição "ecnserver"

    /**
     * Sends the caller's pending order lines for one client as a type 5013 document. Returns true
     * only when at least one line was found and the server replied with a number above 0. No
     * lines, a reply of 0 or below, or any exception all give false, so the caller cannot tell
     * these cases apart from the result alone.
     */
    boolean ProcessaEncomendaVendedores(Activity formbase, String Empresa, String NumDoc, String ECNSync, String Cliente, String Nif,
                                        String Nome, String RepCodigo, String DataDoc, String Serie, String Obs, String ObsUCA) {
        try {
            // Blocks the calling thread for one second before anything else. Together with the
            // network call below, this means the method has to run off the UI thread, which is why
            // the WS methods post their failure alerts with runOnUiThread.
            Thread.sleep(1000);
            int erro = 0, nrlinhas = 0;
            // The file name carries the document number, the representative code and the same type
            // code that goes into the header, plus a number from Funcoes.CriaNumeroFicheiroECN.
            // For example, NumDoc "123" and RepCodigo "07" give "E123R07T5013N", then that number,
            // then ".ecn".
            String nomeficheiro = "E" + NumDoc + "R" + RepCodigo + "T5013N" + Funcoes.CriaNumeroFicheiroECN() + ".ecn";
            StringBuilder sbEcn = new StringBuilder();
            // Header record: fields are concatenated with no separator, each passed with its width
            // and a space fill. Their order here is the record layout, so adding, removing or
            // resizing one moves every later field.
            sbEcn.append(Funcoes.ZerarD(NumDoc, 10, " "));//numdoc
            sbEcn.append(Funcoes.ZerarD(RepCodigo, 10, " "));//cod.representante
            sbEcn.append(Funcoes.ZerarD(Serie, 10, " "));//serie
            // The type code is appended raw, without a width, and is the same code used in the
            // file name.
            sbEcn.append("5013");//tipo doc
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Ndoc Origem
            sbEcn.append(Funcoes.ZerarD(Cliente, 10, " "));//cod. cliente
            sbEcn.append(Funcoes.ZerarD(Nome, 50, " "));//nome cliente
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//morada
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//localidade
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Codigo Postal
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//contribuinte
            sbEcn.append(Funcoes.ZerarD(Nif, 12, " "));//nif
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//DocTipo
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Entidade
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Entidade
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado1
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado2
            sbEcn.append(Funcoes.ZerarD("", 1, " "));//Sobrecarga
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//dados bancarios
            // The 100-wide slot after the bank data carries ObsUCA rather than Obs.
            sbEcn.append(Funcoes.ZerarD(ObsUCA, 100, " "));
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//cod. postal
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//pais
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//morada entrega
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//local entrega
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//loc. entrega
            sbEcn.append(Funcoes.ZerarD("", 2, " "));//cod.postal entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais de destino/origem
            // Fixed values for the ECN format, the send flag and the subject; across the four
            // Processa methods, only the subject text differs among these three.
            sbEcn.append(Funcoes.ZerarD("C", 1, " "));//ECN Formato
            sbEcn.append(Funcoes.ZerarD("N", 1, " "));//ECN Envio
            sbEcn.append(Funcoes.ZerarD("Encomenda de Cliente (PDA - Vend.)", 50, " "));//ECN Assunto
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//ECN Identificacao
            sbEcn.append(Funcoes.ZerarD("", 14, " "));//Reservado3
            // CRLF ends the header; each detail record below ends the same way, but the TOTAIS
            // line does not.
            sbEcn.append("\r\n");
            // The connection is opened only for reading the cursor and is closed before the
            // network call, so the server round trip holds no database handle.
            DB_Empresa empresaDB = new DB_Empresa(formbase.getApplicationContext(), MainMod.DB_EmpresaName);
            empresaDB.open();
            String[] whereParams = new String[]{ECNSync, Cliente};
            // Selects the client's movements whose enviadoecn equals ECNSync, skips zero
            // quantities and orders by numregisto so lines keep their entry order. The inner join
            // on Produtos supplies the description and leaves out any movement whose product code
            // has no match there.
            Cursor vendasCursor = empresaDB.Database().rawQuery("Select Movimentos.*,Produtos.Descricao as Descricao from Movimentos Inner Join Produtos on Movimentos.Produto=Produtos.Codigo Where  enviadoecn=? and cliente=? and movimentos.quantidade<>0 Order By numregisto", whereParams);
            // A null cursor skips both the lines and the totals line, leaving nrlinhas at 0, so no
            // request is sent.
            if (vendasCursor != null) {
                while (vendasCursor.moveToNext()) {
                    // Unit and line note are combined into the 20-wide obs field. Each goes
                    // through Funcoes.isNulo with "" and then toString(), is trimmed, and the two
                    // are joined with one space.
                    String UnidadeStr = Funcoes.isNulo(vendasCursor.getString(vendasCursor.getColumnIndex("Unidade")), "").toString();
                    String ObsStr = Funcoes.isNulo(vendasCursor.getString(vendasCursor.getColumnIndex("Obs")), "").toString();
                    String ObsFrom = UnidadeStr.trim() + " " + ObsStr.trim();
                    // The length test uses the trimmed text, but the cut applies to the untrimmed
                    // string. Unidade "UN" with Obs "entregar de manha cedo" gives 25 characters,
                    // which becomes "UN entregar de manh" (19 characters).
                    if (ObsFrom.trim().length() > 20) {
                        ObsFrom = ObsFrom.substring(0, 19);
                    }
                    // One detail record per movement, built with the same positional rule as the
                    // header. Numeric columns go through Funcoes.drdouble and MudaPonto before
                    // Zerar, and text columns go through ZerarD.
                    sbEcn.append(Funcoes.ZerarD(vendasCursor.getString(vendasCursor.getColumnIndex("Produto")), 15, " "));//produto
                    sbEcn.append(Funcoes.ZerarD(vendasCursor.getString(vendasCursor.getColumnIndex("Descricao")), 70, " "));//produto descricao1
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(vendasCursor.getDouble(vendasCursor.getColumnIndex("Quantidade")))), 20, " "));//quantidade
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(vendasCursor.getDouble(vendasCursor.getColumnIndex("Preco")))), 20, " "));//preco
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(vendasCursor.getDouble(vendasCursor.getColumnIndex("Desconto1")))), 10, " "));//desconto 1
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(vendasCursor.getDouble(vendasCursor.getColumnIndex("Desconto2")))), 10, " "));//desconto 2
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(vendasCursor.getDouble(vendasCursor.getColumnIndex("Desconto3")))), 10, " "));//desconto 3
                    // Tax, discount value, currency, quantity and cost slots are written from ""
                    // with their widths, so the fields after them keep their positions.
                    sbEcn.append(Funcoes.ZerarD("", 2, " "));//iva taxa impostos
                    sbEcn.append(Funcoes.Zerar("", 10, " "));//iva perc
                    sbEcn.append(Funcoes.ZerarD("", 20, " "));//refid.ecn anterior
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//desconto valor
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//iva valor
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//moeda
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//cambio
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//qtd.disponivel
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//qtd.serie
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//reservada1
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//reservada2
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//pvp
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//custo1
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//custo2
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//custo3
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//qtd.gratis
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//preco liquido
                    sbEcn.append(Funcoes.ZerarD(ObsFrom.trim(), 20, " "));//obs
                    sbEcn.append(Funcoes.ZerarD("", 20, " "));//lote
                    sbEcn.append(Funcoes.Zerar("", 20, " "));//no.serie fabricante
                    sbEcn.append(Funcoes.ZerarD("", 20, " "));//no.serie cartao string
                    sbEcn.append(Funcoes.ZerarD("", 10, " "));//codigo direccao cliente
                    sbEcn.append(Funcoes.ZerarD("", 10, " "));//tipo tara
                    sbEcn.append(Funcoes.Zerar("",20, " "));//tara
                    sbEcn.append(Funcoes.Zerar("",20, " "));//brutro
                    sbEcn.append(Funcoes.Zerar("",20, " "));//liquido
                    sbEcn.append(Funcoes.Zerar("",20, " "));//pvp iva
                    sbEcn.append(Funcoes.Zerar("",20, " "));//preco liquido custo
                    // Preco is written a second time here, in the 20-wide slot after the cost
                    // fields.
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(vendasCursor.getDouble(vendasCursor.getColumnIndex("Preco")))),20," "));
                    sbEcn.append(Funcoes.ZerarD("",2, " "));//margem perc
                    sbEcn.append(Funcoes.ZerarD("",5, " "));//id. emissao
                    sbEcn.append(Funcoes.ZerarD("",3, " "));//tipo docorigem
                    sbEcn.append(Funcoes.ZerarD("",20, " "));//num doc origem
                    // Hora, DataEntrega and Promocao are copied as stored, with widths 8, 10 and
                    // 2.
                    sbEcn.append(Funcoes.ZerarD(vendasCursor.getString(vendasCursor.getColumnIndex("Hora")),8, " "));//hora
                    sbEcn.append(Funcoes.ZerarD(vendasCursor.getString(vendasCursor.getColumnIndex("DataEntrega")),10, " "));//data entrega
                    sbEcn.append(Funcoes.ZerarD(vendasCursor.getString(vendasCursor.getColumnIndex("Promocao")),2, " "));//campanha
                    sbEcn.append("\r\n");
                    nrlinhas++;
                }
                // The totals line is the marker text followed by four 20-wide slots, all empty for
                // orders. It is written only when the cursor is not null.
                sbEcn.append("TOTAIS$$$$");
                sbEcn.append(Funcoes.Zerar("", 20, " "));
                sbEcn.append(Funcoes.Zerar("", 20, " "));
                sbEcn.append(Funcoes.Zerar("", 20, " "));
                sbEcn.append(Funcoes.Zerar("", 20, " "));
                vendasCursor.close();
            }
            empresaDB.close();
            // getBytes() uses the platform default charset, which is UTF-8 on Android. A character
            // such as "ç" therefore takes two bytes, even though the widths above count
            // characters.
            byte[] bXml = sbEcn.toString().getBytes();
            // The server is called only when at least one line was written; with none, erro stays
            // 0 and the method returns false without any request.
            if (nrlinhas > 0)
                erro = WSEncomendaVend(formbase, nomeficheiro, bXml, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            return (erro > 0);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends one client visit as a type 5023 document: a header plus exactly one detail line, with
     * no database access. The request is always made, and the result is true only when the server
     * returns a number above 0.
     */
    boolean ProcessaVisitaCliente(Activity formbase, String NumDoc, String Cliente, String Nif, String Nome, String RepCodigo, String Morada, String Serie, String DataDoc, String Obs, String Recurso) {
        try {
            Thread.sleep(1000);
            int erro = 0;
            String nomeficheiro = "E" + NumDoc + "R" + RepCodigo + "T5023N" + Funcoes.CriaNumeroFicheiroECN() + ".ecn";
            StringBuilder sbEcn = new StringBuilder();
            sbEcn.append(Funcoes.ZerarD(NumDoc, 10, " "));//numdoc
            sbEcn.append(Funcoes.ZerarD(RepCodigo, 10, " "));//cod.representante
            sbEcn.append(Funcoes.ZerarD(Serie, 10, " "));//serie
            sbEcn.append("5023");//tipo doc
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Ndoc Origem
            sbEcn.append(Funcoes.ZerarD(Cliente, 10, " "));//cod. cliente
            sbEcn.append(Funcoes.ZerarD(Nome, 50, " "));//nome cliente
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//morada
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//localidade
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Codigo Postal
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//contribuinte
            sbEcn.append(Funcoes.ZerarD(Nif, 12, " "));//nif
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//DocTipo
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Entidade
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Entidade
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado1
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado2
            sbEcn.append(Funcoes.ZerarD("", 1, " "));//Sobrecarga
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//dados bancarios
            // Here the 100-wide slot after the bank data carries Obs.
            sbEcn.append(Funcoes.ZerarD(Obs, 100, " "));
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//cod. postal
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//pais
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//morada entrega
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//local entrega
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//loc. entrega
            sbEcn.append(Funcoes.ZerarD("", 2, " "));//cod.postal entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais de destino/origem
            sbEcn.append(Funcoes.ZerarD("C", 1, " "));//ECN Formato
            sbEcn.append(Funcoes.ZerarD("N", 1, " "));//ECN Envio
            sbEcn.append(Funcoes.ZerarD("Visita a Cliente (PDA - Vend.)", 50, " "));//ECN Assunto
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//ECN Identificacao
            sbEcn.append(Funcoes.ZerarD("", 14, " "));//Reservado3
            sbEcn.append("\r\n");
            // The single visit line holds the series, the DataDoc value in a 5-wide slot labelled
            // Horario, the client code and the 2-wide resource code, ended by CRLF.
            sbEcn.append(Funcoes.ZerarD(Serie, 10, " "));
            sbEcn.append(Funcoes.ZerarD(DataDoc, 5, " "));//Horario
            sbEcn.append(Funcoes.ZerarD(Cliente, 10, " "));
            sbEcn.append(Funcoes.ZerarD(Recurso, 2, " "));//Recurso
            sbEcn.append("\r\n");
            byte[] bXml = sbEcn.toString().getBytes();
            // Unlike the other Processa methods there is no line count check, because the visit
            // line is always present.
            erro = WSVisitaCliente(formbase, nomeficheiro, bXml, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            return (erro > 0);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends competitor price records as a type 5018 document. Returns true only when the table has
     * rows and the server replies above 0; an empty table, a failed call or an exception give
     * false.
     */
    boolean ProcessaPrecosConcorrencia(Activity formbase, String NumDoc, String Cliente, String Nif, String Nome, String RepCodigo, String Morada, String Serie, String DataDoc, String Obs)  {
        try {
            Thread.sleep(1000);
            // Starting at -1 makes an empty table return false without a request, the same outcome
            // a reply of 0 would give.
            int erro = -1;
            int nrregs = 0;
            String nomeficheiro = "E" + NumDoc + "R" + RepCodigo + "T5018N" + Funcoes.CriaNumeroFicheiroECN() + ".ecn";
            StringBuilder sbEcn = new StringBuilder();
            sbEcn.append(Funcoes.ZerarD(NumDoc, 10, " "));//numdoc
            sbEcn.append(Funcoes.ZerarD(RepCodigo, 10, " "));//cod.representante
            sbEcn.append(Funcoes.ZerarD(Serie, 10, " "));//serie
            sbEcn.append("5018");//tipo doc
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Ndoc Origem
            sbEcn.append(Funcoes.ZerarD(Cliente, 10, " "));//cod. cliente
            sbEcn.append(Funcoes.ZerarD(Nome, 50, " "));//nome cliente
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//morada
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//localidade
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Codigo Postal
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//contribuinte
            sbEcn.append(Funcoes.ZerarD(Nif, 12, " "));//nif
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//DocTipo
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Entidade
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Entidade
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado1
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado2
            sbEcn.append(Funcoes.ZerarD("", 1, " "));//Sobrecarga
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//dados bancarios
            sbEcn.append(Funcoes.ZerarD(Obs, 100, " "));
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//cod. postal
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//pais
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//morada entrega
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//local entrega
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//loc. entrega
            sbEcn.append(Funcoes.ZerarD("", 2, " "));//cod.postal entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais de destino/origem
            sbEcn.append(Funcoes.ZerarD("C", 1, " "));//ECN Formato
            sbEcn.append(Funcoes.ZerarD("N", 1, " "));//ECN Envio
            // This header ends after ECN Identificacao, without the 14-wide Reservado3 slot used
            // in the order and visit headers.
            sbEcn.append(Funcoes.ZerarD("Recolha Preços Concorrencia (PDA - Vend.)", 50, " "));//ECN Assunto
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//ECN Identificacao
            sbEcn.append("\r\n");
            DB_Empresa empresaDB = new DB_Empresa(formbase.getApplicationContext(), MainMod.DB_EmpresaName);
            empresaDB.open();
            // Reads every row of Concorrencia with no filter on client, document or sent state, so
            // each call sends the whole table as it stands.
            Cursor concorrenciaCursor = empresaDB.Database().rawQuery("select * from Concorrencia", null);
            if (concorrenciaCursor != null) {
                while (concorrenciaCursor.moveToNext()) {
                    // Counted before the record is written; any row at all makes the request go
                    // out.
                    ++nrregs;
                    // Each record starts with the current seller code, trimmed and given width 2
                    // with "0" as the fill character. Date, product, price, competitor, remark and
                    // guid follow in that order.
                    sbEcn.append(Funcoes.Zerar(MainMod.Vendedor.trim(), 2,"0"));
                    sbEcn.append(Funcoes.ZerarD(concorrenciaCursor.getString(concorrenciaCursor.getColumnIndex("Data")), 10, " "));
                    sbEcn.append(Funcoes.ZerarD(concorrenciaCursor.getString(concorrenciaCursor.getColumnIndex("Produto")), 15, " "));
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(concorrenciaCursor.getDouble(concorrenciaCursor.getColumnIndex("Preco")))), 20, " "));
                    sbEcn.append(Funcoes.ZerarD(concorrenciaCursor.getString(concorrenciaCursor.getColumnIndex("Concorrente")), 50, " "));
                    sbEcn.append(Funcoes.ZerarD(concorrenciaCursor.getString(concorrenciaCursor.getColumnIndex("Observa")), 50, " "));
                    sbEcn.append(Funcoes.ZerarD(concorrenciaCursor.getString(concorrenciaCursor.getColumnIndex("guid")), 40, " "));
                    sbEcn.append("\r\n");
                }
                concorrenciaCursor.close();
            }
            empresaDB.close();
            // Same byte conversion as the order method: widths count characters, bytes follow the
            // default charset.
            byte[] bXml = sbEcn.toString().getBytes();
            if (nrregs > 0)
                erro = WSPrecosConcorrencia(formbase, nomeficheiro, bXml, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            return (erro > 0);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends one client receipt as a type 5015 document, listing the settled documents of the
     * receipt chosen by DocTipo and DocNumero. Returns true only when at least one line exists and
     * the server replies above 0.
     */
    boolean ProcessaReciboCliente(Activity formbase, String Empresa, String NumDoc, String ECNSync, String Cliente, String Nif,
                                        String Nome, String RepCodigo, String DataDoc, String Serie, String DataDoc2, String Obs, String DocTipo, String DocNumero, String ValorPago) {
        try {
            Thread.sleep(1000);
            int erro = 0, nrlinhas = 0;
            String nomeficheiro = "E" + NumDoc + "R" + RepCodigo + "T5015N" + Funcoes.CriaNumeroFicheiroECN() + ".ecn";
            StringBuilder sbEcn = new StringBuilder();
            sbEcn.append(Funcoes.ZerarD(NumDoc, 10, " "));//numdoc
            sbEcn.append(Funcoes.ZerarD(RepCodigo, 10, " "));//cod.representante
            sbEcn.append(Funcoes.ZerarD(Serie, 10, " "));//serie
            sbEcn.append("5015");//tipo doc
            // The receipt header reuses order slots: DocNumero in Ndoc Origem, DocTipo in DocTipo,
            // Serie in the second Entidade slot, ValorPago in the 1-wide Sobrecarga slot, and
            // MainMod.Vendedor in the 20-wide postal-code slot.
            sbEcn.append(Funcoes.ZerarD(DocNumero, 10, " "));//Ndoc Origem
            sbEcn.append(Funcoes.ZerarD(Cliente, 10, " "));//cod. cliente
            sbEcn.append(Funcoes.ZerarD(Nome, 50, " "));//nome cliente
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//morada
            sbEcn.append(Funcoes.ZerarD("", 50, " "));//localidade
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Codigo Postal
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//contribuinte
            sbEcn.append(Funcoes.ZerarD(Nif, 12, " "));//nif
            sbEcn.append(Funcoes.ZerarD(DocTipo, 3, " "));//DocTipo
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//Entidade
            sbEcn.append(Funcoes.ZerarD(Serie, 10, " "));
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado1
            sbEcn.append(Funcoes.ZerarD("", 20, " "));//Reservado2
            sbEcn.append(Funcoes.ZerarD(ValorPago, 1, " "));//Sobrecarga
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//dados bancarios
            sbEcn.append(Funcoes.ZerarD(Obs, 100, " "));
            sbEcn.append(Funcoes.ZerarD(MainMod.Vendedor, 20, " "));
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//pais
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//morada entrega
            sbEcn.append(Funcoes.ZerarD("", 60, " "));//local entrega
            sbEcn.append(Funcoes.ZerarD("", 30, " "));//loc. entrega
            sbEcn.append(Funcoes.ZerarD("", 2, " "));//cod.postal entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais entrega
            sbEcn.append(Funcoes.ZerarD("", 3, " "));//cod. pais de destino/origem
            sbEcn.append(Funcoes.ZerarD("C", 1, " "));//ECN Formato
            sbEcn.append(Funcoes.ZerarD("N", 1, " "));//ECN Envio
            sbEcn.append(Funcoes.ZerarD("Recibo de Cliente (PDA - Vend.)", 50, " "));//ECN Assunto
            sbEcn.append(Funcoes.ZerarD("", 10, " "));//ECN Identificacao
            // As in the price header, there is no Reservado3 slot before this CRLF.
            sbEcn.append("\r\n");
            DB_Empresa empresaDB = new DB_Empresa(formbase.getApplicationContext(), MainMod.DB_EmpresaName);
            empresaDB.open();
            String[] whereParams = new String[]{ECNSync, Cliente, DocTipo, DocNumero};
            // Filters on the receipt's enviadoecn flag and on client, receipt type and number,
            // joining RecibosLin to its Recibos row on all three keys; Recibos.Valor comes back as
            // Total on every line.
            Cursor recibosCursor = empresaDB.Database().rawQuery("Select RecibosLin.*,Recibos.Valor as Total from RecibosLin Inner join Recibos On Recibos.Tipo=RecibosLin.ReciboTipo and Recibos.Numero=RecibosLin.ReciboNum and Recibos.Cliente=RecibosLin.Cliente Where  recibos.enviadoecn=? and RecibosLin.cliente=? and RecibosLin.recibotipo=? and RecibosLin.recibonum=? Order By RecibosLin.numregisto", whereParams);
            if (recibosCursor != null) {
                // Stays 0 when the cursor yields no rows, but in that case no request is sent.
                double TotalCredito = 0;
                while (recibosCursor.moveToNext()) {
                    // Each line lists the paid document (type, number, date, value) and the credit
                    // document (type, number, date), with widths 3, 8, 10, 20, 3, 8 and 10.
                    sbEcn.append(Funcoes.ZerarD(recibosCursor.getString(recibosCursor.getColumnIndex("DocTipo")), 3, " "));
                    sbEcn.append(Funcoes.ZerarD(recibosCursor.getString(recibosCursor.getColumnIndex("DocNum")), 8, " "));
                    sbEcn.append(Funcoes.ZerarD(recibosCursor.getString(recibosCursor.getColumnIndex("DocData")), 10, " "));
                    sbEcn.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(recibosCursor.getDouble(recibosCursor.getColumnIndex("DocValor")))), 20, " "));
                    sbEcn.append(Funcoes.ZerarD(recibosCursor.getString(recibosCursor.getColumnIndex("CreditoTipo")), 3, " "));
                    sbEcn.append(Funcoes.ZerarD(recibosCursor.getString(recibosCursor.getColumnIndex("CreditoNum")), 8, " "));
                    sbEcn.append(Funcoes.ZerarD(recibosCursor.getString(recibosCursor.getColumnIndex("CreditoData")), 10, " "));
                    // The join keys give every line the same Recibos.Valor, so overwriting the
                    // total on each row leaves the receipt total after the loop.
                    TotalCredito = Funcoes.drdouble(recibosCursor.getDouble(recibosCursor.getColumnIndex("Total")));
                    sbEcn.append("\r\n");
                    nrlinhas++;
                }
                // Written even when no lines were read, but then nrlinhas is 0 and nothing is
                // sent.
                sbEcn.append("TOTAIS$$$$");
                // The receipt total fills the first and fourth totals slots: a total of 250.5 puts
                // "250.5" in both 20-wide fields, and the two middle slots stay empty.
                sbEcn.append(Funcoes.Zerar(MudaPonto(TotalCredito), 20, " "));
                sbEcn.append(Funcoes.Zerar("", 20, " "));
                sbEcn.append(Funcoes.Zerar("", 20, " "));
                sbEcn.append(Funcoes.Zerar(MudaPonto(TotalCredito), 20, " "));
                recibosCursor.close();
            }
            empresaDB.close();
            byte[] bXml = sbEcn.toString().getBytes();
            // Only a receipt with at least one line reaches the server.
            if (nrlinhas > 0)
                erro = WSReciboCliente(formbase, nomeficheiro, bXml, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            return (erro > 0);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Turns a double into text with a dot as the decimal separator; String.valueOf(double) does
     * not depend on the locale. Values of 10^7 or more, or nonzero values under 10^-3, come out in
     * E notation: 12345678.0 gives "1.2345678E7", while 0.0 gives "0.0".
     */
    String MudaPonto(double value) {
        return String.valueOf(value).replace(",",".");
    }

    //***Webservices*********************************************************************************

    private int WSEncomendaVend(Activity formbase, String filename, byte[] amsg, String codecnvend, String codfor, String utiliz) {
        // Posts an order file to the EncomendaVend operation. The request carries six parameters
        // in this order: rapid, filename, the document bytes as amsg, and the ECN seller code,
        // supplier code and user passed in by the caller.
        SoapObject request = new SoapObject("http://tempuri.org/", "EncomendaVend");
        PropertyInfo pi = new PropertyInfo();
        // rapid is sent as the same fixed integer 131113 by every call in this class that has
        // parameters.
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("filename");
        pi1.setValue(filename);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("amsg");
        pi2.setValue(amsg);
        request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("codecnvend");
        pi3.setValue(codecnvend);
        request.addProperty(pi3);
        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("codfor");
        pi4.setValue(codfor);
        request.addProperty(pi4);
        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName("utiliz");
        pi5.setValue(utiliz);
        request.addProperty(pi5);
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet makes ksoap2 write the envelope in the form that ASP.NET .asmx services read,
        // with the parameters in the request's namespace.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The timeout is 600000 ms, ten minutes, during which the calling thread waits.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(Servidor + "ecnservice.asmx",600000);
        try {
            // MarshalBase64 has to be registered before the call so that the byte[] amsg is
            // written as base64 text; without it ksoap2 cannot serialize the array.
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(envelope);
            // The SOAPAction is the namespace plus the operation name and matches the name given
            // to the SoapObject above.
            androidHttpTransport.call("http://tempuri.org/EncomendaVend", envelope);
            // The reply is parsed as an int. A non-numeric reply throws NumberFormatException and
            // lands in the catch below, just like a network failure.
            return Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            // The alert is built on the UI thread because this method runs on a worker thread; the
            // method returns 0 at once without waiting for the alert to show.
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert alerta = new Alert(formbase.getApplicationContext());
                    alerta.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
            return 0;
        }
    }

    /**
     * Same request shape and error handling as WSEncomendaVend, sent to the ReciboCliente
     * operation; a failure shows the exception message in an alert and yields 0.
     */
    private int WSReciboCliente(Activity formbase, String filename, byte[] amsg, String codecnvend, String codfor, String utiliz) {
        SoapObject request = new SoapObject("http://tempuri.org/", "ReciboCliente");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("filename");
        pi1.setValue(filename);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("amsg");
        pi2.setValue(amsg);
        request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("codecnvend");
        pi3.setValue(codecnvend);
        request.addProperty(pi3);
        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("codfor");
        pi4.setValue(codfor);
        request.addProperty(pi4);
        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName("utiliz");
        pi5.setValue(utiliz);
        request.addProperty(pi5);
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(Servidor + "ecnservice.asmx",600000);
        try {
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(envelope);
            // Both the SoapObject name and this SOAPAction use ReciboCliente.
            androidHttpTransport.call("http://tempuri.org/ReciboCliente", envelope);
            return Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert alerta = new Alert(formbase.getApplicationContext());
                    alerta.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
            return 0;
        }
    }

    /**
     * Same shape as WSEncomendaVend, but it targets the VisitasClientesPDA operation, whose name
     * differs from this method's name.
     */
    private int WSVisitaCliente(Activity formbase, String filename, byte[] amsg, String codecnvend, String codfor, String utiliz) {
        SoapObject request = new SoapObject("http://tempuri.org/", "VisitasClientesPDA");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("filename");
        pi1.setValue(filename);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("amsg");
        pi2.setValue(amsg);
        request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("codecnvend");
        pi3.setValue(codecnvend);
        request.addProperty(pi3);
        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("codfor");
        pi4.setValue(codfor);
        request.addProperty(pi4);
        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName("utiliz");
        pi5.setValue(utiliz);
        request.addProperty(pi5);
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(Servidor + "ecnservice.asmx",600000);
        try {
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(envelope);
            // The SOAPAction repeats VisitasClientesPDA, so a rename has to change both places.
            androidHttpTransport.call("http://tempuri.org/VisitasClientesPDA", envelope);
            return Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert alerta = new Alert(formbase.getApplicationContext());
                    alerta.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
            return 0;
        }
    }

    /**
     * Same shape as WSEncomendaVend, sending the competitor price file to PrecosConcorrencia.
     */
    private int WSPrecosConcorrencia(Activity formbase, String filename, byte[] amsg, String codecnvend, String codfor, String utiliz) {
        SoapObject request = new SoapObject("http://tempuri.org/", "PrecosConcorrencia");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("filename");
        pi1.setValue(filename);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("amsg");
        pi2.setValue(amsg);
        request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("codecnvend");
        pi3.setValue(codecnvend);
        request.addProperty(pi3);
        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("codfor");
        pi4.setValue(codfor);
        request.addProperty(pi4);
        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName("utiliz");
        pi5.setValue(utiliz);
        request.addProperty(pi5);
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(Servidor + "ecnservice.asmx",600000);
        try {
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(envelope);
            androidHttpTransport.call("http://tempuri.org/PrecosConcorrencia", envelope);
            return Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert alerta = new Alert(formbase.getApplicationContext());
                    alerta.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
            return 0;
        }
    }

    /**
     * Sends a file to PedidoActualizacaoPDA with the same six parameters as the order upload but
     * needs no Activity. Failures are printed and reported as -1, while a server reply is turned
     * into a number by Funcoes.ParseInt.
     */
    int WS_PedidoActualizacaoPDA(String filename, byte[] msg, String codecnvend, String codfor, String utiliz) {
        SoapObject request = new SoapObject("http://tempuri.org/", "PedidoActualizacaoPDA");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("filename");
        pi1.setValue(filename);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("amsg");
        pi2.setValue(msg);
        request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("codecnvend");
        pi3.setValue(codecnvend);
        request.addProperty(pi3);
        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("codfor");
        pi4.setValue(codfor);
        request.addProperty(pi4);
        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName("utiliz");
        pi5.setValue(utiliz);
        request.addProperty(pi5);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE transport = new HttpTransportSE(Servidor + "ECNService.asmx",600000);
        try {
            // Registered because msg is a byte[]; the methods below send only strings and integers
            // and skip this step.
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(envelope);
            transport.call("http://tempuri.org/PedidoActualizacaoPDA", envelope);
            return Funcoes.ParseInt(envelope.getResponse().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Asks TabelasPDA for data for the given seller and supplier and returns the text extracted by
     * Funcoes.getKSoapStringResult. On any exception the exception message is returned instead, so
     * the caller gets a String either way and has to tell data from error text by its content.
     */
    String WS_TabelasPDA(String codecnvend, String codfor) {
        SoapObject request = new SoapObject("http://tempuri.org/", "TabelasPDA");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("codecnvend");
        pi1.setValue(codecnvend);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("codfor");
        pi2.setValue(codfor);
        request.addProperty(pi2);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE transport = new HttpTransportSE(Servidor + "ECNService.asmx",600000);
        try {
            transport.call("http://tempuri.org/TabelasPDA", envelope);
            return Funcoes.getKSoapStringResult(envelope.getResponse().toString());
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Calls verinternet with no parameters at all; the reply goes through Funcoes.ParseInt, and
     * any exception gives -1.
     */
    int WS_VerInternet() {
        SoapObject request = new SoapObject("http://tempuri.org/", "verinternet");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(Servidor + "ECNService.asmx",600000);
        try {
            transport.call("http://tempuri.org/verinternet", envelope);
            int i = Funcoes.ParseInt(envelope.getResponse().toString());
            return i;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends rapid, the two codes and transteste to TestaUltimaTransaccaoMSG and returns the reply
     * text, or the exception message on failure, as WS_TabelasPDA does.
     */
    String WS_TestaUltimaTransaccaoMSG(String codecnvend, String codfor, String transteste) {
        SoapObject request = new SoapObject("http://tempuri.org/", "TestaUltimaTransaccaoMSG");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("codecnvend");
        pi1.setValue(codecnvend);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("codfor");
        pi2.setValue(codfor);
        request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("transteste");
        pi3.setValue(transteste);
        request.addProperty(pi3);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE transport = new HttpTransportSE(Servidor + "ECNService.asmx",600000);
        try {
            transport.call("http://tempuri.org/TestaUltimaTransaccaoMSG", envelope);
            return Funcoes.getKSoapStringResult(envelope.getResponse().toString());
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Same request as WS_TestaUltimaTransaccaoMSG, but it reads the reply as a boolean.
     * Boolean.parseBoolean is true only for "true" in any letter case, so any other reply text, an
     * empty reply or an exception all give false.
     */
    boolean WS_TestaUltimaTransaccao(String codecnvend, String codfor, String transteste) {
        SoapObject request = new SoapObject("http://tempuri.org/", "TestaUltimaTransaccao ");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("codecnvend");
        pi1.setValue(codecnvend);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("codfor");
        pi2.setValue(codfor);
        request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("transteste");
        pi3.setValue(transteste);
        request.addProperty(pi3);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE transport = new HttpTransportSE(Servidor + "ECNService.asmx",600000);
        try {
            transport.call("http://tempuri.org/TestaUltimaTransaccao ", envelope);
            boolean result = Boolean.parseBoolean(Funcoes.getKSoapStringResult(envelope.getResponse().toString()));
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    GregorianCalendar WS_TabelasPDACheck(String codecnvend, String codfor) {
        // This is the fallback returned when the call fails; the month argument is zero-based, so
        // 0 is January.
        GregorianCalendar dataTabelas = new GregorianCalendar(1900, 0, 1);
        SoapObject request = new SoapObject("http://tempuri.org/", "TabelasPDACheck ");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("rapid");
        pi.setValue(131113);
        request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("codecnvend");
        pi1.setValue(codecnvend);
        request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("codfor");
        pi2.setValue(codfor);
        request.addProperty(pi2);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(Servidor + "ECNService.asmx",600000);
        try {
            transport.call("http://tempuri.org/TabelasPDACheck ", envelope);
            // The reply text is converted by Funcoes.getDateFromXMLDateTime. If that throws,
            // dataTabelas still holds the fallback and is returned from the catch.
            dataTabelas = Funcoes.getDateFromXMLDateTime(Funcoes.getKSoapStringResult(envelope.getResponse().toString()));
            return dataTabelas;
        } catch (Exception ex) {
            ex.printStackTrace();
            return dataTabelas;
        }
    }

}
