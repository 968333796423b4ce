/*
 * Registers client visits from frmEncomendas and reads them back through frmVisitasLista. The
 * visit helper picks a client and confirms "Registar Visita" (menu item 0). The historico helper
 * opens the history (menu item 1), reads its rows and closes it. With a client selected, the
 * history holds only that client's visits. After frmEncomendas is reopened with none selected,
 * registering is refused and the history lists every visit.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Visits registered in frmEncomendas and listed in frmVisitasLista, for the client chosen or for all. */
@RunWith(RobolectricTestRunner.class)
public class VisitasTest {

    @Test
    public void registaDuasVisitasELista() {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butEncomenda).performClick();
        frmEncomendas e = seguinte(m, frmEncomendas.class);
        visita(e, "C", "Café Avenida");
        visita(e, "S", "Supermercado Sol");
        // Visit times come from the table, since they are set when each visit is saved.
        String hoje = Funcoes.gData(Funcoes.getCurrentDateAMD()), h2 = valor("Select Hora from Visitas Where Cliente='C002'"),
                h3 = valor("Select Hora from Visitas Where Cliente='C003'");
        // Only C003, the client last selected, appears in the history.
        assertEquals(List.of(hoje + " " + h3 + " C003 - Supermercado Sol"), historico(e));
        // Both visits are stored for seller 01 and not yet sent (EnviadoECN N).
        assertEquals("C002 01 N|C003 01 N", valor("Select group_concat(Cliente||' '||Vendedor||' '||EnviadoECN, '|') from (Select * from Visitas Order by Cliente)"));

        e.finish();
        volta(m, e);
        m.findViewById(R.id.mnu_butEncomenda).performClick();
        e = seguinte(m, frmEncomendas.class);
        shadowOf(e).clickMenuItem(0);
        assertEquals("Não pode registar visita sem um cliente seleccionado!", mensagemAlerta());
        ok("Atenção!");
        List<String> todas = historico(e);
        // Sorted before comparing, so the check does not depend on the order the history lists
        // them in.
        todas.sort(null);
        assertEquals(List.of(hoje + " " + h2 + " C002 - Café Avenida", hoje + " " + h3 + " C003 - Supermercado Sol"), todas);
    }

    /** The client picked through frmClientesAZ (letter, then name), and "Registar Visita" confirmed. */
    private static void visita(frmEncomendas e, String letra, String nome) {
        // The client button leads to frmClientesAZ, where the letter and then the name choose the
        // client.
        e.findViewById(R.id.butencomendas_cliente).performClick();
        escolheCliente(e, letra, nome);
        shadowOf(e).clickMenuItem(0);
        ok("Registo de Visita a Cliente");
    }

    /** "Histórico de Visitas": the rows frmVisitasLista shows, each as its texts joined by spaces. */
    private static List<String> historico(frmEncomendas e) {
        shadowOf(e).clickMenuItem(1);
        frmVisitasLista v = seguinte(e, frmVisitasLista.class);
        List<String> l = linhas(lista(v, R.id.listView1));
        v.finish();
        volta(e, v);
        return l;
    }
}
