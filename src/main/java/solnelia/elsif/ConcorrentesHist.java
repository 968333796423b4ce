/*
 * Serializable, package-private data holder with no methods, for one history entry with GUID,
 * date, product, Concorrente, value and notes.
 */
package solnelia.elsif;

import java.io.Serializable;

public class ConcorrentesHist implements Serializable
{

	private static final long serialVersionUID = -1714509217966092976L;
	int NumRegisto;
	String GUID;
	String Data;
	String Produto;
	String ProdutoDescricao;
	String Concorrente;
	double PReco;
	String Observa;
	String EnviacoECN;

}
