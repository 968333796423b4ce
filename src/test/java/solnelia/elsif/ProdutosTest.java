/*
 * Exercises product selection for client C001 on the imported company. Most tests open
 * frmProdutosLista directly with a list kind and a letter, then read codes and column texts from
 * its rows. Clicking a row's buttons changes C001's order line in Movimentos, which the tests read
 * back by SQL. The other tests cover the rules a line's edit enforces, the product sheet and
 * statement, and matching a typed code on the scanner screen.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Products for client C001's order: frmProdutosLista and its modes, a line's edit, sheet and statement, the scanner screen. */
@RunWith(RobolectricTestRunner.class)
public class ProdutosTest {

    /** A price promotion of P003 for C001 (TabDescontos, as the import brings it). */
    private static void promocaoP003() {
        // PrecoDesc 'P' with PrecoDigit 3 sets a price of 3 for P003 at A1; the tests expect the
        // empty dates to leave it in force today.
        sql("Insert into TabDescontos (Cliente, Produto, Armazem, DataInicial, DataFinal, PrecoDesc, PrecoDigit, Desc1Digit, Desc2Digit, Desc3Digit, DescCli, DescPro, PrecoPro) "
                + "values ('C001', 'P003', 'A1', '', '', 'P', 3, 0, 0, 0, '', '', '')");
    }

    @Test
    public void listaPorPrefixoPromocaoClienteEEncomendados() {
        empresaImportada();
        promocaoP003();
        sql("Insert into ClienteProdutos (Cliente, Produto, Codigo, Descricao) values ('C001', 'P005', 'P005', '')");
        new EncomendasIO(app()).ActualizaEncomenda("C001", "P004", 3, null);

        // Kind P with letter A lists only P001 and P002, with P001 at 1.20€.
        ListView p = lista("P", "A");
        assertEquals(Arrays.asList("P001", "P002"), codigos(p));
        assertEquals("1.20€", texto(p, "P001", R.id.produtoslista_preco));
        // Under letter Ca, P003 shows the 3.00€ the promotion sets.
        assertEquals("3.00€", texto(lista("P", "Ca"), "P003", R.id.produtoslista_preco));
        // With this data PP holds only the promoted P003, PC only P005 from ClienteProdutos, and
        // PE only the ordered P004.
        assertEquals(Arrays.asList("P003"), codigos(lista("PP", "")));
        assertEquals(Arrays.asList("P005"), codigos(lista("PC", "")));
        ListView pe = lista("PE", "");
        assertEquals(Arrays.asList("P004"), codigos(pe));
        assertEquals("3.00", texto(pe, "P004", R.id.produtoslista_quantidade));
    }

    @Test
    public void maisMenosEUnidadeNaLinhaComAsRegrasDoProduto() {
        empresaImportada();
        // Situacao '0' makes P002 inactive; the ProdutosCliente row for C001 and P001 is what the
        // test expects to block P001.
        sql("Update Produtos Set Situacao='0' Where Codigo='P002'");
        sql("Insert into ProdutosCliente (Cliente, Produto, Grupo, Familia, SubFamilia) values ('C001', 'P001', '', '', '')");
        ListView lv = lista("P", "A");
        clicaNaLinha(lv, "P002", R.id.produtoslista_mais);
        assertEquals("Produto Inactivo!\nNão pode efectuar encomendas", mensagemAlerta());
        clicaNaLinha(lv, "P001", R.id.produtoslista_mais);
        assertEquals("Não pode movimentar este produto para este cliente!", mensagemAlerta());
        // Neither refused click wrote an order line.
        assertEquals("0", valor("Select count(*) from Movimentos"));

        sql("Delete from ProdutosCliente");
        // C001's discount table sends P001 to the product's own discount
        sql("Insert into TabDescontos (Cliente, Produto, Armazem, PrecoDesc, DescPro) values ('C001', 'P001', 'A1', 'D', '1')");
        // The line is expected to pick up this product Desconto1 of 5 through the discount entry
        // above.
        sql("Update Produtos Set Desconto1=5 Where Codigo='P001'");
        clicaNaLinha(lv, "P001", R.id.produtoslista_mais);
        clicaNaLinha(lv, "P001", R.id.produtoslista_mais);
        // Plus, plus, minus: 0 → 1 → 2 → 1.
        clicaNaLinha(lv, "P001", R.id.produtoslista_menos);
        // Two presses of the unit button come back to UN with position 1.
        clicaNaLinha(lv, "P001", R.id.produtoslista_unidades);
        clicaNaLinha(lv, "P001", R.id.produtoslista_unidades);
        // The concatenation reads quantity, unit, unit position and first discount: 1.0, UN, 1,
        // 5.0.
        assertEquals("1.0 UN 1 5.0", valor("Select Quantidade || ' ' || Unidade || ' ' || UnidadePos || ' ' || Desconto1 from Movimentos Where Cliente='C001' and Produto='P001'"));
        assertEquals("UN", texto(lv, "P001", R.id.produtoslista_unidades));
    }

