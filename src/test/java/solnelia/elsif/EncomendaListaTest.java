/*
 * Exercises the open-order list and the second-copy screen on a company with imported data. Orders
 * are seeded directly through EncomendasIO.ActualizaEncomenda. The test then drives
 * frmEncomendaLista, frmProdutosListaEditar, frmObsGeralLista and frmDatasEntrega through their
 * buttons and menus. Each result is checked with SQL on Movimentos, Observacoes, MovEnc and
 * MovEncLin. The helpers edita, observacaoNova, dataEntrega and elimina each open a child screen
 * from the one they are given and return to it, so one test can chain them.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Client C001's open order (frmEncomendaLista), its notes and delivery dates, and the closed orders annulled or deleted in frmEncomendas2Via. */
@RunWith(RobolectricTestRunner.class)
public class EncomendaListaTest {

    /**
     * The i-th product gets quantity i + 1, so "P001", "P003" gives P001 a quantity of 1 and P003
     * a quantity of 2. A later call sets an unsent line's quantity again rather than adding to it,
     * as linhaJaEnviadaFicaComoEstava shows with 2.0, not 3.0.
     */
    private static void encomenda(String cliente, String... produtos) {
        for (int i = 0; i < produtos.length; i++)
            new EncomendasIO(app()).ActualizaEncomenda(cliente, produtos[i], i + 1, null);
    }

    @Test
    public void maisMenosEUnidadeNasLinhas() {
        empresaImportada();
        encomenda("C001", "P001", "P003");
        ListView lv = listaEncomenda("C001").findViewById(R.id.listView1);
        // P003 starts at 2 and "mais" raises it to 3. After the two clicks on the unit column the
        // unit reads UN again.
        clicaNaLinha(lv, "P003", R.id.encomendalistacols_mais);
        clicaNaLinha(lv, "P003", R.id.encomendalistacols_unidades);
        clicaNaLinha(lv, "P003", R.id.encomendalistacols_unidades);
        assertEquals("3.0 UN", valor("Select Quantidade || ' ' || Unidade from Movimentos Where Produto='P003'"));
        // P001 is at 1, so "menos" takes it to zero. Answering "Quantidade Zero:" removes the line
        // and leaves only P003 in Movimentos.
        clicaNaLinha(lv, "P001", R.id.encomendalistacols_menos);
        ok("Quantidade Zero:");
        assertEquals("P003", valor("Select group_concat(Produto) from Movimentos"));
        // populateItems rebuilds the shadow ListView's rows, so the removed P001 row is no longer
        // among the texts.
        shadowOf(lv).populateItems();
        assertFalse(textos(lv).contains("P001"));
    }

    @Test
    public void linhaJaEnviadaFicaComoEstava() {
        empresaImportada();
        encomenda("C001", "P003");
        // A line already sent (EnviadoECN 'S') for the same product keeps its 5 units while the
        // unsent line is set to 2.
        sql("Insert into Movimentos (EnviadoECN, Cliente, Produto, Data, Quantidade) values ('S', 'C001', 'P003', '2026-01-05', 5)");
        encomenda("C001", "P001", "P003");
        // Ordering by EnviadoECN puts 'N' before 'S', which gives a fixed string to compare.
        assertEquals("N 2.0,S 5.0", valor("Select group_concat(EnviadoECN || ' ' || Quantidade) from (Select * from Movimentos Where Produto='P003' Order by EnviadoECN)"));
    }

    @Test
    public void observacaoGeralEDaLinha() {
        empresaImportada();
        encomenda("C001", "P001", "P003");
        frmEncomendaLista l = listaEncomenda("C001");
        // Menu item 0 opens the general-note list. The chosen note lands in Movimentos.ObsGeral,
        // and its Observacoes row has type G.
        shadowOf(l).clickMenuItem(0);
        observacaoNova(l, "Entregar de manhã");
        assertEquals("Entregar de manhã", valor("Select group_concat(distinct ObsGeral) from Movimentos"));
        assertEquals("G", valor("Select Tipo from Observacoes"));

        frmProdutosListaEditar ed = edita(l, "P001");
        // A note for one line is stored only in that product's Obs once butGravar saves it, and
        // its Observacoes row has type L.
        ed.findViewById(R.id.butObsLinha).performClick();
        observacaoNova(ed, "Frágil");
        assertEquals("Frágil", String.valueOf(((TextView) ed.findViewById(R.id.editObservacoes)).getText()));
        ed.findViewById(R.id.butGravar).performClick();
        idle();
        assertEquals("P001 Frágil", valor("Select group_concat(Produto || ' ' || Obs) from Movimentos Where Obs<>''"));
        assertEquals("L", valor("Select Tipo from Observacoes Where Obs='Frágil'"));
    }

    @Test
    public void datasDeEntregaDeUmaDeTodasEDasSemData() {
        empresaImportada();
        encomenda("C001", "P001", "P003", "P004");
        encomenda("C002", "P002");
        frmEncomendaLista l = listaEncomenda("C001");
        // The ProdSel option dates only the chosen line.
        dataEntrega(l, "P001", "2030-01-10", R.id.radioDatasEntrega_ProdSel);
        assertEquals("P001 2030-01-10", datas());
        // The ProdSemdata option fills only lines still without a date, so P003 and P004 get
        // 2030-02-20 while P001 keeps 2030-01-10.
        dataEntrega(l, "P003", "2030-02-20", R.id.radioDatasEntrega_ProdSemdata);
        assertEquals("P001 2030-01-10,P003 2030-02-20,P004 2030-02-20", datas());
        // The ProdTodos option overwrites every line of C001's order, yet C002's line stays
        // undated.
        dataEntrega(l, "P004", "2030-03-30", R.id.radioDatasEntrega_ProdTodos);
        assertEquals("P001 2030-03-30,P003 2030-03-30,P004 2030-03-30", datas());
        assertEquals("", valor("Select ifnull(DataEntrega, '') from Movimentos Where Cliente='C002'"));
    }

