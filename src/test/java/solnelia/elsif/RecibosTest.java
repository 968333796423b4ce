/*
 * Walks the receipt flow from the main menu: frmRecibos asks for a client through frmClientesAZ,
 * lists that client's receipts, and starts frmRecibosIns and frmRecibosEnd for a new one. After
 * the save it checks the listed row, printing on two printer models, picking the client again
 * among those with receipts, and the receipt summary on frmMenu. A second test shows that
 * frmRecibos finishes when no client is picked. Helpers wait for dialogs and background loads to
 * end before they read lists or printed output.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** frmRecibos from frmMenu: client picked, receipt made through frmRecibosIns/End, listed and printed. */
@RunWith(RobolectricTestRunner.class)
public class RecibosTest {

    @Test
    public void fazListaEImprimeRecibo() throws Exception {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butRecibos).performClick();
        frmRecibos r = seguinte(m, frmRecibos.class);
        // Picks a client by letter, then by name. The new client has no receipts yet, so the list
        // is empty.
        escolheCliente(r, "M", "Mercearia Central");
        assertEquals(List.of(), recibos(r));

        shadowOf(r).clickMenuItem(1);
        frmRecibosIns ins = seguinte(r, frmRecibosIns.class);
        lista(ins, R.id.lvwrecibosinsdoc);
        // Menu item 1 assigns every open document. Item 2 closes the receipt, and item 1 on
        // frmRecibosEnd saves it.
        shadowOf(ins).clickMenuItem(1);
        shadowOf(ins).clickMenuItem(2);
        frmRecibosEnd end = seguinte(ins, frmRecibosEnd.class);
        shadowOf(end).clickMenuItem(1);
        volta(ins, end);
        volta(r, ins);
        String hoje = Funcoes.gData(Funcoes.getCurrentDateAMD());
        // Each listed row reads: date in display form, type, number, total and the paid flag
        // ("Não").
        assertEquals(List.of(hoje + " R01 00000001 250.00 Não"), recibos(r));

        ((ListView) r.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        idle();
        // A tap on a row with Bluetooth off only shows a toast; nothing is printed.
        assertEquals("Bluetooth desligado. Ligue o Bluetooth para imprimir.", ShadowToast.getTextOfLatestToast());
        // Model "5" is expected to print at least the client's name, the number and the total.
        String impresso = imprime(r, "5");
        assertTrue(impresso, impresso.contains("Mercearia Central") && impresso.contains("00000001") && impresso.contains("250.00"));
        sql("Update Recibos Set Observacoes='resto em numerario'");
        impresso = imprime(r, "0"); // the Zebra: the notes, then the ATCUD on a line of its own
        assertTrue(impresso, impresso.contains("Obs: resto em numerario") && impresso.contains("\r\nATCUD:RR8T5W2X-1"));

        // picked again among the clients with receipts
        shadowOf(r).clickMenuItem(0);
        frmClientesAZ az = seguinte(r, frmClientesAZ.class);
        ((ImageButton) az.findViewById(android.R.id.content).findViewWithTag("fixo")).performClick();
        frmClientesLista cl = seguinte(az, frmClientesLista.class);
        ListView lv = lista(cl, R.id.listView1);
        assertEquals(1, lv.getChildCount());
        shadowOf(lv).clickFirstItemContainingText("Mercearia Central");
        volta(az, cl);
        volta(r, az);
        assertEquals(1, recibos(r).size());

        ((TextView) m.findViewById(R.id.mnu_text_totRecibos)).setText("");
        r.finish();
        volta(m, r);
        espera(() -> !texto(m, R.id.mnu_text_totRecibos).isEmpty());
        // The summary counts the saved receipt and totals it, with CRLF line ends.
        assertEquals("Nº de Recibos Efectuados: 1\r\n(Total: 250.00)\r\n", texto(m, R.id.mnu_text_totRecibos));
    }

    @Test
    public void fechaSemClienteEscolhido() {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butRecibos).performClick();
        frmRecibos r = seguinte(m, frmRecibos.class);
        // frmRecibos opens frmClientesAZ by itself. Closing that without a pick finishes
        // frmRecibos too.
        frmClientesAZ az = seguinte(r, frmClientesAZ.class);
        az.finish();
        volta(r, az);
        assertTrue(r.isFinishing());
    }

    /** The first receipt of the list printed on a printer of that model; what it was sent. */
    private static String imprime(frmRecibos r, String modelo) throws Exception {
        // impressora gives the stream the printer of that model receives, and the bytes are read
        // back after printing.
        ByteArrayOutputStream out = impressora(modelo);
        ((ListView) r.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        // The tap asks for confirmation under this title before it prints.
        ok("Impressão de Documentos");
        // Printing is done once bytes have arrived and no "Imprimindo !" progress dialog is still
        // showing. Checking only the byte count could catch the output half-written.
        espera(() -> out.size() > 0 && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && d instanceof android.app.ProgressDialog && "Imprimindo !".contentEquals(shadowOf((android.app.ProgressDialog) d).getTitle())));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The receipts frmRecibos lists, once loaded, each as its texts joined by spaces. */
    private static List<String> recibos(frmRecibos r) {
        // The list is loaded when no alert with a title and no progress dialog is showing.
        espera(() -> tituloAlerta().isEmpty() && !(alerta() instanceof android.app.ProgressDialog)); // the list's load ends
        return linhas(r.findViewById(R.id.listView1));
    }
}
