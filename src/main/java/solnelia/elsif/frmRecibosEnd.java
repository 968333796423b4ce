/*
 * Closes a receipt. It shows the client and the total attributed across the received documents,
 * lets the user pick the receipt type and payment method, fills the next receipt number, and then
 * saves or cancels. The caller's intent extras carry the client, the document list under
 * "listarecs" and, on reopening, the earlier choices. The same intent is returned with the choices
 * added, so the caller always gets RESULT_OK and tells outcomes apart by the "Cancel" and
 * "back_key" flags. Saving is allowed only after CheckInputs checks the number, duplicates, series
 * and year against the company database.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class frmRecibosEnd extends Activity {

  /**
   * Menu item ids, used both when adding the items and when dispatching them.
   */
  private static int mnuCancelRec=2;
  private static int mnuEndRec=1;
  private EditText txtObs;
  private EditText txtNumeroRec;
  private Esel eselTipoRec;
  private Esel eselPagaComo;
  private TextView lblCodCli;
  private TextView lblDescCli;
  private TextView lblValTot;
  
  private ArrayList<DocAtribRecibos> m_recs;
  private Context mctx;
  private Intent mintent;
  
  private String m_clicod="";
  private String m_clidesc="";

  private boolean bigscr;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bigscr=Funcoes.IsBigDisplay(this);
    if (bigscr){
      setContentView(R.layout.frmrecibosend_tab);
    }else{
      setContentView(R.layout.frmrecibosend);
    }
    setTitle("Encerramento do Recibo");
    
    lblCodCli = (TextView) findViewById(R.id.lblRecEndCodCli);
    lblDescCli = (TextView) findViewById(R.id.lblRecEndDescCli);
    lblValTot = (TextView) findViewById(R.id.lblRecEndTotProc);
    eselTipoRec=(Esel)findViewById(R.id.eselRecEndTipoRec);
    eselPagaComo=(Esel)findViewById(R.id.eselRecEndPagaComo);
    txtNumeroRec=(EditText)findViewById(R.id.txtRecEndNumRec);
    txtObs=(EditText)findViewById(R.id.txtRecEndObs);
    
    // Changing the receipt type recomputes the proposed number, since numbering is kept per type.
    eselTipoRec.setOnSelClickListener(new Esel.OnSelClickListener() {
      
      @Override
      public void onSelClick() {
        GetPrxNumeroMov();
      }
    });  
    
    // keyboard stays hidden until the field is touched
    txtNumeroRec.setInputType(InputType.TYPE_NULL);
    // The input type is switched only on the first touch of an enabled field, and that touch is
    // consumed; later touches pass through normally.
    txtNumeroRec.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (txtNumeroRec.isEnabled() && txtNumeroRec.getInputType()==InputType.TYPE_NULL){
          txtNumeroRec.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          return true;  
        }
        return false;
      }
    });
    
    txtNumeroRec.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Blank text is left alone; any other text is trimmed and passed through Funcoes.Zerar
        // with width 8 when focus leaves the field.
        if (!hasFocus && !txtNumeroRec.getEditableText().toString().trim().equals("")){
          txtNumeroRec.setText(Funcoes.Zerar(txtNumeroRec.getEditableText().toString().trim(), 8));
        }
      }
    });
    
    Button butProxNum=(Button)findViewById(R.id.butRecEndProxNum);
    butProxNum.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        GetPrxNumeroMov();
      }
    });
    
    mctx=this;
    mintent=getIntent();
    
    Bundle bundle1=mintent.getExtras();
    if (bundle1!=null){
      try {
        m_clicod=bundle1.getString("cli_cod");
        m_clidesc=bundle1.getString("cli_desc");
        // Earlier values are restored only for keys the caller sent, so a first opening keeps the
        // widgets' defaults. Any failure while reading ends the screen without setting a result.
        m_recs=(ArrayList<DocAtribRecibos>) bundle1.getSerializable("listarecs");
        if (bundle1.containsKey("rec_obs")){
          txtObs.setText(bundle1.getString("rec_obs"));
        }
        if (bundle1.containsKey("rec_numero")){
          txtNumeroRec.setText(bundle1.getString("rec_numero"));
        }
      } catch (Exception e) {
        e.printStackTrace();
        finish();
      }  
    }
    
    // Both the number field and the next-number button are disabled, so the number shown comes
    // from the extras or from a type selection.
    txtNumeroRec.setEnabled(false);
    butProxNum.setEnabled(false);
    
    Init();
    // the payment kind and type are restored once Init has filled their lists
    if (bundle1!=null){
      if (bundle1.containsKey("rec_fpaga")){
        eselPagaComo.SetChave(bundle1.getString("rec_fpaga"));
      }
      if (bundle1.containsKey("rec_tipo")){
        eselTipoRec.SetChave(bundle1.getString("rec_tipo"));
      }
    }
    
  }

  @Override
  public void onBackPressed() {
    // The result is set before super finishes the activity, with back_key true so the caller can
    // keep the entries without treating them as a save.
    SetSacoAndResult(true);
    super.onBackPressed();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Cancel returns the original extras plus Cancel=true, without the edited type, number,
    // payment method or notes.
    if (item.getItemId()==mnuCancelRec){
      Bundle mbundle=mintent.getExtras();
      mbundle.putBoolean("Cancel", true);
      mintent.putExtras(mbundle);
      setResult(RESULT_OK,mintent);
      finish();
    }else if (item.getItemId()==mnuEndRec){
      // Save finishes only when every check passes; otherwise the alerts shown by CheckInputs
      // explain why and the screen stays open.
      if (CheckInputs()){
        SetSacoAndResult(false);
        finish();
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Copies the current choices into the caller's extras and sets them as the result without
   * finishing; the number and the notes go through Funcoes.ReplacePelicula first.
   */
  private void SetSacoAndResult(boolean backkey){
    Bundle mbundle=mintent.getExtras();
    mbundle.putString("rec_tipo",eselTipoRec.GetChave());
    mbundle.putString("rec_numero",
        Funcoes.ReplacePelicula(txtNumeroRec.getEditableText().toString()));
    mbundle.putString("rec_fpaga",eselPagaComo.GetChave());
    mbundle.putString("rec_obs",Funcoes.ReplacePelicula(txtObs.getEditableText().toString()));
    mbundle.putBoolean("back_key",backkey);
    mintent.putExtras(mbundle);
    setResult(RESULT_OK,mintent);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuItem mnu1=menu.add(0, mnuCancelRec, 1, "Cancelar Recibo");
      if (bigscr){  
        mnu1.setIcon(R.drawable.delete_64);
      }else{
        mnu1.setIcon(R.drawable.delete_48);
      }
    final MenuItem mnu2=menu.add(0, mnuEndRec, 2, "Gravar Recibo");
      if (bigscr){  
      mnu2.setIcon(R.drawable.save_as_64);
      }else{
      mnu2.setIcon(R.drawable.save_as_48);
      }
        
    return super.onCreateOptionsMenu(menu);
  }

  private void Init(){
    // Esel lists are built as key:label; pairs. Each configured receipt type serves as its own key
    // and label, and a blank setting is left out, so with only the first type set to RC the list
    // is "RC:RC;".
    String lista=MainMod.Config_TipoREC.trim().length()>0?MainMod.Config_TipoREC + ":" + MainMod.Config_TipoREC + ";":"";
    lista+=MainMod.Config_TipoREC1.trim().length()>0?MainMod.Config_TipoREC1 + ":" + MainMod.Config_TipoREC1 + ";":"";
    eselTipoRec.SetLista(lista);
    DB_Empresa Bdados=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
    Bdados.open();
    Cursor curs=Bdados.Database().rawQuery("Select Codigo, Descricao from PagaComo Order By Descricao",new String[]{});
    lista="";
    while (curs.moveToNext()){
      lista+=curs.getString(curs.getColumnIndex("Codigo")) + ":" + curs.getString(curs.getColumnIndex("Descricao")) + ";"; 
    }
    curs.close();
    eselPagaComo.SetLista(lista);
    Bdados.close();
    
    lblCodCli.setText(m_clicod);
    lblDescCli.setText(m_clidesc);
    lblValTot.setText(Funcoes.FDNum(getTotalAtribuido(), MainMod.Config_DecimaisGeral));
  }
  
  /**
   * Proposes the next receipt number for the selected type from the larger of the highest Numero
   * in Recibos and the configured last number for that type. The comparison is between strings, so
   * it matches numeric order only when both have equal width. For example, a max of 00000041
   * against a configured 00000037 keeps 00000041, which is parsed, incremented to 42 and formatted
   * by Funcoes.Zerar with width 8.
   */
  private void GetPrxNumeroMov(){
    DB_Empresa Bdados=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
    Bdados.open();
    Cursor curs=Bdados.Database().rawQuery("Select max(Numero) as Maximo from Recibos Where Tipo=? ",
        new String[]{eselTipoRec.GetChave()});
    String Determinador="";
    if (curs.getCount()>0){
      if (curs.moveToNext()){
        Determinador=(curs.getString(curs.getColumnIndex("Maximo")));
      }
    }
    curs.close();
    Bdados.close();
    // A null MAX, when there are no receipts of this type, is handled like an empty result and
    // falls back to the configured number.
    if (Determinador==null ){Determinador="";}
    if (!Determinador.equals("")){
      String UltNum="";
      if (eselTipoRec.GetChave().equals(MainMod.Config_TipoREC)){
        UltNum=MainMod.Config_UltNumeroRec;
      }else{
        UltNum=MainMod.Config_UltNumeroRec1;
      }
      if (UltNum.compareTo(Determinador)>0){
        Determinador=UltNum;
      }
    }else if (eselTipoRec.GetChave().equals(MainMod.Config_TipoREC)){
      Determinador=MainMod.Config_UltNumeroRec;
    }else{
      Determinador=MainMod.Config_UltNumeroRec1;
    }
    Determinador=Funcoes.Zerar(String.valueOf(Funcoes.ParseInt(Determinador)+1), 8);
    txtNumeroRec.setText(Determinador);
  }
  
  /**
   * Sums each document's Valor times its Sinal, so documents with Sinal -1 reduce the total: 100
   * with Sinal 1 and 30 with Sinal -1 give 70.
   */
  private double getTotalAtribuido(){
    double res=0;
    if (m_recs==null){return res;}
    
    for (DocAtribRecibos mitem:m_recs){
      res+=mitem.Valor * mitem.Sinal;
    }
    
    return res;
  }

  /**
   * Runs the checks in order and returns true only if all of them pass; each failing check shows
   * its own alert. An empty number shows an alert, but the later queries still run.
   */
  private boolean CheckInputs(){
    
    String NumeroDoc=txtNumeroRec.getEditableText().toString();
    String Tipo=eselTipoRec.GetChave();
    
    boolean ret=true;
    
    if (NumeroDoc.equals("")){
      ret=false;
      txtNumeroRec.requestFocus();
      new Alert(mctx).ShowInfoAlert("Atenção:","Não pode continuar sem indicar o número do documento!","Ok");
    }
   
    DB_Empresa Bdados=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
    Bdados.open();
    
    // Any exception during the checks makes the result false; the database is closed after the try
    // in either case.
    try{
      int contagem=0;
      // Any existing receipt with the same type and number blocks the save.
      Cursor curs=Bdados.Database().rawQuery("Select Count(NumRegisto) as Contagem from Recibos Where Tipo=? and Numero=?", new String[]{Tipo,NumeroDoc});
      if (curs.moveToNext())
      {
        contagem=curs.getInt(curs.getColumnIndex("Contagem"));
      }
      curs.close();
      if (contagem!=0){
        ret=false;
        new Alert(mctx).ShowInfoAlert("Atenção:","Já existe este número de recibo!","Ok");
      }
      if (ret){
        // The current year is taken as the first four characters of Funcoes.getCurrentDateAMD and
        // is compared below with the year of the type's last stored date.
        final String validanoencval=Funcoes.getCurrentDateAMD().substring(0, 4);
        // Series validation for the type on the current date is checked next, and its message is
        // shown when it fails.
        FuncoesWEuroGest_Val_Msg_RET ret2=FuncoesWEuroGest.ValidaSeriesTabTipoMov(mctx, Tipo, Funcoes.getCurrentDateAMD(), true);
        ret=ret2.blnRet;
        if (!ret){
          new Alert(mctx).ShowInfoAlert("Atenção:", ret2.Msg, "Ok");
        }
        if (ret){
          String UltData="";
          String sql="";
          if (Tipo.equals(MainMod.Config_TipoREC)){
            sql="Select UltDataRec as UltData from Config";
          }else if (Tipo.equals(MainMod.Config_TipoREC1)){
            sql="Select UltDataRec1 as UltData from Config";
          }
          
          curs=Bdados.Database().rawQuery(sql, null);
          if (curs.moveToNext()){
            UltData=curs.getString(curs.getColumnIndex("UltData"));
            if (UltData==null){
              UltData="";
            }
          }
          curs.close();
          // A blank last date skips this check; otherwise its first four characters must equal the
          // current year.
          if (UltData.trim().length()>0 && UltData.substring(0, 4).compareTo(validanoencval)!=0){
            new Alert(mctx).ShowInfoAlert(
              "Atenção:", 
              "Não pode encerrar o recibo\r\n" +
              "Ano diferente do ano da importação!", 
              "Ok");
            ret=false;
          }
        }
      }

      
    }catch(Exception a){
      a.printStackTrace();
      ret=false;
    }
    
    Bdados.close();
    return ret;
  }
  
}