    @Test
    public void editaQuantidadePrecoEDescontosDaLinha() {
        empresaImportada();
        promocaoP003();
        ListView lv = lista("P", "A");
        frmProdutosListaEditar ed = edita(lv, "P001");
        digita(ed, R.id.evalQuantidade, "4");
        digita(ed, R.id.evalPreco, "1.10");
        // A first discount over 100 blocks the save, so nothing is written until it is corrected
        // to 10.
        digita(ed, R.id.evalD1, "120");
        ed.findViewById(R.id.butGravar).performClick();
        assertEquals("O desconto 1 só pode ser uma percentagem entre 0 e 100%", mensagemAlerta());
        digita(ed, R.id.evalD1, "10");
        ed.findViewById(R.id.butGravar).performClick();
        // idle lets the save finish and the list refresh before both are read back.
        idle();
        assertEquals("4.0 1.1 10.0", valor("Select Quantidade || ' ' || Preco || ' ' || Desconto1 from Movimentos Where Cliente='C001' and Produto='P001'"));
        assertEquals("4.00", texto(lv, "P001", R.id.produtoslista_quantidade));

        // The menu is reopened after the change so the screens that follow start with price
        // editing off.
        sql("Update Config Set AlteraPrecos='N'");
        menu();
        ed = edita(lista("P", "A"), "P002");
        // P002 has no promotion, so only its price locks.
        assertFalse(ed.findViewById(R.id.evalPreco).isEnabled());
        assertTrue(ed.findViewById(R.id.evalD1).isEnabled());
        ed = edita(lista("P", "Ca"), "P003");
        // P003's promotion price also locks its first discount.
        assertFalse(ed.findViewById(R.id.evalD1).isEnabled());
    }

    @Test
    public void fichaEExtractoDoProduto() {
        empresaImportada();
        frmProdutosListaEditar ed = edita(lista("P", "A"), "P001");
        ed.findViewById(R.id.butFichaProduto).performClick();
        // ficha maps each label of the sheet to its value; P001 has 400 in stock at A1.
        Map<String, String> ficha = ficha(seguinte(ed, frmFichaPro.class));
        assertEquals("Arroz agulha 1 kg", ficha.get("Descrição"));
        assertEquals("Activo", ficha.get("Situação"));
        assertEquals("1.20", ficha.get("P.Venda 1:"));
        assertEquals("400.00", ficha.get("Ex.Arm (A1)"));

        ed.findViewById(R.id.butExtractoProduto).performClick();
        frmExtractoProduto ext = seguinte(ed, frmExtractoProduto.class);
        ListView lv = ext.findViewById(R.id.lvwextractopro);
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        assertEquals("Arroz agulha 1 kg (P001)", String.valueOf(((TextView) ext.findViewById(R.id.lblExtProSelProd)).getText()));
        // The statement holds one movement for P001, whose texts include its document number and
        // the figures 12.00 and 1.15.
        assertEquals(1, lv.getChildCount());
        assertTrue(textos(lv).toString(), textos(lv).containsAll(Arrays.asList("00000009", "12.00", "1.15")));
    }

