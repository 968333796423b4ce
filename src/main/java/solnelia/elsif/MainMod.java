/*
 * Keeps the app's shared state in static fields and provides helpers built on the company database
 * named by DB_EmpresaName. The state covers database wrappers, form ids, loaded configuration and
 * company header text. LoadConfiguraEmpresa fills the Config_* fields and the CTab* objects from
 * that database. The other helpers read those values. Arredonda_Valores caps its decimals with
 * Config_DecimaisGeral, and getMsgIvaAlteracoes formats a date from config_Config. Each database
 * helper opens its own DB_Empresa on DB_EmpresaName and closes it before returning, so that name
 * must be set first. Other helpers pick a device identifier, list runtime permissions that are not
 * yet granted, and mark deleted documents in a list view.
 */
package solnelia.elsif;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * All members are static, so every screen that reads or writes these fields sees the same values
 * for the life of the process.
 */
public class MainMod {
    /**
     * Codes passed as tipoArredondamento to Arredonda_Valores, where each one picks a pair of
     * decimals and rounding columns; for example Valor_IVA (3) reads DecIva and ArreIva, and
     * Total_Total (10) reads DecTotalGeral and ArreTotalGeral.
     */
    public class TipoArredondamento {
        public static final int Total_Desconto = 8;
        public static final int Total_IVA = 9;
        public static final int Total_Iliquido = 7;
        public static final int Total_Total = 10;
        public static final int ValorProdutos_Desconto = 5;
        public static final int ValorProdutos_IVA = 6;
        public static final int ValorProdutos_Iliquido = 4;
        public static final int Valor_Desconto = 2;
        public static final int Valor_IVA = 3;
        public static final int Valor_Iliquido = 1;
    }

