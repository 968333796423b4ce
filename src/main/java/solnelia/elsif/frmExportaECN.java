/*
 * Lists orders and receipts from the local company database so the user can choose which ones to
 * send through ECN. It also shows how many competitor prices and client visits still wait to be
 * sent. backgroundtask fills the shared m_tabela list, and the adapter binds that same list, so
 * ticks made in the rows land directly on its records. EnviaMovimentos reads m_tabela again when
 * sending. It pushes prices, visits and the ticked records through ECN, marks each success with
 * EnviadoECN 'S' in the database and in memory, then refreshes the list and totals.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;

public class frmExportaECN extends Activity {
    /**
     * Rebuilt on every load in backgroundtask.onPostExecute; the menu actions call
     * notifyDataSetChanged on it, so they assume a load has completed.
     */
    private ExportaECNAdapter m_adapter;
    /**
     * Menu.FIRST is 1, so the three menu ids are 1, 2 and 3; onOptionsItemSelected compares item
     * ids against these values.
     */
    private static int mnu_Enviar = Menu.FIRST;
    private static int mnu_LigarTodos =Menu.FIRST + 1;
    private static int mnu_DesligarTodos = Menu.FIRST + 2;
    /**
     * True on large displays; picks the tablet variant of both the screen layout and the row
     * layout.
     */
    private boolean bigscr;
    ListView m_listview;
    ArrayList<ExportaECN> m_tabela;
    /**
     * Records restored from the saved state; the first load uses them instead of querying, so
     * ticks survive a recreation, and later loads query again.
     */
    ArrayList<ExportaECN> m_savedrecs;
    Context ctx;
    CheckBox checkVerEnviados;
    /**
     * Set from each task's result, which both tasks always return as null.
     */
    String Resultado;
    Activity FormBase;
    TextView tv_TotPrecos;
    TextView tv_TotVisitas;
    boolean m_eliminou=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ctx and FormBase both point to this activity; the background tasks use them to open the
        // database and as the activity handed to the ECN calls.
        ctx = this;
        bigscr = Funcoes.IsBigDisplay(this);
        FormBase=this;


        if (bigscr)
            setContentView(R.layout.frmexportaecn_tab);
        else
            setContentView(R.layout.frmexportaecn);

        setTitle("Exportação de dados via ECN");

        m_listview = (ListView) findViewById(R.id.listView1);

        // Header cells are styled in code with a grey background and black text.
        TextView txt = (TextView) findViewById(R.id.exportaecn_enviadocab);
        txt.setBackgroundColor(Color.LTGRAY);
        txt.setTextColor(Color.BLACK);
        txt=(TextView) findViewById(R.id.exportaecn_datacab);
        txt.setBackgroundColor(Color.LTGRAY);
        txt.setTextColor(Color.BLACK);
        txt=(TextView) findViewById(R.id.exportaecn_clientecab);
        txt.setBackgroundColor(Color.LTGRAY);
        txt.setTextColor(Color.BLACK);
        txt=(TextView) findViewById(R.id.exportaecn_tipocab);
        txt.setBackgroundColor(Color.LTGRAY);
        txt.setTextColor(Color.BLACK);
        txt=(TextView) findViewById(R.id.exportaecn_numerocab);
        txt.setBackgroundColor(Color.LTGRAY);
        txt.setTextColor(Color.BLACK);

        tv_TotPrecos = (TextView) findViewById(R.id.exportaecn_totprecosconc);
        tv_TotVisitas = (TextView) findViewById(R.id.exportaecn_totvisitas);

        checkVerEnviados = (CheckBox) findViewById(R.id.exportaecn_verenviados);
        // Clicking reloads the list; when checked, records whose enviado column is 'S' are also
        // listed.
        checkVerEnviados.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new backgroundtask().execute(checkVerEnviados.isChecked());
            }
        });

        m_savedrecs=null;
        // On a first start savedInstanceState is null, so containsKey throws and the outer catch
        // leaves m_savedrecs null, which makes the loader query the database.
        try {
            if (savedInstanceState.containsKey("recsel")) {
                Serializable res = savedInstanceState.getSerializable("recsel");
                try {
                    // A cast failure is swallowed the same way, again falling back to a fresh
                    // query.
                    m_savedrecs = (ArrayList<ExportaECN>) res;
                } catch (ClassCastException e) {

                }
            }
        } catch (Exception ex) {

        }


        // The loader chooses between restored records and a query from m_savedrecs, so this must
        // run after the restore above.
        new backgroundtask().execute(checkVerEnviados.isChecked());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current list with its Enviar ticks so onCreate can restore it into
        // m_savedrecs.
        outState.putSerializable("recsel", m_tabela);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        menu.add(0,mnu_Enviar,1,"Enviar Movimentos").setIcon(R.drawable.pda_out_48);
        menu.add(0,mnu_LigarTodos,2,"Ligar Todos").setIcon(R.drawable.checkbox_true_48);
        menu.add(0,mnu_DesligarTodos,3,"Desligar Todos").setIcon(R.drawable.checkbox_false_48);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Enviar asks for confirmation first; the two other items set or clear Enviar on every
        // loaded record and redraw the rows so the toggles follow.
        if (item.getItemId()==mnu_Enviar) {
            ExportaECN();
        } else if (item.getItemId()==mnu_LigarTodos) {
            for(ExportaECN rec : m_tabela) {
                rec.Enviar=1;
            }
            m_adapter.notifyDataSetChanged();
        } else if (item.getItemId()==mnu_DesligarTodos) {
            for(ExportaECN rec : m_tabela) {
                rec.Enviar=0;
            }
            m_adapter.notifyDataSetChanged();
        } else {
            item.getItemId();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Counts visits whose EnviadoECN differs from 'S'; in SQL a NULL EnviadoECN does not satisfy
     * <>, so such rows are not counted. Called from both tasks' onPostExecute, on the main thread.
     */
    private long ContaVisitas() {
        DB_Empresa _db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
        _db.open();
        return _db.Conta("Visitas","EnviadoECN<>?",new String[] {"S"});
    }

    /**
     * Same count as ContaVisitas for the concorrencia table, shown as the competitor price total.
     */
    private long ContaPrecos() {
        DB_Empresa _db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
        _db.open();
        return _db.Conta("concorrencia","EnviadoECN<>?",new String[] {"S"});
    }

    private void ExportaECN() {
        Alert alert=new Alert(ctx);
        alert.ShowOkCancelAlert("Importação ECN","Confirma o envio do registos?").show();

        // The send task starts only from the alert callback, so nothing is sent before the user
        // answers the confirmation.
        alert.setOnRetAlertListener(new Alert.RetAlertListener() {
            public void RetAlert(Context ctx,int ResultKey,String Tag,String Text,String Outro) {
                    new EnviaMovimentos().execute();
            }
        });
    }

    /**
     * Loads the table off the main thread; the Boolean parameter is the state of the "ver
     * enviados" checkbox, and the adapter and totals are set up afterwards in onPostExecute on the
     * main thread.
     */
    private class backgroundtask extends AsyncTask<Boolean,Void,String> {
        private final ProgressDialog dialog = new ProgressDialog(frmExportaECN.this);

        protected void onPreExecute() {
            dialog.setMessage("Aguarde por Favor");
            dialog.show();
            super.onPreExecute();
        }

        protected String doInBackground(Boolean... params) {
            // Restored records take the place of the first query only; the checkbox's reloads
            // query again.
            if (m_savedrecs!=null) {
                m_tabela=m_savedrecs;
                m_savedrecs=null;
            } else
                LoadTabela(params[0]);
            return null;
        }

        protected void onPostExecute(String Retorno) {
            super.onPostExecute(Retorno);
            dialog.dismiss();
            Resultado=Retorno;
            // The adapter is built over m_tabela itself, so changes made by the toggles and the
            // send task show after notifyDataSetChanged.
            m_adapter=new ExportaECNAdapter(ctx,m_tabela);
            m_listview.setAdapter(m_adapter);

            tv_TotPrecos.setText("Tem " + ContaPrecos()+" Preços de concorrência registados");
            tv_TotVisitas.setText("Tem " + ContaVisitas()+" visitas a clientes registadas");
        }

        /**
         * Builds m_tabela from two queries: orders from movimentos with Tipo 'E', followed by
         * receipts from recibos with Tipo 'R'. Rows already sent are skipped unless VerEnviados is
         * true. Any exception is only printed, leaving m_tabela holding whatever was added before
         * the failure.
         */
        private void LoadTabela(Boolean VerEnviados) {
            try {
                DB_Empresa _db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
                _db.open();
                // distinct over status, client, date, notes and client data collapses the movement
                // lines of one client on one date into a single row; the send step later marks
                // them together by client and date. Enviar is selected as 0, so every row starts
                // unticked.
                String Sql="Select distinct enviadoecn as enviado,0 as enviar,'E' as Tipo,movimentos.cliente,movimentos.data,"
                        + "movimentos.obsgeral,clientes.descricao as nomecliente,clientes.contribuinte as contribuinte "
                        + "from movimentos "
                        + "inner join clientes on movimentos.cliente=clientes.codigo "
                        + "order by enviadoecn,cliente,data";

                SQLiteDatabase db=_db.Database();

                Cursor _cursor=db.rawQuery(Sql,null);
                ExportaECN _rec;
                String ok;


                // A fresh list replaces any previous one before rows are added.
                m_tabela=new ArrayList<ExportaECN>();
                if (_cursor!=null && _cursor.getCount()>0) {
                    while (_cursor.moveToNext()) {
                        _rec = new ExportaECN();
                        _rec.Data=_cursor.getString(_cursor.getColumnIndex("Data"));
                        ok=_cursor.getString(_cursor.getColumnIndex("enviado"));
                        // Example: with VerEnviados false, a row whose enviado is 'S' hits
                        // continue and is never added; with true it is added with Enviado 1 and
                        // drawn green by the adapter.
                        if (ok.equals("S")) {
                            if (!VerEnviados)
                                continue;
                            _rec.Enviado=1;
                        } else
                            _rec.Enviado=0;

                        _rec.Cliente=_cursor.getString(_cursor.getColumnIndex("Cliente"));
                        _rec.NomeCliente=_cursor.getString(_cursor.getColumnIndex("nomecliente"));
                        _rec.Tipo=_cursor.getString(_cursor.getColumnIndex("Tipo"));
                        _rec.Contribuinte=_cursor.getString(_cursor.getColumnIndex("contribuinte"));
                        _rec.ObsGeral=_cursor.getString(_cursor.getColumnIndex("ObsGeral"));
                        // Orders carry no document number, so their Numero column shows blank.
                        _rec.Numero="";
                        m_tabela.add(_rec);
                    }
                }

                // Only receipts with enviadosql 'N' are listed; RecTipo and Numero, together with
                // the client, identify the receipt when it is later marked as sent.
                Sql=" Select Recibos.PagaComo,enviadoecn as enviado,0 as enviar,'R' as Tipo,"
                        +" Tipo as RecTipo,Numero,Recibos.cliente,Recibos.data,"
                        +" Recibos.Observacoes as obsgeral,clientes.descricao as nomecliente,"
                        +" clientes.contribuinte as contribuinte "
                        +" from recibos "
                        +" inner join clientes on recibos.cliente=clientes.codigo "
                        +" where enviadosql='N' "
                        +" order by enviadoecn,cliente,data";

                _cursor=db.rawQuery(Sql,null);

                if (_cursor!=null && _cursor.getCount()>0) {
                    while (_cursor.moveToNext()) {
                        _rec = new ExportaECN();
                        _rec.Data=_cursor.getString(_cursor.getColumnIndex("Data"));
                        ok=_cursor.getString(_cursor.getColumnIndex("enviado"));
                        if (ok.equals("S")) {
                            if (!VerEnviados)
                                continue;
                            _rec.Enviado=1;
                        } else
                            _rec.Enviado=0;

                        _rec.Cliente=_cursor.getString(_cursor.getColumnIndex("Cliente"));
                        _rec.NomeCliente=_cursor.getString(_cursor.getColumnIndex("nomecliente"));
                        _rec.Tipo=_cursor.getString(_cursor.getColumnIndex("Tipo"));
                        _rec.Numero=_cursor.getString(_cursor.getColumnIndex("Numero"));

                        _rec.Contribuinte=_cursor.getString(_cursor.getColumnIndex("contribuinte"));
                        _rec.ObsGeral=_cursor.getString(_cursor.getColumnIndex("obsgeral"));

                        // PagaComo and RecTipo are filled only for receipts and are passed on to
                        // ProcessaReciboCliente.
                        _rec.PagaComo=_cursor.getString(_cursor.getColumnIndex("PagaComo"));
                        _rec.RecTipo=_cursor.getString(_cursor.getColumnIndex("RecTipo"));

                        m_tabela.add(_rec);
                    }
                }

                _db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Sends data through ECN in the background, then refreshes the list and totals on the main
     * thread.
     */
    private class EnviaMovimentos extends AsyncTask<String,Void,String> {
        private final ProgressDialog dialog = new ProgressDialog(frmExportaECN.this);

        protected void onPreExecute() {
            dialog.setMessage("Aguarde por Favor");
            dialog.show();
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            EnviaMovs();
            return null;
        }

        protected void onPostExecute(String Retorno) {
            super.onPostExecute(Retorno);
            dialog.dismiss();

            // onPostExecute already runs on the main thread, so this Runnable executes at once;
            // the counts are taken after sending, so they reflect the rows just marked.
            runOnUiThread(new Runnable() {
                public void run() {
                    m_adapter.notifyDataSetChanged();
                    tv_TotPrecos.setText("Tem " + ContaPrecos()+" Preços de concorrência registados");
                    tv_TotVisitas.setText("Tem " + ContaVisitas()+" visitas a clientes registadas");
                }
            });

            Resultado=Retorno;
        }

        /**
         * Prices go first, then the current Vendedor's visits in date and time order, then the
         * ticked records. Each database update happens only when the matching ECN call returns
         * true, so a failed send leaves the row unsent for the next attempt.
         */
        private void EnviaMovs() {
            ECN _ECN=new ECN();
            _ECN.Servidor = SaveSettings.getStringSetting(FormBase, "ecnserver", _ECN.Servidor);

           // Competitor prices are sent with the current date in year-month-day form, and the
           // result of this call is not checked.
           _ECN.ProcessaPrecosConcorrencia(FormBase, MainMod.CodEcnVendedor,
                                            "","","",MainMod.Config_Fornecedor_CodigoECN,
                                            MainMod.Config_Fornecedor_Contribuinte,
                                            Funcoes.getCurrentDateAMD(),"","");

            DB_Empresa _db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
            _db.open();

            // Only this seller's visits not yet marked 'S' are sent, oldest first.
            String Sql="Select * from Visitas Where EnviadoECN<>'S' and Vendedor=? ORDER By Data,Hora";
            SQLiteDatabase db=_db.Database();
            Cursor cursor=db.rawQuery(Sql,new String[] {MainMod.Vendedor});
            String Cli,Data,Hora;
            int NumRegisto;

            if (cursor!=null) {
                while (cursor.moveToNext()) {
                    Cli=cursor.getString(cursor.getColumnIndex("Cliente"));
                    Data=cursor.getString(cursor.getColumnIndex("Data"));
                    Hora=cursor.getString(cursor.getColumnIndex("Hora"));
                    NumRegisto=cursor.getInt(cursor.getColumnIndex("NumRegisto"));

                    if(_ECN.ProcessaVisitaCliente(FormBase, MainMod.CodEcnVendedor,Cli,
                                            "","", MainMod.Config_Fornecedor_CodigoECN,
                                            MainMod.Config_Fornecedor_Contribuinte,Data,Hora,
                                            "",MainMod.Vendedor))
                    {
                        ContentValues values=new ContentValues();
                        values.put("EnviadoEcn","S");
                        // NumRegisto identifies the single visit row to flag after a successful
                        // send.
                        _db.Update("Visitas",values,"NumRegisto=?",String.valueOf(NumRegisto));
                    }
                }
                cursor.close();
            }


            // Reads the same m_tabela the UI binds; only records with Enviar 1 are sent, including
            // records already sent if the user ticked them.
            for(ExportaECN rec : m_tabela) {
                if (rec.Enviar==1) {
                    if (rec.Tipo.equals("E")) {
                        // The current time in HH:mm form is sent as the order time.
                        if (_ECN.ProcessaEncomendaVendedores(FormBase, "utilizador", MainMod.CodEcnVendedor, "N", rec.Cliente, rec.Contribuinte, rec.NomeCliente,
                                MainMod.Config_Fornecedor_CodigoECN, MainMod.Config_Fornecedor_Contribuinte, rec.Data, Funcoes.getCurrentDate("HH:mm"),
                                rec.ObsGeral)) {
                            try {
                                ContentValues values = new ContentValues();
                                values.put("EnviadoECN", "S");
                                // Marks every movement of this client on this date that is still
                                // 'N', matching how the load query grouped them into one row.
                                _db.Update("Movimentos", values, "EnviadoECN=? and cliente=? and data=?",
                                        new String[]{"N", rec.Cliente, rec.Data});
                                // Updating the in-memory record lets the row turn green after
                                // notifyDataSetChanged without reloading.
                                rec.Enviado=1;
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                    } else {
                        if (_ECN.ProcessaReciboCliente(FormBase, "utilizador", MainMod.CodEcnVendedor, "N", rec.Cliente, rec.Contribuinte, rec.NomeCliente,
                                MainMod.Config_Fornecedor_CodigoECN, MainMod.Config_Fornecedor_Contribuinte, rec.Data,
                                Funcoes.getCurrentDate("HH:mm"), rec.ObsGeral, rec.RecTipo, rec.Numero,rec.PagaComo)) {
                            try {
                                ContentValues values = new ContentValues();
                                values.put("EnviadoECN", "S");
                                // Client, tipo and numero select the receipt, and the 'N'
                                // condition leaves rows already marked unchanged.
                                _db.Update("Recibos", values, "EnviadoECN=? and cliente=? and tipo=? and numero=?", new String[]{"N", rec.Cliente, rec.RecTipo, rec.Numero});
                                rec.Enviado=1;
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                    }
                }
            }

            _db.close();
        }
    }



/**
 * One list row, filled by LoadTabela and read by the adapter and the send task; saved with the
 * list in onSaveInstanceState.
 */
private static class ExportaECN implements Serializable {
    public String Data;
    public String Cliente;
    public String NomeCliente;
    /**
     * "E" for an order, "R" for a receipt; decides which ECN call is used and the Enc/Rec label.
     */
    public String Tipo;
    public String Contribuinte;
    public String ObsGeral;
    /**
     * 1 when the row is ticked for sending, 0 otherwise; set by the row toggle and the menu
     * actions.
     */
    public int Enviar;
    /**
     * 1 when the database marks the record as sent, or after a successful send; controls the row
     * colour and toggle text.
     */
    public int Enviado;
    public String Numero;
    public String PagaComo;
    public String RecTipo;
}

    /**
     * Binds m_tabela to rows; item ids are simply the list positions.
     */
    public class ExportaECNAdapter extends BaseAdapter {
        private Context c;
        private ArrayList<ExportaECN> elements;

        public ExportaECNAdapter(Context c, ArrayList<ExportaECN> elements) {
            this.elements=elements;
            this.c=c;
        }

        public int getCount() {
            return elements.size();
        }

        public Object getItem(int i) {
            return elements.get(i);
        }

        /**
         * Only asks the list to redraw; the index is not used to remove anything.
         */
        public void Remove(int index) {
            notifyDataSetChanged();
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses convertView when given, so every text, colour and listener is set again for the
         * current record on each call.
         */
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ToggleButton checkEnviado ;
            TableRow _tablerow;

            View v = convertView;

            final ExportaECN t = elements.get(i);

            if (v==null) {
                LayoutInflater li = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr)
                    v = li.inflate(R.layout.frmexportaecncols_tab,null);
                else
                    v = li.inflate(R.layout.frmexportaecncols,null);
            }

            checkEnviado=(ToggleButton) v.findViewById(R.id.exportaecncols_toggleenviar);
            _tablerow=(TableRow) v.findViewById(R.id.exportaecncols_tablerow);
            // Both on and off texts get the same label, so the toggle's text shows the sent status
            // while its checked state shows the Enviar tick.
            if (t.Enviado==1) {
                checkEnviado.setTextOn("Já enviado");
                checkEnviado.setTextOff("Já enviado");
                _tablerow.setBackgroundColor(Color.GREEN);
            } else {
                checkEnviado.setTextOn("N/enviado");
                checkEnviado.setTextOff("N/enviado");
                _tablerow.setBackgroundColor(Color.BLACK);
            }

            checkEnviado.setChecked(t.Enviar==1);
            // The listener captures the final record t, so a recycled view updates the record it
            // currently shows; setting it on each call replaces the previous record's listener.
            checkEnviado.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {
                         if (checkEnviado.isChecked()) {
                             t.Enviar = 1;
                         } else {
                             t.Enviar = 0;
                         }
                     }
                 }
            );

            TextView txt;

            txt=(TextView) v.findViewById(R.id.exportaecncols_data);
            txt.setText(Funcoes.gData(t.Data));

            txt=(TextView) v.findViewById(R.id.exportaecncols_cliente);
            txt.setText(t.Cliente+"-"+t.NomeCliente);

            txt=(TextView) v.findViewById(R.id.exportaecncols_tipo);
            // Any Tipo other than "E" is shown as Rec.
            txt.setText(t.Tipo.equals("E") ? "Enc" : "Rec");

            txt=(TextView) v.findViewById(R.id.exportaecncols_numero);
            txt.setText(t.Numero);

            return v;
        }
    }
}
