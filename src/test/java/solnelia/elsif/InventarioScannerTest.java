package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/** frmInventario with the scanner on: a code read by frmScanner finds the product, and the filters chosen stay. */
@RunWith(RobolectricTestRunner.class)
public class InventarioScannerTest {

    @Test
    public void scanEncontraProdutoEMantemFiltros() throws Exception {
        empresaImportada();
        android.database.Cursor cur = new DB_Config(app(), MainMod.DB_ConfigName).open().Database().rawQuery("Select NumRegisto from Configura Where Activo=1", null);
        cur.moveToFirst();
        frmConfig c = abre(frmConfig.class, frmConfig.GetBaseIntent(app(), "A", cur.getInt(0)));
        cur.close();
        ((Esel) c.findViewById(R.id.conf_eselRecScanner)).SetChave("1");
        shadowOf(c).clickMenuItem(Menu.FIRST);
        frmMenu m = menu();

        m.findViewById(R.id.mnu_butInventario).performClick();
        frmInventario inv = seguinte(m, frmInventario.class);
        frmInventarioFiltros f = seguinte(inv, frmInventarioFiltros.class);
        ((Esel) f.findViewById(R.id.invsel_eselArmazem)).SetChave("A2");
        ((Esel) f.findViewById(R.id.invsel_eselGrupo)).SetChave("Mercearia");
        f.findViewById(R.id.invsel_butSeleccionar).performClick();
        volta(inv, f);

        inv.findViewById(R.id.inventario_txtCodigo).performLongClick();
        frmScanner s = seguinte(inv, frmScanner.class);
        SurfaceView sv = s.findViewById(R.id.cameraview);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
            cb.surfaceCreated(h);
        assertEquals(1, CameraSource.showFrame(new Frame.Builder().setBitmap(codigo("P001")).build()));
        volta(inv, s);

        ListView lv = inv.findViewById(R.id.inventario_lvwProdutos);
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        assertTrue(textos(lv).toString(), textos(lv).contains("Arroz agulha 1 kg"));

        inv.findViewById(R.id.inventario_butFiltros).performClick();
        f = seguinte(inv, frmInventarioFiltros.class);
        assertEquals("A2", ((Esel) f.findViewById(R.id.invsel_eselArmazem)).GetChave());
        assertEquals("Mercearia", ((Esel) f.findViewById(R.id.invsel_eselGrupo)).GetChave());
    }

    /** The code as a Code 128 bar code in front of the camera. */
    private static Bitmap codigo(String texto) throws Exception {
        BitMatrix b = new MultiFormatWriter().encode(texto, BarcodeFormat.CODE_128, 400, 100);
        Bitmap bmp = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                bmp.setPixel(x, y, b.get(x, y) ? 0xff000000 : 0xffffffff);
        return bmp;
    }
}
