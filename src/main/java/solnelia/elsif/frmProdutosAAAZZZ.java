/*
 * Shows, as a grid of buttons, the distinct upper-cased three-character starts of product
 * descriptions that begin with the "letra" extra, and lets the user pick one. onCreate reads the
 * extras into the fields, nests the TableLayout m_grelha in a HorizontalScrollView inside a
 * ScrollView, then calls LoadAaZz to query and fill it. In inventory mode the filter fields narrow
 * a query on produtosinventario, and a click hands a SQL condition back to the caller as the
 * result. Otherwise the query runs on produtos and a click opens frmProdutosLista, whose cancel
 * closes this screen too.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosAAAZZZ extends Activity {
	Context ctx;
	private boolean bigscr;
	Cliente m_cliente;
	TableLayout						m_grelha;
	//para o caso do inventario
	private boolean 	minventario;
	/**
	 * Inventory filters read from the extras; armazem is always matched, while the other four are
	 * added to the query only when non-blank after trimming.
	 */
	private String 		marm;
	private String 		mloc;
	private String 		mgrup;
	private String 		mfam;
	private String 		msubfam;
	
    /**
     * Builds the inventory-mode launch intent: "inventario" is set true and each filter plus the
     * starting prefix goes under the keys onCreate reads back. No "cliente" extra is added, so
     * m_cliente is null in this mode.
     */
    public static Intent GetBaseIntentInv(Context packageContext, String marm, String mloc, String mgrup, String mfam, String msubfam,String mletra)
    {
      	Intent newIntent = new Intent(packageContext, frmProdutosAAAZZZ.class);
      	Bundle b = new Bundle();
     	b.putBoolean("inventario", true);
      	b.putString("armazem", marm);
      	b.putString("localizacao", mloc);
      	b.putString("grupo", mgrup);
      	b.putString("familia", mfam);
      	b.putString("subfamilia", msubfam);
      	b.putString("letra", mletra);
		newIntent.putExtras(b);
		return newIntent;
	}
    
    @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 this.setTitle("Seleção de Produto");
	     ctx=this;
	     bigscr=Funcoes.IsBigDisplay(this);
		 /*verificar se recebeu par*/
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
		  LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        
	        //scroll view
	        ScrollView sv = new ScrollView(ctx);
			sv.setVerticalScrollBarEnabled(true);
			sv.setHorizontalScrollBarEnabled(true);
			// The ScrollView holds a HorizontalScrollView, which holds the button table, so a grid
			// wider or taller than the screen can scroll both ways.
			addContentView(sv,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			//horizontal scroll view
			HorizontalScrollView hsv=new HorizontalScrollView(ctx);
			sv.addView(hsv,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			m_grelha = new TableLayout(ctx);
	  		m_grelha.setGravity(Gravity.CENTER);
	  		hsv.addView(m_grelha);	
	  		
	        //recuperar parametros
	        Bundle extras2 = getIntent().getExtras(); 
	        m_cliente=(Cliente)getIntent().getSerializableExtra("cliente");
	        // The starting prefix is read with no null check on the extras, so every caller must
	        // pass "letra".
	        final String letra =extras2.getString("letra");
	        m_grelha.setPadding(0, 30, 0, 30);
	        LoadAaZz(letra);
	 }
	/**
	 * Only a cancel from frmProdutosLista is handled: this screen then finishes as well, so
	 * backing out of the list also leaves the prefix grid. Any other result is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, 
				Intent data) 
    {
			//se veio da frmProdutosLista com cancel avanca 
			if (requestCode == MainMod.FRMPRODUTOSLISTA && resultCode == RESULT_CANCELED) {
				finish();
			}
		}

	private void LoadAaZz(final String letra)
	{
		// The grid is cleared first so each call rebuilds the buttons from scratch.
		m_grelha.removeAllViews();
		Cursor c=null;
		int ntotcolunas;
		DB_Inventario dbi=null;
		DB_Empresa db=null ; 
		try{
			if(!minventario){
				db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				db.open();
				// Prefix match: with letra "CA" the pattern is "CA%", and each matching
				// description yields its first three characters upper-cased, so "Camisa" gives
				// "CAM"; distinct collapses repeats.
				String[] args = { letra+"%"};
				c=db.Database().rawQuery("select distinct upper(substr(descricao,1,3)) as letra1 from produtos where descricao like ? Order by descricao;", args);
			}
			else{ 
				dbi=new DB_Inventario(ctx, MainMod.DB_EmpresaNameInv);
        		dbi.open();
        		// Each placeholder and its value are appended together, so args always lines up
        		// with the ? marks; with only armazem and familia set, the query takes three
        		// values: the prefix, armazem and familia.
        		ArrayList<String> args=new ArrayList<String>();
       	     	String sql="select distinct upper(substr(produtodescricao,1,3)) as letra1 from produtosinventario  ";
       	     	sql+="where produtodescricao like ? ";args.add(letra+"%");
				sql+="and produtosinventario.armazem=? ";args.add(marm);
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
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					// altura e largura do botao
					final int nwidth = MainMod.BAZ_Width+15;
					final int nheight = MainMod.BAZ_Height;
					// The number of buttons per row is computed from this button width.
					ntotcolunas = Funcoes.getTotBotoesPorCol((Activity) ctx,nwidth);
					TableRow tr = new TableRow(ctx);
					m_grelha.addView(tr);
					// incluir letra anterior
					Button b = new Button(ctx);
					b.setText(letra);
					b.setHeight(nheight);
					b.setWidth(nwidth);
					if (bigscr)
						b.setTextSize(20);
					b.setOnLongClickListener(new View.OnLongClickListener() {
							          		public boolean onLongClick(View v1) {
								          		Toast.makeText(ctx,"Listar os produtos cujo a descrição comece pelas letras correspondentes",Toast.LENGTH_SHORT).show();
								          		return true;
								          	}
								            });
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v1) {
							String texto = ((Button) v1).getText().toString();
							if (minventario) {
								Intent intent = new Intent();
								Bundle b = new Bundle();
								// Returns the chosen prefix as a SQL condition for the caller to
								// append. Single quotes are doubled so the literal stays intact,
								// e.g. O'B gives like 'O''B%'. The value -1 is RESULT_OK.
								b.putString("where", " and upper(substr(produtodescricao,1,3)) like '" + texto.replace("'", "''")+ "%'");
								intent.putExtras(b);
								setResult(-1,intent);
								finish();
							} else {
								Intent intent = new Intent(ctx,frmProdutosLista.class);
								Bundle b = new Bundle();
								b.putString("tipolista", "P");
								b.putString("letra", texto);
								b.putSerializable("cliente",m_cliente);
								intent.putExtras(b);
								startActivityForResult(intent,MainMod.FRMPRODUTOSLISTA);
							}
						}
					});
					tr.addView(b);
					// Starts at 1 because the prefix button already fills the first cell. When i
					// reaches ntotcolunas, a new row starts with i reset to 0 and raised to 1
					// after the add. With 4 columns, the first row holds the prefix button and
					// three results, and each later row holds four.
					int i = 1;
					do {
						if (i >= ntotcolunas) {
							i = 0;
							tr = new TableRow(ctx);
							m_grelha.addView(tr);
						}
						final String texto = c.getString(c.getColumnIndex("letra1"));
						Button b1 = new Button(ctx);
						b1.setText(texto);
						b1.setHeight(nheight);
						b1.setWidth(nwidth);
						if (bigscr)
							b1.setTextSize(20);
						// Same click behaviour as the prefix button; the handler reads the label
						// from the clicked view.
						b1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v1) {
								String texto = ((Button) v1).getText()
										.toString();
								if (minventario) {
									Intent intent = new Intent();
									Bundle b = new Bundle();
									b.putString(
											"where",
											" and upper(substr(produtodescricao,1,3)) like '"
													+ texto.replace("'", "''") + "%'");
									intent.putExtras(b);
									setResult(-1, intent);
									finish();
								} else {
									Intent intent = new Intent(ctx,frmProdutosLista.class);
									Bundle b = new Bundle();
									b.putString("tipolista", "P");
									b.putString("letra", texto);
									b.putSerializable("cliente",m_cliente);
									intent.putExtras(b);
									startActivityForResult(intent,MainMod.FRMPRODUTOSLISTA);
								}
							}
						});
						tr.addView(b1);
						i++;
					} while (c.moveToNext());
				}
			// The cursor is closed whenever one was returned, including an empty one.
			c.close();
			}
			// Only the helper for the current mode is non-null, and it is closed when its database
			// is still open.
			if ((db!=null)&&(db.Database().isOpen()))  db.close();	
			if ((dbi!=null)&&(dbi.Database().isOpen())) dbi.close();
	    }
		catch (Exception e)
		{	Alert a = new Alert(ctx);
	   		// A failure while querying or building the grid shows the exception message in an
	   		// alert; rows added before the failure stay on screen.
	   		a.ShowInfoAlert("ERRO",e.getMessage(), "OK").show();
	   	}
	}
}
