/*
 * Shows rows from one of the app's databases as a grid of columns, built as a vertical
 * LinearLayout with a pager bar on top and, below it, a horizontally scrollable header of column
 * buttons over a ListView. A background load runs sqlStatement, builds one Record per row with one
 * Field per defined column, and hands the result to the UI thread, which swaps it into mrecs and
 * idMap. mrecs holds every record in its real order, and pagerrecs is what the adapter shows:
 * either a copy of mrecs or only the records of the current page. idMap maps record IDs to mrecs
 * indexes and is rebuilt after inserts, partial removals and sorts. Selection, checks, sorting and
 * paging all change flags or order on the shared Record objects and then notify the adapter, so
 * columns must be defined before records are created or loaded.
 */
package solnelia.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Both constructors store the context before Init, because Init and most helpers build child views
 * and load resources through mctx.
 */
public class ListViewManager extends LinearLayout {


	//region Events

	private onListLongClickListener onLongClicou=null;
	/**
	 * Receives the index in mrecs, not the row position on screen, because the long-click handler
	 * maps page positions through idMap when the pager is on.
	 */
	public interface onListLongClickListener{public void onListLongClick(int position,long RecID);}

	private onCreatedRowListener onCreatedRow=null;
	/**
	 * Called at the end of each getView with the filled row view, so a listener can restyle cells
	 * after the built-in colors and text are set; position is the adapter position, which is
	 * page-relative when paging.
	 */
	public interface onCreatedRowListener{public void onCreatedRow(Context context,View v,int position);}

	private onListClickListener onClicou=null;
	/**
	 * Fired from ClearAndSelect0 when callEvents is true, with the mrecs index and record ID of
	 * the new selection, or -1 and -1 when nothing is selected.
	 */
	public interface onListClickListener{public void onListClick(int position,long recordid);}

	private onListCheckListener onCheck=null;
	/**
	 * Fired by a row checkbox click with the mrecs index and the new state, and by _setItemChecked
	 * only when callOnCheck is true.
	 */
	public interface onListCheckListener{public void onListCheck(int position,long recordid,boolean isChecked);}

	private onLoadFinishedListener onLoad=null;
	/**
	 * Called on the UI thread after the loaded records have replaced mrecs, with the new record
	 * count.
	 */
	public interface onLoadFinishedListener{public void onLoadFinished(int recordCount);}

	private onLoadStartedListener onLoadStarted=null;
	/**
	 * Called on the UI thread in onPreExecute, before the progress dialog is shown.
	 */
	public interface onLoadStartedListener{public void onLoadStarted();}

	public void setOnLongListClickListener(onListLongClickListener onClick){this.onLongClicou=onClick;}
	public void setOnCreatedRowListener(onCreatedRowListener onCreateRow){this.onCreatedRow=onCreateRow;}
	public void setOnListClickListener(onListClickListener onClick){this.onClicou=onClick;}
	public void setOnCheckListener(onListCheckListener onCheck){this.onCheck=onCheck;}
	public void setOnLoadFinishedListener(onLoadFinishedListener onLoad){this.onLoad=onLoad;}
	public void setOnLoadStartedListener(onLoadStartedListener onLoadStarted){this.onLoadStarted=onLoadStarted;}

	//endregion Events

	//region I/O

	//region Constructor

	private Context mctx;

	public ListViewManager(Context context) {
		super(context); mctx=context;
		Init();
	}

	public ListViewManager(Context context,AttributeSet attrs) {
		super(context,attrs); mctx=context;
		Init();
	}

	//endregion Constructor



	//region Properties

		//region Principais


			private LinearLayout loCab;
			private LinearLayout loParent;
			private HorizontalScrollView hs;
			private ListView lvw;
			/**
			 * The most recent load task; _Load reads its status so that a second load is not
			 * started while one is running.
			 */
			LoadListView at_loadlvw;



		//endregion Principais

		//region Adapter & Records
			private ArrayList<Record> mrecs = new ArrayList<Record>();
			/**
			 * The list the adapter reads. Without the pager it is either the same list object as
			 * mrecs or a shallow clone of it; with the pager it holds only the Record objects of
			 * CurrentPage. In every case it shares Record objects with mrecs, so flag changes show
			 * in both.
			 */
			private ArrayList<Record> pagerrecs  = new ArrayList<Record>();
			/**
			 * Filled by the background load and assigned to mrecs in onPostExecute, so the UI
			 * thread does not see a half-built list.
			 */
			private ArrayList<Record> mrecs_temp = new ArrayList<Record>();
			private ArrayList<Record> pagerrecs_temp = new ArrayList<Record>();
			private lvwManAdapter madapter=null;
			/**
			 * Record ID to index in mrecs. When two records share an ID, the later put wins and
			 * only one index is kept.
			 */
			private Hashtable<Long, Integer> idMap = new Hashtable<Long, Integer>();
		//endregion Adapter

		//region Config
			private String dbName;
			/**
			 * Default checkbox images are loaded in _setCheckBoxes only when these are still null,
			 * so custom bitmaps must be set before checkboxes are turned on.
			 */
			private Bitmap imgChecked;
			private Bitmap imgUnchecked;
			/**
			 * A negative value such as WRAP_CONTENT is used as a layout constant as-is; a positive
			 * value is treated as dip and converted in getView.
			 */
			private int rowHeight=LayoutParams.WRAP_CONTENT;

			/**
			 * -1 means leave the platform text size alone; header buttons use textSize + 1 when it
			 * is set.
			 */
			private int textSize=-1;
			private int cabHeight=LayoutParams.WRAP_CONTENT;
			private boolean textBold = false;
			private int cabbackcolor = Color.LTGRAY;
			private int cabtextcolor= Color.BLACK;
			private int backcolor= Color.BLACK;
			private int textcolor= Color.WHITE;
			private boolean hideselection = false;
			private boolean textBoldOnSelect=false;
			private boolean checkBoxes=false;
		//endregion Config

		//region Pager
			private LinearLayout loPager;
			private ImageButton butFirstPage;
			private ImageButton butLastPage;
			private ImageButton butNextPage;
			private ImageButton butPrevPage;
			private TextView txRecs;
			/**
			 * 1-based page number, compared with each Record's pageNumber when building pagerrecs.
			 */
			private int CurrentPage=1;
			/**
			 * Records per page used by the load, setPages and calcPages. With the default of -1, i
			 * % -1 is 0 for every i, so during a load each row gets its own page number.
			 */
			private int recsperpage=-1;
			private int TotalPages=1;
			private Bitmap imgFirstPage=null;
			private Bitmap imgFirstPage_gr=null;
			private Bitmap imgPrevPage=null;
			private Bitmap imgPrevPage_gr=null;
			private Bitmap imgNexPage=null;
			private Bitmap imgNextPage_gr=null;
			private Bitmap imgLastPage=null;
			private Bitmap imgLastPage_gr=null;
			private boolean pager=false;
		//endregion Pager

		//region Colunas

			private ArrayList<ListViewColumn> columns = new ArrayList<ListViewColumn>();

		//endregion Colunas

		//region Query
			private String sqlStatement="";
			private String[] sqlWherepars=null;
			/**
			 * Column read as each record's ID during a load. An empty string makes the load
			 * generate IDs from the clock instead.
			 */
			private String fieldForRecordID="NumRegisto";
		//endregion Query

		//region Internas
			private int selectedRecordIndex=-1; //no adapter (indice REAL)
			/**
			 * selectedRecordID survives sorts and removals, and _Sort and _clearRecords use it to
			 * find the selected record's new index through idMap.
			 */
			private long selectedRecordID=-1;
			private boolean sorted=false;

			/**
			 * Last choice taken from the select-all header button's Alert callback.
			 */
			private String mLastKeyAlert="";
		//endregion Internas

		//region permanentSelector
			private boolean m_permanentselector=true;
		//endregion permanentSelector
	//endregion Properties

	//region Principais
	public void _InitAdapter(){
		// Attaches the adapter to the ListView, creating it only on first use; it must run before
		// any method that calls madapter.notifyDataSetChanged.
		if(madapter==null) madapter = new lvwManAdapter(); //adiciona o adapter
		lvw.setAdapter(madapter); //liga o listview ao adapter
	}

	public void _notifyAdapter(){
		// Replaces pagerrecs with a shallow clone of mrecs, so the whole list is displayed even
		// when the pager is on; later reordering of mrecs is not seen until pagerrecs is rebuilt.
		pagerrecs=(ArrayList<Record>) mrecs.clone();
		if(madapter==null) madapter = new lvwManAdapter(); //adiciona o adapter
		lvw.setAdapter(madapter); //liga o listview ao adapter
		madapter.notifyDataSetChanged();
	}


