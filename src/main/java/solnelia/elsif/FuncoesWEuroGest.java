/*
 * Document rules for orders (MovEnc/MovEncLin) and receipts: rounding by the client's settings, line
 * taxes, saving open order lines, signature (hash) and certification note, AT document number, ATCUD,
 * QR code text, and the series, date and transport-document checks.
 * A DB_Empresa handed in is never closed here.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stateless helpers: every method reads shared settings from MainMod statics (config_ParamGeral,
 * config_Config and the Config_* values), so those must be loaded first; methods that take a
 * Context open and close their own DB_Empresa.
 */
public class FuncoesWEuroGest {

    /**
     * Appears both in the certification note of GeraNotaCert and in field R of the QR code text.
     */
    private static final String CERTIFICADO = "0365";

    // ---------------------------------------------------------------- Arredondamentos

    /** Rounds like MainMod.Arredonda_Valores, with the decimals and mode of the client in memory. */
    public static double ArredondaValores_Cli(CTabClientes cli, double valor, int tipo) {
        // Always brought to 4 decimals first, so a null client or an unknown tipo still gets a
        // defined value.
        double v = Funcoes.Arredonda(valor, 4, 1);
        if (cli == null)
            return v;
        // A tipo outside 1..10 leaves both at 0, which rounds to 0 decimals with mode 0.
        int dec = 0, arre = 0;
        switch (tipo) {
            case 1: dec = cli.DecValor; arre = cli.ArreValor; break;
            case 2: dec = cli.DecDesc; arre = cli.ArreDesc; break;
            case 3: dec = cli.DecIva; arre = cli.ArreIva; break;
            case 4: dec = cli.DecMerLin; arre = cli.ArreMerLin; break;
            case 5: dec = cli.DecDescLin; arre = cli.ArreDescLin; break;
            case 6: dec = cli.DecIvaLin; arre = cli.ArreIvaLin; break;
            case 7: dec = cli.DecMerGeral; arre = cli.ArreMerGeral; break;
            case 8: dec = cli.DecDescGeral; arre = cli.ArreDescGeral; break;
            case 9: dec = cli.DecIvaGeral; arre = cli.ArreIvaGeral; break;
            case 10: dec = cli.DecTotalGeral; arre = cli.ArreTotalGeral; break;
        }
        // The client's decimals are capped by the global setting: DecMerLin 4 with
        // Config_DecimaisGeral 2 rounds to 2 decimals.
        return Funcoes.Arredonda(v, Math.min(dec, MainMod.Config_DecimaisGeral), arre);
    }

    // ---------------------------------------------------------------- Linhas e impostos

    /** "S" when the code is one of the "diversos" products of ParamGeral, else "N". */
    public static String CheckProdutoDiversos(String codProduto) {
        if (codProduto == null)
            return "N";
        String c = codProduto.trim();
        String p1 = nz(MainMod.config_ParamGeral.ProdDiversos).trim(), p2 = nz(MainMod.config_ParamGeral.ProdDiversos2).trim();
        // The length check keeps a blank code from matching a blank ProdDiversos parameter.
        return (c.length() > 0 && (c.equalsIgnoreCase(p1) || c.equalsIgnoreCase(p2))) ? "S" : "N";
    }

