/*
 * Holds one company record as private fields, each with a plain getter and setter and no other
 * logic. Values are stored exactly as given, with no checks. The accessors for CodECNVendedor are
 * spelled getCodEcnVendedor and setCodEcnVendedor.
 */
package solnelia.elsif;

public class Empresa {
 private int NumRegisto;
 /**
  * Kept as an int, not a boolean; the class places no limits on its value.
  */
 private int Activo;
 private String CodECNVendedor;
 private String NomeEmpresa;
 private String Vendedor;
 private String SQLServer;
 private String SQLDatabase;
 /**
  * A file name stored alongside the server and database strings; the class itself never uses it.
  */
 private String FileName;

 public int getNumRegisto() {
  return NumRegisto;
 }

 public void setNumRegisto(int numRegisto) {
  this.NumRegisto = numRegisto;
 }

 public int getActivo() {
  return Activo;
 }

 public void setActivo(int activo) {
  this.Activo = activo;
 }

 public String getCodEcnVendedor() {
  return CodECNVendedor;
 }

 public void setCodEcnVendedor(String codEcnVendedor) {
  this.CodECNVendedor = codEcnVendedor;
 }

 public String getNomeEmpresa() {
  return NomeEmpresa;
 }

 public void setNomeEmpresa(String nomeEmpresa) {
  this.NomeEmpresa = nomeEmpresa;
 }

 public String getVendedor() {
  return Vendedor;
 }

 public void setVendedor(String vendedor) {
  this.Vendedor = vendedor;
 }

 public String getSQLServer() {
  return SQLServer;
 }

 public void setSQLServer(String sQLServer) {
  this.SQLServer = sQLServer;
 }

 public String getSQLDatabase() {
  return SQLDatabase;
 }

 public void setSQLDatabase(String sQLDatabase) {
  this.SQLDatabase = sQLDatabase;
 }

 public String getFileName() {
  return FileName;
 }

 public void setFileName(String fileName) {
  this.FileName = fileName;
 }

}
