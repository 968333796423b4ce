/*
 * Customer-order screen: the user picks a client, opens the product picker or the order line list,
 * and sees the order totals for that client. ShowInfo builds those totals by reading the client's
 * order rows from Movimentos into an in-memory Doc and recalculating it, and it runs on creation
 * and again after every child screen returns. m_cliente drives everything: it enables the order
 * button, feeds ShowInfo and the menu actions, and survives recreation through
 * onSaveInstanceState. The options menu registers visits and opens history, client card and
 * statement screens, most of them only when a client is selected.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class frmEncomendas extends Activity {

	private Context ctx;
	private Cliente m_cliente;
	private Encomenda m_encomenda;
	private boolean bigscr;
	
	private ImageButton butAZ;
	
	private TextView txtInfoCliente;	
	private TextView txtDocsVencidos;	

	private TextView tv_Iliquido;	
	private TextView tv_Descontos;	
	private TextView tv_Iva;	
	private TextView tv_Total;	

	private EButton but2Vias;	
	private ImageButton butEncomenda;	
	private ImageButton butCliente;

	private static final int MNU_RegistarVisita =0;
	private static final int MNU_HistoricoVisita =1;
	private static final int MNU_FichaCli =2;	
	private static final int MNU_ExtractoCli =3;
	private static final int MNU_ExtractoPro =4;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;
		
		bigscr = Funcoes.IsBigDisplay(this); 
		
		if (bigscr) {
			setContentView(R.layout.frmencomendas_tab);
		} else {
			setContentView(R.layout.frmencomendas);
		}
		
		setTitle("Encomendas de Clientes");
		
		try{
			// On a first launch savedInstanceState is null, so this throws, the empty catch
			// swallows it, and m_cliente and m_encomenda stay null until a client is chosen.
			if (savedInstanceState.containsKey("cliente")){ 
				m_cliente=(Cliente)savedInstanceState.getSerializable("cliente");
				m_encomenda=(Encomenda)savedInstanceState.getSerializable("encomenda");				
			}
		} catch(Exception ex){
			
		}
		
		butAZ=(ImageButton)findViewById(R.id.butencomendas_AZ);		
		txtInfoCliente=(TextView)findViewById(R.id.encomendasprodutoslblCliente);
		txtDocsVencidos=(TextView)findViewById(R.id.encomendasprodutoslblDocsVenc);txtDocsVencidos.setText("");

		tv_Iliquido=(TextView)findViewById(R.id.encomendasprodutos_TotalIliquido);
		tv_Descontos=(TextView)findViewById(R.id.encomendasprodutos_TotalDescontos);
		tv_Iva=(TextView)findViewById(R.id.encomendasprodutos_TotalIva);		
		tv_Total=(TextView)findViewById(R.id.encomendasprodutos_TotalGeral);	
		
		but2Vias=(EButton)findViewById(R.id.encomendasprodutosbut2Vias);		
		but2Vias.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent it = frmEncomendas2Via.GetBaseIntent(ctx);
				startActivityForResult(it,MainMod.FRMENCOMENDAS2VIA);				
				
			}
		});
		
		butEncomenda=(ImageButton)findViewById(R.id.butencomendas_encomenda);		
		butCliente=(ImageButton)findViewById(R.id.butencomendas_cliente);	
		
		//Toast LongClicks
		butEncomenda.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Visualização do conteúdo da encomenda", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		
		butCliente.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Selecção de Cliente", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		
		butAZ.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Selecção de Produtos", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		

		
		// Se Cliente nulo então Encomenda fica desactivada
		if (m_cliente==null){
			butEncomenda.setEnabled(false);
		}else{
			// The order button is enabled only when the client already has an order, so an empty
			// order cannot be opened.
			if (m_cliente.TemEncomenda(ctx)){
				butEncomenda.setEnabled(true);
			}else{
				butEncomenda.setEnabled(false);
			}
		}
		
		
		//Janela de Pesquisa Produtos	
		
		butAZ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				
				// The RecScanner setting chooses between the barcode scanner screen and the A-Z
				// product list, and both receive the current client, which may still be null.
				if (!Funcoes.IntToBool(MainMod.RecScanner)){
					Intent it = new Intent(v.getContext(),frmProdutosAZ.class);				
					Bundle b=new Bundle();
					b.putSerializable("cliente", m_cliente);
					it.putExtras(b);				
					startActivityForResult(it,MainMod.FRMPRODUTOSAZ);
				}else{
					Intent it1 = frmProdutosScanner.getBaseIntent(v.getContext(), m_cliente);
					startActivityForResult(it1, MainMod.FRMPRODUTOSSCANNER);
				}
				
			}
		});	
		
		//Selecção de Cliente
		butCliente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(v.getContext(),frmClientesAZ.class);
				startActivityForResult(it,MainMod.FRMCLIENTESAZ);
			}
		});
		
		//Janela de Encomendas
		butEncomenda.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (m_cliente==null){
					Alert msg=new Alert(ctx);
					msg.ShowInfoAlert("Atenção", "Tem que seleccionar um cliente antes de visualizar a encomenda!","Ok").show();
				}else{
					Intent it=new Intent(v.getContext(),frmEncomendaLista.class);
					Bundle b=new Bundle();
					b.putSerializable("cliente", m_cliente);
					it.putExtras(b);
					
					startActivityForResult(it, MainMod.FRMENCOMENDAS);
				}
			}
		});

		
		ShowInfo();
	
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful client selection changes m_cliente, and other returning screens just
		// fall through to the refresh below.
		if ((requestCode==MainMod.FRMCLIENTESAZ && resultCode==RESULT_OK)){
			m_cliente=(Cliente)data.getSerializableExtra("cliente");
			
			// Overdue documents are checked for the newly chosen client, and a non-blank message
			// is both alerted and kept in the label, otherwise the label is cleared.
			RetDiversos retorno = Funcoes.Controlo_Doc_Vencidos(ctx,m_cliente.Codigo,"");
				
			if (retorno.retMsg.trim().length()>0){
				Alert mAlert = null;
				mAlert = new Alert(ctx);
				mAlert.ShowInfoAlert("Atenção", retorno.retMsg, "Ok");
				
				txtDocsVencidos.setText(retorno.retMsg);				
				
			}
			else {
				txtDocsVencidos.setText("");
			}
		
			
		}
		
		//Refrescar Ecra
		ShowInfo();
		if (m_cliente!=null){
			if (m_cliente.TemEncomenda(ctx)){
				butEncomenda.setEnabled(true);
			}else{
				butEncomenda.setEnabled(false);
			}			
		}else{
			butEncomenda.setEnabled(false);
		}
		
	}
	
	/**
	 * Recomputes the order totals for m_cliente for today's date under the configured order
	 * movement type, and does nothing when no client is selected. Each order row of the client in
	 * Movimentos becomes a DocLinha added to the Doc as a temporary line, then CalcValoresDoc
	 * fills the four totals shown on screen.
	 */
	private void ShowInfo(){
		
		if (m_cliente!=null){
					
			DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			db.open();
						
			CTabTipoMov tipomov=new CTabTipoMov();
			tipomov.LoadDB(db,MainMod.Config_TipoENC);
			
			CTabClientes cli=new CTabClientes();
			cli.LoadDB(ctx,m_cliente.getCodigo());
			
			
			String data=Funcoes.string_getCurrentDateAMD();		
			Doc doc = new Doc(tipomov,data,cli);
			
			//Apagar linhas temporárias sem número
			db.Database().execSQL("Delete from MovEncLin Where Terceiro=? and length(ifnull(Numero,''))=0 and Clifor='C' ", new Object[]{cli.Codigo});
			db.Database().execSQL("Delete from ImpostosMovProduto Where Terceiro=? and length(ifnull(Numero,''))=0 and Clifor='C' ", new Object[]{cli.Codigo});
					
			// The provenance code is concatenated as a number, while the client code is bound as a
			// query parameter.
			String sql1="Select * from Movimentos "
				+" Where Movimentos.Proveniencia="+String.valueOf(MainMod.Proveniencia_Encomendas);
			sql1+="  and Movimentos.Cliente=? ";
			ArrayList<String> wherearray = new ArrayList<String>();
			wherearray.add(cli.Codigo);

			Cursor cur2=db.Database().rawQuery(sql1+"", Funcoes.stringarray_ArrayList2Array(wherearray));
			if (cur2!=null){
				while(cur2.moveToNext()){							
					
					//Pesquisar Produto
					CTabProdutos produto=new CTabProdutos();
					produto.LoadDB(db, FuncoesDB.cs(cur2, "Produto"));
					
					
					DocLinha docl=new DocLinha();
					docl.setProduto(produto);			
								
					
					// Product defaults are loaded first, and the setters below then overwrite
					// quantity, price, discounts, promotion and notes with the values stored on
					// the order row, so the stored values win.
					docl.LoadValoresProduto(db, cli, data,tipomov.Codigo);
					
					docl.setQuantNormal(FuncoesDB.cd(cur2, "Quantidade"), false);					
					docl.setPreco(FuncoesDB.cd(cur2,"Preco"), false);						
						
					docl.setIvaTab_Cod(produto.TabIva);
					docl.setDescPer1(FuncoesDB.cd(cur2, "Desconto1"), false);
					docl.setDescPer2(FuncoesDB.cd(cur2, "Desconto2"), false);
					docl.setDescPer3(FuncoesDB.cd(cur2, "Desconto3"), false);
					docl.setPromocao(FuncoesDB.cs(cur2,"Promocao"));
					docl.setObsLinha(FuncoesDB.cs(cur2,"Obs"));
										
					docl.setUnidade(produto.Unidade);
					// The applied price is set to the stored price just assigned, so no price rule
					// replaces it.
					docl.setPrecoAplicado(docl.getPreco(), false);
					docl.setVendedor(MainMod.Vendedor);
					// ActValoresLinha must come after every setter above, since it derives the
					// line values from them.
					docl.ActValoresLinha();
					
					
					// The returned record id becomes the line's NumRegisto and is also the key
					// LoadLinha0 reloads.
					long result=doc.AddLinhaToDoc(db,"E",docl,false);//Adicionar ficheiro temporário					
					docl.setNumRegisto(Funcoes.int_dr(result));
					
					// A failure in LoadLinha0 is only logged, and the line stays in the Doc and in
					// the totals.
					try{
						docl.LoadLinha0(db, result, produto.Codigo, produto.Descricao, cli.Codigo);	
					}catch(Exception ex){
						ex.printStackTrace();
					}
							
				}
				cur2.close();
			}
				//Actualizar Valores - Sem guardar o documento
			doc.CalcValoresDoc();
					
			db.close();
	
			txtInfoCliente.setText(m_cliente.getCodigo()+"\n"+m_cliente.getDescricao());			
			// Totals use the general decimal setting, and only the net amount is trimmed.
			tv_Iliquido.setText(Funcoes.FDNum(doc.getTotIliq(),MainMod.Config_DecimaisGeral).trim());
			tv_Descontos.setText(Funcoes.FDNum(doc.getTotDesc(),MainMod.Config_DecimaisGeral));
			tv_Iva.setText(Funcoes.FDNum(doc.getTotIva(),MainMod.Config_DecimaisGeral));
			tv_Total.setText(Funcoes.FDNum(doc.getTotDoc(),MainMod.Config_DecimaisGeral));
			
		}
		
	}
	/*Salvar o estado actual*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the ones onCreate looks for when restoring.
		outState.putSerializable("cliente", m_cliente);
		outState.putSerializable("encomenda", m_encomenda);
	}

	/*Menus*/
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mRegistar=menu.add(1, MNU_RegistarVisita, 0, "Registar Visita");
		if (bigscr){
			mRegistar.setIcon(R.drawable.history_add_64);
		}else{
			mRegistar.setIcon(R.drawable.history_add_48);	
		}		

		MenuItem mHistorico=menu.add(1, MNU_HistoricoVisita, 0, "Histórico de Visitas");
		if (bigscr){
			mHistorico.setIcon(R.drawable.history2_64);
		}else{
			mHistorico.setIcon(R.drawable.history2_48);	
		}		
		
		MenuItem mFichaCli=menu.add(1, MNU_FichaCli, 0, "Ficha do Cliente");
		if (bigscr){
			mFichaCli.setIcon(R.drawable.users_64);
		}else{
			mFichaCli.setIcon(R.drawable.users_48);	
		}		
		
		MenuItem mExtractoCli=menu.add(1, MNU_ExtractoCli, 0, "Extracto de Cliente");
		if (bigscr){
			mExtractoCli.setIcon(R.drawable.wallet_open_64);
		}else{
			mExtractoCli.setIcon(R.drawable.wallet_open_48);	
		}		
		
		MenuItem mExtractoPro=menu.add(1, MNU_ExtractoPro, 0, "Extracto de Produtos");
		if (bigscr){
			mExtractoPro.setIcon(R.drawable.suitcase2_64);
		}else{
			mExtractoPro.setIcon(R.drawable.suitcase2_48);	
		}		
		
		return true;		
	}
	
	public void openOptionsMenu() {
		super.openOptionsMenu();
		
	}
	
	//Tratamento de eventos dos botões do menu
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Item ids are the MNU_ constants given to menu.add.
		switch (item.getItemId()) {
		case MNU_RegistarVisita:
			if (m_cliente!=null){
				else_RegistarVisita();
			}else{
				Alert msg2=new Alert(ctx);
				msg2.ShowInfoAlert("Atenção!", "Não pode registar visita sem um cliente seleccionado!", "OK").show();
			}
			break;
			
		case MNU_HistoricoVisita:
			// This is the only item that opens its screen without checking for a selected client,
			// so m_cliente may be passed as null.
			Intent it=frmVisitasLista.BaseIntent(ctx, m_cliente);
			startActivityForResult(it, MainMod.FRMVISITASLISTA);
			
			break;
			
		case MNU_FichaCli:
			// The client card opens only when AcessoFichaCliente equals 1, and it receives the
			// client code as a string rather than the Cliente object.
			if (MainMod.config_Config.AcessoFichaCliente==1)
			{
				if (m_cliente!=null){
					String cod=m_cliente.Codigo;				
					Intent it1=new Intent(ctx,frmFichaCli.class);
					Bundle b1=new Bundle();
					b1.putString("cliente", cod);
					it1.putExtras(b1);
					startActivity(it1);					
				}else{
					Alert msg2=new Alert(ctx);
					msg2.ShowInfoAlert("Atenção!", "Não pode consultar ficha sem um cliente seleccionado!", "OK").show();
				}				
			}else{
				Alert msg=new Alert(ctx);
				msg.ShowInfoAlert("Atenção!","Acesso negado à ficha do cliente!", "OK").show();
			}
			break;
		case MNU_ExtractoCli:
			if (m_cliente!=null){
				Intent it2=new Intent(ctx,frmExtractoCli.class);
				Bundle b2=new Bundle();
				b2.putSerializable("cliente", m_cliente);
				it2.putExtras(b2);
				startActivity(it2);					
			}else{
				Alert msg4=new Alert(ctx);
				msg4.ShowInfoAlert("Atenção!", "Não pode consultar extracto de conta sem um cliente seleccionado!", "OK").show();
			}			
			break;
		case MNU_ExtractoPro:
			if (m_cliente!=null){
				Intent it3=new Intent(ctx,frmExtractoProduto.class);
				Bundle b3=new Bundle();
				b3.putSerializable("cliente", m_cliente);
				it3.putExtras(b3);
				startActivity(it3);					
			}else{
				Alert msg5=new Alert(ctx);
				msg5.ShowInfoAlert("Atenção!", "Não pode consultar extracto de produto sem cliente seleccionado!", "OK").show();
			}	
			break;
			
		}
		
		// False is returned for every item, handled or not.
		return false;
	}

	/**
	 * Asks for confirmation showing the current date, time and client, and inserts one row into
	 * Visitas only when the dialog reports button 1.
	 */
	private void else_RegistarVisita(){
			
		//Registar última visita de Cliente
		final String data=Funcoes.getCurrentDateAMD();
		final String hora=Funcoes.getCurrentDate("HH:mm");
		
		Alert msg2=new Alert(ctx);
		msg2.ShowOkCancelAlert("Registo de Visita a Cliente", "Confirma o registo da visita em \n"+Funcoes.gData(data)+" às "+hora+"\n"+m_cliente.getCodigo()+" - "+m_cliente.getDescricao()).show();
		msg2.setOnRetAlertListener(new Alert.RetAlertListener() {
			@Override
			public void RetAlert(Context ctx, int nBtn,String text1,String text2,String text3) {
				// Any other button closes the dialog without writing anything.
				if (nBtn==1){
					
					DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
					db.open();
					ContentValues values = new ContentValues();
					values.put("Data",data);
					values.put("Hora",hora);
					values.put("Vendedor",MainMod.Vendedor);
					values.put("Cliente",m_cliente.getCodigo());
					// Each visit row gets a fresh random UUID, and EnviadoECN starts as "N".
					values.put("Guid", UUID.randomUUID().toString());
					values.put("EnviadoECN","N");
					db.Insert("Visitas", values);
					db.close();
					
				}
			}
		});
		
	}
}
