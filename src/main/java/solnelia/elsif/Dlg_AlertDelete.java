/*
 * Modal confirmation dialog for marking a document as cancelled. The constructor builds it and
 * shows it. It fills a fixed Portuguese message from the type, number, year and entity arguments,
 * shows the warnings only when they have content, and collects an optional reason. Ok reports true
 * with the typed reason, but first asks for confirmation when the reason is blank and eliminaMesmo
 * is false. Cancelar reports false with an empty reason. Both buttons dismiss the dialog. Register
 * the listener right after construction, since show() has already run by then.
 */
package solnelia.elsif;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class Dlg_AlertDelete extends Dialog {


    /**
     * Callback that receives the outcome: eliminar is true from Ok and false from Cancelar, passed
     * with the constructor's type, number and year and the reason text.
     */
    public interface onDeleteAlertListener {
        void onDeleteAlert(boolean eliminar, String tipodoc, String numero, String ano, String txtMotivo);
    }
    private Context mctx;
    private String mTipo;
    private String mNumero;
    private String mAno;
    /**
     * When true, the reason box is disabled and Ok skips the blank-reason question.
     */
    private boolean mEliminaMesmo;
    private onDeleteAlertListener onDeleteAlert;

    /**
     * Writes through thisInstance, which the constructor sets to this; while no listener is set,
     * results are simply not reported.
     */
    public void setOnDeleteAlertListener(onDeleteAlertListener onDeleteAlert) {
        thisInstance.onDeleteAlert = onDeleteAlert;
    }

    private Dlg_AlertDelete thisInstance;

    public Dlg_AlertDelete(Context context, String tipodoc, String numero, String ano, String entidade, String avisos, boolean eliminaMesmo) {
        super(context);
        mctx = context;
        thisInstance = this;

        mTipo = tipodoc;
        mNumero = numero;
        mAno = ano;
        mEliminaMesmo = eliminaMesmo;

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dg = View.inflate(this.mctx, R.layout.dlg_alertdelete, null);

        setContentView(dg, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // These lookups find the views only because setContentView ran first.
        tvDoc = (TextView)findViewById(R.id.dlgalertdelete_tvDoc);
        tvAvisos = (TextView)findViewById(R.id.dlgalertdelete_tvAvisos);
        txtAvisos = (ETextBox)findViewById(R.id.dlgalertdelete_txtAvisos);
        txtMotivoDel = (ETextBox)findViewById(R.id.dlgalertdelete_txtMotivoDel);
        butCancelar =(EButton)findViewById(R.id.dlgalertdelete_butCancelar);
        butOk = (EButton)findViewById(R.id.dlgalertdelete_butOk);

        // Keeps both buttons' compound images at their own size instead of rescaling them on
        // layout.
        butCancelar._setAutoResizeImgs(false);
        butOk._setAutoResizeImgs(false);

        txtMotivoDel.setText("");

        tvDoc.setText(("O documento " + mTipo + " com o número " + mNumero + " de " + mAno + " para " + entidade + " será marcado como anulado."));

        // avisos must not be null; if its trimmed text has one character or fewer, both warning
        // views are hidden.
        if(avisos.trim().length() > 1) {
            txtAvisos.setVisibility(View.VISIBLE);
            tvAvisos.setVisibility(View.VISIBLE);
            txtAvisos.setText(avisos);
        } else {
            txtAvisos.setVisibility(View.GONE);
            tvAvisos.setVisibility(View.GONE);
        }
        txtMotivoDel.setEnabled(!mEliminaMesmo);

        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The question is asked only when the reason is blank after trimming and the
                // reason box is enabled.
                if(   (txtMotivoDel.getText().toString().trim().length() == 0) && (!mEliminaMesmo)  ) {
                    Alert alert = new Alert(mctx);
                    alert.Show2ButtonAlert("Atenção", "Não indicou o motivo da eliminação\r\nPretende continuar?", "Cancelar", "Ok");
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context c, int which, String title, String msg, String btn) {
                            // which 1 keeps this dialog open and returns focus to the reason box;
                            // which 2 confirms with the blank reason and closes.
                            if (which == 1) {
                                txtMotivoDel.requestFocus();
                            } else if (which == 2) {
                                if (thisInstance.onDeleteAlert != null) {
                                    thisInstance.onDeleteAlert.onDeleteAlert(true, mTipo, mNumero, mAno, txtMotivoDel.getText().toString());
                                }
                                Dlg_AlertDelete.this.dismiss();
                            }
                        }
                    });
                } else {
                    if (thisInstance.onDeleteAlert != null) {
                        thisInstance.onDeleteAlert.onDeleteAlert(true, mTipo, mNumero, mAno, txtMotivoDel.getText().toString());
                    }
                    Dlg_AlertDelete.this.dismiss();
                }

            }
        });

        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(thisInstance.onDeleteAlert != null) {
                    thisInstance.onDeleteAlert.onDeleteAlert(false, mTipo, mNumero, mAno, "");
                }
                Dlg_AlertDelete.this.dismiss();
            }
        });

        // Back key and outside touches cannot close it, so the user leaves through Ok or Cancelar,
        // each of which notifies the listener first.
        setCancelable(false);
        show();
    }

    private TextView tvDoc;
    private TextView tvAvisos;
    private ETextBox txtAvisos;
    private ETextBox txtMotivoDel;
    private EButton butCancelar;
    private EButton butOk;
}
