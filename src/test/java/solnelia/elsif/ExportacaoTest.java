/*
 * Checks frmMenu's exchanges with the test server: exporting an open order, the licence refusal
 * for import and export, and the update notice. Results are read on both sides, the device's
 * tables through valor and the server's SQLite store through servidorLinha.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** frmMenu's other exchanges with the stand-in: the export of an order, the refused licence check, an update. */
@RunWith(RobolectricTestRunner.class)
public class ExportacaoTest {

    @Test
    public void exportaEncomendaParaOServidor() {
        frmMenu m = empresaImportada();
        // A single open line of 3 units of P001 for C001 is what gets exported.
        new EncomendasIO(m).ActualizaEncomenda("C001", "P001", 3, null);
        final String[] fim = new String[1];
        ExportaDados ed = new ExportaDados(m);
        // The one-element array lets the anonymous listener hand its result back, and espera polls
        // until it is set.
        ed.setOnExportouListener(new ExportaDados.onExportouListener() {
            @Override
            public void onExportou(boolean ok, String msg) {
                fim[0] = ok + " " + msg;
            }
        });
        ed.Start_Export();
        espera(() -> fim[0] != null);
        // The export must report success with an empty message.
        assertEquals("true ", fim[0]);
        // After export, both Movimentos and MovEnc are empty on the device.
        assertEquals("0 0", valor("Select (Select count(*) from Movimentos) || ' ' || (Select count(*) from MovEnc)"));
        // Takes C001's newest document on the server, joined to its lines on Tipo, Numero and Ano.
        String num = servidorLinha("Select e.Numero || ' ' || e.Tipo || ' ' || l.Codigo || ' ' || l.QuantNormal from MovEnc e join MovEncLin l "
                + "on l.Tipo=e.Tipo and l.Numero=e.Numero and l.Ano=e.Ano Where e.Codigo='C001' Order by e.NumRegisto desc");
        // The quantity may come back as 3 or 3.0, so the pattern accepts both.
        assertTrue(num, num.matches("\\d+ ENCOMOV01 P001 3(\\.0)?"));
    }

    @Test
    public void licencaRecusadaFechaImportacaoEExportacao() {
        frmMenu m = empresaImportada();
        // Menu items FIRST + 1 and FIRST + 2 both hit the licence check. Each refusal names the
        // device ID and starts no activity.
        for (int item : new int[] {Menu.FIRST + 1, Menu.FIRST + 2}) {
            shadowOf(m).clickMenuItem(item);
            espera(() -> tituloAlerta().equals("Falha no licenciamento"));
            assertTrue(mensagemAlerta(), mensagemAlerta().startsWith("O equipamento " + MainMod.Device_ID + " não está registado"));
            ok("Falha no licenciamento");
            assertNull(shadowOf(m).getNextStartedActivity());
        }
    }

    @Test
    public void mostraActualizacaoPostaNoServidor() throws Exception {
        // An APK whose name carries version 99.1 in the server's updates folder makes frmMenu
        // announce that version.
        File apk = new File(dadosServidor(), "updates/solnelia.elsif_99.1.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        try {
            frmMenu m = empresaImportada();
            TextView t = m.findViewById(R.id.updClientTv);
            espera(() -> t.isShown() && t.getText().length() > 0);
            assertEquals("Está disponível para download a versão 99.1 desta aplicação.", t.getText().toString());
        } finally {
            apk.delete();
        }
    }

    /** The first column of the query's first row in the stand-in's store. */
    private static String servidorLinha(String sql) {
        // The store is opened read-only, and try-with-resources closes both the cursor and the
        // database.
        try (SQLiteDatabase f = SQLiteDatabase.openDatabase(new File(dadosServidor(), "store.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = f.rawQuery(sql, null)) {
            // If no row comes back, the test fails with the query text as its message.
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        }
    }
}
