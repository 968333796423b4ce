/*
 * Checks the calculation and certification rules behind closing orders and receipts, on the
 * imported company data. It covers line and total rounding per client, product taxes, and IRS
 * withholding. It also covers the signature chained over each order's date, issue time, AT number,
 * gross total and previous signature, and the QR code text. Refusals are tested too: a series not
 * validated for the year, and cancelling an order from an earlier year. assinada verifies a stored
 * signature with RSASign and returns it, so the next order can be checked against it. quatro takes
 * the four signature characters that appear in the certification note and in the QR code.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that closing an order (frmEncomendasFechar) and a receipt (frmRecibosIns/End) rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegrasDocumentosTest {

    /**
     * Suffix of NotaCertificacao, which begins with the four characters quatro takes from the
     * signature.
     */
    private static final String NOTA = "-Processado por Programa Certificado nº 0365/ AT";

    @Test
    public void fechaDuasEncomendasSeguidas() {
        empresaImportada();
        // ano is the current year; data is today as digits only, the form the QR code's F field
        // uses.
        String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4), data = Funcoes.string_getCurrentDateAMD().replace("-", "");
        sql("Update Clientes Set ArreMerLin=2, ArreIvaLin=3, DecTotalGeral=1, ArreTotalGeral=3 Where Codigo='C002'");
        sql("Insert Into ProdutosImpostos (Produto, Codigo, ValorUnitario, ValorResulSujeitoIva) Values ('P003', 'ECO', 0.1, 1)");
        // Three units of P003 at 1.234 with 10% discount, added to C002's order before closing it.
        new EncomendasIO(app()).ActualizaEncomendaManual("C002", "P003", 3, 1.234, 10, 0, 0);
        assertTrue(encerraEncomenda("C002").isFinishing());
        // 3 x 1.234 rounded up (ArreMerLin 2), 10% off, 23% VAT of 3.34 rounded down (ArreIvaLin 3)
        assertEquals("3.71|0.37|0.76", valor("Select ValorIliq||'|'||TotalDesconto||'|'||ValorIva from MovEncLin"));
        // the product's tax: 0.10 a unit, subject to the line's VAT (0.069 rounded down)
        assertEquals("ECO|3.0|0.3|NOR|0.06", valor("Select CodigoImposto||'|'||Incidencia||'|'||Imposto||'|'||TabIVA||'|'||ValorIVA from ImpostosMovProduto"));
        // 4.01 - 0.37 + 0.82 = 4.46, to one decimal rounded down (DecTotalGeral 1, ArreTotalGeral 3)
        assertEquals("4.01|0.37|0.82|4.4", valor("Select Valor||'|'||Desconto||'|'||Iva||'|'||TotalDoc from MovEnc"));
        String hash1 = assinada("0000000001", "");
        // I7 is the taxable base, 3.34 + 0.30 = 3.64. I8 is the VAT, 0.76 + 0.06 = 0.82. O is the
        // 4.40 total. Q holds quatro of the signature.
        assertEquals("A:500000000*B:501000002*C:PT*D:NE*E:N*F:" + data + "*G:NE ENCOMOV01" + ano + "/0000000001*H:JJ4K7M2P-1"
                + "*I1:PT*I7:3.64*I8:0.82*N:0.82*O:4.40*Q:" + quatro(hash1) + "*R:0365", valor("Select QRCode from MovEnc"));

        // a service with IRS withholding, for a client without it: no withholding
        sql("Update Produtos Set Servico='1', TaxaIRS=25 Where Codigo='P001'");
        // Ten units at 1.2 give the 12.00 base (I3) and 0.72 VAT (I4) checked below.
        new EncomendasIO(app()).ActualizaEncomendaManual("C001", "P001", 10, 1.2, 0, 0, 0);
        assertTrue(encerraEncomenda("C001").isFinishing());
        assertEquals("0", valor("Select ValorIRS from MovEncLin Where Codigo='P001'"));
        // The second order's signature chains on the first's, so it is verified with hash1 as the
        // previous value.
        String hash2 = assinada("0000000002", hash1);
        assertEquals("A:500000000*B:501000001*C:PT*D:NE*E:N*F:" + data + "*G:NE ENCOMOV01" + ano + "/0000000002*H:JJ4K7M2P-2"
                + "*I1:PT*I3:12.00*I4:0.72*N:0.72*O:12.72*Q:" + quatro(hash2) + "*R:0365", valor("Select QRCode from MovEnc Where Numero='0000000002'"));
        // TipoMovHash keeps the last signature and number per type and year; the next order in the
        // series chains on these.
        assertEquals(hash2 + "|0000000002", valor("Select UltHash||'|'||UltNum from TipoMovHash Where Tipo='ENCOMOV01' and Ano=?", ano));
    }

    @Test
    public void recusaSerieNaoComunicadaEDatasForaDeOrdem() {
        empresaImportada();
        String hoje = Funcoes.string_getCurrentDateAMD(), ano = hoje.substring(0, 4);
        new EncomendasIO(app()).ActualizaEncomenda("C003", "P002", 1, null);
        // With the series' AT validation code emptied, closing is refused and no MovEnc row is
        // written.
        sql("Update TabTipoMovSeriesAT Set CodigoValidaAT='' Where Tipo='ENCOMOV01'");
        frmEncomendasFechar f = encerraEncomenda("C003");
        assertEquals("A série do documento ENCOMOV01 não se encontra comunicada/validada na AT para o ano " + ano
                + ".\nComunique a série no servidor e importe novamente os dados.", mensagemAlerta());
        assertFalse(f.isFinishing());
        assertEquals("0", valor("Select count(*) from MovEnc"));
        ok("Atenção!");

        // With the series back, a last order dated after today sets the date that closing proposes
        sql("Update TabTipoMovSeriesAT Set CodigoValidaAT='JJ4K7M2P' Where Tipo='ENCOMOV01'");
        // A last order dated -12-31 of this year is recorded for the series, so closing proposes
        // that date instead of today.
        sql("Insert Into TipoMovHash (Tipo, Ano, UltHash, UltData, UltNum) Values ('ENCOMOV01', ?, '', ?, '0000000000')", ano, ano + "-12-31");
        assertTrue(encerraEncomenda("C003").isFinishing());
        assertEquals(ano + "-12-31", valor("Select Data from MovEnc"));

        // An order of a year before ParamGeral.AnoCalculo can't be cancelled
        String antes = String.valueOf(Integer.parseInt(ano) - 1);
        // Moves the saved order into the previous year, below the year the cancel check compares
        // against.
        sql("Update MovEnc Set Data=?, Ano=?", antes + "-12-31", antes);
        frmEncomendas2Via v = abre(frmEncomendas2Via.class, frmEncomendas2Via.GetBaseIntent(app()));
        ListView lv = ((ListViewManager) v.findViewById(R.id.frmEncomendas_2via_lvwLista))._getListView();
        espera(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        shadowOf(lv).performItemClick(0);
        v.findViewById(R.id.frmEncomendas_2via_butEliminar).performClick();
        espera(() -> tituloAlerta().equals("Não é possível anular o documento"));
        assertEquals("O Ano da data não pode ser inferior a " + ano + "!", mensagemAlerta());
        // The refused cancel leaves the order in state N.
        assertEquals("N", valor("Select Estado from MovEnc"));
    }

    @Test
    public void reciboRecusadoSemSerieEDepoisAssinado() {
        empresaImportada();
        String hoje = Funcoes.getCurrentDateAMD(), ano = hoje.substring(0, 4);
        // R01's series is now registered for another year only, so it counts as not validated for
        // this one and saving is refused.
        sql("Update TabTipoMovSeriesAT Set Ano='1999' Where Tipo='R01'");
        frmRecibosIns ins = abre(frmRecibosIns.class, new Intent(app(), frmRecibosIns.class)
                .putExtra("cli_cod", "C001").putExtra("cli_desc", "Mercearia Central"));
        ListView lv = ins.findViewById(R.id.lvwrecibosinsdoc);
        espera(() -> lv.getAdapter() != null);
        shadowOf(ins).clickMenuItem(1);
        shadowOf(ins).clickMenuItem(2);
        frmRecibosEnd end = seguinte(ins, frmRecibosEnd.class);
        shadowOf(end).clickMenuItem(1);
        assertEquals("A série do documento R01 não se encontra comunicada/validada na AT para o ano " + ano
                + ".\nComunique a série no servidor e importe novamente os dados.", mensagemAlerta());
        assertFalse(end.isFinishing());

        ok("Atenção:");
        // With the series back in this year, saving the same frmRecibosEnd again succeeds.
        sql("Update TabTipoMovSeriesAT Set Ano=? Where Tipo='R01'", ano);
        shadowOf(end).clickMenuItem(1);
        volta(ins, end);
        String[] r = valor("Select Data||'|'||DataSys||'|'||NumDocAT||'|'||printf('%.2f', Valor)||'|'||Hash||'|'||NotaCertificacao"
                + "||'|'||ATCUD||'|'||QRCode from Recibos").split("\\|");
        assertEquals("RG R01" + ano + "/00000001|250.00|RR8T5W2X-1", r[2] + "|" + r[3] + "|" + r[6]);
        // A receipt's signed text has no previous signature after the last ';': date, issue time
        // with 'T', AT number and value.
        assertTrue(new RSASign(app()).VerifySignature(r[0] + ";" + r[1].replace(' ', 'T') + ";" + r[2] + ";" + r[3] + ";", r[4]));
        assertEquals(quatro(r[4]) + NOTA, r[5]);
        assertEquals("A:500000000*B:501000001*C:PT*D:RG*E:N*F:" + hoje.replace("-", "") + "*G:RG R01" + ano + "/00000001*H:RR8T5W2X-1"
                + "*I1:0*N:0.00*O:250.00*Q:" + quatro(r[4]) + "*R:0365", r[7]);
    }

    /** Checks the order's signature (date; time of issue; AT number; gross total; previous signature) and note; its signature. */
    private static String assinada(String numero, String anterior) {
        String[] d = valor("Select Data||'|'||DataSys||'|'||NumDocAT||'|'||printf('%.2f', TotalDoc+ValorIRS)||'|'||Hash||'|'||NotaCertificacao"
                + " from MovEnc Where Numero=?", numero).split("\\|");
        // DataSys is stored with a space, and the signed text puts a 'T' between date and time.
        assertTrue(new RSASign(app()).VerifySignature(d[0] + ";" + d[1].replace(' ', 'T') + ";" + d[2] + ";" + d[3] + ";" + anterior, d[4]));
        assertEquals(quatro(d[4]) + NOTA, d[5]);
        return d[4];
    }

    private static String quatro(String hash) {
        // Characters 0, 10, 20 and 30 of the signature; it must be at least 31 characters long.
        return "" + hash.charAt(0) + hash.charAt(10) + hash.charAt(20) + hash.charAt(30);
    }
}
