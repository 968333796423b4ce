/*
 * Activity that only calls the superclass in onCreate, setting no content.
 */
package solnelia.elsif;

import android.app.Activity;
import android.os.Bundle;

public class frmInventarioListaProd extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