    /** The product's taxes (ProdutosImpostos) that apply to the client ("§" list; empty = all), configuration only. */
    public static ArrayList<DocLinhaImposto> getImpostosProduto(DB_Empresa db, CTabProdutos prod, String impostosCliente, String cliFor) throws Exception {
        ArrayList<DocLinhaImposto> ret = new ArrayList<>();
        // A null product or one with a blank code has no taxes, so no query is run.
        if (prod == null || nz(prod.Codigo).trim().length() == 0)
            return ret;
        ArrayList<String> par = new ArrayList<>();
        par.add(prod.Codigo);
        String filtro = "";
        // Each non-blank "§" entry adds one bound parameter: "IEC§ECO" gives
        // "(ProdutosImpostos.Codigo=? or ProdutosImpostos.Codigo=?)" after the product parameter;
        // a list with only blank entries adds no filter.
        for (String imp : nz(impostosCliente).split("\u00a7")) {
            if (imp.trim().length() > 0) {
                filtro += (filtro.length() > 0 ? " or " : "") + "ProdutosImpostos.Codigo=?";
                par.add(imp);
            }
        }
        // Ordering by NumRegisto keeps the taxes in the order they were configured, which is also
        // the order they are saved in.
        Cursor c = db.Database().rawQuery("Select ProdutosImpostos.* from ProdutosImpostos Where ProdutosImpostos.Produto=? "
                + (filtro.length() > 0 ? "and (" + filtro + ") " : "") + "Order By ProdutosImpostos.NumRegisto", par.toArray(new String[0]));
        while (c.moveToNext()) {
            DocLinhaImposto i = new DocLinhaImposto();
            i.CodigoImposto = nz(c.getString(c.getColumnIndex("Codigo")));
            // num yields 0 for a column the table lacks, so a company database with fewer columns
            // still loads.
            i.cfg_ValorUnitario = num(c, "ValorUnitario");
            i.cfg_Factor1 = num(c, "Factor1");
            i.cfg_Factor2 = num(c, "Factor2");
            i.cfg_Factor3 = num(c, "Factor3");
            i.cfg_Incid_Iliquido = (int) num(c, "Incid_Iliquido");
            i.cfg_Incid_Desconto = (int) num(c, "Incid_Desconto");
            i.cfg_ValorResulSujeitoIva = (int) num(c, "ValorResulSujeitoIva");
            i.cfg_CalculaPrecoZero = (int) num(c, "CalculaPrecoZero");
            i.cfg_ConvertePV1 = num(c, "ConvertePV1");
            i.cfg_ConvertePV2 = num(c, "ConvertePV2");
            i.cfg_ConvertePV3 = num(c, "ConvertePV3");
            i.cfg_ConvertePV4 = num(c, "ConvertePV4");
            // Handled apart because it is a string; a missing column gives "".
            int idx = c.getColumnIndex("MotivoIseIva");
            i.cfg_MotivoIseIva = idx < 0 ? "" : nz(c.getString(idx));
            i.cfg_ActUPC = num(c, "ActUPC") != 0;
            ret.add(i);
        }
        c.close();
        return ret;
    }

    /**
     * Works out each configured tax of a line: a percentage of the line's net value (Incid_Iliquido=1,
     * less the discount when Incid_Desconto=1) or an amount per unit, times the factors that are set.
     * A tax subject to VAT takes the line's VAT code and rate. Entries with no configuration (read back
     * from ImpostosMovProduto) keep their values.
     */
    public static ArrayList<DocLinhaImposto> calculaImpostosCli(ArrayList<DocLinhaImposto> imp, CTabClientes cli, double quant, double preco, double valorIliq, double descTotal, String ivaTab, double ivaTaxa) {
        if (imp == null)
            return new ArrayList<>();
        for (DocLinhaImposto i : imp) {
            // Entries with every configuration value at 0 were not loaded from ProdutosImpostos,
            // so their stored amounts are left as they are.
            if (i.cfg_ValorUnitario == 0 && i.cfg_Factor1 == 0 && i.cfg_Factor2 == 0 && i.cfg_Factor3 == 0 && i.cfg_Incid_Iliquido == 0
                    && i.cfg_ValorResulSujeitoIva == 0 && i.cfg_CalculaPrecoZero == 0)
                continue;
            i.ValorUnitario = i.cfg_ValorUnitario;
            i.Factor1 = i.cfg_Factor1;
            i.Factor2 = i.cfg_Factor2;
            i.Factor3 = i.cfg_Factor3;
            // Factors set to 0 are ignored rather than zeroing the tax: factors 2, 0 and 3 give f
            // = 6.
            double f = 1;
            for (double x : new double[]{i.Factor1, i.Factor2, i.Factor3})
                if (x != 0) f *= x;
            // At price 0 the tax is 0 unless CalculaPrecoZero asks for it anyway.
            if (preco == 0 && i.cfg_CalculaPrecoZero == 0) {
                i.Incidencia = 0;
                i.Imposto = 0;
            } else if (i.cfg_Incid_Iliquido == 1) {
                // Percentage case: net 100, discount 10 with Incid_Desconto=1, rate 5, f = 1 gives
                // Incidencia 90 and Imposto 4.5.
                i.Incidencia = valorIliq - (i.cfg_Incid_Desconto == 1 ? descTotal : 0);
                i.Imposto = i.Incidencia * i.ValorUnitario / 100 * f;
            } else {
                // Per-unit case: quantity 3, f = 2, ValorUnitario 0.5 gives Incidencia 6 and
                // Imposto 3.
                i.Incidencia = quant * f;
                i.Imposto = i.Incidencia * i.ValorUnitario;
            }
            // Rounded with the client's line-goods settings (tipo 4); the VAT on the tax below
            // uses the line VAT settings (tipo 6).
            i.Imposto = ArredondaValores_Cli(cli, i.Imposto, 4);
            // Only a tax subject to VAT carries the line's VAT code; the others are cleared so
            // that stale values from an earlier run don't stay.
            if (i.cfg_ValorResulSujeitoIva == 1) {
                i.IvaTab = nz(ivaTab);
                i.IvaTaxa = ivaTaxa;
                i.IvaVal = ArredondaValores_Cli(cli, i.Imposto * ivaTaxa / 100, 6);
            } else {
                i.IvaTab = "";
                i.IvaTaxa = 0;
                i.IvaVal = 0;
            }
        }
        return imp;
    }

