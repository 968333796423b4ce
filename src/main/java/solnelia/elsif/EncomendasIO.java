/*
 * Reads and writes order lines in the Movimentos table of the company database. For a given client
 * and product it inserts an unsent row (EnviadoECN 'N') when none exists, and otherwise updates
 * the existing one. Each writing method opens its own DB_Empresa and closes it at the end of its
 * try block. SQLException is printed and swallowed, so the caller only gets the default result.
 * Prices and discounts come from VerTabDescontos and from the product's quantity discount table.
 * LoadEncomenda gathers all of a client's rows into an Encomenda.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class EncomendasIO {
 Context ctx;

 public EncomendasIO(Context mctx) {
  ctx = mctx;
 }

 /**
  * Sets the quantity of the client's unsent line for a product, inserting the line with price,
  * discounts and promo fields when none exists. It returns 1 only when Quant is 0 and the
  * zero-quantity rows are deleted, and 0 otherwise. Ret, when not null, receives the three
  * discounts that were used.
  */
 public int ActualizaEncomenda(String ActCli, String ActProd, double Quant, CRetUpdateEncomenda Ret) {
  int Result = 0;
  Cursor schedCursor = null;
  int Conta = 0;

  String Data = Funcoes.getCurrentDateAMD();
  String Hora = Funcoes.getCurrentTime();

  boolean CalcDescPromo = false;

  DB_Empresa db = null;
  try {
   db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
   db.open();

   // The count of unsent rows for this client and product decides between the insert and update
   // branches below.
   schedCursor = db.Database().rawQuery("Select COUNT(*) as Conta from Movimentos Where EnviadoECN='N' and Cliente=? and Produto=? ",
    new String[] { ActCli, ActProd });
   if (schedCursor != null) {
    schedCursor.moveToFirst();
    Conta = schedCursor.getInt(schedCursor.getColumnIndex("Conta"));
   }
   schedCursor.close();

   VerTabDescontos ListaDesc = new VerTabDescontos(ctx, MainMod.DB_EmpresaName, ActCli, ActProd, MainMod.Config_Armazem, Data);
   // When VerTabDescontos finds no price value, or the value "P", the product's quantity table is
   // tried for Quant. A row with a non-blank ChaveDescricao replaces all three discounts.
   // CalcDescPromo records this so the update branch writes them too.
   if ((ListaDesc.PrecoValor.trim().length() == 0) || (ListaDesc.PrecoValor.equals("P"))) {
    Produto prod = new Produto();
    prod.setCodigo(ActProd);
    prod.LoadDescProQuant(db, ActCli);
    CTabDescProQuant descq = prod.GetDescProQuant(Quant);
    if (descq.ChaveDescricao.trim().length() > 0) {
     ListaDesc.Desc1 = descq.PerDesc1;
     ListaDesc.Desc2 = descq.PerDesc2;
     ListaDesc.Desc3 = descq.PerDesc3;
     CalcDescPromo = true;
    }
   }

   if (Conta == 0) {
    ContentValues lancam = new ContentValues();
    lancam.put("enviadoecn", "N");
    lancam.put("proveniencia", MainMod.Proveniencia_Encomendas);
    lancam.put("cliente", ActCli.trim());
    lancam.put("produto", ActProd.trim());
    lancam.put("data", Data);
    lancam.put("hora", Hora);
    lancam.put("quantidade", Quant);
    lancam.put("preco", ListaDesc.Preco);
    lancam.put("desconto1", ListaDesc.Desc1);
    lancam.put("desconto2", ListaDesc.Desc2);
    lancam.put("desconto3", ListaDesc.Desc3);
    lancam.put("promo", ListaDesc.Encontrou);
    lancam.put("promocao", ListaDesc.PrecoValor);

    db.Insert("Movimentos", lancam);

    if (Ret != null) {
     Ret.retUpdate = true;
     Ret.retDesc1Per = ListaDesc.Desc1;
     Ret.retDesc2Per = ListaDesc.Desc2;
     Ret.retDesc3Per = ListaDesc.Desc3;
    }

   } else { // Já existe
    String[] myArgs = new String[2];
    myArgs[0] = ActCli;
    myArgs[1] = ActProd;

    ContentValues lancam = new ContentValues();
    lancam.put("quantidade", Quant);
    if (CalcDescPromo) {
     lancam.put("desconto1", ListaDesc.Desc1);
     lancam.put("desconto2", ListaDesc.Desc2);
     lancam.put("desconto3", ListaDesc.Desc3);
    }
    db.Database().update("Movimentos", lancam, "EnviadoECN='N' and cliente=? and produto=?", myArgs);

    if (Ret != null) {
     Ret.retUpdate = true;
     Ret.retDesc1Per = ListaDesc.Desc1;
     Ret.retDesc2Per = ListaDesc.Desc2;
     Ret.retDesc3Per = ListaDesc.Desc3;

    }
   }

   // A zero quantity is first written like any other value, then removed. This delete matches
   // Quantidade=0 for the client and product without filtering on EnviadoECN.
   if (Quant == 0) {
    db.Database().execSQL("Delete from Movimentos Where Cliente=? and Produto=? and Quantidade=0;", new String[] { ActCli, ActProd });
    Result = 1;
   }
   db.close();
  }

  catch (SQLException e) {
   e.printStackTrace();
  }

  return Result;
 }

 /**
  * Like ActualizaEncomenda, but the price and discounts come from the caller. A nonzero quantity
  * writes all five values to the unsent row, inserting it when none exists. A zero quantity
  * deletes the unsent row and returns 1; every other case returns 0.
  */
 public int ActualizaEncomendaManual(String ActCli, String ActProd, double Quant, double Preco, double Desc1, double Desc2, double Desc3) {
  int Result = 0;
  DB_Empresa db = null;
  try {
   db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
   db.open();

   String myArgs[] = new String[3];
   myArgs[0] = "N";
   myArgs[1] = ActCli;
   myArgs[2] = ActProd;
   if (Quant != 0) {

    int Conta = 0;
    // On a fresh cursor, moveToNext moves to the single count row.
    Cursor c = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Movimentos Where enviadoecn=? and cliente=? and produto=?", myArgs);
    if (c.moveToNext())
     Conta = c.getInt(c.getColumnIndex("Contagem"));
    c.close();

    ContentValues lancam = new ContentValues();
    lancam.put("quantidade", Quant);
    lancam.put("preco", Preco);
    lancam.put("desconto1", Desc1);
    lancam.put("desconto2", Desc2);
    lancam.put("desconto3", Desc3);

    if (Conta == 0) {
     // On insert, VerTabDescontos is used only for the promo and promocao fields. Its price and
     // discounts are ignored because the caller's values are already in lancam.
     VerTabDescontos ListaDesc = new VerTabDescontos(ctx, MainMod.DB_EmpresaName, ActCli, ActProd, MainMod.Config_Armazem, Funcoes.getCurrentDateAMD());

     lancam.put("enviadoecn", "N");
     lancam.put("proveniencia", MainMod.Proveniencia_Encomendas);
     lancam.put("cliente", ActCli.trim());
     lancam.put("produto", ActProd.trim());
     lancam.put("data", Funcoes.getCurrentDateAMD());
     lancam.put("hora", Funcoes.getCurrentTime());

     lancam.put("promo", ListaDesc.Encontrou);
     lancam.put("promocao", ListaDesc.PrecoValor);

     db.Database().insert("Movimentos", null, lancam);

    } else {
     String s = "enviadoecn=? and cliente=? and produto=?";
     db.Database().update("Movimentos", lancam, s, myArgs);
    }

   } else {
    db.Database().execSQL("Delete from Movimentos Where enviadoecn=? and cliente=? and produto=?", myArgs);
    Result = 1;
   }
   db.close();
  }

  catch (SQLException e) {
   e.printStackTrace();
  }

  return Result;
 }

 /**
  * Writes the note to the client's unsent row for the product. If no such row exists the update
  * matches nothing, and the note is lost.
  */
 public void ActualizaOBSEncomenda(String ActCli, String ActProd, String OBS) {
  DB_Empresa db = null;
  try {
   db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
   db.open();

   String myArgs[] = new String[3];
   myArgs[0] = "N";
   myArgs[1] = ActCli;
   myArgs[2] = ActProd;

   ContentValues lancam = new ContentValues();
   lancam.put("obs", OBS);

   db.Database().update("Movimentos", lancam, "enviadoecn=? and cliente=? and produto=?", myArgs);

   db.close();
  }

  catch (SQLException e) {
   e.printStackTrace();
  }

 }

 /**
  * Stores both the unit text and its position on the client's unsent row for the product. As with
  * the note, nothing is written when no such row exists.
  */
 public void ActualizaUNIEncomenda(String ActCli, String ActProd, int UnidadePos, String Unidade) {
  DB_Empresa db = null;
  try {
   db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
   db.open();

   String myArgs[] = new String[3];
   myArgs[0] = "N";
   myArgs[1] = ActCli;
   myArgs[2] = ActProd;

   ContentValues lancam = new ContentValues();
   lancam.put("unidade", Unidade);

   lancam.put("unidadepos", UnidadePos);

   db.Database().update("Movimentos", lancam, "enviadoecn=? and cliente=? and produto=?", myArgs);

   db.close();
  }

  catch (SQLException e) {
   e.printStackTrace();
  }

 }

 /**
  * Modo picks the rows to change: "1" changes the unsent row for ActProd, "V" fills only unsent
  * rows of the client whose dataentrega is null, and "T" overwrites every unsent row of the
  * client. Any other value writes nothing. Modo must not be null, because equals is called on it.
  */
 public void ActualizaDataEntregaEncomenda(String ActCli, String ActProd, String DataEntrega, String Modo) {
  DB_Empresa db = null;
  try {
   db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
   db.open();

   ContentValues lancam = new ContentValues();
   lancam.put("dataentrega", DataEntrega);

   if (Modo.equals("1")) {
    String myArgs[] = new String[3];
    myArgs[0] = "N";
    myArgs[1] = ActCli;
    myArgs[2] = ActProd;
    db.Database().update("Movimentos", lancam, "enviadoecn=? and cliente=? and produto=?", myArgs);

   } else {
    if (Modo.equals("V")) {
     String myArgs[] = new String[2];
     myArgs[0] = "N";
     myArgs[1] = ActCli;
     db.Database().update("Movimentos", lancam, "enviadoecn=? and cliente=? and dataentrega is null", myArgs);
    } else {
     if (Modo.equals("T")) {
      String myArgs[] = new String[2];
      myArgs[0] = "N";
      myArgs[1] = ActCli;
      db.Database().update("Movimentos", lancam, "enviadoecn=? and cliente=? ", myArgs);
     }

    }

   }
   db.close();
  }

  catch (SQLException e) {
   e.printStackTrace();
  }

 }

 /**
  * Copies the general note onto every unsent row of the client, so each line carries the same
  * text.
  */
 public void ActualizaOBSGeralEncomenda(String ActCli, String OBSGERAL) {
  DB_Empresa db = null;
  try {
   db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
   db.open();

   ContentValues lancam = new ContentValues();
   lancam.put("obsgeral", OBSGERAL);

   String myArgs[] = new String[2];
   myArgs[0] = "N";
   myArgs[1] = ActCli;
   db.Database().update("Movimentos", lancam, "enviadoecn=? and cliente=? ", myArgs);

   db.close();
  }

  catch (SQLException e) {
   e.printStackTrace();
  }

 }

 /**
  * Reads every Movimentos row for the client, sent or not, into an Encomenda; no rows give an
  * empty order. NumRegisto, ProdutoDescricao, PrecoImposto, ColPos, Proveniencia and Select are
  * not read and keep their defaults. This method has no try block, so a SQLException reaches the
  * caller.
  */
 public Encomenda LoadEncomenda(String ActCli) {
  Encomenda Enc = new Encomenda();
  EncomendaLinha t;
  DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
  Cursor schedCursor;

  db.open();
  schedCursor = db.Database().rawQuery("Select * from Movimentos Where Cliente=?", new String[] { ActCli });

  if ((schedCursor != null) && (schedCursor.getCount() > 0)) {

   schedCursor.moveToFirst();
   do {
    t = new EncomendaLinha();
    t.Cliente = schedCursor.getString(schedCursor.getColumnIndex("Cliente"));
    t.Produto = schedCursor.getString(schedCursor.getColumnIndex("Produto"));
    t.Data = schedCursor.getString(schedCursor.getColumnIndex("Data"));
    t.Hora = schedCursor.getString(schedCursor.getColumnIndex("Hora"));
    t.Quantidade = schedCursor.getDouble(schedCursor.getColumnIndex("Quantidade"));
    t.Preco = schedCursor.getDouble(schedCursor.getColumnIndex("Preco"));
    t.Desconto1 = schedCursor.getDouble(schedCursor.getColumnIndex("Desconto1"));
    t.Desconto2 = schedCursor.getDouble(schedCursor.getColumnIndex("Desconto2"));
    t.Desconto3 = schedCursor.getDouble(schedCursor.getColumnIndex("Desconto3"));
    t.Promo = schedCursor.getString(schedCursor.getColumnIndex("Promo"));
    t.Obs = schedCursor.getString(schedCursor.getColumnIndex("Obs"));
    t.ObsGeral = schedCursor.getString(schedCursor.getColumnIndex("ObsGeral"));
    t.EnviadoECN = schedCursor.getString(schedCursor.getColumnIndex("EnviadoECN"));
    t.UnidadePos = schedCursor.getInt(schedCursor.getColumnIndex("UnidadePos"));
    t.Unidade = schedCursor.getString(schedCursor.getColumnIndex("Unidade"));
    t.DataEntrega = schedCursor.getString(schedCursor.getColumnIndex("DataEntrega"));
    t.Promocao = schedCursor.getString(schedCursor.getColumnIndex("Promocao"));

    Enc.add(t);
   } while (schedCursor.moveToNext());
  }

  schedCursor.close();
  db.close();

  return Enc;
 }

}