	/**
	 * Reloads one record's column values by appending a condition on the NumRegisto column to
	 * sqlStatement. hasWhere decides the joiner: with sqlStatement "select * from T", record ID 42
	 * and hasWhere false, the query is "select * from T Where NumRegisto=42".
	 */
	public void _update1RecordFromDataSource(int index,boolean hasWhere){
		long recid = _getRecIdFromIndex(index);

		String sqlwhere = "";
		if(hasWhere) {
			sqlwhere = sqlStatement + " and NumRegisto=" + recid;
		} else {
			sqlwhere=sqlStatement + " Where NumRegisto=" + recid;
		}
		Cursor cur = null;

		DB_Config db=null;
		DB_Empresa dbEmp=null;
		// The database is chosen by comparing dbName, case-insensitively, with the two known
		// names. Any other name opens a DB_Empresa on dbName, so the same three-way choice is
		// repeated below to open and close the same object.
		if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase()))
			db = new DB_Config(mctx,MainMod.DB_ConfigName);
		else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase()))
			dbEmp = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
		else
			dbEmp = new DB_Empresa(mctx,dbName);

		if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {
			db.open();
			cur = db.Database().rawQuery(sqlwhere,null);
		}
		else
		{
			dbEmp.open();
			cur = dbEmp.Database().rawQuery(sqlwhere,null);
		}



		// Only the first row of the result is used. Formats 0, 1 and 3 are written as strings, 2
		// as double and 4 as int; format 5 columns are not reread here. Each _setColumnValue call
		// also notifies the adapter.
		if (cur != null) {
			if (cur.moveToFirst()) {
					for(int k=0;k<columns.size();k++) {
						ListViewColumn col = columns.get(k);
						// formatos: 0=String, 1=Data, 2=Double, 3=Chave, 4=Integer, 5=Long
						if ((col.fieldFormat == 0)
								||(col.fieldFormat == 3)
								||(col.fieldFormat == 1))
							_setColumnValue(index,columns.get(k).fieldName,
									cur.getString(cur.getColumnIndex(col.fieldName)));
						else if (col.fieldFormat == 2)
							_setColumnValue(index,columns.get(k).fieldName,
									cur.getDouble(cur.getColumnIndex(col.fieldName)));
						else if (col.fieldFormat == 4)
							_setColumnValue(index,columns.get(k).fieldName,
									cur.getInt(cur.getColumnIndex(col.fieldName)));
					}
			}

			cur.close();
		}

		if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase()))
			db.close();
		else
			dbEmp.close();

	}

	/**
	 * Appends sep before every value, so the result starts with sep: checked values "A" and "B"
	 * with sep "," and an empty fieldSelector give ",A,B". Values that occur anywhere inside
	 * fieldSelector are skipped, which is a substring test, so a fieldSelector of "AB" also skips
	 * "A".
	 */
	public String _getListaFromCheckedRecords(String fieldName,String sep,String fieldSelector){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<mrecs.size();i++){
			if(_getItemChecked(i) && !fieldSelector.contains(_getStringColumnValue(i, fieldName))){
				sb.append(sep);sb.append(_getStringColumnValue(i,fieldName));
			}
		}
		return sb.toString();
	}

	/**
	 * Pattern.quote makes sep a literal, so separators such as "." or "|" are not read as regex.
	 * Matching records get checked and none are unchecked. The adapter is not notified, so callers
	 * refresh the view themselves.
	 */
	public void _checkRecordsFromLista(String lista,String sep,String fieldName){
		for(int i=0;i<mrecs.size();i++){
			for(int j=0;j<columns.size();j++){
				if(columns.get(j).fieldName.equals(fieldName)){
					if(Arrays.asList(lista.split(Pattern.quote(sep))).contains(mrecs.get(i).lFields.get(j).StringValue)){
						_setItemChecked(i, true);
					}
				}
			}
		}
	}

	public void _setHeightBasedOnNumRecords(){
		Funcoes.void_setListViewHeightBasedOnChildren(lvw);
	}

	public void _setPermanentSelector(boolean value){
		m_permanentselector=value;
	}
	public int _getCabHeight() {
		return cabHeight;
	}
	public void _setCabHeight(int cabHeight) {
		this.cabHeight = cabHeight;
	}

	public String _getDbName() {return dbName;}
	public void _setDbName(String dbName) {this.dbName = dbName;}

	public String _getSQLStatement() {
		return sqlStatement;
	}

	public void _setSQLStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}

	public void _setSQLWherePars(String sqlWhereParams[]) {this.sqlWherepars=sqlWhereParams; }
	public String[] _getSQLWherePars() {
		return sqlWherepars;
	}

	public int _getRowHeight() {
		return rowHeight;
	}

	public void _setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	public int _getTextSize() {
		return textSize;
	}

	public void _setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public boolean _getTextBold() {
		return textBold;
	}

	public void _setTextBold(boolean textBold) {
		this.textBold = textBold;
	}

	public boolean _getTextBoldOnSelect() {
		return textBoldOnSelect;
	}

	public void _setTextBoldOnSelect(boolean textBoldOnSelect) {
		this.textBoldOnSelect = textBoldOnSelect;
	}

	public boolean _getCheckBoxes() {
		return checkBoxes;
	}

	public void _setCheckBoxes(boolean checkBoxes) {
		// Only the change from off to on rebuilds the header: it clears loCab, adds a narrow
		// select-all button as wide as the check image, then re-adds every column label so the
		// header lines up with the checkbox cell added to each row. Turning checkboxes off only
		// changes the flag.
		if(imgChecked==null) imgChecked = BitmapFactory.decodeResource(mctx.getResources(),R.drawable.checkbox_48);
		if(imgUnchecked==null) imgUnchecked = BitmapFactory.decodeResource(mctx.getResources(),R.drawable.checkbox_unchecked_48);

		if((this.checkBoxes==false)&&(checkBoxes==true)) {
			loCab.removeAllViews(); //remove todos os componentes
			ListViewColumn lv = new ListViewColumn();
			lv.fieldWidth = imgChecked.getWidth();
			lv.fieldCaption = " ";

			Button b = new Button(mctx);
			b.setPadding(0, 0, 0, 0);
			b.setBackgroundColor(cabbackcolor);
			b.setTextColor(cabtextcolor);
			b.setTextSize(textSize + 1);
			b.setTypeface(Typeface.DEFAULT_BOLD);

			// The check image's pixel width is passed through convertToDIP as if it were dip, the
			// same way getView sizes the row checkbox, so header and row cells get equal widths.
			LinearLayout.LayoutParams pars = new LayoutParams(convertToDIP(lv.fieldWidth), convertToDIP(cabHeight));
			loCab.addView(b, pars);

			b.setText("S");
			// The click creates an Alert whose callback, for requestCode 1, maps "1" to invert,
			// "2" to check all and "3" to uncheck all, each across every record in mrecs and not
			// just the current page.
			b.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mrecs.size() == 0) return;
					new Alert(mctx).setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context activity, int requestCode, String sValue,String sCaption, String sMsg) {
							if(requestCode == 1) {
								mLastKeyAlert = sValue;
								if(sValue.equals("1"))
									_checkInverte();
								else if(sValue.equals("2"))
									_checkTodos(true);
								else if(sValue.equals("3"))
									_checkTodos(false);
							}
						}
					});
					// When no choice has been recorded yet, "1" is stored.
					if(mLastKeyAlert.equals("")) mLastKeyAlert = "1";
				}
			});

			for (int i = 0; i < columns.size(); i++) {
				AddLabelToCab(columns.get(i));
			}
		}
		this.checkBoxes = checkBoxes;
	}

	public Bitmap _getImgChecked() {
		return imgChecked;
	}

	public void _setImgChecked(Bitmap imgChecked) {
		this.imgChecked = imgChecked;
	}

	public Bitmap _getImgUnchecked() {
		return imgUnchecked;
	}

	public void _setImgUnchecked(Bitmap imgUnchecked) {
		this.imgUnchecked = imgUnchecked;
	}

	public int _getCabBackColor() {
		return cabbackcolor;
	}

	public void _setCabBackColor(int cabbackcolor) {
		this.cabbackcolor = cabbackcolor;
	}

	public int _getCabTextColor() {
		return cabtextcolor;
	}

	public void _setCabTextColor(int cabtextcolor) {
		this.cabtextcolor = cabtextcolor;
	}

	public int _getBackColor() {
		return backcolor;
	}

	public void _setBackColor(int backcolor) {
		this.backcolor = backcolor;
	}

	public int _getTextColor() {
		return textcolor;
	}

	public void _setTextcolor(int textcolor) {
		this.textcolor = textcolor;
	}

	public boolean _getHideSelection() {
		return hideselection;
	}

	public void _setHideSelection(boolean hideselection) {
		this.hideselection = hideselection;
	}

	public ListView _getListView(){return lvw;}


	public String _getFieldForRecordID() {
		return fieldForRecordID;
	}

	public void _setFieldForRecordID(String fieldForRecordID) {
		this.fieldForRecordID = fieldForRecordID;
	}

	public int _getSelectedRecordIndex() {
		return selectedRecordIndex;
	}

	public void _setSelectedRecordIndex(int selectedRecordIndex) {
		// Works on mrecs indexes: it clears the old record's flag, then stores the new index, its
		// record ID and its flag. It neither notifies the adapter nor fires onListClick, and an
		// index outside mrecs throws.
		if(this.selectedRecordIndex != -1)
			mrecs.get(this.selectedRecordIndex).isSelectedItem = false;
		this.selectedRecordIndex = selectedRecordIndex;
		this.selectedRecordID = mrecs.get(selectedRecordIndex).recordID;
		mrecs.get(selectedRecordIndex).isSelectedItem = true;
	}

	public long _getSelectedRecordID() {
		return selectedRecordID;
	}

	public void _setSelectedRecordID(long selectedRecordID) {
		if(selectedRecordID != -1){
			// Hashtable.get returns null for an unknown ID, and unboxing that into int throws a
			// NullPointerException; an ID of -1 skips the whole change.
			int i = idMap.get(selectedRecordID);
			if(selectedRecordIndex != -1) mrecs.get(selectedRecordIndex).isSelectedItem = false;
			_setSelectedRecordIndex(i);
		}
	}

	/**
	 * The index goes through ClearAndSelect0, which reads it as a page position when the pager is
	 * on, and then the list scrolls so the selected row sits near the top.
	 */
	public void _setSelectedItemIndex(int index){
		ClearAndSelect(index);
		moveToSelectedItem();
	}

	public void _setSelectedItemIndex(int index,boolean fireEvent){
		ClearAndSelect(index,fireEvent);
		moveToSelectedItem();
	}


	/**
	 * An unknown ID gives -1, which clears every selection flag and fires onListClick with -1.
	 */
	public void _setSelectedItemId(long id){
		ClearAndSelect(getPositionFromID(id));
		moveToSelectedItem();
	}
	//endregion Principais

	//region Pager
	public boolean _getPager() {return pager;}

	/**
	 * PreparePager builds the pager bar only when the new value is true; recsperpage should
	 * already be set, because the page buttons are enabled from TotalPages.
	 */
	public void _setPager(boolean pager) {
		this.pager = pager;
		PreparePager();
	}

	public int _getRecsPerPage() {return recsperpage;}

	public void _setRecsPerPage(int recsperpage) {
		this.recsperpage = recsperpage;
	}

	public Bitmap _getImgFirstPage() {
		return imgFirstPage;
	}

	public void _setImgFirstPage(Bitmap imgFirstPage) {
		this.imgFirstPage = imgFirstPage;
		// The grayscale copy is shown while the button is disabled by enablePagerButtons.
		imgFirstPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgFirstPage);
	}

	public Bitmap _getImgPrevPage() {
		return imgPrevPage;
	}

	public void _setImgPrevPage(Bitmap imgPrevPage) {
		this.imgPrevPage = imgPrevPage;
		imgPrevPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgPrevPage);
	}

	public Bitmap _getImgNexPage() {
		return imgNexPage;
	}

	public void _setImgNexPage(Bitmap imgNexPage) {
		this.imgNexPage = imgNexPage;
		imgNextPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgNexPage);
	}

	public Bitmap _getImgLasPage() {
		return imgLastPage;
	}

	public void _setImgLasPage(Bitmap imgLasPage) {
		this.imgLastPage = imgLasPage;
		imgLastPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgLasPage);
	}

	//endregion Pager

	//region Sort

	public boolean _getSorted() {
		// Sorting by header click is ignored until this is true, or until _Sort has been called
		// once.
		return sorted;
	}

	public void _setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	private String sortkey="";
	public String _getSortkey() {
		return sortkey;
	}

	public void _setSortkey(String sortkey) {
		this.sortkey = sortkey;
	}

	private int sortorder=0;
	public int _getSortOrder() {
		return sortorder;
	}

	public void _setSortOrder(int sortOrder) {
		this.sortorder = sortOrder;
	}
	/**
	 * Only 0 counts as ascending in CompareRecValue; any other value, including the 1 produced by
	 * header clicks, sorts descending.
	 */
	public static int lvwSort_Ascending=0;
	public static int lvwSort_Descending=-1;
	//endregion


	//region Properties
	public int _getRecordCount(){return mrecs.size();}
	public int _getCheckedCount(){
		int qtd=0;
		for(int i=0;i<mrecs.size();i++)
			if(mrecs.get(i).isItemChecked) qtd++;
		return qtd;
	}
	public Object _getRecordTag(int index){return mrecs.get(index).tag;}
	public void _setTag(Object tag,int index){mrecs.get(index).tag = tag;}


	/**
	 * Existing records get no Field for a column added later, so reading or writing it at their
	 * indexes falls into the caught-exception paths.
	 */
	public void _addColumn(ListViewColumn col){
		columns.add(col);
		AddLabelToCab(col);
	}

	//endregion Properties

	//region Metodos

	public void _Load(){
		// A call made while the previous load is still running is ignored; a finished or pending
		// task is replaced by a new one.
		if((at_loadlvw != null) && (at_loadlvw.getStatus()==AsyncTask.Status.RUNNING))
			return;
		at_loadlvw = new LoadListView();
		at_loadlvw.execute();
	}

	public int _addItem(){return _addItem(0,-1,true);}
	public int _addItem(boolean AtualizaAdapter){return _addItem(0,-1,AtualizaAdapter);}
	public int _addItemWithId(long id){return _addItem(id,-1,true);}
	public int _addItem(long recordID,int positionToIndex){return _addItem(recordID,positionToIndex,true);}
	//Se positionToIndex=-1 ele adiciona no final da lista
	public int _addItemWidthPosition(int positionToIndex){return _addItem(0,positionToIndex,true);}

	/**
	 * A recordID of 0 is replaced in CreateNewRecord by the current time in milliseconds, so two
	 * adds in the same millisecond share an ID and idMap keeps only the later index. Returns the
	 * index in mrecs where the record went.
	 */
	public int _addItem(long recordID,int positionToIndex,boolean AtualizaAdapter){
		Record rec = CreateNewRecord(recordID);

		// Appending changes no existing index, so only the new entry is added to idMap; inserting
		// shifts later records, so the whole map is rebuilt.
		if(positionToIndex==-1){
			mrecs.add(rec);
			positionToIndex=mrecs.size()-1;
			idMap.put(rec.recordID, positionToIndex);
		}else{
			mrecs.add(positionToIndex, rec);
			ReindexMap();
		}

		// Page numbers, the page list, the buttons and the page text are all recomputed, because
		// the new record may move later records to another page.
		if(pager) {
			setPages();
			BuildPagerRecs();
			enablePagerButtons();
			setPagerText();
		}

		if(AtualizaAdapter){
			// Without the pager, pagerrecs becomes the same list object as mrecs. When
			// AtualizaAdapter is false the view is not refreshed, which lets callers add many rows
			// and notify once.
			if(!pager) pagerrecs = mrecs;
			madapter.notifyDataSetChanged();
		}
		return positionToIndex;
	}

	public void _setColumnValue(int index,String colName,Object value){
		_setColumnValue0(index,colName,value,true);
	}
	public void _setColumnValue(int index,String colName,Object value,boolean AtualizaAdapter){
		_setColumnValue0(index,colName,value,AtualizaAdapter);
	}
	private void _setColumnValue0(int index,String colName,Object value,boolean AtualizaAdapter){
		// getColIndex returns columns.size() for an unknown name, so that check skips unknown
		// columns without an error. Values of other types, and null, match no instanceof branch
		// and change nothing.
		int colindex = getColIndex(colName);
		if(colindex < columns.size())
		{
			try{
				if(value instanceof String) 	mrecs.get(index).lFields.get(colindex).StringValue = (String) value;
				else if(value instanceof Double)  mrecs.get(index).lFields.get(colindex).DoubleValue  = (Double) value;
				else if(value instanceof Integer) mrecs.get(index).lFields.get(colindex).IntValue     = (Integer) value;
				else if(value instanceof Long) 	  mrecs.get(index).lFields.get(colindex).LongValue    = (Long) value;
			}catch(Exception ex){ex.printStackTrace();}
			if(AtualizaAdapter) madapter.notifyDataSetChanged();
		}
	}
	/**
	 * Marks one cell to be drawn bold; the adapter is not notified, so the change shows on the
	 * next redraw.
	 */
	public void _setBold(int index,String colname,boolean bold){
		int colindex = getColIndex(colname);
		if(colindex < columns.size())
		{
			try{
				mrecs.get(index).lFields.get(colindex).Bold = bold;
			}catch(Exception ex){ex.printStackTrace();}
		}
	}
	public void _setColumnValueByRecId(long RecID,String colName,Object value){
		try{
		_setColumnValue(getPositionFromID(RecID),colName,value);
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Bad indexes are caught and return defaults: false here, 0 for colors, null for strings,
	 * Integer.MIN_VALUE and Long.MIN_VALUE for ints and longs. Double.MIN_VALUE is the smallest
	 * positive double, not a negative value.
	 */
	public boolean _getItemChecked(int index){
		try{return mrecs.get(index).isItemChecked;}catch(Exception ex){ex.printStackTrace();}
		return false;
	}
	public int _getItemForeColor(int index){
		try{return mrecs.get(index).Forecolor;}catch(Exception ex){ex.printStackTrace();}
		return 0;
	}
	public int _getItemBackColor(int index){
		try{return mrecs.get(index).Backcolor;}catch(Exception ex){ex.printStackTrace();}
		return 0;
	}
	public boolean _getItemCheckedByRecId(long RecID,String colName){
		return _getItemChecked(getPositionFromID(RecID));
	}

	/**
	 * Does not fire onListCheck and does not refresh the adapter.
	 */
	public void _setItemChecked(int index,boolean checked){_setItemChecked0(index,checked,false);}
	public void _setItemChecked(int index,boolean checked,boolean callOnCheck){_setItemChecked0(index,checked,callOnCheck);}
	private void _setItemChecked0(int index,boolean checked,boolean callOnCheck){
		try{
			mrecs.get(index).isItemChecked=checked;
		}catch(Exception ex){ex.printStackTrace(); return;}


		// The event runs only after the flag was stored; a bad index returns earlier inside the
		// catch.
		if(callOnCheck && onCheck!=null)
			onCheck.onListCheck(index, _getRecIdFromIndex(index), checked);
	}
	public void _setItemForeColor(int forecolor,int index){
		try{
			mrecs.get(index).Forecolor=forecolor;
		}catch(Exception ex){ex.printStackTrace(); return;}
	}
	public void _setItemBackColor(int backcolor,int index){
		try{
			mrecs.get(index).Backcolor=backcolor;
		}catch(Exception ex){ex.printStackTrace(); return;}
	}
	public void _setItemCheckedByRecId(long RecID,boolean checked){
		_setItemChecked(getPositionFromID(RecID), checked);
	}

	/**
	 * Uses the selected mrecs index; with no selection the index is -1, the exception is caught
	 * and null is returned.
	 */
	public String _getStringColumnValue(String colName){return _getStringColumnValue(_getSelectedRecordIndex(), colName);}
	public String _getStringColumnValue(int index,String colName){
		try{
			return mrecs.get(index).lFields.get(getColIndex(colName)).StringValue;
		}catch(Exception ex){ex.printStackTrace();}
		return null;
	}
	public String _getStringColumnValueByRecId(long RecID,String colName){
		return _getStringColumnValue(getPositionFromID(RecID), colName);
	}

	public int _getIntColumnValue(String colName){return _getIntColumnValue(_getSelectedRecordIndex(), colName);}
	public int _getIntColumnValue(int index,String colName){
		try{
			return mrecs.get(index).lFields.get(getColIndex(colName)).IntValue;
		}catch(Exception ex){ex.printStackTrace();}
		return Integer.MIN_VALUE;
	}
	public long _getLongColumnValue(int index,String colName){
		try{
			return mrecs.get(index).lFields.get(getColIndex(colName)).LongValue;
		}catch(Exception ex){ex.printStackTrace();}
		return Long.MIN_VALUE;
	}
	public double _getDoubleColumnValueByRecId(long RecID,String colName){return _getDoubleColumnValue(getPositionFromID(RecID), colName);}
	public double _getDoubleColumnValue(String colName){return _getDoubleColumnValue(_getSelectedRecordIndex(), colName);}
	public double _getDoubleColumnValue(int index,String colName){
		try{
			return mrecs.get(index).lFields.get(getColIndex(colName)).DoubleValue;
		}catch(Exception ex){ex.printStackTrace();}
		return Double.MIN_VALUE;
	}
	public int _getIntColumnValueByRecId(long RecID,String colName){
		return _getIntColumnValue(getPositionFromID(RecID),colName);
	}
	public long _getLongColumnValueByRecId(long RecID,String colName){
		return _getLongColumnValue(getPositionFromID(RecID),colName);
	}
	public int _getIndexFromRecId(long RecID){
		return getPositionFromID(RecID);
	}
	/**
	 * Returns -1 for any index outside mrecs.
	 */
	public long _getRecIdFromIndex(int index){
		try{
		return mrecs.get(index).recordID;
		}catch(Exception ex){ }
		return -1;
	}

	/**
	 * An unknown ID unboxes null into int and throws; the exception is swallowed, so nothing is
	 * removed.
	 */
	public void _clearRecordByID(long RecID){
		try{
			_clearRecords(idMap.get(RecID));
		}catch(Exception ex){	}
	}
	/**
	 * Passing (0, size) takes the full-clear path in the three-argument method, which also empties
	 * idMap.
	 */
	public void _clearRecords(){_clearRecords(0, mrecs.size());}
	/**
	 * Passing the same value twice makes the inclusive range a single record.
	 */
	public void _clearRecords(int index){_clearRecords(index, index);}
	/**
	 * In the partial path both ends are inclusive. The full-clear path does not recompute the
	 * pager or the selection.
	 */
	public void _clearRecords(int de,int ate){

		if((de==0) && (ate==mrecs.size())){
			mrecs.clear();
			idMap.clear();
		}else{
			// Removing from the top index down keeps the indexes still to be removed valid: de=2,
			// ate=4 removes 4, then 3, then 2.
			for(int i=ate;i>=de;i--)
				try{mrecs.remove(i);}catch(Exception ex){ex.printStackTrace();}

			ReindexMap();

			if(pager) {
				setPages();
				BuildPagerRecs();
				enablePagerButtons();
				setPagerText();
			}

			// Reselects the same record at its new index if it survived, otherwise clears the
			// selection; both paths fire onListClick.
			if(idMap.containsKey(selectedRecordID))	ClearAndSelect(idMap.get(selectedRecordID));
			else ClearAndSelect(-1);
		}
		madapter.notifyDataSetChanged();
	}

	public void _Sort(){};
	/**
	 * Collections.sort is stable, so equal keys keep their previous order. After sorting, idMap is
	 * rebuilt and the selected index is found again by ID; with no selected ID the lookup throws,
	 * is caught, and the old index stays. pagerrecs becomes a copy of the whole sorted list.
	 */
	public void _Sort(String ColName,int SortOrder)
	{
		sorted=true;
		sortkey=ColName;
		sortorder=SortOrder;

		int colindex = getColIndex(ColName);
		Collections.sort(mrecs,new CompareRecValue(sortorder,colindex));
		ReindexMap();
		pagerrecs = (ArrayList<Record>) mrecs.clone();
		try{
		selectedRecordIndex=idMap.get(selectedRecordID);
		}catch (Exception e){e.printStackTrace();}
		madapter.notifyDataSetChanged();
		ensureVisible(selectedRecordIndex);
	}
	/**
	 * Scrolls only when needed and only for indexes above 1. Above the first visible row it moves
	 * that row to the top; at or past the last visible row it sets selection so the row lands near
	 * the bottom: first 10, last 19 and index 25 give setSelection(25 + 1 - 9) = 17.
	 */
	public void ensureVisible(int index){
		if((lvw!=null) && (index>1) && (index<lvw.getCount())){
			int startPosition = lvw.getFirstVisiblePosition();
			int endPosition = lvw.getLastVisiblePosition();

			if(index<startPosition)
				lvw.setSelection(index);
			else
				if(index>=endPosition)
					lvw.setSelection(index + 1 - (endPosition - startPosition));
		}
	}

	private void moveToSelectedItem(){
		//coloca para cima do item, com margem de acordo com o rowheight
		lvw.setSelection(0);
		// The offset is a third of rowHeight in raw pixels. With WRAP_CONTENT (-2), integer
		// division gives 0, so the row sits at the very top.
		lvw.setSelectionFromTop(selectedRecordIndex, rowHeight/3);
	}
	//endregion Metodos

	//endregion I/O



	//region Private

		//region Metodos

		//Retorna o indice da coluna na coleção Columns partindo do nome do campo.
	private int getColIndex(String fieldName){
		// Trimmed, case-insensitive linear search. When no column matches, the result is
		// columns.size(), which callers either test for or reach as an index that throws.
		fieldName = fieldName.toLowerCase().trim();
		int i=0;

		while((i < columns.size()) && (columns.get(i).fieldName.trim().toLowerCase().equals(fieldName) == false))
			i++;

		return i;
	}

	//Procura no Hashtable a posição do registo a partir do recordID passado.
	//Se a pesquisar não encontrar registo, então retorna -1 indicando inexistencia do registo.
	private int getPositionFromID(long Id){
		// A missing ID makes get return null, and unboxing it throws; the catch turns that into
		// -1.
		try{return idMap.get(Id);}catch (Exception e){}
		return -1;
	}

	//Cria um registo novo e retorna o objeto.
	private Record CreateNewRecord(long recordID){
		// Adds one empty Field per current column, so Field indexes match column indexes.
		Record r = new Record();
		if(recordID==0) 	r.recordID = new GregorianCalendar().getTimeInMillis();
		else				r.recordID = recordID;

		for(int i=0;i<columns.size();i++){
			Field f = new Field(); //Cria
			r.lFields.add(f); //adiciona no record
		}
		return r;
	}

		//endregion Metodos

	//region Objetos

private class Field
{

	/**
	 * Each cell keeps a slot for every type; the column's fieldFormat decides which slot is
	 * filled, shown and sorted on.
	 */
	public boolean Bold=false;
	public String 			StringValue="";
	public double 			DoubleValue=0;
	public int    			IntValue=0;
	public long				LongValue=0;
}
/**
 * As an inner class, a new Record copies the control's textcolor and backcolor at creation time;
 * changing those later does not affect existing records.
 */
private class Record
{
	public ArrayList<Field> lFields = new ArrayList<>();
	public Object tag;
	public long recordID=0;
	public boolean isSelectedItem=false;
	public boolean isItemChecked=false;
	public int pageNumber=0;
	public int Forecolor=textcolor;
	public int Backcolor=backcolor;
}
	//<editor-fold short="Progress&Async">

	private class LoadListView extends AsyncTask<Void, Void, Void>{
 
		private ProgressDialog dial;
		/**
		 * Built fresh with each task and filled off the UI thread, then assigned to idMap on the
		 * UI thread along with the records.
		 */
		private Hashtable<Long, Integer> idMap_temp = new Hashtable<Long, Integer>();

			/**
			 * Runs on the UI thread before doInBackground; the dialog shown here is dismissed in
			 * onPostExecute.
			 */
			@Override
			protected void onPreExecute() {

				if (onLoadStarted != null) onLoadStarted.onLoadStarted();

				dial = new ProgressDialog(mctx, R.style.DialogTheme);
				dial.setTitle("Aguarde por favor");
				dial.setMessage("Carregando registos...");
				dial.setIndeterminate(true);
				dial.show();
				super.onPreExecute();
			}
 
			@Override
			protected void onPostExecute(Void result) {
				// The swap happens on the UI thread, so the adapter never reads a list that is
				// still being filled.
				mrecs = mrecs_temp;
				idMap = idMap_temp;
				// With the pager on, the view returns to page 1 and pagerrecs is built from the
				// page numbers the background pass stored; calcPages runs after BuildPagerRecs but
				// before the buttons and text read TotalPages.
				if(pager) {
					CurrentPage = 1;
					BuildPagerRecs();
					calcPages();
				} else pagerrecs=(ArrayList<Record>) mrecs.clone();
				// A new adapter is attached on every load, which also resets the ListView's scroll
				// position.
				madapter = new lvwManAdapter(); //adiciona o adapter
				lvw.setAdapter(madapter); //liga o listview ao adapter
				dial.dismiss();

				if(pager) {
					enablePagerButtons();
					setPagerText();
				}

				if(onLoad!=null) onLoad.onLoadFinished(mrecs.size());

				super.onPostExecute(result);
			}
 
			@Override
			protected Void doInBackground(Void... params) {


				// Runs off the UI thread: it touches only the temporary list, the temporary map
				// and the database, and leaves views alone.
				mrecs_temp = new ArrayList<Record>();
				boolean isAutoGenera = false;
				
				// Generated IDs are the current time plus the row counter, so at time T the rows
				// get T+1, T+2 and so on, which differ within one load.
				if(fieldForRecordID.equals("")) isAutoGenera=true;

				Cursor cur = null;

				DB_Config db = null;
				DB_Empresa dbEmp = null;

				if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {
					db = new DB_Config(mctx,MainMod.DB_ConfigName);
					db.open();
					cur = db.Database().rawQuery(sqlStatement,sqlWherepars);
				}
				else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
					dbEmp = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
					dbEmp.open();
					cur = dbEmp.Database().rawQuery(sqlStatement,sqlWherepars);
				}

				else {
					dbEmp = new DB_Empresa(mctx,dbName);
					dbEmp.open();
					cur = dbEmp.Database().rawQuery(sqlStatement, sqlWherepars);
				}
				// A null cursor ends the task early; onPostExecute still runs and installs the
				// empty mrecs_temp.
				if (cur == null) {
					return null;
				}
				int pgnum=1;
				int i =0;
				while(cur.moveToNext()){
					i++;
					Record newRec = new Record();
					if(isAutoGenera==false) //grava o ID unicao a partir do atributo fieldForRecordID
						newRec.recordID = cur.getLong(cur.getColumnIndex(fieldForRecordID));
					else //grava o ID unico automaticamente
						newRec.recordID=new GregorianCalendar().getTimeInMillis() + i;

					newRec.pageNumber=pgnum;

					//cria todos os campos da nova linha a partir das colunas definidas.
					for(int k=0;k<columns.size();k++){
						ListViewColumn col = (ListViewColumn) columns.get(k);

						Field newf = new Field();
						// Formats 0 (text), 1 (date) and 3 (key) are read as strings, 2 as double,
						// 4 as int and 5 as long. For any other format the Field keeps its
						// defaults but is still added below, so field indexes stay in step with
						// column indexes.
						if ((col.fieldFormat == 0)
								|| (col.fieldFormat == 3)
								|| (col.fieldFormat == 1)) {
							newf.StringValue=(cur.getString(cur.getColumnIndex(col.fieldName)));
						} else if (col.fieldFormat == 2) {
							newf.DoubleValue=(cur.getDouble(cur.getColumnIndex(col.fieldName)));
						} else if (col.fieldFormat == 4) {
							newf.IntValue=(cur.getInt(cur.getColumnIndex(col.fieldName)));
						}else if (col.fieldFormat == 5) {
							newf.LongValue=(cur.getLong(cur.getColumnIndex(col.fieldName)));
						}
						newRec.lFields.add(newf);
					}

					newRec.isSelectedItem=false;
					mrecs_temp.add(newRec);
					// The index is size-1 because the record was just appended; a duplicate ID
					// overwrites the earlier entry.
					idMap_temp.put(newRec.recordID, mrecs_temp.size()-1);
					// Page breaks come after every recsperpage rows: with 10 per page, rows 1 to
					// 10 get page 1 and row 11 gets page 2.
					if((i) % recsperpage == 0)
						pgnum++;
				}

				cur.close();

				if(db!=null) db.close();
				if(dbEmp != null) dbEmp.close();

				return null;
			}
	}
	  
	//</editor-fold>

//<editor-fold short="Adapter">

	private class lvwManAdapter extends BaseAdapter{
 
		/**
		 * Every count, item and ID comes from pagerrecs, so what is displayed is whatever list
		 * pagerrecs holds at the time.
		 */
		@Override
		public int getCount() {
			return pagerrecs.size();
		}
 
		@Override
		public Object getItem(int position) {
			return (Object) pagerrecs.get(position);
		}
 

		@Override
		public long getItemId(int position) {

			return pagerrecs.get(position).recordID;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {

			try{
				LinearLayout l;

				// Row views are recycled. Only a new row inflates the base layout; a recycled one
				// keeps the cells it already has, and those cells are found again by id below.
				if(convertView==null){
					LayoutInflater li = (LayoutInflater) (mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
					convertView = li.inflate(R.layout.gridbase, null);
					l=(LinearLayout) convertView.findViewById(R.id.gridbase_layoutprincipal);
					if(m_permanentselector) l.setBackgroundColor(getResources().getColor(R.color.transparent));
				} else {
					l=(LinearLayout) convertView.findViewById(R.id.gridbase_layoutprincipal);
				}

				ViewGroup.LayoutParams lpCont = l.getLayoutParams();
				// Negative layout constants pass through unchanged; positive heights are converted
				// from dip to pixels.
				lpCont.height=(rowHeight<0) ? rowHeight : convertToDIP(rowHeight);
				// Without the pager, position indexes mrecs directly, which matches what is shown
				// because pagerrecs is then mrecs or a copy of it.
				Record rec = pager ? pagerrecs.get(position) : mrecs.get(position);


				if(checkBoxes==true){
					// The checkbox cell uses view id 0 and column cells use col+1, so the two
					// never share an id.
					ImageButton c = (ImageButton) convertView.findViewById(0);
					if(c == null){
						c = new ImageButton(mctx);
						c.setId(0);

						LinearLayout.LayoutParams pars = new LayoutParams(
								convertToDIP(imgChecked.getWidth()), LayoutParams.MATCH_PARENT);
						l.addView(c,pars);
						c.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
					}

					c.setFocusable(false);
					// The tag carries the adapter position, because a recycled row's listener
					// would otherwise hold a stale position.
					c.setTag(position);
					c.setOnClickListener(new OnClickListener() {


						@Override
						public void onClick(View v) {
							int position = Integer.valueOf(v.getTag().toString());
							int pos=0;

							long recordid=0;

							// A page position is turned into the mrecs index through idMap, so
							// events and check flags always refer to the full list.
							if (pager)  {
								recordid = pagerrecs.get(position).recordID;
								pos = idMap.get(recordid);
							} else pos = position;
							mrecs.get(pos).isItemChecked = !mrecs.get(pos).isItemChecked;

							if(onCheck!=null){
								recordid = mrecs.get(pos).recordID;

								onCheck.onListCheck(pos, recordid, mrecs.get(pos).isItemChecked);
							}
							notifyDataSetChanged();
							}
						});

					if(rec.isItemChecked) 	c.setImageBitmap(imgChecked);
					else 								c.setImageBitmap(imgUnchecked);

				}

				// Hidden columns get no view, but col still indexes the record's fields and sets
				// the cell id, so visible cells line up with their own fields.
				for(int col=0;col<columns.size();col++){
					ListViewColumn column=columns.get(col);
					if(column.hiddenColumn) continue;
					TextView t = (TextView) convertView.findViewById(col+1);


					if(t==null){
						t = new TextView(mctx);
						if(m_permanentselector) t.setBackgroundColor(getResources().getColor(R.color.transparent));
						t.setId(col+1);
						LinearLayout.LayoutParams pars;
						// fillToEnd stretches the cell, a positive weight shares leftover width
						// with width 0, and otherwise fieldWidth is used as a fixed width in dip.
						if(column.fillToEnd){
							pars = new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

							l.addView(t,pars);
						} else {

							if(column.fieldWeigth > 0){
								pars = new LayoutParams(column.fieldWidth, LayoutParams.MATCH_PARENT);
								l.addView(t,pars);
								LayoutParams p = (LayoutParams) t.getLayoutParams();
								p.height = LayoutParams.MATCH_PARENT;
								p.width = 0;
								p.weight = column.fieldWeigth;
								t.setLayoutParams(p);
							}
							else{
							pars = new LayoutParams(
							convertToDIP(column.fieldWidth), LayoutParams.MATCH_PARENT);
							l.addView(t,pars);
							}
						}
						// Size, default bold and gravity are set only when the TextView is
						// created; recycled cells keep them.
						if(textSize != -1) t.setTextSize(textSize);
						if(textBoldOnSelect==false && textBold) t.setTypeface(Typeface.DEFAULT_BOLD);
						t.setGravity(column.fieldGravity);

					}

					t.setTag( Integer.toString(position));
					t.setPadding(convertToDIP(column.paddingLeft), 0,convertToDIP(column.paddingRight), 0);

					boolean selecionado = checkBoxes;
					//Se a selecao for permanente, define a cor, peso e cor de fundo é uma só
					//Se a selecao não e feita de outra forma.
					if (m_permanentselector) {
					// These colors apply only with m_permanentselector on. hideselection uses the
					// control's fixed colors, textBoldOnSelect marks the selected row only by bold
					// type, and otherwise the selected row swaps its record's foreground and
					// background colors.
					if (hideselection) {
						//Se não é pra mostrar a seleção ou apaga a fonte
						t.setBackgroundColor(backcolor);
						t.setTextColor(textcolor);
							}
					else if (textBoldOnSelect) {
							if (rec.isSelectedItem)
								t.setTypeface(Typeface.DEFAULT_BOLD);
							else  t.setTypeface(Typeface.DEFAULT);
							}
					else {
						if (rec.isSelectedItem) {
							t.setBackgroundColor(rec.Forecolor);
							t.setTextColor(rec.Backcolor);
						} else {
							t.setBackgroundColor(rec.Backcolor);
							t.setTextColor(rec.Forecolor);
						}
					}
				}

					// Dates pass through Funcoes.string_gData, doubles through
					// Funcoes.string_FDNum with fieldNumDec, and keys through
					// Funcoes.string_eselChave with the column's fieldLista.
					Field field = rec.lFields.get(col);
					if (column.fieldFormat == 0) {
						t.setText(field.StringValue);
					} else if (column.fieldFormat == 1) {
						t.setText(Funcoes.string_gData(field.StringValue));
					} else if (column.fieldFormat == 4) {
						t.setText(String.valueOf(field.IntValue));
					} else if (column.fieldFormat == 2) {
						t.setText(Funcoes.string_FDNum(field.DoubleValue, column.fieldNumDec));
					} else if (column.fieldFormat == 3) {
						t.setText(Funcoes.string_eselChave(field.StringValue, column.fieldLista));
					} else if (column.fieldFormat == 5) {
						t.setText(String.valueOf(field.LongValue));
					}

					if(field.Bold) t.setTypeface(null,Typeface.BOLD);
				}

				// The listener runs after every cell is filled, so anything it sets overrides the
				// built-in styling.
				if(onCreatedRow!=null){
					onCreatedRow.onCreatedRow(mctx, convertView, position);
				}

			}catch(Exception ex){
				// Any exception is printed and the row is returned as far as it was built.
				ex.printStackTrace();
			}

			return convertView;
		}
}
	//</editor-fold>

//<editor-fold short="Comparator">

private class CompareRecValue implements Comparator<Record> {
	/**
	 * The column is read once in the constructor; a colIndex equal to columns.size(), which
	 * getColIndex gives for an unknown name, throws here before any sorting.
	 */
	private int SortOrder;
	private int colIndex;
	private ListViewColumn column;

	public CompareRecValue(int sortorder,int colIndex){
		this.SortOrder=sortorder;
		this.colIndex=colIndex;
		column = columns.get(colIndex);
	}
	/**
	 * Descending order reuses the ascending logic with r1 and r2 swapped.
	 */
	@Override
	public int compare(Record r1, Record r2) {
			//Acomparação deve ser de acordo com o tipo do atributo,
			//o tipo String faz comparação Aa <Bb, mas o tipo numérico faz 0<1<2~~~, etc
			if(SortOrder==lvwSort_Ascending) {
				// Doubles use explicit comparisons; when none holds, as with NaN, the records
				// count as equal.
				if (column.fieldFormat == 2) {
					if(r1.lFields.get(colIndex).DoubleValue > r2.lFields.get(colIndex).DoubleValue) return +1;
					else if(r1.lFields.get(colIndex).DoubleValue == r2.lFields.get(colIndex).DoubleValue) return 0;
					else if(r1.lFields.get(colIndex).DoubleValue < r2.lFields.get(colIndex).DoubleValue) return -1;
					return 0;
				} else if (column.fieldFormat == 4) {
					return r1.lFields.get(colIndex).IntValue - r2.lFields.get(colIndex).IntValue;
				} else if (column.fieldFormat == 3) {
					// Key columns are compared by the text returned from Funcoes.string_eselChave,
					// the same text the cell shows, not by the stored key.
					String lval1 = Funcoes.string_eselChave(r1.lFields.get(colIndex).StringValue, column.fieldLista);
					String lval2 = Funcoes.string_eselChave(r2.lFields.get(colIndex).StringValue, column.fieldLista);
					return lval1.compareToIgnoreCase(lval2);
				}
				// Text, dates and any other format compare the stored StringValue, ignoring case,
				// so dates sort by their stored string form, and format 5 columns compare their
				// StringValue rather than LongValue.
				return r1.lFields.get(colIndex).StringValue.compareToIgnoreCase(r2.lFields.get(colIndex).StringValue);
				//Se for string ou Data
			} else {
				if (column.fieldFormat == 2) {
					if(r2.lFields.get(colIndex).DoubleValue > r1.lFields.get(colIndex).DoubleValue) return +1;
					else if(r2.lFields.get(colIndex).DoubleValue == r1.lFields.get(colIndex).DoubleValue) return 0;
					else if(r2.lFields.get(colIndex).DoubleValue < r1.lFields.get(colIndex).DoubleValue) return -1;
					return 0;
				} else if (column.fieldFormat == 4) {
					return r2.lFields.get(colIndex).IntValue - r1.lFields.get(colIndex).IntValue;
				} else if (column.fieldFormat == 3) {
					String lval2 = Funcoes.string_eselChave(r2.lFields.get(colIndex).StringValue, column.fieldLista);
					String lval1 = Funcoes.string_eselChave(r1.lFields.get(colIndex).StringValue, column.fieldLista);
					return lval2.compareToIgnoreCase(lval1);
				}
				return r2.lFields.get(colIndex).StringValue.compareToIgnoreCase(r1.lFields.get(colIndex).StringValue);
			}
		}
}

		//</editor-fold>

//<editor-fold short="Tratamentos Generico">

	public void _checkInverte(){
		// Flips every record in mrecs, not only the visible page; BuildPagerRecs rebuilds the page
		// list before the refresh.
		for(Record itemrec:mrecs){
			itemrec.isItemChecked = !itemrec.isItemChecked; 
		}
		if(pager) BuildPagerRecs();
		madapter.notifyDataSetChanged();
	}
	
	public void _checkTodos(boolean mark){
		for(Record itemrec:mrecs){
			itemrec.isItemChecked = mark;
		}
		if(pager) BuildPagerRecs();
		madapter.notifyDataSetChanged();
	}


	private AdapterView.OnItemClickListener onItemClick
	= new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parentView, View itemView, int pos,long itemId) {
		// The position is an adapter position; ClearAndSelect0 maps it to mrecs when paging and
		// fires onListClick.
		ClearAndSelect(pos);
		madapter.notifyDataSetChanged();
	}

	};

	 private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

	@Override
	public boolean onItemLongClick(AdapterView<?> parentView, View itemView, int pos, long itemId) {

		if (onLongClicou != null) {
			// With paging, the page position is mapped to the mrecs index before it reaches the
			// listener.
			if (pager) pos = idMap.get(pagerrecs.get(pos).recordID);
			long recordID=_getRecIdFromIndex(pos);
			onLongClicou.onListLongClick(pos, recordID);
		}
		return false; //para falso para funcionar o click normal, podendo disparar o Set da propriedade, e não anular.
	}
		};


 /**
  * Selecting through this overload fires onListClick.
  */
 private void ClearAndSelect(int pos) {
 	ClearAndSelect0(pos, true);
 }

