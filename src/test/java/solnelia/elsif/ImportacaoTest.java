/*
 * Creates company EuroGest01 through frmConfig, imports its data and images from the server, and
 * checks that frmMenu then shows the company's name. fechaLigacoes runs between the steps, before
 * each fresh frmMenu is opened.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static solnelia.elsif.Ambiente.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Import from the stand-in server into a company made in frmConfig; frmMenu then shows it. */
@RunWith(RobolectricTestRunner.class)
public class ImportacaoTest {

    @Test
    public void importaEmpresaInventarioEImagens() {
        limpa();
        menu();
        novaEmpresa("EuroGest01", VENDEDOR);
        fechaLigacoes();
        menu();
        importa(true, true);
        // The import reports completion through this alert message.
        assertEquals("Importação Terminada!", mensagemAlerta());
        fechaLigacoes();
        frmMenu m = menu();
        String info = String.join("\n", textos(m));
        // The failure message carries every text on frmMenu, so a miss shows what was there
        // instead.
        assertTrue(info, info.contains("Distribuidora Exemplo"));
    }
}
