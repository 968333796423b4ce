/*
 * Serializable record of package-private fields, each starting at zero or empty text except
 * DataSys. It defines no methods, so filling, computing and storing these values happen elsewhere.
 */
package solnelia.elsif;

import java.util.GregorianCalendar;

public class CTabMovEncLin  implements java.io.Serializable
{
	   /**
	    * Fixed version id. Keep it unchanged while the class stays compatible, since a different
	    * value makes previously serialized instances fail to deserialize with
	    * InvalidClassException.
	    */
	   private static final long serialVersionUID = -2578403106386695424L;
	   
	   /**
	    * Declared long here, unlike the int NumRegisto of CTabMotivoIseIva and CTabProdutos.
	    */
	   long    NumRegisto = 0;
	   /**
	    * NumOrdem, Numero, Ano and similar codes are Strings, so ordering them compares text, e.g.
	    * "10" sorts before "9".
	    */
	   String  NumOrdem = "";                
	   String  IDEnc = "";  
	   String  Codigo = "";      	
	   String  Descricao = ""; 	
	   String  Tipo = "";           	
	   String  Numero = "";   
	   String  Ano = "";        	   
	   String  Data = "";  
	   /**
	    * Prices, quantities and amounts are double, so sums may carry binary rounding error, e.g.
	    * 0.1 + 0.2 gives 0.30000000000000004.
	    */
	   double  Preco = 0; 
	   double  QuantNormal = 0;
	   String  IvaTabela = "";
	   double  IvaTaxa = 0;
	   double  ValorIva = 0;
	   double  DescontoPer1 = 0; 
	   double  DescontoPer2 = 0;
	   double  DescontoPer3 = 0;
	   double  DescontoPerGeral = 0;
	   double  ValDescontoGeral = 0;
	   double  ValDesconto1 = 0;
	   double  ValDesconto2 = 0;
	   double  ValDesconto3 = 0;    
	   double  TotalDesconto = 0;
	   String  PVPAplicado = "";
	   double  PrecoAplicado = 0;
	   String  Terceiro = "";
	   String  CliFor = "";
	   String  Unidade = "";
	   String  Vendedor = "";
	   String  ProdDiversos = "";
	   String  Localizacao = "";
	   String  Cambio = "";
	   double  ValCambio = 0;
	   double  ValorIliq = 0;
	   double  TaxaIRS = 0;
	   double  IncidIRS = 0;
	   double  ValorIRS = 0;
	   String  Identifica = "";  
	   String  IdentificaRelacionado = ""; 
	   String  CodObsLinha = "";
	   String  Promocao = "";
	   double  Promocao_DescValUnitario = 0;  
	   String  RestNumeroPedido = ""; 
	   String  Armazem = "";
	   String  Estacao = ""; 
	   String  Sexo = "";         
	   String  Referencia = "";
	   String  Modelo = "";  
	   String  Cor = "";  
	   String  Tamanho = "";
	    
	   String  Comprimento = ""; 
	   String  Fornece = ""; 
	   String  Chave = "";
	   double  Cubicagem1 = 0;
	   double  Cubicagem2 = 0;
	   double  Cubicagem3 = 0;
	   double  Pecas = 0;
	   double  Paletes = 0;
	   double  QuantCubicagem = 0;
	   double  QuantConvert = 0;
	   int     SelecFecha = 0;
	   int     PrecoFixo = 0;
	   double  UPCusto = 0;
	   double  PMC = 0; 	
	   String  IvaTabCompra = "";           
	   double  IvaTaxaCompra = 0; 
	   String  DataParaEntrega = ""; 
	   int     Sinal = 0;
	   String  FTipo = "";           
	   String  FNumero = "";	 
	   String  FAno = "";
	   String  FIdentifica = "";
	   String  ObsLinha = "";
	   String  ObsLinhaInt = "";
	   int     Cancelada = 0;
	   String  Utilizador = ""; 
	   /**
	    * Has no initializer, so it starts null; code reading it must check for null before use.
	    */
	   GregorianCalendar DataSys;
	   int     Exportou = 0;


}
