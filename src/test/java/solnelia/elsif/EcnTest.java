/*
 * Runs import and export over ECN against the local server on porta(), named in the setting
 * "ecnserver". empresaEcn switches the imported company to ECN with a fresh vendor code kept in
 * cod. pedeTabelas opens frmImporta on ECN, keeps it in imp and asks for the tables; importaEcn
 * presses import again on that same screen and waits for any ending alert. So pedeTabelas must run
 * before importaEcn, and the server's file names are found through cod. The export test seeds one
 * unsent row of each kind, sends them from frmExportaECN, waits until they are marked sent and
 * checks the files the server received.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Import and export through ECN (frmImporta's and frmExporta's second way), with the stand-in's ECN service named by the setting "ecnserver". */
@RunWith(RobolectricTestRunner.class)
public class EcnTest {

    /**
     * Vendor code of this run; the server's file names for it start with E, this code and R.
     */
    private String cod;
    /**
     * The import screen that pedeTabelas opened; importaEcn presses its button again.
     */
    private frmImporta imp;

    @Test
    public void importaPorEcnEMostraClientesEProdutosNasEncomendas() {
        pedeTabelas();
        importaEcn();
        assertEquals("Processo Terminado!", mensagemAlerta());
        // A successful import stores its time; the failure test expects it to stay empty.
        assertTrue(valor("Select UltimaImportacaoECN from Config").length() > 0);

        // Reopens the menu so the order screens see the imported clients and products.
        fechaLigacoes();
        frmMenu m = menu();
        m.findViewById(R.id.mnu_butEncomenda).performClick();
        frmEncomendas enc = seguinte(m, frmEncomendas.class);
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        frmClientesAZ caz = seguinte(enc, frmClientesAZ.class);
        clica(caz, "M");
        // The imported client is listed under M.
        assertTrue(textos(lista(seguinte(caz, frmClientesLista.class), R.id.listView1)).contains("Mercearia Central"));
        enc.findViewById(R.id.butencomendas_AZ).performClick();
        frmProdutosAZ paz = seguinte(enc, frmProdutosAZ.class);
        clica(paz, "A");
        frmProdutosAAZZ aazz = seguinte(paz, frmProdutosAAZZ.class);
        clica(aazz, "AR");
        // The imported product is reached through A, then AR.
        assertTrue(textos(lista(seguinte(aazz, frmProdutosLista.class), R.id.listView1)).contains("Arroz agulha 1 kg"));
    }

    @Test
    public void recusaFicheiroQueComecaPorLinhaDesconhecida() throws Exception {
        pedeTabelas();
        // The file the server prepared for this vendor; [0] throws if none was made.
        File f = new File(dadosServidor(), "ecn").listFiles((d, n) -> n.startsWith("E" + cod + "R"))[0];
        // ISO-8859-1 maps each byte to one char, so the rewrite keeps the file's bytes unchanged
        // apart from the added first line.
        String registos = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(f.toPath(), ("k" + cod + "\r\n" + registos).getBytes(StandardCharsets.ISO_8859_1));
        importaEcn();
        assertEquals("Falha na Importação:", tituloAlerta());
        assertEquals("Erro ao Importar Registos da Tabela ", mensagemAlerta());
        // Three clients remain from the earlier import and no ECN import time is stored, so the
        // concatenation reads "3 ". A NULL time would make the whole SQLite value NULL.
        assertEquals("3 ", valor("Select (Select count(*) from Clientes) || ' ' || UltimaImportacaoECN from Config"));
    }

