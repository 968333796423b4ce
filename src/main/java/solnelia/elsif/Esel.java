/*
 * A Spinner that shows a list of texts while keeping a parallel list of keys, both loaded from one
 * string of key:text pairs separated by semicolons. Selecting an item stores its position in
 * actualpos and calls the registered listener. GetChave and GetTexto read the two lists at that
 * position, and SetChave selects an item by its key.
 */
package solnelia.elsif;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class Esel extends Spinner {
 /**
  * chaves and Textos always have the same length and share indexes with the adapter built over
  * Textos.
  */
 ArrayList<String> chaves = new ArrayList<String>();
 ArrayList<String> Textos = new ArrayList<String>();

 OnSelClickListener onSelClicou = null;

 public static interface OnSelClickListener {
  void onSelClick();
 }

 public void setOnSelClickListener(OnSelClickListener l) {
  onSelClicou = l;
 }

 int actualpos;
 Spinner sp;

 public Esel(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
  iniciar();
 }

 public Esel(Context context, AttributeSet attrs) {
  super(context, attrs);
  iniciar();
 }

 private void iniciar() {
  sp = this;
  sp.setOnItemSelectedListener(new OnItemSelectedListener() {

  @Override
  public void onItemSelected(AdapterView<?> parentView,
                                                        View selectedItemView, int position, long id) {
   // Keeps the position so GetChave and GetTexto can read it later. The listener is called after
   // the position is stored.
   actualpos = position;
   if (onSelClicou != null)
    onSelClicou.onSelClick();
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0) {
  }

 });

 }

 public Esel(Context context) {
  super(context);
  iniciar();

 }

 /**
  * Returns "" when the list is empty; otherwise the key at the last selected position.
  */
 public String GetChave() {
  if (chaves.size() == 0)
   return "";
  return chaves.get(actualpos);
 }

 public String GetTexto() {
  if (Textos.size() == 0)
   return "";
  return Textos.get(actualpos);
 }

 /**
  * A key that is not in the list leaves both the selection and actualpos unchanged.
  */
 public void SetChave(String chave) {
  if (chaves.contains(chave)) {
   int pos = chaves.indexOf(chave);
   sp.setSelection(pos);
   actualpos = pos;
  }
 }

 /**
  * Blank text empties both lists and sets an empty adapter. Otherwise each entry is split on ":"
  * into a key and a text. For example, "A:Alpha;B" gives keys [A, B] and texts [Alpha, ""], and in
  * "A:x:y" the part after the second colon is dropped.
  */
 public void SetLista(String texto) {
  if (texto.trim().length() == 0) {
   chaves = new ArrayList<String>();
   Textos = new ArrayList<String>();
   ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, Textos);
   sp.setAdapter(adapter);
   return;
  }

  String[] linhas = texto.split(";");
  sp = this;
  chaves = new ArrayList<String>();
  Textos = new ArrayList<String>();

  for (int a = 0; a < linhas.length; a++) {
   String[] partes = linhas[a].split(":");
   chaves.add(partes[0]);
   if (partes.length > 1) {
    Textos.add(partes[1]);
   } else {
    Textos.add("");
   }
  }

  ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_dropdown_item_1line, Textos);
  sp.setAdapter(adapter);
 }
}
