/*
 * Looks up the quantity bonus for one customer, product and warehouse on a date, doing all the
 * work in the constructor. The result goes into the public fields Bonus and CodigoBonus. It first
 * selects one rule row from Bonus, then walks that rule's tiers in BonusPatamares. If the database
 * cannot be opened, both fields keep their defaults of 0.0 and "".
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

public class GetBonus
{
	
	public double Bonus = 0.0;
	public String CodigoBonus = "";

	public GetBonus(Context ctx, String dbemp, String strcliente, String strProduto, String strArmazem, String data, double Quantidade)
	{

		DB_Empresa dbemp_ = new DB_Empresa(ctx, dbemp);
		try
		{
			dbemp_.open();
		}
		catch (Exception e)
		{
			return;
		}

		// Dates compare as text, so range matching and the ordering below are only correct for a
		// fixed-width, most-significant-first date format.
		String Statement = "Select * from Bonus  where Cliente=? and Produto=? and Armazem=? And ( (DataInicial='' and DataFinal='') or  (DataInicial<=? and DataFinal>=?))";
		Statement = Statement + " order by DataInicial,DataFinal";
		String strData = String.valueOf(data);
		Cursor curBonus = dbemp_.Database().rawQuery(Statement,new String[]{strcliente,strProduto,strArmazem,strData,strData});
		String DataInicial = "";
		String DataFinal="";
		String DataInicialSel = "";
		String DataFinalSel = "";
		String Codigo = "";
		String Formula = "";
		while (curBonus.moveToNext())
		{
			DataInicial = curBonus.getString(curBonus.getColumnIndex("DataInicial")); 
			DataFinal = curBonus.getString(curBonus.getColumnIndex("DataFinal")); 			
			// An undated row wins at once and ends the scan; empty strings sort first under the
			// DataInicial ordering, so such a row is met before any dated one.
			if (DataInicial.equals("") && DataFinal.equals(""))
			{
				Codigo=curBonus.getString(curBonus.getColumnIndex("Codigo")); 
				String s = curBonus.getString(curBonus.getColumnIndex("FormulaAcumulativa"));
				if (s.equals("S"))
					Formula = "A";

				s = curBonus.getString(curBonus.getColumnIndex("FormulaPatamar"));
				if (s.equals("S"))
					Formula = "P";
				break;
			}
			
			// The first dated row seeds the selection, so the containment test below accepts it by
			// comparing it with itself.
			if (DataInicialSel.equals("") || DataFinalSel.equals(""))
			{
				DataFinalSel = DataFinal;
				DataInicialSel = DataInicial;
			}

			// keep the narrowest period found so far
			if ((DataInicial.compareTo(DataInicialSel) >=0) && (DataFinal.compareTo(DataFinalSel) <=0))
			{
				Codigo=curBonus.getString(curBonus.getColumnIndex("Codigo")); 
				String s = curBonus.getString(curBonus.getColumnIndex("FormulaAcumulativa"));
				if (s.equals("S"))
					Formula = "A";

				// When both flags are "S", FormulaPatamar is checked second and wins, giving "P".
				s = curBonus.getString(curBonus.getColumnIndex("FormulaPatamar"));
				if (s.equals("S"))
					Formula = "P";
				DataFinalSel = DataFinal;
				DataInicialSel = DataInicial;
			}
		}
		curBonus.close();

		Cursor curBonusPatamar = dbemp_.Database().rawQuery("Select limiteminimo,limitemaximo,bonusquantidade from BonusPatamares where Codigo=? order by LimiteMinimo,LimiteMaximo",new String[]{Codigo});
		double LimiteMinimo,LimiteMaximo,Bonus,BonusCalculado;
		Bonus=0;
		BonusCalculado=0;
		while (curBonusPatamar.moveToNext())
		{
			LimiteMinimo=curBonusPatamar.getDouble(curBonusPatamar.getColumnIndex("LimiteMinimo")); 
			LimiteMaximo=curBonusPatamar.getDouble(curBonusPatamar.getColumnIndex("LimiteMaximo"));
			Bonus=curBonusPatamar.getDouble(curBonusPatamar.getColumnIndex("BonusQuantidade"));
			// With formula "A" every tier overwrites the result with floor(Quantidade /
			// LimiteMaximo) * Bonus, so the last tier in order decides. For example, Quantidade
			// 25, LimiteMaximo 10 and Bonus 2 give floor(2.5) * 2 = 4.
			if (Formula =="A")
			{
				BonusCalculado= Math.floor(Quantidade/LimiteMaximo)*Bonus;
				continue;
			}
			// Otherwise the tier whose inclusive range holds Quantidade sets the bonus, a later
			// match overrides an earlier one, and no match leaves 0. For example, tiers 1–9 → 1
			// and 10–19 → 3 with Quantidade 12 give 3.
			if ((Quantidade >=LimiteMinimo) && (Quantidade <=LimiteMaximo))
				BonusCalculado= Bonus;
		}		
		curBonusPatamar.close();
		dbemp_.close();
		this.Bonus=BonusCalculado;
		this.CodigoBonus=Codigo;

		

	}

}