    /**
     * CheckLastVersion compares Mov_AppVersion with lastVersion; when they differ,
     * Msg_lastVersionWarning is the text meant for the user.
     */
    public static String Mov_AppVersion = "";
    public static String lastVersion = "";
    public static String Msg_lastVersionWarning = "A vers\u00e3o da aplica\u00e7\u00e3o \u00e9 diferente da \u00faltima registada na base de dados deste equipamento.\nDeve importar novamente os dados para que a base de dados do equipamento tenha total compatibilidade com a aplica\u00e7\u00e3o.";
    public static int Proveniencia_Encomendas = 0;
    public static int FRMCONFIG = 0;
    /**
     * The four database wrappers stay null until the matching initDB* method runs; the *_IsOpen
     * checks report false while they are null.
     */
    public static DB_ConfigBase dbConfig = null;
    public static DB_EmpresaBase dbEmp = null;
    public static DB_ImageBase dbImg = null;
    public static DB_InventarioBase dbInv = null;
    public static CTabParamGeral config_ParamGeral = new CTabParamGeral();
    public static CTabUtilConfGeral config_UtilConfGeral = new CTabUtilConfGeral();
    public static CTabActualiza config_Actualiza = new CTabActualiza();
    public static CTabArmazens config_Armazem = new CTabArmazens();
    public static CTabConfig config_Config = new CTabConfig();
    public static byte[] AssemblyKeyP = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] GlobalCache = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static String AEResult = "";
    /**
     * DB_EmpresaName must hold the company database name before any helper below opens a
     * DB_Empresa; LoadConfiguraEmpresa returns false at once when it is null or blank.
     */
    public static String DB_ConfigName = "WEncoMovelConfig";
    public static String DB_EmpresaName = "";
    /**
     * ImportouInventario treats the inventory import as done only when a file with this name
     * exists in the app's databases folder.
     */
    public static String DB_EmpresaNameInv = "";
    public static String DB_EmpresaNameImg = "";
    /**
     * Holds the exception message from the last failed LoadConfiguraEmpresa; a later successful
     * load does not clear it.
     */
    public static String errorstrLoadConfiguraEmpresa = "";
    /**
     * Option lists are written as "code:label;" pairs, so "0:Não;1:Sim;" gives code 0 and code 1
     * with their labels.
     */
    public static String Lista_NaoSim = "0:Não;1:Sim;";
    public static String Lista_ScreenSize = "-1:Automático;0:Telefone;1:Tablet;";
    public static int Conf_ScreenSize = -1;
    public static int Quantidade_de_BotoesHORIZ_AZ = 5;
    public static int FileGet_ChunkSize = 500000;
    /**
     * Stays 0 until it is set, so Medidas_Densi returns 0 for every measure until then.
     */
    public static float Densidade_Display = 0.0f;
    /**
     * Scales a measure by Densidade_Display and cuts off the fraction; for example 48 at density
     * 2.5 gives 120, and 10 at 1.75 gives 17.
     */
    public static int Medidas_Densi(int medida) {
        return (int) (medida * Densidade_Display);
    }
    public static int BAZ_Height = 0;
    public static int BAZ_Width = 0;
    /**
     * Form identifiers used to tell the app's screens apart.
     */
    public static int FRMSELEMPRESAS = 1;
    public static int FRMIMPORTA = 2;
    public static int FRMENCOMENDAS = 3;
    public static int FRMCLIENTESLISTA = 4;
    public static int FRMCLIENTESAZ = 5;
    public static int FRMCLIENTESLISTA1 = 6;
    public static int FRMFICHACLI = 7;
    public static int FRMRECIBOS = 8;
    public static int FRMRECIBOSINS = 9;
    public static int FRMRECIBOSEND = 9;
    public static int FRMOBSGERALLISTA = 10;
    public static int FRMOBSGERALLISTAINS = 11;
    public static int FRMCLIENTESPESQUISA = 12;
    public static int FRMRECIBOSEDIT = 13;
    public static int FRMDATASENTREGA = 14;
    public static int FRMPRECOSCONCORRENCIA = 15;
    public static int FRMCONCORRENTESLISTA = 16;
    public static int FRMCONCORRENTESOBSLISTA = 17;
    public static int FRMCONCORRENTESHIST = 18;
    public static int FRMPRODUTOSPESQUISA_MANUAL = 19;
    public static int FRMPRODUTOSLISTA = 20;
    public static int FRMFICHAPRO = 21;
    public static int FRMPRODUTOSAZ = 22;
    public static int FRMENCOMENDALISTA = 23;
    public static int FRMEXPORTA = 24;
    public static int FRMVISITASLISTA = 25;
    public static int FRMEXPORTAECN = 26;
    public static int FRMPRODUTOSAAZZ = 27;
    public static int FRMPRODUTOSSCANNER = 28;
    public static int FRMINVENTARIOFILTROS = 29;
    public static int FRMMENU = 30;
    public static int FRMPRODUTOSNOVOPROD = 31;
    public static int FRMPRODUTOSIMAGEM = 32;
    public static int FRMENCOMENDASFECHAR = 33;
    public static int FRMENCOMENDAS2VIA = 34;
    public static int FRMPRODUTOSAAAZZZ = 28;
    public static int FRMSCANNER = 35;
    public static int NumRegEmpSel = 0;
    public static String ServerAddress = "";
    public static String CodEcnVendedor = "";
    public static String Vendedor = "";
    public static String SQLDatabase = "";
    public static String SQLServer = "";
    public static String SQLLogin = "";
    public static String SQLPassword = "";
    public static String WS_LicSQL = "";
    public static String WS_LicLogin = "";
    public static String WS_LicPwd = "";
    public static int ImportaDadosECN = 0;
    public static int ImprimePrecoDescontoEncomenda = 0;
    public static int ImprimeTotaisEncomenda = 0;
    public static String UnidadesEncomendas = "";
    public static int DiasHistObjectivos = 0;
    public static int RecScanner = 0;
    public static int PesqProTresNiveis = 0;
    public static String NomeEmpresa = "";
    public static String VendedorNome = "";
    public static String Config_Armazem = "";
    public static String Config_Desconto1 = "";
    public static String Config_Desconto2 = "";
    public static String Config_Desconto3 = "";
    public static String Config_Preco = "";
    public static String Config_TabDescontosMandaDataVazia = "";
    public static String Config_TipoDesconto = "";
    public static String Config_TipoPreco = "";
    public static String Config_Fornecedor_CodigoECN = "";
    public static String Config_Fornecedor_Contribuinte = "";
    /**
     * These three defaults, together with the blanked text fields, are the values
     * LoadConfiguraEmpresa restores when the Config table has no rows.
     */
    public static String Config_AlteraDescontos = "0";
    public static String Config_AlteraPrecos = "0";
    public static String Config_MovimentaClientesBloqueados = "N";
    public static String Config_TipoREC = "";
    public static String Config_UltNumeroRec = "";
    public static String Config_TipoREC1 = "";
    public static String Config_UltNumeroRec1 = "";
    public static String Config_EliminaRecibos = "S";
    public static String Config_AlteraNumerosRecibos = "S";
    public static String Config_TipoENC = "";
    /**
     * Arredonda_Valores never rounds to more decimals than Config_DecimaisGeral, even when the
     * client or supplier row asks for more.
     */
    public static int Config_DecimaisPreco = 2;
    public static int Config_DecimaisQuantidade = 2;
    public static int Config_DecimaisGeral = 2;
    public static int Config_VerExistenciasInventario = 0;
    public static String EmpresaCab1 = "";
    public static String EmpresaCab2 = "";
    public static String EmpresaCab3 = "";
    public static String EmpresaCab4 = "";
    public static String EmpresaCab5 = "";
    public static String EmpresaCab6 = "";
    public static String EmpresaCab7 = "";
    public static String Config_ContribuinteEmpresa = "";
    public static String Config_QRCode_AnoIniValidaSeries = "";
    public static String Config_QRCode_AnoIniQRCode = "";
    public static boolean SQLCipherLoadLibs = false;
    public static String Device_ID = "";

    /**
     * Returns true only when lastVersion is non-blank and equal to Mov_AppVersion (compareTo of 0
     * means the strings are equal); a null or blank lastVersion always gives false.
     */
    public static boolean CheckLastVersion() {
        if (lastVersion != null && lastVersion.trim().length() != 0) {
            return lastVersion.compareTo(Mov_AppVersion) == 0;
        }
        return false;
    }
    /**
     * Fills ImpDocImpostosMovProduto with one printable row per document line, joining all taxes
     * of that line. It returns "" on success, or when rows for this tipo, numero and ano already
     * exist, and returns the exception message on failure. Callers can run it more than once per
     * document: the count check makes later calls do nothing, so stored rows are never rebuilt.
     */
    public static String PrepImpDocImpostosMovProduto(Context context, String origem, String tipo, String numero, String ano) {
        StringBuilder sql = new StringBuilder();
        String[] params = new String[3];
        params[0] = tipo;
        params[1] = numero;
        params[2] = ano;
        // The count uses its own parameter array but the same three keys as the main query, so any
        // existing row for the document skips the whole rebuild.
        if (Funcoes.int_GetFieldValue(context, "Select Count(*) as conta from ImpDocImpostosMovProduto Where Tipo=? and Numero=? and Ano=? ", "conta", params, DB_EmpresaName) > 0) {
            return "";
        }
        String camposSelect = "Select ImpostosMovProduto.CodigoImposto, ImpostosConfig.Descricao, ImpostosMovProduto.Identifica, ImpostosMovProduto.Imposto, ImpostosMovProduto.ValorIVA, MovEncLin.CliFor, MovEncLin.Terceiro, IfNull(ImpostosMovProduto.TabIva,'') as TabIva, IfNull(ImpostosMovProduto.MotivoIseIVA, '') as MotivoIseIVA, IfNull(TabMotivosIseIva.Mencao,'') as Mencao ";
        // The query joins each tax row to its document line (MovEncLin) for the customer in
        // Terceiro, and to the tax description. The left join to TabMotivosIseIva keeps rows that
        // have no exemption code, and IfNull turns missing values into empty strings.
        if (origem.equals("E")) {
            sql.append("Select ImpostosMovProduto.CodigoImposto, ImpostosConfig.Descricao, ImpostosMovProduto.Identifica, ImpostosMovProduto.Imposto, ImpostosMovProduto.ValorIVA, MovEncLin.CliFor, MovEncLin.Terceiro , IfNull(ImpostosMovProduto.TabIva,'') as TabIva, IfNull(ImpostosMovProduto.MotivoIseIVA, '') as MotivoIseIVA, IfNull(TabMotivosIseIva.Mencao,'') as Mencao  From ImpostosMovProduto  Inner Join ImpostosConfig on ImpostosConfig.Codigo = ImpostosMovProduto.CodigoImposto  Inner Join MovEncLin on MovEncLin.Tipo = ImpostosMovProduto.Tipo and MovEncLin.Numero = ImpostosMovProduto.Numero and MovEncLin.Ano = ImpostosMovProduto.Ano and MovEncLin.Identifica = ImpostosMovProduto.Identifica Left Outer Join TabMotivosIseIva on TabMotivosIseIva.Codigo =  ImpostosMovProduto.MotivoIseIVA  Where ImpostosMovProduto.Tipo=? and ImpostosMovProduto.Numero=? and ImpostosMovProduto.Ano=?  Order By ImpostosMovProduto.NumRegisto");
        } else {
            sql.append(camposSelect + " From ImpostosMovProduto   Inner Join ImpostosConfig  on ImpostosConfig.Codigo = ImpostosMovProduto.CodigoImposto Inner Join MovEncLin   on MovEncLin.Tipo = ImpostosMovProduto.Tipo and MovEncLin.Numero = ImpostosMovProduto.Numero and MovEncLin.Ano = ImpostosMovProduto.Ano and MovEncLin.Identifica = ImpostosMovProduto.Identifica Left Outer Join TabMotivosIseIva on TabMotivosIseIva.Codigo =  ImpostosMovProduto.MotivoIseIVA  Where ImpostosMovProduto.Tipo=? and ImpostosMovProduto.Numero=? and ImpostosMovProduto.Ano=?  Order By ImpostosMovProduto.NumRegisto ");
        }
        DB_Empresa empresa = new DB_Empresa(context, DB_EmpresaName);
        Cursor cursor = null;
        try {
            try {
                empresa.open();
                ArrayList<String> args = new ArrayList<>();
                args.add(tipo);
                args.add(numero);
                args.add(ano);
                // The three bound values fill the three ? placeholders in the Where clause, in the
                // same order: Tipo, Numero, Ano.
                cursor = empresa.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(args));
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Keeps the decimals of the last customer that could be loaded
                        int decimais = 2;
                        // Each pass of this outer loop handles one document line, starting from
                        // the current cursor row; the inner loop leaves the cursor on the first
                        // row of the next line.
                        while (true) {
                            CTabClientes cliente = new CTabClientes();
                            // The customer is looked up again for each document line, from the
                            // Terceiro of that line's first tax row, so rows of one line all use
                            // the same decimals.
                            if (cliente.LoadDB(empresa, FuncoesDB.cs(cursor, "Terceiro"))) {
                                decimais = cliente.DecIvaLin;
                            }
                            // Groups are built from consecutive rows only. A line's taxes end up
                            // in one stored row only when they are next to each other in
                            // NumRegisto order; rows split apart by another line produce a second
                            // row with the same Identifica.
                            String identifica = FuncoesDB.cs(cursor, "Identifica");
                            String stringImprimeTal = "";
                            String stringImprime = "";
                            String valoresImpostoIva = "";
                            String valoresImposto = "";
                            String valoresIva = "";
                            String codigosImposto = "";
                            String descricoesImposto = "";
                            // Joins all taxes of the same line, one per text line
                            while (FuncoesDB.cs(cursor, "Identifica").equals(identifica)) {
                                // Each text field grows in parallel with the others. For a line
                                // with tax A (Imposto 1.5, ValorIVA 0.345) and tax B (0.2, 0.046),
                                // ValorImposto holds 1.5 and 0.2 formatted to decimais on two
                                // lines. ValorImpostoIva holds the sums, 1.845 and 0.246,
                                // formatted the same way.
                                codigosImposto = codigosImposto + FuncoesDB.cs(cursor, "CodigoImposto");
                                descricoesImposto = descricoesImposto + FuncoesDB.cs(cursor, "Descricao");
                                valoresImposto = valoresImposto + Funcoes.string_FDNum(FuncoesDB.cd(cursor, "Imposto"), decimais);
                                valoresIva = valoresIva + Funcoes.string_FDNum(FuncoesDB.cd(cursor, "ValorIVA"), decimais);
                                valoresImpostoIva = valoresImpostoIva + Funcoes.string_FDNum(FuncoesDB.cd(cursor, "Imposto") + FuncoesDB.cd(cursor, "ValorIVA"), decimais);
                                // StringImprime labels each amount with the tax description and
                                // StringImprimeTal labels it with the tax code; both show tax plus
                                // VAT, not the two parts.
                                stringImprime = stringImprime + "(" + FuncoesDB.cs(cursor, "Descricao") + " " + Funcoes.string_FDNum(FuncoesDB.cd(cursor, "Imposto") + FuncoesDB.cd(cursor, "ValorIVA"), decimais) + ")";
                                stringImprimeTal = stringImprimeTal + "(" + FuncoesDB.cs(cursor, "CodigoImposto") + " " + Funcoes.string_FDNum(FuncoesDB.cd(cursor, "Imposto") + FuncoesDB.cd(cursor, "ValorIVA"), decimais) + ")";
                                // The exemption note is added only when the row has an exemption
                                // code and no VAT table. It goes on an extra indented line under
                                // that tax, inside both printable strings.
                                if (!FuncoesDB.cs(cursor, "MotivoIseIVA").equals("") && FuncoesDB.cs(cursor, "TabIva").equals("")) {
                                    stringImprime = stringImprime + "\r\n  IVA: [" + FuncoesDB.cs(cursor, "Mencao") + "]";
                                    stringImprimeTal = stringImprimeTal + "\r\n  IVA: [" + FuncoesDB.cs(cursor, "Mencao") + "]";
                                }
                                // At the end of the cursor the inner loop stops; isAfterLast then
                                // ends the outer loop after the last group is inserted.
                                if (!cursor.moveToNext()) {
                                    break;
                                }
                                // A line break is added only when the next row belongs to the same
                                // line, so the joined fields never end with a trailing break.
                                if (FuncoesDB.cs(cursor, "Identifica").equals(identifica)) {
                                    codigosImposto = codigosImposto + "\r\n";
                                    descricoesImposto = descricoesImposto + "\r\n";
                                    valoresImposto = valoresImposto + "\r\n";
                                    valoresIva = valoresIva + "\r\n";
                                    valoresImpostoIva = valoresImpostoIva + "\r\n";
                                    stringImprime = stringImprime + "\r\n";
                                    stringImprimeTal = stringImprimeTal + "\r\n";
                                }
                            }
                            // One ContentValues row per group, keyed by the document and its
                            // Identifica; the joined fields keep the same order of taxes in every
                            // column.
                            ContentValues values = new ContentValues();
                            values.put("Tipo", tipo);
                            values.put("Numero", numero);
                            values.put("Ano", ano);
                            values.put("Identifica", identifica);
                            values.put("CodigoImposto", codigosImposto);
                            values.put("DescricaoImposto", descricoesImposto);
                            values.put("ValorImposto", valoresImposto);
                            values.put("ValorIVA", valoresIva);
                            values.put("ValorImpostoIva", valoresImpostoIva);
                            values.put("StringImprime", stringImprime);
                            values.put("StringImprimeTal", stringImprimeTal);
                            empresa.Insert("ImpDocImpostosMovProduto", values);
                            if (cursor.isAfterLast()) {
                                break;
                            }
                        }
                    }
                    cursor.close();
                }
                // If the database is already closed, the method returns without calling close
                // again.
                if (!empresa.Database().isOpen()) {
                    return "";
                }
                empresa.close();
                return "";
            } catch (Exception e) {
                String message = e.getMessage();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (!empresa.Database().isOpen()) {
                    return message;
                }
                empresa.close();
                return message;
            }
        } catch (Throwable th) {
            if (empresa.Database().isOpen()) {
                empresa.close();
            }
            throw th;
        }
    }
    /**
     * Replaces the shared image database wrapper; no old wrapper is closed here.
     */
    public static void initDBImg(Context context, String nome) {
        dbImg = new DB_ImageBase(context, nome);
    }
    /**
     * A null dbImg, or a wrapper whose Database() call throws, ends up in the catch and reads as
     * not open.
     */
    public static boolean dbImg_IsOpen() {
        try {
            return dbImg.Database().isOpen();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Replaces the shared inventory database wrapper in the same way as initDBImg.
     */
    public static void initDBInv(Context context, String nome) {
        dbInv = new DB_InventarioBase(context, nome);
    }
    /**
     * Reports false both before initDBInv runs and when reaching the database throws.
     */
    public static boolean dbInv_IsOpen() {
        try {
            return dbInv.Database().isOpen();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Replaces the shared company database wrapper.
     */
    public static void initDBEmp(Context context, String nome) {
        dbEmp = new DB_EmpresaBase(context, nome);
    }
    /**
     * Reports false both before initDBEmp runs and when reaching the database throws.
     */
    public static boolean dbEmp_IsOpen() {
        try {
            return dbEmp.Database().isOpen();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Replaces the shared configuration database wrapper.
     */
    public static void initDBConfig(Context context, String nome) {
        dbConfig = new DB_ConfigBase(context, nome);
    }
    /**
     * Reports false both before initDBConfig runs and when reaching the database throws.
     */
    public static boolean dbConfig_IsOpen() {
        try {
            return dbConfig.Database().isOpen();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Builds the scheduled VAT change message from config_Config.DataAltIva, so
     * LoadConfiguraEmpresa must have loaded config_Config for the date to be meaningful.
     */
    public static String getMsgIvaAlteracoes() {
        return "Existem alterações agendadas de Tabelas de IVA para o dia " + Funcoes.string_gData(config_Config.DataAltIva) + ".\nNão é possivel efetuar lançamentos com esta data ou posteriores.\nTerá que descarregar os dados e efectuar nova importação dos dados após a sua alteração no servidor.";
    }
    /**
     * Loads the company configuration into the static fields and returns true once the Config
     * table has been read. It returns false when the name is blank, when no table named config
     * exists (the name is compared in lower case), or when an exception occurs; in that last case
     * the message is kept in errorstrLoadConfiguraEmpresa.
     */
    public static boolean LoadConfiguraEmpresa(Context context) {
        Cursor cursor = null;
        boolean carregou = false;
        if (DB_EmpresaName != null && DB_EmpresaName.trim().length() != 0) {
            DB_Empresa empresa = new DB_Empresa(context, DB_EmpresaName);
            try {
                empresa.open();
                // Checks that the table exists before reading it, so an unprepared company
                // database gives false instead of an exception.
                cursor = empresa.Database().rawQuery("Select count(*) as contagem from sqlite_master where lower(name)=?", new String[]{"config"});
                if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("contagem")) == 0) {
                    cursor.close();
                    empresa.close();
                    return false;
                }
                cursor.close();
                // Only the row the cursor is positioned on is read; the fields below take their
                // values from that single Config row.
                cursor = empresa.GetTabela("Config", null, null);
                if (cursor.getCount() != 0) {
                    NomeEmpresa = cursor.getString(cursor.getColumnIndex("NomeEmpresa"));
                    VendedorNome = cursor.getString(cursor.getColumnIndex("VendedorNome"));
                    Config_Armazem = cursor.getString(cursor.getColumnIndex("Armazem"));
                    Config_Desconto1 = cursor.getString(cursor.getColumnIndex("Desconto1"));
                    Config_Desconto2 = cursor.getString(cursor.getColumnIndex("Desconto2"));
                    Config_Desconto3 = cursor.getString(cursor.getColumnIndex("Desconto3"));
                    Config_Preco = cursor.getString(cursor.getColumnIndex("Preco"));
                    Config_TabDescontosMandaDataVazia = cursor.getString(cursor.getColumnIndex("TabDescontosMandaDataVazia"));
                    Config_TipoDesconto = cursor.getString(cursor.getColumnIndex("TipoDesconto"));
                    Config_TipoPreco = cursor.getString(cursor.getColumnIndex("TipoPreco"));
                    Config_Fornecedor_CodigoECN = cursor.getString(cursor.getColumnIndex("Fornecedor_CodigoECN"));
                    Config_Fornecedor_Contribuinte = cursor.getString(cursor.getColumnIndex("Fornecedor_Contribuinte"));
                    Config_AlteraPrecos = cursor.getString(cursor.getColumnIndex("AlteraPrecos"));
                    Config_AlteraDescontos = cursor.getString(cursor.getColumnIndex("AlteraDescontos"));
                    Config_TipoREC = cursor.getString(cursor.getColumnIndex("TipoRec"));
                    Config_UltNumeroRec = cursor.getString(cursor.getColumnIndex("UltNumeroRec"));
                    Config_MovimentaClientesBloqueados = cursor.getString(cursor.getColumnIndex("MovimentaClientesBloqueados"));
                    Config_EliminaRecibos = cursor.getString(cursor.getColumnIndex("EliminaRecibos"));
                    Config_AlteraNumerosRecibos = cursor.getString(cursor.getColumnIndex("AlteraNumerosRecibos"));
                    // The fields in this block depend on one another's success: if a read fails,
                    // for example a missing DecimaisGeral column, the later decimals and all five
                    // CTab loaders are skipped. The earlier fields keep their new values and the
                    // method still returns true.
                    try {
                        // Config_TipoENC is built from Vendedor as it stands now, so Vendedor must
                        // be set before this load for the order type to match the seller.
                        Config_TipoENC = "ENCOMOV" + Vendedor;
                        Config_DecimaisGeral = cursor.getInt(cursor.getColumnIndex("DecimaisGeral"));
                        Config_DecimaisQuantidade = cursor.getInt(cursor.getColumnIndex("DecimaisQuantidade"));
                        Config_DecimaisPreco = cursor.getInt(cursor.getColumnIndex("DecimaisPreco"));
                        config_Config.LoadDB(context);
                        config_ParamGeral.LoadDB(context);
                        // The user configuration is loaded for the Utilizador stored in the Config
                        // row, and its open document code is trimmed so later comparisons ignore
                        // padding.
                        config_UtilConfGeral.LoadDB(context, cursor.getString(cursor.getColumnIndex("Utilizador")));
                        config_UtilConfGeral.DocAberto = config_UtilConfGeral.DocAberto.trim();
                        config_Actualiza.LoadDB(context);
                        // The warehouse record is loaded from the Armazem column of the same row,
                        // which also filled Config_Armazem above.
                        config_Armazem.LoadDB(context, cursor.getString(cursor.getColumnIndex("Armazem")));
                    } catch (Exception e) {
                    }
                    // The header lines are read in order and trimmed; the first one that fails
                    // stops the block and leaves the later header fields with their previous
                    // values.
                    try {
                        EmpresaCab1 = cursor.getString(cursor.getColumnIndex("EmpresaCab1")).trim();
                        EmpresaCab2 = cursor.getString(cursor.getColumnIndex("EmpresaCab2")).trim();
                        EmpresaCab3 = cursor.getString(cursor.getColumnIndex("EmpresaCab3")).trim();
                        EmpresaCab4 = cursor.getString(cursor.getColumnIndex("EmpresaCab4")).trim();
                        EmpresaCab5 = cursor.getString(cursor.getColumnIndex("EmpresaCab5")).trim();
                        EmpresaCab6 = cursor.getString(cursor.getColumnIndex("EmpresaCab6")).trim();
                        EmpresaCab7 = cursor.getString(cursor.getColumnIndex("EmpresaCab7")).trim();
                    } catch (Exception e) {
                    }
                    // Optional columns are read in separate try blocks so that a database without
                    // them still loads; each failure leaves only that block's fields unchanged.
                    try {
                        Config_TipoREC1 = cursor.getString(cursor.getColumnIndex("TipoRec1")).trim();
                        Config_UltNumeroRec1 = cursor.getString(cursor.getColumnIndex("UltNumeroRec1")).trim();
                    } catch (Exception e) {
                    }
                    try {
                        Config_VerExistenciasInventario = cursor.getInt(cursor.getColumnIndex("VerExistenciasInv"));
                    } catch (Exception e) {
                    }
                    try {
                        Config_ContribuinteEmpresa = cursor.getString(cursor.getColumnIndex("ContribuinteEmpresa"));
                        Config_QRCode_AnoIniValidaSeries = cursor.getString(cursor.getColumnIndex("QRCode_AnoIniValidaSeries"));
                        Config_QRCode_AnoIniQRCode = cursor.getString(cursor.getColumnIndex("QRCode_AnoIniQRCode"));
                    } catch (Exception e) {
                    }
                } else {
                    // With an empty Config table, the main fields go back to their declared
                    // defaults. The decimals, receipt, header and QR code fields keep whatever a
                    // previous load set.
                    NomeEmpresa = "";
                    VendedorNome = "";
                    Config_Armazem = "";
                    Config_Desconto1 = "";
                    Config_Desconto2 = "";
                    Config_Desconto3 = "";
                    Config_Preco = "";
                    Config_TabDescontosMandaDataVazia = "";
                    Config_TipoDesconto = "";
                    Config_TipoPreco = "";
                    Config_Fornecedor_CodigoECN = "";
                    Config_Fornecedor_Contribuinte = "";
                    Config_AlteraDescontos = "0";
                    Config_AlteraPrecos = "0";
                    Config_MovimentaClientesBloqueados = "N";
                }
                cursor.close();
                empresa.close();
                carregou = true;
            } catch (Exception e) {
                errorstrLoadConfiguraEmpresa = e.getMessage();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // The extra null check avoids a second exception while cleaning up when opening
                // the database itself failed.
                if (empresa.Database() != null && empresa.Database().isOpen()) {
                    empresa.close();
                }
            }
            return carregou;
        }
        return false;
    }
    /**
     * Rounds a value with the decimals and rounding mode stored on a client ("C", in any case) or
     * supplier record. It first rounds to 4 decimals with mode 1. It then re-rounds with the
     * column pair that tipoArredondamento picks (see TipoArredondamento), capped at
     * Config_DecimaisGeral. When no record matches codigo, the 4-decimal value is returned.
     */
    public static double Arredonda_Valores(Context context, String tipoEntidade, String codigo, double valorOriginal, int tipoArredondamento) {
        int decimais;
        double valor = Funcoes.Arredonda(valorOriginal, 4, 1);
        String tabela;
        // Any entity type other than "C" reads the supplier table, including an empty or unknown
        // type.
        if (tipoEntidade.toUpperCase().equals("C")) {
            tabela = "clientes";
        } else {
            tabela = "fornece";
        }
        DB_Empresa empresa = new DB_Empresa(context, DB_EmpresaName);
        empresa.open();
        // The code is bound as a parameter; only the table name, which is always one of the two
        // fixed names above, is put into the SQL text.
        Cursor cursor = empresa.Database().rawQuery(("Select decvalor,arrevalor,decdesc,arredesc,deciva,arreiva,decmerlin,arremerlin,decdesclin,arredesclin,decivalin,arreivalin,decmergeral,arremergeral,decdescgeral,arredescgeral,decivageral,arreivageral,dectotalgeral,arretotalgeral from " + tabela) + " where codigo= ?", new String[]{codigo});
        if (cursor.moveToNext()) {
            int arredondamento = 0;
            if (tipoArredondamento == 1) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecValor"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreValor"));
            } else if (tipoArredondamento == 2) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecDesc"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreDesc"));
            } else if (tipoArredondamento == 3) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecIva"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreIva"));
            } else if (tipoArredondamento == 4) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecMerLin"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreMerLin"));
            } else if (tipoArredondamento == 5) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecDescLin"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreDescLin"));
            } else if (tipoArredondamento == 6) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecIvaLin"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreIvaLin"));
            } else if (tipoArredondamento == 7) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecMerGeral"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreMerGeral"));
            } else if (tipoArredondamento == 8) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecDescGeral"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreDescGeral"));
            } else if (tipoArredondamento == 9) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecIvaGeral"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreIvaGeral"));
            } else if (tipoArredondamento == 10) {
                decimais = cursor.getInt(cursor.getColumnIndex("DecTotalGeral"));
                arredondamento = cursor.getInt(cursor.getColumnIndex("ArreTotalGeral"));
            } else {
                decimais = 0;
            }
            // Example: DecMerLin 3 with Config_DecimaisGeral 2 rounds to 2 decimals, while
            // DecMerLin 1 rounds to 1.
            valor = Funcoes.Arredonda(valor, decimais > Config_DecimaisGeral ? Config_DecimaisGeral : decimais, arredondamento);
        }
        cursor.close();
        empresa.close();
        return valor;
    }
    /**
     * Checks for the file directly instead of opening it, so the answer comes without touching the
     * database.
     */
    public static boolean ImportouInventario(Context context) {
        return new File("//data/data/" + context.getPackageName() + "/databases/" + DB_EmpresaNameInv).exists();
    }
    /**
     * Removes a short code prefix from an exception message. "exp_" is always removed, and so is a
     * four-character prefix that starts with "e" and has "_" as its fourth character. For example
     * "e01_Sem ligação" becomes "Sem ligação", while "erro" is returned as it is.
     */
    public static String FiltraMsgExcep(String mensagem) {
        if (mensagem.startsWith("exp_")) {
            return mensagem.substring(4);
        }
        if (!mensagem.startsWith("e") || !mensagem.substring(3, 4).equals("_")) {
            return mensagem;
        }
        return mensagem.substring(4);
    }
    /**
     * Picks a device identifier in order of preference. It tries the telephony device id first,
     * then the Wi-Fi MAC without colons, then the wlan0 interface address, and finally the
     * Settings.Secure android_id. The result is "" when none of them gives a value.
     */
    public static String getDeviceID_SoUsarNoDB_DeviceID(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        String deviceId = "";
        // Once the telephony call is refused, the MAC address fallbacks are skipped and only
        // android_id can still supply a value.
        boolean semPermissao = false;
        try {
            deviceId = telephonyManager.getDeviceId();
            if (deviceId == null) {
                deviceId = "";
            }
        } catch (SecurityException e) {
            semPermissao = true;
        }
        // Without phone permission the MAC address fallbacks are skipped
        if (!semPermissao) {
            try {
                if (deviceId.trim().length() == 0) {
                    String wifiMacAddress = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
                    if (wifiMacAddress == null) {
                        wifiMacAddress = "";
                    }
                    deviceId = wifiMacAddress.replace(":", "");
                }
                // When the Wi-Fi MAC equals the same value getMacAddr6 returns as its own default
                // (with colons removed), the address is read from the wlan0 interface instead.
                if (deviceId.equals("020000000000")) {
                    deviceId = getMacAddr6().replace(":", "");
                }
            } catch (SecurityException e) {
            }
        }
        try {
            if (deviceId.trim().length() != 0) {
                return deviceId;
            }
            // android_id is used only when every earlier source left the id blank; a null result
            // becomes "".
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            return androidId != null ? androidId : "";
        } catch (SecurityException e) {
            return deviceId;
        }
    }
    /**
     * Returns the wlan0 hardware address as uppercase hex pairs joined by colons. Bytes {0x1A,
     * 0xFF, ...} give "1A:FF:..." because %02X prints a negative byte as its unsigned value. A
     * missing hardware address gives "". When no wlan0 interface exists or the lookup throws, the
     * fixed default is returned.
     */
    public static String getMacAddr6() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The interface name is matched without regard to case, and the first match ends
                // the search.
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null) {
                        return "";
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        sb.append(String.format("%02X:", Byte.valueOf(b)));
                    }
                    // Removes the colon after the last pair; the guard covers a zero-length
                    // address, which then returns "".
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
        }
        return "02:00:00:00:00:00";
    }
    /**
     * Marks deleted documents and refreshes the list, the same as the overload with atualiza set
     * to true.
     */
    public static void PoeEliminadosAVermelho(int linha, ListViewManager listViewManager, String colunaEstado, String colunaTexto) {
        PoeEliminadosAVermelho0(linha, listViewManager, colunaEstado, colunaTexto, true);
    }
    /**
     * Lets the caller choose through atualiza whether each change refreshes the list; passing
     * false is useful when many rows change and the list is redrawn later.
     */
    public static void PoeEliminadosAVermelho(int linha, ListViewManager listViewManager, String colunaEstado, String colunaTexto, boolean atualiza) {
        PoeEliminadosAVermelho0(linha, listViewManager, colunaEstado, colunaTexto, atualiza);
    }
    /**
     * A negative linha scans every row and marks only those whose status column is "A". A row
     * number of 0 or more marks that row without checking its status. Marking sets the row text
     * colour and replaces the text column with "Doc. ELIMINADO".
     */
    private static void PoeEliminadosAVermelho0(int linha, ListViewManager listViewManager, String colunaEstado, String colunaTexto, boolean atualiza) {
        if (linha < 0) {
            for (int i = 0; i < listViewManager._getRecordCount(); i++) {
                if (listViewManager._getStringColumnValue(i, colunaEstado).equals("A")) {
                    listViewManager._setItemForeColor(-65536, i);
                    listViewManager._setColumnValue(i, colunaTexto, "Doc. ELIMINADO", atualiza);
                }
            }
            return;
        }
        listViewManager._setItemForeColor(-65536, linha);
        listViewManager._setColumnValue(linha, colunaTexto, "Doc. ELIMINADO", atualiza);
    }
    /**
     * Decides whether the client may use the product, using the ProdutosCliente rules. It returns
     * false when the product is listed by code for the client, or when it falls in a listed group,
     * family or subfamily. It returns true when no rule applies and also when a query throws
     * SQLException.
     */
    public static boolean MovimentaProdutoCliente(DB_Empresa empresa, String cliente, String produto) {
        try {
            boolean movimenta = true;
            StringBuilder sb = new StringBuilder();
            ArrayList<String> args = new ArrayList<>();
            // Rows with an empty Produto are category rules and are sorted before any row naming
            // the product itself.
            Cursor cursor = empresa.Database().rawQuery("Select Distinct Produto,Grupo,Familia,SubFamilia from ProdutosCliente Where Cliente=? and (Produto=? or Produto='') order by Produto,Grupo,Familia,SubFamilia", new String[]{cliente, produto});
            if (cursor != null) {
                while (true) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    String produtoCliente = cursor.getString(cursor.getColumnIndex("Produto"));
                    String grupo = cursor.getString(cursor.getColumnIndex("Grupo"));
                    String familia = cursor.getString(cursor.getColumnIndex("Familia"));
                    String subFamilia = cursor.getString(cursor.getColumnIndex("SubFamilia"));
                    // Each category rule becomes one select that keeps the product only if the
                    // first three characters of its Grupo, Familia and SubFamilia match the
                    // non-blank parts of the rule. For example the rule ('', 'ABC', '', '')
                    // matches a product in group ABC123. A rule with all three parts blank matches
                    // the product whenever it exists.
                    if (!produtoCliente.equals(produto)) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(" Select Codigo from Produtos where Codigo=? ");
                        // Arguments are appended in the same order as the placeholders, across all
                        // unioned selects, so the flat list lines up with the final SQL.
                        args.add(produto);
                        if (grupo.trim().length() > 0) {
                            sb2.append(" and substr(Grupo,1,3)=? ");
                            args.add(grupo);
                        }
                        if (familia.trim().length() > 0) {
                            sb2.append(" and substr(Familia,1,3)=? ");
                            args.add(familia);
                        }
                        if (subFamilia.trim().length() > 0) {
                            sb2.append(" and substr(SubFamilia,1,3)=? ");
                            args.add(subFamilia);
                        }
                        if (sb.length() == 0) {
                            sb.append(sb2);
                        } else {
                            sb.append(" \nUNION\n ");
                            sb.append(sb2);
                        }
                    } else {
                        // A rule naming this exact product settles the answer as false; the
                        // category selects gathered so far are dropped and no second query runs.
                        sb = new StringBuilder();
                        args.clear();
                        movimenta = false;
                        break;
                    }
                }
                cursor.close();
            }
            if (sb.length() > 0) {
                // The union returns rows only if some category rule covers the product; any row
                // makes the result false, and no rows make it true.
                Cursor cursor2 = empresa.Database().rawQuery(sb.toString(), args.toArray(new String[0]));
                if (cursor2 != null) {
                    boolean resultado = false;
                    if (!cursor2.moveToFirst()) {
                        resultado = movimenta;
                    }
                    cursor2.close();
                    return resultado;
                }
            }
            return movimenta;
        } catch (SQLException e) {
            return true;
        }
    }
    /**
     * Opens the company database named in DB_EmpresaName, checks the rule, and closes it again if
     * it is still open; the caller must not hold another connection it expects to stay untouched.
     */
    public static boolean MovimentaProdutoCliente(Context context, String cliente, String produto) {
        DB_Empresa empresa = new DB_Empresa(context, DB_EmpresaName);
        empresa.open();
        boolean movimenta = MovimentaProdutoCliente(empresa, cliente, produto);
        if (!empresa.Database().isOpen()) {
            return movimenta;
        }
        empresa.close();
        return movimenta;
    }
    /**
     * Time limit in milliseconds that goes with the Zonerich_Done flag below.
     */
    public static int Zonerich_Done_Timeout_ms = 7000;
    public static boolean Zonerich_Done = false;
    public static String String_Teste_QRCode = "A:123456789*B:999999990*C:PT*D:FT*E:N*F:20191231*G:FT AB2019/0035*H:CSDF7T5H-0035*I1:PT*I2:12000.00*I3:15000.00*I4:900.00*I5:50000.00*I6:6500.00*I7:80000.00*I8:18400.00*J1:PT-AC*J2:10000.00*J3:25000.56*J4:1000.02*J5:75000.00*J6:6750.00*J7:100000.00*J8:18000.00*K1:PT-MA*K2:5000.00*K3:12500.00*K4:625.00*K5:25000.00*K6:3000.00*K7:40000.00*K8:8800.00*L:100.00*M:25.00*N:64000.02*O:513600.58*P:100.00*Q:kLp0*R:9999*S:TB;PT00000000000000000000000;513500.58";
    /**
     * Returns the runtime permissions that are not yet granted, as an array that is empty when all
     * are granted. Before Android M (API 23) no runtime check applies, so it always returns an
     * empty array. It checks permissionsToCheck, plus WRITE_EXTERNAL_STORAGE below API 30 and the
     * three Bluetooth permissions above API 30. At exactly API 30 neither extra set is added.
     */
    public static String[] checkPermissions(Context context) {

        // Create a new ArrayList
        ArrayList<String> permissionsNotGranted = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);

        // Create a list of permissions
        ArrayList<String> permissions = new ArrayList<>();
        // The shared array is copied into a new list, so adding the version-specific permissions
        // never changes permissionsToCheck.
        for (int i = 0; i < permissionsToCheck.length; i++)
            permissions.add(permissionsToCheck[i]);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN );
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN   );
        }

        // Each permission is checked through ContextCompat and kept in list order, so the result
        // follows permissionsToCheck and then the added ones.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(
                        context, perm) != PackageManager.PERMISSION_GRANTED) {
                // Add it to the not granted permissions list
                permissionsNotGranted.add(perm);
            }
        }
        return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);
    }

    // All permissions which must be checked.
    public static String[] permissionsToCheck = new String[]{
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CAMERA
    };


}
