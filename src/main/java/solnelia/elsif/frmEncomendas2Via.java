/*
 * Shows a list of orders read from MovEnc, joined to the client name and the movement-type
 * description, and lets the user cancel or reprint the selected one. onCreate sets up the list
 * columns and the three buttons, then starts CarregaDocs, which builds the SQL off the UI thread
 * and passes it to the list on the UI thread to load. The cancel and print handlers read Tipo,
 * Numero and the year prefix of Data from the selected row and pass them to DelDoc or ImprimeDocs.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class frmEncomendas2Via extends Activity {

	/**
	 * Holds the activity itself so the anonymous listeners can build alerts with it and cast it
	 * back to Activity for the Bluetooth check.
	 */
	Context             m_ctx;

	ListViewManager	    m_lvwDocs;

	EButton             butEliminar;
	EButton             butFechar;
	EButton             butImprimir;

	/**
	 * Set once from the display check; it picks text size 18 and row height 60 when true,
	 * otherwise 12 and 40.
	 */
	boolean             bigscr;

	/**
	 * Created only when a print starts, and dismissed from the print-finished callback.
	 */
	ProgressDialog      m_pgDialog;


	/**
	 * Builds an intent that opens this activity with an empty extras bundle, since onCreate needs
	 * no parameters.
	 */
	public static Intent GetBaseIntent(Context context) 
	{
		Intent i = new Intent(context, frmEncomendas2Via.class);
		
		Bundle b = new Bundle();
		i.putExtras(b);	               

		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;

		setTitle("Manutenção de Encomendas Encerradas");

		bigscr=Funcoes.boolean_IsBigDisplay(this);
		setContentView(R.layout.frmencomendas2via);


		getIntent().getExtras();


		m_lvwDocs=(ListViewManager)findViewById(R.id.frmEncomendas_2via_lvwLista);
		m_lvwDocs._setCabHeight(50);

		if (bigscr){
		    m_lvwDocs._setTextSize(18);
		    m_lvwDocs._setRowHeight(60);
        }else{
		    m_lvwDocs._setTextSize(12);
		    m_lvwDocs._setRowHeight(40);
        }

		// Tipo feeds the record ID and the cancel and print calls; TipoDesc is one of the columns
		// recoloured after a cancel.
		ListViewColumn col = new ListViewColumn("Tipo","Tipo",0,0,0,"",0,true,false);
        m_lvwDocs._addColumn(col);
        col = new ListViewColumn("TipoDesc","Tipo Descrição",0,0,0,"",0,true,false);
        m_lvwDocs._addColumn(col);
        col = new ListViewColumn("Numero","Número",150,0,0,"",0);
		m_lvwDocs._addColumn(col);
		col = new ListViewColumn("Data","Data",150,0,1,"",0);
		m_lvwDocs._addColumn(col);
        col = new ListViewColumn("Codigo","Cliente",140,0,0,"",0);
        m_lvwDocs._addColumn(col);
        col = new ListViewColumn("CliNome","Cliente Descrição",300,0,0,"",0);
        m_lvwDocs._addColumn(col);
        col = new ListViewColumn("Estado","Estado",0,0,0,"",0);      /*STATUS*/
        m_lvwDocs._addColumn(col);
        // The decimal places for the total come from the general configuration, not from a fixed
        // value.
        col = new ListViewColumn("TotalDoc","Total Doc.",150,1,2,"",MainMod.config_ParamGeral.CasaDec,false,true);      /*TOTALDOC*/
        m_lvwDocs._addColumn(col);

		m_lvwDocs._setPermanentSelector(true);
		m_lvwDocs._setSorted(false);
		m_lvwDocs._setCheckBoxes(false);
		// Tipo is the record ID field; Numero is set as the sort key even though sorting is turned
		// off above.
		m_lvwDocs._setFieldForRecordID("Tipo");
		m_lvwDocs._setSortkey("Numero");

		m_lvwDocs.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long id) {
			}
		});


		butEliminar = (EButton) findViewById(R.id.frmEncomendas_2via_butEliminar);
        butEliminar._setAutoResizeImgs(false);
		butEliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // The checks run in order: an empty list, then no selection, then a row whose
				 // Estado is already "A". Each check shows an alert and stops.
				 if (m_lvwDocs._getRecordCount()<=0){
				 	new Alert(m_ctx).ShowInfoAlert("Atenção","Não tem registos para eliminar","OK");
					return;
				 }

				 if (m_lvwDocs._getSelectedRecordIndex()<0){
					 new Alert(m_ctx).ShowInfoAlert("Atenção","Não selecionou nenhum registo para eliminar!","OK");
					 return;
				 }

				 if (m_lvwDocs._getStringColumnValue("Estado").equals("A")){
					 new Alert(m_ctx).ShowInfoAlert("Atenção","Este documento já foi anulado!","OK");
					 return;
                 }

				 // The index is stored in a final local so the delete callback updates the row
				 // that was selected when the delete began.
				 final int position=m_lvwDocs._getSelectedRecordIndex();

				 DelDoc deldoc=new DelDoc(m_ctx);

				 deldoc.setOnDeleteCompletedListener(new DelDoc.onDeleteCompletedListener() {
					 @Override
					 public void onDeleteCompleted(boolean success, String _TipoDoc, String _Numero, String _Ano) {
						 if (success){
							// On success the row is marked "A" and repainted in place, without
							// reloading the query.
							m_lvwDocs._setColumnValue(position,"Estado","A");
							MainMod.PoeEliminadosAVermelho(position, m_lvwDocs,"Estado","TipoDesc");
                         }
					 }
				 });

				 // The year is the first four characters of Data. A Data value shorter than four
				 // characters makes substring throw StringIndexOutOfBoundsException.
				 deldoc.DeleteDoc("EC", m_lvwDocs._getStringColumnValue("Tipo"), m_lvwDocs._getStringColumnValue("Numero"),
						 m_lvwDocs._getStringColumnValue("Data").substring(0,4),0);
			}
		});

        butFechar = (EButton) findViewById(R.id.frmEncomendas_2via_butFechar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        butImprimir = (EButton) findViewById(R.id.frmEncomendas_2via_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if (m_lvwDocs._getRecordCount()<=0){
                    new Alert(m_ctx).ShowInfoAlert("Atenção","Não tem registos para imprimir","OK");
                    return;
                 }

                if (m_lvwDocs._getSelectedRecordIndex()<0){
                    new Alert(m_ctx).ShowInfoAlert("Atenção","Não selecionou nenhum registo para imprimir!","OK");
                    return;
                }

                if (m_lvwDocs._getStringColumnValue("Estado").equals("A")){
                    new Alert(m_ctx).ShowInfoAlert("Atenção","Não pode imprimir documentos anulados!","OK");
                    return;
                }

                final String tipo   =m_lvwDocs._getStringColumnValue("Tipo");
                final String numero =m_lvwDocs._getStringColumnValue("Numero");
                final String ano    =m_lvwDocs._getStringColumnValue("Data").substring(0,4);

                // The print stops silently here when the QR code check returns false.
                if (FuncoesWEuroGest.QRCode_Check(m_ctx,tipo,numero,ano,false)==false) return;

                // Printing needs Bluetooth. If it is off, TostaBluetooth tells the user and no
                // dialog is shown.
                if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)){
                    // The progress dialog is indeterminate and can't be cancelled, so it stays up
                    // until onImprimiu dismisses it.
                    m_pgDialog= ProgressDialog.show(m_ctx, "Imprimindo !", "", true, false);

                    final ImprimeDocs imprime=new ImprimeDocs(m_ctx,m_pgDialog);
                    imprime.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String _what) {
                            m_pgDialog.dismiss();
                        }
                    });
                    imprime.ImprimeEncomenda(tipo, numero, ano,0);
                }else{
                    Funcoes.TostaBluetooth(m_ctx,null);
                }

            }
        });



        CarregaDocs carregaDocs=new CarregaDocs();
        carregaDocs.execute();

		// super.onCreate runs after all the views and the load task are already set up.
		super.onCreate(savedInstanceState);
	}


    /**
     * Returns the SELECT text from doInBackground; the list's DB name, SQL and parameters are set
     * in onPostExecute because that runs on the UI thread.
     */
    private class CarregaDocs extends AsyncTask<Void, Void, String> {

        ArrayList<String>      args;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // args stays empty because the query has no placeholders, so the list gets an empty
            // parameter array.
            args=new ArrayList<String>();

            // The left outer joins keep orders that have no matching client or movement type,
            // leaving CliNome or TipoDesc null for them. Only rows with NumRegisto above 0 and
            // RegistoServer null or 0 are kept, sorted by Tipo, Numero and then Data.
            String stSQL="Select ifnull(MovEnc.RegistoServer,0) as RegistoServer, " + "MovEnc.NumRegisto, MovEnc.Tipo,MovEnc.Numero,MovEnc.Data,MovEnc.TotalDoc," +
                    "MovEnc.Codigo, Clientes.descricao as CliNome, TabTipoMov.Descricao as TipoDesc, MovEnc.Estado  " +
                    "from MovEnc left outer join Clientes on Clientes.codigo=MovEnc.Codigo left outer join TabTipoMov on TabTipoMov.Codigo=MovEnc.Tipo " +
                    "Where MovEnc.NumRegisto>0 and IFNull(MovEnc.RegistoServer,0)=0 "+
                    " Order by MovEnc.Tipo,MovEnc.Numero, MovEnc.Data ";
            return (stSQL);
        }

        @Override
        protected void onPostExecute(String _stSelect) {
        	m_lvwDocs._setDbName(MainMod.DB_EmpresaName);
            m_lvwDocs._setSQLStatement(_stSelect);
            m_lvwDocs._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(args));
            m_lvwDocs._Load();
            // After loading, cancelled rows are recoloured with -1 instead of a row index, using
            // CliNome, while the single-row case uses TipoDesc.
            m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int _RecordCount) {
                    MainMod.PoeEliminadosAVermelho(-1, m_lvwDocs, "Estado", "CliNome");
                }
            });

            super.onPostExecute(_stSelect);
        }
    }

}
