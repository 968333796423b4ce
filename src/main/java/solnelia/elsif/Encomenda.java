/*
 * Holds an order as a list of lines. Find returns the first line whose Produto equals the given
 * code, or null when none matches.
 */
package solnelia.elsif;

import java.io.Serializable;
import java.util.ArrayList;

public class Encomenda implements Serializable {
 private static final long serialVersionUID = -6522109033074182462L;

 public EncomendaLinha Find(String produto) {
  for (EncomendaLinha el:m_lista)
   if (el.Produto.equals(produto))
    return el;
  return null;
 }

 public void add(EncomendaLinha enc) {
  m_lista.add(enc);
 }


 private ArrayList <EncomendaLinha> m_lista = new ArrayList<EncomendaLinha>(); 
}