    /** An order, a receipt, a visit and a competitor price sent from frmExportaECN (opened by frmExporta's ECN choice). */
    @Test
    public void exportaPorEcnEMarcaEnviados() throws Exception {
        empresaEcn();
        new EncomendasIO(app()).ActualizaEncomenda("C001", "P001", 2, null);
        String hoje = Funcoes.getCurrentDateAMD();
        // An unsent receipt of 50, covering the two documents below: 30 + 20.
        sql("Insert Into Recibos (Cliente, Data, Tipo, Numero, Valor, PagaComo, EnviadoECN, EnviadoSQL) Values ('C001', ?, 'R01', '00000001', 50, 'N', 'N', 'N')", hoje);
        sql("Insert Into RecibosLin (Cliente, ReciboTipo, ReciboNum, DocTipo, DocNum, DocData, DocValor) Values ('C001', 'R01', '00000001', 'FT ', '00000015', ?, 30)", hoje);
        sql("Insert Into RecibosLin (Cliente, ReciboTipo, ReciboNum, DocTipo, DocNum, DocData, DocValor) Values ('C001', 'R01', '00000001', 'FT ', '00000016', ?, 20)", hoje);
        sql("Insert Into Visitas (Data, Hora, Vendedor, Cliente, EnviadoECN) Values (?, '10:00', '01', 'C002', 'N')", hoje);
        sql("Insert Into Concorrencia (Data, Produto, Concorrente, Observa, Preco, EnviadoECN, guid) Values (?, 'P001', 'Hipermercado Norte', '', 1.05, 'N', 'g1')", hoje);

        frmExporta exp = abre(frmExporta.class, new Intent(app(), frmExporta.class));
        ((RadioButton) exp.findViewById(R.id.frmexporta_ecn)).setChecked(true);
        exp.findViewById(R.id.but_frmExporta_Exportar).performClick();
        frmExportaECN ecn = seguinte(exp, frmExportaECN.class);
        // Two rows are listed before sending.
        assertEquals(2, lista(ecn, R.id.listView1).getAdapter().getCount());
        shadowOf(ecn).clickMenuItem(Menu.FIRST + 1); // "Ligar Todos"
        shadowOf(ecn).clickMenuItem(Menu.FIRST); // "Enviar Movimentos"
        ok("Importação ECN");
        String enviados = "Select (Select group_concat(distinct EnviadoECN) from Movimentos) || (Select EnviadoECN from Recibos) || (Select EnviadoECN from Visitas)";
        // group_concat(distinct) gives S only when every order line is marked. With one line left
        // at N it reads S,N or N,S, and the string cannot equal SSS.
        espera(() -> valor(enviados).equals("SSS"));
        frmExportaECN aberto = abre(frmExportaECN.class, new Intent(app(), frmExportaECN.class));
        // After sending, nothing is listed as unsent, while the sent view lists two rows.
        assertEquals(0, lista(aberto, R.id.listView1).getAdapter().getCount());
        assertEquals(2, verEnviados(aberto));

        // Its state, kept as the system keeps it (parcelled), restores the list; the checkbox then queries again.
        Bundle estado = new Bundle();
        aberto.onSaveInstanceState(estado);
        Parcel p = Parcel.obtain();
        // Writing through a Parcel and resetting its position to 0 before reading checks that the
        // state survives parcelling, not just a Bundle held in memory.
        estado.writeToParcel(p, 0);
        p.setDataPosition(0);
        frmExportaECN recriado = Robolectric.buildActivity(frmExportaECN.class, new Intent(app(), frmExportaECN.class)).setup(Bundle.CREATOR.createFromParcel(p)).get();
        assertEquals(2, lista(recriado, R.id.listView1).getAdapter().getCount());
        new EncomendasIO(app()).ActualizaEncomenda("C002", "P002", 1, null);
        // After a new unsent order, a tap on the restored ticked box unticks it and shows only
        // that order.
        assertEquals(1, verEnviados(recriado)); // the box comes back ticked: untick, only the new order

        // Four files reached the server under this vendor's prefix.
        File[] recebidos = new File(dadosServidor(), "received").listFiles((d, n) -> n.startsWith("E" + cod + "R0042T50"));
        assertEquals(4, recebidos.length);
        String encomenda = new String(Files.readAllBytes(java.util.Arrays.stream(recebidos).filter(f -> f.getName().contains("T5013N")).findFirst().get().toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(encomenda, encomenda.contains("Mercearia Central") && encomenda.contains("P001"));
        String recibo = new String(Files.readAllBytes(java.util.Arrays.stream(recebidos).filter(f -> f.getName().contains("T5015N")).findFirst().get().toPath()), StandardCharsets.ISO_8859_1);
        // The total follows the 10-character marker TOTAIS$$$$ in a 20-character field; for this
        // receipt it trims to 50.0.
        assertEquals("50.0", recibo.substring(recibo.indexOf("TOTAIS$$$$") + 10).substring(0, 20).trim());
    }

    /** A tap on "ver enviados"; the rows of the list it loads. */
    private static int verEnviados(frmExportaECN e) {
        // The click sets a new adapter, so the wait compares object identity with the old one;
        // reading at once could count the old rows.
        ListView lv = e.findViewById(R.id.listView1);
        Object antes = lv.getAdapter();
        e.findViewById(R.id.exportaecn_verenviados).performClick();
        espera(() -> lv.getAdapter() != antes);
        return lv.getAdapter().getCount();
    }

    /**
     * frmImporta, on ECN, asks for the ECN company's tables (the update request, answered at once); its own ECN vendor
     * code means the stand-in holds no earlier transaction of it.
     */
    private void pedeTabelas() {
        empresaEcn();
        imp = abre(frmImporta.class, new Intent(app(), frmImporta.class));
        ((RadioButton) imp.findViewById(R.id.frmimporta_ecn)).setChecked(true);
        imp.findViewById(R.id.but_frmImporta_Importar).performClick();
        ok("Importação de Dados:");
        responde("Pergunta:", DialogInterface.BUTTON_POSITIVE);
        // Waits until no alert is left open before the import button is used again.
        espera(() -> alerta() == null);
    }

    /** The imported company switched to ECN in frmConfig, with its own ECN vendor code, and the stand-in as "ecnserver". */
    private void empresaEcn() {
        empresaImportada();
        // Worked example: nanoTime 123456789012345 gives 123456789012345 % 100000000 = 89012345,
        // so cod is V89012345, a different code on each run.
        cod = "V" + System.nanoTime() % 100000000L;
        frmConfig c = alteraEmpresa();
        escreve(c, R.id.conf_txtCodigoECNVendedor, cod);
        ((Esel) c.findViewById(R.id.conf_eselImportaDadosECN)).SetChave("1");
        shadowOf(c).clickMenuItem(Menu.FIRST);
        SaveSettings.setStringSetting(app(), "ecnserver", "http://localhost:" + porta() + "/");
        // Connections closed and the menu rebuilt, so start-up reads the company as just changed.
        fechaLigacoes();
        menu();
    }

    /** The import button again, confirmed; waits for the end of the ECN import. */
    private void importaEcn() {
        imp.findViewById(R.id.but_frmImporta_Importar).performClick();
        ok("Importação de Dados:");
        // Waits for any of four endings (message, failure, "Não é possível…" or a new question),
        // so each test sees whichever alert ends the import and checks it afterwards.
        espera(() -> tituloAlerta().equals("Mensagem:") || tituloAlerta().equals("Falha na Importação:")
                || tituloAlerta().startsWith("Não é possível") || tituloAlerta().equals("Pergunta:"));
    }
}
