/*
 * Looks up the price and the three discounts for one client, product and warehouse on a given
 * date, and leaves the results in public fields for the caller. It opens the company database,
 * picks a single tabdescontos record number, and then reads the product row and client row for the
 * configured default price and discounts. If the chosen record exists, its PrecoDesc mode ("P",
 * "D" or "T") overrides the price, the discounts or both. Encontrou becomes "S" only when the
 * record supplied a value. All the work happens in the constructor, and every cursor and the
 * database are closed before it returns.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class VerTabDescontos {

	/**
	 * Results stay at these initial values if the database fails to open; Preco and the discounts
	 * are reset to 0 before the defaults are read.
	 */
	public String Encontrou="N";
	public double Preco=0.00;
	public double Desc1=0.00;
	public double Desc2=0.00;
	public double Desc3=0.00;
	public String PrecoValor="";
	public String Precario="";
	public String DataPromo="";

	public VerTabDescontos(Context context, String cDBEmpresa, String cCliente, String cProduto, String cArmazem, String cData)
	{
		DB_Empresa dbEmp= new DB_Empresa(context,cDBEmpresa);
		try
		{
			dbEmp.open();
		}
		catch (Exception e)
		{
			// Opening failed, so no query runs and every field keeps its initial value.
			return;
		}
		ArrayList<TabDescontosArray> TabDescontosArray = new ArrayList<TabDescontosArray>();
		boolean lWhile=true;
		// In this mode, a record with empty start and end dates for the same client, product and
		// warehouse is taken as the only candidate, and the dated scan below is skipped.
		if (MainMod.Config_TabDescontosMandaDataVazia.equals("1"))
		{
			String		sSql="select NumRegisto from tabdescontos  where DataInicial='' and DataFinal='' and cliente=? and produto=? and armazem=?";

			Cursor cTesteDescontos1= dbEmp.Database().rawQuery(sSql,new String[]{cCliente,cProduto,cArmazem});
			if (cTesteDescontos1.moveToFirst())
			{
				TabDescontosArray.add(new TabDescontosArray(-1,cTesteDescontos1.getInt(cTesteDescontos1.getColumnIndex("NumRegisto")), Integer.MAX_VALUE) );
				lWhile=false;
			}
			cTesteDescontos1.close();
		}
		if (lWhile)
		{
			String		sSql="select NumRegisto,DataInicial,DataFinal,Armazem from tabdescontos  where cliente=? and produto=? and armazem=? order by datainicial desc";
			Cursor cTesteDescontos1= dbEmp.Database().rawQuery(sSql,new String[]{cCliente,cProduto,cArmazem});
			while (cTesteDescontos1.moveToNext()) 
			{
				lWhile=false;
				// Dates are compared as strings, so the range test is lexicographic; a row with
				// empty dates fails it unless cData is also empty.
				if ((cData.compareTo(cTesteDescontos1.getString(cTesteDescontos1.getColumnIndex("DataInicial")))>=0)) 
				{
					if ((cData.compareTo(cTesteDescontos1.getString(cTesteDescontos1.getColumnIndex("DataFinal")))<=0)) 
					{
						lWhile=true;
						TabDescontosArray add=new TabDescontosArray();
						// zero holds the covering period's length in days (DateDiff's "d" result
						// plus one), so shorter periods can be preferred below.
						add.zero=(int) (Funcoes.DateDiff("d",cTesteDescontos1.getString(cTesteDescontos1.getColumnIndex("DataInicial")),cTesteDescontos1.getString(cTesteDescontos1.getColumnIndex("DataFinal")))+1);
						add.dois=Integer.MAX_VALUE;
						add.um=cTesteDescontos1.getInt(cTesteDescontos1.getColumnIndex("NumRegisto"));
						TabDescontosArray.add(add);
					}
				}
				// Registo sem datas: entra com prioridade mínima
				if (!lWhile)
				{
					if (cTesteDescontos1.getString(cTesteDescontos1.getColumnIndex("DataInicial")).equals(""))
					{
						if (cTesteDescontos1.getString(cTesteDescontos1.getColumnIndex("DataFinal")).trim().equals(""))
						{
							TabDescontosArray add=new TabDescontosArray();
							add.zero=-1;
							add.dois=Integer.MAX_VALUE;
							add.um=cTesteDescontos1.getInt(cTesteDescontos1.getColumnIndex("NumRegisto"));
							TabDescontosArray.add(add);
						}
					}
				}
			}
			cTesteDescontos1.close();
		}
		// Picks the covering record with the smallest positive span: with spans 30 and 7 the 7-day
		// record wins, and on a tie the first one wins, which is the later start date given the
		// descending order. dois is always Integer.MAX_VALUE here, so its test always passes.
		int nZero=Integer.MAX_VALUE;
		int nDois=Integer.MAX_VALUE;
		int nUm=0;
		for(TabDescontosArray array : TabDescontosArray) 
		{
			if (array.zero!=-1) 
			{
				if (array.zero>0) 
				{
					if (array.zero<nZero) 
					{
						if (array.dois<=nDois) 
						{
							nZero=array.zero;
							nDois=array.dois;
							nUm=array.um;
						}
					}
				}
			}
			if (array.zero==-1) 
			{
				// An undated entry is taken only if nothing is chosen yet, and any dated entry
				// seen later still replaces it because its span is below the initial nZero.
				if (nUm==0) 
				{
					nUm=array.um;
				}
			}
		}
		String		sSql2="select PrecoDesc,PrecoDigit,PrecoPro,Desc1Digit,Desc2Digit,Desc3Digit,DescCli,DescPro,DataInicial,DataFinal from tabdescontos where numregisto=?";
		// If no candidate was chosen, nUm is still 0 and this query asks for record number 0; when
		// no such row exists, only the defaults below apply.
		Cursor cTesteDescontos2= dbEmp.Database().rawQuery(sSql2,new String[]{String.valueOf(nUm)});
		String sl2="";
		sl2="select codigo," +
				"PrecoVenda1," +
				"PrecoVenda2," +
				"PrecoVenda3," +
				"PrecoVenda4," +
				"PrecoVenda5," +
				"PrecoVenda6," +
				"PrecoVenda7," +
				"desconto1,desconto2,desconto3 " +
				"from produtos where codigo=?";
		Cursor cTabGrupo2= dbEmp.Database().rawQuery(sl2,new String[]{cProduto});
		cTabGrupo2.moveToFirst();
		String sl3="";
		sl3="select codigo,desconto1,desconto2,desconto3,precario from clientes  where codigo=?";
		Cursor cTabGrupo3= dbEmp.Database().rawQuery(sl3,new String[]{cCliente});
		cTabGrupo3.moveToFirst();
		Preco=0;
		Desc1=0;
		Desc2=0;
		Desc3=0;

		try {

			// Default price: "C" reads the PrecoVenda column named by the client's Precario, "P"
			// the one named by Config_Preco; any other setting leaves Preco at 0.
			if (MainMod.Config_TipoPreco.equals("C")) 
			{
				Preco=(cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda"+cTabGrupo3.getString(cTabGrupo3.getColumnIndex("Precario")))));
			}
			else
			{
				if (MainMod.Config_TipoPreco.equals("P")) 
				{
					Preco=(cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda"+MainMod.Config_Preco)));
				}
			}
			if (MainMod.Config_TipoDesconto.equals("C")) 
			{
				Desc1=(cTabGrupo3.getFloat(cTabGrupo3.getColumnIndex("Desconto"+MainMod.Config_Desconto1)));
				Desc2=(cTabGrupo3.getFloat(cTabGrupo3.getColumnIndex("Desconto"+MainMod.Config_Desconto2)));
				Desc3=(cTabGrupo3.getFloat(cTabGrupo3.getColumnIndex("Desconto"+MainMod.Config_Desconto3)));
			}
			else
			{
				if (MainMod.Config_TipoDesconto.equals("P")) 
				{
					Desc1=(cTabGrupo2.getFloat(cTabGrupo2.getColumnIndex("Desconto"+MainMod.Config_Desconto1)));
					Desc2=(cTabGrupo2.getFloat(cTabGrupo2.getColumnIndex("Desconto"+MainMod.Config_Desconto2)));
					Desc3=(cTabGrupo2.getFloat(cTabGrupo2.getColumnIndex("Desconto"+MainMod.Config_Desconto3)));
				}
			}
		}catch(Exception ex){
			cTesteDescontos2.close();
			cTabGrupo2.close();
			cTabGrupo3.close();
			dbEmp.close();
			return;
		}
		// moveToNext on a fresh cursor moves to the first row, so this runs only when the chosen
		// record exists.
		if (cTesteDescontos2.moveToNext()) 
		{
			this.DataPromo="";
			this.DataPromo=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DataInicial"));
			this.DataPromo=this.DataPromo.concat("/");
			this.DataPromo=this.DataPromo.concat(cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DataFinal")));
			// "P" mode changes only the price; the discounts keep the defaults read above.
			if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoDesc")).equals("P")) 
			{
				this.PrecoValor="P";
				if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("PrecoDigit"))!=0) 
				{
					this.Preco=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("PrecoDigit"));
					this.Encontrou="S";
				}
				else
				{
					if (!cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("")) 
					{
						// Precario records PrecoPro even when it is not 1 to 7, but only 1 to 7
						// change the price and set Encontrou.
						this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).equals("1")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda1"));
							this.Encontrou="S";
						}
						else
						{
							if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).equals("2")) 
							{
								this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
								this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda2"));
								this.Encontrou="S";
							}
							else
							{
								if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).equals("3")) 
								{
									this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
									this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda3"));
									this.Encontrou="S";
								}
								else
								{
									if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).equals("4")) 
									{
										this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
										this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda4"));
										this.Encontrou="S";
									}
									else
									{
										if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).equals("5")) 
										{
											this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
											this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda5"));
											this.Encontrou="S";
										}
										else
										{
											if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).equals("6")) 
											{
												this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
												this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda6"));
												this.Encontrou="S";
											}
											else
											{
												if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).equals("7")) 
												{
													this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
													this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda7"));
													this.Encontrou="S";
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoDesc")).equals("D")) 
				{
					// "D" mode zeroes all three discounts, so any discount the record does not
					// supply ends up 0 rather than the default; the price keeps its default.
					this.PrecoValor="D";
					this.Desc1=0;
					this.Desc2=0;
					this.Desc3=0;
					// With no client or product flag, the discounts come from the digit columns,
					// and each nonzero one replaces its zero.
					if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DescCli")).trim().equals("") && cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DescPro")).equals("")) 
					{
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DescPro")).equals("")) 
						{
							if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc1Digit"))!=0) 
							{
								this.Desc1=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc1Digit"));
								this.Encontrou="S";
							}
							if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc2Digit"))!=0) 
							{
								this.Desc2=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc2Digit"));
								this.Encontrou="S";
							}
							if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc3Digit"))!=0) 
							{
								this.Desc3=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc3Digit"));
								this.Encontrou="S";
							}
						}
					}
					else
					{
						if (!cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DescCli")).trim().equals("")) 
						{
							// These read the fixed columns Desconto1 to Desconto3, not the ones
							// chosen by the Config_Desconto settings.
							this.Desc1=cTabGrupo3.getDouble(cTabGrupo3.getColumnIndex("Desconto1"));
							this.Desc2=cTabGrupo3.getDouble(cTabGrupo3.getColumnIndex("Desconto2"));
							this.Desc3=cTabGrupo3.getDouble(cTabGrupo3.getColumnIndex("Desconto3"));
							this.Encontrou="S";
						}
						else
						{
							if (!cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DescPro")).trim().equals("")) 
							{
								this.Desc1=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("Desconto1"));
								this.Desc2=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("Desconto2"));
								this.Desc3=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("Desconto3"));
								this.Encontrou="S";
							}
						}
					}
				}
			}
			// This test runs after the P/D branch and compares the trimmed value, so "T" mode
			// changes both the price and the discounts.
			if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoDesc")).trim().equals("T")) 
			{
				this.PrecoValor="T";
				// The price is chosen as in "P" mode, with each PrecoPro comparison trimmed.
				if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("PrecoDigit"))!=0) 
				{
					this.Preco=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("PrecoDigit"));
					this.Encontrou="S";
				}
				else
				{
					if (!cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("")) 
					{
						this.Precario=cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro"));
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("1")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda1"));
							this.Encontrou="S";
						}
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("2")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda2"));
							this.Encontrou="S";
						}
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("3")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda3"));
							this.Encontrou="S";
						}
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("4")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda4"));
							this.Encontrou="S";
						}
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("5")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda5"));
							this.Encontrou="S";
						}
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("6")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda6"));
							this.Encontrou="S";
						}
						if (cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("PrecoPro")).trim().equals("7")) 
						{
							this.Preco=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("PrecoVenda7"));
							this.Encontrou="S";
						}
					}
				}
				// Discounts start from zero, then the nonzero digit values fill them, and a client
				// or product flag then overwrites all three.
				this.Desc1=0;
				this.Desc2=0;
				this.Desc3=0;
				if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc1Digit"))!=0) 
				{
					this.Desc1=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc1Digit"));
					this.Encontrou="S";
				}
				if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc2Digit"))!=0) 
				{
					this.Desc2=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc2Digit"));
					this.Encontrou="S";
				}
				if (cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc3Digit"))!=0) 
				{
					this.Desc3=cTesteDescontos2.getDouble(cTesteDescontos2.getColumnIndex("Desc3Digit"));
					this.Encontrou="S";
				}
				if (!cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DescCli")).trim().equals("")) 
				{
					this.Desc1=cTabGrupo3.getDouble(cTabGrupo3.getColumnIndex("Desconto1"));
					this.Desc2=cTabGrupo3.getDouble(cTabGrupo3.getColumnIndex("Desconto2"));
					this.Desc3=cTabGrupo3.getDouble(cTabGrupo3.getColumnIndex("Desconto3"));
					this.Encontrou="S";
				}
				else
				{
					if (!cTesteDescontos2.getString(cTesteDescontos2.getColumnIndex("DescPro")).trim().equals(""))
					{
						this.Desc1=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("Desconto1"));
						this.Desc2=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("Desconto2"));
						this.Desc3=cTabGrupo2.getDouble(cTabGrupo2.getColumnIndex("Desconto3"));
						this.Encontrou="S";
					}
				}
			}
		}
		// Reached on the normal path whether or not a record was found, so every cursor and the
		// database are closed here.
		cTesteDescontos2.close();
		cTabGrupo2.close();
		cTabGrupo3.close();
		dbEmp.close();
	}
	
	public class TabDescontosArray
	{
		/**
		 * zero is the covering span in days or -1 for an undated record, um is the record number,
		 * and dois is always Integer.MAX_VALUE in the shown code.
		 */
		public int zero,um,dois;

		public TabDescontosArray()
		{
			this.zero=0;
			this.um=0;
			this.dois=0;
		}
		
		public TabDescontosArray(int zero,int um,int dois)
		{
			this.zero=zero;
			this.um=um;
			this.dois=dois;
		}
	}

}
