/*
 * Records a competitor's price for the product of an order line. onCreate reads the client and
 * order line, defaults the date, wires pick lists that copy a chosen text into the competitor and
 * observation fields, and fills those lists from earlier entries via LoadCombos. The save button
 * runs CheckCondicoesGravar and, if it passes, Gravar inserts a Concorrencia row plus the
 * competitor and observation texts into their own tables, which feed the pick lists next time.
 * Other buttons open competitor, history and observation screens; returning OK from the competitor
 * or observation screen reloads the lists.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class frmPrecosConcorrenciaIns extends Activity {
	
	Context ctx;
	Cliente m_cliente;
	EncomendaLinha m_encomenda;

	private Edata edatData;
	private Valor evalPreco;
	private EditText editConcorrente,editObs;
	private TextView lblProdutoDescricao;
	private Esel eselConcorrentes,eselObservacoes;
	private boolean bigscr=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx=this;
		
		bigscr=Funcoes.IsBigDisplay(this);
    	if (bigscr)
    		setContentView(R.layout.frmprecosconcorrenciains_tab);
    	else
    		setContentView(R.layout.frmprecosconcorrenciains);
		
    	setTitle("Registo de Preços da Concorrência");
    	
    	Bundle extras = getIntent().getExtras();
    	m_cliente=(Cliente)extras.getSerializable("cliente");
    	m_encomenda=(EncomendaLinha)extras.getSerializable("encomendalinha");
    	
    	lblProdutoDescricao=(TextView)findViewById(R.id.textProdutoDescricao);
    	// The order-line extra must be present; its ProdutoDescricao is shown here and its Produto
    	// is stored by Gravar.
    	lblProdutoDescricao.setText(m_encomenda.ProdutoDescricao);
    	
    	eselConcorrentes=(Esel)findViewById(R.id.eselprecosconcorrencia_concorrente);    	
    	// editConcorrente is assigned a few lines below; the listener reads it only at click time,
    	// after onCreate has set it.
    	eselConcorrentes.setOnSelClickListener(new Esel.OnSelClickListener() {			
			@Override
			public void onSelClick() {
				editConcorrente.setText(eselConcorrentes.GetTexto());			
			}
		});
    	
    	eselObservacoes=(Esel)findViewById(R.id.eselprecosconcorrencia_observacoes);
    	eselObservacoes.setOnSelClickListener(new Esel.OnSelClickListener() {			
			@Override
			public void onSelClick() {
				editObs.setText(eselObservacoes.GetTexto());													
			}
		});
    	
    	edatData=(Edata)findViewById(R.id.edatprecosconcorrencia_Data);
    	evalPreco=(Valor)findViewById(R.id.evalprecosconcorrencia_preco);
    	editConcorrente=(EditText)findViewById(R.id.editprecosconcorrencia_concorrente);
    	editObs=(EditText)findViewById(R.id.editprecosconcorrencia_observacoes);
    	
    	// The date field starts with the value from getCurrentDateAMD, so the user only changes it
    	// for other days.
    	edatData.setDataAMD(Funcoes.getCurrentDateAMD());    
    	    	
    	ImageButton butGravar=(ImageButton)findViewById(R.id.butprecosconcorrencia_gravar);
   		butGravar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(ctx,"Gravar os dados introduzidos.", Toast.LENGTH_LONG).show();
				return true;
			}
		});
   		// Saving happens only when validation passes; validation shows its own error alert.
   		butGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (CheckCondicoesGravar())
					Gravar();			
			}
		});
   		
   		ImageButton butConcorrentes=(ImageButton)findViewById(R.id.butprecosconcorrencia_concorrentes);
   		butConcorrentes.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(ctx,"Manutenção dos concorrentes registados.", Toast.LENGTH_LONG).show();
				return true;
			}
		});
   		// Only results from the competitors and observations screens are acted on, by reloading
   		// both pick lists; the history screen's result is not handled.
   		butConcorrentes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent go=new Intent(ctx,frmConcorrentesLista.class);
				startActivityForResult(go,MainMod.FRMCONCORRENTESLISTA);
			
			}
		});
   		
   		ImageButton butHist=(ImageButton)findViewById(R.id.butprecosconcorrencia_hist);
   		butHist.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(ctx,"Manutenção e visualização do histórico de preços registados.", Toast.LENGTH_LONG).show();
				return true;
			}
		});   		
   		butHist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent go=new Intent(ctx,frmConcorrentesHist.class);
				startActivityForResult(go,MainMod.FRMCONCORRENTESHIST);
			}
		});
   		
   		ImageButton butObs=(ImageButton)findViewById(R.id.butprecosconcorrencia_obs);
   		butObs.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(ctx,"Manutenção e selecção de observações.", Toast.LENGTH_LONG).show();
				return true;
			}
		});   		
   		butObs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent go=new Intent(ctx,frmConcorrentesObsLista.class);
				startActivityForResult(go,MainMod.FRMCONCORRENTESOBSLISTA);		
			}
		});
    	
   		evalPreco.requestFocus();
   		evalPreco.SetInputTypeToNull();
   		
   		LoadCombos();
	}	
		
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data); 
		if  ((requestCode==MainMod.FRMCONCORRENTESLISTA) && (resultCode==RESULT_OK)) {
			LoadCombos();
		}
		else if  ((requestCode==MainMod.FRMCONCORRENTESOBSLISTA) && (resultCode==RESULT_OK)) {
			LoadCombos();
		}
		
	}
	
	/**
	 * Checks every field and joins all failures with CRLF into one alert, so with no date and
	 * price 0 the message reads "Não indicou a Data!", a line break, then "Não indicou o Preço da
	 * Concorrência!".
	 */
	private boolean CheckCondicoesGravar()
	{
		String msg="";
		boolean result=true;			
		
		if (edatData.getDataAMD().trim().length()==0)
		{
			msg="Não indicou a Data!";
			result=false;
		}
			
		if (editConcorrente.getText().toString().trim().length()==0)
		{
			if (msg.length()>0)				
				msg=msg.concat("\r\n");
			msg=msg.concat("Não indicou o Concorrente!");
			result=false;
		}
		
		// A price of exactly zero counts as missing, so a zero price cannot be saved.
		if (evalPreco.getValor()==0)
		{
			if (msg.length()>0)				
				msg=msg.concat("\r\n");			
			msg=msg.concat("Não indicou o Preço da Concorrência!");
			result=false;
		}	
		
		if (result==false)
		{
			Alert a=new Alert(ctx);
			a.ShowInfoAlert("Não pode Gravar:", msg, "Ok");
		}
		
		return result;
	}
	
	private void Gravar()
	{
		DB_Empresa m_da = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		m_da.open();
		
    	ContentValues newRegValues = new ContentValues();		
		// Each record gets a fresh random guid and is flagged "N" in EnviadoECN; the competitor
		// and observation texts pass through ReplacePelicula before storage.
		newRegValues.put("Data", edatData.getDataAMD());
		newRegValues.put("Produto", m_encomenda.Produto);
		newRegValues.put("Concorrente", Funcoes.ReplacePelicula(editConcorrente.getText().toString()));
		newRegValues.put("Observa", Funcoes.ReplacePelicula(editObs.getText().toString()));
		newRegValues.put("Preco", evalPreco.getValor());
		newRegValues.put("EnviadoECN", "N");		
		newRegValues.put("guid", UUID.randomUUID().toString());
		
		m_da.Insert("Concorrencia", newRegValues);
		
		// The non-blank observation is also stored in ConcorrenciaObs, which LoadCombos reads; a
		// SQLiteException here is printed and saving continues.
		if (editObs.getText().toString().trim().length()!=0){
	    	newRegValues = new ContentValues();
	    	newRegValues.put("Observa",Funcoes.ReplacePelicula(editObs.getText().toString()));	    
	    	try {	    		
	    		m_da.Insert("ConcorrenciaObs", newRegValues);
			} catch (SQLiteException e) {			
				e.printStackTrace();
			}	    	
		}
		
		// Validation requires a non-blank competitor, so this branch always runs when reached from
		// the save button.
		if (editConcorrente.getText().toString().trim().length()!=0){
			newRegValues = new ContentValues();
			newRegValues.put("Concorrente",Funcoes.ReplacePelicula(editConcorrente.getText().toString()));				
			try {	    		
				m_da.Insert("ConcorrenciaConc", newRegValues);
			} catch (SQLiteException e) {			
				e.printStackTrace();
			}
		}
		
	    m_da.close();
	    // The screen closes without setResult after the row is written.
	    finish();
	}
	
	/**
	 * Builds each pick list as "index:text;" entries with a blank entry 0 first; competitor rows
	 * Alfa and Beta give "0: ;1:Alfa;2:Beta;".
	 */
	private void LoadCombos()
	{
		DB_Empresa m_da = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		m_da.open();
		
		/* Concorrentes */
		String query_command="Select distinct Concorrente from ConcorrenciaConc Where "+
							 "rtrim(ltrim(IFNull(Concorrente ,''))) <> '' Order by Concorrente";
		
		Cursor m_cur=m_da.Database().rawQuery(query_command, null);
		if (m_cur!=null)
		{
			int itemcount=1;
			StringBuilder sb=new StringBuilder("0: ;");					
				
			while (m_cur.moveToNext())
			{
				sb.append(String.valueOf(itemcount));
				sb.append(":");
				sb.append(m_cur.getString(m_cur.getColumnIndex("Concorrente")));
				sb.append(";");
				
				itemcount++;
			}
			
			m_cur.close();
			
			eselConcorrentes.SetLista(sb.toString());
		}
		
		/* Observações */		
		query_command="Select Observa from ConcorrenciaObs "+
					  " Where rtrim(ltrim(IFNull(Observa ,''))) <> ''"+ 
					  " Order by Observa";
		
		m_cur=m_da.Database().rawQuery(query_command, null);
		if (m_cur!=null)
		{
			int itemcount=1;				
			StringBuilder sb=new StringBuilder("0: ;");					
							
			while (m_cur.moveToNext())
			{
				sb.append(String.valueOf(itemcount));
				sb.append(":");
				sb.append(m_cur.getString(m_cur.getColumnIndex("Observa")));
				sb.append(";");
				
				itemcount++;
			}
					
			m_cur.close();
					
			eselObservacoes.SetLista(sb.toString());	
		}
				
		m_da.close();
	}
	
}