    @Test
    public void segundaViaAnulaComMotivoEElimina() {
        empresaImportada();
        encomenda("C001", "P001");
        encerraEncomenda("C001");
        encomenda("C002", "P003");
        encerraEncomenda("C002");
        // The numbers are joined in ascending order, and numeros[1] is the number that the later
        // deletion of C002's order must leave with no lines.
        String[] numeros = valor("Select group_concat(Numero) from (Select Numero from MovEnc Order by Numero)").split(",");

        frmEncomendas2Via via = abre(frmEncomendas2Via.class, frmEncomendas2Via.GetBaseIntent(app()));
        ListViewManager docs = via.findViewById(R.id.frmEncomendas_2via_lvwLista);
        ListView lv = docs._getListView();
        // Waits until both closed orders are listed before rows are clicked by client name.
        espera(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        shadowOf(lv).populateItems();
        shadowOf(lv).clickFirstItemContainingText("Mercearia Central");

        // With a reason given, Eliminar annuls the document (Estado A) instead of removing it, and
        // printing an annulled document is refused.
        elimina(via, "Cliente desistiu");
        espera(() -> docs._getStringColumnValue("Estado").equals("A"));
        assertEquals("A Cliente desistiu", valor("Select Estado || ' ' || Estado_Motivo from MovEnc Where Codigo='C001'"));
        via.findViewById(R.id.frmEncomendas_2via_butImprimir).performClick();
        assertEquals("Não pode imprimir documentos anulados!", mensagemAlerta());

        // With ControloHash set to 0 for ENCOMOV01, Eliminar with an empty reason deletes the
        // order outright, including its MovEncLin lines.
        sql("Update TabTipoMov Set ControloHash=0 Where Codigo='ENCOMOV01'");
        shadowOf(lv).populateItems();
        shadowOf(lv).clickFirstItemContainingText("Café Avenida");
        elimina(via, "");
        espera(() -> valor("Select count(*) from MovEnc Where Codigo='C002'").equals("0"));
        assertEquals("0", valor("Select count(*) from MovEncLin Where Numero=?", numeros[1]));
    }

    private static frmProdutosListaEditar edita(frmEncomendaLista l, String produto) {
        // The edit column on the product's row opens frmProdutosListaEditar.
        clicaNaLinha(l.findViewById(R.id.listView1), produto, R.id.encomendalistacols_editar);
        return seguinte(l, frmProdutosListaEditar.class);
    }

    /** frmObsGeralLista, opened by the caller: "Nova Observação" in frmObsGeralListaIns, then picked from the list. */
    private static void observacaoNova(Activity chamador, String texto) {
        frmObsGeralLista obs = seguinte(chamador, frmObsGeralLista.class);
        ListView lv = obs.findViewById(R.id.listView1);
        espera(() -> lv.getAdapter() != null);
        // Menu item 0 on the note list opens frmObsGeralListaIns.
        shadowOf(obs).clickMenuItem(0);
        frmObsGeralListaIns ins = seguinte(obs, frmObsGeralListaIns.class);
        escreve(ins, R.id.editObsGeralInsObservacao, texto);
        ins.findViewById(R.id.butObsGeralInsGravar).performClick();
        volta(obs, ins);
        shadowOf(lv).populateItems();
        // Exactly one row must show, so each test starts with an empty note list and the new note
        // is that row.
        assertEquals(1, lv.getChildCount());
        shadowOf(lv).clickFirstItemContainingText(texto);
        volta(chamador, obs);
    }

    /** The line's edit, "Datas de Entrega" with a date and one of the three choices. */
    private static void dataEntrega(frmEncomendaLista l, String produto, String data, int opcao) {
        frmProdutosListaEditar ed = edita(l, produto);
        // butDatasEntrega opens frmDatasEntrega. The date and the radio choice are then set
        // directly on its views before Aplicar.
        ed.findViewById(R.id.butDatasEntrega).performClick();
        frmDatasEntrega d = seguinte(ed, frmDatasEntrega.class);
        ((Edata) d.findViewById(R.id.edataDatasEntrega_Data)).setDataAMD(data);
        ((RadioButton) d.findViewById(opcao)).setChecked(true);
        d.findViewById(R.id.butDatasEntrega_Aplicar).performClick();
        volta(ed, d);
    }

    /**
     * Lists only dated lines, ordered by product, e.g. "P001 2030-01-10,P003 2030-02-20".
     */
    private static String datas() {
        return valor("Select group_concat(Produto || ' ' || DataEntrega) from (Select * from Movimentos Where DataEntrega is not null Order by Produto)");
    }

    /** "Eliminar" on the selected row; Dlg_AlertDelete answered with the reason. */
    private static void elimina(frmEncomendas2Via via, String motivo) {
        via.findViewById(R.id.frmEncomendas_2via_butEliminar).performClick();
        // The test waits for Dlg_AlertDelete to become the latest dialog before touching its
        // fields.
        espera(() -> ShadowDialog.getLatestDialog() instanceof Dlg_AlertDelete);
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty reason leaves the motivo field as the dialog opened it.
        if (!motivo.isEmpty())
            ((TextView) d.findViewById(R.id.dlgalertdelete_txtMotivoDel)).setText(motivo);
        d.findViewById(R.id.dlgalertdelete_butOk).performClick();
        idle();
    }
}
