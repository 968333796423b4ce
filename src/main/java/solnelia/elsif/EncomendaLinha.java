/*
 * Carries one order line as public fields and can be serialized with Encomenda. Amounts default to
 * zero, UnidadePos to -1 and Unidade to an empty string.
 */
package solnelia.elsif;

import java.io.Serializable;

public class EncomendaLinha implements Serializable {
 private static final long serialVersionUID = -7105857156441047353L;
 public int NumRegisto;
 public String Cliente;
 public String Produto;
 public String ProdutoDescricao;
 public String Data;
 public String Hora;
 public double Quantidade = 0.0;
 public double Preco = 0;
 public double Desconto1 = 0;
 public double Desconto2 = 0;
 public double Desconto3 = 0;
 public double PrecoImposto = 0;
 public String Promo;
 public String Promocao;
 public String Obs;
 public String ObsGeral;
 public String EnviadoECN;
 public int UnidadePos = -1;
 public String Unidade = "";
 public int ColPos;
 public String DataEntrega;
 public int Proveniencia;
 public int Select = 0;
}
