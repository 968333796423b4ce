package solnelia.elsif;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does (the MAIN/LAUNCHER activity of the manifest), with Robolectric
 * as the host, and prints the title and the texts of the screen that opens, with its alert if one
 * shows. README's start command runs it; its name keeps it out of the test run. The device's files
 * stay between starts, as on a phone; the stand-in server of stubs/ is started if it isn't running.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Ambiente.servidor();
        shadowOf(Ambiente.app()).grantPermissions(MainMod.checkPermissions(Ambiente.app()));
        frmMenu a = Ambiente.menu();
        System.out.println("== " + a.getTitle());
        for (String t : Ambiente.textos(a.findViewById(android.R.id.content)))
            System.out.println(t);
        AlertDialog d = Ambiente.alerta();
        if (d != null) {
            System.out.println("== " + Ambiente.tituloAlerta());
            System.out.println(Ambiente.mensagemAlerta());
            for (int b : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button bt = d.getButton(b);
                if (bt != null && bt.getVisibility() == View.VISIBLE && bt.getText().length() > 0)
                    System.out.println("[" + bt.getText() + "]");
            }
        }
    }
}