    /** "" when the product may move in the line's unit (Produtos.Unidade, or OutUniCod when OutUnidades='1'), else the reason. */
    public static String CheckMovimentaSoUnidade(DB_Empresa db, String codProduto, String unidade, String tipoVC, double quant) {
        String msg;
        Cursor c = db.Database().rawQuery("Select Unidade, OutUnidades, OutUniCod from Produtos Where Codigo=?", new String[]{nz(codProduto)});
        if (!c.moveToFirst()) {
            msg = "O produto " + codProduto + " não existe.";
        } else {
            String u = nz(unidade).trim(), uni = nz(c.getString(0)).trim(), out = nz(c.getString(2)).trim();
            // The alternative unit counts only when OutUnidades is '1' and OutUniCod is not blank.
            boolean outra = "1".equals(nz(c.getString(1)).trim()) && out.length() > 0;
            // Units are compared trimmed and case-insensitively; the message lists the accepted
            // unit or units.
            msg = (u.equalsIgnoreCase(uni) || (outra && u.equalsIgnoreCase(out))) ? ""
                    : "O produto " + codProduto + " só pode ser movimentado na unidade " + uni + (outra ? " ou " + out : "") + ".";
        }
        c.close();
        return msg;
    }

    /** false when the line's VAT code would make the open document hold more than six VAT codes. */
    public static boolean Check6Ivas(DB_Empresa db, String tipo, String cliente, String ivaTab, String utilizadorActual) {
        HashSet<String> ivas = new HashSet<>();
        // The line's own code joins the set first, so a code already present on the open document
        // adds nothing, and a blank code counts as one.
        ivas.add(nz(ivaTab));
        // Open lines are written and read with config_Config.Utilizador (callers pass "E" here)
        Cursor c = db.Database().rawQuery("Select Distinct IfNull(IvaTabela,'') as Iva from MovEncLin Where Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Numero=''",
                new String[]{cliente, tipo, MainMod.config_Config.Utilizador});
        while (c.moveToNext())
            ivas.add(nz(c.getString(0)));
        c.close();
        // Six distinct codes on the open lines plus a new seventh gives 7 and false; reusing one
        // of the six keeps 6 and true.
        return ivas.size() <= 6;
    }

