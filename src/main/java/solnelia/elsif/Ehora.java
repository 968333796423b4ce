/*
 * A Button that shows a chosen hour and minute, or "Não Definida" when none is set, and edits that
 * time in a dialog with a 24-hour TimePicker. The time is held in m_hor and m_min, and both are -1
 * when unset. A click opens the dialog. Its OK and clear buttons change the fields, redraw the
 * text through FormataHora and pass the HH:mm string to the listener, while its cancel button
 * changes nothing. _setHoraHH_MM and _getHoraHH_MM move the value in and out as HH:mm text.
 */
package solnelia.elsif;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Ehora extends Button {
  private Context mctx;
  /**
   * Both fields are -1 when no time is set and are always reset together. The code treats a sum
   * below zero as the unset state.
   */
  private int m_hor = -1;
  private int m_min = -1;

  private onEhoraAlertListener onEhoraAlert = null;
  Ehora thisInstance;

  public static interface onEhoraAlertListener {
   void onEhoraAlert(String texto);
  } 

  public void setOnEhoraAlertListener(onEhoraAlertListener l) {
    onEhoraAlert = l;
  }

  public Ehora(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mctx = context;
    Init();
  }

  public Ehora(Context context, AttributeSet attrs) {
    super(context, attrs);
    mctx = context;
    Init();
  }

  public Ehora(Context context) {
    super(context);
    mctx = context;
    Init();
  }

  private void Init() {
    thisInstance = this;

    // In the layout editor the method returns early, so no click listener is attached and
    // FormataHora is not run.
    if (getRootView().isInEditMode())
      return;

    OnClickListener ocl = new OnClickListener() {
      public void onClick(View v) {
        setFocusable(true);
        requestFocusFromTouch();

        int ah = m_hor, am = m_min;
        // With no time set, the picker starts at the device's current time, for example 14:35.
        // Otherwise it starts at the stored time.
        if (ah + am < 0) {
          GregorianCalendar calendar = new GregorianCalendar(); 
          ah = calendar.get(Calendar.HOUR_OF_DAY);
          am = calendar.get(Calendar.MINUTE);
        }

        final Dialog dlg = new Dialog(mctx);
        dlg.setContentView(R.layout.ehoradlg);

        final TimePicker pick = (TimePicker) dlg.findViewById(R.id.ehora_TimePick);
        pick.setIs24HourView(true);
        pick.setCurrentHour(ah);
        pick.setCurrentMinute(am);

        Button butcan = (Button) dlg.findViewById(R.id.ehora_butCancelar);
        Button butlimpa = (Button) dlg.findViewById(R.id.ehora_butLimpar);
        Button butok = (Button) dlg.findViewById(R.id.ehora_butOK);

        butok.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            // Clearing focus makes the picker take in any value still being edited before the hour
            // and minute are read.
            pick.clearFocus();
            m_hor = pick.getCurrentHour();
            m_min = pick.getCurrentMinute();

            FormataHora();

            // The listener receives the HH:mm string, which is "" after the clear button has reset
            // the fields.
            if (thisInstance.onEhoraAlert != null)
              thisInstance.onEhoraAlert.onEhoraAlert(_getHoraHH_MM());

            dlg.dismiss();
          }
        });

        butlimpa.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            m_hor = -1;
            m_min = -1;

            FormataHora();

            if (thisInstance.onEhoraAlert != null)
              thisInstance.onEhoraAlert.onEhoraAlert(_getHoraHH_MM());

            dlg.dismiss();
          }
        });

        butcan.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            dlg.dismiss();
          }
        });

        dlg.show();
      }
    };

    setOnClickListener(ocl);

    // Sets the initial caption so the button shows the stored time or the unset text before any
    // click.
    FormataHora();

  }

  /**
   * The non-lenient parse rejects text that does not fit HH:mm. The digits are then taken from
   * fixed positions 0-1 and 3-4, so "08:30" gives 8 and 30. Any exception leaves the time unset.
   */
  public void _setHoraHH_MM(String texto) {
    String Formato = "HH:mm";
    SimpleDateFormat fdata=new SimpleDateFormat(Formato);
    fdata.setLenient(false);
    try {
      fdata.parse(texto);
      m_hor = Integer.parseInt(texto.substring(0, 2));
      m_min = Integer.parseInt(texto.substring(3, 5));
    } catch (Exception e) {
      m_hor = -1;
      m_min = -1;
    }

    FormataHora();
  }

  public String _getHoraHH_MM() {
    String Formato = "HH:mm";
    // When a time is set, it is formatted on a cleared calendar, so only hour and minute matter: 7
    // and 5 give "07:05". When unset, the result is "".
    if ((m_hor + m_min >= 0)) {
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.clear();
      calendar.set(Calendar.HOUR_OF_DAY, m_hor);
      calendar.set(Calendar.MINUTE, m_min);
      SimpleDateFormat df = new SimpleDateFormat(Formato);

      return df.format(calendar.getTime());
    }
    return "";
  }

  private void FormataHora() {
    if ((m_hor + m_min >= 0)) {
      // The caption uses the locale's short time style, so 14:05 may show as "14:05" or "2:05 PM"
      // even though the picker is 24-hour.
      DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT);
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.clear();
      calendar.set(Calendar.HOUR_OF_DAY, m_hor);
      calendar.set(Calendar.MINUTE, m_min);
      f.setCalendar(calendar);
      setText(f.format(calendar.getTime()));
    } else
      setText("Não Definida");
  }

}
