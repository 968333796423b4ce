/*
 * Computes order totals for one client from the Movimentos lines joined to Produtos in the company
 * database. Each line gives a gross amount plus a per-unit extra, cascaded discounts, and an Iva
 * amount. Taxable bases are grouped by TaxaIva in a map. The client's FormulaIva picks whether
 * TotalIva is the sum of line amounts or the sum of per-rate amounts. Every stage goes through
 * MainMod.Arredonda_Valores, and the results are left in the four public fields.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TotaisEncomenda {
        public double TotalIliq=0;
        public double TotalIva=0;
        public double TotalDescontos=0;
        public double TotalGeral=0;

        /**
         * NumEmp selects the database opened through DB_Empresa, and CodCliente selects both the
         * movement lines and the client's FormulaIva. All of the work, including the database
         * reads, runs on the caller's thread.
         */
        public TotaisEncomenda(Context ctx,String NumEmp, String CodCliente) {

                double Quantidade=0;
                double Preco=0;
                double Desconto1=0;
                double Desconto2=0;
                double Desconto3=0;
                double TaxaIva=0;
                double TotalDesconto_l_l=0;
                double TotalLiquido_l_f=0;
                double Iva_l_u=0;
                String rIvaIncluido="";
                double ImpostoQuantidade = 0;
        
                DB_Empresa objDB = new DB_Empresa(ctx, NumEmp);
                objDB.open();
                Cursor ret;
                // Keyed by String.valueOf(TaxaIva), so a rate of 23 becomes "23.0". LinkedHashMap
                // keeps the rates in the order they first appear.
                Map<String, TotIva> listaIva = new LinkedHashMap<String, TotIva>();

                String sqlQry = "Select Movimentos.*,Produtos.ValorImposto,Produtos.Descricao as produtoNome, Produtos.IvaIncluido, Produtos.TaxaIva from Movimentos";
                sqlQry+=" inner join produtos on produtos.codigo=movimentos.produto";
                sqlQry+=" Where movimentos.cliente=?";

                // The client code is bound as a parameter, not concatenated into the SQL.
                ret = objDB.Database().rawQuery(sqlQry, new String[]{CodCliente});

                // With no rows, every total stays 0 and the map stays empty.
                while (ret.moveToNext()) {
                        Quantidade = ret.getDouble(ret.getColumnIndex("Quantidade"));
                        Preco = ret.getDouble(ret.getColumnIndex("Preco"));
                        Desconto1 = ret.getDouble(ret.getColumnIndex("Desconto1"));
                        Desconto2 = ret.getDouble(ret.getColumnIndex("Desconto2"));
                        Desconto3 = ret.getDouble(ret.getColumnIndex("Desconto3"));
                        TaxaIva = ret.getDouble(ret.getColumnIndex("TaxaIva"));
                        ImpostoQuantidade = ret.getDouble(ret.getColumnIndex("ValorImposto"));

                        rIvaIncluido = ret.getString(ret.getColumnIndex("IvaIncluido"));
                        if (rIvaIncluido == "S") {
                                Preco = Funcoes.Arredonda(Preco / 1.0 + (TaxaIva / 100), MainMod.Config_DecimaisPreco);
                        }

                        // ValorImposto is per unit. For example, 0.10 with Quantidade 5 gives
                        // 0.50, which is added to the line but never discounted.
                        double subtotalImposto = ImpostoQuantidade * Quantidade;

                        double TotalBruto = Preco * Quantidade;
                        TotalBruto = MainMod.Arredonda_Valores(ctx, "C", CodCliente, TotalBruto, 4);

                        //Descontos em cascata, cada um sobre o valor ja descontado
                        TotalDesconto_l_l = Funcoes.Arredonda(TotalBruto * (Desconto1 / 100.0), 4);
                        // Worked case: TotalBruto 100 with Desconto1 10 and Desconto2 5 gives 10,
                        // then (100-10)*0.05 = 4.5, so the total is 14.5 rather than 15.
                        TotalDesconto_l_l += Funcoes.Arredonda((TotalBruto - TotalDesconto_l_l) * (Desconto2 / 100.0), 4);
                        TotalDesconto_l_l += Funcoes.Arredonda((TotalBruto - TotalDesconto_l_l) * (Desconto3 / 100.0), 4);
                        //Desconto Valor a Linha a apresentar na linha
                        TotalDesconto_l_l = MainMod.Arredonda_Valores(ctx, "C", CodCliente, TotalDesconto_l_l, 5);

                        // Continuing the example: 100 + 0.50 = 100.50. The discount is not
                        // subtracted here; it is kept apart for the Iva base and for TotalGeral.
                        TotalLiquido_l_f = TotalBruto + subtotalImposto;               //Total a acumular para totais rodapé

                        // Example: (100.50 - 14.5) * 23/100 = 86.00 * 0.23 = 19.78 before
                        // rounding.
                        Iva_l_u = MainMod.Arredonda_Valores(ctx, "C", CodCliente, (TotalLiquido_l_f - TotalDesconto_l_l) * (TaxaIva / 100.0), 6); //Iva a Linha a acumular para iva total

                        // TotalIliq accumulates amounts before discount, and the discounts
                        // accumulate separately in TotalDescontos.
                        TotalIliq = TotalIliq + TotalLiquido_l_f;
                        TotalIva = TotalIva + Iva_l_u;
                        TotalDescontos = TotalDescontos + TotalDesconto_l_l;

                        // A repeated rate adds its discounted base to the existing entry instead
                        // of creating a second one.
                        if (listaIva.containsKey(String.valueOf(TaxaIva))) {
                                listaIva.get(String.valueOf(TaxaIva)).Incidencia =
                                        listaIva.get(String.valueOf(TaxaIva)).Incidencia + TotalLiquido_l_f - TotalDesconto_l_l;

                        } else {
                                TotIva linhaIva = new TotIva();
                                linhaIva.Incidencia = TotalLiquido_l_f - TotalDesconto_l_l;
                                linhaIva.Taxa = TaxaIva;

                                listaIva.put(String.valueOf(TaxaIva), linhaIva);
                        }
                }
                ret.close();

                Iterator cursor = listaIva.values().iterator();
                while (cursor.hasNext()) {
                        TotIva linhaIva = (TotIva) cursor.next();

                        // At this point only Incidencia holds a sum. Desconto and Valor are still
                        // 0 unless the FormulaIva branch sets Valor.
                        linhaIva.Incidencia = MainMod.Arredonda_Valores(ctx, "C", CodCliente, linhaIva.Incidencia, 1);
                        linhaIva.Desconto = MainMod.Arredonda_Valores(ctx, "C", CodCliente, linhaIva.Desconto, 2);
                        linhaIva.Valor = MainMod.Arredonda_Valores(ctx, "C", CodCliente, linhaIva.Valor, 3);
                }

                //Calculo Total Iva Modo de Calculo

                Cursor ctmp= objDB.Database().rawQuery("Select FormulaIva from Clientes Where Codigo=?", new String[]{CodCliente});
                // Stays -1 when the client row is missing, and any value other than 1 keeps the
                // line-summed TotalIva.
                int FormulaIva=-1;
                if(ctmp.moveToFirst()) {
                        FormulaIva=ctmp.getInt(ctmp.getColumnIndex("FormulaIva"));
                }
                ctmp.close();

                // The database is closed after its last query; the steps below work only on the
                // map and the fields.
                objDB.close();

                // Replaces the line-summed TotalIva with one amount per rate, so rounding is
                // applied once per rate instead of once per line.
                if (FormulaIva == 1) {
                        TotalIva = 0;
                        cursor = listaIva.values().iterator();
                        while (cursor.hasNext()) {
                                TotIva linhaIva = (TotIva) cursor.next();
                                // Example: Incidencia 86.00 at Taxa 23 gives 19.78.
                                linhaIva.Valor = (linhaIva.Incidencia * linhaIva.Taxa) / 100.0;
                                linhaIva.Valor = MainMod.Arredonda_Valores(ctx, "C", CodCliente, linhaIva.Valor, 3);
                                TotalIva += linhaIva.Valor;
                        }
                }

                TotalIliq = MainMod.Arredonda_Valores(ctx, "C", CodCliente, TotalIliq, 7);
                TotalDescontos = MainMod.Arredonda_Valores(ctx, "C", CodCliente, TotalDescontos, 8);
                TotalIva = MainMod.Arredonda_Valores(ctx, "C", CodCliente, TotalIva, 9);
                // Example: 100.50 - 14.50 + 19.78 = 105.78.
                TotalGeral = TotalIliq - TotalDescontos + TotalIva; //Soma Totais Ja arredondados
                TotalGeral = MainMod.Arredonda_Valores(ctx, "C", CodCliente, TotalGeral, 10);

                return;
        }
}
