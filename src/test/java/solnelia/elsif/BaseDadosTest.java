/*
 * Checks the database layer at start-up and the shared company connection. On a first start the
 * device id comes from the shadowed TelephonyManager, and on later starts it comes from the stored
 * configuration. In these assertions getDatabaseState reads 1 for the ciphered configuration file
 * and 0 once decryptDB has opened it up. The last test switches between DB_Empresa handles and
 * CTabClientes.LoadDB to show that the next reader reopens a closed shared connection.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.sqlcipher.database.SQLiteDatabase;

/** The database layer: device id and configuration at start-up, and the shared company connection. */
@RunWith(RobolectricTestRunner.class)
public class BaseDadosTest {

    private static void imei(String id) {
        // Sets the IMEI that the TelephonyManager shadow reports; it only matters while
        // MainMod.Device_ID is still empty.
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId(id);
    }

    @Test
    public void primeiroArranqueGuardaOIdDoDispositivo() {
        limpa();
        imei("356938035643809");
        frmMenu m = menu();
        assertEquals("356938035643809", MainMod.Device_ID);
        assertTrue(texto(m, R.id.mnu_lblInfo), texto(m, R.id.mnu_lblInfo).startsWith("Não Existem Empresas Criadas"));
        // After the very first start the configuration file is already in state 1, the same state
        // the second test expects after re-ciphering.
        assertEquals(1, FuncoesDB.getDatabaseState(app(), MainMod.DB_ConfigName));
        shadowOf(m).clickMenuItem(android.view.Menu.FIRST + 1); // "Importar Dados do Servidor"
        // With no company, the import option refuses with an alert instead of opening a screen.
        assertEquals("Não pode importar enquanto não Existirem Empresas!", mensagemAlerta());
    }

    @Test
    public void arranqueCifraConfiguracaoSimplesELeEmpresaActiva() {
        empresaImportada();
        String id = MainMod.Device_ID;
        String ficheiro = MainMod.DB_EmpresaName;
        fechaLigacoes();
        // Decrypting with the device id leaves a plain file (state 0), as a configuration written
        // without a cipher would be.
        assertTrue(FuncoesDB.decryptDB(app(), MainMod.DB_ConfigName, id));
        assertEquals(0, FuncoesDB.getDatabaseState(app(), MainMod.DB_ConfigName));

        // a new process on a device that now gives another IMEI
        MainMod.Device_ID = "";
        MainMod.SQLCipherLoadLibs = false;
        imei("999999999999999");
        frmMenu m = menu();
        // The id stays the first one, not the new IMEI, so it is taken from the stored data and
        // not from the phone.
        assertEquals(id, MainMod.Device_ID);
        assertEquals(1, FuncoesDB.getDatabaseState(app(), MainMod.DB_ConfigName));
        // Opening with the old id as the key throws if the file was ciphered with any other key;
        // the handle is closed at once.
        SQLiteDatabase.openDatabase(DADOS + "/databases/" + MainMod.DB_ConfigName, id, null, SQLiteDatabase.OPEN_READONLY).close();
        assertEquals(ficheiro, MainMod.DB_EmpresaName);
        assertEquals("01", MainMod.Vendedor);
        assertTrue(texto(m, R.id.mnu_lblInfo), texto(m, R.id.mnu_lblInfo).startsWith("Distribuidora Exemplo, Lda\r\nVendedor(01)"));
    }

    @Test
    public void empresaLidaFechadaEReabertaPelaLigacaoPartilhada() {
        empresaImportada();
        DB_Empresa db = new DB_Empresa(app(), MainMod.DB_EmpresaName);
        db.open();
        assertTrue(new CTabClientes().LoadDB(app(), "C001")); // opens and "closes" the same connection
        Cursor c = db.Database().rawQuery("Select Descricao from Clientes Where Codigo=?", new String[] {"C002"});
        assertTrue(c.moveToFirst());
        // The handle opened before LoadDB still reads, so LoadDB's close leaves the shared
        // connection open.
        assertEquals("Café Avenida", c.getString(0));
        c.close();

        MainMod.dbEmp.close(); // the real close, as the exports do before copying the file
        assertFalse(MainMod.dbEmp_IsOpen());
        frmFichaCli f = abre(frmFichaCli.class, new Intent(app(), frmFichaCli.class).putExtra("cliente", "C002"));
        // The sheet reads the company database although the shared connection was truly closed, so
        // it reopens it by itself.
        assertTrue(textos(f).contains(" Café Avenida"));

        db.Database().close(); // frmRecibosIns closes the handle itself
        assertTrue(new CTabClientes().LoadDB(app(), "C003"));
        // LoadDB succeeds after the handle was closed behind its back, and it leaves the shared
        // connection open again.
        assertTrue(MainMod.dbEmp_IsOpen());
    }
}
