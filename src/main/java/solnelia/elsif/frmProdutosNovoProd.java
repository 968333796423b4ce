/*
 * Screen for creating a new product by copying a template product row in the company database and
 * overwriting the fields the user fills in. onCreate picks the layout by display size, binds the
 * views, restores any saved form state and then starts LoadEsels, which builds the selector lists
 * from the Produtos table off the UI thread. The save button starts SaveDados, whose onPreExecute
 * copies the form into fields, whose doInBackground validates them, settles the product code,
 * inserts a copy of the template row and updates it, and whose onPostExecute returns the code to
 * the caller or shows the error. onSaveInstanceState writes the same bundle keys that onCreate
 * reads back.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.UUID;

public class frmProdutosNovoProd extends Activity {
	/**
	 * Holds the activity itself so listeners and the inner AsyncTask classes can build dialogs,
	 * intents and database helpers with it.
	 */
	private Context mctx;
	private boolean isBigDisplay;
	private Esel eselGrupo, eselFamilia, eselSubfamilia, eselUnidade, eselTemplate;
	
	private EditText txtCodigo, txtDescricao;
	
	private Valor evalPrecoVenda1,evalPrecoVenda2,evalPrecoVenda3,evalPrecoVenda4,evalPrecoVenda5,evalPrecoVenda6,evalPrecoVenda7;
	private Valor evalDesconto1,evalDesconto2,evalDesconto3;
	
	private ScrollView scroll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		isBigDisplay=Funcoes.IsBigDisplay(this);
		mctx=this;
		
		if ( isBigDisplay) {
			setContentView(R.layout.frmprodutosnovoprod_tab);
		} else {
			setContentView(R.layout.frmprodutosnovoprod);
		}
		
		eselTemplate=(Esel) findViewById(R.id.novoprod_eselTemplate);
		
		txtCodigo=(EditText) findViewById(R.id.novoprod_txtCodigo);
		// A long press on an empty code field opens the scanner, and the scanned code comes back
		// in onActivityResult under MainMod.FRMSCANNER; returning false leaves the long-click
		// event unconsumed.
		txtCodigo.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				if ( txtCodigo.getText().toString().trim().length()==0 ) {
					Intent it=frmScanner.GetBaseIntent(mctx, "Scan");
					startActivityForResult(it, MainMod.FRMSCANNER);
				}
				return false;
			}
		});
		
		txtDescricao=(EditText) findViewById(R.id.novoprod_txtDescricao);
		
		eselGrupo=(Esel) findViewById(R.id.novoprod_eselGrupo);
		eselFamilia=(Esel) findViewById(R.id.novoprod_eselFamilia);
		eselSubfamilia=(Esel) findViewById(R.id.novoprod_eselSubfamilia);
		eselUnidade=(Esel) findViewById(R.id.novoprod_eselUnidade);
		
		evalPrecoVenda1=(Valor) findViewById(R.id.novoprod_evalPrecoVenda1);
		evalPrecoVenda2=(Valor) findViewById(R.id.novoprod_evalPrecoVenda2);
		evalPrecoVenda3=(Valor) findViewById(R.id.novoprod_evalPrecoVenda3);
		evalPrecoVenda4=(Valor) findViewById(R.id.novoprod_evalPrecoVenda4);
		evalPrecoVenda5=(Valor) findViewById(R.id.novoprod_evalPrecoVenda5);
		evalPrecoVenda6=(Valor) findViewById(R.id.novoprod_evalPrecoVenda6);
		evalPrecoVenda7=(Valor) findViewById(R.id.novoprod_evalPrecoVenda7);
		
		evalDesconto1=(Valor) findViewById(R.id.novoprod_evalDesconto1);
		evalDesconto2=(Valor) findViewById(R.id.novoprod_evalDesconto2);
		evalDesconto3=(Valor) findViewById(R.id.novoprod_evalDesconto3);
		
		scroll=(ScrollView) findViewById(R.id.novoprod_sv);
		
		
		
		ImageButton but_Gravar=(ImageButton) findViewById(R.id.novoprod_butGravar);
		but_Gravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A new SaveDados is created on every click because an AsyncTask instance can only
				// be executed once.
				new SaveDados().execute(new Void[] {});
				
			}
		});
		// Returning true consumes the long press, so holding the button only shows the hint and
		// does not also save.
		but_Gravar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				Toast.makeText(mctx, "Confirmar a Criação do Produto", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		// Discounts use the general decimal setting, while all seven prices use the price decimal
		// setting.
		evalDesconto1.setNumDec(MainMod.Config_DecimaisGeral);
		evalDesconto2.setNumDec(MainMod.Config_DecimaisGeral);
		evalDesconto3.setNumDec(MainMod.Config_DecimaisGeral);
		
		evalPrecoVenda1.setNumDec(MainMod.Config_DecimaisPreco);
		evalPrecoVenda2.setNumDec(MainMod.Config_DecimaisPreco);
		evalPrecoVenda3.setNumDec(MainMod.Config_DecimaisPreco);
		evalPrecoVenda4.setNumDec(MainMod.Config_DecimaisPreco);
		evalPrecoVenda5.setNumDec(MainMod.Config_DecimaisPreco);
		evalPrecoVenda6.setNumDec(MainMod.Config_DecimaisPreco);
		evalPrecoVenda7.setNumDec(MainMod.Config_DecimaisPreco);
		
		// State is restored only when the "codigo" key is present, which onSaveInstanceState
		// always writes; selector keys are set here, before LoadEsels has supplied their lists.
		if ( savedInstanceState!=null) {
			if ( savedInstanceState.containsKey("codigo")) {
				
				eselTemplate.SetChave(savedInstanceState.getString("Template"));
				
				txtCodigo.setText(savedInstanceState.getString("codigo"));
				txtDescricao.setText(savedInstanceState.getString("descricao"));
				
				eselGrupo.SetChave(savedInstanceState.getString("grupo"));
				eselFamilia.SetChave(savedInstanceState.getString("familia"));
				eselSubfamilia.SetChave(savedInstanceState.getString("subfamilia"));
				eselUnidade.SetChave(savedInstanceState.getString("unidade"));
				
				
				
				evalPrecoVenda1.setValor(savedInstanceState.getDouble("precovenda1"));
				evalPrecoVenda2.setValor(savedInstanceState.getDouble("precovenda2"));
				evalPrecoVenda3.setValor(savedInstanceState.getDouble("precovenda3"));
				evalPrecoVenda4.setValor(savedInstanceState.getDouble("precovenda4"));
				evalPrecoVenda5.setValor(savedInstanceState.getDouble("precovenda5"));
				evalPrecoVenda6.setValor(savedInstanceState.getDouble("precovenda6"));
				evalPrecoVenda7.setValor(savedInstanceState.getDouble("precovenda7"));
				
				evalDesconto1.setValor(savedInstanceState.getDouble("desconto1"));
				evalDesconto2.setValor(savedInstanceState.getDouble("desconto2"));
				evalDesconto3.setValor(savedInstanceState.getDouble("desconto3"));
				
			}
		}
		
		// Runs after the restore above, so the selector lists are loaded only once the saved keys
		// are back in place.
		LoadEsels l=new LoadEsels();
		l.execute(new Void[] {});
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK is handled; a missing intent or extras throws inside the try and is
		// logged instead of ending the activity.
		if ((resultCode==RESULT_OK)) {
			try {
				
				if ( requestCode==MainMod.FRMSCANNER ) {
					
					Bundle extras=data.getExtras();
					
					String barcode=extras.getString("barcode");
					
					txtCodigo.setText(barcode);
					
					// Focus moves to the description so the user can go on typing after a scan.
					txtDescricao.requestFocus();
					
				}
				
			} catch(Exception ex) {
				Log.e("Scan", ex.getMessage(), ex);
			}
			
		}
	}
	
	/**
	 * Builds the text lists for the five selectors on a background thread and passes them to the
	 * views in onPostExecute on the UI thread, with a non-cancelable progress dialog shown in
	 * between.
	 */
	private class LoadEsels extends AsyncTask<Void, Void, Void> {
		private ProgressDialog diag;
		
		/**
		 * Each builder holds entries in the form "key:label;", and each list starts with an entry
		 * that has an empty key and a prompt label.
		 */
		private StringBuilder mListaProd=new StringBuilder();
		private StringBuilder mListaGrupo=new StringBuilder();
		private StringBuilder mListaFamilia=new StringBuilder();
		private StringBuilder mListaSubFamilia=new StringBuilder();
		private StringBuilder mListaUnidade=new StringBuilder();
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			diag = new ProgressDialog(mctx);
			diag.setTitle("Aguarde por favor");
			diag.setMessage("Carregando dados");
			diag.setIndeterminate(true);
			diag.setCancelable(false);
			diag.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			
			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			try {
				
				db.open();
				
				// Template choices are every product with Template=1, keyed by Codigo and labelled
				// with TemplateDescricao.
				mListaProd.append(":Indique o produto Template;");
				Cursor cursor=db.Database().rawQuery("Select Codigo, TemplateDescricao from Produtos Where Template=1",null);
				while ( cursor.moveToNext() ) {
					mListaProd.append(cursor.getString(cursor.getColumnIndex("Codigo")));
					mListaProd.append(":");
					mListaProd.append(cursor.getString(cursor.getColumnIndex("TemplateDescricao")));
					mListaProd.append(";");
				}
				cursor.close();
				
				
				mListaGrupo.append(":Não Definido;");
				try {
					// The group query has its own try, so a failure there leaves only the
					// placeholder in the group list while the later lists still load; a failure in
					// any later query falls to the outer catch and stops the remaining lists.
					Cursor cursor2=db.Database().rawQuery("Select Distinct Grupo from Produtos Where Grupo <> '' and ParaCriar=0 Order By Grupo",new String[] {});
					while (cursor2.moveToNext()) {
						String v=cursor2.getString(cursor2.getColumnIndex("Grupo"));
						
						// Values are split as a three-character key, one skipped character, then
						// the label, so "A01-Drinks" becomes key "A01" and label "Drinks"; values
						// of three characters or fewer are left out of the list. Rows with
						// ParaCriar=1, which SaveDados writes, are also excluded by the query.
						if ( v.length()>3 ) {
							mListaGrupo.append(v.substring(0,3));
							mListaGrupo.append(":");
							mListaGrupo.append(v.substring(4));
							mListaGrupo.append(";");
						}
					}
					cursor2.close();
				} catch ( Exception ex ) {}
				
				
				mListaFamilia.append(":Não Definida;");
				Cursor cursor2=db.Database().rawQuery("Select Distinct Familia from Produtos Where Familia <> '' and ParaCriar=0 Order By Familia",new String[] {});
				while (cursor2.moveToNext()) {
					String v=cursor2.getString(cursor2.getColumnIndex("Familia"));
					if ( v.length()>3 ) {
						mListaFamilia.append(v.substring(0,3));
						mListaFamilia.append(":");
						mListaFamilia.append(v.substring(4));
						mListaFamilia.append(";");
					}
				}
				cursor2.close();
				
				mListaSubFamilia.append(":Não Definida;");
				cursor2=db.Database().rawQuery("Select Distinct SubFamilia from Produtos Where SubFamilia <> '' and ParaCriar=0 Order By SubFamilia",new String[] {});
				while (cursor2.moveToNext()) {
					String v=cursor2.getString(cursor2.getColumnIndex("SubFamilia"));
					if ( v.length()>3 ) {
						mListaSubFamilia.append(v.substring(0,3));
						mListaSubFamilia.append(":");
						mListaSubFamilia.append(v.substring(4));
						mListaSubFamilia.append(";");
					}
				}
				cursor2.close();
				
				mListaUnidade.append(":Não Definida;");
				cursor2=db.Database().rawQuery("Select Distinct Unidade from Produtos Where Unidade <> '' and ParaCriar=0 Order By Unidade",new String[] {});
				while (cursor2.moveToNext()) {
					String v=cursor2.getString(cursor2.getColumnIndex("Unidade"));
					// Units have no key prefix, so each value is used as both key and label, and
					// values of any length are kept.
					mListaUnidade.append(v);
					mListaUnidade.append(":");
					mListaUnidade.append(v);
					mListaUnidade.append(";");
				}
				cursor2.close();
				
			
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (db.Database().isOpen()) {
					db.close();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread, where the views may be touched; the dialog is dismissed even
			// if the background work failed and some lists hold only their placeholder.
			eselTemplate.SetLista(mListaProd.toString());
			
			eselGrupo.SetLista(mListaGrupo.toString());
			eselFamilia.SetLista(mListaFamilia.toString());
			eselSubfamilia.SetLista(mListaSubFamilia.toString());
			eselUnidade.SetLista(mListaUnidade.toString());
			
			diag.dismiss();
		}
		
	}
	
	/**
	 * Counts Produtos rows with the given code and returns false only when the count is read as
	 * zero; it starts as true, so a failed query or a missing row is treated as the code already
	 * existing.
	 */
	private boolean ExisteCodigo(DB_Empresa db, String codigo) {
		boolean result=true;
		try {
			Cursor cursor=db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Produtos Where Codigo=?", new String[] { codigo });
			if ( cursor.moveToNext() ) {
				if ( cursor.getLong(cursor.getColumnIndex("Contagem"))==0 ) {
					result=false;
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Validates the form and creates the product, returning false with lastErrorMsg set on the
	 * first problem found.
	 */
	private class SaveDados extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog diag;
		
		/**
		 * Snapshot of the form taken on the UI thread in onPreExecute, so that doInBackground
		 * never reads the views.
		 */
		private String mTemplate="",mCodigo="",mDescricao="",mGrupo="",mFamilia="",mSubFamilia="",mUnidade="";
		private double mPvp1,mPvp2,mPvp3,mPvp4,mPvp5,mPvp6,mPvp7;
		private double mDesc1,mDesc2,mDesc3;
		
		private String lastErrorMsg="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			diag = new ProgressDialog(mctx);
			diag.setTitle("Aguarde por favor");
			diag.setMessage("Gravando Informação");
			diag.setIndeterminate(true);
			diag.setCancelable(false);
			diag.show();
			
			mTemplate=eselTemplate.GetChave();
			mCodigo=txtCodigo.getText().toString().trim();
			mDescricao=txtDescricao.getText().toString().trim();
			
			// Single quotes are removed from the code and the description before use.
			mCodigo=mCodigo.replace("'", "");
			mDescricao=mDescricao.replace("'", "");
			
			mGrupo=eselGrupo.GetChave();
			mFamilia=eselFamilia.GetChave();
			mSubFamilia=eselSubfamilia.GetChave();
			mUnidade=eselUnidade.GetChave();
			
			mPvp1=evalPrecoVenda1.getValor();
			mPvp2=evalPrecoVenda2.getValor();
			mPvp3=evalPrecoVenda3.getValor();
			mPvp4=evalPrecoVenda4.getValor();
			mPvp5=evalPrecoVenda5.getValor();
			mPvp6=evalPrecoVenda6.getValor();
			mPvp7=evalPrecoVenda7.getValor();
			
			mDesc1=evalDesconto1.getValor();
			mDesc2=evalDesconto2.getValor();
			mDesc3=evalDesconto3.getValor();
			
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			// Checks run in order and stop at the first failure, before any database is opened;
			// the template, description, group, family and subfamily are required, and the unit is
			// not.
			if ( mTemplate.equals("") ){
				lastErrorMsg="Não selecionou o produto Template";
				return false;
			}
			
			if ( mDescricao.length()==0 ){
				lastErrorMsg="Não preencheu a Descrição";
				return false;
			}
			if ( mGrupo.length()==0 ){
				lastErrorMsg="Não preencheu o Grupo";
				return false;
			}
			if ( mFamilia.length()==0 ){
				lastErrorMsg="Não preencheu a Família";
				return false;
			}
			if ( mSubFamilia.length()==0 ){
				lastErrorMsg="Não preencheu a Subfamília";
				return false;
			}
			//Unidade não é obrigatória
			
			if ( mPvp1<0 || mPvp2<0 || mPvp3<0 || mPvp4<0 || mPvp5<0 || mPvp6<0  || mPvp7<0){
				lastErrorMsg="Os preços têm que ser valores maiores do que zero";
				return false;
			}
			
			// Each discount must lie between 0 and 100 inclusive.
			if ( mDesc1<0 || mDesc1>100){
				lastErrorMsg="O desconto 1 tem que ser uma percentagem entre 0 e 100%";
				return false;
			}
			if ( mDesc2<0 || mDesc2>100){
				lastErrorMsg="O desconto 2 tem que ser uma percentagem entre 0 e 100%";
				return false;
			}
			if ( mDesc3<0 || mDesc3>100){
				lastErrorMsg="O desconto 3 tem que ser uma percentagem entre 0 e 100%";
				return false;
			}
			
			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			try {
				db.open();
				
				// An empty code means a new one is generated here; a code the user typed or
				// scanned is checked in the else branch instead.
				if ( mCodigo.trim().length()==0 ) {
					
					String g="";
					boolean valido=false;
					
					do {
						valido=true;
						
						// UUID text without dashes is 32 hex characters, of which the first 15 are
						// kept and uppercased.
						g = UUID.randomUUID().toString();
						g = g.replace("-", "");
						g = g.substring(0, 15).toUpperCase();
						
						//O código gerado não pode nunca começar com 123456
						if ( g.startsWith("123456") ){
							valido=false;
						}
						
						// With ZerarProduto set to 1, the candidate goes through
						// Funcoes.string_Zerar with 15; the "123456" prefix check above runs
						// before this step.
						if ( MainMod.config_ParamGeral.ZerarProduto==1 ){
							g=Funcoes.string_Zerar(g, 15);
						}
						
						//Validar se o novo código existe
						if ( ExisteCodigo(db, g) ) {
							valido=false;
						}
						
					} while ( valido==false); 
					
					mCodigo=g;
					
				} else {
					
					// A code the user entered gets the same string_Zerar step before the duplicate
					// check, so the check is done on the value that will be stored.
					if ( MainMod.config_ParamGeral.ZerarProduto==1 ){
						mCodigo=Funcoes.string_Zerar(mCodigo, 15);
					}
					
					//Validar se um novo código indicado é válido
					if ( ExisteCodigo(db, mCodigo) ) {
						lastErrorMsg="O código indicado já existe";
						return false;
					}
					
				}
				
				//percorrer todos os campos da tabela Produtos exceto NumRegisto e Codigo
				StringBuilder mFieldList=new StringBuilder();
				// Column names come from a one-row query, leaving out NumRegisto and Codigo, so
				// NumRegisto is not copied and Codigo can take the new value.
				Cursor cursor=db.Database().rawQuery("Select * from Produtos Limit 1", null);
				if ( cursor.moveToNext() ) {
					int tot=cursor.getColumnCount();
					for (int f=0; f<tot; f++){
						
						if ( cursor.getColumnName(f).trim().toLowerCase().equals("numregisto")==false 
								&& cursor.getColumnName(f).trim().toLowerCase().equals("codigo")==false ) {
							if ( mFieldList.length()>0 ) {
								mFieldList.append(", ");
							}
							mFieldList.append(cursor.getColumnName(f));
						}
						
					}
				}
				cursor.close();
				
				//criar novo produto a partir do template
				String mInsertSql="Insert Into Produtos (Codigo, "+mFieldList.toString()+") "+
						"Select ? as Codigo, "+mFieldList.toString()+" from Produtos Where Codigo=?";
				
				db.Database().execSQL(mInsertSql, new Object[] { mCodigo, mTemplate });
				
				//atualizar dados que são novos
				ContentValues newrec=new ContentValues ();
				newrec.put("Descricao", mDescricao);
				newrec.put("Grupo", mGrupo);
				newrec.put("Familia", mFamilia);
				newrec.put("SubFamilia", mSubFamilia);
				newrec.put("Unidade", mUnidade);
				
				newrec.put("PrecoVenda1", mPvp1);
				newrec.put("PrecoVenda2", mPvp2);
				newrec.put("PrecoVenda3", mPvp3);
				newrec.put("PrecoVenda4", mPvp4);
				newrec.put("PrecoVenda5", mPvp5);
				newrec.put("PrecoVenda6", mPvp6);
				newrec.put("PrecoVenda7", mPvp7);
				
				newrec.put("Desconto1", mDesc1);
				newrec.put("Desconto2", mDesc2);
				newrec.put("Desconto3", mDesc3);
				
				newrec.put("Lote", 0);
				newrec.put("ParaCriar", 1);
				newrec.put("Template", 0);
				newrec.put("TemplateDescricao", mTemplate);
				
				db.Database().update("Produtos", newrec, "Codigo=?", new String[]{mCodigo});
				
			} catch (Exception e1) {
				// The exception message becomes the alert text shown in onPostExecute.
				lastErrorMsg=e1.getMessage();
				return false;
				
			} finally {
				
				if (db.Database().isOpen()) {
					db.close();
				}
				
			}
			
			return true;
		}
		
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			
			diag.dismiss();
			
			// On success the new code is returned under "produto" with RESULT_OK and the screen
			// closes; otherwise it stays open with the form intact and shows lastErrorMsg.
			if ( result ) {
				Intent it=new Intent();
				Bundle extras=new Bundle();
				extras.putString("produto", mCodigo);
				it.putExtras(extras);
				
				setResult(RESULT_OK,it);
				finish();
			} else {
				Alert a=new Alert(mctx);
				a.ShowInfoAlert("Atenção:", lastErrorMsg, "Ok");
			}
		}
		
	}
	
	
	/**
	 * The code is saved untrimmed, and the selectors save their current keys, so the values
	 * survive recreation as they were entered.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("Template", eselTemplate.GetChave());
		
		outState.putString("codigo", txtCodigo.getText().toString());
		outState.putString("descricao", txtDescricao.getText().toString());
		
		outState.putString("grupo", eselGrupo.GetChave());
		outState.putString("familia", eselFamilia.GetChave());
		outState.putString("subfamilia", eselSubfamilia.GetChave());
		outState.putString("unidade", eselUnidade.GetChave());
		
		outState.putDouble("precovenda1", evalPrecoVenda1.getValor());
		outState.putDouble("precovenda2", evalPrecoVenda2.getValor());
		outState.putDouble("precovenda3", evalPrecoVenda3.getValor());
		outState.putDouble("precovenda4", evalPrecoVenda4.getValor());
		outState.putDouble("precovenda5", evalPrecoVenda5.getValor());
		outState.putDouble("precovenda6", evalPrecoVenda6.getValor());
		outState.putDouble("precovenda7", evalPrecoVenda7.getValor());
		
		outState.putDouble("desconto1", evalDesconto1.getValor());
		outState.putDouble("desconto2", evalDesconto2.getValor());
		outState.putDouble("desconto3", evalDesconto3.getValor());
		
	}
	
}
