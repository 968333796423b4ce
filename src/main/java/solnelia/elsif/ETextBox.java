/*
 * EditText that never stores null text and turns every apostrophe into a backtick, whether it is
 * typed, pasted or set in code.
 */
package solnelia.elsif;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class ETextBox extends EditText {

    public ETextBox (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    public ETextBox (Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public ETextBox (Context context) {
        super(context);
        Init();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // TextView's one-argument setText routes here, so setText(null) leaves an empty box.
        if(text == null) text = "";
        super.setText(text, type);
    }

    private void Init() {

        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if( getText().toString().contains("'") ) {
                    // This setText fires the watcher again, but the second pass finds no
                    // apostrophe and stops; the cursor is then moved to the end.
                    setText(getText().toString().replace("'", "`"));
                    setSelection(getText().toString().length());
                }

            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }
}
