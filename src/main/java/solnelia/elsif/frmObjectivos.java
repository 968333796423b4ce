/*
 * Lists the objectives whose date range includes today, each with the summed movement quantity for
 * its product in that range. Each objective is classed as red (nothing sold or no positive
 * target), yellow (partial), green (met) or blue (exceeded). Loading runs in an AsyncTask:
 * LoadObjectivos fills mobjectivos and the four totals off the UI thread, then onPostExecute
 * filters them into mobjectivosgrid, attaches the adapter and shows the percentages. Four menu
 * items toggle per-status visibility flags, which are persisted through SaveSettings and applied
 * by CopyToColGrid before the adapter is notified.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmObjectivos extends Activity {

	/**
	 * mobjectivos holds every loaded row; mobjectivosgrid is the filtered copy the adapter reads,
	 * rebuilt by CopyToColGrid on each call.
	 */
	private ArrayList<ObjectivoItem> mobjectivos, mobjectivosgrid;
	private Context mctx;
	private ObjectivosAdapter madapter;
	private ListView lvwobj;
	private TextView lblRed, lblYellow, lblGreen, lblBlue;

	/**
	 * Counts written by LoadObjectivos; each row lands in exactly one colour, so the four colour
	 * totals add up to mtotregs.
	 */
	private int mtotregs = 0, mtotred = 0, mtotyellow = 0, mtotgreen = 0,
			mtotblue = 0;
	/**
	 * Visibility flags per status: 1 means shown, 0 means hidden; they are toggled with 1 - value,
	 * so they stay in {0, 1}.
	 */
	private int checkred = 1, checkyellow = 1, checkgreen = 1, checkblue = 1;

	private boolean bigscr;

	/**
	 * Menu item ids matched in onOptionsItemSelected; the order argument in onCreateOptionsMenu is
	 * separate from these.
	 */
	private static int mnuRed = 0, mnuYellow = 1, mnuGreen = 2, mnuBlue = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr) {
			setContentView(R.layout.frmobjectivos_tab);
		} else {
			setContentView(R.layout.frmobjectivos);
		}
		mctx = this;

		lblRed = (TextView) findViewById(R.id.lblobj_red);
		lblYellow = (TextView) findViewById(R.id.lblobj_yellow);
		lblGreen = (TextView) findViewById(R.id.lblobj_green);
		lblBlue = (TextView) findViewById(R.id.lblobj_blue);
		lblRed.setText("");
		lblYellow.setText("");
		lblGreen.setText("");
		lblBlue.setText("");

		lvwobj = (ListView) findViewById(R.id.lvwobj);

		SetCorCab((TextView) findViewById(R.id.lvwobj_cabstat));
		SetCorCab((TextView) findViewById(R.id.lvwobj_cabobj));
		SetCorCab((TextView) findViewById(R.id.lvwobj_cabqty));
		SetCorCab((TextView) findViewById(R.id.lvwobj_cabproduto));
		SetCorCab((TextView) findViewById(R.id.lvwobj_cabdtini));
		SetCorCab((TextView) findViewById(R.id.lvwobj_cabdtfim));

		// Flags are restored before loading, so the first list built in onPostExecute already
		// respects the stored choices.
		checkred = SaveSettings.getIntSetting(mctx, "checkred", 1);
		checkyellow = SaveSettings.getIntSetting(mctx, "checkyellow", 1);
		checkgreen = SaveSettings.getIntSetting(mctx, "checkgreen", 1);
		checkblue = SaveSettings.getIntSetting(mctx, "checkblue", 1);

		setTitle("Objectivos");

		// Returns immediately; the list and labels are filled later in onPostExecute.
		RefreshObjectivos();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Icons are built from the current flags each time the menu is created, grey for a hidden
		// status; this method always uses the 48 variants.
		int ficonred = checkred == 0 ? R.drawable.star_grey_48
				: R.drawable.star_red_48;
		int ficonyellow = checkyellow == 0 ? R.drawable.star_grey_48
				: R.drawable.star_yellow_48;
		int ficongreen = checkgreen == 0 ? R.drawable.star_grey_48
				: R.drawable.star_green_48;
		int ficonblue = checkblue == 0 ? R.drawable.star_grey_48
				: R.drawable.star_blue_48;

		menu.add(0, mnuRed, 1, "Ver Não Cumpridos").setIcon(ficonred);
		menu.add(0, mnuYellow, 2, "Ver Iniciados").setIcon(ficonyellow);
		menu.add(0, mnuGreen, 3, "Ver Cumpridos").setIcon(ficongreen);
		menu.add(0, mnuBlue, 4, "Ver Superados").setIcon(ficonblue);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int ficongrey = !bigscr ? R.drawable.star_grey_48
				: R.drawable.star_grey_64;
		int ficonred = !bigscr ? R.drawable.star_red_48
				: R.drawable.star_red_64;
		int ficonyellow = !bigscr ? R.drawable.star_yellow_48
				: R.drawable.star_yellow_64;
		int ficongreen = !bigscr ? R.drawable.star_green_48
				: R.drawable.star_green_64;
		int ficonblue = !bigscr ? R.drawable.star_blue_48
				: R.drawable.star_blue_64;

		int mnu = item.getItemId();
		if (mnu == mnuRed) {
			// Flips 0 and 1 and stores the new value immediately, so the choice persists across
			// launches.
			checkred = 1 - checkred;
			SaveSettings.setIntSetting(mctx, "checkred", checkred);
			if (checkred == 0) {
				item.setIcon(ficongrey);
			} else {
				item.setIcon(ficonred);
			}
		} else if (mnu == mnuYellow) {
			checkyellow = 1 - checkyellow;
			SaveSettings.setIntSetting(mctx, "checkyellow", checkyellow);
			if (checkyellow == 0) {
				item.setIcon(ficongrey);
			} else {
				item.setIcon(ficonyellow);
			}
		} else if (mnu == mnuGreen) {
			checkgreen = 1 - checkgreen;
			SaveSettings.setIntSetting(mctx, "checkgreen", checkgreen);
			if (checkgreen == 0) {
				item.setIcon(ficongrey);
			} else {
				item.setIcon(ficongreen);
			}
		} else if (mnu == mnuBlue) {
			checkblue = 1 - checkblue;
			SaveSettings.setIntSetting(mctx, "checkblue", checkblue);
			if (checkblue == 0) {
				item.setIcon(ficongrey);
			} else {
				item.setIcon(ficonblue);
			}
		}

		// Rebuilds the filtered list from the full one and redraws it; no database query is
		// repeated.
		CopyToColGrid();
		madapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	private class LoadObjectivosClass extends
			AsyncTask<Void, Void, Void> {

		private ProgressDialog mpgdiag;
		private boolean mfalhou = false;

		/**
		 * The progress dialog is shown on the UI thread before the background work starts and is
		 * closed in onPostExecute.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			mpgdiag = ProgressDialog.show(mctx, "Aguarde por Favor",
					"Carregando Objectivos", true);
		};

		/**
		 * Runs off the UI thread and replaces mobjectivos, madapter and the totals; onPostExecute
		 * reads them after this returns.
		 */
		protected Void doInBackground(Void... params) {
			LoadObjectivos();
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				CopyToColGrid();
				lvwobj.setAdapter(madapter);
				double dvred, dvyellow, dvgreen, dvblue;
				// Avoids dividing by zero when no objective is active today; all labels then show
				// 0 %.
				if (mtotregs == 0) {
					dvred = 0;
					dvyellow = 0;
					dvgreen = 0;
					dvblue = 0;
				} else {
					// Example: 8 rows with 3 red gives 3 / 8 * 100 = 37.5, shown as "37 %" because
					// of the int cast below; truncation can make the four labels sum to less than
					// 100.
					dvred = (double) mtotred / (double) mtotregs * 100;
					dvyellow = (double) mtotyellow / (double) mtotregs * 100;
					dvgreen = (double) mtotgreen / (double) mtotregs * 100;
					dvblue = (double) mtotblue / (double) mtotregs * 100;
				}
				lblRed.setText(String.valueOf((int) dvred) + " % Não Iniciados");
				lblYellow.setText(String.valueOf((int) dvyellow) + " % Iniciados");
				lblGreen.setText(String.valueOf((int) dvgreen) + " % Cumpridos");
				lblBlue.setText(String.valueOf((int) dvblue) + " % Superados");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Kept outside the try, so the dialog is dismissed even when filling the list or
			// labels throws.
			mpgdiag.dismiss();
			if (mfalhou) {
				Toast.makeText(mctx, "Erro ao carregar objectivos",
						Toast.LENGTH_LONG).show();
			}
		}

		private void LoadObjectivos() {
			String ssql = "";
			Cursor rs;

			// A fresh list and adapter are created on every load, replacing any earlier ones.
			mobjectivos = new ArrayList<ObjectivoItem>();
			madapter = new ObjectivosAdapter();

			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {

				db.open();
				// The correlated subquery sums Movimentos.Quantidade for the objective's product
				// between its start and end dates, inclusive, and IfNull turns "no movements" into
				// 0. Both parameters receive today's date, keeping only objectives whose range
				// contains today. The inner join drops objectives whose product has no Produtos
				// row.
				ssql = "Select TabObjectivos.Quantidade as Objectivo, IfNull((SELECT Sum(Quantidade) FROM Movimentos Where Movimentos.Produto= TabObjectivos.Produto and Movimentos.Data >= TabObjectivos.DataInicial and Movimentos.Data <=TabObjectivos.DataFinal),0) as Quantidade, TabObjectivos.Produto, Produtos.Descricao, TabObjectivos.DataInicial, TabObjectivos.DataFinal from TabObjectivos Inner Join Produtos on Produtos.Codigo = TabObjectivos.Produto Where TabObjectivos.DataInicial <=? and TabObjectivos.DataFinal >=? Order By Produtos.Descricao ";
				String[] dados = { Funcoes.getCurrentDateAMD(),
						Funcoes.getCurrentDateAMD() };

				rs = db.Database().rawQuery(ssql, dados);
				// The total is taken from the cursor's row count before iterating; each row then
				// adds to exactly one colour count below.
				mtotregs = rs.getCount();
				mtotred = 0;
				mtotyellow = 0;
				mtotgreen = 0;
				mtotblue = 0;
				while (rs.moveToNext()) {
					double obj = rs.getDouble(rs.getColumnIndex("Objectivo"));
					double qty = rs.getDouble(rs.getColumnIndex("Quantidade"));

					int status = 0;
					// Example with obj 10: qty 0 is red, qty 4 is yellow, qty 10 is green and qty
					// 12 is blue; an objective of 0 or less is always red whatever the quantity.
					if (obj > 0) {
						if (qty == 0) {
							mtotred += 1;
							status = 0;
						} else if (qty < obj) {
							mtotyellow += 1;
							status = 1;
						} else if (qty == obj) {
							mtotgreen += 1;
							status = 2;
						} else if (qty > obj) {
							mtotblue += 1;
							status = 3;
						}
					} else {
						mtotred += 1;
						status = 0;
					}

					ObjectivoItem it = new ObjectivoItem(obj, qty,
							rs.getString(rs.getColumnIndex("Produto")),
							rs.getString(rs.getColumnIndex("Descricao")),
							rs.getString(rs.getColumnIndex("DataInicial")),
							rs.getString(rs.getColumnIndex("DataFinal")), status);
					mobjectivos.add(it);
				}
				rs.close();
				db.close();
			} catch (SQLiteException e) {
				mfalhou = true;
				e.printStackTrace();
			} catch (Exception e) {
				mfalhou = true;
				e.printStackTrace();
			}

		}

	}

	private void RefreshObjectivos() {
		LoadObjectivosClass obj = new LoadObjectivosClass();
		obj.execute();
	}

	private class ObjectivosAdapter extends BaseAdapter {

		/**
		 * Reads mobjectivosgrid rather than mobjectivos, so CopyToColGrid must run before the
		 * adapter is attached or notified.
		 */
		public int getCount() {
			return mobjectivosgrid.size();
		}

		public Object getItem(int position) {
			return mobjectivosgrid.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ObjectivoItem oi = mobjectivosgrid.get(position);

			// A recycled row view is reused as is; a new one is inflated only when none is given,
			// using the layout that matches bigscr.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) {
					v = vi.inflate(R.layout.frmobjectivoslista_tab, null);
				} else {
					v = vi.inflate(R.layout.frmobjectivoslista, null);
				}
				// The id is set only when the view is inflated, so a recycled view keeps the
				// position it was first created for.
				v.setId(position);
			}

			try {
				ImageView vred, vyellow, vgreen, vblue;
				vred = (ImageView) v.findViewById(R.id.lvwobj_stat_red);
				vyellow = (ImageView) v.findViewById(R.id.lvwobj_stat_yellow);
				vgreen = (ImageView) v.findViewById(R.id.lvwobj_stat_green);
				vblue = (ImageView) v.findViewById(R.id.lvwobj_stat_blue);

				// Every branch sets all four stars because recycled views keep the previous row's
				// visibility; exactly one star matches Status 0 to 3.
				if (oi.Status == 0) {
					vred.setVisibility(View.VISIBLE);
					vyellow.setVisibility(View.INVISIBLE);
					vgreen.setVisibility(View.INVISIBLE);
					vblue.setVisibility(View.INVISIBLE);
				} else if (oi.Status == 1) {
					vred.setVisibility(View.INVISIBLE);
					vyellow.setVisibility(View.VISIBLE);
					vgreen.setVisibility(View.INVISIBLE);
					vblue.setVisibility(View.INVISIBLE);
				} else if (oi.Status == 2) {
					vred.setVisibility(View.INVISIBLE);
					vyellow.setVisibility(View.INVISIBLE);
					vgreen.setVisibility(View.VISIBLE);
					vblue.setVisibility(View.INVISIBLE);
				} else if (oi.Status == 3) {
					vred.setVisibility(View.INVISIBLE);
					vyellow.setVisibility(View.INVISIBLE);
					vgreen.setVisibility(View.INVISIBLE);
					vblue.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView tt;

			tt = (TextView) v.findViewById(R.id.lvwobj_obj);
			// Target and achieved quantities use the configured number of quantity decimals, and
			// dates are formatted through gData.
			tt.setText(Funcoes.FDNum(oi.Objectivo,
					MainMod.Config_DecimaisQuantidade));

			tt = (TextView) v.findViewById(R.id.lvwobj_qty);
			tt.setText(Funcoes.FDNum(oi.Quant, MainMod.Config_DecimaisQuantidade));

			tt = (TextView) v.findViewById(R.id.lvwobj_produtocod);
			tt.setText(oi.ProdutoCod);

			tt = (TextView) v.findViewById(R.id.lvwobj_produtodesc);
			tt.setText(oi.ProdutoDesc);

			tt = (TextView) v.findViewById(R.id.lvwobj_dtini);
			tt.setText(Funcoes.gData(oi.DtIni));

			tt = (TextView) v.findViewById(R.id.lvwobj_dtfim);
			tt.setText(Funcoes.gData(oi.DtFim));

			return v;
		}

	}

	/**
	 * One objective row as loaded; Status is derived in LoadObjectivos from the target and
	 * achieved quantity, never from the database.
	 */
	private class ObjectivoItem {
		public double Objectivo, Quant;
		public String ProdutoCod, ProdutoDesc, DtIni, DtFim;
		public int Status; // 0-Red 1-Yellow 2-Green 3-Blue

		public ObjectivoItem(double obj, double qty, String produtocod,
				String produtodesc, String dtini, String dtfim, int status) {
			this.Objectivo = obj;
			this.Quant = qty;
			this.ProdutoCod = produtocod;
			this.ProdutoDesc = produtodesc;
			this.DtIni = dtini;
			this.DtFim = dtfim;
			this.Status = status;
		}
	}

	/**
	 * Does nothing for a null view, so a layout may leave out any of the header cells.
	 */
	private void SetCorCab(TextView tvw) {
		if (tvw == null) {
			return;
		}
		tvw.setBackgroundColor(Color.LTGRAY);
		tvw.setTextColor(Color.BLACK);
	}

	/**
	 * Builds a new list keeping each item whose status flag is 1; statuses outside 0 to 3 are
	 * always kept. Example: with checkgreen 0, items with statuses [0, 2, 3] become [0, 3].
	 */
	private void CopyToColGrid() {
		mobjectivosgrid = new ArrayList<ObjectivoItem>();
		for (ObjectivoItem oi : mobjectivos) {

			// 0-Red 1-Yellow 2-Green 3-Blue
			if (oi.Status == 0) {
				if (checkred == 0) {
					continue;
				}
			} else if (oi.Status == 1) {
				if (checkyellow == 0) {
					continue;
				}
			} else if (oi.Status == 2) {
				if (checkgreen == 0) {
					continue;
				}
			} else if (oi.Status == 3) {
				if (checkblue == 0) {
					continue;
				}
			}

			mobjectivosgrid.add(oi);
		}
	}

}
