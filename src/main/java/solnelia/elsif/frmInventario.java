/*
 * An Android screen for counting stock in an inventory kept in a local database table,
 * ProdutosInventario. The user sets warehouse, location, group, family and subfamily filters on a
 * separate screen, then loads matching rows either by typing or scanning a product code or by
 * picking a selection on a product search screen. Each load runs in backgroundtask, which builds
 * the Inventario list m_tabela off the UI thread, and then binds it to the list through
 * InventarioAdapter. In each row the counted quantity can be raised or lowered by one or edited
 * through a value dialog, and every change is written straight back to the database.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The five filter fields are shared state: the filter screen fills them, and CriaSQL and the
 * product search screen read them.
 */
public class frmInventario extends Activity {

	ListView m_listview;

	/**
	 * Receives each background task's result in onPostExecute.
	 */
	String Resultado;
	/**
	 * Replaced by each background load that runs its query; it stays null until the first one
	 * does, which onPostExecute guards against.
	 */
	ArrayList<Inventario> m_tabela ;
	private InventarioAdapter m_adapter;
	private Context m_ctx;

	private String m_armazem = "";
	private String m_localizacao = "";
	private String m_grupo = "";
	private String m_familia = "";
	private String m_subfamilia = "";
	
	ImageButton butValidarScanner;
	private EditText txtProduto;
	/**
	 * Set once in onCreate; it selects the tablet layouts both for the activity and for each list
	 * row inflated by the adapter.
	 */
	private boolean bigscr;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ctx = this;
        
        // The choice of layout must come before any findViewById, because both layouts are
        // expected to hold the same view ids.
        bigscr = Funcoes.IsBigDisplay(this); 
        if (bigscr)
            setContentView(R.layout.frminventario_tab);
        else
        	setContentView(R.layout.frminventario);
        
        m_listview = (ListView) findViewById(R.id.inventario_lvwProdutos);
        
        Funcoes.SetCorCab(this,R.id.inv_cabproduto);
        Funcoes.SetCorCab(this,R.id.inv_cabref1);
        Funcoes.SetCorCab(this,R.id.inv_cabref2);
        Funcoes.SetCorCab(this,R.id.inv_cabarm);
        Funcoes.SetCorCab(this,R.id.inv_cabfor);

        setTitle("Inventário");
     
