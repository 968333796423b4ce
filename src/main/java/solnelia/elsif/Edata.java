/*
 * Button that holds one date as year, zero-based month and day, with all three at zero meaning
 * unset. It shows the date in a pattern derived from the device's short date style, or shows "Não
 * Definida". A click opens a DatePickerDialog that starts at the held date or at today. The
 * picker's set, Limpar and Cancelar buttons update, clear or keep the fields. setDataAMD and
 * SetDataNow load a yyyy-MM-dd string, getDataAMD returns one, and every change refreshes the text
 * through FormataData.
 */
package solnelia.elsif;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Edata extends Button {

    private Context mctx;
    private int m_ano = 0;
    private int m_mes = 0;
    private int m_dia = 0;
    private String m_format = "";

    public Edata(Context context) {
        super(context);
        mctx = context;
        Init();
    }
    public Edata(Context context, AttributeSet attrs) {
        super(context, attrs);
        mctx = context;
        Init();
    }
    public Edata(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mctx = context;
        Init();
    }

    private void Init() {

        // In a layout editor preview, the pattern and the click handler are skipped.
        if (this.getRootView().isInEditMode()) return;  // Design mode

        // Determinar o formato da data no pais em que estamos, pela data de referência 31/12/1989 (31-12-89) ou (89-12-31)
            java.util.GregorianCalendar refData = new java.util.GregorianCalendar(1989, 11, 31);
            // Criar um formatador de datas
            DateFormat dfRefF = DateFormat.getDateInstance(DateFormat.SHORT);
        // Formatar a data de referência
            String refDataf = dfRefF.format(refData.getTime());
        // Alterar todos os valores conhecidos dentro da refDataf para formatos de string de data conhecidos de dateFormat
            m_format = refDataf.replace("31", "dd");
            m_format = m_format.replace("12", "MM");
            m_format = m_format.replace("1989", "yyyy");
            // The two-digit year also maps to yyyy, so dates show a four-digit year even where the
            // short style uses two.
            m_format = m_format.replace("89", "yyyy");

        //
        // Evento Click
        //
        this.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Working copies, so showing today in the picker leaves the held fields at zero
                // until a date is actually set.
                int mDataIniAno = m_ano;
                int mDataIniMes = m_mes;
                int mDataIniDia = m_dia;
                // Definir a data default
                if(mDataIniAno + mDataIniMes + mDataIniDia == 0) {
                    java.util.GregorianCalendar dtNowCal = new java.util.GregorianCalendar();
                    mDataIniAno = dtNowCal.get(Calendar.YEAR);
                    mDataIniMes = dtNowCal.get(Calendar.MONTH);
                    mDataIniDia = dtNowCal.get(Calendar.DATE);
                    FormataData();
                }
        //
        // Atribuir evento à DatePicker e a janela
        //
                DatePickerDialog datePicker = new DatePickerDialog( mctx, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int ano, int mes, int dia) {
                        // The picker's month is zero-based like m_mes, so it is stored unchanged.
                        m_ano = ano;
                        m_mes = mes;
                        m_dia = dia;
                        FormataData();

                    }
                }, mDataIniAno, mDataIniMes, mDataIniDia);

                // Closes without touching the fields.
                datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Limpar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing all three sets the text to "Não Definida" and makes getDataAMD
                        // return an empty string.
                        m_ano = 0;
                        m_mes = 0;
                        m_dia = 0;
                        FormataData();
                    }
                });

                datePicker.show();

            }
        });

        // The fields start at zero, so the first text is "Não Definida".
        FormataData();

    }

    /**
     * Any failure while building or applying the derived pattern puts the exception text on the
     * button instead of a date.
     */
    private void FormataData() {
        if (m_ano + m_mes + m_dia == 0) {
            this.setText("Não Definida");
            return;
        }
        try {
            java.util.GregorianCalendar dt_ = new java.util.GregorianCalendar( m_ano, m_mes, m_dia);
            SimpleDateFormat formatar = new SimpleDateFormat(m_format);
            String DataEXTenso = formatar.format(dt_.getTime());
            this.setText(DataEXTenso);
        } catch (Exception ex ) {
            this.setText(ex.toString());
        }
    }

    /**
     * Returns "" when unset; a month held as 2 comes out as 03 because the format counts months
     * from one.
     */
    public String getDataAMD() {
        if (m_ano + m_dia + m_mes == 0) { return "";}
        try {
            java.util.GregorianCalendar dt = new java.util.GregorianCalendar( m_ano, m_mes, m_dia);
            return (String) android.text.format.DateFormat.format("yyyy-MM-dd", dt);
        } catch (Exception ex ) { return ex.toString(); }
    }

    public void SetDataNow() {
        java.util.GregorianCalendar dtnow = new java.util.GregorianCalendar();
        String Ano = String.valueOf(dtnow.get(Calendar.YEAR));
        // Calendar months start at 0, so 1 is added and both parts are zero-padded (index 2
        // becomes "03"); setDataAMD subtracts the 1 again.
        String Mes = String.valueOf(dtnow.get(Calendar.MONTH) + 1);
        String Dia = String.valueOf(dtnow.get(Calendar.DATE));
        if(Mes.length() < 2) Mes = "0" + Mes;
        if(Dia.length() < 2) Dia = "0" + Dia;
        String d = Ano + "-" + Mes + "-" + Dia;
        setDataAMD(d);

    }

    /**
     * Non-lenient parsing rejects out-of-range parts such as month 13; rejected or null input
     * clears the date.
     */
    public void setDataAMD(String data) {

        try {
            SimpleDateFormat formatar = new SimpleDateFormat("yyyy-MM-dd");
            formatar.setLenient(false);
            formatar.parse(data);
        } catch (Exception ex1) {
            m_ano = 0;
            m_mes = 0;
            m_dia = 0;
            FormataData();
            return;
        }

        try {
            // Fields are read at fixed offsets 0-3, 5-6 and 8-9, with the month lowered by one; a
            // string too short for these offsets clears the date.
            String ano = data.substring(0, 4);
            String mes = data.substring(5,7);
            String dia = data.substring(8,10);

            m_ano = java.lang.Integer.parseInt(ano);
            m_mes = java.lang.Integer.parseInt(mes) - 1;
            m_dia = java.lang.Integer.parseInt(dia);
        } catch (Exception ex2) {
            m_ano = 0;
            m_mes = 0;
            m_dia = 0;
        }

        FormataData();

    }


}
