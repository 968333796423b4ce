/*
 * A numeric text field that keeps its number in m_value and shows it with the default locale's
 * grouping and m_numdec decimals. While the field has focus it shows a plain editable form. When
 * focus leaves, CheckInput parses and rounds the text, and FormatValue rewrites it and notifies
 * the change listener. getValor and setValor read and write the same m_value, and they parse or
 * redisplay the text when the field has focus. With edit-on-alert set, a touch opens a dialog
 * holding a second Valor, and its OK button copies that value back and fires both listeners.
 */
package solnelia.elsif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressWarnings("unused")
public class Valor extends EditText {
	//TYPE_CLASS_NUMBER|TYPE_NUMBER_FLAG_SIGNED|TYPE_NUMBER_FLAG_DECIMAL = 12290
	private double m_value = 0;
	/**
	 * Used both as the digit count in the display format and as the scale for rounding in
	 * CheckInput, so changing it through setNumDec immediately reformats the text.
	 */
	private int m_numdec = 4;
	/**
	 * Both separators are filled in Init from the default locale and are used to turn displayed
	 * text into the '.'-decimal form that Double.valueOf accepts.
	 */
	private String m_decsep = "";
	private String m_thousep = "";
	private onValorChangedListener onValorChange=null;
	private onValorAlertListener onValorAlert=null;
	private Valor thisInstance;
	/**
	 * Set only while the dialog's OK handler runs, so that FormatValue skips its listener call and
	 * getValor does not re-parse this field's text during the callbacks.
	 */
	private boolean m_onRetAlert;
	private boolean m_editonalert;
	private boolean m_AlertValue;
	/**
	 * Non-null while a dialog is being built or shown, which stops a second touch from opening
	 * another one; OK, Cancel and dismiss all clear it.
	 */
	private AlertDialog.Builder alertbuilder;
	/**
	 * Re-entrancy guard: FormatValue can call a listener that calls getValor again, and that inner
	 * call returns the stored value instead of parsing again.
	 */
	private boolean mOnGetValor = false;

	public static int ValorInputType = InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL;
	
	public interface onValorChangedListener{
		public void onValorChanged(View v);
	}
	
	public interface onValorAlertListener{
		public void onValorAlert(double value);
	}

	public Valor(Context context) {
		super(context);
		
		Init();
	}
	