    /** Saves an open order line (MovEncLin, Numero='') and its taxes (ImpostosMovProduto); returns aj with NumRegisto and Identifica. */
    public static CMovProAjudas GravaLinhaMovLinEnc(DB_Empresa db, CTabTipoMov tipoMov, CTabProdutos prod, CMovProAjudas aj, boolean existe) throws Exception {
        // When editing a line whose aj has no Identifica, the stored one is reused so its saved
        // taxes can still be found by it.
        if (nz(aj.Identifica).length() == 0 && existe) {
            Cursor c = db.Database().rawQuery("Select Identifica from MovEncLin Where NumRegisto=?", new String[]{String.valueOf(aj.NumRegisto)});
            if (c.moveToFirst())
                aj.Identifica = nz(c.getString(0));
            c.close();
        }
        // A new line, or one with no stored Identifica, gets a fresh UUID that links it to its
        // ImpostosMovProduto rows.
        if (nz(aj.Identifica).length() == 0)
            aj.Identifica = UUID.randomUUID().toString();

        ContentValues cv = new ContentValues();
        // Copies each non-static field of CMovProAjudas into a column of the same name; NumRegisto
        // is left out because it is the row key.
        for (Field f : CMovProAjudas.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("NumRegisto"))
                continue;
            Object v = f.get(aj);
            // Null strings are written as ""; fields that are neither String, Double nor Integer
            // (such as the Impostos list) are not copied.
            if (f.getType() == String.class) cv.put(f.getName(), nz((String) v));
            else if (v instanceof Double) cv.put(f.getName(), (Double) v);
            else if (v instanceof Integer) cv.put(f.getName(), (Integer) v);
        }
        // These explicit values override any same-named field copied above and mark the row as an
        // open line of the current user.
        cv.put("Codigo", prod.Codigo);
        cv.put("QuantCubicagem", aj.QuantidadeCub);
        cv.put("QuantConvert", aj.Conversao);
        cv.put("Numero", "");
        cv.put("Ano", "");
        cv.put("IDEnc", "");
        cv.put("Utilizador", MainMod.config_Config.Utilizador);
        cv.put("Estado", "N");
        cv.put("Cambio", MainMod.config_ParamGeral.CambioDef);
        cv.put("ValCambio", 1.0);
        cv.put("DataSys", Funcoes.string_getCalendarDate(new GregorianCalendar(), "yyyy-MM-dd HH:mm:ss"));
        cv.put("UPCusto", prod.UltPrecoCusto);
        cv.put("PMC", prod.PrecoMedioCusto);
        cv.put("IvaTabCompra", prod.IvaTabCompra);
        cv.put("IvaTaxaCompra", prod.IvaTaxaCompra);
        // Removes the keys MovEncLin has no column for, so the insert or update doesn't fail on a
        // column the server's schema lacks.
        soColunas(db, "MovEncLin", cv);

