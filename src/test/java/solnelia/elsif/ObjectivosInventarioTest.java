/*
 * Checks two screens reached from the imported company's menu. The objectives test adds targets
 * for today and orders against them. It then reads the four status percentages and the product
 * list as each of the four menu filters is toggled. The inventory test keeps warehouse A1 and
 * finds P001 by its typed code through frmProdutosAZ's manual search. It counts the product with
 * the row's plus, minus and typed-quantity controls, reading the stored quantity back from the
 * inventory database after each step.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** frmMenu's Objectivos (status of each objective and the four filters) and Inventário (counting a product searched by its code). */
@RunWith(RobolectricTestRunner.class)
public class ObjectivosInventarioTest {

    @Test
    public void objectivosPorEstadoComOsQuatroFiltros() {
        frmMenu m = empresaImportada();
        String hoje = Funcoes.getCurrentDateAMD();
        // P002 gets a target of 5 and P004 a target of 10, each valid for today only.
        sql("Insert Into TabObjectivos (DataInicial, DataFinal, Produto, Quantidade) Values (?,?,'P002',5), (?,?,'P004',10)", hoje, hoje, hoje, hoje);
        EncomendasIO io = new EncomendasIO(m);
        // Against those targets, P002's 7 exceeds 5 (Superados) and P004's 4 is short of 10
        // (Iniciados). The test expects P003's 60 to count as Cumpridos, and P001, with no order,
        // to stay Não Iniciados.
        io.ActualizaEncomenda("C001", "P003", 60, null);
        io.ActualizaEncomenda("C001", "P002", 7, null);
        io.ActualizaEncomenda("C002", "P004", 4, null);

        frmObjectivos obj = objectivos(m);
        // Four products with one in each status give 25 % apiece.
        assertEquals("[25 % Não Iniciados, 25 % Iniciados, 25 % Cumpridos, 25 % Superados]", rotulos(obj).toString());
        assertEquals("[P001, P002, P003, P004]", linhas(obj).toString());
        // Each menu item toggles one status; item 0 hides P001, the Não Iniciados product.
        shadowOf(obj).clickMenuItem(0);
        assertEquals("[P002, P003, P004]", linhas(obj).toString());
        // Hiding item 1 (P004, Iniciados) and item 3 (P002, Superados) leaves only P003.
        shadowOf(obj).clickMenuItem(1);
        shadowOf(obj).clickMenuItem(3);
        assertEquals("[P003]", linhas(obj).toString());
        // Hiding item 2 and pressing item 0 a second time brings P001 back, so a press shows a
        // hidden status again rather than only hiding.
        shadowOf(obj).clickMenuItem(2);
        shadowOf(obj).clickMenuItem(0);
        assertEquals("[P001]", linhas(obj).toString());
        // A freshly opened frmObjectivos keeps the same single status, so the filter choice
        // outlives the screen.
        assertEquals("[P001]", linhas(objectivos(m)).toString());
    }

    @Test
    public void contaInventarioComMaisMenosEQuantidadeEscrita() {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butInventario).performClick();
        frmInventario inv = seguinte(m, frmInventario.class);
        frmInventarioFiltros f = seguinte(inv, frmInventarioFiltros.class);
        assertEquals("A1", ((Esel) f.findViewById(R.id.invsel_eselArmazem)).GetChave());
        f.findViewById(R.id.invsel_butSeleccionar).performClick();
        volta(inv, f);