	public Valor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Init();
	}
	
	public Valor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Init();
	}
	
	public void setOnValorChangedListener(onValorChangedListener onValorChange){
		this.onValorChange=onValorChange;
	}
	
	public void setOnValorAlertListener(onValorAlertListener onValorAlert){
		this.onValorAlert=onValorAlert;
	}

	
	private void Init(){
		setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		DecimalFormatSymbols currentLocale = new DecimalFormatSymbols(Locale.getDefault());
		m_thousep = String.valueOf(currentLocale.getGroupingSeparator());
		m_decsep = String.valueOf(currentLocale.getDecimalSeparator());
		
		setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				String m_value=getEditableText().toString();
				// Text holding both separators is in display form, so the long click switches it
				// to edit form and consumes the event; any other text keeps the default long-click
				// behaviour.
				if (m_value.contains(m_thousep) && m_value.contains(m_decsep))
				{
					PreparaTextoInput();
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					if (m_editonalert)
					{
						setText(getFormatedString());
					}
					else
					{
						PreparaTextoInput();
						selectAll();
					}
				}
				else
				{
					// If parsing or formatting throws, setValor rewrites the text from the last
					// stored value, which discards the unparsable input.
					try{
						CheckInput();
						FormatValue();
					}catch(Exception e){
						
						setValor(m_value);
					}
				}
			}
		});
		// No listener can be set yet inside a constructor, so this only writes the formatted zero.
		FormatValue();
		thisInstance=this;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// With TYPE_NULL the field takes no keyboard input; onTouchEvent restores the numeric type
		// once the view is enabled again.
		if (!enabled)
		{
			SetInputTypeToNull();
		}
		super.setEnabled(enabled);
	}
	
	public void SetInputTypeToNull()
	{
		setInputType(InputType.TYPE_NULL);
	}
	
	public void ResetInputType()
	{
		if (!this.isEnabled()) return;
		
		setInputType(ValorInputType);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_editonalert)
		{
			if (alertbuilder==null)
			{
				alertbuilder=new AlertDialog.Builder(this.getContext());
				
				// The dialog's field has edit-on-alert off, so it edits inline, and it starts from
				// this field's current value and decimal count.
				final Valor val=new Valor(this.getContext());
				val.setNumDec(m_numdec);
				
				alertbuilder.setView(val);
				
				val.ResetInputType();
				val.setValor(thisInstance.m_value);
				val.setAlertValue(true);
				
				alertbuilder.setMessage("Introduza o Valor:");
					
				alertbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is raised before the value is read back so that listeners
						// calling getValor on this field do not re-parse its text.
						m_onRetAlert=true;
						thisInstance.m_value=val.getValor();
						thisInstance.setText(thisInstance.getFormatedString());
						if (thisInstance.onValorChange!=null)
						{
							thisInstance.onValorChange.onValorChanged(thisInstance);
						}
						if (thisInstance.onValorAlert!=null)
						{
							thisInstance.onValorAlert.onValorAlert(val.getValor());
						}
						m_onRetAlert=false;
						alertbuilder = null;
					}
				});

				alertbuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertbuilder = null;
					}
				});

				AlertDialog dialog=alertbuilder.create();
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface d) {
						alertbuilder = null;
					}
				});
				
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager mgr = (InputMethodManager)val.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					    mgr.showSoftInput(val, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				dialog.show();
			}
		}
		// Restores the numeric input type after SetInputTypeToNull; ResetInputType does nothing
		// while the view is disabled.
		if (getInputType()==InputType.TYPE_NULL)
		{
			ResetInputType();
		} 
		return super.onTouchEvent(event);
	}
	
	private void CheckInput()
	{
		String m_value=getEditableText().toString().trim();
		double newValue=0;
		if (!m_value.equals("")){
			try{
				m_value=m_value.replace(m_thousep, "");
				m_value=m_value.replace(m_decsep, ".");
				
				// Appending "1" after a trailing 5 in a too-long fraction makes the half-even
				// rounding below go up: with 2 decimals "0.125" becomes "0.1251" and rounds to
				// 0.13 instead of 0.12.
				if (m_value.contains(".") && m_value.length() > 1){
					String decstr=m_value.substring(m_value.indexOf(".")+1);
					if (decstr.length()>m_numdec){
						if (m_value.substring(m_value.length() - 1, m_value.length()).equals("5")){
							m_value=m_value + "1";
						}
					}
				}
				newValue = Double.valueOf(m_value);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Empty or unparsable text leaves newValue at 0, so the stored value becomes 0; rounding
		// uses the exact binary value of the double.
		BigDecimal bd=new BigDecimal(newValue);
		bd = bd.setScale(m_numdec, RoundingMode.HALF_EVEN);
		newValue=bd.doubleValue();

		this.m_value = newValue;
	}
	
	private void PreparaTextoInput()
	{
		// A zero value shows as an empty box so typing starts clean.
		if(m_value==0){
			setText("");
		}
		else
		{
			String m_value=getEditableText().toString();
			m_value=m_value.replace(m_thousep, "");
			// When the grouping separator is '.', the decimal separator is left as it is:
			// "1.234,50" becomes "1234,50", while "1,234.50" becomes "1234.50".
			if (!m_thousep.equals("."))
				m_value=m_value.replace(m_decsep, ".");
			setText(m_value);
		}
	}
	
	private String getFormatedString(){
		// Formats with the default locale, so 1234.5 with 2 decimals gives "1,234.50" where the
		// locale groups with commas.
		return String.format("%,." + m_numdec + "f", m_value);
	}
	
	private void FormatValue(){
		try{
			setText(getFormatedString());
		}catch(Exception e){
			e.printStackTrace();
		}
		if (!m_onRetAlert && onValorChange!=null)
		{
			onValorChange.onValorChanged(this);
		}
	}
	
	public void setEditOnAlert(boolean value)
	{
		m_editonalert=value;
	}
	
	public boolean getEditOnAlert() 
	{
		return m_editonalert;
	}
	
	public void setAlertValue(boolean value)
	{
		m_AlertValue=value;
	}

	public boolean getAlertValue()
	{
		return m_AlertValue;
	}


	public int getNumDec(){
		return m_numdec;
	}
	
	public void setNumDec(int value)
	{
		m_numdec = value;
		FormatValue();
	}
	
	public double getValor()
	{
		if(mOnGetValor)
			return m_value;
		mOnGetValor = true;
		// Only a focused field can hold uncommitted typed text, so only then is the text parsed
		// and reformatted before returning.
		if (hasFocus() && !m_onRetAlert) 
		{
			CheckInput();
			FormatValue();
		}
		mOnGetValor = false;
		return m_value;
	}

	public void setValor(double value)
	{
		m_value = value;
		FormatValue();
		// FormatValue has just written display form, so a focused field is switched back to edit
		// form.
		if (hasFocus()) 
		{
			PreparaTextoInput();
		}
	}
}
