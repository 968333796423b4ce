/*
 * A compound view for picking one record from table TabMotivosIseIva. It shows a wide title button
 * with the current choice and an eraser button that clears it. Tapping the title opens a Dialog
 * that starts either on a first-letter picker (ShowAZ) or directly on the record list (ShowLista).
 * From the letter picker the user goes to a prefix picker (ShowAAZZ), then to the list filtered by
 * that prefix; ShowFiltros edits optional code/description filters that every query applies. _Init
 * must run before any other public method, because it creates the two buttons those methods use.
 * The dialog pages share m_dialog, m_progress_dialog, the filter fields and m_show, and report the
 * outcome through onClicouListener.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabPesqMotivosIseIva extends RelativeLayout {

	/**
	 * Callback for the outcome of a selection. Clearing, and closing the dialog without choosing,
	 * pass a newly built empty CTabMotivoIseIva instead of null.
	 */
	public interface onClicouListener {

		void onClicou( CTabMotivoIseIva motivo_seleccionado );
		
	}

	
	
	
	
	
	/**
	 * Stays 0 until _Init picks ctab_tab or ctab, and PrepareDialog inflates whatever value is
	 * here.
	 */
	int layout_res_base = 0;
	int layout_listview = R.id.ctab_lvwtabela;
	int layout_butBack = R.id.ctab_back;
	int layout_butAZ = R.id.ctab_az;
	int layout_butFiltros = R.id.ctab_filtros;
	int layout_butClose = R.id.ctab_close;
	int layout_Pagina = R.id.ctab_lo_pagina;
	
	String m_initialText = "Motivo de Isenção de Iva - Clique para selecionar.";
	String m_Titulo = "Seleção de Motivo de Isenção de Iva";
	/**
	 * Base list query. It ends with a WHERE clause and a trailing space, so the extra conditions
	 * can be appended as " and ..." and the ORDER BY added last.
	 */
	String m_SQL_ShowLista = "Select NumRegisto,Codigo,Mencao,Norma from TabMotivosIseIva Where NumRegisto>0 ";
	String m_Order_ShowLista = "Order by Codigo";
	/**
	 * Yields the distinct upper-cased first letters of Mencao; ShowAZ turns each into a button.
	 */
	String m_SQL_ShowAZ = "Select distinct upper(substr(Mencao,1,1)) as letra from TabMotivosIseIva Where NumRegisto>0 ";
	/**
	 * Yields distinct three-character upper-cased prefixes. Its single placeholder is bound first,
	 * to the tapped letter plus "%", for example "A%".
	 */
	String m_SQL_ShowAAZZ = "Select distinct upper(substr(Mencao,1,3)) as letra from TabMotivosIseIva Where Upper(Mencao) like ?";
	/**
	 * Appended verbatim after the WHERE clause of all three queries, so a non-empty value must
	 * start with its own "and".
	 */
	String m_aditionalAndSQL = "";
	/**
	 * Set only from the filter page. Blank values are ignored; others are trimmed and wrapped in %
	 * for a LIKE match.
	 */
	String m_filtroCodigo = "";
	String m_filtroDescricao = "";
	/**
	 * Last page shown ("LISTA", "AZ" or "AAZZ"). The filter page's back and search buttons act
	 * only on "AZ" and "LISTA".
	 */
	String m_show = "";
	
	EButton butTitulo;
	EButton butClear;
	ImageButton butBack;
	ImageButton butAZ;
	ImageButton butFiltros;
	ImageButton butClose;
	LinearLayout m_layout_pagina;
	ListViewManager m_listview;
	
	int m_height  = 75;
	
	/**
	 * Set in _Init. Chooses the dialog layout, text and icon sizes, and the dialog's share of the
	 * screen.
	 */
	boolean m_bigscr = true;
	
	/**
	 * True starts a search at the letter picker; false opens the list directly.
	 */
	private boolean m_inicialletras=false;
	
	private ProgressDialog m_progress_dialog;
	Dialog m_dialog;
	
	/**
	 * Null means nothing is chosen; _getConteudo substitutes an empty item so callers never get
	 * null.
	 */
	CTabMotivoIseIva m_Selecionado;
	
	/* Evento Click */
	private onClicouListener onClicou=null;
	public void setOnClicouListener(onClicouListener evento) { onClicou=evento; }

	
	
	private Context m_ctx;
	
	
	
	/**
	 * Assigned in _Init so the inner listeners can reach onClicou.
	 */
	CTabPesqMotivosIseIva thisInstance;
	
	
	/**
	 * Only stores the context. The child buttons are built later by _Init.
	 */
	public CTabPesqMotivosIseIva(Context context) {
		super(context);
		m_ctx = context;
	    DesignView();
	}
	
	public CTabPesqMotivosIseIva(Context context,AttributeSet attrs) {
		super(context,attrs);
		m_ctx = context;
	    DesignView();
	}
	
	/**
	* DesignView inserted into the Constructors
	* Only shown in the GUI editor
	*/
	private void DesignView()
	{
		/* _is In Edit Mode : Returns true if this view is in a GUI editor */
		if (isInEditMode())  {
			// Runs only in a layout editor, where a labelled placeholder button stands in for the
			// real children.
			Button view = new Button(m_ctx);
		    view.setText("CTabPesqMotivosIseIva " + this.getId() + " " +  this.getTag());
		    addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	
	
	
	
	
	/**
	 * Goes through _Clear, so it also drops the selection and notifies the listener with an empty
	 * item.
	 */
	public void _setInicialText(String initialText)
	{
		m_initialText = initialText;
		_Clear();
	}
	
	/**
	 * Resets the selection and label, and notifies the listener with an empty item rather than
	 * null.
	 */
	public void _Clear()
	{
		m_Selecionado = null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if (onClicou!=null) {
			onClicou.onClicou(new CTabMotivoIseIva());
		}
	}
	
	/**
	 * The clear button is enabled only if something is selected, but disabling the view always
	 * disables it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		
		if (enabled==true) {
			if (m_Selecionado != null)
			{
				butClear.setEnabled(enabled);		
			}
		}
		else {
			butClear.setEnabled(enabled);		
		}
		
		butTitulo.setEnabled(enabled);
		
		super.setEnabled(enabled);
	}
	
	/**
	 * Relies on _getConteudo never returning null, so it also works when nothing has been chosen.
	 */
	public boolean _isVazio()
	{
		if (_getConteudo().Codigo.trim().length() == 0)
			return true;
		else
			return false;
	}
	
	public CTabMotivoIseIva _getConteudo()
	{
		if (m_Selecionado == null)
			return new CTabMotivoIseIva();
		else
			return m_Selecionado;
	}
	
	
	/**
	 * Reloads the selected code from the database. A blank code, a missing row or no selection all
	 * end in _Clear, which fires the listener. A successful reload only refreshes the label and
	 * does not notify.
	 */
	public void _performValidate()
	{
		if (m_Selecionado != null)
		{	
			if (m_Selecionado.Codigo.trim().length()!=0) {
				CTabMotivoIseIva item = new CTabMotivoIseIva();
				if (item.LoadDB(m_ctx, m_Selecionado.Codigo) == false)
				{
					_Clear();	
					return;
				}
				ShowSelecionado(item);
				m_Selecionado = item;
				butClear.setEnabled(true);
				return;
			}
		}
		_Clear();
		return;
	}
	
	/**
	 * A blank code returns at once and keeps the previous state. If the code is not found, the
	 * message is written into the title but m_Selecionado is not changed. None of these paths
	 * calls the listener.
	 */
	public void _setConteudo(String Codigo)
	{
		if (Codigo.trim().length()==0)
			return;
		
		CTabMotivoIseIva item = new CTabMotivoIseIva();
		if (item.LoadDB(m_ctx, Codigo) == false)
		{
			butClear.setEnabled(false);		
			butTitulo.setText("O Código (" + Codigo + ") não foi encontrado!");
			return;
		}
		ShowSelecionado(item);
		m_Selecionado = item;
		// Keeps the clear button consistent with setEnabled: a disabled control stays without an
		// active clear button.
		butClear.setEnabled(butTitulo.isEnabled());
		return;
	}
	
	
	
	
	
	
	/**
	 * Replaces any earlier value. The surrounding spaces keep it apart from the SQL it is
	 * concatenated into.
	 */
	public void _setAdditionalAndSQL(String strSQL)
	{
		m_aditionalAndSQL = " " + strSQL + " ";	
	}
	
	
	/**
	 * Same steps as tapping the title button; a new Dialog and ProgressDialog are created on each
	 * call.
	 */
	public void _ShowPesquisa() 
	{
		m_dialog = new Dialog(m_ctx);
		WriteTitulo();
		m_progress_dialog = new ProgressDialog(m_ctx);
	    m_progress_dialog.setMessage("Aguarde por favor!");
	    if (m_inicialletras)
	    	new CTabPesqMotivosIseIva.ShowAZ().execute();
	    else
	    	new CTabPesqMotivosIseIva.ShowLista().execute();
	}
	
	
	
	
	
	/**
	 * 
	 * @param context
	 * @param inicialletras : true - Ao clicar começa por pesquisar por inicial de letras
	 * 						 false - Ao clicar, mostra a lista de itens directamente
	 */
	public void _Init(Context context, boolean inicialletras)
	{
		m_inicialletras = inicialletras;
		
		m_ctx = context;
		thisInstance = this;
		
		// Casts the context to Activity, so _Init needs an Activity context; the same cast is used
		// again in PrepareDialog.
		if ((m_bigscr = Funcoes.boolean_IsBigDisplay(((Activity) m_ctx)))==true) {
			layout_res_base = R.layout.ctab_tab;
		}
		else {
			layout_res_base = R.layout.ctab;
		}
		
		layout_listview = R.id.ctab_lvwtabela;
		layout_butBack = R.id.ctab_back;
		layout_butAZ = R.id.ctab_az;
		layout_butFiltros = R.id.ctab_filtros;
		layout_butClose = R.id.ctab_close;
		layout_Pagina = R.id.ctab_lo_pagina;
		
		this.setGravity(Gravity.CENTER_VERTICAL);
		ViewID vID = new ViewID();
		butTitulo = new EButton(context);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(m_height);
		if (m_bigscr) {
			butTitulo.setTextSize(22);
		}
		else {
			butTitulo.setTextSize(14);
		}
		// Unique ids are required because butTitulo is later positioned with a LEFT_OF rule that
		// refers to butClear's id.
		butTitulo.setId(vID.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butTitulo, layoutParams1);
		
		
		butClear = new EButton(context);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64,0,0,0);
		
		butClear.setHeight(m_height);
		butClear.setId(vID.getUniqueId());
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butClear, layoutParams2);
		butClear.setEnabled(false);
		
		// Activar os parametros
		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// Replaces layoutParams1 so the title sits left of butClear. This is only possible after
		// butClear has its id.
		butTitulo.setLayoutParams(layoutParams3);
		
		
		/* Atribuir metodo quando clica na butTitulo */
		butTitulo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				
				// Mirrors _ShowPesquisa, so each tap starts from a fresh dialog.
				m_dialog = new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog = new ProgressDialog(m_ctx);
			    m_progress_dialog.setMessage("Aguarde por favor!");
			    if (m_inicialletras)
			    	new CTabPesqMotivosIseIva.ShowAZ().execute();
			    else
			    	new CTabPesqMotivosIseIva.ShowLista().execute();
				
			}
		});
		
		
		/* botao clear */
		butClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Clear();
			}
		});
		
		
		
	}
	
	
	
	private void WriteTitulo() 
	{
		String str = m_Titulo;
		// Also called after the list load finishes, which re-applies the title once the dialog is
		// showing.
		m_dialog.setTitle(str);		
	}
	
	
	private void ShowSelecionado(CTabMotivoIseIva item)
	{
		butTitulo.setText(item.Codigo + " - " + item.Mencao);
	}
	
	
	/**
	 * Every page except ShowAAZZ calls this. Setting the content view again discards the previous
	 * page's views, so all buttons and the list are looked up again and their listeners must be
	 * re-registered.
	 */
	private void PrepareDialog() {
		m_dialog.setContentView(layout_res_base);
		
		Activity m_ctxa = ((Activity) m_ctx);
		TextView titleView = (TextView)m_dialog.findViewById(android.R.id.title);
		// The platform title view may be absent, hence the null check.
		if (titleView != null) {
			titleView.setGravity(Gravity.CENTER);
			float size = 25;
			titleView.setTextSize(size);
		}
		
		
		Rect displayRectangle = new Rect();
		m_ctxa.getWindow().getDecorView().getDrawingRect(displayRectangle);
		WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
		// Sizes come from the activity's decor view. For example, a 1000x1600 area gives 700x1440
		// on big screens and 950x1600 on small ones.
		if (m_bigscr) {
			params.height = (int) (displayRectangle.height() * 0.7f);
			params.width  = (int) (displayRectangle.width()  * 0.9f);	
		}
		else {
			params.height = (int) (displayRectangle.height() * 0.95f);
			params.width  = (int) (displayRectangle.width()  * 1.0f);
		}
		
		m_dialog.getWindow().setAttributes(params);

		
		
		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);

		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		// Hidden on the list page; the other pages show it and give it their own icon and action.
		butBack.setVisibility(View.GONE);

		m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(18);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		
		
		
		// ListViewColumn(String, String, int, int, int, String, int)
		ListViewColumn col;
		
		// Column widths 100, 550 and 300; the outer columns get padding on the side facing the
		// dialog edge.
		col = new ListViewColumn("Codigo",     "Código"     ,  100, 0, 0, "", 0); col.paddingLeft = 10; m_listview._addColumn(col);
		col = new ListViewColumn("Mencao", 	     "Menção"      ,  550, 0, 0, "", 0); 	m_listview._addColumn(col);
		col = new ListViewColumn("Norma",     "Norma"      ,  300, 0, 0, "", 0); col.paddingRight = 10; m_listview._addColumn(col);
				
		m_listview._setDbName(MainMod.DB_EmpresaName);
		// Only the starting statement; ShowLista.onPostExecute replaces it with the filtered
		// query.
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");
		
		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);

		butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);

		butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);

		// The funnel icon with preferences signals that at least one filter is active.
		if (m_bigscr) {
			if (TemFiltros())
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);	
			else
				butFiltros.setImageResource(R.drawable.funnel_128);
		}
		else {
			if (TemFiltros())
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			else
				butFiltros.setImageResource(R.drawable.funnel_64);
		}

		
		butFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CTabPesqMotivosIseIva.ShowFiltros().execute();
			}
		});
		
		

		
		/* Fechar sem seleccionar: devolve um item vazio */
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing does not touch m_Selecionado or the title; the listener still receives
				// an empty item.
				if (thisInstance.onClicou!=null)
					thisInstance.onClicou.onClicou(new CTabMotivoIseIva());
				
				m_dialog.dismiss();
			}
		});
		
	
	}
	
	
	/* Da DialogBox */
	private class ShowLista extends AsyncTask<String,String,String> {
		/**
		 * Runs on the UI thread: rebuilds the dialog and attaches row-click and A-Z handlers
		 * before the query is built.
		 */
		protected void onPreExecute() {
			m_show = "LISTA";
			PrepareDialog();

			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				@Override
				public void onListClick(int pos, long id_registo) {
					// Reloads the full record by its code. The LoadDB result is not checked before
					// it is stored and reported.
					String strCodigo = m_listview._getStringColumnValue(pos, "Codigo");
					CTabMotivoIseIva item = new CTabMotivoIseIva();
					item.LoadDB(m_ctx, strCodigo);
					m_Selecionado = item;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					if (thisInstance.onClicou!=null)
						thisInstance.onClicou.onClicou(m_Selecionado);
					m_dialog.dismiss();
				}
			});
			

			butAZ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CTabPesqMotivosIseIva.ShowAZ().execute();
				}
			});

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String strLetra = "";
			try {
				// Called with no arguments, params[0] throws and the prefix stays empty. From a
				// prefix button it receives that text.
				strLetra = params[0];
			} catch (Exception ex) {
				// Clicou Butao
			}
			
			ArrayList<String> lstParms = new ArrayList<String>();

			StringBuilder strSql = new StringBuilder();
			strSql.append(m_SQL_ShowLista);
			strSql.append(m_aditionalAndSQL);
			if (m_filtroCodigo.trim().length() > 0) {
				strSql.append(" and Codigo like ? ");
				lstParms.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				strSql.append(" and Mencao like ? ");
				lstParms.add("%" + m_filtroDescricao.trim() + "%");
			}

			if (strLetra.trim().length() > 0) {
				// The substring length follows the prefix. For example "ABC" adds
				// upper(substr(Mencao,1,3))=? bound to "ABC"; the single letter "A" compares one
				// character.
				strSql.append(" and upper(substr(Mencao,1," + strLetra.length() + "))=?");
				lstParms.add(strLetra);
			}

			// ORDER BY must come after every condition, so it is appended last.
			strSql.append(" ").append(m_Order_ShowLista);

			// Placeholders are added in the same order as their "?" marks; with none, null is
			// passed.
			if (lstParms.size() > 0) {
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(lstParms));
			} else {
				m_listview._setSQLWherePars(null);
			}

			return strSql.toString();
		}

		protected void onPostExecute(String strSQL) {

			m_listview._setSQLStatement(strSQL);
			m_listview._Load();
			// The dialog becomes visible only from this load-finished callback, which then
			// rewrites the title.
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				@Override
				public void onLoadFinished(int TotalRecordsLoaded) {
					m_dialog.show();
					WriteTitulo();
				}
			});

			super.onPostExecute(strSQL);

		}

	}
	/* do ShowLista() */

	private class ShowAZ extends
			AsyncTask<Void, Void, ArrayList<String>> {
		/**
		 * Shows the progress dialog; onPostExecute dismisses it after the letter buttons exist.
		 */
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AZ";
			PrepareDialog();

			butAZ.setVisibility(View.GONE);

			// Re-read because PrepareDialog just inflated a new layout. The list icon leads back
			// to ShowLista.
			butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.list_128);
			} else {
				butBack.setImageResource(R.drawable.list_64);
			}

			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CTabPesqMotivosIseIva.ShowLista().execute();
				}
			});

			// Empties the page area that the letter buttons are added to.
			m_layout_pagina.removeAllViews();

			super.onPreExecute();

		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> letrasAZ = new ArrayList<String>();

			// Opens its own database connection inside the background step and closes it after
			// reading the cursor.
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();

			StringBuilder strSql = new StringBuilder();
			strSql.append(m_SQL_ShowAZ);
			strSql.append(m_aditionalAndSQL);
			ArrayList<String> lstParms = new ArrayList<String>();

			if (m_filtroCodigo.trim().length() > 0) {
				strSql.append(" and Codigo like ? ");
				lstParms.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				strSql.append(" and Mencao like ? ");
				lstParms.add("%" + m_filtroDescricao.trim() + "%");
			}

			// DISTINCT letters come back sorted by the Mencao ordering.
			strSql.append(" Order by Mencao ");

			Cursor cursor = db.Database().rawQuery(strSql.toString(),
					Funcoes.stringarray_ArrayList2Array(lstParms));

			if (cursor != null) {
				while (cursor.moveToNext()) {
					int column_index = cursor.getColumnIndex("letra");
					letrasAZ.add(cursor.getString(column_index));
				}
				cursor.close();
			}
			db.close();

			return letrasAZ;

		}

		@Override
		protected void onPostExecute(ArrayList<String> letrasAZ) {

			// The letter buttons wrap across a flow layout; each tapped letter becomes the
			// ShowAAZZ prefix.
			EFlowLayout pagina_fw = new EFlowLayout(m_ctx);

			m_layout_pagina.addView(pagina_fw);

			for (String letra : letrasAZ) {
				Button butLetra = new Button(m_ctx);

				if (m_bigscr) {
					butLetra.setHeight(95);
					butLetra.setWidth(95);
					butLetra.setText(letra);
					butLetra.setTextSize(36);
				} else {
					butLetra.setHeight(45);
					butLetra.setWidth(72);
					butLetra.setText(letra);
					butLetra.setTextSize(15);
				}

				butLetra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button but = (Button) v;
						new CTabPesqMotivosIseIva.ShowAAZZ().execute(	but.getText().toString());
					}
				});
				pagina_fw.addView(butLetra);

			}

			// Shows the dialog before removing the progress indicator.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(letrasAZ);
		}
	}

	
	
	private class ShowAAZZ extends
			AsyncTask<String, Void, ArrayList<String>> {
		/**
		 * Does not call PrepareDialog; it reuses the dialog already built by ShowAZ and only swaps
		 * the page area and back action.
		 */
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show = "AAZZ";
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			} else {
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CTabPesqMotivosIseIva.ShowAZ().execute();
				}
			});

			m_layout_pagina.removeAllViews();
			super.onPreExecute();

		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> letrasAAZZ = new ArrayList<String>();
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();

			///////////////////////////////
			StringBuilder strSql = new StringBuilder();
			strSql.append(m_SQL_ShowAAZZ);
			strSql.append(m_aditionalAndSQL);
			ArrayList<String> lstParms = new ArrayList<String>();

			// Must be the first parameter because it binds the LIKE placeholder in the base query,
			// before any filter placeholders.
			lstParms.add(params[0] + "%");
			if (m_filtroCodigo.trim().length() > 0) {
				strSql.append(" and Codigo like ? ");
				lstParms.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length() > 0) {
				strSql.append(" and Mencao like ? ");
				lstParms.add("%" + m_filtroDescricao.trim() + "%");
			}
			strSql.append(" Order by Mencao ");
			///////////////////////////////
			letrasAAZZ.add(params[0]);
			Cursor cursor = db.Database().rawQuery(strSql.toString(),
					Funcoes.stringarray_ArrayList2Array(lstParms));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int column_index = cursor.getColumnIndex("letra");
					letrasAAZZ.add(cursor.getString(column_index));
				}
				cursor.close();
			}
			db.close();

			return letrasAAZZ;
		}

		protected void onPostExecute(ArrayList<String> letrasAAZZ) {

			// A ScrollView wraps the flow layout because there may be many prefixes.
			ScrollView scrollView = new ScrollView(m_ctx);
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			m_layout_pagina.addView(scrollView);
			
			EFlowLayout pagina_fw = new EFlowLayout(m_ctx);
			pagina_fw.setVerticalScrollBarEnabled(true);
			
			scrollView.addView(pagina_fw);
		

			for (String letrazz : letrasAAZZ) {
				Button butLetraZZ = new Button(m_ctx);

				if (m_bigscr) {
					butLetraZZ.setHeight(85);
					butLetraZZ.setWidth(85);
					butLetraZZ.setText(letrazz);
					butLetraZZ.setTextSize(26);
				} else {
					butLetraZZ.setHeight(45);
					butLetraZZ.setWidth(72);
					butLetraZZ.setText(letrazz);
					butLetraZZ.setTextSize(15);
				}

				butLetraZZ.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button but = (Button) v;
						new CTabPesqMotivosIseIva.ShowLista().execute(but.getText().toString());
					}
				});
				pagina_fw.addView(butLetraZZ);

			}

			// No show call is needed, since the dialog is already visible from ShowAZ.
			m_progress_dialog.dismiss();
			super.onPostExecute(letrasAAZZ);
		}

	}
	
	
	
	/**
	 * All work happens in onPreExecute on the UI thread; the background step does nothing.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void> {
		ETextBox txtCodigo;
		ETextBox txtDescricao;

		@Override
		protected void onPreExecute() {
			m_layout_pagina.removeAllViews();
			// Re-inflates the dialog, so the filter form replaces whichever page was showing.
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);

			float iSize = 0;

			if (m_bigscr) {
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				iSize = 20;
			} else {
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				iSize = 15;
			}

			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns to the page recorded in m_show without changing the filters.
					if (m_show.equals("AZ"))
						new CTabPesqMotivosIseIva.ShowAZ().execute();
					else if (m_show.equals("LISTA"))
						new CTabPesqMotivosIseIva.ShowLista().execute();
				}
			});

			LinearLayout axilinear = new LinearLayout(m_ctx);
			axilinear.setOrientation(LinearLayout.VERTICAL);
			axilinear.setGravity(Gravity.CENTER_VERTICAL);
			axilinear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			ScrollView scrollView = new ScrollView(m_ctx);
			scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			m_layout_pagina.removeAllViews();

			TextView lbCodigo = new TextView(m_ctx);
			lbCodigo.setText("Código :");
			lbCodigo.setTextSize(iSize);
			axilinear.addView(lbCodigo);

			txtCodigo = new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			axilinear.addView(txtCodigo);

			TextView lbDescricao = new TextView(m_ctx);
			lbDescricao.setText("Descrição :");
			lbDescricao.setTextSize(iSize);
			axilinear.addView(lbDescricao);

			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			axilinear.addView(txtDescricao);

			TextView lbEspacio = new TextView(m_ctx);
			lbEspacio.setText(" ");
			lbEspacio.setTextSize(iSize);
			axilinear.addView(lbEspacio);

			ImageButton butFiltrar = new ImageButton(m_ctx);
			if (m_bigscr)
				butFiltrar.setImageResource(R.drawable.lupa_128);
			else
				butFiltrar.setImageResource(R.drawable.lupa_64);

			axilinear.addView(butFiltrar);

			scrollView.addView(axilinear);
			m_layout_pagina.addView(scrollView);

			butFiltrar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the raw text; the queries trim it when they use it.
					m_filtroCodigo = txtCodigo.getText().toString();
					m_filtroDescricao = txtDescricao.getText().toString();

					// Re-running the page rebuilds the dialog, which also refreshes the funnel
					// icon for the new filter state.
					if (m_show.equals("AZ"))
						new CTabPesqMotivosIseIva.ShowAZ().execute();
					else if (m_show.equals("LISTA"))
						new CTabPesqMotivosIseIva.ShowLista().execute();

				}
			});

			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... param) {
			return null;
		}

	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * True when either filter is non-blank after trimming, for example code "  " with description
	 * "x".
	 */
	private boolean TemFiltros() {
		if (m_filtroCodigo.trim().length() + m_filtroDescricao.trim().length() > 0)
			return true;
		else
			return false;
	}
	
	
	
	
}
