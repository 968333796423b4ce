/*
 * Dialog subclass whose constructor passes only the context to Dialog, and whose onCreate just
 * calls Dialog's own.
 */
package solnelia.elsif;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class Edata_dlg extends Dialog {

    public Edata_dlg (Context context, String title, String message, String but1) {
        super(context);



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