        LinearLayout loScanner = (LinearLayout)findViewById(R.id.inventario_loScanner);
        // When the scanner setting is 0, the scanner strip is emptied, so butValidarScanner and
        // txtProduto stay null; later code that touches txtProduto checks for null first.
        if (MainMod.RecScanner == 0) {
        	loScanner.removeAllViews();
        	
        } else {
        	 
		    butValidarScanner = (ImageButton)findViewById(R.id.inventario_butValidar);
		    butValidarScanner.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		        	// The "N" flag makes LoadTabela skip the query when the code box is empty, so
		        	// pressing validate with no code only redraws the current list.
		        	new backgroundtask().execute(CriaSQL(),"N");
		       }
		    });
		    butValidarScanner.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View v){
					Toast.makeText(m_ctx,"Efectuar a validação do código introduzido.",Toast.LENGTH_LONG).show();
					return true;
				}
	   		});
        	
	        txtProduto = (EditText)findViewById(R.id.inventario_txtCodigo);
	        // TYPE_NULL stops the soft keyboard from opening while a hardware scanner types into
	        // the field; the touch listener below switches to text input when the user wants to
	        // type by hand.
	        txtProduto.setInputType(InputType.TYPE_NULL);
	        
	        txtProduto.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the first touch while in TYPE_NULL mode is consumed. It turns on text
					// input without suggestions, and later touches return false so the field
					// handles them normally.
					if (txtProduto.isEnabled()) {
						if (txtProduto.getInputType() == InputType.TYPE_NULL) {
			            	txtProduto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							return true;
						}
					}
					return false;
				}
	        });

	        txtProduto.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						new backgroundtask().execute(CriaSQL(),"N");
					}
					// Returning false lets the Enter key carry on to the EditText as well.
					return false;
				}
	        });

	        txtProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// Leaving the field with a code still in it also runs the lookup, so a typed
					// code is applied even without pressing Enter or validate.
					if(!hasFocus){
						String x = txtProduto.getText().toString().trim();
						if (x.length() > 0) {
							new backgroundtask().execute(CriaSQL(),"N");
						}
					}
				}
	        });
	        
	        txtProduto.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View v){
					// A long press opens the scanner only when the box is empty; the code it
					// returns arrives in onActivityResult under FRMSCANNER.
					if (txtProduto.getText().toString().trim().length() == 0) {
						Intent i = frmScanner.GetBaseIntent(m_ctx,"Scan");
						startActivityForResult(i,MainMod.FRMSCANNER); 
					}
					return false;
				}
	        });

        }

	        
        ImageButton butFiltros= (ImageButton)findViewById(R.id.inventario_butFiltros);
        butFiltros.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
				// The current filter values are sent to the filter screen so it can show them, and
				// the edited values come back in onActivityResult.
				Intent i = new Intent(m_ctx,frmInventarioFiltros.class); 
				
				Bundle b = new Bundle();
				b.putString("armazem",m_armazem);	 
				b.putString("localizacao",m_localizacao);
				b.putString("grupo",m_grupo);	 
				b.putString("familia",m_familia);
				b.putString("subfamilia",m_subfamilia);
				i.putExtras(b);
				startActivityForResult(i,MainMod.FRMINVENTARIOFILTROS);					        	  
	      }
	    });
        butFiltros.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v){
		        Toast.makeText(m_ctx,"Seleção de filtros de produtos",Toast.LENGTH_LONG).show();
				return true;
			}
        });
        
        ImageButton butSelProdutos= (ImageButton)findViewById(R.id.inventario_butSelProdutos);
        butSelProdutos.setOnClickListener(new View.OnClickListener() {
  	      public void onClick(View v) {
			// The product search screen gets the same five filters and returns a ready "where"
			// fragment, which onActivityResult runs with the "S" flag.
			Intent i = frmProdutosAZ.GetBaseIntentInv(m_ctx,m_armazem,m_localizacao,m_grupo, m_familia, m_subfamilia);	
			startActivityForResult(i,MainMod.FRMPRODUTOSAZ); 
  	      }
        });
        butSelProdutos.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v){
		        Toast.makeText(m_ctx,"Pesquisar os produtos existentes mediante os filtros aplicados.",Toast.LENGTH_LONG).show();
				return true;
			}
        });
        
        // The filter fields start out empty, so a newly created activity opens the filter screen
        // at once, before the user can run any search.
        if (m_armazem.length() == 0){
			Intent i = new Intent(m_ctx,frmInventarioFiltros.class); 
			Bundle b = new Bundle();
			b.putString("armazem",m_armazem);	 
			b.putString("localizacao",m_localizacao);
			b.putString("grupo",m_grupo);	 
			b.putString("familia",m_familia);
			b.putString("subfamilia",m_subfamilia);
			i.putExtras(b);
			startActivityForResult(i,MainMod.FRMINVENTARIOFILTROS);					        	  
        }
            
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A scanned code is put into the text box and then sent through a simulated click on
		// validate, so it takes the same path as a typed code.
		if (resultCode==RESULT_OK) { 
			try {
				if (requestCode == MainMod.FRMSCANNER) {
					Bundle b = data.getExtras();
					String cod = b.getString("barcode");
					
					txtProduto.setText(cod);
					txtProduto.requestFocus();	
					butValidarScanner.performClick();
				}
			} catch (Exception e) {
				Log.e("Scan", e.getMessage(), e);
			}
		}

		if (resultCode==RESULT_OK) { 
			// Receiving new filters only stores them and does not reload the list; they take
			// effect on the next CriaSQL call or product search.
			if (requestCode == MainMod.FRMINVENTARIOFILTROS) {
				m_armazem = data.getExtras().getString("armazem"); 	
				m_localizacao = data.getExtras().getString("localizacao");
				m_grupo = data.getExtras().getString("grupo"); 	
				m_familia = data.getExtras().getString("familia");
				m_subfamilia = data.getExtras().getString("subfamilia");
			    
			}		
			if (requestCode == MainMod.FRMPRODUTOSAZ) {
				String sql = data.getExtras().getString("where");	 
				// "S" forces the query to run even though the code box is empty.
				new backgroundtask().execute(sql,"S");
			}	
		}
		// Result code 1 from the product search screen means it found nothing, and that is
		// reported to the user here.
		if (resultCode==1) { 
			if (requestCode == MainMod.FRMPRODUTOSAZ) {
				new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não existem produtos nestas condições de pesquisa!", "OK").show();
			}
		}
	}
    
    /**
     * Builds the tail of the WHERE clause that LoadTabela appends after "Where
     * NumRegisto=NumRegisto". That condition holds for every row, so each part here can begin with
     * " and", and an empty result loads the whole table.
     */
    private String CriaSQL(){
    	StringBuilder sb = new StringBuilder();
    	
     	String codproduto  = ((EditText) findViewById(R.id.inventario_txtCodigo)).getText().toString();     	
    	// Carriage returns and line feeds are removed so a code that a scanner ends with a line
    	// break still matches.
    	codproduto = codproduto.replace("\r","").replace("\n","");
     	
		if (codproduto.length() <= 0) {
	    	// A null filter, possible if the filter screen leaves out a key, would throw here.
	    	if (!m_armazem.toLowerCase().equals("todos")){
		    	sb.append(" and Armazem='");
		    	sb.append(m_armazem.replace("'", "''"));
		    	sb.append("'");
	    	}
	
	    	if (!m_localizacao.toLowerCase().equals("todos")){
	    		
		    	sb.append(" and Localizacao='");
		    	sb.append(m_localizacao.replace("'", "''"));
		    	sb.append("'");
	    	}

	    	if (!m_grupo.toLowerCase().equals("todos")){
		    	sb.append(" and Grupo='");
		    	sb.append(m_grupo.replace("'", "''"));
		    	sb.append("'");
	    	}

	    	if (!m_familia.toLowerCase().equals("todos")){
		    	sb.append(" and familia='");
		    	sb.append(m_familia.replace("'", "''"));
		    	sb.append("'");
	    	}
	    	
	    	if (!m_subfamilia.toLowerCase().equals("todos")){
		    	sb.append(" and subfamilia='");
		    	sb.append(m_subfamilia.replace("'", "''"));
		    	sb.append("'");
	    	}
		} else {
			// When a code is given, the filters are ignored and products are matched anywhere in
			// the Produto column by LIKE '%...%' on the text returned by Funcoes.ReplacePelicula.
			sb.append(" and Produto like '%" + Funcoes.ReplacePelicula(codproduto) +"%' ");
		}   	
    	
    return sb.toString();
    }
    
    /**
     * params[0] is the WHERE tail and params[1] is the "S"/"N" flag; each execute needs a new
     * instance because an AsyncTask runs only once.
     */
    private class backgroundtask extends AsyncTask<String, Void, String>  
    { 

    	/**
    	 * Created per task with the activity as context, shown before the work starts and closed
    	 * in onPostExecute.
    	 */
    	private final ProgressDialog dialog = new ProgressDialog(frmInventario.this);
     
    	@Override
    	protected void onPreExecute() 
    	{ 
    		dialog.setMessage("Aguarde por Favor");
    		dialog.show();
    		super.onPreExecute();
    	} 
    	@Override
    	protected String doInBackground(String... params) { 
    		
    		LoadTabela(params[0],params[1]);
    		return null;
    	} 

    	@Override 
    	protected void onPostExecute(String result)    
    	{ 
    		super.onPostExecute(result);
    		dialog.dismiss();
    		// doInBackground always returns null, so Resultado is set to null.
    		Resultado = result;
    	
        	// A new adapter is made on every load instead of refreshing the old one. If m_tabela
        	// is still null, an empty list is shown.
        	m_adapter = new InventarioAdapter(m_ctx,m_tabela != null ? m_tabela : new ArrayList<Inventario>());
        	m_listview.setAdapter(m_adapter);
        	
        	// The code box is cleared and focused again so the next scan goes straight into it.
        	if (txtProduto != null) {
	        	txtProduto.setText("");
	        	txtProduto.requestFocus();	
        	}

    	} 
    	
    	/**
    	 * Runs on the background thread and fills m_tabela with every matching row in cursor
    	 * order.
    	 */
    	private void LoadTabela(String condicao,String pesquisa) { 
    		try {
    			
    			// With "N" and an empty code box it returns before touching m_tabela, so
    			// onPostExecute shows the previous list again.
    			if (!pesquisa.equals("S")) {
	    			if (txtProduto.getText().toString().trim().length() == 0) {
	    				return;
	    			}
    			}

    			// A new list is assigned before the query. If an exception follows, the partial
    			// list gathered so far is what gets displayed.
    			m_tabela = new ArrayList<Inventario>();
    			DB_Inventario dbinv = new DB_Inventario(m_ctx,MainMod.DB_EmpresaNameInv);
		    	dbinv.open();	  	
				Cursor mCur = dbinv.Database().rawQuery("Select * from ProdutosInventario Where NumRegisto=NumRegisto " + condicao,null);
	            // getCount is checked before the do-while loop because the loop reads the first
	            // row without testing it.
	            if (mCur!=null && mCur.getCount() > 0) {
		            mCur.moveToFirst();
		            do  {
		            	Inventario prod = new Inventario();

		            	prod.NumRegisto = mCur.getInt(mCur.getColumnIndex("NumRegisto"));
		            	prod.Produto = mCur.getString(mCur.getColumnIndex("Produto"));
		            	prod.ProdutoDescricao = mCur.getString(mCur.getColumnIndex("ProdutoDescricao"));
		            	prod.Quantidade = mCur.getDouble(mCur.getColumnIndex("Quantidade"));
		            	prod.Localizacao = mCur.getString(mCur.getColumnIndex("Localizacao"));
		            	prod.Lote = mCur.getString(mCur.getColumnIndex("Lote"));
		            	prod.Estacao = mCur.getString(mCur.getColumnIndex("Estacao"));
		            	prod.Sexo = mCur.getString(mCur.getColumnIndex("Sexo"));
		            	prod.Referencia = mCur.getString(mCur.getColumnIndex("Referencia"));
		            	prod.Modelo = mCur.getString(mCur.getColumnIndex("Modelo"));
		            	prod.Cor = mCur.getString(mCur.getColumnIndex("Cor"));
		            	prod.Tamanho = mCur.getString(mCur.getColumnIndex("Tamanho"));
		            	prod.Comprimento = mCur.getString(mCur.getColumnIndex("Comprimento"));
		            	prod.Fornecedor = mCur.getString(mCur.getColumnIndex("Fornecedor"));
		            	prod.DataFabrico = mCur.getString(mCur.getColumnIndex("DataFabrico"));
		            	prod.DataValidade = mCur.getString(mCur.getColumnIndex("DataValidade"));
		            	prod.Existencia = mCur.getDouble(mCur.getColumnIndex("Existencia"));

		            	m_tabela.add(prod);


		            } while (mCur.moveToNext());
	            }
	            if (mCur != null) mCur.close();
				dbinv.close();
			
    		} catch (Exception e) {
    			// Any failure, such as a missing column, is only printed, and the screen still
    			// updates.
    			e.printStackTrace();    			
    		}
    		
    		return;
    	}
    	
    }
    
    /**
     * Binds Inventario rows to list items. Listeners are set again on every getView call, so a
     * recycled view always acts on the record it is showing at that moment.
     */
    public class InventarioAdapter extends BaseAdapter {

    	private Context context;
    	private ArrayList<Inventario> elements;

    	public InventarioAdapter(Context context, ArrayList<Inventario> elements) { 
    		this.elements = elements; 
    		this.context = context; 
    	}
     
    	public int getCount() { 
    		return elements.size(); 
    	}   
    	public Object getItem(int position) { 
    		return elements.get(position); 
    	}
    	public long getItemId(int position) { 
    		return position; 
    	}

        /**
         * Only tells the list to redraw; the position is not used and nothing is taken out of
         * elements.
         */
        public void Remove(int posicao){
            notifyDataSetChanged();
        }
     
        /**
         * Views are reused once inflated. That is why every visibility setting is made in both
         * branches, so a recycled row never keeps the state of the row it showed before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

        	final Inventario t = (Inventario) elements.get(position);
        	 
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			if (bigscr)
        			convertView = inflater.inflate(R.layout.frminventariolista_tab, null);
    			else
    				convertView = inflater.inflate(R.layout.frminventariolista, null);
    		} 
            
    		TextView txtC = (TextView) convertView.findViewById(R.id.invlista_txtcodigo);
    		txtC.setText(t.Produto);
    		
    		// The stock-on-hand column appears only when this setting is exactly 1, formatted with
    		// the configured number of quantity decimals.
    		if (MainMod.Config_VerExistenciasInventario == 1){
        		TextView txtCabexiste = (TextView) convertView.findViewById(R.id.invlista_txtcabExist);
        		txtCabexiste.setVisibility(View.VISIBLE);
        		TextView txtexiste = (TextView) convertView.findViewById(R.id.invlista_txtexiste);
        		txtexiste.setVisibility(View.VISIBLE);
        		txtexiste.setText(Funcoes.FDNum(t.Existencia,MainMod.Config_DecimaisQuantidade));  	

    		} else {
        		((TextView) convertView.findViewById(R.id.invlista_txtcabExist)).setVisibility(View.INVISIBLE);
        		((TextView) convertView.findViewById(R.id.invlista_txtexiste)).setVisibility(View.INVISIBLE);
    		}

    		TextView txtD = (TextView) convertView.findViewById(R.id.invlista_txtDescricao);
    		txtD.setText(t.ProdutoDescricao);

    		// The value control is disabled for direct typing and opens its editor on a dialog.
    		// The confirmed value is stored in the row object and the database, and the list is
    		// redrawn.
    		Valor valFactor = (Valor) convertView.findViewById(R.id.invlista_evalQuantidade);
    		valFactor.setEnabled(false);
    		valFactor.setEditOnAlert(true);
    		valFactor.setValor((double)t.Quantidade);
    		valFactor.setOnValorAlertListener(new Valor.onValorAlertListener() { 
    			@Override
    			public void onValorAlert(double valor) {
    				t.Quantidade = valor;
    				ActualizaRegisto(t.NumRegisto,(double)valor);
    				notifyDataSetChanged();
    			}
    		});     
    		
         	TextView lblCabLote = (TextView) convertView.findViewById(R.id.invlista_lblCabLote);
        	TextView lblCabEstacao = (TextView) convertView.findViewById(R.id.invlista_lblCabEstacao);
        	TextView lblCabSexo = (TextView) convertView.findViewById(R.id.invlista_lblCabSexo);
        	TextView lblCabReferencia = (TextView) convertView.findViewById(R.id.invlista_lblCabReferencia);
        	TextView lblCabModelo = (TextView) convertView.findViewById(R.id.invlista_lblCabModelo);
        	TextView lblCabCor = (TextView) convertView.findViewById(R.id.invlista_lblCabCor);
        	TextView lblCabTamanho = (TextView) convertView.findViewById(R.id.invlista_lblCabTamanho);
        	TextView lblCabComprimento = (TextView) convertView.findViewById(R.id.invlista_lblCabComprimento);
            
        	// There are three header modes. A row with a lot shows the lot header and turns the
        	// station and sex headers into validity and manufacture date headers. A row with no
        	// lot and no attributes hides all of them. Any other row shows the attribute headers.
        	if (t.Lote.trim().length() > 0) {
            	lblCabLote.setVisibility(View.VISIBLE);
            	lblCabEstacao.setVisibility(View.VISIBLE);
            	lblCabEstacao.setText("Dt.Valid.");
            	lblCabSexo.setVisibility(View.VISIBLE);
            	lblCabSexo.setText("Dt.Fabric.");
            	
            	lblCabReferencia.setVisibility(View.INVISIBLE);
            	lblCabModelo.setVisibility(View.INVISIBLE);
            	lblCabCor.setVisibility(View.INVISIBLE);
            	lblCabTamanho.setVisibility(View.INVISIBLE);
            	lblCabComprimento.setVisibility(View.INVISIBLE);
        	
            } else if (TemReferencias(t) == false){        			
            	lblCabLote.setVisibility(View.INVISIBLE);
            	lblCabEstacao.setVisibility(View.INVISIBLE);
            	lblCabSexo.setVisibility(View.INVISIBLE);
            	
            	lblCabReferencia.setVisibility(View.INVISIBLE);
            	lblCabModelo.setVisibility(View.INVISIBLE);
            	lblCabCor.setVisibility(View.INVISIBLE);
            	lblCabTamanho.setVisibility(View.INVISIBLE);
            	lblCabComprimento.setVisibility(View.INVISIBLE);
            	
        	} else {
            	lblCabLote.setVisibility(View.INVISIBLE);
            	lblCabEstacao.setVisibility(View.VISIBLE);
            	lblCabEstacao.setText("Estação");
            	lblCabSexo.setVisibility(View.VISIBLE);
            	lblCabSexo.setText("Sexo");

            	lblCabReferencia.setVisibility(View.VISIBLE);
            	lblCabModelo.setVisibility(View.VISIBLE);
            	lblCabCor.setVisibility(View.VISIBLE);
            	lblCabTamanho.setVisibility(View.VISIBLE);
            	lblCabComprimento.setVisibility(View.VISIBLE);
            	
            }

            TextView lblLocalizacao = (TextView) convertView.findViewById(R.id.invlista_lblLocalizacao);
            lblLocalizacao.setText(t.Localizacao);
            
            TextView lblLote = (TextView) convertView.findViewById(R.id.invlista_lblLote);
            lblLote.setText(t.Lote);

            TextView lblEstacao = (TextView) convertView.findViewById(R.id.invlista_lblEstacao);
            TextView lblSexo = (TextView) convertView.findViewById(R.id.invlista_lblSexo);
            
            // Lot rows reuse the station and sex cells to show DataValidade and DataFabrico
            // formatted by Funcoes.gData, matching the headers changed above.
            if (t.Lote.trim().length() > 0) {
            	lblEstacao.setText(Funcoes.gData(t.DataValidade));
            	lblSexo.setText(Funcoes.gData(t.DataFabrico));
            } else {
            	lblEstacao.setText(t.Estacao);
            	lblSexo.setText(t.Sexo);
            }
            
            TextView lblReferencia = (TextView) convertView.findViewById(R.id.invlista_lblReferencia);
            lblReferencia.setText(t.Referencia);

            TextView lblModelo = (TextView) convertView.findViewById(R.id.invlista_lblModelo);
            lblModelo.setText(t.Modelo);

            TextView lblCor = (TextView) convertView.findViewById(R.id.invlista_lblCor);
            lblCor.setText(t.Cor);
            
            TextView lblTamanho = (TextView) convertView.findViewById(R.id.invlista_lblTamanho);
            lblTamanho.setText(t.Tamanho);
            
            TextView lblComprimento = (TextView) convertView.findViewById(R.id.invlista_lblComprimento);
            lblComprimento.setText(t.Comprimento);
            
            TextView lblFornecedor = (TextView) convertView.findViewById(R.id.invlista_lblFornecedor);
            lblFornecedor.setText(t.Fornecedor);

    		ImageButton imgPlus = (ImageButton) convertView.findViewById(R.id.invlista_butMais);
    		imgPlus.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
    				// Each tap adds exactly 1, writes it to the database and redraws. For example,
    				// 2.5 becomes 3.5.
    				double x = t.Quantidade + 1;
    				t.Quantidade = x;
    				ActualizaRegisto(t.NumRegisto,x);
                	notifyDataSetChanged();                	
                }
            });
    		
    		ImageButton imgLess = (ImageButton) convertView.findViewById(R.id.invlista_butMenos);
    		imgLess.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {

    				double x = t.Quantidade - 1;
    				// Quantity never goes below zero. A tap on 1 gives 0, but a tap on 0.5 would
    				// give -0.5 and is ignored, so the value stays 0.5.
    				if (x >= 0) {
        				t.Quantidade = x;
        				ActualizaRegisto(t.NumRegisto, x);
                    	notifyDataSetChanged();                	
    				}
                }
            });
    		
    		return convertView;
    	}
        
        /**
         * Returns false for any row with a lot, which is why the lot case is tested first in
         * getView. Otherwise any non-blank attribute among the eight checked, Fornecedor included,
         * makes it true. Each field must be non-null, or trim throws.
         */
        private boolean TemReferencias(Inventario t){
        	if (t.Lote.trim().length() > 0) return false;
        	if (t.Estacao.trim().length() > 0) return true;
        	if (t.Sexo.trim().length() > 0) return true;
        	if (t.Referencia.trim().length() > 0) return true;
        	if (t.Modelo.trim().length() > 0) return true;
        	if (t.Cor.trim().length() > 0) return true;
        	if (t.Comprimento.trim().length() > 0) return true;
        	if (t.Tamanho.trim().length() > 0) return true;
        	if (t.Fornecedor.trim().length() > 0) return true;
        	return false;
        }
     
        /**
         * Opens a new database connection for each change and writes only the quantity column,
         * passing the record number to DB_Inventario.Update. Only SQLException is caught, so any
         * other error reaches the click handler.
         */
        private void ActualizaRegisto(int numregisto, double quant){
			try {
				DB_Inventario dbinv = new DB_Inventario(m_ctx,MainMod.DB_EmpresaNameInv);
				dbinv.open();	
				ContentValues inseridos = new ContentValues();  
				inseridos.put("quantidade", quant);
				dbinv.Update("ProdutosInventario", inseridos, numregisto);
				dbinv.close();
			} catch (SQLException e) {
				e.printStackTrace();	
			}           	
        }
       
    }

    /**
     * One row of ProdutosInventario as loaded by LoadTabela. Quantidade is the counted amount that
     * the row controls change in memory and in the database, and Existencia is the stock on hand,
     * which is only displayed.
     */
    private class Inventario {  	
    	int NumRegisto;
    	String Produto;
    	String ProdutoDescricao;
    	double Quantidade;
    	String Localizacao;
    	String Lote;
    	String Estacao;
    	String Sexo;
    	String Referencia;
    	String Modelo;
    	String Cor;
    	String Tamanho;
    	String Comprimento;
    	String Fornecedor;
    	String DataFabrico;
    	String DataValidade;
    	double Existencia;
	}   
    
}
