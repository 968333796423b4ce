/*
 * Collects manual client search criteria and hands them back to the calling screen as a result,
 * without searching itself. onCreate picks the layout by display size, binds the input fields and
 * the three selectors, then fills the selectors from distinct values in the Clientes table. A tap
 * on the search button packs the texts and selected keys into a Bundle, sets it as the RESULT_OK
 * result and closes the activity. A long press on that button only shows a hint.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class frmClientesPesquisa extends Activity {


	private EditText editCodigo;
	private EditText editDescricao;
	private EditText editContribuinte;
	private EditText editCodPostal;
	private Esel eselGrupos;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	/**
	 * Holds the activity itself so the anonymous listeners below can pass it where a Context is
	 * needed, since this inside them refers to the listener.
	 */
	Context ctx;
	private boolean bigscr;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ctx=this;
        
        bigscr=Funcoes.IsBigDisplay(this);
        
        setTitle("Pesquisa Manual de Clientes");
        
        // Both layouts must define every view id looked up below, or findViewById returns null and
        // the later calls on those views fail.
        if (bigscr)
        	setContentView(R.layout.frmclientespesquisa_tab);
        else
        	setContentView(R.layout.frmclientespesquisa);

        editCodigo=(EditText)findViewById(R.id.editClientesPesquisar_Codigo);
        editDescricao=(EditText)findViewById(R.id.editClientesPesquisar_Descricao);
        editContribuinte=(EditText)findViewById(R.id.editClientesPesquisar_Contribuinte);
        editCodPostal=(EditText)findViewById(R.id.editClientesPesquisar_CodPost);
        eselGrupos=(Esel)findViewById(R.id.eselClientesPesquisar_Grupo);
        eselFamilia=(Esel)findViewById(R.id.eselClientesPesquisar_Fam);
        eselSubFamilia=(Esel)findViewById(R.id.eselClientesPesquisar_SubFam);


		ImageButton butok=(ImageButton)findViewById(R.id.butClientesPesquisa_Pesquisar);
		// Returning true consumes the long press, so the tap handler does not also fire and close
		// the screen.
		butok.setOnLongClickListener(new View.OnLongClickListener() {		
			public boolean onLongClick(View v) {
				Toast.makeText(ctx,"Efectuar a pesquisa dos clientes",Toast.LENGTH_LONG).show();
				return true;
			}
		});
		butok.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The Intent is returned through setResult rather than started; "letra" always
				// carries "manual", and empty fields are sent as empty strings rather than left
				// out.
				Intent it=new Intent(ctx,frmClientesLista.class);
				Bundle bnd=new Bundle();
				bnd.putString("letra", "manual");
				bnd.putString("codigo", editCodigo.getText().toString());
				bnd.putString("descricao", editDescricao.getText().toString());
				bnd.putString("contribuinte", editContribuinte.getText().toString());
				bnd.putString("codpostal", editCodPostal.getText().toString());
				bnd.putString("Grupo", eselGrupos.GetChave());
				bnd.putString("Familia", eselFamilia.GetChave());
				bnd.putString("SubFamilia", eselSubFamilia.GetChave());
				it.putExtras(bnd);
				setResult(RESULT_OK,it);
				finish();
			}
		});

        // Runs after the selectors are bound, because it writes their lists.
        CriaListas();
    }


    /**
     * Each selector list is a string of key:label; entries that starts with an entry with an empty
     * key for all values. A stored value must have at least four characters: the first three
     * become the key, the fourth is dropped and the rest is the label. So "G01 Norte" gives
     * "G01:Norte;", "G01X" gives "G01:;", and shorter or null values are skipped.
     */
    private void CriaListas() {
		String sTodos="";
		//Preenche os grupos Clientes
		DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		db.open();
		Cursor cc=db.Database().rawQuery("Select distinct Grupo from Clientes Order By Grupo;",null);
		if (cc!=null) {
			sTodos=":Todos;";
			StringBuilder stb=new StringBuilder(sTodos);
			while(cc.moveToNext()) {
				String seta=cc.getString(cc.getColumnIndex("Grupo"));
				if (seta==null || seta.length()<4) continue;
				stb.append(seta.substring(0,3));
				stb.append(":");
				stb.append(seta.substring(4));
				stb.append(";");
			}
			eselGrupos.SetLista(stb.toString());
			cc.close();
		}
		// The same database connection serves all three queries and is closed only after the last
		// one.
		cc=db.Database().rawQuery("Select distinct Familia from Clientes Order By Familia;",null);
		if (cc!=null) {
			sTodos=":Todas;";
			StringBuilder stb=new StringBuilder(sTodos);
			while(cc.moveToNext()) {
				String seta=cc.getString(cc.getColumnIndex("Familia"));
				if (seta==null || seta.length()<4) continue;
				stb.append(seta.substring(0,3));
				stb.append(":");
				stb.append(seta.substring(4));
				stb.append(";");
			}
			eselFamilia.SetLista(stb.toString());
			cc.close();
		}

		cc=db.Database().rawQuery("Select distinct SubFamilia from Clientes Order By SubFamilia;",null);
		if (cc!=null) {
			sTodos=":Todas;";
			StringBuilder stb=new StringBuilder(sTodos);
			while(cc.moveToNext()) {
				String seta=cc.getString(cc.getColumnIndex("SubFamilia"));
				if (seta==null || seta.length()<4) continue;
				stb.append(seta.substring(0,3));
				stb.append(":");
				stb.append(seta.substring(4));
				stb.append(";");
			}
			eselSubFamilia.SetLista(stb.toString());
			cc.close();
		}
		db.close();
	}

}
