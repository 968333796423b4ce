/*
 * Collects one observation text and returns it, passed through ReplacePelicula, to the calling
 * activity as the obs extra together with the received type, then closes.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

public class frmObsGeralListaIns extends Activity {
	String m_tipoobs;
	boolean bigscr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_tipoobs="";
		bigscr=false;
		
		bigscr=Funcoes.IsBigDisplay(this);
		
		// A tipoobs extra is read from the launching Intent and echoed back on save;
		// frmObsGeralLista reads only the obs value from the result.
		Bundle extras = getIntent().getExtras();		
    	m_tipoobs=extras.getString("tipoobs");
    	    	
    	if (bigscr)
			setContentView(R.layout.obsgerallistains_tab);
		else
			setContentView(R.layout.obsgerallistains); 	
    	
    	final ImageButton butObsGraverStk=(ImageButton)findViewById(R.id.butObsGeralInsGravar);
		final EditText editObs=(EditText)findViewById(R.id.editObsGeralInsObservacao);
		
		butObsGraverStk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent data = new Intent();
				String obs=editObs.getText().toString();
				
				Bundle bundle= new Bundle();
	    		
	    		// Saving returns whatever is typed, even empty text, with RESULT_OK.
	    		bundle.putString("obs",Funcoes.ReplacePelicula(obs));
	    		bundle.putString("tipoobs", Funcoes.ReplacePelicula(m_tipoobs));
	    		data.putExtras(bundle);
	    		setResult(RESULT_OK, data);
	    		finish();
			} 
		});
	}

}
