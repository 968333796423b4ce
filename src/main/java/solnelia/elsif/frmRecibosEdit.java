/*
 * Shows one document attributed to a receipt and lets the user change the amount attributed to it.
 * The caller passes the document under "item" plus the client code and description. The screen
 * fills read-only labels from these and preloads the editable value, which a saved instance state
 * overrides after recreation. Pressing the change button validates the amount and returns the
 * updated document under "docret" with RESULT_OK.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmRecibosEdit extends Activity {
  
  /**
   * Document received from the caller; it is edited in place and sent back as the result.
   */
  private DocAtribRecibos m_documento;
  private String m_clicod="";
  private String m_clidesc="";
  private Context mctx;
  private Valor evalValor;
  private ImageButton butAlterar;
  private boolean bigscr;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bigscr=Funcoes.IsBigDisplay(this);
    if (bigscr){
      setContentView(R.layout.frmrecibosedit_tab);
    }else{
      setContentView(R.layout.frmrecibosedit);
    }
    setTitle("Alteração de Valor de Atribuição");

    mctx=this;
    
    // Any failure reading the extras shows its message in a toast and marks the screen finished
    // with RESULT_CANCELED.
    try {
      Bundle extr = getIntent().getExtras();
      m_documento = (DocAtribRecibos) extr.getSerializable("item");
      m_clicod=extr.getString("clicod");
      m_clidesc=extr.getString("clidesc");
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(mctx , e.getMessage(), Toast.LENGTH_SHORT).show();
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    final TextView lblCliente = (TextView) 
      findViewById(R.id.lblRecEditCliente);
    final TextView lblTipo = (TextView) 
      findViewById(R.id.lblRecEditTipo);
    final TextView lblNumero = (TextView) 
      findViewById(R.id.lblRecEditNumero);
    final TextView lblData = (TextView) 
      findViewById(R.id.lblRecEditData);
    final TextView lblTotalDoc = (TextView) 
      findViewById(R.id.lblRecEditTotalDoc);
    final TextView lblSaldo = (TextView) 
      findViewById(R.id.lblRecEditSaldo);
    
    evalValor=(Valor)findViewById(R.id.evalRecEditValor);
    // The editor, the total label and the balance label all use the same configured number of
    // decimals, so entered and displayed amounts share one precision.
    evalValor.setNumDec(MainMod.Config_DecimaisGeral);
    
    butAlterar = (ImageButton) findViewById(R.id.butRecEditAlterar);
    
    lblCliente.setText(m_clicod + " - " + m_clidesc);
    lblTipo.setText(m_documento.Tipo);
    lblNumero.setText(m_documento.Numero);
    lblData.setText(m_documento.DtEmi);
    lblTotalDoc.setText(Funcoes.FDNum(
        m_documento.TotDoc, MainMod.Config_DecimaisGeral));
    lblSaldo.setText(Funcoes.FDNum(
        m_documento.Saldo, MainMod.Config_DecimaisGeral));
    evalValor.setValor(m_documento.Valor);
    
    // A value from a previous instance takes precedence over the document's stored Valor, so an
    // edit survives recreation such as a rotation; onSaveInstanceState writes it under "valalt".
    if (savedInstanceState!=null){
      if (savedInstanceState.containsKey("valalt")){
        evalValor.setValor(savedInstanceState.getDouble("valalt"));
      }
    }
    
    butAlterar.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The accepted range is 0 to the document's Saldo inclusive: with Saldo 50, 60 is rejected
        // and 50 passes.
        if (evalValor.getValor()<0){
          new Alert(mctx).ShowInfoAlert(
              "Atenção:", 
              "O valor atribuido não pode ser negativo!", 
              "Ok");
          return;
        }else if (evalValor.getValor()>m_documento.Saldo){
          new Alert(mctx).ShowInfoAlert(
              "Atenção:", 
              "O valor atribuido não pode ser superior ao saldo do documento!", 
              "Ok");
          return;
        }
        // A zero amount marks the document as not paid and any other accepted amount as paid; for
        // example, 0 gives Pagamento false with Valor 0.
        m_documento.Pagamento=(evalValor.getValor()!=0);
        m_documento.Valor=evalValor.getValor();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("docret",m_documento);
        final Intent mIntent=new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        finish();
      }
    });
    
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putDouble("valalt", evalValor.getValor());
  }
  
}
