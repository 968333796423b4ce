/*
 * Applies one delivery date, taken from an Edata field, to order rows in the "Movimentos" table
 * for the client passed in the starting Intent. onCreate reads the "cliente" and "encomendalinha"
 * extras, pre-fills the date and the two labels, and wires the apply button. The button picks the
 * scope from three radio buttons: the selected line by its record number, every row of the client,
 * or only the client's rows with no delivery date yet. The result Intent carries the chosen option
 * code and the date, while a SQLException closes the screen with RESULT_CANCELED instead.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

public class frmDatasEntrega extends Activity {

	Cliente m_cliente;
	Context ctx;
	EncomendaLinha m_encomenda;
	private boolean bigscr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;
		
		bigscr = Funcoes.IsBigDisplay(this);
		
		// Large displays get the tablet variant of the layout, and both layouts must define the
		// same view ids looked up below.
		if (bigscr) {
			setContentView(R.layout.frmdatasentrega_tab);
		} else {
			setContentView(R.layout.frmdatasentrega);
		}
		
		// Both extras are required, since the lines below dereference them without a null check.
		m_cliente = (Cliente)getIntent().getSerializableExtra("cliente");
		m_encomenda = (EncomendaLinha)getIntent().getSerializableExtra("encomendalinha");
		
		//Componentes
		final RadioButton radioActProdSel = (RadioButton)findViewById(R.id.radioDatasEntrega_ProdSel);
		final RadioButton radioActTodos = (RadioButton)findViewById(R.id.radioDatasEntrega_ProdTodos);
		final RadioButton radioActSemData = (RadioButton)findViewById(R.id.radioDatasEntrega_ProdSemdata);
		
		final TextView lblCliente = (TextView)findViewById(R.id.textDatasEntrega_lblCliente);
		final TextView lblProduto = (TextView)findViewById(R.id.textDatasEntrega_lblProduto);

		final Edata edatDataEntrega = (Edata)findViewById(R.id.edataDatasEntrega_Data);
		
		//Carregar dados
		edatDataEntrega.setDataAMD(m_encomenda.DataEntrega);
		
		lblCliente.setText(m_cliente.getDescricao());
		lblProduto.setText(m_encomenda.ProdutoDescricao);
		
		//Confirmar
		final ImageButton butAplicar=(ImageButton)findViewById(R.id.butDatasEntrega_Aplicar);
		butAplicar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int dataentrega_op=0; //0-Nenhuma, 1-Linha,2-Todos os produtos encomendados, 3-Todos os produtos sem data de entrega
				
				try {							
					
					DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
					db.open();
									
					ContentValues actvalues = new ContentValues();
					actvalues.put("DataEntrega", edatDataEntrega.getDataAMD());


					// If no radio button is checked, no row is updated, yet the screen still
					// returns RESULT_OK with option 0.
					if (radioActProdSel.isChecked()){
						db.Update("Movimentos",actvalues,m_encomenda.NumRegisto);
						dataentrega_op=1;
					}else if (radioActTodos.isChecked()){					
						db.Update("Movimentos",actvalues,"cliente=?",m_cliente.getCodigo());
						dataentrega_op=2;				
						
					}else if (radioActSemData.isChecked()){
						dataentrega_op=3;	
						// The extra "dataentrega is null" condition keeps rows that already have a
						// delivery date untouched.
						db.Update("Movimentos",actvalues,"cliente=? and dataentrega is null",m_cliente.getCodigo());
					}		
						
					db.close();
				} catch (SQLException e) {
					e.printStackTrace();
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				
				// Devolver
				Intent mIntent = new Intent();
				Bundle bun = new Bundle();
				// The caller reads these two keys back from the result Intent.
				bun.putInt("dataentrega_op", dataentrega_op);  		//. Opção efectuada	
				bun.putString("dataentrega", edatDataEntrega.getDataAMD()); // Data de entrega
				mIntent.putExtras(bun);
				setResult(RESULT_OK,mIntent);
				finish();					
				
				
			}
		});
		
		
	}

}
