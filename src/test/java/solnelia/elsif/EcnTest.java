package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.RadioButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Import through ECN (frmImporta's second way in), from the stand-in's ECN service named by the setting "ecnserver". */
@RunWith(RobolectricTestRunner.class)
public class EcnTest {

    private String cod;
    private frmImporta imp;

    @Test
    public void importaPorEcnEMostraClientesEProdutosNasEncomendas() {
        pedeTabelas();
        importaEcn();
        assertEquals("Processo Terminado!", mensagemAlerta());
        assertTrue(valor("Select UltimaImportacaoECN from Config").length() > 0);

        fechaLigacoes();
        frmMenu m = menu();
        m.findViewById(R.id.mnu_butEncomenda).performClick();
        frmEncomendas enc = seguinte(m, frmEncomendas.class);
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        frmClientesAZ caz = seguinte(enc, frmClientesAZ.class);
        clica(caz, "M");
        assertTrue(textos(lista(seguinte(caz, frmClientesLista.class), R.id.listView1)).contains("Mercearia Central"));
        enc.findViewById(R.id.butencomendas_AZ).performClick();
        frmProdutosAZ paz = seguinte(enc, frmProdutosAZ.class);
        clica(paz, "A");
        frmProdutosAAZZ aazz = seguinte(paz, frmProdutosAAZZ.class);
        clica(aazz, "AR");
        assertTrue(textos(lista(seguinte(aazz, frmProdutosLista.class), R.id.listView1)).contains("Arroz agulha 1 kg"));
    }

    @Test
    public void recusaFicheiroQueComecaPorLinhaDesconhecida() throws Exception {
        pedeTabelas();
        File f = new File(dadosServidor(), "ecn").listFiles((d, n) -> n.startsWith("E" + cod + "R"))[0];
        String registos = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(f.toPath(), ("k" + cod + "\r\n" + registos).getBytes(StandardCharsets.ISO_8859_1));
        importaEcn();
        assertEquals("Falha na Importação:", tituloAlerta());
        assertEquals("Erro ao Importar Registos da Tabela ", mensagemAlerta());
        assertEquals("3 ", valor("Select (Select count(*) from Clientes) || ' ' || UltimaImportacaoECN from Config"));
    }

    /**
     * The imported company with ImportaDadosECN on and an ECN vendor code of its own (so the stand-in holds no
     * earlier transaction of it); frmImporta, on ECN, asks for the tables (the update request, answered at once).
     */
    private void pedeTabelas() {
        empresaImportada();
        cod = "V" + System.nanoTime() % 100000000L;
        frmConfig c = alteraEmpresa();
        escreve(c, R.id.conf_txtCodigoECNVendedor, cod);
        ((Esel) c.findViewById(R.id.conf_eselImportaDadosECN)).SetChave("1");
        shadowOf(c).clickMenuItem(Menu.FIRST);
        SaveSettings.setStringSetting(app(), "ecnserver", "http://localhost:" + porta() + "/");
        fechaLigacoes();
        menu();
        imp = abre(frmImporta.class, new Intent(app(), frmImporta.class));
        ((RadioButton) imp.findViewById(R.id.frmimporta_ecn)).setChecked(true);
        imp.findViewById(R.id.but_frmImporta_Importar).performClick();
        ok("Importação de Dados:");
        responde("Pergunta:", DialogInterface.BUTTON_POSITIVE);
        espera(() -> alerta() == null);
    }

    /** The import button again, confirmed; waits for the end of the ECN import. */
    private void importaEcn() {
        imp.findViewById(R.id.but_frmImporta_Importar).performClick();
        ok("Importação de Dados:");
        espera(() -> tituloAlerta().equals("Mensagem:") || tituloAlerta().equals("Falha na Importação:")
                || tituloAlerta().startsWith("Não é possível") || tituloAlerta().equals("Pergunta:"));
    }
}
