/*
 * Records a competitor price in frmPrecosConcorrenciaIns, then deletes through its three lists:
 * history, competitors and observations. registo opens the editor with an order line for P001 and
 * client C001. elimina long-presses a row, picks the option from the dialog and confirms, then
 * checks that the list shrank by one and the screen set RESULT_OK. Each list is left with back,
 * volta hands its result to the editor, and table counts show what each delete removed.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Competitor prices, from the product line's editor: a price recorded, then the three lists with their deletes. */
@RunWith(RobolectricTestRunner.class)
public class ConcorrenciaTest {

    @Test
    public void gravaPrecoEEliminaNasListas() {
        empresaImportada();
        frmPrecosConcorrenciaIns ins = registo();
        ins.findViewById(R.id.butprecosconcorrencia_gravar).performClick();
        assertEquals("Não pode Gravar:", tituloAlerta());
        // With both fields missing, the message joins the two reasons with CR LF, competitor
        // first.
        assertEquals("Não indicou o Concorrente!\r\nNão indicou o Preço da Concorrência!", mensagemAlerta());
        ok("Não pode Gravar:");

        Esel conc = ins.findViewById(R.id.eselprecosconcorrencia_concorrente);
        // Picks the second entry of the competitor picker, which fills the competitor text; idle
        // lets the selection callback run first.
        conc.setSelection(1);
        idle();
        assertEquals("Hipermercado Norte", ((android.widget.EditText) ins.findViewById(R.id.editprecosconcorrencia_concorrente)).getText().toString());
        escreve(ins, R.id.editprecosconcorrencia_observacoes, "Folheto semanal");
        ((Valor) ins.findViewById(R.id.evalprecosconcorrencia_preco)).setValor(1.05);
        ins.findViewById(R.id.butprecosconcorrencia_gravar).performClick();
        assertTrue(ins.isFinishing());
        // The stored row holds the product, the picked competitor, the observation, the price,
        // EnviadoECN N and today's date in the form Funcoes.getCurrentDateAMD gives.
        assertEquals("P001|Hipermercado Norte|Folheto semanal|1.05|N|" + Funcoes.getCurrentDateAMD(),
                valor("Select Produto||'|'||Concorrente||'|'||Observa||'|'||Preco||'|'||EnviadoECN||'|'||Data from Concorrencia"));

        ins = registo();
        ins.findViewById(R.id.butprecosconcorrencia_hist).performClick();
        frmConcorrentesHist hist = seguinte(ins, frmConcorrentesHist.class);
        assertTrue(textos(lista(hist, R.id.listView1)).containsAll(java.util.Arrays.asList("P001", "Hipermercado Norte", "1.05", "Arroz agulha 1 kg")));
        elimina(hist, "Eliminar Registo", "Pergunta:");
        // Deleting from the history removes the only price just recorded.
        assertEquals("0", valor("Select count(*) from Concorrencia"));

        ins.findViewById(R.id.butprecosconcorrencia_concorrentes).performClick();
        frmConcorrentesLista concs = seguinte(ins, frmConcorrentesLista.class);
        lista(concs, R.id.listView1);
        elimina(concs, "Eliminar Concorrente", "Pergunta:");
        concs.onBackPressed();
        volta(ins, concs);
        // One competitor remains after one is deleted from the list.
        assertEquals("1", valor("Select count(*) from ConcorrenciaConc"));

        ins.findViewById(R.id.butprecosconcorrencia_obs).performClick();
        frmConcorrentesObsLista obs = seguinte(ins, frmConcorrentesObsLista.class);
        // The observation saved with the price is the list's only entry.
        assertEquals("[Folheto semanal]", textos(lista(obs, R.id.listView1)).toString());
        elimina(obs, "Eliminar Observação", "Pergunta");
        obs.onBackPressed();
        volta(ins, obs);
        assertEquals("0", valor("Select count(*) from ConcorrenciaObs"));
        // The observation picker still holds one entry after its only observation was deleted.
        assertEquals(1, ((Esel) ins.findViewById(R.id.eselprecosconcorrencia_observacoes)).getCount());
    }

    /** The screen as frmProdutosListaEditar opens it for an order line of P001. */
    private static frmPrecosConcorrenciaIns registo() {
        // The product code and description are what the editor and history show for this line.
        EncomendaLinha l = new EncomendaLinha();
        l.Produto = "P001";
        l.ProdutoDescricao = "Arroz agulha 1 kg";
        Intent it = new Intent(app(), frmPrecosConcorrenciaIns.class);
        it.putExtra("encomendalinha", l);
        it.putExtra("cliente", cliente("C001"));
        return abre(frmPrecosConcorrenciaIns.class, it);
    }

    /** A long press on the list's first row, the option in the dialog that replaces the menu, and the confirmation. */
    private static void elimina(Activity a, String opcao, String pergunta) {
        ListView lv = a.findViewById(R.id.listView1);
        // Count taken before the delete, to check that the list shrinks by exactly one.
        int n = lv.getAdapter().getCount();
        lv.getChildAt(0).performLongClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's content holds the option list as its first child; populateItems lays out
        // its rows so their texts can be found.
        ListView op = (ListView) ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(op).populateItems();
        ArrayList<View> l = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT finds rows whose text contains the option. The first match is
        // clicked, and an empty match list makes get(0) throw.
        op.findViewsWithText(l, opcao, View.FIND_VIEWS_WITH_TEXT);
        l.get(0).performClick();
        ok(pergunta);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(n - 1, lv.getAdapter().getCount());
    }
}