//<editor-fold short="ClearAndSelect">

private void ClearAndSelect(int pos,boolean callEvents) {
	ClearAndSelect0(pos, callEvents);
}
private void ClearAndSelect0(int pos,boolean callEvents) {
	long Id;
	// All flags in mrecs, and in pagerrecs when paging, are cleared first, so at most one record
	// stays selected.
	for(Record itemrec:mrecs){
		itemrec.isSelectedItem =false;
	}
	
	if(pager) {
		for (Record itemrec : pagerrecs) {
			itemrec.isSelectedItem = false;
		}
	}


	// A negative pos leaves nothing flagged, but selectedRecordID and selectedRecordIndex keep
	// their old values.
	if(pos >= 0) {

		if (pager) {
			pagerrecs.get(pos).isSelectedItem = true;

			Id = pagerrecs.get(pos).recordID;
			// pos becomes the mrecs index, so the event below reports the real index and not the
			// page position.
			pos = idMap.get(Id);
			mrecs.get(pos).isSelectedItem = true;
			selectedRecordID = Id;
			selectedRecordIndex = pos;
		} else {
			// Without the pager, an index outside mrecs resets the selection ID and index to -1.
			try {
				mrecs.get(pos).isSelectedItem = true;
				selectedRecordID = mrecs.get(pos).recordID;
				selectedRecordIndex = pos;
			} catch (Exception ex) {
				selectedRecordID = -1;
				selectedRecordIndex = -1;
			}
		}
	}


	if (callEvents) {
		if (onClicou != null) {
			// The ID is looked up again from the final pos; a pos of -1 reports ID -1.
			Id = _getRecIdFromIndex(pos);
			onClicou.onListClick(pos, Id);
		}
	}
}

	//</editor-fold>

