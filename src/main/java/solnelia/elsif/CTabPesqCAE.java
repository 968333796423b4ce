/*
 * Provides a form control that shows a selected CAE record on a title button, with a clear button
 * beside it, and opens a dialog for picking a record. _Init must run first, because it builds both
 * buttons and sets thisInstance, which _Clear, setEnabled and the selection methods dereference.
 * Clicking the title opens either the record list (ShowLista) or a first-letter index (ShowAZ).
 * The index leads to three-letter prefixes (ShowAAZZ) and then to a list filtered by the chosen
 * prefix. A filter form (ShowFiltros) stores code and description filters, and every list and
 * index query adds them as LIKE parameters; all screens share one Dialog, whose content
 * PrepareDialog rebuilds, and m_show records which screen the filter form returns to.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabPesqCAE extends RelativeLayout {
			
	//------------------------- Resource
	int layout_res_base=0;
	//pesquisa
	int layout_listview=R.id.ctab_lvwtabela;
	/**
	 * These view ids are looked up inside the dialog content by PrepareDialog and the screen
	 * tasks; _Init assigns them again with the same values.
	 */
	int layout_butBack=R.id.ctab_back;
	int layout_butAZ=R.id.ctab_az;
	int layout_butFiltros=R.id.ctab_filtros;
	int layout_butClose=R.id.ctab_close;
	int layout_Pagina=R.id.ctab_lo_pagina;
	
	//------------------------- Propriedades	
	String m_initialText="CAE - Clique para selecionar.";
	String m_Titulo="Seleção de CAE";
	/**
	 * Its WHERE clause already holds one condition, so every appended filter starts with and;
	 * ShowLista appends the ordering last.
	 */
	String m_SQL_ShowLista="Select NumRegisto,Codigo,Descricao, CAEPrinc from TabCAE Where NumRegisto>0 ";
	String m_Order_ShowLista="Order by Codigo";
	/**
	 * Letter index: the distinct upper-cased first character of each description, read back
	 * through the letra alias.
	 */
	String m_SQL_ShowAZ="Select distinct upper(substr(Descricao,1,1)) as letra from TabCAE Where NumRegisto>0 ";
	/**
	 * Three-character description prefixes that match the single placeholder; ShowAAZZ binds it
	 * first, e.g. B% for letter B, so the filter parameters come after it.
	 */
	String m_SQL_ShowAAZZ="Select distinct upper(substr(Descricao,1,3)) as letra from TabCAE Where Upper(Descricao) like ?";
	/**
	 * Extra SQL text spliced right after each base WHERE condition; set through
	 * _setAdditionalAndSQL and empty by default.
	 */
	String m_aditionalAndSQL="";	
	/**
	 * Filters entered in the filter form; a non-blank value adds a LIKE %value% condition to the
	 * list and index queries and changes the filter icon.
	 */
	String m_filtroCodigo="";
	String m_filtroDescricao="";	
	/**
	 * Name of the screen opened last: LISTA, AZ or AAZZ; the filter form's back and search buttons
	 * reopen LISTA or AZ and do nothing for any other value.
	 */
	String m_show="";
	/**
	 * Height given to both the title button and the clear button.
	 */
	int m_height=75;
	boolean m_bigscr=true;
	
	/*
	------------------------- EVENTS
	*/
	
	/* 1. Criar um Interface*/
	public interface onClicouListener {
		/**
		 * Receives the chosen record, or a newly constructed CTabCAE when the selection is cleared
		 * or the dialog is closed without a choice.
		 */
		public void onClicou(CTabCAE item);
	}
	/*2. Criar um listener*/
	private onClicouListener onClicou = null;
    	

	/*3. Criar um método para definir o evento*/
    public void setOnClicouListener(onClicouListener eventListener) {
    	onClicou = eventListener;
    }
	    	
	private ProgressDialog m_progress_dialog;
	private Context m_ctx;	
	/**
	 * When true, the title button opens the letter index instead of the full list.
	 */
	private boolean m_inicialletras=false;
	/**
	 * Set to this by _Init; every listener call goes through it, so _Init must run before any
	 * method that notifies the listener.
	 */
	CTabPesqCAE thisInstance;
	/**
	 * butTitulo shows the selection and opens the search, and butClear removes the selection; both
	 * are created only in _Init.
	 */
	EButton butTitulo;
	EButton butClear;
	
	public CTabPesqCAE(Context ctx){
		super(ctx);
		m_ctx=ctx;
		DesignView();
	}
	
	public CTabPesqCAE(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		m_ctx=ctx;
		DesignView();
	}
	
	/**
	 * Only in a layout-editor preview does this add a placeholder button labelled with the id and
	 * tag; at run time the control stays empty until _Init adds its buttons.
	 */
	private void DesignView(){
		if (isInEditMode()){
			Button b=new Button(m_ctx);
			b.setText("CTabPesqCAE " + this.getId() + " " + this.getTag());
			
			LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			addView(b,params);				
		}
	}
	
	/**
	 * The new placeholder text is applied through _Clear, so any current selection is dropped and
	 * the listener receives an empty record.
	 */
	public void _setInicialText(String inicialText){
		m_initialText=inicialText;
		_Clear();
	}
	
	
	CTabCAE m_Selecionado;
		
	/**
	 * Resets the control to no selection and notifies the listener with an empty record; the clear
	 * button, _setInicialText and a failed validation all lead here.
	 */
	public void _Clear(){
		m_Selecionado=null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if (thisInstance.onClicou != null) {
			thisInstance.onClicou.onClicou(new CTabCAE());
		}
	}
	
	@Override
	public void setEnabled(boolean enabled){
		// Enabling turns the clear button back on only when something is selected, so an empty
		// control never offers clear; disabling always turns it off.
		if (enabled){			
			if (m_Selecionado!=null) butClear.setEnabled(enabled);
		}else{
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	/**
	 * Checks the code of whatever _getConteudo returns, which is a fresh CTabCAE when nothing is
	 * selected.
	 */
	public boolean _isVazio(){
		return _getConteudo().Codigo.trim().length()==0;		
	}
	
	/**
	 * Never returns null; with no selection it hands back a new CTabCAE without storing it.
	 */
	public CTabCAE _getConteudo(){
		return m_Selecionado==null ? new CTabCAE() : m_Selecionado;
	}
	
	
	/**
	 * Re-reads the selected code from the database so that the shown description matches stored
	 * data; a code that no longer loads, or having no selection at all, goes through _Clear and
	 * notifies the listener.
	 */
	public void _performValidate(){		
		if (m_Selecionado!=null && m_Selecionado.Codigo.trim().length()!=0){
			CTabCAE aux=new CTabCAE();
			boolean retorno=aux.LoadDB(m_ctx, m_Selecionado.Codigo);
			if (!retorno){
				_Clear();
			}else{
				ShowSelecionado(aux);
				// The freshly loaded object replaces the old one, so later _getConteudo calls
				// return the reloaded fields.
				m_Selecionado=aux;				
				butClear.setEnabled(true);
			}
		}else{
			_Clear();
		}
	}
	
	/**
	 * Selects a record by code without notifying the listener; a blank code returns with nothing
	 * changed, and a null code throws NullPointerException at trim.
	 */
	public void _setConteudo(String Codigo){		
		if (Codigo.trim().length()==0) return;
		
		CTabCAE aux=new CTabCAE();
		boolean retorno=aux.LoadDB(m_ctx, Codigo);
		// For an unknown code the selection is dropped, and the title shows a not-found message
		// containing the code instead of the initial text.
		if (!retorno){
			m_Selecionado=null;
			butClear.setEnabled(false);
			butTitulo.setText("O Código (" + Codigo + ") não foi encontrado!");			
		}else{
			ShowSelecionado(aux);
			m_Selecionado=aux;				
			// The clear button follows the title button's enabled state, so setting content on a
			// disabled control leaves clear off, consistent with setEnabled.
			butClear.setEnabled(butTitulo.isEnabled());
		}
	}
	
	/**
	 * The text is padded with a space on each side and placed straight after the base WHERE
	 * condition in all three queries, so it must begin with a connector such as and; each call
	 * replaces the previous text rather than adding to it.
	 */
	public void _setAdditionalAndSQL(String AdditionalSQL){
		m_aditionalAndSQL=" " + AdditionalSQL +" ";
	}
	
	/**
	 * Behaves the same as clicking the title button: it makes a new Dialog, then opens the letter
	 * index or the list according to the flag given to _Init.
	 */
	public void _ShowPesquisa(){		
		m_dialog=new Dialog(m_ctx);
		WriteTitulo();
		m_progress_dialog=new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if (m_inicialletras){
			new ShowAZ().execute();
		}else{
			new ShowLista().execute();
		}
		
	}
	
	//instance View
	
	public void _Init(Context ctx,boolean inicialletras){
		// Builds the visible control and must come before every other public method; ctx is cast
		// to Activity here and again in PrepareDialog, so it must be an Activity.
		m_inicialletras=inicialletras;
		m_ctx=ctx;
		
		thisInstance=this;
		
		// The screen size decides the dialog layout, the dialog's share of the window, and the
		// sizes of text, buttons and icons throughout.
		m_bigscr=Funcoes.boolean_IsBigDisplay((Activity) ctx);
				
		if (m_bigscr){
			layout_res_base=R.layout.ctab_tab;
		}else{
			layout_res_base=R.layout.ctab;
		}		
		
		layout_listview=R.id.ctab_lvwtabela;
		layout_butBack=R.id.ctab_back;
		layout_butAZ=R.id.ctab_az;
		layout_butFiltros=R.id.ctab_filtros;
		layout_butClose=R.id.ctab_close;
		layout_Pagina=R.id.ctab_lo_pagina;
		
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		ViewID viewids = new ViewID();		

		butTitulo=new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(m_height);
		
		
		if (m_bigscr){
			butTitulo.setTextSize(22);
		}else{
			butTitulo.setTextSize(14);
		}
				
		// Ids from ViewID let the title's LEFT_OF rule below refer to the clear button.
		butTitulo.setId(viewids.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		
		RelativeLayout.LayoutParams paramsTitulo=new LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		// These first params are replaced below once the clear button exists.
		paramsTitulo.addRule(ALIGN_PARENT_BOTTOM);
		addView(butTitulo,paramsTitulo);
						
		butClear=new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64,0,0, 0);
		butClear.setHeight(m_height);
		butClear.setId(viewids.getUniqueId());
		
		RelativeLayout.LayoutParams paramsClear=new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		
		paramsClear.addRule(ALIGN_PARENT_RIGHT);
		paramsClear.addRule(ALIGN_PARENT_BOTTOM);
		addView(butClear,paramsClear);
		
		//set enabled()
		butClear.setEnabled(false);
		
		RelativeLayout.LayoutParams paramsTituloLeft=new LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		// Keeps the title from running under the clear button on the right; this depends on
		// butClear's id having been set above.
		paramsTituloLeft.addRule(LEFT_OF,butClear.getId());
		paramsTituloLeft.addRule(ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(paramsTituloLeft);
		
		// Each click creates a new Dialog and ProgressDialog, while the filter values kept in
		// fields carry over from one search to the next.
		butTitulo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {	
				m_dialog=new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog=new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				if (m_inicialletras){
					new ShowAZ().execute();
				}else{
					new ShowLista().execute();
				}				
			}
		});
		
		butClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				_Clear();		
			}
		});
				

	}
	
	private void WriteTitulo(){
		String titulo=m_Titulo;
		m_dialog.setTitle(titulo);		
	}
	
	private void ShowSelecionado(CTabCAE selecionado){
		String titulo=selecionado.Codigo + " - " + selecionado.Descricao;
		butTitulo.setText(titulo);
	}	
	
	Dialog m_dialog;
	ImageButton butBack;
	ImageButton butAZ;
	ImageButton butFiltros;
	ImageButton butClose;
	ListViewManager m_listview;
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	
	/**
	 * Replaces the dialog's whole content with a fresh copy of the layout, so every view field
	 * below is fetched again and nothing the previous screen drew or wired survives.
	 */
	private void PrepareDialog(){
		m_dialog.setContentView(layout_res_base);
		
		Activity act=(Activity) m_ctx;
		// The platform title TextView may be absent, hence the null check before centring and
		// enlarging it.
		TextView tv = (TextView)m_dialog.findViewById(android.R.id.title);
		if(tv!=null){
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(25);
		}
		
		// Dialog size comes from the activity's decor view: a drawing rect 1000 wide and 600 high
		// gives a dialog 420 high and 900 wide on a big screen, and 570 high and 1000 wide
		// otherwise.
		Rect rectangle = new Rect();
		Window window= act.getWindow();
		window.getDecorView().getDrawingRect(rectangle);
		WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
		if (m_bigscr){
			params.height=(int) (rectangle.height()*0.7f);
			params.width=(int) (rectangle.width()*0.9f);
		}else{
			params.height=(int) (rectangle.height()*0.95f);
			params.width=(int) (rectangle.width()*1f);
		}
		
		m_dialog.getWindow().setAttributes(params);
		
		m_layout_pagina=(LinearLayout) m_dialog.findViewById(layout_Pagina);
		
		butBack=(ImageButton) m_dialog.findViewById(layout_butBack);
		// Hidden by default; ShowAZ, ShowAAZZ and ShowFiltros show it with their own target.
		butBack.setVisibility(View.GONE);
		
		m_listview=(ListViewManager) m_dialog.findViewById(layout_listview); 
		m_listview._setTextSize(18);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		
		// The columns are 100, 550 and 300 wide; the first gets left padding and the last gets
		// right padding.
		ListViewColumn colcodigo=new ListViewColumn("Codigo","Código",100,0,0,"",0);
		colcodigo.paddingLeft=10;
		m_listview._addColumn(colcodigo);
		m_listview._addColumn(new ListViewColumn("Descricao","Descrição",550,0,0,"",0));
		ListViewColumn colCAEPrinc=new ListViewColumn("CAEPrinc","At. Princ.",300,0,3,MainMod.Lista_NaoSim,0);
		colCAEPrinc.paddingRight=10;
		m_listview._addColumn(colCAEPrinc);
		
		m_listview._setDbName(MainMod.DB_EmpresaName);
		
		//-------------------
		m_listview._setSQLStatement(m_SQL_ShowLista);
		// This configuration uses the unfiltered base statement, which ShowLista replaces with its
		// filtered one before loading.
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");
		
		butClose=(ImageButton) m_dialog.findViewById(layout_butClose);
		butAZ=(ImageButton) m_dialog.findViewById(layout_butAZ);
		butFiltros=(ImageButton) m_dialog.findViewById(layout_butFiltros);
		// The icon switches to a different drawable whenever TemFiltros reports a filter, so
		// reopening the dialog reflects the saved filters.
		butFiltros.setVisibility(View.VISIBLE);
		
		if (m_bigscr){
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			}else{
				butFiltros.setImageResource(R.drawable.funnel_128);					
			}						
					
		}else{
			if (TemFiltros()){
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			}else{
				butFiltros.setImageResource(R.drawable.funnel_64);					
			}
			
		}
		
		butFiltros.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				new ShowFiltros().execute();				
			}
		});
		
		// Closing reports an empty record to the listener but leaves m_Selecionado and the title
		// unchanged.
		butClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (thisInstance.onClicou != null) {
					thisInstance.onClicou.onClicou(new CTabCAE());
				}
				m_dialog.dismiss();					
			}
		});
		
		
		
	}
	
	/**
	 * True when either filter is non-blank after trimming, so input made only of spaces counts as
	 * no filter.
	 */
	private boolean TemFiltros(){
		return m_filtroCodigo.trim().length()+m_filtroDescricao.trim().length()>0;
	}
	
	/**
	 * List screen; an optional single parameter is a description prefix coming from the AAZZ
	 * screen, and without it the list holds every record that passes the saved filters.
	 */
	private class ShowLista extends AsyncTask <String,String,String>{

		@Override
		protected void onPreExecute(){
			
			m_show="LISTA";
			
			PrepareDialog();
			
			// A row click reads that row's Codigo, loads the record, stores and shows it, enables
			// clear, notifies the listener and closes the dialog.
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				public void onListClick(int position, long id) {
					String Codigo=m_listview._getStringColumnValue(position, "Codigo");
					
					CTabCAE clt= new CTabCAE();
					clt.LoadDB(m_ctx, Codigo);
					m_Selecionado=clt;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					
					if (thisInstance.onClicou != null) {
						thisInstance.onClicou.onClicou(m_Selecionado);
					}
					
					m_dialog.dismiss();		
				}
			});
			
			
			// From the list, the AZ button opens the letter index in the same dialog.
			butAZ.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					new ShowAZ().execute();
				}
			});
					
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String filtrodescricao="";
			// Reading params[0] inside a try lets an execute() call with no arguments fall through
			// to an empty prefix.
			try{
				filtrodescricao=params[0];
			}catch(Exception ex ){ }
			
			// Values are added in the same order as the ? placeholders appended to the statement.
			ArrayList<String> arl=new ArrayList<String>();
			
			StringBuilder sb_stmt=new StringBuilder();
			
			sb_stmt.append(m_SQL_ShowLista);
			sb_stmt.append(m_aditionalAndSQL);
			
			// For example, a code filter of 01 adds and Codigo like ? bound to %01%, which matches
			// any code containing 01.
			if (m_filtroCodigo.trim().length()>0){
				sb_stmt.append(" and Codigo like ? ");		
				arl.add("%" + m_filtroCodigo.trim() + "%" );
			}
			
			if (m_filtroDescricao.trim().length()>0){
				sb_stmt.append(" and Descricao like ? ");		
				arl.add("%" + m_filtroDescricao.trim() + "%" );
			}
			
			if (filtrodescricao.trim().length()>0){
				// The substring length is the prefix's own length: AGR adds
				// upper(substr(Descricao,1,3))=? bound to AGR, while a one-letter prefix compares
				// only the first character.
				sb_stmt.append(" and upper(substr(Descricao,1," + filtrodescricao.length() + "))=?");		
				arl.add(filtrodescricao);
			}
						
			sb_stmt.append(" ");
			sb_stmt.append(m_Order_ShowLista);
			
			if (arl.size()>0){
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(arl));
			}else{
				m_listview._setSQLWherePars(null);
			}
			
			return sb_stmt.toString();
		}

		@Override
		protected void onPostExecute(String sql){
			
			// The statement is set and the load started on the UI thread; the dialog is shown only
			// from the load-finished callback.
			m_listview._setSQLStatement(sql);
            
            m_listview._Load();
            
            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {					
				@Override
				public void onLoadFinished(int numberrecs) {
					//show dialog
					m_dialog.show();
					WriteTitulo();					
				}
			});

			
			super.onPostExecute(sql);
		}
		
		
		
	}
	
	/**
	 * Letter-index screen with one button per distinct first letter of the descriptions that pass
	 * the filters; tapping a letter opens ShowAAZZ.
	 */
	private class ShowAZ extends AsyncTask<Void,Void,ArrayList<String>>{
		@Override
		protected void onPreExecute() {
			// The progress dialog stays up until onPostExecute has added the letter buttons.
			m_progress_dialog.show();
			m_show="AZ";
			
			PrepareDialog();
			
			// PrepareDialog has just rebuilt the content, so AZ is hidden and back is fetched
			// again and shown with the list icon, leading to ShowLista.
			butAZ.setVisibility(View.GONE);
			butBack=(ImageButton) m_dialog.findViewById(layout_butBack);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.list_128);
			}else{
				butBack.setImageResource(R.drawable.list_64);
			}			
			butBack.setVisibility(View.VISIBLE);
			
			butBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					new ShowLista().execute();
				}
			});
						
			m_layout_pagina.removeAllViews();
					
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> retorno=new ArrayList<String>();
			ArrayList<String> arl=new ArrayList<String>();
			
			// Opens its own database handle and closes it once the cursor has been read.
			DB_Empresa db=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			db.open();
			
			StringBuilder sb_stmt=new StringBuilder();
			sb_stmt.append(m_SQL_ShowAZ);
			sb_stmt.append(m_aditionalAndSQL);
			
			
			if (m_filtroCodigo.trim().length()>0){
				sb_stmt.append(" and Codigo like ? ");		
				arl.add("%" + m_filtroCodigo.trim() + "%" );
			}
			
			if (m_filtroDescricao.trim().length()>0){
				sb_stmt.append(" and Descricao like ? ");		
				arl.add("%" + m_filtroDescricao.trim() + "%" );
			}
			
			sb_stmt.append(" Order by Descricao ");
			
			String stmt=sb_stmt.toString();
			
			// The bound values hold only the filters, in placeholder order; a null cursor yields
			// an empty index.
			Cursor cur=db.Database().rawQuery(stmt,Funcoes.stringarray_ArrayList2Array(arl));		
			
			if (cur!=null){
				while (cur.moveToNext()){
					retorno.add(cur.getString(cur.getColumnIndex("letra")));
				}
				cur.close();
			}
			db.close();			
			return retorno;		
		}

		@Override
		protected void onPostExecute(ArrayList<String> letras) {
			
			// Letter buttons go into one flow layout; big screens get 95-pixel square buttons, and
			// other screens get buttons 72 wide and 45 high.
			EFlowLayout layoutpai=new EFlowLayout(m_ctx);
			
			m_layout_pagina.addView(layoutpai);
			for(String letra : letras){
				Button button=new Button(m_ctx);
				if (m_bigscr){
					button.setHeight(95);
					button.setWidth(95);
					button.setText(letra);
					button.setTextSize(36);
				}else{
					button.setHeight(45);
					button.setWidth(72);
					button.setText(letra);
					button.setTextSize(15);
				}
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Button b=(Button) arg0;
						new ShowAAZZ().execute(b.getText().toString());						
					}
				});
				
				layoutpai.addView(button);
			}
			
			// On a search that starts at the index, the dialog is still hidden until this point.
			m_dialog.show();
			
			m_progress_dialog.dismiss();

			super.onPostExecute(letras);
		}
	}
	
	/**
	 * Prefix screen for one letter, with buttons for the letter itself and for each distinct
	 * three-character prefix starting with it; tapping any button opens ShowLista filtered by that
	 * text.
	 */
	private class ShowAAZZ extends AsyncTask<String,Void,ArrayList<String>>{
		@Override
		protected void onPreExecute() {
			// There is no PrepareDialog call, so this screen reuses the content drawn by ShowAZ
			// and only changes the back button's icon and target.
			m_progress_dialog.show();
			m_show="AAZZ";
			// Filters are hidden here, so the filter form is reached only from LISTA or AZ, the
			// two values it can return to.
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}			
			butBack.setVisibility(View.VISIBLE);
			
			butBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {					
					new ShowAZ().execute();
				}
			});			
			m_layout_pagina.removeAllViews();
					
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> retorno=new ArrayList<String>();
			ArrayList<String> arl=new ArrayList<String>();
			
			DB_Empresa db=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			db.open();
			
			StringBuilder sb_stmt=new StringBuilder();
			sb_stmt.append(m_SQL_ShowAAZZ);
			sb_stmt.append(m_aditionalAndSQL);
			// The letter pattern fills the first placeholder, which sits in the base query before
			// any appended filter; for example, B becomes B%.
			arl.add(params[0] + "%");
			
			
			if (m_filtroCodigo.trim().length()>0){
				sb_stmt.append(" and Codigo like ? ");		
				arl.add("%" + m_filtroCodigo.trim() + "%" );
			}
			
			if (m_filtroDescricao.trim().length()>0){
				sb_stmt.append(" and Descricao like ? ");		
				arl.add("%" + m_filtroDescricao.trim() + "%" );
			}
			
			sb_stmt.append(" Order by Descricao ");
									
			String stmt=sb_stmt.toString();
			
			// The letter is listed first, so its button lists every record whose description
			// starts with it.
			retorno.add(params[0]);
			
			Cursor cur=db.Database().rawQuery(stmt,Funcoes.stringarray_ArrayList2Array(arl));					
			if (cur!=null){
				while (cur.moveToNext()){
					retorno.add(cur.getString(cur.getColumnIndex("letra")));
				}
				cur.close();
			}
			db.close();			
			return retorno;		
		}

		@Override
		protected void onPostExecute(ArrayList<String> letras) {
			
			// Buttons sit in a scroll view because a letter can have more prefixes than fit on the
			// page.
			ScrollView scr_view=new ScrollView(m_ctx);
			scr_view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_layout_pagina.addView(scr_view);
			
			EFlowLayout layoutpai=new EFlowLayout(m_ctx);
			layoutpai.setVerticalScrollBarEnabled(true);
			scr_view.addView(layoutpai);
			
			for(String letra : letras){
				Button button=new Button(m_ctx);
				if (m_bigscr){
					button.setHeight(85);
					button.setWidth(85);
					button.setText(letra);
					button.setTextSize(26);
				}else{
					button.setHeight(45);
					button.setWidth(72);
					button.setText(letra);
					button.setTextSize(15);
				}
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Button b=(Button) arg0;
						new ShowLista().execute(b.getText().toString());						
					}
				});
				
				layoutpai.addView(button);
			}
			
			m_progress_dialog.dismiss();

			super.onPostExecute(letras);
		}		
	}
	
	
	/**
	 * The filter form is built entirely in onPreExecute, and the background step does nothing;
	 * back returns to the previous screen without saving, while search stores both fields and
	 * reruns that screen.
	 */
	private class ShowFiltros extends AsyncTask<Void,Void,Void>{
		
		ETextBox txtCodigo;
		ETextBox txtDescricao;
		
		@Override
		protected void onPreExecute() {			
			// This clears the old page; PrepareDialog then replaces the content, and the new page
			// is cleared again below before the form is added.
			m_layout_pagina.removeAllViews();			
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			int textsize=15;
			if (m_bigscr){
				textsize=20;
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else{
				textsize=15;
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}			
			butBack.setVisibility(View.VISIBLE);
			
			butBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if(m_show.equals("LISTA")){
						new ShowLista().execute();
					}
									
				}
			});						
					
			LinearLayout linearlayout=new LinearLayout(m_ctx);
			linearlayout.setOrientation(LinearLayout.VERTICAL);
			linearlayout.setGravity(Gravity.CENTER_VERTICAL);
			linearlayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
									
			ScrollView scr_view=new ScrollView(m_ctx);
			scr_view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			m_layout_pagina.removeAllViews();
			
			TextView txt_lbl_codigo=new TextView(m_ctx);
			txt_lbl_codigo.setText("Código :");
			txt_lbl_codigo.setTextSize(textsize);			
			linearlayout.addView(txt_lbl_codigo);			
			txtCodigo=new ETextBox(m_ctx);
			// The boxes start with the current filters, so blanking a box and searching removes
			// that filter.
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			linearlayout.addView(txtCodigo);
			
			TextView txt_lbl_descricao=new TextView(m_ctx);
			txt_lbl_descricao.setText("Descrição :");
			txt_lbl_descricao.setTextSize(textsize);			
			linearlayout.addView(txt_lbl_descricao);			
			txtDescricao=new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			linearlayout.addView(txtDescricao);
			
			TextView txt_lbl_espaco=new TextView(m_ctx);
			txt_lbl_espaco.setText(" ");
			txt_lbl_espaco.setTextSize(textsize);			
			linearlayout.addView(txt_lbl_espaco);	
											
			ImageButton butSearch=new ImageButton(m_ctx);
			if (m_bigscr){
				butSearch.setImageResource(R.drawable.lupa_128);
			}else{
				butSearch.setImageResource(R.drawable.lupa_64);
			}
			linearlayout.addView(butSearch);
				
			scr_view.addView(linearlayout);

			m_layout_pagina.addView(scr_view);
			
			butSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Values are stored untrimmed; the queries and TemFiltros trim them when they
					// use them.
					m_filtroCodigo=txtCodigo.getText().toString();
					m_filtroDescricao=txtDescricao.getText().toString();
					
					// m_show still names the screen the form was opened from, because this form
					// never changes it.
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if(m_show.equals("LISTA")){
						new ShowLista().execute();
					}
				}
			});
					
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {			
			return null;
		}

		@Override
		protected void onPostExecute(Void Codigos) {				
			super.onPostExecute(Codigos);
		}		
		
	}
}
