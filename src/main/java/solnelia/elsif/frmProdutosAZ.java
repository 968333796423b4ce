/*
 * Shows a product picker as a grid: a row of fixed image buttons, then one button for each
 * distinct first letter of a product description. The letters come from the company products
 * table, or, in inventory mode, from produtosinventario filtered by warehouse and any non-empty
 * location, group, family or subfamily. A letter opens frmProdutosAAZZ, and the fixed buttons open
 * manual search, new product or one of three product lists. onActivityResult passes those results
 * on: in inventory mode the extras go back to the caller, otherwise they lead into
 * frmProdutosLista. A cancel from the list or letter screens closes this one as well.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosAZ extends Activity {
	Context ctx;
	private boolean bigscr;
	Cliente m_cliente;
	/**
	 * Button grid rebuilt by LoadAZ. It sits inside a horizontal scroll view, which sits inside a
	 * vertical one.
	 */
	TableLayout						m_grelha;
	//para o caso do inventario
	private boolean 	minventario;
	private String 		marm;
	private String 		mloc;
	private String 		mgrup;
	private String 		mfam;
	private String 		msubfam;

    /**
     * Always sets inventario and armazem. Empty filter strings add no condition in LoadAZ. No
     * cliente is included, so m_cliente is null in this mode.
     */
    public static Intent GetBaseIntentInv(Context packageContext, String marm, String mloc, String mgrup, String mfam, String msubfam)
    {
      	Intent newIntent = new Intent(packageContext, frmProdutosAZ.class);
      	Bundle b = new Bundle();
     	b.putBoolean("inventario", true);
      	b.putString("armazem", marm);
      	b.putString("localizacao", mloc);
      	b.putString("grupo", mgrup);
      	b.putString("familia", mfam);
      	b.putString("subfamilia", msubfam);
		newIntent.putExtras(b);
		return newIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Seleção de Produto");
		ctx=this;
		bigscr=Funcoes.IsBigDisplay(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			if (extras.containsKey("inventario"))
				minventario=extras.getBoolean("inventario");
			if (extras.containsKey("armazem"))
				marm=extras.getString("armazem");
			if (extras.containsKey("localizacao"))
				mloc=extras.getString("localizacao");
			if (extras.containsKey("grupo"))
				mgrup=extras.getString("grupo");
			if (extras.containsKey("familia"))
				mfam=extras.getString("familia");
			if (extras.containsKey("subfamilia"))
				msubfam=extras.getString("subfamilia");
		}
		// Passed on to every list screen that is opened.
		m_cliente=(Cliente)getIntent().getSerializableExtra("cliente");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ScrollView sv = new ScrollView(ctx);
		sv.setVerticalScrollBarEnabled(true);
		sv.setHorizontalScrollBarEnabled(true);
		addContentView(sv,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		HorizontalScrollView hsv=new HorizontalScrollView(ctx);
		sv.addView(hsv,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		m_grelha.setPadding(0, 30, 0, 30);
		hsv.addView(m_grelha);
		LoadAZ();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		//se veio da frmProdutosLista ou da frmProdutosAAZZ com cancel avanca
		if ((requestCode == MainMod.FRMPRODUTOSLISTA || requestCode == MainMod.FRMPRODUTOSAAZZ) && resultCode == RESULT_CANCELED) {
			finish();
			return;
		}
		if (resultCode != RESULT_OK || data == null)
			return;
		// In inventory mode the extras of the chosen product go back to the caller unchanged. In
		// normal mode an OK from frmProdutosAAZZ matches no branch here.
		if (requestCode == MainMod.FRMPRODUTOSAAZZ && minventario) {
			Intent intent = new Intent();
			intent.putExtras(data.getExtras());
			setResult(RESULT_OK,intent);
			finish();
		} else if (requestCode == MainMod.FRMPRODUTOSPESQUISA_MANUAL) {
			if (minventario) {
				Intent intent = new Intent();
				intent.putExtras(data.getExtras());
				setResult(RESULT_OK,intent);
				finish();
			} else {
				// Reuses the search extras, adds the client and opens the result list.
				Intent intent = new Intent(ctx,frmProdutosLista.class);
				Bundle b = data.getExtras();
				b.putSerializable("cliente", m_cliente);
				intent.putExtras(b);
				startActivityForResult(intent,MainMod.FRMPRODUTOSLISTA);
			}
		} else if (requestCode == MainMod.FRMPRODUTOSNOVOPROD) {
			// Opens the list with letra "NOVO" and the code of the new product.
			Intent intent = new Intent(ctx,frmProdutosLista.class);
			Bundle b = new Bundle();
			b.putString("tipolista", "P");
			b.putString("letra", "NOVO");
			b.putString("codigo", data.getExtras().getString("produto"));
			b.putSerializable("cliente", m_cliente);
			intent.putExtras(b);
			startActivityForResult(intent,MainMod.FRMPRODUTOSLISTA);
		}
	}

	// botao fixo (imagem) no inicio da grelha
	private void AddBotaoFixo(TableRow tr, int img48, int img64, final String ajuda, View.OnClickListener click)
	{
		ImageButton b = new ImageButton(ctx);
		b.setImageResource(bigscr ? img64 : img48);
		b.setMinimumHeight(MainMod.BAZ_Height);
		b.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v1) {
				Toast.makeText(ctx,ajuda,Toast.LENGTH_LONG).show();
				return true;
			}
		});
		b.setOnClickListener(click);
		tr.addView(b);
	}

	/**
	 * Opens a list with no starting letter. The callers use "PP", "PC" and "PE" for the promotion,
	 * client and already-ordered lists.
	 */
	private void AbreLista(String tipolista)
	{
		Intent intent = new Intent(ctx,frmProdutosLista.class);
		Bundle b = new Bundle();
		b.putString("tipolista", tipolista);
		b.putString("letra", "");
		b.putSerializable("cliente", m_cliente);
		intent.putExtras(b);
		startActivityForResult(intent,MainMod.FRMPRODUTOSLISTA);
	}

	private void LoadAZ()
	{
		// Clears the grid so the method can rebuild it from scratch.
		m_grelha.removeAllViews();
		Cursor c=null;
		DB_Inventario dbi=null;
		DB_Empresa db=null ;
		try{
			if(!minventario){
				db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				db.open();
				// One row for each distinct uppercased first character of a description.
				c=db.Database().rawQuery("select distinct upper(substr(descricao,1,1)) as letra1 from produtos Order by descricao;", null);
			}
			else{
				dbi=new DB_Inventario(ctx, MainMod.DB_EmpresaNameInv);
				dbi.open();
				ArrayList<String> args=new ArrayList<String>();
				// Each optional clause appends one placeholder and adds its value to args in the
				// same order. For example, with location "A1" and the other filters empty, the
				// query gets the warehouse and location conditions and args holds [marm, "A1"].
				String sql="select distinct upper(substr(produtodescricao,1,1)) as letra1 from produtosinventario ";
				sql+="where produtosinventario.armazem=? ";args.add(marm);
				if (mloc.trim().length()!=0){
					sql+="and produtosinventario.localizacao=? ";args.add(mloc);}
				if (mgrup.trim().length()!=0){
					sql+="and produtosinventario.grupo=? ";args.add(mgrup);}
				if (mfam.trim().length()!=0){
					sql+="and produtosinventario.familia=? ";args.add(mfam);}
				if (msubfam.trim().length()!=0){
					sql+="and produtosinventario.subfamilia=? ";args.add(msubfam);}
				sql+="Order by produtodescricao";
				c=dbi.Database().rawQuery(sql,Funcoes.ArrayList2Array(args));
			}
			// When the filters match nothing in inventory mode, the screen returns result code 1
			// and closes without showing the grid.
			if (minventario && (c == null || c.getCount() == 0)) {
				//nenhum produto com estes filtros
				if (c != null) c.close();
				if ((dbi!=null)&&(dbi.Database().isOpen())) dbi.close();
				setResult(1);
				finish();
				return;
			}
			final int nwidth = MainMod.BAZ_Width;
			final int nheight = MainMod.BAZ_Height;
			// Number of letter buttons per row, derived from the screen width and the button
			// width.
			int ntotcolunas = Funcoes.getTotBotoesPorCol((Activity) ctx,nwidth);
			TableRow tr = new TableRow(ctx);
			m_grelha.addView(tr);
			// Manual search is offered in both modes. The other fixed buttons appear only outside
			// inventory mode.
			AddBotaoFixo(tr, R.drawable.find_text_48, R.drawable.find_text_64, "Pesquisar os produtos manualmente", new View.OnClickListener() {
				public void onClick(View v1) {
					Intent intent = new Intent(ctx,frmProdutosPesquisaManual.class);
					Bundle b = new Bundle();
					b.putBoolean("inventario", minventario);
					intent.putExtras(b);
					startActivityForResult(intent,MainMod.FRMPRODUTOSPESQUISA_MANUAL);
				}
			});
			if (!minventario) {
				AddBotaoFixo(tr, R.drawable.note_add_48, R.drawable.note_add_64, "Criar um produto novo", new View.OnClickListener() {
					public void onClick(View v1) {
						startActivityForResult(new Intent(ctx,frmProdutosNovoProd.class),MainMod.FRMPRODUTOSNOVOPROD);
					}
				});
				AddBotaoFixo(tr, R.drawable.star_yellow_48, R.drawable.star_yellow_64, "Listar os produtos em promoção", new View.OnClickListener() {
					public void onClick(View v1) {
						AbreLista("PP");
					}
				});
				AddBotaoFixo(tr, R.drawable.users_48, R.drawable.users_64, "Listar os produtos do cliente", new View.OnClickListener() {
					public void onClick(View v1) {
						AbreLista("PC");
					}
				});
				AddBotaoFixo(tr, R.drawable.shopping_cart_48, R.drawable.shopping_cart_64, "Listar os produtos já encomendados", new View.OnClickListener() {
					public void onClick(View v1) {
						AbreLista("PE");
					}
				});
			}
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					tr = new TableRow(ctx);
					m_grelha.addView(tr);
					// i is the position of the next button in the current row. With 4 columns, the
					// fifth letter sets i back to 1 and starts a second letter row. The fixed
					// buttons always stay on their own first row.
					int i = 1;
					do {
						if (i > ntotcolunas) {
							i = 1;
							tr = new TableRow(ctx);
							m_grelha.addView(tr);
						}
						Button b1 = new Button(ctx);
						b1.setText(c.getString(c.getColumnIndex("letra1")));
						b1.setHeight(nheight);
						b1.setWidth(nwidth);
						if (bigscr)
							b1.setTextSize(30);
						b1.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v1) {
								Toast.makeText(ctx,"Listar os produtos cujo a descrição comece pela letra correspondente",Toast.LENGTH_SHORT).show();
								return true;
							}
						});
						b1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v1) {
								// The letter to search for is read back from the clicked button's
								// text.
								String texto = ((Button) v1).getText().toString();
								Intent intent;
								if (!minventario) {
									intent = new Intent(ctx,frmProdutosAAZZ.class);
									Bundle b = new Bundle();
									b.putSerializable("cliente", m_cliente);
									b.putString("letra", texto);
									intent.putExtras(b);
								} else {
									intent = frmProdutosAAZZ.GetBaseIntentInv(ctx, marm, mloc, mgrup, mfam, msubfam, texto);
								}
								startActivityForResult(intent,MainMod.FRMPRODUTOSAAZZ);
							}
						});
						tr.addView(b1);
						i++;
					} while (c.moveToNext());
				}
				c.close();
			}
			// Closes whichever database was opened for this mode.
			if ((db!=null)&&(db.Database().isOpen()))  db.close();
			if ((dbi!=null)&&(dbi.Database().isOpen())) dbi.close();
		}
		catch (Exception e)
		{	Alert a = new Alert(ctx);
			// Any exception is reported through an alert that shows its message.
			a.ShowInfoAlert("ERRO",e.getMessage(), "OK").show();
		}
	}
}
