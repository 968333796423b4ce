package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** frmInventario's product selection through frmProdutosAZ (inventory mode) and its letters. */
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
        clica(aazz, "AZ");
        volta(az, aazz);
        volta(inv, az);
        ListView lv = inv.findViewById(R.id.inventario_lvwProdutos);
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        List<String> linhas = textos(lv);
        assertTrue(linhas.toString(), linhas.contains("P002"));
        assertFalse(linhas.toString(), linhas.contains("P001"));

        // no drinks in the northern warehouse: frmProdutosAZ closes at once with code 1
        filtra(inv, "A2", "Bebidas");
        inv.findViewById(R.id.inventario_butSelProdutos).performClick();
        az = seguinte(inv, frmProdutosAZ.class);
        volta(inv, az);
        assertEquals("Não existem produtos nestas condições de pesquisa!", mensagemAlerta());
    }

    /** frmInventarioFiltros (opened by frmInventario itself the first time) with warehouse and group. */
    private static void filtra(frmInventario inv, String armazem, String grupo) {
        if (shadowOf(inv).peekNextStartedActivityForResult() == null)
            inv.findViewById(R.id.inventario_butFiltros).performClick();
        frmInventarioFiltros f = seguinte(inv, frmInventarioFiltros.class);
        ((Esel) f.findViewById(R.id.invsel_eselArmazem)).SetChave(armazem);
        ((Esel) f.findViewById(R.id.invsel_eselGrupo)).SetChave(grupo);
        f.findViewById(R.id.invsel_butSeleccionar).performClick();
        volta(inv, f);
    }
}
