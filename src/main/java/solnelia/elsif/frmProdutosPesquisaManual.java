/*
 * Collects manual product-search criteria and hands them back to the activity that launched it,
 * rather than running the search itself. In the default mode it returns the typed code and
 * description plus the keys picked in three selectors, whose options are loaded from the distinct
 * Grupo, Familia and SubFamilia values of Produtos. With the "inventario" extra set, it hides
 * those selectors and returns only a text filter aimed at ProdutosInventario. A long press on an
 * empty code field can open the scanner, and a scanned barcode triggers the search at once.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

public class frmProdutosPesquisaManual extends Activity {

	private EditText editCodigo;
	private EditText editDescricao;
	private Esel eselGrupos;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	private boolean bigscr;
	/**
	 * Read from the "inventario" extra; stays false when there are no extras or the key is absent.
	 */
	private boolean minventario;
	ImageButton butPesquisar;

	Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners below can use the activity as their Context.
		ctx=this;
		bigscr=Funcoes.IsBigDisplay(this);
		this.setTitle("Pesquisa Manual de Produtos");
		if (bigscr)
			setContentView(R.layout.frmprodutospesquisamanual_tab);
		else	
			setContentView(R.layout.frmprodutospesquisamanual);
		minventario=false;
		Bundle extras=getIntent().getExtras();
		if (extras!=null)
		{
			if (extras.containsKey("inventario"))
				minventario=extras.getBoolean("inventario");
		}
		editCodigo=(EditText)findViewById(R.id.editProdutosPesquisaManual_Codigo);
		editDescricao=(EditText)findViewById(R.id.editProdutosPesquisaManual_Descricao);
		eselGrupos=(Esel)findViewById(R.id.eselProdutosPesquisar_Grupo);
		eselFamilia=(Esel)findViewById(R.id.eselProdutosPesquisar_Fam);
		eselSubFamilia=(Esel)findViewById(R.id.eselProdutosPesquisar_SubFam);
		editCodigo.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (MainMod.RecScanner==1)
				{
					if (editCodigo.getText().toString().trim().length()==0)
					{
						Intent it=frmScanner.GetBaseIntent(ctx,"Scan");
						startActivityForResult(it, MainMod.FRMSCANNER);
					}
				}
				// Returning false leaves the event unconsumed, so the field's default long-press
				// handling still runs.
				return false;
			}
		});
		butPesquisar=(ImageButton)findViewById(R.id.butProdutosPesquisaManual_Pesquisar);
		butPesquisar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Efectuar a pesquisa dos produtos", Toast.LENGTH_LONG).show();
				// Returning true consumes the long press, so the hint does not also trigger a
				// click.
				return true;
			}
		});
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This intent is never started; it only carries the criteria back as result data.
				Intent it=new Intent(ctx,frmProdutosLista.class);
				Bundle b=new Bundle();
				if (!minventario)
				{
					b.putString("letra", "Manual");
					b.putString("codigo", editCodigo.getText().toString());
					b.putString("descricao", editDescricao.getText().toString());
					b.putString("grupo", eselGrupos.GetChave());
					b.putString("familia", eselFamilia.GetChave());
					b.putString("subfamilia", eselSubFamilia.GetChave());
					b.putString("tipolista", "Manual");
				}
				else
				{
					// quotes are doubled so the text stays inside the SQL literal
					String w="";
					// Each non-empty field adds a clause starting with " and ", so the fragment is
					// appended after an existing condition, and it is "" when both fields are
					// blank. For example, code "AB" gives " and ProdutosInventario.Produto Like
					// '%AB%'".
					if (editCodigo.getText().toString().trim().length()!=0)
						w=w.concat(" and ProdutosInventario.Produto Like '%"+editCodigo.getText().toString().trim().replace("'", "''")+"%'");
					if (editDescricao.getText().toString().trim().length()!=0)
						w=w.concat(" and ProdutosInventario.ProdutoDescricao Like '%"+editDescricao.getText().toString().trim().replace("'", "''")+"%'");
					b.putString("where", w);
				}
				it.putExtras(b);
				setResult(Activity.RESULT_OK,it);
				finish();
			}
		});
		// Inventory mode skips CriaListas, so the Produtos table is not queried.
		if (minventario)
		{
			((LinearLayout)findViewById(R.id.propesq_loGrupo)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.propesq_loFamilia)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.propesq_loSubFamilia)).setVisibility(View.GONE);
		}
		else
			CriaListas();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==Activity.RESULT_OK)
		{
			try {
				if (requestCode==MainMod.FRMSCANNER)
				{
					Bundle b=data.getExtras();
					String s="";
					s=b.getString("barcode");
					editCodigo.setText(s);
					editCodigo.requestFocus();
					// Clicking search here returns the scanned code straight to the caller and
					// closes this screen.
					butPesquisar.performClick();
				}
			} catch (Exception e) {
				// Any failure, such as a result without extras, is logged and the code field stays
				// as it was.
				Log.e("Scan", e.getMessage(), e);
			}
		}
	}

	/**
	 * Must run after the three selectors have been looked up in onCreate; it fills each one from
	 * its own distinct, ordered query.
	 */
	private void CriaListas()
	{
		String lista="";
		DB_Empresa db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c=db.Database().rawQuery("Select distinct Grupo from Produtos Order By Grupo;", null);
		if (c!=null)
		{
			// Options use a "key:label;" format, and the leading entry has an empty key meaning no
			// filter.
			StringBuilder lb=new StringBuilder(":Todos;");
			while (c.moveToNext())
			{
				String grupo=c.getString(c.getColumnIndex("Grupo"));
				// Only values longer than three characters are listed: the first three become the
				// key and the text from index 4 becomes the label, so the character at index 3 is
				// dropped. For example, "001 Bebidas" becomes "001:Bebidas;".
				if (grupo.length()>3)
				{
					lb.append(grupo.substring(0, 3));
					lb.append(":");
					lb.append(grupo.substring(4));
					lb.append(";");
				}
			}
			lista=lb.toString();
			eselGrupos.SetLista(lista);
			c.close();
		}
		c=db.Database().rawQuery("Select distinct Familia from Produtos Order By Familia;", null);
		if (c!=null)
		{
			StringBuilder lb=new StringBuilder(":Todas;");
			while (c.moveToNext())
			{
				String familia=c.getString(c.getColumnIndex("Familia"));
				if (familia.length()>3)
				{
					lb.append(familia.substring(0, 3));
					lb.append(":");
					lb.append(familia.substring(4));
					lb.append(";");
				}
			}
			lista=lb.toString();
			eselFamilia.SetLista(lista);
			c.close();
		}
		c=db.Database().rawQuery("Select distinct SubFamilia from Produtos Order By SubFamilia;", null);
		if (c!=null)
		{
			StringBuilder lb=new StringBuilder(":Todas;");
			while (c.moveToNext())
			{
				String subfamilia=c.getString(c.getColumnIndex("SubFamilia"));
				if (subfamilia.length()>3)
				{
					lb.append(subfamilia.substring(0, 3));
					lb.append(":");
					lb.append(subfamilia.substring(4));
					lb.append(";");
				}
			}
			lista=lb.toString();
			eselSubFamilia.SetLista(lista);
			c.close();
		}
		db.close();
	}
}
