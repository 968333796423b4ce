/*
 * Describes one column of a list grid: the data field it shows, its caption, width, alignment,
 * value format, decimal places, padding and visibility. The constructors differ only in which
 * optional settings they accept. Each derives fieldGravity from fieldAlign once, so changing
 * fieldAlign later leaves fieldGravity as it was. Alignment and format codes are the int constants
 * at the bottom.
 */
package solnelia.elsif;

import android.view.Gravity;

public class ListViewColumn 
{
	/**
	 * Keeps every field default, including fieldGravity -1, since no gravity is derived here.
	 */
	public ListViewColumn()
	{
		
	}
	public ListViewColumn(String FieldName, String FieldCaption, int FieldWidth, int FieldAlign, int FieldFormat, String FieldLista, int _NumDec)
	{
		fieldName=FieldName;
		fieldCaption=FieldCaption;
		fieldWidth=FieldWidth;
		fieldAlign=FieldAlign;
		fieldLista=FieldLista;
		fieldFormat=FieldFormat;		
		fieldNumDec = _NumDec;
		// Align_Left maps to LEFT|CENTER_VERTICAL, Align_Right to RIGHT|CENTER_VERTICAL,
		// Align_Center to CENTER and any other code to CENTER_VERTICAL alone. For example,
		// FieldAlign 1 yields right-aligned, vertically centred text.
		fieldGravity = fieldAlign == Align_Left ? Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Right ? Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Center ? Gravity.CENTER:Gravity.CENTER_VERTICAL));
	}

	/**
	 * Adds left padding and sets right padding to 0 explicitly.
	 */
	public ListViewColumn(String FieldName, String FieldCaption, int FieldWidth, int FieldAlign, int FieldFormat, String FieldLista, int _NumDec, int _paddingLeft)
	{
		fieldName=FieldName;
		fieldCaption=FieldCaption;
		fieldWidth=FieldWidth;
		fieldAlign=FieldAlign;
		fieldLista=FieldLista;
		fieldFormat=FieldFormat;		
		fieldNumDec = _NumDec;
		fieldGravity = fieldAlign == Align_Left ? Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Right ? Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Center ? Gravity.CENTER:Gravity.CENTER_VERTICAL));
		paddingLeft = _paddingLeft;
		paddingRight = 0;
	}

	public ListViewColumn(String FieldName, String FieldCaption, int FieldWidth, int FieldAlign, int FieldFormat, String FieldLista, int _NumDec, int _paddingLeft, int _paddingRight)
	{
		fieldName=FieldName;
		fieldCaption=FieldCaption;
		fieldWidth=FieldWidth;
		fieldAlign=FieldAlign;
		fieldLista=FieldLista;
		fieldFormat=FieldFormat;		
		fieldNumDec = _NumDec;
		fieldGravity = fieldAlign == Align_Left ? Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Right ? Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Center ? Gravity.CENTER:Gravity.CENTER_VERTICAL));
		paddingLeft = _paddingLeft;
		paddingRight = _paddingRight;
	}	
	
	/**
	 * Marks the column hidden; padding stays at 0 and fillToEnd stays false.
	 */
	public ListViewColumn(String FieldName, String FieldCaption, int FieldWidth, int FieldAlign, int FieldFormat, String FieldLista, int _NumDec, boolean hidden)
	{
		fieldName=FieldName;
		fieldCaption=FieldCaption;
		fieldWidth=FieldWidth;
		fieldAlign=FieldAlign;
		fieldLista=FieldLista;
		fieldFormat=FieldFormat;		
		fieldNumDec = _NumDec;
		fieldGravity = fieldAlign == Align_Left ? Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Right ? Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Center ? Gravity.CENTER:Gravity.CENTER_VERTICAL));
		hiddenColumn = hidden;
		
	}

	/**
	 * The only constructor that sets fillToEnd; padding stays at 0.
	 */
	public ListViewColumn(String FieldName, String FieldCaption, int FieldWidth, int FieldAlign, int FieldFormat, String FieldLista, int _NumDec, boolean hidden, boolean _fillEndOfLine)
	{		
		fieldName=FieldName;
		fieldCaption=FieldCaption;
		fieldWidth=FieldWidth;
		fieldAlign=FieldAlign;
		fieldLista=FieldLista;
		fieldFormat=FieldFormat;
		fieldNumDec = _NumDec;
		fillToEnd = _fillEndOfLine;
		fieldGravity = fieldAlign == Align_Left ? Gravity.LEFT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Right ? Gravity.RIGHT|Gravity.CENTER_VERTICAL:(fieldAlign == Align_Center ? Gravity.CENTER:Gravity.CENTER_VERTICAL));
		hiddenColumn = hidden;
		
	}
	
	public String fieldName="";
	public String fieldCaption="";
	public int fieldWidth=0;
	public int fieldAlign=Align_Left;
	public int fieldFormat=Format_String;
	public String fieldLista="";
	/**
	 * The value -1 means no gravity was derived, which only the no-argument constructor leaves in
	 * place.
	 */
	public int fieldGravity=-1;
	/**
	 * The default of 4 decimal places survives only the no-argument constructor; every other one
	 * overwrites it.
	 */
	public int fieldNumDec=4;
	public boolean hiddenColumn = false;
	public int paddingLeft=0, paddingRight=0;
	public boolean fillToEnd = false;
	/**
	 * No constructor sets fieldWeigth or columnBut, so they start at 0 and null.
	 */
	public float fieldWeigth = 0;
	public EButton columnBut;
	/**
	 * Align_* codes go into fieldAlign and Format_* codes into fieldFormat; both sets start at 0,
	 * so Align_Left and Format_String are the defaults.
	 */
	public final static int Align_Left=0,Align_Right=1,Align_Center=2,Format_String=0,Format_Date=1,Format_Double=2,Format_Lista=3,Format_Integer=4,Format_Long=5;	
	
}
