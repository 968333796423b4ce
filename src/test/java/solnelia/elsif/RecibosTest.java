package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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
        frmClientesAZ az = seguinte(r, frmClientesAZ.class);
        clica(az, "M");
        escolhe(r, az, "Mercearia Central");
        assertEquals(List.of(), recibos(r));

        shadowOf(r).clickMenuItem(1);
        frmRecibosIns ins = seguinte(r, frmRecibosIns.class);
        ListView docs = ins.findViewById(R.id.lvwrecibosinsdoc);
        espera(() -> docs.getAdapter() != null);
        shadowOf(ins).clickMenuItem(1);
        shadowOf(ins).clickMenuItem(2);
        frmRecibosEnd end = seguinte(ins, frmRecibosEnd.class);
        shadowOf(end).clickMenuItem(1);
        volta(ins, end);
        volta(r, ins);
        String hoje = Funcoes.gData(Funcoes.getCurrentDateAMD());
        assertEquals(List.of(hoje + " R01 00000001 250.00 Não"), recibos(r));

        ((ListView) r.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        idle();
        assertEquals("Bluetooth desligado. Ligue o Bluetooth para imprimir.", ShadowToast.getTextOfLatestToast());
        ByteArrayOutputStream out = impressora();
        ((ListView) r.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ok("Impressão de Documentos");
        espera(() -> out.size() > 0 && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && d instanceof android.app.ProgressDialog && "Imprimindo !".contentEquals(shadowOf((android.app.ProgressDialog) d).getTitle())));
        String impresso = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(impresso, impresso.contains("Mercearia Central") && impresso.contains("00000001") && impresso.contains("250.00"));

        shadowOf(r).clickMenuItem(0);
        az = seguinte(r, frmClientesAZ.class);
        ((ImageButton) az.findViewById(android.R.id.content).findViewWithTag("fixo")).performClick();
        escolhe(r, az, "Mercearia Central");
        assertEquals(1, recibos(r).size());

        ((TextView) m.findViewById(R.id.mnu_text_totRecibos)).setText("");
        r.finish();
        volta(m, r);
        espera(() -> !texto(m, R.id.mnu_text_totRecibos).isEmpty());
        assertEquals("Nº de Recibos Efectuados: 1\r\n(Total: 250.00)\r\n", texto(m, R.id.mnu_text_totRecibos));
    }

    @Test
    public void fechaSemClienteEscolhido() {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butRecibos).performClick();
        frmRecibos r = seguinte(m, frmRecibos.class);
        frmClientesAZ az = seguinte(r, frmClientesAZ.class);
        az.finish();
        volta(r, az);
        assertTrue(r.isFinishing());
    }

    /** In frmClientesLista (opened from frmClientesAZ), the client with that name; its choice handed back to frmRecibos. */
    private static void escolhe(frmRecibos r, frmClientesAZ az, String nome) {
        frmClientesLista cl = seguinte(az, frmClientesLista.class);
        ListView lv = cl.findViewById(R.id.listView1);
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        assertEquals(1, lv.getChildCount());
        shadowOf(lv).clickFirstItemContainingText(nome);
        volta(az, cl);
        volta(r, az);
    }

    /** The receipts frmRecibos lists, once loaded, each as its texts joined by spaces. */
    private static List<String> recibos(frmRecibos r) {
        espera(() -> tituloAlerta().isEmpty());
        ListView lv = r.findViewById(R.id.listView1);
        shadowOf(lv).populateItems();
        List<String> l = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            l.add(String.join(" ", textos(lv.getChildAt(i))));
        return l;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A paired ESC/POS printer (model 5) set in the settings; what it is sent ends up in the stream returned. */
    private static ByteArrayOutputStream impressora() throws Exception {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        BluetoothDevice d = a.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(a).setBondedDevices(Collections.singleton(d));
        BluetoothSocket s = d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(s).setOutputStream(new PipedOutputStream() {
            @Override public void write(int b) { out.write(b); }
            @Override public void write(byte[] b, int o, int l) { out.write(b, o, l); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        SaveSettings.setStringSetting(app(), "zprinter", "00:11:22:33:44:55");
        SaveSettings.setStringSetting(app(), "model", "5");
        return out;
    }
}
