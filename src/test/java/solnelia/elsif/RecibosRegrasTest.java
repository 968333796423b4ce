/*
 * Drives the receipt screens under Robolectric on the imported company data, checking the totals
 * shown on screen and then the rows written to Recibos, RecibosLin, MovCliente and Config. Each
 * test opens frmRecibosIns for one client, through recibo or directly with the same extras, and
 * waits for its document list before it touches anything. It assigns amounts through menus, row
 * buttons or frmRecibosEdit, then goes through encerra to frmRecibosEnd, where menu item 1 saves.
 * The total helper calls idle before each read so that label updates still pending are seen.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Receipts as frmRecibos opens them: C001's (open invoice FT A 00000015, 250.00) amounts assigned, closed and saved; C002's credit note netted. */
@RunWith(RobolectricTestRunner.class)
public class RecibosRegrasTest {

    @Test
    public void atribuiEditaEEncerraRecibo() {
        // Adds a second open invoice of 50 for C001 beside the seeded 250, so automatic assignment
        // has two documents to spread an amount over.
        empresaImportada();
        String hoje = Funcoes.getCurrentDateAMD();
        sql("Insert Into MovCliente (Cliente, Codigo, Tipo, Numero, Ano, Data, DataVenc, TotalDoc, SaldoDoc, Afecta) "
                + "Values ('C001', 'C001', 'FT A', '00000016', ?, ?, ?, 50, 50, 'D+')", hoje.substring(0, 4), hoje, hoje);
        frmRecibosIns ins = recibo();
        Valor auto = ins.findViewById(R.id.evalRecInsAtribAuto);
        // Clicked with no amount entered: only a toast comes back, and nothing is assigned.
        ins.findViewById(R.id.butRecInsAtribAuto).performClick();
        assertEquals("Não indicou valor a atribuir!", ShadowToast.getTextOfLatestToast());
        // 280 covers the 250 document in full and takes the remaining 30 from the 50 one, which
        // gives the 280.00 total and the 250.00 and 30.00 row values checked below.
        auto.setValor(280);
        ins.findViewById(R.id.butRecInsAtribAuto).performClick();
        assertEquals("280.00", total(ins));
        ListView lv = ins.findViewById(R.id.lvwrecibosinsdoc);
        shadowOf(lv).populateItems();
        assertTrue(textos(lv).toString(), textos(lv).containsAll(java.util.Arrays.asList("250.00", "30.00")));
        // A second automatic assignment on top of existing values asks for confirmation first,
        // then replaces the old values instead of adding to them: the total becomes 30.00, not
        // 310.00.
        auto.setValor(30);
        ins.findViewById(R.id.butRecInsAtribAuto).performClick();
        ok("Já Existem Valores Atribuidos!");
        assertEquals("30.00", total(ins));

        // Row 0 is the 250 document. Its pay button toggles it: the first click clears the row
        // (total 0.00), and the second assigns the document's whole balance (total 250.00).
        View linha = lv.getChildAt(0);
        linha.findViewById(R.id.lvwrecibosins_butpag).performClick();
        idle();
        assertEquals("0.00", total(ins));
        linha.findViewById(R.id.lvwrecibosins_butpag).performClick();
        idle();
        assertEquals("250.00", total(ins));

        linha.findViewById(R.id.lvwrecibosins_butalt).performClick();
        idle();
        frmRecibosEdit edit = seguinte(ins, frmRecibosEdit.class);
        assertEquals("C001 - Mercearia Central", ((TextView) edit.findViewById(R.id.lblRecEditCliente)).getText().toString());
        Valor v = edit.findViewById(R.id.evalRecEditValor);
        // One cent over the 250.00 balance is refused with an alert. After the alert is dismissed,
        // 80 is accepted and replaces the 250 on that row.
        v.setValor(250.01);
        edit.findViewById(R.id.butRecEditAlterar).performClick();
        assertEquals("O valor atribuido não pode ser superior ao saldo do documento!", mensagemAlerta());
        ok("Atenção:");
        v.setValor(80);
        edit.findViewById(R.id.butRecEditAlterar).performClick();
        volta(ins, edit);
        assertEquals("80.00", total(ins));

        // The end screen shows the 80.00 total and proposes 00000001, since no receipt exists yet
        // in the series.
        frmRecibosEnd end = encerra(ins);
        assertEquals("80.00", ((TextView) end.findViewById(R.id.lblRecEndTotProc)).getText().toString());
        assertEquals("00000001", ((TextView) end.findViewById(R.id.txtRecEndNumRec)).getText().toString());
        ((Esel) end.findViewById(R.id.eselRecEndPagaComo)).setSelection(1);
        escreve(end, R.id.txtRecEndObs, "Pago ao balcão");
        idle();
        end.onBackPressed(); // back to frmRecibosIns and "Encerrar" again: the choices stay
        volta(ins, end);
        end = encerra(ins);
        // Menu item 1 saves the receipt and finishes frmRecibosIns with RESULT_OK.
        shadowOf(end).clickMenuItem(1);
        volta(ins, end);
        assertTrue(ins.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ins).getResultCode());
        assertEquals("C001|R01|00000001|80.0|N|Pago ao balcão|RR8T5W2X-1|" + hoje,
                valor("Select Cliente||'|'||Tipo||'|'||Numero||'|'||Valor||'|'||PagaComo||'|'||Observacoes||'|'||ATCUD||'|'||Data from Recibos"));
        assertEquals("FT |00000015|80.0", valor("Select DocTipo||'|'||DocNum||'|'||DocValor from RecibosLin"));
        // The receipt lowers the invoice balance: 250 - 80 = 170.00.
        assertEquals("170.00", valor("Select printf('%.2f', SaldoDoc) from MovCliente Where Numero='00000015'"));
        // Saving also moves the series' last number and date in Config, and the next receipt is
        // checked against them.
        assertEquals("00000001|" + hoje, valor("Select UltNumeroRec||'|'||UltDataRec from Config"));
    }

    @Test
    public void recusaReciboComDataAnteriorAoUltimoDaSerie() {
        empresaImportada();
        String hoje = Funcoes.getCurrentDateAMD();
        // Builds a last-receipt date later than today within the same year. On most days it is
        // that year's -12-31. On -12-31 itself, the time " 23:59" is appended so the string still
        // sorts after today's date.
        String ult = hoje.endsWith("-12-31") ? hoje + " 23:59" : hoje.substring(0, 4) + "-12-31";
        sql("Update Config Set UltDataRec=?", ult);

        frmRecibosIns ins = recibo();
        // Menu item 1 assigns every open document, here the single 250 invoice.
        shadowOf(ins).clickMenuItem(1);
        assertEquals("250.00", total(ins));
        frmRecibosEnd end = encerra(ins);
        shadowOf(end).clickMenuItem(1);
        volta(ins, end);
        // Saving is refused because of the later date in Config: no receipt row is written, and
        // the invoice balance stays whole.
        assertEquals("Já fez recibos com datas posteriores a data de hoje(" + ult + ")!\nNão pode continuar!", mensagemAlerta());
        assertFalse(ins.isFinishing());
        assertEquals("0", valor("Select count(*) from Recibos"));
        assertEquals("250.00", valor("Select printf('%.2f', SaldoDoc) from MovCliente Where Numero='00000015'"));
    }

    /** C002's two open invoices and credit note (seed), all assigned: the credit nets against the first invoice. */
    @Test
    public void notaDeCreditoAbateNaPrimeiraFactura() {
        // C002's seed has two open invoices and a credit note. Assigning all of them gives 100.5 +
        // 60 = 160.50, with the credit already deducted.
        empresaImportada();
        frmRecibosIns ins = abre(frmRecibosIns.class, new Intent(app(), frmRecibosIns.class)
                .putExtra("cli_cod", "C002").putExtra("cli_desc", "Café Avenida"));
        espera(() -> ((ListView) ins.findViewById(R.id.lvwrecibosinsdoc)).getAdapter() != null);
        shadowOf(ins).clickMenuItem(1); // "Atribuir Todos"
        assertEquals("160.50", total(ins));
        frmRecibosEnd end = encerra(ins);
        shadowOf(end).clickMenuItem(1);
        volta(ins, end);
        assertTrue(ins.isFinishing());
        // Expected lines, in NumRegisto order: 20.0 of invoice 00000021 paid by credit note
        // 00000004, the remaining 100.5 of the same invoice, then 60.0 of 00000026. DocTipo keeps
        // its trailing space.
        assertEquals("FT |00000021|20.0|NC |00000004,FT |00000021|100.5||,FT |00000026|60.0||", valor("Select group_concat(DocTipo||'|'||DocNum||'|'||DocValor||'|'||CreditoTipo||'|'||CreditoNum) "
                + "from (Select * from RecibosLin Order by NumRegisto)"));
        // Every C002 document, the credit note included, ends with a zero balance.
        assertEquals("0.00", valor("Select printf('%.2f', sum(SaldoDoc)) from MovCliente Where Cliente='C002'"));
    }

    /** frmRecibosIns with the extras frmRecibos puts, once its documents are listed. */
    private static frmRecibosIns recibo() {
        Intent it = new Intent(app(), frmRecibosIns.class);
        it.putExtra("cli_cod", "C001");
        it.putExtra("cli_desc", "Mercearia Central");
        frmRecibosIns ins = abre(frmRecibosIns.class, it);
        ListView lv = ins.findViewById(R.id.lvwrecibosinsdoc);
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        assertTrue(textos(lv).toString(), textos(lv).containsAll(java.util.Arrays.asList("FT A", "00000015", "250.00")));
        return ins;
    }

    /** "Encerrar Recibo", then receipt type R01 as the list offers it. */
    private static frmRecibosEnd encerra(frmRecibosIns ins) {
        // Menu item 2 is "Encerrar Recibo", which starts frmRecibosEnd.
        shadowOf(ins).clickMenuItem(2);
        frmRecibosEnd end = seguinte(ins, frmRecibosEnd.class);
        assertEquals("R01", ((Esel) end.findViewById(R.id.eselRecEndTipoRec)).GetChave());
        return end;
    }

    /**
     * Reads the label that holds the sum currently assigned on frmRecibosIns.
     */
    private static String total(Activity a) {
        idle();
        return ((TextView) a.findViewById(R.id.lblRecInsTotProc)).getText().toString();
    }
}
