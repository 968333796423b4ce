/*
 * Mutable holder grouping a bonus amount with two text fields.
 */
package solnelia.elsif;

public class FuncoesWEuroGest_GetBonus_RET {
	
	double GetBonus_RET = 0.0;
	String strProduto_RET = "";
	String strComDeducao_RET = "";

}
