/*
 * Drives the app's start-up under Robolectric and checks it through the screens that open.
 * Permissions are denied or granted on the application's shadow, and the system's answer is fed
 * back by resultado, so CheckPermissions reacts as it would on a device. The menu reads its counts
 * and its version warning when it opens. So the tests write rows or configuration first, then
 * close the connections and open a new menu.
 */
package solnelia.elsif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solnelia.elsif.Ambiente.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Start-up: the permissions asked through CheckPermissions, frmMenu's counts and its version warning. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void pedeAsPermissoesEmFalta() {
        // A cleared device with the camera denied, so the launcher's start has one permission left
        // to ask for.
        limpa();
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        frmMenu m = abre(frmMenu.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // frmMenu does not stay open: it finishes and hands over to CheckPermissions.
        assertTrue(m.isFinishing());
        CheckPermissions cp = seguinte(m, CheckPermissions.class);
        ShadowActivity.PermissionsRequest p = shadowOf(cp).getLastRequestedPermission();
        // 10 is also the request code that resultado delivers back, so the two must change
        // together.
        assertEquals(10, p.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, p.requestedPermissions);
        // Granted on the shadow before the answer arrives, so any check the screen makes
        // afterwards sees the camera as granted.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        resultado(cp, PackageManager.PERMISSION_GRANTED);
        assertTrue(cp.isFinishing());
        assertEquals(frmMenu.class.getName(), shadowOf(cp).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        CheckPermissions recusa = abre(CheckPermissions.class, new Intent(app(), CheckPermissions.class));
        // Three denials in a row. After the first and second a new request object appears (i = 0
        // and 1 give true), and after the third none does; the refusal alert below shows instead.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.PermissionsRequest antes = shadowOf(recusa).getLastRequestedPermission();
            resultado(recusa, PackageManager.PERMISSION_DENIED);
            assertEquals(i < 2, antes != shadowOf(recusa).getLastRequestedPermission());
        }
        assertTrue(mensagemAlerta(), mensagemAlerta().startsWith("Não concedeu todas as permissões"));
        ok("Atenção");
        assertTrue(recusa.isFinishing());
        // Drains every activity the screen started; none may be frmMenu, so a refused permission
        // never lets the menu open.
        for (Intent i; (i = shadowOf(recusa).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(i.getComponent()).contains("frmMenu"));
    }

    @Test
    public void menuContaEncomendasERecibosPorEnviar() {
        // The company screen as imported by Ambiente, with no orders yet.
        frmMenu m = empresaImportada();
        assertEquals("Nº de Encomendas Efectuadas: 0", texto(m, R.id.mnu_text_totEncomendas));
        EncomendasIO io = new EncomendasIO(m);
        io.ActualizaEncomenda("C001", "P001", 2, null);
        io.ActualizaEncomenda("C001", "P002", 1, null);
        io.ActualizaEncomenda("C002", "P003", 1, null);
        sql("Insert Into MovEnc (Tipo, Numero, Codigo, Estado) Values ('ENCOMOV01','00000001','C003','N'), ('ENCOMOV01','00000002','C003','A')");
        sql("Insert Into Recibos (Tipo, Numero, Cliente, Valor, EnviadoSQL, Estado) Values "
                + "('R01','00000001','C001',80,'N',''), ('R01','00000002','C001',20,'N','A'), ('R01','00000003','C001',50,'S','')");
        // Counts are read when the menu opens, so the connections are closed and a new menu is
        // built after the writes.
        fechaLigacoes();
        m = menu();
        assertEquals("Nº de Encomendas Efectuadas: 3", texto(m, R.id.mnu_text_totEncomendas));
        // The three receipt rows above differ in Valor, EnviadoSQL and Estado. From them the menu
        // must show a count of 2 and a total of 80.00, in exactly this text with its CR LF line
        // ends.
        assertEquals("Nº de Recibos Efectuados: 2\r\n(Total: 80.00)\r\n", texto(m, R.id.mnu_text_totRecibos));
    }

    @Test
    public void avisaQuandoAVersaoDosDadosEDiferente() {
        frmMenu m = empresaImportada();
        assertEquals("", tituloAlerta());
        DB_Config db = new DB_Config(app(), MainMod.DB_ConfigName);
        db.open();
        // A different LastVersion in the active configuration row is what makes the next menu
        // warn.
        db.Database().execSQL("Update Configura Set LastVersion=? Where Activo=1", new String[] {"000100000132"});
        db.close();
        fechaLigacoes();
        m = menu();
        assertEquals(MainMod.Msg_lastVersionWarning, mensagemAlerta());
        ok("Atenção");
        m.findViewById(R.id.mnu_butRecibos).performClick();
        // The warning comes back on a menu button and no screen opens, so the menu stays blocked
        // after the first warning is dismissed.
        assertEquals(MainMod.Msg_lastVersionWarning, mensagemAlerta());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    /** The system's answer to the request, delivered as the platform delivers it. */
    private static void resultado(Activity a, int r) {
        // The two extras are the names and results arrays that
        // Activity.dispatchRequestPermissionsResult reads. Calling it by reflection with code 10
        // runs the activity's permission callback as on a device; idle then runs whatever that
        // callback posted.
        Intent d = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {r});
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 10), ReflectionHelpers.ClassParameter.from(Intent.class, d));
        idle();
    }
}
