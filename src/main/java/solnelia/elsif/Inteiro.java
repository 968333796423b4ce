/*
 * EditText for whole numbers, whose value is held in m_value and clamped to [m_minimo, m_maximo].
 * On gaining focus it shows the raw number, or blank for zero, for editing. On losing focus the
 * text is parsed, clamped and redisplayed with grouping separators, and the listener is notified.
 * getValor re-parses while focused, so callers get what was typed. setEnabled(false) drops the
 * input type, and ResetInputType restores it only while the view is enabled.
 */
package solnelia.elsif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

@SuppressLint("AppCompatCustomView")
public class Inteiro extends EditText
{
	
	/**
	 * Used by ResetInputType; it matches the type set in Init.
	 */
	public static int InteiroInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
	private int m_value = 0;
	private int m_minimo = Integer.MIN_VALUE;
	private int m_maximo = Integer.MAX_VALUE;
	private Context m_ctx;
	
	/**
	 * Fired from FormatValue, so it runs on every format (setValor, focus loss, getValor while
	 * focused), not only on real changes. Init formats before any listener can be attached.
	 */
	private onInteiroChangedListener onInteiroChange=null;
	
	
	public void setOnInteiroChangedListener(onInteiroChangedListener li)
	{
		onInteiroChange=li;
	}
	
    public interface onInteiroChangedListener
    {
        public void onInteiroChanged(View v);
    }
	
	public Inteiro (Context ctx, AttributeSet attrs, int defStyle) 
	{
		super(ctx, attrs, defStyle);	
		m_ctx = ctx;
		Init();	
	}
	
	public Inteiro(Context ctx, AttributeSet attrs) 
	{
		super(ctx, attrs);		
		m_ctx = ctx;
		Init();
	}

	public Inteiro(Context ctx) 
	{
		super(ctx);
		m_ctx = ctx;
		Init();
	}

	private void Init()
	{
		this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
		
		this.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{	        
            @Override
            public void onFocusChange(View v, boolean hasFocus) 
            {
            	if(hasFocus)
            	{
                    // Zero is shown as an empty field so the user can type without deleting a
                    // leading 0.
                    if (m_value==0)
                    	setText("");
                    else
                    	setText(String.valueOf(m_value));
            	}
            	else
				{
				    try
				    {
				        CheckInput();
				        FormatValue();
                    }
                    catch(Exception e)
                    {
	                    // If parsing or formatting throws, the previous m_value is redisplayed
	                    // through setValor.
	                    setValor(m_value);
                    }
				}
			}
		});

        FormatValue();
	}
	
	private void CheckInput()
	{
	    String aux;
        Editable strv =getEditableText();
        aux = strv.toString();
        // Empty text counts as 0 and is then clamped like any other value.
        if (aux.equals(""))
        	aux="0";
        int Valor;
        try
        {
	        // Integer.valueOf rejects grouping separators and out-of-range numbers, so either case
	        // becomes 0 with a toast. Focus gain replaces the formatted text with plain digits
	        // first.
	        Valor = Integer.valueOf(aux);
        }
        catch (Exception e)
        {
        	Toast.makeText(m_ctx, "Valor não reconhecido (" + aux, Toast.LENGTH_SHORT).show();
        	Valor = 0;
        }
		m_value=CheckMinimoMaximo(Valor);
	}


	/**
	 * Applies each bound with its own toast; for example, a maximum of 100 with input 150 gives
	 * 100. If m_minimo exceeds m_maximo both checks fire and the minimum wins.
	 */
	private int CheckMinimoMaximo(int Valor)
	{
		if (Valor > m_maximo)
		{
			Toast.makeText(m_ctx, "O valor máximo é " + String.valueOf(m_maximo) + "!", Toast.LENGTH_SHORT).show();								
			Valor=m_maximo;
		}
		if (Valor < m_minimo)
		{
			Toast.makeText(m_ctx, "O valor mínimo é " + String.valueOf(m_minimo) + "!", Toast.LENGTH_SHORT).show();
			Valor=m_minimo;
		}
		return Valor;
	}

	
	private void FormatValue()
	{			
        // %,d groups digits in the default locale, for example 1234567 becomes "1,234,567" in an
        // English locale.
        setText(String.format("%,d",m_value));
        if(onInteiroChange != null)
        	onInteiroChange.onInteiroChanged(this);		
	}

	/**
	 * While focused, m_value can lag behind the text, so it is parsed first; this also rewrites
	 * the field and fires the listener.
	 */
	public int getValor()
	{
		if (hasFocus())
		{
			CheckInput();
			FormatValue();
			setText(String.valueOf(m_value));
		}
		return m_value;
	}	
	
	public void setValor(int aValor)
	{
		m_value=CheckMinimoMaximo(aValor);
		FormatValue();
	}	

	public int getMinimo()
	{
		return m_minimo;
	}

	/**
	 * Only stores the bound; m_value is not re-clamped until the next parse or setValor, and the
	 * same applies to setMaximo.
	 */
	public boolean setMinimo(int minimo)
	{
		try
		{
			m_minimo=minimo;
			return true;
		}
		catch (Exception e)
		{
			Toast.makeText(m_ctx, "O valor mínimo é -2147483648", Toast.LENGTH_SHORT).show();			
			return false;
		}
	}

	public int getMaximo()
	{
		return m_maximo;
	}	
	
	public boolean setMaximo(int maximo)
	{
		try
		{
			m_maximo=maximo;
			return true;
		}
		catch (Exception e)
		{
			Toast.makeText(m_ctx, "O valor máximo é 2147483647", Toast.LENGTH_SHORT).show();			
			return false;
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{		
		// Disabling also sets TYPE_NULL so no keyboard appears; re-enabling does not restore it,
		// but ResetInputType does once the view is enabled.
		if (!enabled)
			SetInputTypeToNull();
		super.setEnabled(enabled);
	}
	
	public void SetInputTypeToNull()
	{
		this.setInputType(InputType.TYPE_NULL);		
	}
	
	public void ResetInputType()
	{
		if (!this.isEnabled())
			return;		
		this.setInputType(InteiroInputType);
	}	
}
