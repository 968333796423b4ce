/*
 * Plain holder for a record number and its observation text.
 */
package solnelia.elsif;

public class Observacao
{
	public Observacao()
	{
		
	}

	int NumRegisto;
	public String Observacao;
}
