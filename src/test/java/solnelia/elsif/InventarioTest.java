/*
 * Drives frmInventario under Robolectric along both routes into its product list: the letter menus
 * and a bar code that the camera screen reads. Both tests start from the imported company's menu.
 * Each sets warehouse and group through frmInventarioFiltros before choosing products. The scanner
 * test first turns the scanner on in the company configuration. It then feeds a generated Code 128
 * image to frmScanner as a camera frame, closes that screen back to the inventory, and reopens the
 * filters to see that they were kept.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/** frmInventario's product selection: through frmProdutosAZ (inventory mode) and its letters, or a code read by frmScanner. */
@RunWith(RobolectricTestRunner.class)
public class InventarioTest {

    @Test
    public void selecionaProdutosPelasLetrasOuAvisaQueNaoHa() {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butInventario).performClick();
        frmInventario inv = seguinte(m, frmInventario.class);
        filtra(inv, "A1", "");

        inv.findViewById(R.id.inventario_butSelProdutos).performClick();
        frmProdutosAZ az = seguinte(inv, frmProdutosAZ.class);
        clica(az, "A");
        frmProdutosAAZZ aazz = seguinte(az, frmProdutosAAZZ.class);
        // After A and then AZ, the list holds P002 but not P001, so it is the second-level choice
        // that sets the list.
        clica(aazz, "AZ");
        // Screens close back to their callers innermost first, so frmProdutosAAZZ reports to
        // frmProdutosAZ before frmProdutosAZ reports to frmInventario.
        volta(az, aazz);
        volta(inv, az);
        List<String> linhas = textos(lista(inv, R.id.inventario_lvwProdutos));
        assertTrue(linhas.toString(), linhas.contains("P002"));
        assertFalse(linhas.toString(), linhas.contains("P001"));

        // no drinks in the northern warehouse: frmProdutosAZ closes at once with code 1
        filtra(inv, "A2", "Bebidas");
        inv.findViewById(R.id.inventario_butSelProdutos).performClick();
        az = seguinte(inv, frmProdutosAZ.class);
        // No letter is chosen here: frmProdutosAZ's own empty result is what frmInventario answers
        // with the alert below.
        volta(inv, az);
        assertEquals("Não existem produtos nestas condições de pesquisa!", mensagemAlerta());
    }

    /** With the scanner on, a code read by frmScanner finds the product; the filters chosen stay. */
    @Test
    public void scanEncontraProdutoEMantemFiltros() throws Exception {
        empresaImportada();
        frmConfig c = alteraEmpresa();
        ((Esel) c.findViewById(R.id.conf_eselRecScanner)).SetChave("1");
        shadowOf(c).clickMenuItem(Menu.FIRST);
        frmMenu m = menu();

        m.findViewById(R.id.mnu_butInventario).performClick();
        frmInventario inv = seguinte(m, frmInventario.class);
        filtra(inv, "A2", "Mercearia");
        inv.findViewById(R.id.inventario_butValidar).performClick();
        // Validating with no code typed leaves the list empty, so the product seen later can only
        // come from the scan.
        assertEquals(0, lista(inv, R.id.inventario_lvwProdutos).getAdapter().getCount());
        // A long click on the code field, not a button, is what opens frmScanner.
        inv.findViewById(R.id.inventario_txtCodigo).performLongClick();
        frmScanner s = seguinte(inv, frmScanner.class);
        SurfaceView sv = s.findViewById(R.id.cameraview);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        // The callbacks are copied so a callback that changes the holder's list cannot break the
        // loop; the test calls surfaceCreated itself so the screen's surface setup runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
            cb.surfaceCreated(h);
        assertEquals(1, CameraSource.showFrame(new Frame.Builder().setBitmap(codigo("P001")).build()));
        volta(inv, s);
        List<String> linhas = textos(lista(inv, R.id.inventario_lvwProdutos));
        assertTrue(linhas.toString(), linhas.contains("Arroz agulha 1 kg"));

        inv.findViewById(R.id.inventario_butFiltros).performClick();
        frmInventarioFiltros f = seguinte(inv, frmInventarioFiltros.class);
        // Both filters survive the scanner round trip unchanged.
        assertEquals("A2", ((Esel) f.findViewById(R.id.invsel_eselArmazem)).GetChave());
        assertEquals("Mercearia", ((Esel) f.findViewById(R.id.invsel_eselGrupo)).GetChave());
    }

    /** frmInventarioFiltros (opened by frmInventario itself the first time) with warehouse and group. */
    private static void filtra(frmInventario inv, String armazem, String grupo) {
        // Only the first call finds frmInventarioFiltros already started by the inventory screen;
        // later calls open it with the filters button.
        if (shadowOf(inv).peekNextStartedActivityForResult() == null)
            inv.findViewById(R.id.inventario_butFiltros).performClick();
        frmInventarioFiltros f = seguinte(inv, frmInventarioFiltros.class);
        ((Esel) f.findViewById(R.id.invsel_eselArmazem)).SetChave(armazem);
        ((Esel) f.findViewById(R.id.invsel_eselGrupo)).SetChave(grupo);
        f.findViewById(R.id.invsel_butSeleccionar).performClick();
        volta(inv, f);
    }

    /** The code as a Code 128 bar code in front of the camera. */
    private static Bitmap codigo(String texto) throws Exception {
        // encode returns a matrix at least 400 by 100 whose true cells are bars.
        BitMatrix b = new MultiFormatWriter().encode(texto, BarcodeFormat.CODE_128, 400, 100);
        Bitmap bmp = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        // Every cell becomes one opaque pixel, black for a bar and white for a gap, giving the
        // detector full contrast.
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                bmp.setPixel(x, y, b.get(x, y) ? 0xff000000 : 0xffffffff);
        return bmp;
    }
}
