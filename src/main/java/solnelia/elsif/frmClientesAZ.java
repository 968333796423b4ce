/*
 * Shows a client picker as a grid of buttons, one for each distinct first letter of client names
 * in the company database. Above the letters sit two fixed image buttons: one for the orders or
 * receipts filter, and one for a manual search form. Each button opens frmClientesLista or
 * frmClientesPesquisa for a result. onActivityResult passes a chosen client back to this screen's
 * caller. It also forwards a search result's extras into the list screen, so every selection
 * leaves through the same list request code.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

public class frmClientesAZ extends Activity {
private Context ctx;	
/**
 * Comes from the boolean extra "recibos" and is false when that extra is absent. It picks the
 * fixed button's icon, its hint and which filter extra it sends.
 */
private boolean fromrecibos;
private TableLayout mvgrelha;
/**
 * Picks the 64 or 48 icon variants and a larger letter text size.
 */
private boolean bigscr;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	ctx=this;
	setTitle("Selecção de Cliente");
	bigscr=Funcoes.IsBigDisplay(this);
	
	LinearLayout l = new LinearLayout(this);
	l.setOrientation(LinearLayout.VERTICAL);
	this.addContentView(l, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
			ViewGroup.LayoutParams.FILL_PARENT));
// lê parâmetros enviados
	Bundle extras =getIntent().getExtras();  
	fromrecibos=false;
	if (extras != null) {
		try{
			// getBoolean yields false for a missing key, and the empty catch leaves the value at
			// false if reading fails.
			fromrecibos=extras.getBoolean("recibos");
		}catch (Exception e){
		};
	}
	
	ScrollView mvgloResultados =new ScrollView(ctx);
	mvgloResultados.setVerticalScrollBarEnabled(true);
	mvgloResultados.setHorizontalScrollBarEnabled(true); 
	this.addContentView(mvgloResultados, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
			ViewGroup.LayoutParams.FILL_PARENT));
	// A ScrollView only scrolls vertically, so the HorizontalScrollView inside it lets the table
	// scroll sideways as well.
	HorizontalScrollView hsv=new HorizontalScrollView(ctx);
	mvgloResultados.addView(hsv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
			ViewGroup.LayoutParams.FILL_PARENT));

	mvgrelha = new TableLayout(ctx);
	mvgrelha.setGravity(Gravity.CENTER);
	mvgrelha.setPadding(0, 30, 0, 30);
	hsv.addView(mvgrelha);
	LoadAZ();
	
}

