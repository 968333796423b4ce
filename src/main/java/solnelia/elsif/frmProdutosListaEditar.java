/*
 * Screen for editing one order line for a customer: onCreate reads a Cliente and an EncomendaLinha
 * from the launching Intent, loads the product's quantity-discount table and fills the quantity,
 * price, three discount and observation fields. Which fields are editable depends on whether a
 * customer was passed, on the MainMod price and discount settings, and on the line's Promocao
 * flag. Saving checks the values, builds a new EncomendaLinha and sends it as an in-package
 * broadcast before finishing, while the back key broadcasts the original line instead. Side
 * buttons open related screens, and results from the observations, delivery-date and
 * competitor-price screens update fields that the save later reads.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmProdutosListaEditar extends Activity {
	private Context ctx;
	private Cliente m_cliente;
	private EncomendaLinha m_encomenda;
	private EditText editObservacoes = null;
	
	/**
	 * Delivery date returned by the delivery-date or competitor-price screens; it stays "" until
	 * one of them returns RESULT_OK, and the save copies it into the new line.
	 */
	private String tempDataEntrega = "";
	/**
	 * Option code returned with the delivery date, forwarded unchanged in both the save and
	 * back-key broadcasts; 0 until a result sets it.
	 */
	private int dataentrega_op = 0;

	private boolean bigscr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.ctx = this;
		// Chooses the tablet layout on large displays; both layouts must define every view id
		// looked up below.
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr) {
			setContentView(R.layout.frmprodutoslistaeditar_tab);			
		} else {			
			setContentView(R.layout.frmprodutoslistaeditar);
		}
		
		setTitle("Manutenção da Linha da Encomenda");
		
        Intent intent = getIntent();
        m_cliente = (Cliente)intent.getSerializableExtra("cliente");
        m_encomenda = (EncomendaLinha)intent.getSerializableExtra("encomendalinha");
        
        Produto prod = new Produto();
        prod.setCodigo(m_encomenda.Produto);
        
        DB_Empresa db = new DB_Empresa(this.ctx, MainMod.DB_EmpresaName);
        try {
        	try {
        		db.open();
        		// Any exception while opening or loading is caught and only prints a blank line,
        		// so the screen still opens, and the quantity listener then works with whatever
        		// prod holds.
        		prod.LoadDescProQuant(db, m_cliente.Codigo);
        	}
        	catch (Exception e) {
        		System.out.println();
        	}
        }
        finally {
        	if (db.Database().isOpen()) db.close();
        }
        
        boolean AlterarPrecos = false;
        boolean AlterarDescontos = false;
        boolean HabilitarObservacoes = false;
        // With no customer, price, discounts and observations all stay locked.
        if (m_cliente == null) {
        } else {
        	AlterarPrecos = MainMod.Config_AlteraPrecos.equals("S");
        	AlterarDescontos = MainMod.Config_AlteraDescontos.equals("S"); 
        	HabilitarObservacoes = true;
        }
        
        final Valor evalQuantidade = (Valor)findViewById(R.id.evalQuantidade);
        evalQuantidade.setNumDec(MainMod.Config_DecimaisQuantidade);
        evalQuantidade.setValor(m_encomenda.Quantidade);
        evalQuantidade.SetInputTypeToNull();

        final Valor evalPreco = (Valor)findViewById(R.id.evalPreco);
        evalPreco.setNumDec(MainMod.Config_DecimaisPreco);
        evalPreco.setValor(m_encomenda.Preco);
        evalPreco.setEnabled(AlterarPrecos);

        final Valor evalD1 = (Valor)findViewById(R.id.evalD1);
        // Discounts always use four decimals, whatever the configured decimals for quantity and
        // price.
        evalD1.setNumDec(4);
        evalD1.setValor(m_encomenda.Desconto1);
        evalD1.setEnabled(AlterarDescontos);

        final Valor evalD2 = (Valor)findViewById(R.id.evalD2);
        evalD2.setNumDec(4);
        evalD2.setValor(m_encomenda.Desconto2);
        evalD2.setEnabled(AlterarDescontos);

        final Valor evalD3 = (Valor)findViewById(R.id.evalD3);
        evalD3.setNumDec(4);
        evalD3.setValor(m_encomenda.Desconto3);
        evalD3.setEnabled(AlterarDescontos);

        final TextView textClienteDescricao = (TextView)findViewById(R.id.textClienteDescricao);
        TextView textProdutoDescricao = (TextView)findViewById(R.id.textProdutoDescricao);
        textProdutoDescricao.setText(m_encomenda.ProdutoDescricao);

        
        editObservacoes = (EditText)findViewById(R.id.editObservacoes);
        editObservacoes.setText(m_encomenda.Obs);
        editObservacoes.setEnabled(HabilitarObservacoes);

        
        // Applies the quantity-based discounts when the quantity changes (not for promotions)
        Valor.onValorChangedListener vonchanged = new Valor.onValorChangedListener() {
			public void onValorChanged(View v) {
				// Promotion lines of type "T" or "D" keep their discounts; the quantity table is
				// never applied to them.
				if (m_encomenda.Promocao.equals("T")) return;
				if (m_encomenda.Promocao.equals("D")) return;

				// All three discount fields are enabled only when discounts may be changed and
				// Promocao is empty, so lines with any other promotion flag are also skipped here.
				if (evalD1.isEnabled() && evalD2.isEnabled() && evalD3.isEnabled()) {
					CTabDescProQuant tmp = prod.GetDescProQuant(evalQuantidade.getValor());
					// A blank ChaveDescricao means no band matched the quantity, and the discounts
					// are left as they are; otherwise all three are replaced, overwriting anything
					// typed. For example, changing the quantity to 12 with a matching band sets
					// D1..D3 to that band's percentages.
					if (tmp.ChaveDescricao.trim().length() > 0) {
						evalD1.setValor(tmp.PerDesc1);
						evalD2.setValor(tmp.PerDesc2);
						evalD3.setValor(tmp.PerDesc3);
					}
				}
			}
        };
        evalQuantidade.setOnValorChangedListener(vonchanged);

        
        ImageButton butGravar = (ImageButton)findViewById(R.id.butGravar);
        butGravar.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Gravar os dados introduzidos", Toast.LENGTH_LONG).show();
				return true;
			}
		});        
        butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Focus leaves the quantity field before its value is read below, then moves to
				// observations on the UI thread.
				if (evalQuantidade.hasFocus()) {
					evalQuantidade.clearFocus();
					
					Activity act = (Activity) ctx;
					act.runOnUiThread(new Runnable() {
						public void run() {
							editObservacoes.requestFocus();
						}
					});					
				}
				
				
				// Only negative values are rejected, so a quantity of 0 passes.
				if (evalQuantidade.getValor() < 0) {
					new Alert(ctx).ShowInfoAlert("Atenção:", "Não pode indicar quantidades negativas!", "Ok");
					return;
				}
				// Only a negative price is rejected; a price of 0 passes.
				if (evalPreco.getValor() < 0) {
					evalPreco.requestFocus();
					new Alert(ctx).ShowInfoAlert("Atenção", "O preço tem que ser maior do que zero!", "Ok");  
					return;
				}
				
				// Each discount must lie in 0..100 inclusive even when its field is disabled: 100
				// passes, 100.5 is rejected. Focus is requested only on an enabled field.
				if (evalD1.getValor() < 0 || evalD1.getValor() > 100) {
					if (evalD1.isEnabled()) evalD1.requestFocus();
					new Alert(ctx).ShowInfoAlert("Atenção", "O desconto 1 só pode ser uma percentagem entre 0 e 100%", "Ok");  
					return;
				}
				if (evalD2.getValor() < 0 || evalD2.getValor() > 100) {
					if (evalD2.isEnabled()) evalD2.requestFocus();
					new Alert(ctx).ShowInfoAlert("Atenção", "O desconto 2 só pode ser uma percentagem entre 0 e 100%", "Ok");  					
					return;
				}
				if (evalD3.getValor() < 0 || evalD3.getValor() > 100) {
					if (evalD3.isEnabled()) evalD3.requestFocus();
					new Alert(ctx).ShowInfoAlert("Atenção", "O desconto 3 só pode ser uma percentagem entre 0 e 100%", "Ok");  
					return;
				}
				
				
				Intent intent = new Intent();
				Bundle extras = new Bundle();

				// A fresh line is built rather than changing m_encomenda; only Produto,
				// ProdutoDescricao and ColPos are carried over, and any other field keeps what a
				// new EncomendaLinha holds.
				EncomendaLinha enc = new EncomendaLinha();
				enc.Produto = m_encomenda.Produto;
				enc.ProdutoDescricao = m_encomenda.ProdutoDescricao;
				enc.Quantidade = evalQuantidade.getValor();
				enc.Desconto1 = evalD1.getValor();
				enc.Desconto2 = evalD2.getValor();
				enc.Desconto3 = evalD3.getValor();
				enc.Preco = evalPreco.getValor();
				String obs = Funcoes.ReplacePelicula(editObservacoes.getText().toString());
				enc.Obs = obs;
				enc.DataEntrega = tempDataEntrega;
				enc.ColPos = m_encomenda.ColPos;
				extras.putSerializable("encomendalinha", enc);
				extras.putSerializable("cliente", m_cliente);
				extras.putInt("dataentrega_op", dataentrega_op);
				// "gravou" marks a saved edit; the back-key broadcast carries no such key.
				extras.putInt("gravou", 1);
				intent.putExtras(extras);
				intent.setAction("pt.elsif.wencodroid.produtoslistaeditar");
				// Restricting the broadcast to this app's package means only receivers inside the
				// app get the edited line.
				intent.setPackage(ctx.getPackageName());
				sendBroadcast(intent);
				finish();
			}
		});
        
        ImageButton butFichaProduto = (ImageButton)findViewById(R.id.butFichaProduto);
        butFichaProduto.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Visualizar a ficha do produto.", Toast.LENGTH_LONG).show();
				return true;
			}
		});        
        butFichaProduto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This local shadows the Produto loaded in onCreate; only the product code is
				// sent.
				String prod = m_encomenda.Produto;

				Intent intent = new Intent(ctx, frmFichaPro.class);
				Bundle extras = new Bundle();
				extras.putSerializable("cliente", m_cliente);
				extras.putString("produto", prod);
				// Sends the quantity currently on screen, even if it has not been saved.
				extras.putDouble("quantidade", evalQuantidade.getValor());
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

        ImageButton butExtractoProduto = (ImageButton)findViewById(R.id.butExtractoProduto);
        butExtractoProduto.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Consultar extracto do produto.", Toast.LENGTH_LONG).show();
				return true;
			}
		});        
        butExtractoProduto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ctx, frmExtractoProduto.class);
				Bundle extras = new Bundle();
				extras.putSerializable("cliente", m_cliente);
				extras.putString("produto", m_encomenda.Produto);
				intent.putExtras(extras);
				
				startActivity(intent);
			}
		});

	    ImageButton butObsLinha = (ImageButton)findViewById(R.id.butObsLinha);
	    butObsLinha.setOnLongClickListener(new View.OnLongClickListener() {
	        public boolean onLongClick(View v) {
	            Toast.makeText(ctx, "Manutenção de observações à linha da encomenda.", Toast.LENGTH_LONG).show();
	            return true;
	        }
	    });
	    butObsLinha.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Intent intent = new Intent(ctx, frmObsGeralLista.class);
	            Bundle extras = new Bundle();
	            // "L" asks the observations list for line-level observations; the chosen text
	            // comes back through onActivityResult.
	            extras.putString("tipoobs", "L");
	            intent.putExtras(extras);
	            startActivityForResult(intent, MainMod.FRMOBSGERALLISTA);
	        }
	    });	

	    ImageButton butDatasEntrega = (ImageButton)findViewById(R.id.butDatasEntrega);
	    butDatasEntrega.setOnLongClickListener(new View.OnLongClickListener() {
	        public boolean onLongClick(View v) {
	            Toast.makeText(ctx, "Registo de datas de entrega da mercadoria seleccionada.", Toast.LENGTH_LONG).show();
	            return true;
	        }
	    });
	    butDatasEntrega.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Intent intent = new Intent(ctx, frmDatasEntrega.class);
	            Bundle extras = new Bundle();
	            // The original line is passed, not the values being edited on screen.
	            extras.putSerializable("encomendalinha", m_encomenda);
	            extras.putSerializable("cliente", m_cliente);
	            intent.putExtras(extras);
	            startActivityForResult(intent, MainMod.FRMDATASENTREGA);
	        }
	    });	    

	    ImageButton butPrecosConcorrencia = (ImageButton)findViewById(R.id.butPrecosConcorrencia);
	    butPrecosConcorrencia.setOnLongClickListener(new View.OnLongClickListener() {
	        public boolean onLongClick(View v) {
	            Toast.makeText(ctx, "Registo de preços da concorrência relativos ao produto seleccionado.", Toast.LENGTH_LONG).show();
	            return true;
	        }
	    });
	    butPrecosConcorrencia.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Intent intent = new Intent(ctx, frmPrecosConcorrenciaIns.class);
	            Bundle extras = new Bundle();
	            extras.putSerializable("encomendalinha", m_encomenda);
	            extras.putSerializable("cliente", m_cliente);
	            intent.putExtras(extras);
	            startActivityForResult(intent, MainMod.FRMPRECOSCONCORRENCIA);
	        }
	    });	    

	    ImageButton butImagemProduto = (ImageButton)findViewById(R.id.butImagemProduto);
	    butImagemProduto.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Intent intent = new Intent(ctx, frmProdutosImagem.class);
	            Bundle extras = new Bundle();
	            extras.putSerializable("encomendalinha", m_encomenda);
	            extras.putSerializable("cliente", m_cliente);
	            intent.putExtras(extras);
	            startActivityForResult(intent, MainMod.FRMPRODUTOSIMAGEM);
	        }
	    });
	    butImagemProduto.setOnLongClickListener(new View.OnLongClickListener() {
	        public boolean onLongClick(View v) {
	            Toast.makeText(ctx, "Visualizar a imagem do produto seleccionado.", Toast.LENGTH_LONG).show();
	            return true;
	        }
	    });	    
	    
        // Quantity is enabled first and then disabled again below when there is no customer.
        evalQuantidade.setEnabled(true);

        if (m_cliente != null)
        	editObservacoes.setEnabled(true);
        else
        	editObservacoes.setEnabled(false);

        
        // Without a customer the screen is view-only: saving, quantity, line observations,
        // delivery dates and the product extract are blocked, while the product sheet, competitor
        // prices and image stay available.
        if (m_cliente == null) {
            butObsLinha.setEnabled(false);
            butDatasEntrega.setEnabled(false);

        	evalQuantidade.setEnabled(false);
        	butGravar.setEnabled(false);
            butExtractoProduto.setEnabled(false);
        } else {
        	textClienteDescricao.setText(m_cliente.Descricao);
        }     

        if (m_cliente == null) evalQuantidade.setEnabled(false);
		// Any non-empty promotion flag locks price and discounts, overriding the settings applied
		// earlier.
		if (!m_encomenda.Promocao.equals("")) {
            evalPreco.setEnabled(false);
            evalD1.setEnabled(false);
            evalD2.setEnabled(false);
            evalD3.setEnabled(false);
		}
        
		if (evalQuantidade.isEnabled()) evalQuantidade.requestFocus();

		// Builds the focus chain quantity, price, D1, D2, D3, observations, skipping disabled
		// fields. For example, a promotion line with a customer goes from quantity straight to
		// observations.
		if (evalPreco.isEnabled())
		    evalQuantidade.setNextFocusDownId(R.id.evalPreco);
		else {
			if (evalD1.isEnabled())
				evalQuantidade.setNextFocusDownId(R.id.evalD1);
			else 
				if (editObservacoes.isEnabled()) evalQuantidade.setNextFocusDownId(R.id.editObservacoes);
		}
		if (evalPreco.isEnabled()) {
			if (evalD1.isEnabled())
				evalPreco.setNextFocusDownId(R.id.evalD1);
			else {
				if (editObservacoes.isEnabled()) evalPreco.setNextFocusDownId(R.id.editObservacoes);
			}
		}
		// D1, D2 and D3 are always enabled or disabled together, so checking D1 covers the whole
		// chain.
		if (evalD1.isEnabled()) {
			evalD1.setNextFocusDownId(R.id.evalD2);
			
			evalD2.setNextFocusDownId(R.id.evalD3);
			
			if (editObservacoes.isEnabled()) evalD3.setNextFocusDownId(R.id.editObservacoes);
		}
	}

	/**
	 * Broadcasts m_encomenda with the same action as a save but without "gravou", so receivers get
	 * the original values; only DataEntrega may have changed, from the delivery-date screen.
	 */
	public void onBackPressed() {
		super.onBackPressed();

        Intent intent = new Intent();
        Bundle extras = new Bundle();

        extras.putSerializable("encomendalinha", m_encomenda);
        extras.putSerializable("cliente", m_cliente);
        extras.putInt("dataentrega_op", dataentrega_op);
        intent.putExtras(extras);
        
        intent.setAction("pt.elsif.wencodroid.produtoslistaeditar");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        
        finish();	
	}
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returned observation text replaces whatever was typed in the observations field.
        if (requestCode == MainMod.FRMOBSGERALLISTA) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String obs = extras.getString("obs");
                editObservacoes.setText(obs);
            }
        }
        // Besides the pending date used by the save, the date is also written into m_encomenda so
        // the back-key broadcast carries it.
        if (requestCode == MainMod.FRMDATASENTREGA) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                dataentrega_op = extras.getInt("dataentrega_op");
                tempDataEntrega = extras.getString("dataentrega");
                m_encomenda.DataEntrega = tempDataEntrega;
            }
        }
        // Competitor prices return the same keys as the delivery-date screen, but here
        // m_encomenda.DataEntrega is left unchanged, so only a save passes the date on. A missing
        // key yields 0 for the option and null for the date.
        if (requestCode == MainMod.FRMPRECOSCONCORRENCIA) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                dataentrega_op = extras.getInt("dataentrega_op");
                tempDataEntrega = extras.getString("dataentrega");
            }
        }
    }
}
