/*
 * Lets the user build one customer's order by typing, scanning or picking product codes, and
 * change each line's quantity, unit, price, discounts, notes and delivery date. onCreate reads the
 * Cliente from the intent extras, then LoadProdutos reads that customer's Movimentos rows joined
 * with Produtos on a worker thread and swaps them into mrecs, the list ProdutosScannerAdapter
 * reads on every call. actProduto resolves an entered code against Produtos, then either
 * highlights the line already holding that product or writes a new line with quantity 1 through
 * EncomendasIO and appends it. Row buttons save each change through EncomendasIO and patch mrecs
 * and the row's views in place, while results from frmProdutosListaEditar arrive as a broadcast
 * caught by the adapter's receiver, registered once and released from onBackPressed and onDestroy.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosScanner extends Activity {

	/**
	 * Set to the activity itself in onCreate; the listeners and the adapter use it as their
	 * Context.
	 */
	private Context mctx;
	/**
	 * Decided once in onCreate; selects the _tab layouts both for the screen and for each list
	 * row.
	 */
	private boolean isBigDisplay=false;
	/**
	 * Customer whose order is shown; when the intent carries none it stays null, no lines load and
	 * actProduto only shows the product description.
	 */
	private Cliente mcliente;
	private EditText txtProduto;
	private TextView lblProdutoDesc;
	private ListView lvwEncomenda;
	/**
	 * Created by the first finished load and reused afterwards, so its receiver is registered only
	 * once.
	 */
	private ProdutosScannerAdapter madapter;
	/**
	 * Order lines on screen; each load replaces the list as a whole, and the adapter reads this
	 * field on every call, so it always works on the current list. Null until the first load
	 * finishes.
	 */
	private ArrayList<EncomendaLinha> mrecs;
	private ImageButton butValidate;

	/**
	 * Builds the intent that opens this screen, storing the customer under the key "cliente" that
	 * onCreate reads back.
	 */
	public static Intent getBaseIntent(Context ctx, Cliente cliente) {
		Intent intent = new Intent(ctx, frmProdutosScanner.class);
		Bundle b=new Bundle();
		b.putSerializable("cliente", cliente);
		intent.putExtras(b);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isBigDisplay = Funcoes.IsBigDisplay(this);
		mctx = this;

		if (isBigDisplay) setContentView(R.layout.frmprodutosscanner_tab);
		else setContentView(R.layout.frmprodutosscanner);

		// Applies the header colour to each column caption of the list header.
		Funcoes.SetCorCab(this, R.id.prodscanner_cabcodigo);
		Funcoes.SetCorCab(this, R.id.prodscanner_cabd1);
		Funcoes.SetCorCab(this, R.id.prodscanner_cabd2);
		Funcoes.SetCorCab(this, R.id.prodscanner_cabd3);
		Funcoes.SetCorCab(this, R.id.prodscanner_cabdataentrega);
		Funcoes.SetCorCab(this, R.id.prodscanner_cabdescricao);
		Funcoes.SetCorCab(this, R.id.prodscanner_cabobs);
		Funcoes.SetCorCab(this, R.id.prodscanner_cabpreco);

		txtProduto = (EditText) findViewById(R.id.prodscanner_txtProduto);
		lblProdutoDesc = (TextView) findViewById(R.id.prodscanner_lblProdutoDesc);
		lvwEncomenda = (ListView) findViewById(R.id.prodscanner_lvwEncomenda);

		// Enter, from the keyboard or a scanner that types into the field, validates the code. The
		// listener can be called for both key down and key up, but the first call clears the field
		// so the second stops at the blank check; returning false lets the key still reach the
		// field.
		txtProduto.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if (i==KeyEvent.KEYCODE_ENTER) {
					actProduto();
				}
				return false;
			}
		});

		// Leaving the field also validates whatever was typed.
		txtProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					actProduto();
				}
			}
		});

		// TYPE_NULL keeps the soft keyboard closed when the field takes focus; the first touch
		// switches to plain text without suggestions and consumes that touch, so a second touch is
		// needed to place the cursor.
		txtProduto.setInputType(InputType.TYPE_NULL);
		txtProduto.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (txtProduto.isEnabled() && txtProduto.getInputType()==InputType.TYPE_NULL) {
					txtProduto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					return true;
				}
				return false;
			}
		});

		// A long press on an empty field opens the scanner screen; the code it reads comes back in
		// onActivityResult under FRMSCANNER.
		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (txtProduto.getText().toString().trim().length()==0) {
					Intent intent = frmScanner.GetBaseIntent(mctx, "Scan");
					startActivityForResult(intent, MainMod.FRMSCANNER);
				}
				return false;
			}
		});

		butValidate = (ImageButton) findViewById(R.id.prodscanner_butValidar);

		// Botão Validar Produto
		butValidate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actProduto();
			}
		});
		butValidate.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(mctx, "Valida o Código do Produto Introduzido", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		ImageButton butProduto = (ImageButton) findViewById(R.id.prodscanner_butProduto);

		// Botão Produtos
		butProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the A-Z product search for the same customer; nothing is read from its
				// result, but onActivityResult reloads the order when it returns.
				Intent intent = new Intent(mctx, frmProdutosAZ.class);
				Bundle b=new Bundle();
				b.putSerializable("cliente", mcliente);
				intent.putExtras(b);
				startActivityForResult(intent, MainMod.FRMPRODUTOSAZ);
			}
		});
		butProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(mctx, "Pesquisa de Produtos (A-Z)", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		// Processa o Cliente recebido:
		Bundle b=getIntent().getExtras();
		// Read after the listeners are set and before the first load, because LoadProdutos reads
		// mcliente.
		if (b!=null) {
			if (b.containsKey("cliente")) {
				mcliente=(Cliente)b.getSerializable("cliente");
			}
		}

		refreshListview();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan is processed; a failure such as missing extras is logged and the
		// list is still reloaded.
		if (resultCode==RESULT_OK) {
			try {
				if (requestCode==MainMod.FRMSCANNER) {
					Bundle b = data.getExtras();
					String mem = b.getString("barcode");
					// The scanned code is placed in the field and performClick runs actProduto at
					// once, so a new line is written before the reload below reads the order
					// again.
					txtProduto.setText(mem);
					txtProduto.requestFocus();
					// Valida o código de barras lido:
					butValidate.performClick();
				}
			} catch (Exception e) {
				Log.e("Scan",e.getMessage(),e);
			}
		}
		// Reloads after every request and result code, including a cancelled scan and a return
		// from the product search.
		refreshListview();
	}

	@Override
	public void onBackPressed() {
		// The receiver is released here and again in onDestroy; UnregisterRec drops the exception
		// thrown by the second call.
		super.onBackPressed();
		if (madapter!=null) {
			madapter.UnregisterRec();
		}
	}

	@Override
	protected void onDestroy() {
		if (madapter!=null) {
			madapter.UnregisterRec();
		}
		super.onDestroy();
	}

	/**
	 * Each call starts a fresh background load; the list on screen changes only when that load
	 * completes.
	 */
	private void refreshListview() {
		new LoadProdutos().execute();
	}

	/**
	 * Clears every highlight so that only the line chosen next is drawn in blue.
	 */
	private void ClearSel() {
		for (EncomendaLinha enc: mrecs) {
			enc.Select=0;
		}
	}

	/**
	 * Resolves the entered code to a product, shows its description, then highlights that
	 * product's order line or adds one with quantity 1.
	 */
	private void actProduto() {
		String codvalidar=txtProduto.getText().toString();

		// Carriage returns and line feeds are removed, so "ABC\r\n" searches for "ABC"; a blank
		// code stops here without touching the label or the database.
		codvalidar=codvalidar.replace("\r","");
		codvalidar=codvalidar.replace("\n","");

		if (codvalidar.trim().length()==0) return;

		// The database opened here is closed on each of the three return paths below.
		DB_Empresa dbe=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		dbe.open();
		// The LIKE pattern matches the code anywhere inside Codigo; the product with exactly that
		// code is used, else the first row, so a partial code such as "12" selects product "A123"
		// only when there is no product "12".
		Cursor cur= dbe.Database().rawQuery("Select Codigo, Descricao from Produtos Where Codigo Like ?", new String[]{"%"+codvalidar+"%"} );
		while (cur.moveToNext() && !codvalidar.equalsIgnoreCase(cur.getString(cur.getColumnIndex("Codigo"))));
		// Stays empty when nothing matches; then no order line is touched.
		String codigo="";
		// If the loop stopped on an exact match the cursor still sits on that row; if it ran past
		// the end, moveToFirst falls back to the first row and returns false only when the query
		// found no rows at all.
		if (!cur.isAfterLast() || cur.moveToFirst()) {
			codigo=cur.getString(cur.getColumnIndex("Codigo"));
			lblProdutoDesc.setTextColor(Color.GREEN);
			lblProdutoDesc.setText(cur.getString(cur.getColumnIndex("Descricao")));
		} else {
			lblProdutoDesc.setTextColor(Color.RED);
			lblProdutoDesc.setText("Produto Não Encontrado!");
		}
		cur.close();
		// The field is cleared whether or not a product was found, ready for the next code.
		txtProduto.setText("");

		// Without a customer there is no order to change, so only the description is shown.
		if (mcliente==null || codigo.length()==0) {
			dbe.close();
			return;
		}

		// Primeiro vê se o produto existe na encomenda actual
		// para o destacar e para não o adicionar novo => Processa a Confirmação:
		ClearSel();
		// Codes are compared exactly here, unlike the case-insensitive search above; on a match
		// the line is highlighted and scrolled to, and nothing is written.
		for (int i=0; i<mrecs.size();i++) {
			EncomendaLinha lin = mrecs.get(i);
			if (lin.Produto.equals(codigo)) {
				mrecs.get(i).Select=1;
				lvwEncomenda.setSelection(i);
				madapter.notifyDataSetChanged();
				dbe.close();
				return;
			}
		}

		// É um produto Novo: Primeiro coloca a Qtd a 1
		EncomendasIO eio=new EncomendasIO(mctx);
		// Writes a line with quantity 1 for this customer and product, then reads it back so the
		// appended row holds the values as stored in Movimentos, including its NumRegisto.
		CRetUpdateEncomenda dc=new CRetUpdateEncomenda();
		eio.ActualizaEncomenda(mcliente.getCodigo(), codigo, 1.0, dc);

		// Agora Carrega esse Registo e Escolhe
		cur= dbe.Database().rawQuery("Select  Movimentos.*," +
				"  Produtos.Descricao as ProdutoDescricao from Movimentos INNER JOIN Produtos" +
				" on Produtos.Codigo=Movimentos.Produto where Movimentos.Cliente=? and Movimentos.Produto=?", new String[]{mcliente.getCodigo(), codigo});
		// Only the first matching row is used; the new line goes at the end of mrecs rather than
		// in description order until the next load sorts it.
		if (cur.moveToNext()) {
			EncomendaLinha enc=new EncomendaLinha();
			enc.NumRegisto=cur.getInt(cur.getColumnIndex("NumRegisto"));
			enc.Proveniencia=cur.getInt(cur.getColumnIndex("Proveniencia"));
			enc.Cliente=cur.getString(cur.getColumnIndex("Cliente"));
			enc.Produto=cur.getString(cur.getColumnIndex("Produto"));
			enc.ProdutoDescricao=cur.getString(cur.getColumnIndex("ProdutoDescricao"));
			enc.Data=cur.getString(cur.getColumnIndex("Data"));
			enc.Hora=cur.getString(cur.getColumnIndex("Hora"));
			enc.Quantidade=cur.getDouble(cur.getColumnIndex("Quantidade"));
			enc.Preco=cur.getDouble(cur.getColumnIndex("Preco"));
			enc.Desconto1=cur.getDouble(cur.getColumnIndex("Desconto1"));
			enc.Desconto2=cur.getDouble(cur.getColumnIndex("Desconto2"));
			enc.Desconto3=cur.getDouble(cur.getColumnIndex("Desconto3"));
			enc.Promo=cur.getString(cur.getColumnIndex("Promo"));
			enc.Obs=cur.getString(cur.getColumnIndex("Obs"));
			enc.ObsGeral=cur.getString(cur.getColumnIndex("ObsGeral"));
			enc.EnviadoECN=cur.getString(cur.getColumnIndex("EnviadoECN"));
			enc.UnidadePos=cur.getInt(cur.getColumnIndex("UnidadePos"));
			enc.Unidade=cur.getString(cur.getColumnIndex("Unidade"));
			enc.DataEntrega=cur.getString(cur.getColumnIndex("DataEntrega"));
			enc.Promo=cur.getString(cur.getColumnIndex("Promo"));
			enc.Promocao=cur.getString(cur.getColumnIndex("Promocao"));
			enc.Select=1;

			mrecs.add(enc);
			madapter.notifyDataSetChanged();
			// Reposiciona perto do último item
			if (mrecs.size()>1) {
				// With five lines this selects index 3, so the new fifth line shows just below it;
				// a single line needs no scrolling.
				lvwEncomenda.setSelection(mrecs.size() - 2);
			}
		}
		cur.close();
		dbe.close();
	}



	/**
	 * Binds mrecs to the order list and wires each row's controls; every change is saved through
	 * EncomendasIO and mirrored into the row's EncomendaLinha and text views.
	 */
	private class ProdutosScannerAdapter extends BaseAdapter {

		/**
		 * Units a row steps through when its unit label is tapped.
		 */
		private ArrayList<String> m_listaunidades;
		/**
		 * Single receiver for results of frmProdutosListaEditar; each edit click replaces its
		 * listener.
		 */
		private Receiver rec;

		public ProdutosScannerAdapter() {
			super();
			m_listaunidades=Funcoes.Lista2ArrayList(" ;UN;KG;Litros;Metros;Caixas;");

			// From Tiramisu on the receiver is registered as not exported, so broadcasts from
			// other apps are not delivered; a failed registration is only logged, and the list
			// then works without edit results.
			IntentFilter intf=new IntentFilter("pt.elsif.wencodroid.produtoslistaeditar");
			rec=new Receiver();
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// Tiramisu and above
					mctx.registerReceiver(rec, intf, Context.RECEIVER_NOT_EXPORTED);
				} else {
					// Lower Versions
					mctx.registerReceiver(rec, intf);
				}
			} catch (Exception e) {
				Log.e("Register Receiver",e.getMessage(),e);
			}
		}

		/**
		 * Called from both onBackPressed and onDestroy; the second unregister throws, and that
		 * exception is dropped.
		 */
		public void UnregisterRec() {
			try {
				mctx.unregisterReceiver(rec);
			} catch (Exception e) {
			}
		}

		@Override
		public int getCount() {
			return mrecs.size();
		}

		@Override
		public Object getItem(int index) {
			return mrecs.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The stored record number serves as the row id.
			return mrecs.get(index).NumRegisto;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			// Views are recycled, so every value and listener below is set again on each bind; the
			// listeners capture this row's line t, its index and its text views.
			final EncomendaLinha t = mrecs.get(index);
			View view = convertView;
			if (view == null) {
				LayoutInflater li = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (isBigDisplay)
					view = li.inflate(R.layout.frmprodutosscannerlista_tab, null);
				else
					view = li.inflate(R.layout.frmprodutosscannerlista, null);
				view.setId(t.NumRegisto);
			}

			TextView v;

			v = (TextView) view.findViewById(R.id.produtosscanner_codigo);
			v.setText(t.Produto);

			v = (TextView) view.findViewById(R.id.produtosscanner_descricao);
			v.setText(t.ProdutoDescricao);

			final TextView tv_preco = (TextView) view.findViewById(R.id.produtosscanner_preco);
			tv_preco.setTextSize(20);
			tv_preco.setText(Funcoes.FDNum(t.Preco,MainMod.Config_DecimaisPreco)+ "€");

			final TextView tv_d1 = (TextView) view.findViewById(R.id.produtosscanner_d1);
			tv_d1.setText(Funcoes.FDNum(t.Desconto1,2)+"%");

			final TextView tv_d2 = (TextView) view.findViewById(R.id.produtosscanner_d2);
			tv_d2.setText(Funcoes.FDNum(t.Desconto2,2)+"%");

			final TextView tv_d3 = (TextView) view.findViewById(R.id.produtosscanner_d3);
			tv_d3.setText(Funcoes.FDNum(t.Desconto3,2)+"%");

			final TextView tv_quantidade = (TextView) view.findViewById(R.id.produtosscanner_quantidade);
			tv_quantidade.setTextColor(Color.YELLOW);
			tv_quantidade.setTextSize(20);
			tv_quantidade.setText(Funcoes.FDNum(t.Quantidade,MainMod.Config_DecimaisQuantidade));

			final TextView tv_obs = (TextView) view.findViewById(R.id.produtosscanner_obs);
			tv_obs.setText(t.Obs);

			final TextView tv_dataentrega = (TextView) view.findViewById(R.id.produtosscanner_dataentrega);
			tv_dataentrega.setText(Funcoes.gData(t.DataEntrega));

			final TextView tv_unidades = (TextView) view.findViewById(R.id.produtosscanner_unidades);
			tv_unidades.setBackgroundColor(Color.LTGRAY);
			tv_unidades.setTextColor(Color.RED);
			tv_unidades.setHeight(32);
			// A null unit is replaced in the line itself by an empty string, which the unit
			// stepping below treats as no unit chosen yet.
			if (t.Unidade==null) t.Unidade="";
			tv_unidades.setText(t.Unidade);
			tv_unidades.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Lines with quantity 0 keep their unit.
					if (t.Quantidade==0) return;
					int uniposidx=t.UnidadePos;
					String unidade=t.Unidade;
					if (unidade==null) unidade="";
					// An empty unit starts from -1, so the first tap picks entry 0. UnidadePos 2
					// moves to entry 3; tapping past the last entry shows "unidades" with position
					// -1, and the next tap, since "unidades" is not empty, goes from -1 back to
					// entry 0.
					if (unidade.length()==0) uniposidx=-1;
					uniposidx++;
					int uniposnew=-1;
					if (m_listaunidades.size()>uniposidx) {
						unidade=m_listaunidades.get(uniposidx);
						tv_unidades.setText(unidade);
						t.UnidadePos=uniposidx;
						t.Unidade=unidade;
						uniposnew=uniposidx;
					} else {
						unidade="unidades";
						tv_unidades.setText("unidades");
						t.UnidadePos=-1;
						t.Unidade="unidades";
					}
					EncomendasIO eio=new EncomendasIO(mctx);
					// Saves the choice; uniposnew stays -1 when "unidades" was set.
					eio.ActualizaUNIEncomenda(mcliente.getCodigo(), t.Produto, uniposnew, unidade);
				}
			});

			ImageButton edt=(ImageButton)view.findViewById(R.id.produtosscanner_editar);
			edt.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Toast.makeText(mctx, "Editar os dados do produto na encomenda", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			edt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The edit screen is started from the row's own context, and its result
					// returns as a broadcast rather than through onActivityResult.
					final Context ctx=view.getContext();

					// Replacing the listener means only the row whose edit was opened last gets
					// the result and has its views refreshed.
					rec.setOnReciveListener(new Receiver.onDataReceived() {
						@Override
						public void onReceived(Intent intent) {
							EncomendaLinha linEnc=(EncomendaLinha)intent.getSerializableExtra("encomendalinha");
							// A result without a line, or with a ColPos outside the current list,
							// is ignored.
							if (linEnc==null || linEnc.ColPos<0 || linEnc.ColPos>=mrecs.size()) return;

							EncomendasIO eio=new EncomendasIO(ctx);

							// Actualiza a Encomenda:
							int qtdZero=eio.ActualizaEncomendaManual(mcliente.getCodigo(), linEnc.Produto, linEnc.Quantidade, linEnc.Preco, linEnc.Desconto1, linEnc.Desconto2, linEnc.Desconto3);
							eio.ActualizaOBSEncomenda(mcliente.getCodigo(), linEnc.Produto, linEnc.Obs);

							//Actualiza o Valor no Adapter:
							mrecs.get(linEnc.ColPos).Quantidade=linEnc.Quantidade;
							mrecs.get(linEnc.ColPos).Desconto1=linEnc.Desconto1;
							mrecs.get(linEnc.ColPos).Desconto2=linEnc.Desconto2;
							mrecs.get(linEnc.ColPos).Desconto3=linEnc.Desconto3;
							mrecs.get(linEnc.ColPos).Preco=linEnc.Preco;
							mrecs.get(linEnc.ColPos).Obs=linEnc.Obs;

							// Actualização dos campos visíveis:
							tv_quantidade.setText(Funcoes.FDNum(linEnc.Quantidade,MainMod.Config_DecimaisQuantidade));
							tv_preco.setText(Funcoes.FDNum(linEnc.Preco,MainMod.Config_DecimaisPreco)+ "€");
							tv_d1.setText(Funcoes.FDNum(linEnc.Desconto1,2)+"%");
							tv_d2.setText(Funcoes.FDNum(linEnc.Desconto2,2)+"%");
							tv_d3.setText(Funcoes.FDNum(linEnc.Desconto3,2)+"%");
							tv_dataentrega.setText(Funcoes.gData(linEnc.DataEntrega));
							tv_obs.setText(linEnc.Obs);

							// Decides how far the returned delivery date spreads: 1 sets it on the
							// tapped row, 2 on every line, 3 only on lines whose date is null; any
							// other value changes no line in mrecs, though the label above already
							// shows the new date.
							int dataentrega_op=intent.getExtras().getInt("dataentrega_op");
							if (dataentrega_op ==1) {
								// Apenas neste registo
								mrecs.get(index).DataEntrega= linEnc.DataEntrega;
							} else if (dataentrega_op ==2) {
								// Em todos os registos
								for (EncomendaLinha mlin: mrecs) {
									mlin.DataEntrega=linEnc.DataEntrega;
								}
							} else if (dataentrega_op ==3) {
								// Nos registos em que a Data de Entrega está vazia
								for (EncomendaLinha mlin: mrecs) {
									if (mlin.DataEntrega==null) mlin.DataEntrega=linEnc.DataEntrega;
								}
							}

							if (qtdZero==1) {
								// Remove o registo com Quantidade Zero:
								mrecs.remove(index);
								ProdutosScannerAdapter.this.notifyDataSetChanged();
							}
						}
					});

					// Hands the line, the customer and the origin "Encomenda" to the edit screen.
					Intent it=new Intent(ctx, frmProdutosListaEditar.class);
					Bundle b=new Bundle();
					b.putString("FormOrigem", "Encomenda");
					b.putSerializable("encomendalinha", t);
					b.putSerializable("cliente",mcliente);
					it.putExtras(b);
					ctx.startActivity(it);
				}
			});

			ImageButton butMais, butMenos;

			butMais=(ImageButton)view.findViewById(R.id.produtosscanner_mais);
			butMais.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Toast.makeText(mctx, "Aumentar em 1 a quantidade a encomendar do produto", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			// Adds 1 and saves at once; when dc reports updated discounts they replace both the
			// line's values and the labels, and notifyDataSetChanged redraws the list.
			butMais.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Incrementa Quantidade:
					t.Quantidade++;
					tv_quantidade.setText(Funcoes.FDNum(t.Quantidade,MainMod.Config_DecimaisQuantidade));
					// Actualiza a Encomenda:
					EncomendasIO eio=new EncomendasIO(mctx);
					CRetUpdateEncomenda dc=new CRetUpdateEncomenda();
					int qtdZero=eio.ActualizaEncomenda(mcliente.getCodigo(),t.Produto, t.Quantidade, dc);
					if (qtdZero==1) {
						// Remove o registo com Quantidade Zero:
						mrecs.remove(index);
					} else {
						if (dc.retUpdate) {
							tv_d1.setText(Funcoes.FDNum(dc.retDesc1Per,2)+"%");
							tv_d2.setText(Funcoes.FDNum(dc.retDesc2Per,2)+"%");
							tv_d3.setText(Funcoes.FDNum(dc.retDesc3Per,2)+"%");
							t.Desconto1=dc.retDesc1Per;
							t.Desconto2=dc.retDesc2Per;
							t.Desconto3=dc.retDesc3Per;
						}
					}
					notifyDataSetChanged();
				}
			});

			butMenos=(ImageButton)view.findViewById(R.id.produtosscanner_menos);
			butMenos.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Toast.makeText(mctx, "Diminuir em 1 a quantidade a encomendar do produto", Toast.LENGTH_LONG).show();
					return true;
				}
			});
			butMenos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Quantities above 1 drop by 1 without asking, so 2 becomes 1. A quantity
					// above 0 and at most 1, such as 1 or 0.5, asks first and is then set to 0; a
					// quantity of 0 or less does nothing.
					if (t.Quantidade>0) {
						// Decrementa Qtd
						if (t.Quantidade>1) {
							t.Quantidade--;
							tv_quantidade.setText(Funcoes.FDNum(t.Quantidade,MainMod.Config_DecimaisQuantidade));
							// Actualiza a Encomenda:
							EncomendasIO eio=new EncomendasIO(mctx);
							CRetUpdateEncomenda dc=new CRetUpdateEncomenda();
							int qtdZero=eio.ActualizaEncomenda(mcliente.getCodigo(),t.Produto, t.Quantidade, dc);
							if (qtdZero==1) {
								// Remove o registo com Quantidade Zero:
								mrecs.remove(index);
							} else {
								if (dc.retUpdate) {
									tv_d1.setText(Funcoes.FDNum(dc.retDesc1Per,2)+"%");
									tv_d2.setText(Funcoes.FDNum(dc.retDesc2Per,2)+"%");
									tv_d3.setText(Funcoes.FDNum(dc.retDesc3Per,2)+"%");
									t.Desconto1=dc.retDesc1Per;
									t.Desconto2=dc.retDesc2Per;
									t.Desconto3=dc.retDesc3Per;
								}
							}
							notifyDataSetChanged();
						} else {
							// Pergunta:
							final Alert dial=new Alert(mctx);
							dial.ShowOkCancelAlert("Quantidade Zero:","Pretende Eliminar a Linha?");
							dial.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context ctx, int yesNo, String alertTitle, String alertMessage, String tag) {
									// Only a confirmation sets zero, and the line leaves the list
									// only when the save returns 1.
									if (yesNo==1) {
										t.Quantidade=0;
										tv_quantidade.setText(Funcoes.FDNum(t.Quantidade,MainMod.Config_DecimaisQuantidade));
										// Actualiza a Encomenda:
										EncomendasIO eio=new EncomendasIO(mctx);
										CRetUpdateEncomenda dc=new CRetUpdateEncomenda();
										int qtdZero=eio.ActualizaEncomenda(mcliente.getCodigo(),t.Produto, t.Quantidade, dc);
										if (qtdZero==1) {
											// Remove o registo com Quantidade Zero:
											mrecs.remove(index);
											notifyDataSetChanged();
										}
									}
								}
							});
						}
					}
				}
			});

			// Highlighting Selected Row:
			if (t.Select==1) {
				// Set on every bind because a recycled view may still carry another row's colour.
				view.setBackgroundColor(Color.BLUE);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			return view;
		}
	}

	/**
	 * Reads the customer's order lines into its own list on a worker thread and publishes it only
	 * in onPostExecute on the UI thread, so the adapter never sees a half-filled list.
	 */
	private class LoadProdutos extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pgdial;
		private ArrayList<EncomendaLinha> lista=new ArrayList<EncomendaLinha>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pgdial = ProgressDialog.show(mctx, "Aguarde Por Favor.",
					"Carregando Encomenda", true);

		}

		@Override
		protected Void doInBackground(Void... voids) {

			lista=new ArrayList<EncomendaLinha>();
			// Without a customer the empty list is published, leaving an empty order on screen.
			if (mcliente==null) return null;

			DB_Empresa dbe=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbe.open();
			String cmd;
			try {
				String[] sel= new String[]{mcliente.Codigo};

				// Lines come sorted by product description.
				cmd="Select  Movimentos.*,  Produtos.Descricao as ProdutoDescricao from Movimentos INNER JOIN Produtos on Produtos.Codigo=Movimentos.Produto where Cliente=? Order by Produtos.Descricao ;";

				Cursor cur= dbe.Database().rawQuery(cmd, sel);
				while (cur.moveToNext()) {
					EncomendaLinha enc=new EncomendaLinha();
					enc.NumRegisto=cur.getInt(cur.getColumnIndex("NumRegisto"));
					enc.Proveniencia=cur.getInt(cur.getColumnIndex("Proveniencia"));
					enc.Cliente=cur.getString(cur.getColumnIndex("Cliente"));
					enc.Produto=cur.getString(cur.getColumnIndex("Produto"));
					enc.ProdutoDescricao=cur.getString(cur.getColumnIndex("ProdutoDescricao"));
					enc.Data=cur.getString(cur.getColumnIndex("Data"));
					enc.Hora=cur.getString(cur.getColumnIndex("Hora"));
					enc.Quantidade=cur.getDouble(cur.getColumnIndex("Quantidade"));
					enc.Preco=cur.getDouble(cur.getColumnIndex("Preco"));
					enc.Desconto1=cur.getDouble(cur.getColumnIndex("Desconto1"));
					enc.Desconto2=cur.getDouble(cur.getColumnIndex("Desconto2"));
					enc.Desconto3=cur.getDouble(cur.getColumnIndex("Desconto3"));
					enc.Promo=cur.getString(cur.getColumnIndex("Promo"));
					enc.Obs=cur.getString(cur.getColumnIndex("Obs"));
					enc.ObsGeral=cur.getString(cur.getColumnIndex("ObsGeral"));
					enc.EnviadoECN=cur.getString(cur.getColumnIndex("EnviadoECN"));
					enc.UnidadePos=cur.getInt(cur.getColumnIndex("UnidadePos"));
					enc.Unidade=cur.getString(cur.getColumnIndex("Unidade"));
					enc.DataEntrega=cur.getString(cur.getColumnIndex("DataEntrega"));
					enc.Promo=cur.getString(cur.getColumnIndex("Promo"));
					enc.Promocao=cur.getString(cur.getColumnIndex("Promocao"));

					lista.add(enc);
				}
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dbe.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// Swaps in the new list; the adapter is built only on the first load and set again so
			// the ListView redraws from mrecs.
			mrecs=lista;
			if (madapter==null) {
				madapter = new ProdutosScannerAdapter();
			}
			lvwEncomenda.setAdapter(madapter);

			pgdial.dismiss();
		}
	}

}
