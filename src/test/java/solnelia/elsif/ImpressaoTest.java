package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.elsif.bluetoothprinterlib.BarCodeTypes_2D;
import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/** A closed order printed on a Bluetooth printer paired under Robolectric's shadows: the bytes the socket gets. */
@RunWith(RobolectricTestRunner.class)
public class ImpressaoTest {

    /** Each ESC/POS model that frmConfig offers reprints the order from frmEncomendas2Via ("2ª Via"). */
    @Test
    public void imprime2ViaEmCadaModeloEscPos() throws Exception {
        empresaImportada();
        new EncomendasIO(app()).ActualizaEncomenda("C001", "P001", 2, null);
        encerraEncomenda("C001");
        String qr = valor("Select QRCode from MovEnc"), ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
        for (String m : BluetoothPrinter.ListaModeloImpressora.replace("2:Documento PDF;", "").split(";")) {
            String modelo = m.split(":")[0];
            if (modelo.equals("0"))
                continue;
            ByteArrayOutputStream saida = impressora(modelo);
            frmEncomendas2Via v = abre(frmEncomendas2Via.class, frmEncomendas2Via.GetBaseIntent(app()));
            ListView lv = ((ListViewManager) v.findViewById(R.id.frmEncomendas_2via_lvwLista))._getListView();
            espera(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
            shadowOf(lv).performItemClick(0);
            v.findViewById(R.id.frmEncomendas_2via_butImprimir).performClick();
            responde("Impressão de Documentos", DialogInterface.BUTTON_POSITIVE);
            ProgressDialog pg = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
            espera(() -> saida.size() > 0 && !pg.isShowing());
            String txt = new String(saida.toByteArray(), StandardCharsets.ISO_8859_1);
            assertTrue(m, txt.contains("Segunda Via"));
            assertTrue(m, txt.contains("NE ENCOMOV01" + ano + "/0000000001"));
            assertTrue(m, txt.contains("Arroz agulha 1 kg"));
            assertTrue(m, txt.contains("ATCUD:JJ4K7M2P-1"));
            if (modelo.equals("1"))
                assertEquals(qr, qrImagem(saida.toByteArray()));
            else
                assertTrue(m, txt.contains("\u001d(k" + (char) ((qr.length() + 3) % 256) + (char) ((qr.length() + 3) / 256) + "1P0" + qr + "\u001d(k\u0003\u00001Q0"));
        }
    }

    /** frmEncomendaLista closes the order in frmEncomendasFechar ("Imprimir" left on) and prints it on the Zebra (CPCL). */
    @Test
    public void encerraEImprimeNaZebra() throws Exception {
        empresaImportada();
        new EncomendasIO(app()).ActualizaEncomenda("C001", "P001", 2, null);
        ByteArrayOutputStream saida = impressora("0");
        encerraEImprime("C001");
        String qr = valor("Select QRCode from MovEnc");
        String txt = new String(saida.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(txt.startsWith("! U1 COUNTRY LATIN9\r\n"));
        assertTrue(txt.contains("Original"));
        assertTrue(txt.contains("Arroz agulha 1 kg"));
        assertTrue(txt.contains("ATCUD:JJ4K7M2P-1"));
        assertTrue(txt.contains("B QR 0 0 M 2 U 5\r\nMA," + qr + "\r\nENDQR\r\n"));
    }

    /** The connection lost while frmEncomendaLista prints the order it closed: the printer's error is shown. */
    @Test
    public void ligacaoPerdidaAoImprimirMostraOErro() throws Exception {
        empresaImportada();
        new EncomendasIO(app()).ActualizaEncomenda("C001", "P001", 2, null);
        impressora("11");
        partida();
        encerraEImprime("C001");
        assertEquals("Broken pipe", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each ESC/POS driver: a 1D barcode (GS h, GS k with the ESC/POS type and the data's length), a QR code whose text is
     * not ASCII (its store length counts bytes), an image given a width only (printed as it is), and a connection lost
     * while printing (the write error is kept for the caller).
     */
    @Test
    public void codigoDeBarrasQRImagemEFalhaEmCadaModeloEscPos() throws Exception {
        for (int modelo : new int[] {4, 5, 6, 10, 11}) {
            ByteArrayOutputStream saida = impressora(String.valueOf(modelo));
            BluetoothPrinter p = new BluetoothPrinter(app(), modelo, "00:11:22:33:44:55");
            p.InitPrinter();
            p.printBarCode1D("5601234567890", BarCodeTypes_2D.BCODE2D_EAN13, 80, 2, false);
            p.printQRCode("Ação", 6, "");
            p.PrintImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, 16, 0); // the driver's width 16, height 0
            p.EndPrinterTask();
            String txt = new String(saida.toByteArray(), StandardCharsets.ISO_8859_1);
            assertTrue(modelo + "", txt.contains("\u001dh" + (char) 80 + "\u001dk" + (char) 67 + (char) 13 + "5601234567890"));
            assertTrue(modelo + "", txt.contains("\u001d(k\t\u00001P0" + new String("Ação".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
            assertTrue(modelo + "", txt.contains("\u001ba\u0001"));

            impressora(String.valueOf(modelo));
            partida();
            BluetoothPrinter q = new BluetoothPrinter(app(), modelo, "00:11:22:33:44:55");
            q.InitPrinter();
            q.L("Linha");
            q.ShowList(false, false);
            assertEquals(modelo + "", "Broken pipe", q.getLastErrorMessage());
        }
    }

    /** frmEncomendaLista closes the client's order in frmEncomendasFechar ("Imprimir" left on), which prints it. */
    private static void encerraEImprime(String cliente) {
        frmEncomendaLista lista = listaEncomenda(cliente);
        shadowOf(lista).clickMenuItem(1);
        frmEncomendasFechar f = seguinte(lista, frmEncomendasFechar.class);
        shadowOf(f).clickMenuItem(1);
        volta(lista, f);
        espera(lista::isFinishing);
    }

    /** The paired printer's connection lost: every write fails. */
    private static void partida() throws IOException {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).setOutputStream(new PipedOutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("Broken pipe"); }
            @Override public void write(byte[] b, int o, int l) throws IOException { throw new IOException("Broken pipe"); }
            @Override public void close() { }
        });
    }

    /** The text of the QR code printed as raster images (GS v 0), read back with ZXing. */
    private static String qrImagem(byte[] b) throws Exception {
        java.util.List<int[]> linhas = new java.util.ArrayList<>();
        int w = 0;
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] != 0x1d || b[i + 1] != 0x76 || b[i + 2] != 0x30) continue;
            int x = (b[i + 4] & 0xff) | (b[i + 5] & 0xff) << 8, y = (b[i + 6] & 0xff) | (b[i + 7] & 0xff) << 8;
            w = x * 8;
            for (int r = 0; r < y; r++) {
                int[] l = new int[w];
                for (int c = 0; c < w; c++)
                    l[c] = (b[i + 8 + r * x + c / 8] >> (7 - c % 8) & 1) == 1 ? 0xff000000 : 0xffffffff;
                linhas.add(l);
            }
            i += 8 + x * y - 1;
        }
        int m = 20, h = linhas.size(), W = w + 2 * m, H = h + 2 * m;
        int[] px = new int[W * H];
        java.util.Arrays.fill(px, 0xffffffff);
        for (int r = 0; r < h; r++)
            System.arraycopy(linhas.get(r), 0, px, (r + m) * W + m, w);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(W, H, px))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
