/*
 * Holds one line of a commercial document (a product, a client, a quantity, prices, VAT, three
 * chained discounts, IRS withholding and extra product taxes) and recalculates its monetary
 * values. LoadValoresProduto fills VAT, seller, unit and tax data from the product, the client and
 * the database. LoadLinha0 rebuilds a line from a stored MovEncLin row. CarregaLinha runs that
 * rebuild on an AsyncTask and reports progress through onLoadLinhaListener. Every field-changing
 * setter that takes an actualizar flag can trigger ActValoresLinha, which derives the net value,
 * discounts, VAT, IRS and taxes from the current fields and then fires onLinhaUpdateListener.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;

public class DocLinha implements Serializable
{
    private static final long serialVersionUID = -2659562041886339943L;
    /**
     * Called at the end of every ActValoresLinha run, including the early exits when the client or
     * product is missing, so the listener sees zeroed totals in those cases.
     */
    private onLinhaUpdateListener onLinhaUpdate=null;
    /**
     * Notified twice for each CarregaLinha call: once before the background load starts and once
     * after it ends.
     */
    private onLoadLinhaListener onLoadLinha=null;

    public void setOnLinhaUpdateListener(onLinhaUpdateListener listener)
    {
        onLinhaUpdate=listener;
    }
    public void setonLoadLinhaListener(onLoadLinhaListener listener)
    {
        onLoadLinha=listener;
    }
    public interface onLinhaUpdateListener
    {
        void onLinhaUpdate();
    }
    public interface onLoadLinhaListener
    {
        /**
         * terminado is false for the start notification and true for the end one; sucesso is false
         * at the start and, at the end, tells whether the background load threw no exception.
         */
        void onLoadLinha(DocLinha linha, boolean terminado, boolean sucesso);
    }

    private int NumRegisto=0;
    private String Identifica="";

    private CTabProdutos Produto=null;
    private CTabClientes Cliente=null;

    private double QuantNormal=0;
    private double Preco=0;
    /**
     * Price as entered; when IvaInc is 1 and this is nonzero it is treated as VAT-inclusive, and
     * ActValoresLinha derives the net Preco from it.
     */
    private double PrecoAplicado=0;

    private String IvaTab="";
    private double IvaTaxa=0;
    private double IvaTaxaInerente=0;
    /**
     * setPreco treats any nonzero value as VAT-inclusive, while ActValoresLinha checks for exactly
     * 1.
     */
    private int IvaInc=0;
    private double IvaVal=0;

    private double DescPer1=0;
    private double DescPer2=0;
    private double DescPer3=0;
    private double DescVal1=0;
    private double DescVal2=0;
    private double DescVal3=0;
    private double DescPerGeral=0;
    private double DescValGeral=0;
    /**
     * Sum of the three chained discount values, recomputed by ActValoresLinha and rounded through
     * the client's rounding rules.
     */
    private double DescTotal=0;
    private double ValorIliq=0;

    private String PVPAplicado="";

    private String Unidade="";
    private String Vendedor="";
    private String ProdDiversos="";

    private String Localizacao="";
    private String Armazem="";
    private String Lote="";
    private String DataFabrico="";
    private String DataValidade="";

    private String Estacao="";
    private String Sexo="";
    private String Referencia="";
    private String Modelo="";
    private String Cor="";
    private String Tamanho="";
    private String Comprimento="";
    private String Fornece="";

    private double QuantidadeCub=0;
    private double Cubicagem1=0;
    private double Cubicagem2=0;
    private double Cubicagem3=0;
    private double Paletes=0;
    private double Pecas=0;
    private double Conversao=0;

    private String Promocao="";
    private String PromocaoDatas="";
    /**
     * Public and set to true by LoadValoresProduto on every product load; no shown code sets it to
     * false.
     */
    public boolean Promocao_PodeAlterarPreco=true;
    public boolean Promocao_PodeAlterarDescontos=true;

    private double IRSIncid=0;
    private double IRSVal=0;
    private double IRSTaxa=0;

    private String FitoFarmaceutico_Aplicador="";
    /**
     * Starts at 1 and is only read here, through getSelecFecha.
     */
    private int SelecFecha=1;
    private String DataDisposicao="";

    private String OutUniCod="";
    private double OutUniQuant=0;

    private String CodigoBarras="";

    private String ChaveDevolucao="";

    private String TipoGuia="";
    private String NumGuia="";
    private String DataGuia="";

    private double tempExistencia=0;

    private int Bonus=0;
    private int PrecoFixo=0;
    private String PVP = "";

    private String ObsLinha="";

    private String m_modulo = "";

    /**
     * Lets the inner AsyncTask and the listener calls refer to this line object explicitly.
     */
    DocLinha thisInstance=this;

    /**
     * Replaced as a whole by LoadValoresProduto, LoadLinha0 and ActValoresLinha rather than
     * changed in place, so references taken earlier through getImpostos can go stale.
     */
    private ArrayList<DocLinhaImposto> Impostos=new ArrayList<DocLinhaImposto>();


    public String getPVP(){
        return PVP;
    }
    public int getPrecoFixo(){
        return PrecoFixo;
    }
    public void setPrecoFixo(int val){
        PrecoFixo=val;
    }

    public int getBonus() {
        return Bonus;
    }
    public void setBonus(int bonus) {
        this.Bonus = bonus;
    }

    public String getTipoGuia() {
        return TipoGuia;
    }
    public void setTipoGuia(String tipoGuia) {
        this.TipoGuia = tipoGuia;
    }
    public String getNumGuia() {
        return NumGuia;
    }
    public void setNumGuia(String numGuia) {
        this.NumGuia = numGuia;
    }
    public String getDataGuia() {
        return DataGuia;
    }
    public void setDataGuia(String dataGuia) {
        this.DataGuia = dataGuia;
    }
    public CTabClientes getCliente() {
        return Cliente;
    }
    public void setCliente(CTabClientes cliente) {
        this.Cliente = cliente;
    }
    public String getChaveDevolucao() {
        return ChaveDevolucao;
    }
    public void setChaveDevolucao(String chaveDevolucao) {
        ChaveDevolucao = chaveDevolucao;
    }
    public String getCodigoBarras() {
        return CodigoBarras;
    }
    public void setCodigoBarras(String codigoBarras) {
        CodigoBarras = codigoBarras;
    }
    public String getOutUniCod() {
        return OutUniCod;
    }
    public void setOutUniCod(String outUniCod) {
        OutUniCod = outUniCod;
    }
    public double getOutUniQuant() {
        return OutUniQuant;
    }
    public void setOutUniQuant(double outUniQuant) {
        OutUniQuant = outUniQuant;
    }
    public String getDataDisposicao() {
        return DataDisposicao;
    }
    public void setDataDisposicao(String dataDisposicao) {
        DataDisposicao = dataDisposicao;
    }
    public String getFitoFarmaceutico_Aplicador() {
        return FitoFarmaceutico_Aplicador;
    }
    public void setFitoFarmaceutico_Aplicador(String fitoFarmaceutico_Aplicador) {
        FitoFarmaceutico_Aplicador = fitoFarmaceutico_Aplicador;
    }
    public String getObsLinha() {
        return ObsLinha;
    }
    public void setObsLinha(String obsLinha) {
        ObsLinha = obsLinha;
    }
    public int getNumRegisto() {
        return NumRegisto;
    }
    public void setNumRegisto(int numRegisto) {
        this.NumRegisto = numRegisto;
    }
    public String getIdentifica() {
        return Identifica;
    }
    public void setIdentifica(String identifica) {
        this.Identifica = identifica;
    }
    public CTabProdutos getProduto() {
        return Produto;
    }
    public void setProduto(CTabProdutos produto) {
        Produto = produto;
    }
    public double getQuantNormal() {
        return QuantNormal;
    }
    /**
     * With actualizar false only the field changes; callers that set several values in a row pass
     * false and recompute once at the end.
     */
    public void setQuantNormal(double quantNormal, boolean actualizar) {
        QuantNormal = quantNormal;
        if (actualizar) {
            ActValoresLinha();
        }
    }
    public double getPreco() {
        return Preco;
    }
    /**
     * Stores the net price without touching PrecoAplicado or recomputing; used when restoring
     * saved values whose applied price is loaded separately.
     */
    public void setPreco_DR(double preco) {
        Preco = preco;
    }
    /**
     * Keeps Preco and PrecoAplicado consistent for the current VAT mode, so IvaInc and IvaTaxa
     * must be set before this call. Example: with IvaInc 1 and IvaTaxa 23, preco 100 gives
     * PrecoAplicado 100*1.23 = 123; with IvaInc 0 both become 100.
     */
    public void setPreco(double preco, boolean actualizar) {
        if (IvaInc==0)
        {
            Preco=preco;
            PrecoAplicado = preco;
        }
        else
        {
            Preco=preco;
            PrecoAplicado = preco*(1+IvaTaxa/100);
        }
        if (actualizar) {
            ActValoresLinha();
        }
    }

    public double getPrecoAplicado() {
        return PrecoAplicado;
    }
    /**
     * A nonzero value here makes ActValoresLinha take this as the price source and overwrite
     * Preco; a zero value makes it copy Preco into this field instead.
     */
    public void setPrecoAplicado(double precoAplicado, boolean actualizar) {
        PrecoAplicado = precoAplicado;
        if (actualizar) {
            ActValoresLinha();
        }
    }
    public String getIvaTab() {
        return IvaTab;
    }
    public double getIvaTaxa() {
        return IvaTaxa;
    }
    public int getIvaInc() {
        return IvaInc;
    }
    /**
     * These three raw VAT setters change a single field without recomputing; LoadLinha0 uses them
     * to restore stored values field by field.
     */
    public void setIvaTab_Cod(String ivaTab) {
        IvaTab = ivaTab;
    }
    public void setIvaTaxa_Tx(double ivaTaxa) {
        IvaTaxa = ivaTaxa;
    }
    public void setIvaInc_In(int ivaInc) {
        IvaInc = ivaInc;
    }
    public double getIvaTaxaInerente() {
        return IvaTaxaInerente;
    }
    public void setIvaTaxaInerente(double ivaTaxaInerente) {
        IvaTaxaInerente = ivaTaxaInerente;
    }
    /**
     * Copies the code, rate, inclusion flag and inherent rate from the given VAT table in one
     * step, so a recomputation never sees a mix of old and new VAT data.
     */
    public void setIvaTab(CTabIva tab, boolean actualizar) {
        IvaTab = tab.Codigo;
        IvaTaxa = tab.Taxa;
        IvaInc = tab.Incluido;
        IvaTaxaInerente = tab.TaxaInerente;
        if (actualizar) {
            ActValoresLinha();
        }
    }

    public double getIvaVal() {
        return IvaVal;
    }
    public void setIvaVal(double ivaVal) {
        IvaVal = ivaVal;
    }
    public double getDescPer1() {
        return DescPer1;
    }
    public void setDescPer1(double descPer1, boolean actualizar) {
        DescPer1 = descPer1;
        if (actualizar) {
            ActValoresLinha();
        }
    }
    public double getDescPer2() {
        return DescPer2;
    }
    public void setDescPer2(double descPer2, boolean actualizar) {
        DescPer2 = descPer2;
        if (actualizar) {
            ActValoresLinha();
        }
    }
    public double getDescPer3() {
        return DescPer3;
    }
    public void setDescPer3(double descPer3, boolean actualizar) {
        DescPer3 = descPer3;
        if (actualizar) {
            ActValoresLinha();
        }
    }
    public double getDescVal1() {
        return DescVal1;
    }
    public void setDescVal1(double descVal1) {
        DescVal1 = descVal1;
    }
    public double getDescVal2() {
        return DescVal2;
    }
    public void setDescVal2(double descVal2) {
        DescVal2 = descVal2;
    }
    public double getDescVal3() {
        return DescVal3;
    }
    public void setDescVal3(double descVal3) {
        DescVal3 = descVal3;
    }
    public double getDescPerGeral() {
        return DescPerGeral;
    }
    /**
     * ActValoresLinha resets DescPerGeral and DescValGeral to zero before computing, so a value
     * set here with actualizar true is cleared by that same call.
     */
    public void setDescPerGeral(double descPerGeral, boolean actualizar) {
        DescPerGeral = descPerGeral;
        if (actualizar) {
            ActValoresLinha();
        }
    }
    public double getDescValGeral() {
        return DescValGeral;
    }
    public void setDescValGeral(double descValGeral) {
        DescValGeral = descValGeral;
    }
    public double getDescTotal() {
        return DescTotal;
    }
    public void setDescTotal(double descTotal) {
        DescTotal = descTotal;
    }
    public double getValorIliq() {
        return ValorIliq;
    }
    public void setValorIliq(double valorIliq) {
        ValorIliq = valorIliq;
    }
    public String getPVPAplicado() {
        return PVPAplicado;
    }
    public void setPVPAplicado(String PVPAplicado) {
        this.PVPAplicado = PVPAplicado;
    }
    public String getUnidade() {
        return Unidade;
    }
    public void setUnidade(String unidade) {
        Unidade = unidade;
    }
    public String getVendedor() {
        return Vendedor;
    }
    public void setVendedor(String vendedor) {
        Vendedor = vendedor;
    }
    public String getProdDiversos() {
        return ProdDiversos;
    }
    public void setProdDiversos(String prodDiversos) {
        ProdDiversos = prodDiversos;
    }
    public String getLocalizacao() {
        return Localizacao;
    }
    public void setLocalizacao(String localizacao) {
        Localizacao = localizacao;
    }
    public String getPromocao() {
        return Promocao;
    }
    public void setPromocao(String promocao) {
        Promocao = promocao;
    }
    public String getPromocaoDatas() {
        return PromocaoDatas;
    }
    public void setPromocaoDatas(String promocaoDatas) {
        PromocaoDatas = promocaoDatas;
    }
    public double getIRSIncid() {
        return IRSIncid;
    }
    public void setIRSIncid(double iRSIncid) {
        IRSIncid = iRSIncid;
    }
    public double getIRSVal() {
        return IRSVal;
    }
    public void setIRSVal(double iRSVal) {
        IRSVal = iRSVal;
    }
    public double getIRSTaxa() {
        return IRSTaxa;
    }
    /**
     * The rate only affects the result when the product's Servico is "1"; otherwise
     * ActValoresLinha leaves IRSIncid and IRSVal at zero.
     */
    public void setIRSTaxa(double iRSTaxa, boolean actualizar) {
        IRSTaxa = iRSTaxa;
        if (actualizar) {
            ActValoresLinha();
        }
    }
    /**
     * Net value after discounts plus VAT; IRSVal and the amounts in Impostos are not part of this
     * total.
     */
    public double getTotalLinha() {
        return (ValorIliq-DescTotal+IvaVal);
    }
    public double getValorLiquido() {
        return (ValorIliq-DescTotal);
    }
    public ArrayList<DocLinhaImposto> getImpostos() {
        return Impostos;
    }
    public void setImpostos(ArrayList<DocLinhaImposto> impostos) {
        Impostos = impostos;
    }
    public  boolean getPromocao_PodeAlterarPreco(){
        return Promocao_PodeAlterarPreco;
    }
    public boolean getPromocao_PodeAlterarDescontos(){
        return Promocao_PodeAlterarDescontos;
    }
    public double getTempExistencia() {
        return tempExistencia;
    }
    public void setTempExistencia(double tempExistencia) {
        this.tempExistencia = tempExistencia;
    }


    /**
     * Resets promotion, price and IRS state, then derives VAT, other-unit, seller and tax data for
     * the product already set on this line. Produto must be non-null before the call. Preco and
     * PrecoAplicado are left at zero and nothing is recomputed here, so callers set a price and
     * then run ActValoresLinha.
     */
    public void LoadValoresProduto(DB_Empresa dbempresa, CTabClientes tclientes, String _docTipo, String _docQuantCampo)
    {
        Promocao="";
        PromocaoDatas="";
        Promocao_PodeAlterarDescontos=true;
        Promocao_PodeAlterarPreco=true;
        Cliente=tclientes;
        // Dereferences Produto directly, which is why a product must be assigned before this
        // method runs.
        Unidade=Produto.Unidade;
        IRSTaxa=0;
        PrecoAplicado=0;
        Preco=0;
        PVPAplicado="";

        // Replaces null product fields with defaults so the later equals and trim calls on them
        // can run.
        if (Produto.Servico==null)
        {
            Produto.Servico="0";
        }
        if (Produto.TabIva==null)
        {
            Produto.TabIva="";
        }
        if (Produto.OutUnidades==null)
        {
            Produto.OutUnidades="";
        }


        // IRS withholding applies only when the product is a service ("1") and the client's
        // ClienteIRS flag is 1; in every other case the rate stays at the zero set above.
        if (Produto.Servico.equals("1")==true && tclientes.ClienteIRS==1) {
            IRSTaxa=Produto.TaxaIRS;
        }

        ProdDiversos= FuncoesWEuroGest.CheckProdutoDiversos(Produto.Codigo);
        IvaTab=Produto.TabIva;
        IvaTaxa=Produto.TaxaIva;
        // Looks up whether this client maps the product's VAT table to an equivalent table and,
        // through the join, fetches that equivalent table's rate, inclusion flag and inherent
        // rate.
        Cursor dr=dbempresa.Database().rawQuery("Select TabIvaEquivalente, TabIva.Taxa, TabIva.Incluido, TabIva.TaxaInerente " +
                        "\tFrom ClientesTabIVA " +
                        "\tInner Join TabIva on TabIva.Codigo = ClientesTabIVA.TabIvaEquivalente " +
                        "\tWhere ClientesTabIVA.Cliente=? and ClientesTabIVA.TabIva=? ",
                new String[]{tclientes.Codigo,IvaTab});
        // When a client mapping exists it overrides the product's table and rate entirely,
        // including the inclusion flag and the inherent rate.
        if (dr.moveToFirst()==true)
        {
            IvaTab=dr.getString(dr.getColumnIndex("TabIvaEquivalente"));
            IvaTaxa= dr.getDouble(dr.getColumnIndex("Taxa"));
            IvaInc=dr.getInt(dr.getColumnIndex("Incluido"));
            IvaTaxaInerente=dr.getDouble(dr.getColumnIndex("TaxaInerente"));
        }
        else if (IvaTab.trim().length()==0)
        {
            // A product with no VAT table takes its inclusion flag from the product itself;
            // Integer.valueOf throws NumberFormatException if IvaIncluido is not an integer
            // string.
            IvaInc=Integer.valueOf(Produto.IvaIncluido);
            IvaTaxaInerente=0;
        }
        else
        {
            // The first cursor is closed before the variable is reused, because the close after
            // this block only reaches the second cursor.
            dr.close();
            // The rate stays as the product's TaxaIva; only the inclusion flag and inherent rate
            // come from the table. If no table row matches, IvaInc keeps whatever value it already
            // had.
            dr=dbempresa.Database().rawQuery("Select Incluido, TaxaInerente from TabIva Where Codigo=?",new String[]{IvaTab});
            if (dr.moveToFirst()==true)
            {
                IvaInc= dr.getInt(dr.getColumnIndex("Incluido"));
                IvaTaxaInerente= dr.getDouble(dr.getColumnIndex("TaxaInerente"));
            }
        }
        dr.close();

        // Other-unit data is copied only when the product flags OutUnidades as "1"; otherwise
        // OutUniCod and OutUniQuant keep their current values.
        if (Produto.OutUnidades.equals("1"))
        {
            OutUniCod=Produto.OutUniCod;
            OutUniQuant=Produto.OutUniQuant;
        }

        // Chooses the seller source from configuration: "P" takes the product's seller, "C" the
        // client's and "U" the configured user seller. Any other value leaves Vendedor unchanged.
        String definicao=MainMod.config_UtilConfGeral.VendDef;
        if (definicao.equals("P"))
        {
            Vendedor=Produto.Vendedor;
        }
        else if (definicao.equals("C"))
        {
            Vendedor=Cliente.Vendedor;
        }
        else if (definicao.equals("U"))
        {
            Vendedor=MainMod.config_UtilConfGeral.VendedorUtil;
        }

        // Whatever the source, a blank seller falls back to the client's seller.
        if (Vendedor.trim().equals(""))
        {
            Vendedor=Cliente.Vendedor;
        }

        // The list is reset before the lookup so that, if getImpostosProduto throws, the line ends
        // up with no taxes instead of the previous product's taxes.
        Impostos=new ArrayList<DocLinhaImposto>();
        try
        {
            Impostos=FuncoesWEuroGest.getImpostosProduto(dbempresa, Produto, Cliente.Impostos, "C");
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a database from the given Context, delegates to the DB_Empresa overload and always
     * closes it in finally. Exceptions are only printed, so the caller cannot tell whether the
     * load succeeded.
     */
    public void LoadValoresProduto(Context contextForDataBase, CTabClientes tclientes, String _docTipo, String _docQuantCampo)
    {

        DB_Empresa db = new DB_Empresa(contextForDataBase ,MainMod.DB_EmpresaName);

        try
        {
            db.open();
            LoadValoresProduto(db,tclientes,_docTipo,_docQuantCampo);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;

        }
        finally
        {
            db.close();
        }

    }

    /**
     * Recomputes every derived value from Preco or PrecoAplicado, QuantNormal, the three discount
     * rates, the VAT data and the IRS rate. The order is: net price, gross value, chained
     * discounts, VAT, the exact-gross adjustment, IRS, then taxes. Listeners are notified last.
     */
    public void ActValoresLinha()
    {
        double tmpValor;
        ValorIliq=0;
        IvaVal=0;
        DescVal1=0;
        DescVal2=0;
        DescVal3=0;
        DescTotal=0;
        IRSIncid=0;
        IRSVal=0;
        // A nonzero applied price is the price source; a zero applied price means Preco drives the
        // calculation.
        boolean aplicarPrecoIva=true;
        if (PrecoAplicado==0)
        {
            aplicarPrecoIva=false;
        }
        DescValGeral=0;
        DescPerGeral=0;


        // Clears the net price up front in VAT-inclusive mode; it is rebuilt from PrecoAplicado
        // below, and it stays zero if the method exits early for a missing client or product.
        if (IvaInc==1 && aplicarPrecoIva==true)
        {
            Preco=0;
        }


        // Without a client or product the totals stay at the zeros set above, and the listener is
        // still called so views can refresh.
        if (Cliente==null)
        {
            if (thisInstance.onLinhaUpdate!=null)
            {
                thisInstance.onLinhaUpdate.onLinhaUpdate();
            }

            return;
        }
        if (Produto==null)
        {
            if (thisInstance.onLinhaUpdate!=null)
            {
                thisInstance.onLinhaUpdate.onLinhaUpdate();
            }

            return;
        }


        // Four cases. Inclusive with an applied price: net = applied/(1+rate) (123 at 23% gives
        // 100, rounded to CasaDecPreco places). Inclusive without one: applied copies net.
        // Exclusive with an applied price: net copies applied. Exclusive without one: applied
        // copies net.
        if (IvaInc==1)
        {
            if (aplicarPrecoIva==true)
            {
                // Preço aplicado inclui IVA: obtém o preço sem IVA
                tmpValor=PrecoAplicado/(1+IvaTaxa/100);
                Preco=Funcoes.double_Arredonda(tmpValor, MainMod.config_ParamGeral.CasaDecPreco, 1);
            }
            else
            {
                PrecoAplicado=Preco;
            }
        }
        else if (aplicarPrecoIva==true)
        {
            Preco=PrecoAplicado;
        }
        else
        {
            PrecoAplicado=Preco;
        }


        // The gross value always uses the net price, so in inclusive mode it is built from the
        // price derived above.
        ValorIliq = QuantNormal*Preco;
        ValorIliq=FuncoesWEuroGest.ArredondaValores_Cli(Cliente, ValorIliq, 4);

        // Each discount applies to what the earlier ones left. Example: ValorIliq 200 with rates
        // 10, 5 and 0 gives 20, then (200-20)*5% = 9, then 0, so DescTotal is 29.
        DescVal1=ValorIliq*(DescPer1/100);
        DescVal1=Funcoes.double_Arredonda(DescVal1, 4);

        DescVal2=(ValorIliq-DescVal1)*(DescPer2/100);
        DescVal2=Funcoes.double_Arredonda(DescVal2, 4);

        DescVal3=(ValorIliq-DescVal1-DescVal2)*(DescPer3/100);
        DescVal3=Funcoes.double_Arredonda(DescVal3, 4);

        DescTotal=DescVal1+DescVal2+DescVal3;
        DescTotal=FuncoesWEuroGest.ArredondaValores_Cli(Cliente, DescTotal, 5);

        // VAT is charged on the discounted value. Continuing the example, (200-29)*23% = 39.33
        // before the client rounding.
        IvaVal=(ValorIliq-DescTotal)*(IvaTaxa/100);
        IvaVal=FuncoesWEuroGest.ArredondaValores_Cli(Cliente, IvaVal, 6);

        // When prices include VAT and there is no discount, the net value is rebuilt from quantity
        // times the gross price and VAT is taken as the difference. ValorIliq plus IvaVal then
        // reproduces the gross amount: 3 at 1.23 gives 3.69, split into 3.00 and 0.69, instead of
        // rounding the net price first.
        if (IvaInc==1 && DescTotal==0 && aplicarPrecoIva==true)
        {
            ValorIliq=(QuantNormal*PrecoAplicado)/(1+IvaTaxa/100);
            ValorIliq=FuncoesWEuroGest.ArredondaValores_Cli(Cliente, ValorIliq, 4);

            IvaVal=(QuantNormal*PrecoAplicado)-ValorIliq;
            IvaVal=FuncoesWEuroGest.ArredondaValores_Cli(Cliente, IvaVal, 6);
        }

        // Servico must be non-null here; LoadValoresProduto replaces null with "0". The IRS base
        // is the discounted net value.
        if (Produto.Servico.equals("1"))
        {
            IRSIncid=ValorIliq-DescTotal;

            IRSVal=IRSIncid*(IRSTaxa/100);
            IRSVal=FuncoesWEuroGest.ArredondaValores_Cli(Cliente, IRSVal, 6);
        }

        // The helper receives the current tax list and the final line values, and its result
        // replaces the list.
        Impostos= FuncoesWEuroGest.calculaImpostosCli(Impostos, Cliente, QuantNormal, Preco, ValorIliq, DescTotal, IvaTab, IvaTaxa);

        if (thisInstance.onLinhaUpdate!=null)
        {
            thisInstance.onLinhaUpdate.onLinhaUpdate();
        }
    }

    /**
     * Adds the Imposto amounts of the taxes that carry a VAT table code; each entry's IvaTab must
     * be non-null for trim.
     */
    public double getTotalImpostos_ImpostosSujIva()
    {
        double retorno=0;
        for (DocLinhaImposto inf:Impostos)
        {
            if (inf.IvaTab.trim().length()>0)
            {
                retorno=retorno+inf.Imposto;
            }
        }
        return retorno;
    }

    /**
     * Adds the VAT amounts (IvaVal) of the taxes that carry a VAT table code, as opposed to the
     * tax amounts themselves.
     */
    public double getTotalImpostos_ImpostosSujIvaValIva()
    {
        double retorno=0;
        for (int i=0;i<Impostos.size();  i++)
        {
            DocLinhaImposto inf = Impostos.get(i);
            if (inf.IvaTab.trim().length()>0)
            {
                retorno=retorno+inf.IvaVal;
            }
        }


        return retorno;
    }

    /**
     * Complement of getTotalImpostos_ImpostosSujIva: adds the Imposto amounts of the taxes whose
     * VAT table code is blank.
     */
    public double getTotalImpostos_ImpostosNSujIva()
    {
        double retorno=0;
        for (DocLinhaImposto inf:Impostos)
        {
            if (inf.IvaTab.trim().length()==0)
            {
                retorno=retorno+inf.Imposto;
            }
        }
        return retorno;
    }

    /**
     * Rebuilds the line from the MovEncLin row with the given register number. It then loads the
     * client and product by their stored codes, reloads their taxes and recomputes. The inner join
     * drops the row if its IvaTabela has no TabIva entry. It returns false whenever it returns
     * normally, and failures come out as exceptions.
     */
    public boolean LoadLinha0(DB_Empresa dbempresa, long numRegisto, String produtoCodigo, String docQuantCampo, String terceiro) throws java.lang.Exception, SQLException
    {
        Cursor dr = dbempresa.Database().rawQuery("Select MovEncLin.Tipo," +
                " MovEncLin.NumRegisto, MovEncLin.Identifica, MovEncLin.Codigo, MovEncLin.Descricao, MovEncLin.Terceiro, MovEncLin.Armazem," +
                " MovEncLin.PrecoFixo," +
                " MovEncLin.QuantNormal, MovEncLin.Preco, MovEncLin.PrecoAplicado, MovEncLin.IvaTabela, MovEncLin.IvaTaxa, TabIva.Incluido, MovEncLin.ValorIva," +
                " MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3," +
                " MovEncLin.ValDesconto1, MovEncLin.ValDesconto2, MovEncLin.ValDesconto3," +
                " MovEncLin.DescontoPerGeral, MovEncLin.ValDescontoGeral, MovEncLin.TotalDesconto," +
                " MovEncLin.ValorIliq, MovEncLin.Estacao, MovEncLin.Sexo, MovEncLin.Referencia, MovEncLin.Modelo,MovEncLin.Cor,MovEncLin.Tamanho,MovEncLin.Comprimento,MovEncLin.Fornece,  MovEncLin.PVPAplicado," +
                " MovEncLin.Unidade, MovEncLin.Vendedor, MovEncLin.ProdDiversos, MovEncLin.Localizacao, MovEncLin.Promocao, MovEncLin.IncidIRS, MovEncLin.ValorIRS, MovEncLin.TaxaIRS, " +
                " MovEncLin.QuantCubicagem, MovEncLin.QuantConvert, MovEncLin.Cubicagem1, MovEncLin.Cubicagem2, MovEncLin.Cubicagem3, MovEncLin.Paletes, MovEncLin.Pecas, MovEncLin.IDEnc, " +
                " MovEncLin.ObsLinha" +
                " From MovEncLin" +
                " Inner Join TabIva on TabIva.Codigo = MovEncLin.IvaTabela " +
                " where MovEncLin.NumRegisto=?", new String[]{String.valueOf(numRegisto)});

        // Only the first matching row is read. If none matches, produtoCodigo and terceiro keep
        // the values passed in and every field keeps its previous value.
        if (dr.moveToNext() == true) {
            produtoCodigo = dr.getString(dr.getColumnIndex("Codigo"));
            dr.getString(dr.getColumnIndex("Descricao"));
            terceiro = dr.getString(dr.getColumnIndex("Terceiro"));


            setArmazem(dr.getString(dr.getColumnIndex("Armazem")));
            setEstacao(dr.getString(dr.getColumnIndex("Estacao")));
            setSexo(dr.getString(dr.getColumnIndex("Sexo")));
            setReferencia(dr.getString(dr.getColumnIndex("Referencia")));
            setModelo(dr.getString(dr.getColumnIndex("Modelo")));
            setCor(dr.getString(dr.getColumnIndex("Cor")));
            setTamanho(dr.getString(dr.getColumnIndex("Tamanho")));
            setComprimento(dr.getString(dr.getColumnIndex("Comprimento")));
            setFornece(dr.getString(dr.getColumnIndex("Fornece")));


            setNumRegisto(dr.getInt(dr.getColumnIndex("NumRegisto")));
            setIdentifica(dr.getString(dr.getColumnIndex("Identifica")));
            // Setters are called with actualizar false so that no recomputation runs while the VAT
            // and discount fields are only partly restored.
            setQuantNormal(dr.getDouble(dr.getColumnIndex("QuantNormal")), false);

            // Uses the raw setter so that the stored applied price, read next, is not overwritten
            // by a derived value.
            setPreco_DR(dr.getDouble(dr.getColumnIndex("Preco")));
            setPrecoAplicado(dr.getDouble(dr.getColumnIndex("PrecoAplicado")), false);

            setIvaTab_Cod(dr.getString(dr.getColumnIndex("IvaTabela")));
            setIvaTaxa_Tx(dr.getDouble(dr.getColumnIndex("IvaTaxa")));
            setIvaInc_In(dr.getInt(dr.getColumnIndex("Incluido")));
            setIvaVal(dr.getDouble(dr.getColumnIndex("ValorIva")));

            setDescPer1(dr.getDouble(dr.getColumnIndex("DescontoPer1")), false);
            setDescPer2(dr.getDouble(dr.getColumnIndex("DescontoPer2")), false);
            setDescPer3(dr.getDouble(dr.getColumnIndex("DescontoPer3")), false);


            setDescVal1(dr.getDouble(dr.getColumnIndex("ValDesconto1")));
            setDescVal2(dr.getDouble(dr.getColumnIndex("ValDesconto2")));
            setDescVal3(dr.getDouble(dr.getColumnIndex("ValDesconto3")));

            setDescPerGeral(dr.getDouble(dr.getColumnIndex("DescontoPerGeral")), false);

            setDescValGeral(dr.getDouble(dr.getColumnIndex("ValDescontoGeral")));
            setDescTotal(dr.getDouble(dr.getColumnIndex("TotalDesconto")));
            setValorIliq(dr.getDouble(dr.getColumnIndex("ValorIliq")));

            setPVPAplicado(dr.getString(dr.getColumnIndex("PVPAplicado")));
            setUnidade(dr.getString(dr.getColumnIndex("Unidade")));
            setVendedor(dr.getString(dr.getColumnIndex("Vendedor")));
            setProdDiversos(dr.getString(dr.getColumnIndex("ProdDiversos")));
            setLocalizacao(dr.getString(dr.getColumnIndex("Localizacao")));

            setPromocao(dr.getString(dr.getColumnIndex("Promocao")));

            setIRSIncid(dr.getDouble(dr.getColumnIndex("IncidIRS")));

            setIRSVal(dr.getDouble(dr.getColumnIndex("ValorIRS")));
            setIRSTaxa(dr.getDouble(dr.getColumnIndex("TaxaIRS")), false);

            setObsLinha(dr.getString(dr.getColumnIndex("ObsLinha")));

            setQuantidadeCub(dr.getDouble(dr.getColumnIndex("QuantCubicagem")));
            setCubicagem1(dr.getDouble(dr.getColumnIndex("Cubicagem1")));
            setCubicagem2(dr.getDouble(dr.getColumnIndex("Cubicagem2")));
            setCubicagem3(dr.getDouble(dr.getColumnIndex("Cubicagem3")));
            setConversao(dr.getDouble(dr.getColumnIndex("QuantConvert")));
            setPaletes(dr.getDouble(dr.getColumnIndex("Paletes")));
            setPecas(dr.getDouble(dr.getColumnIndex("Pecas")));
            setPrecoFixo(dr.getInt(dr.getColumnIndex("PrecoFixo")));


            // Fields not kept in MovEncLin are cleared so that nothing left from an earlier use of
            // this object survives the reload.
            setFitoFarmaceutico_Aplicador("");

            setDataDisposicao("");
            setOutUniCod("");
            setOutUniQuant(0);

            setCodigoBarras("");

            setChaveDevolucao("");
            setTipoGuia("");
            setNumGuia("");
            setDataGuia("");

        }


        dr.close();


        // Client and product are loaded by the codes read from the row, after the cursor is
        // closed.
        CTabClientes clitmp = new CTabClientes();
        clitmp.LoadDB(dbempresa, terceiro);
        setCliente(clitmp);


        CTabProdutos prodtmp = new CTabProdutos();
        prodtmp.LoadDB(dbempresa, produtoCodigo);
        setProduto(prodtmp);


        // Reloads the product's taxes for this client; an exception here reaches the caller.
        Impostos = FuncoesWEuroGest.getImpostosProduto(dbempresa, prodtmp, clitmp.Impostos, "C");

        // Recomputes every derived value from the restored inputs, replacing the stored discount,
        // VAT, IRS and net values read above.
        ActValoresLinha();


        return false;

    }

    /**
     * The argument array order (context, register number, module) must match the indices
     * doInBackground reads.
     */
    public void CarregaLinha(final Context contextForDataBase, final String modulo, long nregisto){

        Object[] atribs = {contextForDataBase, nregisto, modulo};

        LoadLinha loadlinha = new LoadLinha();
        loadlinha.execute(atribs);

    }


    /**
     * Runs LoadLinha0 off the UI thread. Its pre and post callbacks, which run on the UI thread,
     * send the start and finish notifications to onLoadLinha.
     */
    private class LoadLinha extends AsyncTask<Object, Void, Boolean>
    {

        @Override
        protected void onPostExecute(Boolean resultado) {
            super.onPostExecute(resultado);

            // A successful load is recomputed once more here, on the UI thread, before listeners
            // are told the load has finished.
            if (resultado==true)
            {
                ActValoresLinha();
            }


            if (thisInstance.onLoadLinha!=null)
            {
                thisInstance.onLoadLinha.onLoadLinha(thisInstance, true, resultado);
            }


        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // Sends the start notification (terminado false, sucesso false) before the background
            // work begins.
            if (thisInstance.onLoadLinha!=null)
            {
                thisInstance.onLoadLinha.onLoadLinha(thisInstance, false, false);
            }

        }

        @Override
        protected Boolean doInBackground(Object... objects) {

            // Unpacks the arguments in the order CarregaLinha built them; the register number is
            // converted through Funcoes.long_dr.
            Context contextForDataBase = (Context) objects[0];
            long nregisto = Funcoes.long_dr(objects[1]);
            String td = (String)objects[2];

            boolean resultado=true;

            DB_Empresa db = new DB_Empresa(contextForDataBase ,MainMod.DB_EmpresaName);

            try
            {
                db.open();

                // Empty strings are passed for the product code and third party; LoadLinha0 takes
                // both from the stored row, and they stay empty only if no row is found.
                LoadLinha0(db, nregisto, "", "", "");

            } catch (SQLException ex)
            {
                ex.printStackTrace();
                resultado=false;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                resultado=false;
            }
            finally
            {
                // The database is closed only if it is still open, which also covers the case
                // where open itself failed.
                if (db.Database().isOpen())
                    db.close();
            }

            // After a failure, the client and product are replaced with objects loaded for an
            // empty code and the product description is blanked, so later code finds non-null
            // objects.
            if (resultado==false){
                Cliente = new CTabClientes();
                Produto = new CTabProdutos();

                Cliente.LoadDB(contextForDataBase,"");
                Produto.LoadDB(contextForDataBase,"");
                Produto.Descricao="";
            }

            return resultado;
        }
    }


    /**
     * Replaces the client and product by loading the given codes and overrides the product
     * description. It does not recompute the line, so callers run ActValoresLinha afterwards if
     * totals are needed.
     */
    public void teste(Context contextForDataBase, String cliente, String produto,String descricao){

        Cliente = new CTabClientes();
        Produto = new CTabProdutos();

        Cliente.LoadDB(contextForDataBase,cliente);
        Produto.LoadDB(contextForDataBase,produto);

        Produto.Descricao=descricao;

    }



    public String getArmazem() {
        return Armazem;
    }

    public void setArmazem(String Armazem) {
        this.Armazem = Armazem;
    }


    public String getLote() {
        return Lote;
    }

    public void setLote(String Lote) {
        this.Lote = Lote;
    }

    public String getEstacao() {
        return Estacao;
    }

    public void setEstacao(String Estacao) {
        this.Estacao = Estacao;
    }

    public String getSexo() {
        return Sexo;
    }

    public void setSexo(String Sexo) {
        this.Sexo = Sexo;
    }

    public String getReferencia() {
        return Referencia;
    }

    public void setReferencia(String Referencia) {
        this.Referencia = Referencia;
    }

    public String getModelo() {
        return Modelo;
    }

    public void setModelo(String Modelo) {
        this.Modelo = Modelo;
    }

    public String getCor() {
        return Cor;
    }

    public void setCor(String Cor) {
        this.Cor = Cor;
    }

    public String getTamanho() {
        return Tamanho;
    }

    public void setTamanho(String Tamanho) {
        this.Tamanho = Tamanho;
    }

    public String getComprimento() {
        return Comprimento;
    }

    public void setComprimento(String Comprimento) {
        this.Comprimento = Comprimento;
    }

    public String getFornece() {
        return Fornece;
    }

    public void setFornece(String Fornece) {
        this.Fornece= Fornece;
    }

    public String getDataFabrico() {
        return DataFabrico;
    }

    public void setDataFabrico(String DataFabrico) {
        this.DataFabrico = DataFabrico;
    }

    public String getDataValidade() {
        return DataValidade;
    }

    public void setDataValidade(String DataValidade) {
        this.DataValidade = DataValidade;
    }


    public double getQuantidadeCub() {
        return QuantidadeCub;
    }

    public void setQuantidadeCub(double QuantidadeCub) {
        this.QuantidadeCub = QuantidadeCub;
    }

    public double getCubicagem1() {
        return Cubicagem1;
    }

    public void setCubicagem1(double Cubicagem1) {
        this.Cubicagem1 = Cubicagem1;
    }

    public double getCubicagem2() {
        return Cubicagem2;
    }

    public void setCubicagem2(double Cubicagem2) {
        this.Cubicagem2 = Cubicagem2;
    }

    public double getCubicagem3() {
        return Cubicagem3;
    }

    public void setCubicagem3(double Cubicagem3) {
        this.Cubicagem3 = Cubicagem3;
    }

    public double getPaletes() {
        return Paletes;
    }

    public void setPaletes(double Paletes) {
        this.Paletes = Paletes;
    }

    public double getPecas() {
        return Pecas;
    }

    public void setPecas(double Pecas) {
        this.Pecas = Pecas;
    }

    public double getConversao() {
        return Conversao;
    }

    public void setConversao(double Conversao) {
        this.Conversao = Conversao;
    }
    /**
     * Only accessor for SelecFecha; no shown code changes it from its initial value of 1.
     */
    public int getSelecFecha() {
        return SelecFecha;
    }



}
