/*
 * Opens frmProdutosImagem through C001's order for three products, each with a different source.
 * P001's picture is in the image database and shows with no alert. P002's row is deleted first, so
 * the screen must obtain the picture, show it and store it back. P003 has no image anywhere, so an
 * alert explains this and the view stays empty.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static solnelia.elsif.Ambiente.*;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** frmProdutosImagem from an order line's edit: the picture from the image DB, or fetched from the stand-in when missing. */
@RunWith(RobolectricTestRunner.class)
public class ProdutoImagemTest {

    @Test
    public void mostraImagemDaBaseOuDoServidor() {
        empresaImportada();
        for (String p : new String[] {"P001", "P002", "P003"})
            new EncomendasIO(app()).ActualizaEncomenda("C001", p, 1, null);
        imagens().execSQL("Delete from ImagensProdutos Where Codigo='P002'");

        frmProdutosImagem i = imagem("P001");
        assertEquals("P001\nArroz agulha 1 kg", ((TextView) i.findViewById(R.id.prodimagem_lblProduto)).getText().toString());
        assertTrue(((ImageView) i.findViewById(R.id.prodimagem_imgProduto)).getDrawable() instanceof BitmapDrawable);
        // An empty alert title means no alert was raised for a stored image.
        assertEquals("", tituloAlerta());

        ImageView busca = imagem("P002").findViewById(R.id.prodimagem_imgProduto);
        // The picture arrives after the screen opens, so the test waits for a drawable.
        espera(() -> busca.getDrawable() != null);
        assertTrue(busca.getDrawable() instanceof BitmapDrawable);
        // A non-empty blob shows the obtained picture was saved for later openings.
        try (android.database.Cursor c = imagens().rawQuery("Select Imagem from ImagensProdutos Where Codigo='P002'", null)) {
            assertTrue(c.moveToFirst() && c.getBlob(0).length > 0);
        }

        i = imagem("P003");
        espera(() -> tituloAlerta().equals("Atenção"));
        assertEquals("Não foi possível obter a imagem do produto!\nO produto P003 não tem imagem.", mensagemAlerta());
        assertNull(((ImageView) i.findViewById(R.id.prodimagem_imgProduto)).getDrawable());
    }

    private static net.sqlcipher.database.SQLiteDatabase imagens() {
        return new DB_Image(app(), MainMod.DB_EmpresaNameImg).open().Database();
    }

    /** C001's order as frmEncomendas opens it; the product's line edited; its image button. */
    private static frmProdutosImagem imagem(String produto) {
        frmEncomendaLista l = listaEncomenda("C001");
        clicaNaLinha(l.findViewById(R.id.listView1), produto, R.id.encomendalistacols_editar);
        frmProdutosListaEditar ed = seguinte(l, frmProdutosListaEditar.class);
        ed.findViewById(R.id.butImagemProduto).performClick();
        return seguinte(ed, frmProdutosImagem.class);
    }
}
