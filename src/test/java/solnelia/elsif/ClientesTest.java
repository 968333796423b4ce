/*
 * Exercises the client pickers, sheet and statement through their screens. frmClientesAZ is the
 * hub: a letter, the fixed cart button or its neighbour opens frmClientesLista or
 * frmClientesPesquisa. The chosen client comes back to it as a serialized Cliente in its result
 * intent. The helpers lista and codigos wait for a list's adapter and lay out its rows before
 * reading codes from them.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Client pick (frmClientesAZ, frmClientesLista, frmClientesPesquisa), sheet (frmFichaCli) and statement (frmExtractoCli). */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

    @Test
    public void escolhePorLetraPorEncomendaEPorPesquisa() {
        empresaImportada();
        // Gives C002 an order, so the cart filter has exactly one client to show.
        new EncomendasIO(app()).ActualizaEncomenda("C002", "P001", 2, null);
        frmClientesAZ az = abre(frmClientesAZ.class, new Intent(app(), frmClientesAZ.class));
        clica(az, "M");
        // Only C001 is listed under the letter M.
        assertEquals(Arrays.asList("C001"), codigos(lista(az)));

        // The tag "fixo" marks the cart button. Its parent's second child is the search button,
        // which az2 uses below.
        View carrinho = az.getWindow().getDecorView().findViewWithTag("fixo");
        carrinho.performClick();
        frmClientesLista comEncomenda = lista(az);
        assertEquals(Arrays.asList("C002"), codigos(comEncomenda));
        shadowOf((ListView) comEncomenda.findViewById(R.id.listView1)).clickFirstItemContainingText("C002");
        volta(az, comEncomenda);
        // Picking a row in the list also ends the letter screen, with the chosen client as its
        // result.
        assertTrue(az.isFinishing());
        assertEquals("C002", ((Cliente) shadowOf(az).getResultIntent().getSerializableExtra("cliente")).Codigo);

        frmClientesAZ az2 = abre(frmClientesAZ.class, new Intent(app(), frmClientesAZ.class));
        ((ViewGroup) az2.getWindow().getDecorView().findViewWithTag("fixo").getParent()).getChildAt(1).performClick();
        frmClientesPesquisa pesquisa = seguinte(az2, frmClientesPesquisa.class);
        escreve(pesquisa, R.id.editClientesPesquisar_Descricao, "sol");
        pesquisa.findViewById(R.id.butClientesPesquisa_Pesquisar).performClick();
        volta(az2, pesquisa);
        // Searching the description for "sol" returns only C003, once the search result has
        // reached the letter screen.
        assertEquals(Arrays.asList("C003"), codigos(lista(az2)));
    }

    @Test
    public void fichaEExtractoDoCliente() {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butEncomenda).performClick();
        frmEncomendas e = seguinte(m, frmEncomendas.class);
        e.findViewById(R.id.butencomendas_cliente).performClick();
        escolheCliente(e, "M", "Mercearia Central");
        // Menu item 2 is the client sheet; whether it is offered depends on the company settings.
        shadowOf(e).clickMenuItem(2); // "Ficha do Cliente": the seed's company allows it
        Map<String, String> ficha = ficha(seguinte(e, frmFichaCli.class));
        assertEquals("Mercearia Central", ficha.get("Descrição"));
        assertEquals("Activo", ficha.get("Situação"));
        // The sheet's balance must match the statement's saldo label below: 250.00.
        assertEquals("250.00", ficha.get("Saldo"));

        Intent it = new Intent(app(), frmExtractoCli.class);
        it.putExtra("cliente", cliente("C001"));
        frmExtractoCli extracto = abre(frmExtractoCli.class, it);
        ListView lv = extracto.findViewById(R.id.lvwextractocli);
        // The adapter is set some time after the screen opens, so the test waits for it before
        // populating rows.
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        List<String> t = textos(lv);
        // Document numbers and values from the statement, read as row texts.
        assertTrue(t.toString(), t.containsAll(Arrays.asList("00000009", "99.90", "00000015", "250.00")));
        assertEquals("250.00", String.valueOf(((android.widget.TextView) extracto.findViewById(R.id.lblExtractoSaldo)).getText()));
    }

    private static frmClientesLista lista(Activity chamador) {
        // The list is the next activity the caller started. populateItems lays out its rows so
        // that getChildAt has children to read.
        frmClientesLista l = seguinte(chamador, frmClientesLista.class);
        ListView lv = l.findViewById(R.id.listView1);
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        return l;
    }

    /**
     * Reads the code field of each laid-out row in list order; rows that are not laid out are not
     * counted.
     */
    private static List<String> codigos(frmClientesLista l) {
        ListView lv = l.findViewById(R.id.listView1);
        List<String> c = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            c.add(String.valueOf(((android.widget.TextView) lv.getChildAt(i).findViewById(R.id.clienteslista1_codigo)).getText()));
        return c;
    }
}