//<editor-fold short="outros">

	private int convertToDIP(int lengthDIP){
        // Converts dip to whole pixels for the current screen: 10 dip at density 1.5 gives 15.
        Resources r = getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 
                lengthDIP, 
                r.getDisplayMetrics());
        return Math.round(px);
		}
	
	/**
	 * Adds one header button per visible column, sized the same way as the row cells. With a
	 * positive weight the width is 0 plus the weight, and the height is cabHeight without dip
	 * conversion.
	 */
	private void AddLabelToCab(final ListViewColumn column){
		
		if(column.hiddenColumn) return; //nao adiciona ao cabecalho.
		
		EButton b = new EButton(mctx);
		b.setText(column.fieldCaption);
		
		LinearLayout.LayoutParams pars;

		if(column.fieldWeigth == 0) {
			if (column.fillToEnd) {
				pars = new LayoutParams(
						LayoutParams.MATCH_PARENT, convertToDIP(cabHeight));
				loCab.addView(b, pars);
			} else {
				pars = new LayoutParams(convertToDIP(column.fieldWidth), convertToDIP(cabHeight));
				loCab.addView(b, pars);
			}
		}
		else
		{
			pars = new LayoutParams(column.fieldWidth, cabHeight);

			loCab.addView(b, pars);
			LayoutParams p = (LayoutParams) b.getLayoutParams();
			p.height = cabHeight;
			p.width=0;
			p.weight=column.fieldWeigth;
			b.setLayoutParams(p);
		}

		column.columnBut=b;
		
		b.setMinHeight(cabHeight);
		
		int vgravity;
		// fieldAlign 0 is left, 1 is right and 2 is centered; any other value only centers
		// vertically.
		if(column.fieldAlign==0) vgravity=Gravity.LEFT | Gravity.CENTER_VERTICAL;
		else if(column.fieldAlign==2) vgravity=Gravity.CENTER;
		else if(column.fieldAlign==1) vgravity=Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		else vgravity=Gravity.NO_GRAVITY | Gravity.CENTER_VERTICAL;
		
		b.setGravity(vgravity);
		b.setPadding(convertToDIP(column.paddingLeft), 0,convertToDIP(column.paddingRight), 0);
		b.setBackgroundColor(cabbackcolor);
		b.setTextColor(cabtextcolor);
		// The field name stored in the tag is what the click handler passes to _Sort.
		b.setTag(column.fieldName);

		
		if(textSize != -1) b.setTextSize(textSize+1);
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setMaxWidth(convertToDIP(column.fieldWidth));

		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Every column's sort icon is cleared first, so only the clicked column shows one
				// afterwards.
				for(int i=0;i<columns.size();i++)
					if(columns.get(i).columnBut != null) columns.get(i).columnBut.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				if(!sorted) return;
				Button b = (Button) v;
				String coluna = v.getTag().toString();
				// The order toggles between 0 and 1: from 0, _Sort gets 1, which sorts descending,
				// and since 1 - sortorder is then 0 the descend icon is shown; the next click
				// passes 0 and sorts ascending.
				_Sort(coluna,1-sortorder);
				if((1-sortorder)==0)
					b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.sort_descend, 0, 0, 0);
				else
					b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.sort_ascend, 0, 0, 0);

				DefineCab();
			}
		});
		
	}
	
	/**
	 * Both branches set the plain caption, so every header returns to its fieldCaption.
	 */
	private void DefineCab(){
		for(ListViewColumn col:columns){
			if(col.columnBut == null) continue;
			if(col.fieldName.trim().toLowerCase().equals(sortkey.trim().toLowerCase())) {				
				StringBuilder sb = new StringBuilder(col.fieldCaption);
				col.columnBut.setText(sb.toString());
			}
			else{
				col.columnBut.setText(col.fieldCaption);
			}
						
		}
	}
	
	/**
	 * Rebuilds the whole ID-to-index map from mrecs; it must run after any change that shifts
	 * indexes.
	 */
	private void ReindexMap(){

		idMap.clear();
		for(int i=0;i<mrecs.size();i++){
			Record rec = mrecs.get(i);
			idMap.put(rec.recordID, i);
		}
	}
	
	/**
	 * Default arrow images and their grayscale copies are loaded only when unset. The page text is
	 * then built from the current page and TotalPages.
	 */
	private void PreparePager(){
		if(pager){

			//carregar as imagens
			if(imgFirstPage==null) {
				imgFirstPage = BitmapFactory.decodeResource(mctx.getResources(),R.drawable.navigate_left2_48);
				imgFirstPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgFirstPage);
			}
			if(imgPrevPage==null) {
				imgPrevPage = BitmapFactory.decodeResource(mctx.getResources(),R.drawable.navigate_left_48);
				imgPrevPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgPrevPage);
			}
			if(imgNexPage==null) {
				imgNexPage = BitmapFactory.decodeResource(mctx.getResources(),R.drawable.navigate_right_48);
				imgNextPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgNexPage);
			}
			if(imgLastPage==null) {
				imgLastPage = BitmapFactory.decodeResource(mctx.getResources(),R.drawable.navigate_right2_48);
				imgLastPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgLastPage);
			}

			// Each button takes weight 1.2 and the page text 5.2, out of 10 in all, so each button
			// gets 12% of the width and the text 52%.
			LinearLayout.LayoutParams pars = new LayoutParams(0, LayoutParams.MATCH_PARENT,1.2F);

			//primeira pagina
			butFirstPage = new ImageButton(mctx);
			loPager.addView(butFirstPage,pars);
			butFirstPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
			butFirstPage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CurrentPage=1;
					BuildPagerRecs();
					madapter.notifyDataSetChanged();
					enablePagerButtons();
					setPagerText();
				}
			});
			//Página anterior
			butPrevPage = new ImageButton(mctx);
			loPager.addView(butPrevPage,pars);
			butPrevPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
			butPrevPage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Previous is disabled on page 1 by enablePagerButtons, so the buttons cannot
					// take CurrentPage below 1.
					CurrentPage--;
					BuildPagerRecs();
					madapter.notifyDataSetChanged();
					enablePagerButtons();
					setPagerText();
				}
			});
			//texto de N registos de M
			txRecs = new TextView(mctx);
			txRecs.setGravity(Gravity.CENTER);
			loPager.addView(txRecs, new LayoutParams(0, LayoutParams.MATCH_PARENT,5.2F));
			txRecs.setText("Testes do Pager");


			//Página posterior
			butNextPage = new ImageButton(mctx);
			loPager.addView(butNextPage,pars);
			butNextPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
			butNextPage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CurrentPage++;
					BuildPagerRecs();
					madapter.notifyDataSetChanged();
					enablePagerButtons();
					setPagerText();
				}
			});
			//ultima página
			butLastPage = new ImageButton(mctx);
			loPager.addView(butLastPage,pars);
			butLastPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
			butLastPage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CurrentPage=TotalPages;
					BuildPagerRecs();
					madapter.notifyDataSetChanged();
					enablePagerButtons();
					setPagerText();
				}
			});


			BuildPagerRecs();
			enablePagerButtons();
			setPagerText();
		}
	}
	
	/**
	 * Page 1 disables first and previous, and the last page disables next and last; with a single
	 * page all four are disabled.
	 */
	private void enablePagerButtons(){

		if(CurrentPage == 1){ //desabilita
			butFirstPage.setEnabled(false);
			butPrevPage.setEnabled(false);
			butFirstPage.setImageBitmap(imgFirstPage_gr);
			butPrevPage.setImageBitmap(imgPrevPage_gr);
		}else{ //habilita
			butFirstPage.setEnabled(true);
			butPrevPage.setEnabled(true);
			butFirstPage.setImageBitmap(imgFirstPage);
			butPrevPage.setImageBitmap(imgPrevPage);
		}
		if(CurrentPage == TotalPages){ //desabilita
			butNextPage.setEnabled(false);
			butLastPage.setEnabled(false);
			butNextPage.setImageBitmap(imgNextPage_gr);
			butLastPage.setImageBitmap(imgLastPage_gr);
		}else{ //habilita
			butNextPage.setEnabled(true);
			butLastPage.setEnabled(true);
			butNextPage.setImageBitmap(imgNexPage);
			butLastPage.setImageBitmap(imgLastPage);
		}
	}
	
	private void setPages(){
		int pgnum=1;
		
		for(int i=0;i<mrecs.size();i++){
			mrecs.get(i).pageNumber=pgnum;
			// i + 1 makes the count 1-based, matching the load: with 3 per page, indexes 0 to 2
			// get page 1 and indexes 3 to 5 get page 2.
			if((i + 1)%recsperpage == 0 )
				pgnum++;
		}
		calcPages();
	}
	
	/**
	 * Zero pages show the no-records text instead of a page count.
	 */
	private void setPagerText(){
		StringBuilder sb = new StringBuilder();
		if(TotalPages != 0)
			sb.append("Página ").append(CurrentPage).append(" de ").append(TotalPages);
		else sb.append("Sem registos");
		txRecs.setText(sb.toString());
	}
	
	/**
	 * Rounds up: 25 records at 10 per page give 25/10 = 2, and since 20 is less than 25 the total
	 * becomes 3.
	 */
	private void calcPages(){
		TotalPages = mrecs.size()/recsperpage;
		
		if(TotalPages * recsperpage < mrecs.size())
			TotalPages++;
	}
	
	/**
	 * Builds a new list each time, holding only the records whose pageNumber equals CurrentPage;
	 * they are the same objects held in mrecs.
	 */
	private void BuildPagerRecs(){
		pagerrecs = new ArrayList<Record>(); 
		
		for(int i=0;i<mrecs.size();i++){
			if(mrecs.get(i).pageNumber == CurrentPage)
				pagerrecs.add(mrecs.get(i));
		}
	}
	
	/**
	 * Builds the view tree: the pager bar, then a horizontal scroll view holding the header row
	 * above the ListView, so header and rows scroll sideways together.
	 */
	private void Init(){
		this.setOrientation(LinearLayout.VERTICAL);
		
		//Adiciona o layout do pager
		loPager = new LinearLayout(mctx);
		loPager.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(loPager,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		//Adiciona o scrollpai...
		hs = new HorizontalScrollView(mctx);
		hs.setFillViewport(true);
		this.addView(hs,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//adiciona o linearparent
		loParent = new LinearLayout(mctx);
		loParent.setOrientation(LinearLayout.VERTICAL);
		hs.addView(loParent,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//adiciona o layout do cabeçalho.
		loCab = new LinearLayout(mctx);
		loCab.setOrientation(LinearLayout.HORIZONTAL);
		loParent.addView(loCab,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
		//adiciona o listview.
		lvw = new ListView(mctx);
		loParent.addView(lvw,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		
		// In the layout editor, two sample columns are added so the header has something to
		// preview.
		if(this.isInEditMode()){
			_addColumn(new ListViewColumn("1","Coluna Exemplo 1",200,0,0,"",0));
			_addColumn(new ListViewColumn("1","Coluna Exemplo 1",3000,0,0,"",0));
		}
		
		lvw.setOnItemClickListener(onItemClick);
		lvw.setOnItemLongClickListener(onItemLongClick);

		// pager is still false at construction, so BuildPagerRecs runs over the still-empty mrecs
		// and pagerrecs starts as an empty list.
		if(pager) pagerrecs=mrecs;
		else BuildPagerRecs();

	}

	//</editor-fold>

	//endregion Private
}
