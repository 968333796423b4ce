/*
 * Walks a full order through the screens. frmMenu opens frmEncomendas and the client is picked by
 * letter. Products are added one unit at a time through frmProdutosAZ, frmProdutosAAZZ and
 * frmProdutosLista. fecha closes the order in frmEncomendasFechar and returns that screen either
 * way, so a test can check a refused close (screen still open, "Atenção!" alert) as well as an
 * accepted one. The saved document is then checked in MovEnc, MovEncLin and Movimentos.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An order from frmMenu: client and products picked through the letters, closed in frmEncomendasFechar. */
@RunWith(RobolectricTestRunner.class)
public class EncomendaTest {

    @Test
    public void fechaEncomendaEVeNa2Via() {
        frmEncomendas enc = encomendaDoCliente();
        poeProduto(enc, "AR", "P001");
        poeProduto(enc, "AZ", "P002");
        // One unit each of P001 and P002 gives a total of 8.16 at the imported prices.
        assertEquals("8.16", String.valueOf(((android.widget.TextView) enc.findViewById(R.id.encomendasprodutos_TotalGeral)).getText()).trim());

        // Closing with today's date is accepted and leaves no alert.
        fecha(enc, Funcoes.string_getCurrentDateAMD(), "P001", "P002");
        assertEquals("", tituloAlerta());

        enc.findViewById(R.id.encomendasprodutosbut2Vias).performClick();
        frmEncomendas2Via via = seguinte(enc, frmEncomendas2Via.class);
        espera(() -> textos(via).contains("Supermercado Sol"));
        // C003 has a single closed document, and its number must appear in the 2ª Via list.
        String num = valor("Select Numero from MovEnc Where Codigo='C003'");
        assertTrue(textos(via).contains(num));
        assertEquals("ENCOMOV01 8.16", valor("Select Tipo || ' ' || round(TotalDoc, 2) from MovEnc Where Numero=?", num));
        assertFalse(valor("Select Hash from MovEnc Where Numero=?", num).isEmpty());
        // ATCUD ends in '-' followed by the document number read as an integer, so a stored
        // 0000000001 gives the suffix -1.
        assertEquals("JJ4K7M2P-" + Integer.parseInt(num), valor("Select ATCUD from MovEnc Where Numero=?", num));
        assertEquals("P001 1.0 P002 1.0", valor("Select group_concat(Codigo || ' ' || QuantNormal, ' ') from "
                + "(Select * from MovEncLin Where Numero=? Order by Codigo)", num));
        // Once the order is closed, no lines remain in Movimentos.
        assertEquals("0", valor("Select count(*) from Movimentos"));
    }

    @Test
    public void recusaDataAnteriorAoUltimoDocumentoDaSerie() {
        frmEncomendas enc = encomendaDoCliente();
        poeProduto(enc, "AR", "P001");
        String hoje = Funcoes.string_getCurrentDateAMD(), ano = hoje.substring(0, 4);
        // The first close is dated no earlier than 2 January of this year, so the second close,
        // dated 1 January, falls before the series' last document.
        fecha(enc, hoje.compareTo(ano + "-01-02") < 0 ? ano + "-01-02" : hoje, "P001");
        poeProduto(enc, "AZ", "P002");
        frmEncomendasFechar fechar = fecha(enc, ano + "-01-01", "P002");
        // The refused close leaves fechar open, adds no second MovEnc row and keeps P002 pending
        // in Movimentos.
        assertTrue(mensagemAlerta(), mensagemAlerta().startsWith("Data Inválida!"));
        assertFalse(fechar.isFinishing());
        assertEquals("1", valor("Select count(*) from MovEnc"));
        assertEquals("P002", valor("Select Produto from Movimentos"));
    }

    /** frmMenu → Encomendas → client C003 picked by its letter in frmClientesAZ and frmClientesLista. */
    private frmEncomendas encomendaDoCliente() {
        frmMenu m = empresaImportada();
        m.findViewById(R.id.mnu_butEncomenda).performClick();
        frmEncomendas enc = seguinte(m, frmEncomendas.class);
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        // Letter S leads to client C003, Supermercado Sol.
        escolheCliente(enc, "S", "Supermercado Sol");
        return enc;
    }

    /** One unit of the product, picked through its first letter and its first two; Back leads to the order. */
    private void poeProduto(frmEncomendas enc, String letras, String produto) {
        enc.findViewById(R.id.butencomendas_AZ).performClick();
        frmProdutosAZ az = seguinte(enc, frmProdutosAZ.class);
        // The first letter (e.g. A) opens frmProdutosAAZZ, and the pair (e.g. AR) opens the
        // product list.
        clica(az, letras.substring(0, 1));
        frmProdutosAAZZ aazz = seguinte(az, frmProdutosAAZZ.class);
        clica(aazz, letras);
        frmProdutosLista l = seguinte(aazz, frmProdutosLista.class);
        // "mais" on the product's row adds one unit.
        clicaNaLinha(lista(l, R.id.listView1), produto, R.id.produtoslista_mais);
        // Back closes the product list, and the three volta calls return one level each, in the
        // reverse order of opening.
        l.onBackPressed();
        volta(aazz, l);
        volta(az, aazz);
        volta(enc, az);
    }

    /** The order's list shows the products; "Encerrar Nota Encomenda" and, in frmEncomendasFechar, the date and "Encerrar". */
    private frmEncomendasFechar fecha(frmEncomendas enc, String data, String... produtos) {
        enc.findViewById(R.id.butencomendas_encomenda).performClick();
        frmEncomendaLista l = seguinte(enc, frmEncomendaLista.class);
        ListView lv = lista(l, R.id.listView1);
        for (String p : produtos)
            assertTrue(textos(lv).toString(), textos(lv).contains(p));
        // Menu item 1 on the order list opens frmEncomendasFechar.
        shadowOf(l).clickMenuItem(1);
        frmEncomendasFechar fechar = seguinte(l, frmEncomendasFechar.class);
        ((Edata) fechar.findViewById(R.id.fecenc_edtData)).setDataAMD(data);
        ((CheckBox) fechar.findViewById(R.id.fecenc_chkImprimir)).setChecked(false);
        // The Imprimir box is cleared above so closing needs no printer, and menu item 1 runs
        // Encerrar.
        shadowOf(fechar).clickMenuItem(1);
        // Either the screen finishes (close accepted) or the "Atenção!" alert shows (close
        // refused). Only when the screen finishes does the helper walk back to frmEncomendas.
        espera(() -> fechar.isFinishing() || tituloAlerta().equals("Atenção!"));
        if (fechar.isFinishing()) {
            volta(l, fechar);
            volta(enc, l);
        }
        return fechar;
    }
}
