/*
 * Drives the company screens under Robolectric. Each test starts from limpa, opens frmMenu, moves
 * on to frmSelEmpresa and adds companies through frmConfig with the helpers empresa and preenche.
 * Row texts come from lista, which waits until no alert title is set and the adapter exists.
 * frmMenu's label is read through empresaDoMenu, which finishes frmSelEmpresa and waits for the
 * label to be refilled. A row that starts with "Sim" is the active company, so each expected list
 * also records which company is active.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** frmSelEmpresa from frmMenu: companies added through frmConfig, listed, activated; frmMenu shows the active one. */
@RunWith(RobolectricTestRunner.class)
public class EmpresasTest {

    @Test
    public void criaDuasEmpresasEActivaAPrimeira() {
        limpa();
        frmMenu m = menu();
        ok("Bem Vindo ao WEncoMovel");
        frmSelEmpresa sel = seguinte(m, frmSelEmpresa.class);
        // The list has no rows before any company is added.
        assertEquals(0, lista(sel).size());

        empresa(sel, "EuroGest01", "01");
        assertEquals(List.of("Sim sqlsede EuroGest01 01"), lista(sel));
        empresa(sel, "EuroGest02", "02");
        // Adding a second company makes it the active one, so the "Sim" mark moves from EuroGest01
        // to EuroGest02.
        assertEquals(List.of("sqlsede EuroGest01 01", "Sim sqlsede EuroGest02 02"), lista(sel));
        // The label's first two lines give server.database and the vendor, here sqlsede.EuroGest02
        // and Vendedor(02).
        assertEquals("sqlsede.EuroGest02 Vendedor(02)", empresaDoMenu(m, sel));
        // This question appears on returning to frmMenu for a company with no imported data, and
        // the negative button answers it.
        responde("Ainda não Importou Dados!", DialogInterface.BUTTON_NEGATIVE);

        // Menu.FIRST on frmMenu reopens frmSelEmpresa.
        shadowOf(m).clickMenuItem(Menu.FIRST);
        sel = seguinte(m, frmSelEmpresa.class);
        // Row 1 is EuroGest02, which is already active, so activating it with Menu.FIRST + 2 only
        // raises a warning.
        shadowOf(lvw(sel)._getListView()).performItemClick(1);
        shadowOf(sel).clickMenuItem(Menu.FIRST + 2);
        assertEquals("A empresa seleccionada já é a empresa activa!", mensagemAlerta());
        ok("Atenção");
        // Row 0 is the inactive EuroGest01, so activating it goes through "Activar Empresa" and
        // moves the mark.
        shadowOf(lvw(sel)._getListView()).performItemClick(0);
        shadowOf(sel).clickMenuItem(Menu.FIRST + 2);
        ok("Activar Empresa");
        assertEquals(List.of("Sim sqlsede EuroGest01 01", "sqlsede EuroGest02 02"), lista(sel));
        clica(sel, "Empresa");
        // The refreshed label now names EuroGest01 with vendor 01.
        assertEquals("sqlsede.EuroGest01 Vendedor(01)", empresaDoMenu(m, sel));
    }

    @Test
    public void recusaEmpresaRepetida() {
        limpa();
        frmMenu m = menu();
        ok("Bem Vindo ao WEncoMovel");
        frmSelEmpresa sel = seguinte(m, frmSelEmpresa.class);
        empresa(sel, "EuroGest01", "01");
        // The same database with vendor 02 is accepted, so a duplicate is judged on server,
        // database and vendor together.
        empresa(sel, "EuroGest01", "02");
        shadowOf(sel).clickMenuItem(Menu.FIRST);
        frmConfig c = seguinte(sel, frmConfig.class);
        // A third entry that matches EuroGest01/01 exactly is refused, and frmConfig stays open
        // rather than finishing.
        preenche(c, "EuroGest01", "01");
        assertEquals("Já existe a empresa EuroGest01 para o servidor sqlsede e vendedor 01!", mensagemAlerta());
        ok("Atenção:");
        assertFalse(c.isFinishing());

        // lista is called here only for its wait, so the adapter exists before row 1
        // (EuroGest01/02) is clicked.
        lista(sel);
        shadowOf(lvw(sel)._getListView()).performItemClick(1);
        // Menu.FIRST + 1 edits the selected company in frmConfig. Changing its vendor to 01
        // collides with row 0, while 03 saves.
        shadowOf(sel).clickMenuItem(Menu.FIRST + 1);
        c = seguinte(sel, frmConfig.class);
        escreve(c, R.id.conf_txtVendedor, "01");
        shadowOf(c).clickMenuItem(Menu.FIRST);
        assertEquals("Já existe a empresa EuroGest01 para o servidor sqlsede e vendedor 01!", mensagemAlerta());
        ok("Atenção:");
        escreve(c, R.id.conf_txtVendedor, "03");
        shadowOf(c).clickMenuItem(Menu.FIRST);
        volta(sel, c);
        // The edited row now shows vendor 03 and carries the "Sim" mark.
        assertEquals(List.of("sqlsede EuroGest01 01", "Sim sqlsede EuroGest01 03"), lista(sel));
    }

    /** "Nova Empresa": frmConfig filled with the stand-in's address, saved, its result handed back. */
    private static void empresa(frmSelEmpresa sel, String base, String vendedor) {
        // Menu.FIRST on frmSelEmpresa opens a blank frmConfig, and volta returns the flow to sel
        // once it is saved.
        shadowOf(sel).clickMenuItem(Menu.FIRST);
        frmConfig c = seguinte(sel, frmConfig.class);
        preenche(c, base, vendedor);
        volta(sel, c);
    }

    /**
     * Fills every connection field, taking the address from servidor(), saves with Menu.FIRST and
     * calls idle before the caller checks for an alert or a finished frmConfig.
     */
    private static void preenche(frmConfig c, String base, String vendedor) {
        escreve(c, R.id.conf_txtServerAddress, servidor());
        escreve(c, R.id.conf_txtSQLServer, "sqlsede");
        escreve(c, R.id.conf_txtSQLDatabase, base);
        escreve(c, R.id.conf_txtSQLLogin, "sa");
        escreve(c, R.id.conf_txtVendedor, vendedor);
        shadowOf(c).clickMenuItem(Menu.FIRST);
        idle();
    }

    /** Back in frmMenu once frmSelEmpresa is left: the company and vendor its label names, once reloaded. */
    private static String empresaDoMenu(frmMenu m, frmSelEmpresa sel) {
        TextView info = m.findViewById(R.id.mnu_lblInfo);
        // Clearing the label first lets the wait below tell the reloaded text apart from the old
        // text.
        info.setText("");
        // Finishing sel returns control to frmMenu, which fills the label again.
        sel.finish();
        volta(m, sel);
        espera(() -> info.getText().length() > 0);
        // The label is split on CRLF and only its first two lines are joined, e.g.
        // "sqlsede.EuroGest02" + " " + "Vendedor(02)".
        String[] linhas = info.getText().toString().split("\r\n");
        return linhas[0] + " " + linhas[1];
    }

    private static ListViewManager lvw(Activity a) {
        return a.findViewById(R.id.selempresa_lvwEmpresas);
    }

    /** The rows the list shows, once loaded, each as its texts joined by spaces. */
    private static List<String> lista(frmSelEmpresa sel) {
        // Waiting for an empty alert title and a set adapter keeps rows from being read while a
        // dialog from the previous step is open or before loading ends.
        espera(() -> tituloAlerta().isEmpty() && lvw(sel)._getListView().getAdapter() != null);
        return linhas(lvw(sel)._getListView());
    }
}