    @Test
    public void scannerComCodigoEscrito() {
        empresaImportada();
        frmProdutosScanner s = abre(frmProdutosScanner.class, frmProdutosScanner.getBaseIntent(app(), cliente("C001")));
        ListView lv = s.findViewById(R.id.prodscanner_lvwEncomenda);
        espera(() -> lv.getAdapter() != null);
        // The full code and a partial one both reach P003.
        for (String codigo : new String[] {"P003", "003"}) {
            escreve(s, R.id.prodscanner_txtProduto, codigo);
            s.findViewById(R.id.prodscanner_butValidar).performClick();
        }
        assertEquals("Café moído 250 g", String.valueOf(((TextView) s.findViewById(R.id.prodscanner_lblProdutoDesc)).getText()));
        // After both validations there is still a single P003 line of quantity 1.
        assertEquals("P003 1.0", valor("Select group_concat(Produto || ' ' || Quantidade) from Movimentos"));
        shadowOf(lv).populateItems();
        assertEquals(1, lv.getChildCount());

        escreve(s, R.id.prodscanner_txtProduto, "X9");
        // An unknown code shows the not-found text and writes no line.
        s.findViewById(R.id.prodscanner_butValidar).performClick();
        assertEquals("Produto Não Encontrado!", String.valueOf(((TextView) s.findViewById(R.id.prodscanner_lblProdutoDesc)).getText()));
        assertEquals("1", valor("Select count(*) from Movimentos"));

        sql("Insert Into Produtos (Codigo, Descricao) Values ('01', 'Saco de papel')"); // "01" lies inside "P001" too
        escreve(s, R.id.prodscanner_txtProduto, "01");
        s.findViewById(R.id.prodscanner_butValidar).performClick();
        // The exact code is chosen over the longer code that contains it.
        assertEquals("Saco de papel", String.valueOf(((TextView) s.findViewById(R.id.prodscanner_lblProdutoDesc)).getText()));
    }

    /** frmProdutosLista as frmProdutosAAZZ (letters) and frmProdutosAZ (the other kinds) start it for C001. */
    private static ListView lista(String tipolista, String letra) {
        Intent it = new Intent(app(), frmProdutosLista.class);
        // tipolista and letra choose the list kind and letter; the client record travels as the
        // cliente extra.
        it.putExtra("tipolista", tipolista);
        it.putExtra("letra", letra);
        it.putExtra("cliente", cliente("C001"));
        ListView lv = abre(frmProdutosLista.class, it).findViewById(R.id.listView1);
        // Rows can only be built once the adapter is set.
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        return lv;
    }

    private static List<String> codigos(ListView lv) {
        List<String> c = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            c.add(String.valueOf(((TextView) lv.getChildAt(i).findViewById(R.id.produtoslista_codigo)).getText()));
        return c;
    }

    private static String texto(ListView lv, String codigo, int id) {
        shadowOf(lv).populateItems();
        // The row is found by text containing the code, so the first row whose text includes it is
        // the one read.
        return String.valueOf(((TextView) shadowOf(lv).findItemContainingText(codigo).findViewById(id)).getText());
    }

    /** The row's edit button opens frmProdutosListaEditar with the line. */
    private static frmProdutosListaEditar edita(ListView lv, String codigo) {
        clicaNaLinha(lv, codigo, R.id.produtoslista_editar);
        // The list's context is the frmProdutosLista whose row was clicked, which starts the edit.
        return seguinte((Activity) lv.getContext(), frmProdutosListaEditar.class);
    }

    /** Typing a value in a Valor field, as the user does (focus, text). */
    private static void digita(Activity a, int id, String v) {
        View f = a.findViewById(id);
        // Focus comes first, as when the user taps the field, before the text is set.
        f.requestFocus();
        escreve(a, id, v);
    }
}