        inv.findViewById(R.id.inventario_butSelProdutos).performClick();
        frmProdutosAZ az = seguinte(inv, frmProdutosAZ.class);
        // The search entry is found by class with primeiro, since the test reaches it without an
        // id.
        primeiro(az.getWindow().getDecorView(), android.widget.ImageButton.class).performClick();
        frmProdutosPesquisaManual pm = seguinte(az, frmProdutosPesquisaManual.class);
        escreve(pm, R.id.editProdutosPesquisaManual_Codigo, "P001");
        pm.findViewById(R.id.butProdutosPesquisaManual_Pesquisar).performClick();
        volta(az, pm);
        volta(inv, az);
        ListView lv = inv.findViewById(R.id.inventario_lvwProdutos);
        // Rows can only be built once the list has an adapter, so the test waits for one.
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        View l = lv.getChildAt(0);
        // Only the code, description and L01 texts are kept, so other labels in the row don't
        // affect the check.
        assertEquals("[P001, Arroz agulha 1 kg, L01]", textos(l).stream().filter(t -> t.matches("P001|Arroz.*|L01")).toList().toString());

        // Plus, plus, minus: 0 → 1 → 2 → 1, stored for P001 in A1.
        l.findViewById(R.id.invlista_butMais).performClick();
        l.findViewById(R.id.invlista_butMais).performClick();
        l.findViewById(R.id.invlista_butMenos).performClick();
        assertEquals(1, quantidade("A1"), 0);
        // The row is looked up again because the list may have rebuilt its views after the change.
        l = lv.getChildAt(0);
        Valor q = l.findViewById(R.id.invlista_evalQuantidade);
        // A touch-down on the quantity field opens the entry dialog; idle lets it appear before it
        // is read.
        q.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        primeiro(alerta().getWindow().getDecorView(), Valor.class).setValor(12);
        alerta().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(12, quantidade("A1"), 0);
        l = lv.getChildAt(0);
        // Thirteen presses of minus from 12 end at 0, so the quantity stops at zero instead of
        // going negative.
        for (int i = 0; i < 13; i++)
            l.findViewById(R.id.invlista_butMenos).performClick();
        assertEquals(0, quantidade("A1"), 0);
    }

    private static frmObjectivos objectivos(frmMenu m) {
        m.findViewById(R.id.mnu_butObjectivos).performClick();
        frmObjectivos obj = seguinte(m, frmObjectivos.class);
        // The figures fill in after the screen starts, so the first status label having text marks
        // it as ready.
        espera(() -> !rotulos(obj).get(0).isEmpty());
        return obj;
    }

    private static List<String> rotulos(frmObjectivos obj) {
        List<String> l = new ArrayList<>();
        // Label order red, yellow, green, blue matches Não Iniciados, Iniciados, Cumpridos,
        // Superados.
        for (int id : new int[] {R.id.lblobj_red, R.id.lblobj_yellow, R.id.lblobj_green, R.id.lblobj_blue})
            l.add(((android.widget.TextView) obj.findViewById(id)).getText().toString());
        return l;
    }

    /** The product codes the list shows, in order. */
    private static List<String> linhas(frmObjectivos obj) {
        // Pending work runs first, so a filter just toggled shows in the rows built below.
        idle();
        ListView lv = obj.findViewById(R.id.lvwobj);
        shadowOf(lv).populateItems();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            l.add(((android.widget.TextView) lv.getChildAt(i).findViewById(R.id.lvwobj_produtocod)).getText().toString());
        return l;
    }

    /** The first view of that class in the tree (a view the screen builds in code, without an id). */
    private static <T extends View> T primeiro(View v, Class<T> c) {
        // Depth-first with children in order, so the first match in layout order wins; null when
        // nothing matches.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T r = primeiro(((ViewGroup) v).getChildAt(i), c);
            if (r != null) return r;
        }
        return null;
    }

    private static double quantidade(String armazem) {
        DB_Inventario db = new DB_Inventario(app(), MainMod.DB_EmpresaNameInv);
        db.open();
        // The try closes the cursor, and finally closes the database even if the read throws.
        try (Cursor c = db.Database().rawQuery("Select Quantidade from ProdutosInventario Where Produto='P001' and Armazem=?", new String[] {armazem})) {
            c.moveToFirst();
            return c.getDouble(0);
        } finally {
            db.close();
        }
    }
}