        // Line and taxes are committed together; an exception skips setTransactionSuccessful, so
        // endTransaction rolls both back.
        db.Database().beginTransaction();
        try {
            int n = 0;
            // An edit whose row no longer exists updates 0 rows and falls through to an insert,
            // getting a new NumRegisto.
            if (existe)
                n = db.Database().update("MovEncLin", cv, "NumRegisto=?", new String[]{String.valueOf(aj.NumRegisto)});
            // After an update the old open taxes of the line are deleted, since all of them are
            // written again below.
            if (n == 0)
                aj.NumRegisto = (int) db.Database().insertOrThrow("MovEncLin", null, cv);
            else
                db.Database().delete("ImpostosMovProduto", "Identifica=? and Numero=''", new String[]{aj.Identifica});

            for (DocLinhaImposto i : aj.Impostos) {
                // Taxes with both tax and VAT at 0 are not stored.
                if (i.Imposto == 0 && i.IvaVal == 0)
                    continue;
                ContentValues ci = new ContentValues();
                ci.put("Tipo", aj.Tipo);
                ci.put("Numero", "");
                ci.put("Ano", "");
                ci.put("Identifica", aj.Identifica);
                ci.put("CodigoImposto", i.CodigoImposto);
                ci.put("Imposto", i.Imposto);
                ci.put("TabIVA", nz(i.IvaTab));
                ci.put("TaxaIVA", i.IvaTaxa);
                ci.put("ValorIVA", i.IvaVal);
                // The exemption reason is stored only when the tax carries no VAT code.
                ci.put("MotivoIseIVA", nz(i.IvaTab).length() == 0 ? nz(i.cfg_MotivoIseIva) : "");
                ci.put("Terceiro", aj.Terceiro);
                ci.put("CliFor", aj.CliFor);
                ci.put("Utilizador", MainMod.config_Config.Utilizador);
                ci.put("Incidencia", i.Incidencia);
                ci.put("ValorUnitario", i.ValorUnitario);
                ci.put("Factor1", i.Factor1);
                ci.put("Factor2", i.Factor2);
                ci.put("Factor3", i.Factor3);
                soColunas(db, "ImpostosMovProduto", ci);
                db.Database().insertOrThrow("ImpostosMovProduto", null, ci);
            }
            // Reached only when the line and every tax insert succeeded.
            db.Database().setTransactionSuccessful();
        } finally {
            db.Database().endTransaction();
        }
        return aj;
    }

    // ---------------------------------------------------------------- Certificação

    /**
     * Signs "data;data-horaTsistema;num. doc AT;total;hash anterior" (as the receipts do) when the type has
     * ControloHash=1, else "". The total is the document's gross total, before withholding.
     */
    public static String GeraHash(Context ctx, String tipoMovClassifica, String tipo, String numero, String data, GregorianCalendar dtSys, double totDoc, double totIRS, String ultHash) throws Exception {
        // Only the ControloHash flag is needed from the database, so it is closed before the
        // signing; a type not found counts as 0.
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        db.open();
        Cursor c = db.Database().rawQuery("Select IfNull(ControloHash,0) from TabTipoMov Where Codigo=?", new String[]{tipo});
        int controlo = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        db.close();
        // Types without hash control are not signed, and GeraNotaCert then returns "" for the
        // empty signature.
        if (controlo != 1)
            return "";

        String cls = nz(tipoMovClassifica).trim();
        // data must start with the year, as its first four characters form the series year; a
        // blank classification becomes "NE". The total adds totIRS back to totDoc, matching field
        // O of the QR code.
        String texto = data + ";" + Funcoes.string_getCalendarDate(dtSys, "yyyy-MM-dd'T'HH:mm:ss") + ";"
                + GetNumDocAT(cls.length() == 0 ? "NE" : cls, tipo, numero, data.substring(0, 4)) + ";"
                + Funcoes.FDNumHash(totDoc + totIRS, 2) + ";" + nz(ultHash);
        // Signing failures are rethrown with a readable message that keeps the original cause
        // text.
        try {
            return new RSASign(ctx).Sign(texto);
        } catch (Exception e) {
            throw new Exception("Falha ao gerar a assinatura do documento: " + e.getMessage());
        }
    }

    /** Characters 0, 10, 20 and 30 of the signature and the certification text, as on receipts; "" without a signature. */
    public static String GeraNotaCert(CTabTipoMov tipoMov, String hash, String p3, String p4) {
        // Without a signature there is no certification note.
        if (nz(hash).length() == 0)
            return "";
        return hash4(hash) + "-Processado por Programa Certificado nº " + CERTIFICADO + "/ AT";
    }

    /** AT document id: classification, space, series (type + year), "/", number. */
    public static String GetNumDocAT(String classif, String tipo, String numero, String ano) {
        // Classification "FT", type "FA", number "0015" give "FT FA", then the year, then "/0015";
        // the number keeps its zeros here, unlike in the ATCUD.
        return nz(classif).trim() + " " + nz(tipo).trim() + ano + "/" + nz(numero).trim();
    }

    /** Series validation code of the type and year + "-" + the number without leading zeros; "" when the series has no code. */
    public static String GetATCUD(DB_Empresa db, String tipo, String numero, String anoOuData) {
        try {
            String cod = "";
            // The year is the first four characters of anoOuData, so either a year or a date in
            // year-first form works.
            Cursor c = db.Database().rawQuery("Select IfNull(CodigoValidaAT,'') from TabTipoMovSeriesAT Where Tipo=? and Ano=?", new String[]{tipo, anoOuData.substring(0, 4)});
            if (c.moveToFirst())
                cod = nz(c.getString(0)).trim();
            c.close();
            if (cod.length() == 0)
                return "";
            String num = nz(numero).trim();
            try {
                // Leading zeros are removed: "00015" gives "15"; a number that isn't numeric stays
                // as trimmed.
                num = String.valueOf(Long.parseLong(num));
            } catch (NumberFormatException e) {
            }
            return cod + "-" + num;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Makes and stores the QR code text of a closed order (MovEnc.QRCode) when it is missing, or always
     * when regenera is true. Years before Config_QRCode_AnoIniQRCode need none. false when it can't.
     */
    public static boolean QRCode_Check(Context ctx, String tipo, String numero, String ano, boolean regenera) {
        // Years are compared as strings, which orders correctly for four-digit years.
        if (MainMod.Config_QRCode_AnoIniQRCode != null && ano.compareTo(MainMod.Config_QRCode_AnoIniQRCode.trim()) < 0)
            return true;
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        try {
            db.open();
            String[] chave = new String[]{tipo, numero, ano};
            Cursor c = db.Database().rawQuery("Select * from MovEnc Where Tipo=? and Numero=? and Ano=?", chave);
            if (!c.moveToFirst()) {
                c.close();
                return false;
            }
            // An existing QR code is kept unless a rebuild is asked for.
            if (cs(c, "QRCode").trim().length() > 0 && !regenera) {
                c.close();
                return true;
            }
            // The classification comes from the order, then from its type, then defaults to "NE",
            // as in GeraHash.
            String d = cs(c, "TipoMovClassifica").trim();
            if (d.length() == 0) {
                Cursor t = db.Database().rawQuery("Select IfNull(TipoMovClassifica,'') from TabTipoMov Where Codigo=?", new String[]{tipo});
                if (t.moveToFirst())
                    d = nz(t.getString(0)).trim();
                t.close();
            }
            if (d.length() == 0)
                d = "NE";
            // A stored AT number is preferred; otherwise it is built from the classification and
            // the key.
            String numDocAT = cs(c, "NumDocAT").trim();
            if (numDocAT.length() == 0)
                numDocAT = GetNumDocAT(d, tipo, numero, ano);

            // VAT per region (I = PT, J = PT-AC, K = PT-MA): 2 exempt base, 3/4 reduced, 5/6 intermediate, 7/8 normal; L not subject
            double[][] g = new double[3][9];
            String[] regiao = new String[3];
            double naoSujeito = 0;
            for (int n = 1; n <= 6; n++) {
                // Up to six VAT slots per order; slots without a VAT code are skipped.
                String tab = cs(c, "TabIva" + n).trim();
                if (tab.length() == 0)
                    continue;
                // The taxable base of a slot is its value less its discount.
                double base = FuncoesDB.cd(c, "Valor" + n) - FuncoesDB.cd(c, "Desconto" + n);
                double iva = FuncoesDB.cd(c, "ValIva" + n);
                String reg = "PT", code = "", type = "";
                Cursor t = db.Database().rawQuery("Select Saft_TaxCountryRegion, Saft_TaxCode, Saft_TaxType from TabIva Where Codigo=?", new String[]{tab});
                if (t.moveToFirst()) {
                    if (nz(t.getString(0)).trim().length() > 0)
                        reg = t.getString(0).trim().toUpperCase();
                    code = nz(t.getString(1)).trim().toUpperCase();
                    type = nz(t.getString(2)).trim().toUpperCase();
                }
                t.close();
                // Not-subject slots go only into field L and into no regional group.
                if (type.equals("NS")) {
                    naoSujeito += base;
                    continue;
                }
                // Without a SAF-T code a zero rate is read as exempt and any other rate as normal.
                if (code.length() == 0)
                    code = FuncoesDB.cd(c, "TaxIva" + n) == 0 ? "ISE" : "NOR";
                // Any region other than PT-AC or PT-MA is grouped under I, and I1 shows the last
                // such region seen.
                int r = reg.equals("PT-AC") ? 1 : reg.equals("PT-MA") ? 2 : 0;
                // Any code other than ISE, RED or INT falls into the normal group; e.g. base 100
                // with VAT 5, code RED in PT-MA adds 100 to K3 and 5 to K4.
                int k = code.equals("ISE") ? 2 : code.equals("RED") ? 3 : code.equals("INT") ? 5 : 7;
                regiao[r] = reg;
                g[r][k] += base;
                // Exempt bases have no VAT field, so tax is added only for the reduced,
                // intermediate and normal groups.
                if (k > 2)
                    g[r][k + 1] += iva;
            }
            String ivas = "";
            for (int r = 0; r < 3; r++) {
                if (regiao[r] == null)
                    continue;
                // Each region writes its country field first, then only its non-zero fields in
                // order 2 to 8.
                String l = "IJK".substring(r, r + 1);
                ivas += "*" + l + "1:" + regiao[r];
                for (int k = 2; k <= 8; k++)
                    if (g[r][k] != 0)
                        ivas += "*" + l + k + ":" + Funcoes.FDNumHash(g[r][k], 2);
            }
            // An order with no regional VAT group still carries field I1, set to 0.
            if (ivas.length() == 0)
                ivas = "*I1:0";
            // Field L is added only when there is a not-subject base.
            if (naoSujeito != 0)
                ivas += "*L:" + Funcoes.FDNumHash(naoSujeito, 2);

            // Total O is the gross total, TotalDoc plus the withholding, which is also shown on
            // its own in field P.
            double irs = FuncoesDB.cd(c, "ValorIRS");
            // Only Estado "A" is passed on; every other state is written as "N".
            String qr = TextoQRCode(cs(c, "Contribuinte"), cs(c, "Pais"), d, cs(c, "Estado").trim().equals("A") ? "A" : "N",
                    cs(c, "Data"), numDocAT, cs(c, "ATCUD"), ivas, FuncoesDB.cd(c, "Iva"),
                    FuncoesDB.cd(c, "TotalDoc") + irs, irs, cs(c, "Hash"));
            c.close();
            // The text is stored on the order itself, so later calls find it and return early
            // unless regenera is set.
            db.Database().execSQL("Update MovEnc Set QRCode=? Where Tipo=? and Numero=? and Ano=?", new Object[]{qr, tipo, numero, ano});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit path, including the early returns.
            db.close();
        }
    }

    /** QR code text of a receipt (no VAT); "" for years before Config_QRCode_AnoIniQRCode or on any error. */
    public static String QRCode_Create_Recibos_(Context ctx, String numDocAT, String numero, String atcud, String data, double total, String hash, String nifCliente, String paisCliente) {
        try {
            // Receipts follow the same start year rule as orders but return "" instead of true.
            if (MainMod.Config_QRCode_AnoIniQRCode != null && data.substring(0, 4).compareTo(MainMod.Config_QRCode_AnoIniQRCode.trim()) < 0)
                return "";
            String d = nz(numDocAT).trim();
            // The document type is the text before the first space of the AT number: "RC R" plus
            // year "/7" gives "RC".
            if (d.indexOf(' ') > 0)
                d = d.substring(0, d.indexOf(' '));
            // Receipts carry no VAT: I1 is 0, N is 0 and, with no withholding, P is left out.
            return TextoQRCode(nifCliente, paisCliente, d, "N", data, numDocAT, atcud, "*I1:0", 0, total, 0, hash);
        } catch (Exception e) {
            return "";
        }
    }

    /** Fields A to R of the AT QR code; ivas holds the I/J/K/L fields, each with a leading "*". */
    private static String TextoQRCode(String nif, String pais, String tipoDoc, String estado, String data, String numDocAT,
                                      String atcud, String ivas, double totIva, double total, double irs, String hash) {
        // The company's tax number comes from Config_ContribuinteEmpresa, else from ParamGeral,
        // and only its digits are kept.
        String a = nz(MainMod.Config_ContribuinteEmpresa).trim();
        if (a.length() == 0)
            a = nz(MainMod.config_ParamGeral.ContribuinteEmpresa);
        // Spaces are removed from the customer's number; a blank one is replaced by a fixed
        // default.
        String b = nz(nif).replace(" ", "");
        String p = nz(pais).trim().toUpperCase();
        // Fields are joined in letter order with "*" between them; F turns "yyyy-MM-dd" into
        // "yyyyMMdd", and H becomes "0" when there is no ATCUD.
        return "A:" + a.replaceAll("[^0-9]", "")
                + "*B:" + (b.length() == 0 ? "999999990" : b)
                + "*C:" + (p.matches("[A-Z]{2}") ? p : "PT")
                + "*D:" + tipoDoc
                + "*E:" + estado
                + "*F:" + nz(data).replace("-", "")
                + "*G:" + nz(numDocAT).trim()
                + "*H:" + (nz(atcud).trim().length() == 0 ? "0" : atcud.trim())
                + ivas
                + "*N:" + Funcoes.FDNumHash(totIva, 2)
                + "*O:" + Funcoes.FDNumHash(total, 2)
                + (irs != 0 ? "*P:" + Funcoes.FDNumHash(irs, 2) : "")
                + "*Q:" + (nz(hash).length() == 0 ? "0" : hash4(hash))
                + "*R:" + CERTIFICADO;
    }

    // ---------------------------------------------------------------- Validações

    /** false (with the reason) when the type's series of that year has no AT validation code, from Config_QRCode_AnoIniValidaSeries on. */
    public static FuncoesWEuroGest_Val_Msg_RET ValidaSeriesTabTipoMov(Context ctx, String tipo, String dataAMD, boolean flag) {
        FuncoesWEuroGest_Val_Msg_RET ret = new FuncoesWEuroGest_Val_Msg_RET();
        String ano = dataAMD.substring(0, 4);
        String ini = nz(MainMod.Config_QRCode_AnoIniValidaSeries).trim();
        // With no start year set, every series passes.
        if (ini.length() == 0 || ano.compareTo(ini) < 0) {
            ret.blnRet = true;
            return ret;
        }
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        try {
            db.open();
            Cursor c = db.Database().rawQuery("Select IfNull(CodigoValidaAT,'') from TabTipoMovSeriesAT Where Tipo=? and Ano=?", new String[]{tipo, ano});
            // A missing series row and a blank validation code both fail.
            ret.blnRet = c.moveToFirst() && nz(c.getString(0)).trim().length() > 0;
            c.close();
            if (!ret.blnRet)
                ret.Msg = "A série do documento " + tipo + " não se encontra comunicada/validada na AT para o ano " + ano
                        + ".\nComunique a série no servidor e importe novamente os dados.";
        } catch (Exception e) {
            ret.blnRet = false;
            ret.Msg = "Erro ao validar a série do documento " + tipo + ": " + e.getMessage();
        } finally {
            db.close();
        }
        return ret;
    }

    /** boolResult false, with the last date in strResult, when an order of the type was already issued after dataAMD. */
    public static RetDiversos VerificaUltimaDataEncomenda(Context ctx, String dataAMD, String tipoEnc) {
        RetDiversos ret = new RetDiversos();
        ret.boolResult = true;
        ret.strResult = dataAMD;
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        try {
            db.open();
            // Max ignores nulls, so with no hash record and no order the result is empty and the
            // date passes.
            Cursor c = db.Database().rawQuery("Select Max(D) from (Select Max(UltData) as D from TipoMovHash Where Tipo=? Union All Select Max(Data) from MovEnc Where Tipo=?)",
                    new String[]{tipoEnc, tipoEnc});
            String ult = c.moveToFirst() ? nz(c.getString(0)).trim() : "";
            c.close();
            // Dates are compared as strings, which needs both in the same year-first form.
            if (ult.length() > 0 && dataAMD.compareTo(ult) < 0) {
                ret.boolResult = false;
                ret.strResult = ult;
                ret.retMsg = "Existem encomendas com data posterior à data actual (" + ult + "). Será utilizada essa data.";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    /** false when the date's year is before ParamGeral.AnoCalculo. */
    public static RetDiversos VerDatas(String dataAMD) {
        RetDiversos ret = new RetDiversos();
        ret.boolResult = true;
        String anoCalculo = nz(MainMod.config_ParamGeral.AnoCalculo).trim();
        // A null or short date and a blank AnoCalculo both pass the check.
        if (nz(dataAMD).length() >= 4 && anoCalculo.length() > 0 && dataAMD.substring(0, 4).compareTo(anoCalculo) < 0) {
            ret.boolResult = false;
            ret.retMsg = "O Ano da data não pode ser inferior a " + anoCalculo + "!";
        }
        return ret;
    }

    /** Transport documents (SAF-T movement of goods types). */
    public static boolean IsDocTransporte(String tipoMovClassifica) {
        // Compared trimmed and case-insensitively, so " gt" counts.
        String t = nz(tipoMovClassifica).trim().toUpperCase();
        return t.equals("GR") || t.equals("GT") || t.equals("GA") || t.equals("GC") || t.equals("GD");
    }

    // ---------------------------------------------------------------- Auxiliares

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String cs(Cursor c, String col) {
        return nz(FuncoesDB.cs(c, col));
    }

    private static double num(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        // A column the table lacks reads as 0 instead of throwing.
        return i < 0 ? 0 : c.getDouble(i);
    }

    private static String hash4(String hash) {
        // Takes one character at each of positions 0, 10, 20 and 30.
        return Funcoes.cSubString(hash, 0, 1, true) + Funcoes.cSubString(hash, 10, 1, true)
                + Funcoes.cSubString(hash, 20, 1, true) + Funcoes.cSubString(hash, 30, 1, true);
    }

    /** Drops the keys the table has no column for (the company DB comes from the server). */
    private static void soColunas(DB_Empresa db, String tabela, ContentValues cv) {
        // Limit 0 returns no rows but still gives the column names; both calls here pass fixed
        // table names.
        Cursor c = db.Database().rawQuery("Select * from " + tabela + " Limit 0", null);
        HashSet<String> cols = new HashSet<>();
        for (String n : c.getColumnNames())
            cols.add(n.toLowerCase());
        c.close();
        // Iterates over a copy of the keys so that removing entries from cv doesn't disturb the
        // loop.
        for (String k : new ArrayList<>(cv.keySet()))
            if (!cols.contains(k.toLowerCase()))
                cv.remove(k);
    }
}