private void LoadAZ(){
	// Clears the grid so that calling LoadAZ again rebuilds it instead of appending to it.
	mvgrelha.removeAllViews();
	try{
			DB_Empresa dbempresa=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbempresa.open();
			// This first row holds only the two fixed buttons; letter buttons start on the rows
			// added below it.
			TableRow linha = new TableRow(ctx);
			mvgrelha.addView(linha);
			int col= MainMod.BAZ_Width;
			int lin=MainMod.BAZ_Height;
			// Caps how many letter buttons share one row, given col as the width of each button.
			int maxbotoescl=Funcoes.getTotBotoesPorCol((Activity) ctx, col);
			
			//adiciona botão de encomendas / recibos
			ImageButton btnRecibos=new ImageButton(ctx);
			// The tag "fixo" tells the click handler not to read a letter from this view.
			btnRecibos.setTag("fixo");
			btnRecibos.setMinimumHeight(lin);
			if (fromrecibos==false){
				if (bigscr==true){
					btnRecibos.setImageResource(R.drawable.shopping_cart_64);
				}else{
					btnRecibos.setImageResource(R.drawable.shopping_cart_48);	
				}
								
			}else {
				if (bigscr==true){
					btnRecibos.setImageResource(R.drawable.money2_edit_64);
				}else{
					btnRecibos.setImageResource(R.drawable.money2_edit_48);	
				}
			}
			
			linha.addView(btnRecibos);
			btnRecibos.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
                public boolean onLongClick(View v) {
					if (fromrecibos==false){
						Toast.makeText(ctx, "Ver apenas os clientes com encomendas em aberto", Toast.LENGTH_LONG).show();
					}else {
						Toast.makeText(ctx, "Ver apenas os clientes que já tenham recibos registados", Toast.LENGTH_LONG).show();
					}
					return true;
				}
			});
			
			btnRecibos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String letra="";
					// This handler is only attached to the fixed button, whose tag is always
					// "fixo", so letra stays "". The list then gets an empty letter plus
					// clientesencomendas or clientesrecibos set to "S".
					String npreenche=view.getTag().toString();
					if (npreenche.equals("fixo")==false){
						Button btn1=(Button) view;
						letra=btn1.getText().toString();
					}
					Intent intent = new Intent(ctx,frmClientesLista.class);
					Bundle b = new Bundle();
					b.putString("letra", letra);
					if(fromrecibos==false){
						b.putString("clientesencomendas","S");
					}else{
						b.putString("clientesrecibos", "S");
					}
					intent.putExtras(b);	
					// Opened for a result so that a chosen client returns through
					// onActivityResult.
					startActivityForResult(intent, MainMod.FRMCLIENTESLISTA1);
					
				}
			});
			
			
			//adiciona botão pesquisa
			ImageButton btnPesquisa=new ImageButton(ctx);
			if (bigscr==true){
				btnPesquisa.setImageResource(R.drawable.find_text_64);					
			}else{
				btnPesquisa.setImageResource(R.drawable.find_text_48);	
			}
			btnPesquisa.setMinimumHeight(lin);
			linha.addView(btnPesquisa);
			btnPesquisa.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
                public boolean onLongClick(View v) {
					Toast.makeText(ctx, "Filtrar os clientes manualmente", Toast.LENGTH_LONG).show();
					return true;
				}
			});
			btnPesquisa.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ctx,frmClientesPesquisa.class);
					// The search form's result extras are handed to the list screen in
					// onActivityResult.
					startActivityForResult(intent, MainMod.FRMCLIENTESPESQUISA);
				}
			});
			
			
			// Returns one row per distinct upper-cased first character of the descricao column.
			// For example, the names "ana", "Alves" and "bruno" give A and B.
			String SQL="select distinct Upper(substr(descricao,1,1)) as letra from clientes Order by descricao;";
			Cursor cursor=null;
			try{
			cursor=dbempresa.Database().rawQuery(SQL, null);
			if (cursor!=null){
				if (cursor.getCount()>0){
					cursor.moveToFirst();
					// seq counts the buttons in the current row. With maxbotoescl 5, letters one
					// to five fill a row, and the sixth starts a new row with seq reset to 1.
					int seq=1;
					linha = new TableRow(ctx);
					mvgrelha.addView(linha);
					do{
						if (seq>maxbotoescl){
							seq=1;
							linha = new TableRow(ctx);
							mvgrelha.addView(linha);
						}
						String letra=cursor.getString(cursor.getColumnIndex("letra"));
						Button btn=new Button(ctx);
						btn.setText(letra);
						btn.setHeight(lin);
						btn.setWidth(col);
						if (bigscr==true){
							btn.setTextSize(30);					
						}
						
						linha.addView(btn);
						seq++;
						
						btn.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
			                public boolean onLongClick(View v) {
								Toast.makeText(ctx, "Listar os clientes cujo o nome começe pela letra correspondente", Toast.LENGTH_LONG).show();
								return true;
							}
						});
						
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								Button btn1=(Button) view;
								String letra=btn1.getText().toString();
								Intent intent = new Intent(ctx,frmClientesLista.class);
								Bundle b = new Bundle();
								// Letter buttons send "N", so the list applies the letter filter
								// to all clients instead of using the orders-only query.
								b.putString("clientesencomendas","N");
								b.putString("letra", letra);
								intent.putExtras(b);
								
								startActivityForResult(intent, MainMod.FRMCLIENTESLISTA1);
							}
						});
					}while(cursor.moveToNext());
				}
			}
			}finally{
				if (cursor!=null){
					cursor.close();
				}
				dbempresa.close();
			}
	}catch(Exception ex){
		Alert alert = new Alert(ctx);
		alert.ShowInfoAlert("ERRO", ex.getMessage(), "OK").show();
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode,  data);
 // A client chosen in the list is passed up unchanged with RESULT_OK and this screen closes; a
 // cancelled list leaves this screen open.
 if (requestCode==MainMod.FRMCLIENTESLISTA1){
	     if (resultCode==RESULT_OK) {
		    	  setResult(RESULT_OK,data);
		    	  finish();
	     }
 }else if (requestCode==MainMod.FRMCLIENTESPESQUISA){
     if (resultCode==RESULT_OK) {
    	 // The search extras become the list's extras, and the list request code is reused, so its
    	 // selection goes through the branch above.
    	 Intent intent1 = new Intent(ctx, frmClientesLista.class);
 		intent1.putExtras(data.getExtras());
 		startActivityForResult(intent1, MainMod.FRMCLIENTESLISTA1);
     }
 }
}


}
