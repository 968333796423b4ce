/*
 * Checks Funcoes-based rules through the code that uses them, under the pt-PT locale. It covers
 * the overdue-document warning and visit registration in frmEncomendas, rounding in
 * MainMod.Arredonda_Valores, the next number offered by frmEncomendasFechar, and loading a client
 * with CTabClientes. Each test starts from an imported company and adjusts rows with SQL first.
 * dia builds dates relative to today, so the expected values follow the clock.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Funcoes rules that the jobs rest on, through the screens and classes that use them (a pt-PT device). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rPT")
public class FuncoesTest {

    /**
     * For example, dia(0, "yyyy-MM-dd") gives today in ISO form, and dias shifts the date by that
     * many days.
     */
    private static String dia(int dias, String padrao) {
        return LocalDate.now().plusDays(dias).format(DateTimeFormatter.ofPattern(padrao));
    }

    @Test
    public void avisaDocumentosVencidosERegistaVisita() {
        frmMenu m = empresaImportada();
        // C001: an open invoice due 10 days ago; overdue once due date + DocVencDiasControlo days is past
        sql("Update Clientes Set DocVencRecebeAviso=1, DocVencDiasControlo=9 Where Codigo='C001'");
        // A balance with three decimals checks that the warning rounds it half-up, to 1 234,57.
        sql("Update MovCliente Set SaldoDoc=1234.565 Where Cliente='C001' and SaldoDoc>0");
        m.findViewById(R.id.mnu_butEncomenda).performClick();
        frmEncomendas enc = seguinte(m, frmEncomendas.class);
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        escolheCliente(enc, "M", "Mercearia Central");
        assertEquals("Atenção", tituloAlerta());
        // pt-PT groups thousands with a no-break space (U+00A0) and uses a comma for decimals.
        assertEquals("Cliente com 1 documento(s) vencido(s) no valor de 1\u00a0234,57 €", mensagemAlerta());
        ok("Atenção");

        // With 10 control days, a document due 10 days ago reaches its limit today, which is not
        // yet past, so no warning appears and the label stays empty.
        sql("Update Clientes Set DocVencDiasControlo=10 Where Codigo='C001'");
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        escolheCliente(enc, "M", "Mercearia Central");
        assertEquals("", ((TextView) enc.findViewById(R.id.encomendasprodutoslblDocsVenc)).getText().toString());

        shadowOf(enc).clickMenuItem(0); // Registar Visita: shown as dd/MM/yyyy, stored as yyyy-MM-dd
        assertTrue(mensagemAlerta(), mensagemAlerta().startsWith("Confirma o registo da visita em \n" + dia(0, "dd/MM/yyyy") + " às "));
        ok("Registo de Visita a Cliente");
        assertEquals(dia(0, "yyyy-MM-dd"), valor("Select Data from Visitas Where Cliente='C001'"));
    }

    @Test
    public void arredondaComAsCasasDoCliente() {
        empresaImportada();
        // C002 asks for 4 decimals, yet every result below has 2, the company's limit.
        sql("Update Clientes Set DecValor=4 Where Codigo='C002'");
        // TotaisEncomenda's rounding: 4 decimals half-up first, then the client's decimals (at most the company's 2)
        assertEquals(1.01, MainMod.Arredonda_Valores(app(), "C", "C002", 1.005, 1), 0);
        // A negative half rounds away from zero, so -2.675 gives -2.68.
        assertEquals(-2.68, MainMod.Arredonda_Valores(app(), "C", "C002", -2.675, 1), 0);
        // 1.00499 becomes 1.0050 at 4 decimals, half-up, and then 1.01.
        assertEquals(1.01, MainMod.Arredonda_Valores(app(), "C", "C002", 1.00499, 4), 0);
    }

    @Test
    public void fechoDaEncomendaPropoeONumeroSeguinteDaSerie() {
        empresaImportada();
        // With this year's last number at 0000000041, the screen proposes 0000000042, padded to
        // ten digits.
        sql("Insert into TipoMovHash (Tipo, Ano, UltHash, UltData, UltNum) Values ('ENCOMOV01', ?, '', ?, '0000000041')", dia(0, "yyyy"), dia(0, "yyyy-MM-dd"));
        frmEncomendasFechar f = abre(frmEncomendasFechar.class, frmEncomendasFechar.GetBaseIntent(app(), "C003",
                MainMod.Config_TipoENC, dia(0, "yyyy-MM-dd"), dia(0, "yyyy-MM-dd"), ""));
        assertEquals("0000000042", ((EditText) f.findViewById(R.id.fecenc_txtNumero)).getText().toString());
        assertEquals("C003 - Supermercado Sol", ((TextView) f.findViewById(R.id.fecenc_lblCliente)).getText().toString());
    }

    @Test
    public void carregaClienteDaBaseDaEmpresa() {
        empresaImportada();
        // A null Email must load as an empty string, and the control days as 15.
        sql("Update Clientes Set Email=Null, DocVencDiasControlo=15 Where Codigo='C002'");
        CTabClientes c = new CTabClientes();
        assertTrue(c.LoadDB(app(), "C002"));
        assertEquals("Café Avenida", c.Descricao);
        assertEquals("", c.Email);
        assertEquals(5.0, c.Desconto1, 0);
        assertEquals(160.5, c.Saldo, 0);
        assertEquals(30, c.CondPag);
        assertEquals(15, c.DocVencDiasControlo);
        // An unknown client code makes LoadDB return false.
        assertFalse(new CTabClientes().LoadDB(app(), "X999"));
    }
}
