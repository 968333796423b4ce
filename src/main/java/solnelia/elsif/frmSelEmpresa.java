/*
 * Maintains the companies kept in the Configura table of the config database and chooses which one
 * is active. A ListViewManager lists them from its own SQL, and after each load its listener
 * selects the active row. New and Alterar open frmConfig for a result. Activar, after a
 * confirmation, makes the chosen row the only active one. After a successful frmConfig result or a
 * confirmed Activar, the shared connections in MainMod are closed and the list is reloaded.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class frmSelEmpresa extends Activity {

	private Context ctx;
	private boolean bigscr;

	private ListViewManager m_lvwEmpresas;

	private static final int MNU_NovaEmpresa = Menu.FIRST;
	private static final int MNU_AlterarEmpresa = Menu.FIRST + 1;
	private static final int MNU_ActivarEmpresa = Menu.FIRST + 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;

		bigscr=Funcoes.IsBigDisplay(this);

		if (bigscr)
			setContentView(R.layout.frmselempresa_tab);
		else
			setContentView(R.layout.frmselempresa);

		setTitle("Manutenção de Empresas");

		m_lvwEmpresas=(ListViewManager)findViewById(R.id.selempresa_lvwEmpresas);
		// Header height is fixed; text size and row height follow the display size picked in
		// onCreate.
		m_lvwEmpresas._setCabHeight(50);

		if (bigscr){
			m_lvwEmpresas._setTextSize(18);
			m_lvwEmpresas._setRowHeight(60);
		}else{
			m_lvwEmpresas._setTextSize(12);
			m_lvwEmpresas._setRowHeight(40);
		}

		// NumRegisto and Activo are added so that GetEmpresaSel and the load listener can read
		// them for each row.
		ListViewColumn col = new ListViewColumn("NumRegisto","NumRegisto",0,0,4,"",0,true);
		m_lvwEmpresas._addColumn(col);
		col = new ListViewColumn("Activo","Activo",0,0,4,"",0,true);
		m_lvwEmpresas._addColumn(col);
		col = new ListViewColumn("Activa","Activa",80,2,0,"",0);
		m_lvwEmpresas._addColumn(col);
		col = new ListViewColumn("NomeEmpresa","Empresa",250,0,0,"",0);
		m_lvwEmpresas._addColumn(col);
		col = new ListViewColumn("SQLServer","Servidor SQL",200,0,0,"",0);
		m_lvwEmpresas._addColumn(col);
		col = new ListViewColumn("SQLDatabase","Base de Dados",200,0,0,"",0);
		m_lvwEmpresas._addColumn(col);
		col = new ListViewColumn("Vendedor","Vendedor",120,0,0,"",0,false,true);
		m_lvwEmpresas._addColumn(col);

		m_lvwEmpresas._setPermanentSelector(true);
		m_lvwEmpresas._setSorted(false);
		m_lvwEmpresas._setCheckBoxes(false);
		// NumRegisto serves as the record id of each row.
		m_lvwEmpresas._setFieldForRecordID("NumRegisto");
		m_lvwEmpresas._setDbName(MainMod.DB_ConfigName);
		// The query derives Activa as 'Sim' for the active company and '' for the rest, and lists
		// rows by NumRegisto.
		m_lvwEmpresas._setSQLStatement("Select NumRegisto, Activo, Case When Activo=1 Then 'Sim' Else '' End as Activa, " +
				"NomeEmpresa, SQLServer, SQLDatabase, Vendedor From Configura Order by NumRegisto");

		m_lvwEmpresas.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int _RecordCount) {
				// Selecciona a empresa activa (ou a primeira)
				int sel=0;
				// Keeps the last row whose Activo is 1, defaulting to row 0. With flags 0, 1, 0,
				// row 1 is selected; with all 0, row 0 is. An empty list selects nothing.
				for (int i=0;i<_RecordCount;i++)
					if (m_lvwEmpresas._getIntColumnValue(i,"Activo")==1) sel=i;
				if (_RecordCount>0)
					m_lvwEmpresas._setSelectedItemIndex(sel,false);
			}
		});

		m_lvwEmpresas._Load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mNova=menu.add(1, MNU_NovaEmpresa, 0, "Nova Empresa");
		if (bigscr)
			mNova.setIcon(R.drawable.data_64);
		else
			mNova.setIcon(R.drawable.data_48);

		MenuItem mAlterar=menu.add(1, MNU_AlterarEmpresa, 0, "Alterar Empresa");
		if (bigscr)
			mAlterar.setIcon(R.drawable.save_as_64);
		else
			mAlterar.setIcon(R.drawable.save_as_48);

		MenuItem mActivar=menu.add(1, MNU_ActivarEmpresa, 0, "Activar Empresa");
		if (bigscr)
			mActivar.setIcon(R.drawable.recycle_64);
		else
			mActivar.setIcon(R.drawable.recycle_48);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==MNU_NovaEmpresa) {
			// "N" with record 0 opens frmConfig for a new company; "A" with the selected
			// NumRegisto opens it on that row.
			Intent it=frmConfig.GetBaseIntent(ctx, "N", 0);
			startActivityForResult(it, MainMod.FRMCONFIG);
		} else if (item.getItemId()==MNU_AlterarEmpresa) {
			Empresa emp=GetEmpresaSel();
			if (emp!=null) {
				Intent it=frmConfig.GetBaseIntent(ctx, "A", emp.getNumRegisto());
				startActivityForResult(it, MainMod.FRMCONFIG);
			}
		} else if (item.getItemId()==MNU_ActivarEmpresa) {
			final Empresa emp=GetEmpresaSel();
			if (emp!=null) {
				// The active company's flags already hold, so nothing is changed.
				if (emp.getActivo()==1) {
					new Alert(ctx).ShowInfoAlert("Atenção", "A empresa seleccionada já é a empresa activa!", "OK");
				} else {
					String nome=emp.getNomeEmpresa();
					// A blank name falls back to server and database, e.g. "srv01.Gestao".
					if (nome==null || nome.trim().length()==0)
						nome=emp.getSQLServer()+"."+emp.getSQLDatabase();
					Alert a=new Alert(ctx);
					a.ShowOkCancelAlert("Activar Empresa", "Pretende activar a empresa\n"+nome+"\nVendedor("+emp.getVendedor()+")?");
					// The listener is attached after the alert is shown. Button 1 is taken as the
					// confirmation, and only then are the flags changed, the old connections
					// closed and the list reloaded so that the Activa column moves.
					a.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context context, int button, String selkey, String seltext, String listaselecionados) {
							if (button==1) {
								ActivaEmpresa(emp.getNumRegisto());
								FechaEmpresaAnterior();
								Toast.makeText(ctx, "Empresa activada", Toast.LENGTH_SHORT).show();
								m_lvwEmpresas._Load();
							}
						}
					});
				}
			}
		}
		// Returns false for every item, after handling it.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==MainMod.FRMCONFIG && resultCode==RESULT_OK) {
			// frmConfig deixa a empresa gravada como activa
			FechaEmpresaAnterior();
			m_lvwEmpresas._Load();
		}
	}

	private Empresa GetEmpresaSel() {
		int i=m_lvwEmpresas._getSelectedRecordIndex();
		// An empty list, or an index outside 0 to count-1, counts as no selection: the user is
		// told and null is returned, which both callers treat as nothing to do.
		if (m_lvwEmpresas._getRecordCount()<=0 || i<0 || i>=m_lvwEmpresas._getRecordCount()) {
			new Alert(ctx).ShowInfoAlert("Atenção", "Não seleccionou nenhuma empresa!", "OK");
			return null;
		}
		Empresa emp=new Empresa();
		emp.setNumRegisto(m_lvwEmpresas._getIntColumnValue(i, "NumRegisto"));
		emp.setActivo(m_lvwEmpresas._getIntColumnValue(i, "Activo"));
		emp.setNomeEmpresa(m_lvwEmpresas._getStringColumnValue(i, "NomeEmpresa"));
		emp.setSQLServer(m_lvwEmpresas._getStringColumnValue(i, "SQLServer"));
		emp.setSQLDatabase(m_lvwEmpresas._getStringColumnValue(i, "SQLDatabase"));
		emp.setVendedor(m_lvwEmpresas._getStringColumnValue(i, "Vendedor"));
		return emp;
	}

	// As mesmas alterações de Activo/LastActivo que o frmConfig faz ao gravar
	private void ActivaEmpresa(int numreg) {
		DB_Config db=new DB_Config(ctx, MainMod.DB_ConfigName);
		db.open();
		// All four updates run in one transaction. Any exception skips setTransactionSuccessful,
		// so endTransaction rolls them all back and the flags stay as they were.
		db.Database().beginTransaction();
		try {
			db.Database().execSQL("Update Configura Set LastActivo=0");
			// LastActivo takes each row's current Activo before Activo is cleared and then set on
			// the chosen row alone. For example, with row 1 active and row 2 inactive, activating
			// 2 leaves row 1 with LastActivo 1 and Activo 0, and row 2 with LastActivo 0 and
			// Activo 1.
			db.Database().execSQL("Update Configura Set LastActivo=Activo");
			db.Database().execSQL("Update Configura Set Activo=0");
			db.Database().execSQL("Update Configura Set Activo=1 Where NumRegisto=?", new Object[]{numreg});
			db.Database().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.Database().endTransaction();
		db.close();
	}

	// Fecha as ligações partilhadas da empresa anterior, para que o frmMenu carregue a activa
	private void FechaEmpresaAnterior() {
		// Each shared connection is closed only when open.
		if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
		if (MainMod.dbInv_IsOpen()) MainMod.dbInv.close();
		if (MainMod.dbImg_IsOpen()) MainMod.dbImg.close();
	}
}
