/*
 * Keeps one open sales document in memory for a single client and movement type: its lines, a
 * per-IVA-code summary padded to six entries, a per-tax summary, transport data and the totals
 * derived from them. Open lines live in MovEncLin with an empty Numero and are selected by client
 * code, type code and the configured user; LoadDoc or LoadDoc0 read them back, AddLinhaToDoc
 * writes one line and updates the list, and Delete removes one line or all of them. CalcValoresDoc
 * rebuilds every total and summary from the line list and must run before closing, because the
 * header reads summary entries 0 to 5. FechaDoc or FechaDocDirecto assigns a number and, in one
 * transaction, writes the header, transport data, line stamps and tax rows, then empties the
 * in-memory lists. Background work runs in AsyncTask subclasses that report to the optional
 * listeners: first with finished false, then with finished true.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Declares Serializable with a fixed serialVersionUID. All document state is held in instance
 * fields, and the inner task classes read and replace those fields directly rather than receiving
 * them as parameters.
 */
public class Doc implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transport data for the close. LoadDadosTransporte rebuilds it, CloseDoc copies it into a
     * DadosTransporte row, and it is replaced by an empty instance after a successful close.
     */
    private CDadosTransporte dadosTransp;
    /**
     * Each listener stays null until its setter is called, and every call site checks for null
     * first. The tasks invoke them from onPreExecute, onProgressUpdate and onPostExecute;
     * onValoresAct runs on whichever thread called CalcValoresDoc.
     */
    private onPreparaDadosTransporteListener onPreparaDadosTransporte = null;
    private onChangeClienteTipoMovListener onChangeClienteTipo = null;
    private onDocCloseListener onDocClose = null;
    private onLoadDocListener onLoadDoc = null;
    private onValoresActListener onValoresAct = null;
    private onDeleteListener onDelete = null;
    /**
     * Receives the message of the latest failure from AddLinhaToDoc0, DelDocLinha or
     * FechaDocDirecto. It is not reset on success, so callers should read it only after a failure
     * result.
     */
    public String LastErrorMsg = "";
    /**
     * Set to this in InitObjs. The listener null checks read through it, which reaches the same
     * fields as reading them directly.
     */
    private Doc thisInstance;

    public interface onChangeClienteTipoMovListener {
        void onChangeClienteTipoMov(boolean finished, boolean result, String error);
    }

    /**
     * Called with finished false, result false and numreg 0 before the delete, then with finished
     * true, the task result and the requested numreg, where 0 means every open line. Both calls
     * happen only when the task was created with delImmed true.
     */
    public interface onDeleteListener {
        void onDelete(boolean finished, boolean result, long numreg);
    }

    public void setOnChangeClienteTipoMovListener(onChangeClienteTipoMovListener onChangeClienteTipo) {
        this.onChangeClienteTipo = onChangeClienteTipo;
    }

    /**
     * Called with false before loading and with true after the lines are loaded and the totals
     * recalculated. The true call happens even if the load failed, because failures are only
     * printed.
     */
    public interface onLoadDocListener {
        void onLoadDoc(boolean finished);
    }

    public void setOnLoadDocListener(onLoadDocListener onLoadDoc) {
        this.onLoadDoc = onLoadDoc;
    }

    /**
     * Called with finished false at the start and for each progress message, always with an empty
     * numero. The final call has finished true, the result, and the assigned number, which stays
     * empty unless the close succeeded.
     */
    public interface onDocCloseListener {
        void onDocClose(boolean finished, boolean result, String numero, String msg);
    }

    /**
     * Fired at the end of every CalcValoresDoc, after all totals and summaries are final.
     */
    public interface onValoresActListener {
        void onValoresAct();
    }

    public void setOnDeleteListener(onDeleteListener onDelete) {
        this.onDelete = onDelete;
    }

    public void setOnValoresActListener(onValoresActListener onValoresAct) {
        this.onValoresAct = onValoresAct;
    }

    public void setOnDocCloseListener(onDocCloseListener onDocClose) {
        this.onDocClose = onDocClose;
    }

    /**
     * Called with false before dadosTransp is rebuilt and with true once the new transport data is
     * in place.
     */
    public interface onPreparaDadosTransporteListener {
        void onPreparaDadosTransporte(boolean finished);
    }

    public void setOnPreparaDadosTransporteListener(onPreparaDadosTransporteListener onPreparaDadosTransporte) {
        this.onPreparaDadosTransporte = onPreparaDadosTransporte;
    }

    /**
     * InitObjs installs an empty client and movement type. The caller must set real ones before
     * any database method, because every query filters on Cliente.Codigo and TipoMov.Codigo.
     */
    public Doc() {
        InitObjs();
    }

    /**
     * InitObjs runs first because it would otherwise overwrite these three fields with empty
     * placeholders.
     */
    public Doc(CTabTipoMov tipomov, String data, CTabClientes cliente) {
        InitObjs();
        this.TipoMov = tipomov;
        this.Data = data;
        this.Cliente = cliente;
    }

    public void setCAE(String value) {
        CAE = value;
    }

    public String getCAE() {
        return CAE;
    }

    private boolean ProcessaReciboFS = false;
    private String TipoReciboFS = "";
    private String NumeroReciboFS = "";
    private String AnoReciboFS = "";

    public String getNumReciboFS() {
        return NumeroReciboFS;
    }

    public String getAnoReciboFS() {
        return AnoReciboFS;
    }

    public String getTipoReciboFS() {
        return TipoReciboFS;
    }

    public void setProcessaFSRecibo(boolean useFSRecibo, String TiporeciboFS) {
        TipoReciboFS = TiporeciboFS;
        ProcessaReciboFS = useFSRecibo;
    }

    /**
     * Written to MovEnc.ObservaInt on close.
     */
    private String Enc_ObservaInt = "";

    public String getEnc_ObservaInt() {
        return Enc_ObservaInt;
    }

    public void setEnc_ObservaInt(String value) {
        Enc_ObservaInt = value;
    }

    /**
     * Written to MovEnc.Tecnico on close.
     */
    private String Enc_Tecnico = "";

    public String getEnc_Tecnico() {
        return Enc_Tecnico;
    }

    public void setEnc_Tecnico(String value) {
        this.Enc_Tecnico = value;
    }

    /**
     * Written on close both as the header's DataPrevEntrega and as DataParaEntrega on every open
     * line.
     */
    private String Enc_DataEntrega = "";

    public String getEnc_DataEntrega() {
        return Enc_DataEntrega;
    }

    public void setEnc_DataEntrega(String value) {
        this.Enc_DataEntrega = value;
    }

    /**
     * Written to MovEnc.HoraPrevEntrega on close.
     */
    private String Enc_HoraEntrega = "";

    public String getEnc_HoraEntrega() {
        return Enc_HoraEntrega;
    }

    public void setEnc_HoraEntrega(String value) {
        this.Enc_HoraEntrega = value;
    }

    private String ObservaExt = "";

    public String getObservaExt() {
        return ObservaExt;
    }

    public void setObservaExt(String value) {
        this.ObservaExt = value;
    }

    /**
     * Written to MovEnc.Observa on close.
     */
    private String Observa = "";

    public String getObserva() {
        return Observa;
    }

    public void setObserva(String value) {
        this.Observa = value;
    }

    public CDadosTransporte getDadosTransp() {
        return dadosTransp;
    }

    public void setDadosTransp(CDadosTransporte value) {
        this.dadosTransp = value;
    }


    /**
     * Written to MovEnc.Expedicao on close. When it is blank, LoadDadosTransporte fills it from
     * the client's most recent MovCliente row that has a non-empty Expedicao.
     */
    private String ModoExpedicao = "";

    public String getModoExpedicao() {
        return ModoExpedicao;
    }

    public void setModoExpedicao(String ModoExpedicao) {
        this.ModoExpedicao = ModoExpedicao;
    }

    private String Matricula = "";

    public String getMatricula() {
        return Matricula;
    }

    public void setMatricula(String Matricula) {
        this.Matricula = Matricula;
    }

    private double Entregou = 0;

    public double getEntregou() {
        return Entregou;
    }

    public void setEntregou(double Entregou) {
        this.Entregou = Entregou;
    }

    /**
     * Used as the document number on close only when the movement type allows a manual number;
     * otherwise the type's next number is used.
     */
    private String NumFechar = "";

    public String getNumFechar() {
        return NumFechar;
    }

    /**
     * The value is silently ignored when the movement type does not allow manual numbers. TipoMov
     * must be non-null here, which both constructors ensure.
     */
    public void setNumFechar(String nummov) {
        if (TipoMov.Mov_PodeMexerNumero) {
            NumFechar = nummov;
        }
    }

    private double DescFinPer = 0;

    public double getDescFinPer() {
        return DescFinPer;
    }

    private double DescFinVal = 0;

    public double getDescFinVal() {
        return DescFinVal;
    }

    private double DescontoPP = 0;

    public double getDescontoPP() {
        return DescontoPP;
    }

    public void setDescontoPP(double value) {
        DescontoPP = value;
    }

    /**
     * CalcValoresDoc rebuilds this from each line's taxes not subject to IVA and adds it into
     * TotDoc, so a value set here lasts only until the next recalculation.
     */
    private double TotImpostosSIva = 0;

    public double getTotImpostosSIva() {
        return TotImpostosSIva;
    }

    public void setTotImpostosSIva(double value) {
        TotImpostosSIva = value;
    }

    /**
     * Keyed by tax code and rebuilt by each CalcValoresDoc. Each entry accumulates incidence, tax
     * and IVA over all included lines, plus its own per-IVA-code breakdown. Closing inserts one
     * ImpostosMovTerceiro row per entry.
     */
    private HashMap<String, DocImpostoMovTerceiro> mimpostos = null;

    public HashMap<String, DocImpostoMovTerceiro> getImpostosMovTerceiro() {
        return mimpostos;
    }

    /**
     * Lines arrive in NumRegisto order when loaded. The getter returns the live list, so changes a
     * caller makes show up in the totals only at the next CalcValoresDoc. A successful close
     * replaces the list with a new empty one.
     */
    private ArrayList<DocLinha> mlinhas = null;

    public ArrayList<DocLinha> getLinhas() {
        return mlinhas;
    }

    public void setLinhas(ArrayList<DocLinha> value) {
        this.mlinhas = value;
    }

    /**
     * One summary per IVA code in first-seen order, padded with empty DocIva objects to at least
     * six. CalcValoresDoc replaces the whole list, so a reference taken earlier through getResIva
     * does not see later recalculations.
     */
    private ArrayList<DocIva> mResIva = null;

    public ArrayList<DocIva> getResIva() {
        return mResIva;
    }

    /**
     * Linear scan that returns the first line whose NumRegisto matches, or null if none does.
     */
    public DocLinha getLinhaByNumReg(int numreg) {

        for (DocLinha linha : mlinhas) {
            if (linha.getNumRegisto() == numreg) {
                return linha;
            }
        }
        return null;
    }

    /**
     * Counts only a Bonus value of exactly 1; any other non-zero value is treated as not bonus.
     */
    public boolean TemLinhasBonus() {
        for (DocLinha linha : getLinhas()) {
            if (linha.getBonus() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list, but the DocLinha objects in it are the same ones held by the document.
     */
    public ArrayList<DocLinha> getLinhasBonus() {
        ArrayList<DocLinha> result = new ArrayList();
        for (DocLinha linha : getLinhas()) {
            if (linha.getBonus() == 1) {
                result.add(linha);
            }
        }
        return result;
    }

    /**
     * Sets up empty containers and placeholder client, type and transport objects so that no field
     * starts null. It also zeroes every total. thisInstance is assigned here, so both constructors
     * must call it.
     */
    private void InitObjs() {

        thisInstance = this;

        mlinhas = new ArrayList<>();
        mResIva = new ArrayList<>();
        mimpostos = new HashMap<>();
        dadosTransp = new CDadosTransporte();

        this.Cliente = new CTabClientes();
        this.TipoMov = new CTabTipoMov();
        Data = "";
        TotIliq = 0;
        TotDesc = 0;
        TotIva = 0;
        TotIRS = 0;
        IncidIRS = 0;
        TotDoc = 0;
        Entregou = 0;
        TotImpostosSIva = 0;
        DescFinPer = 0;
        DescFinVal = 0;
        DescontoPP = 0;
        NumFechar = "";
        dadosTransp = new CDadosTransporte();
        ModoExpedicao = "";
        Matricula = "";
        ObservaExt = "";
        Observa = "";
    }


    /**
     * Returns at once; the lines are replaced in the background and onLoadDoc reports completion.
     * The task takes UtilizadorActual from its arguments, but its queries filter by
     * MainMod.config_Config.Utilizador.
     */
    public void LoadDoc(Context context, String UtilizadorActual) {
        new LoadDoc().execute(context, UtilizadorActual);
    }

    /**
     * Rebuilds every total and both summaries from mlinhas. When TipoMov is not null and its code
     * differs from the configured TipoEnc, only lines with SelecFecha 1 count. Values are first
     * summed per line, then rounded per IVA code, optionally recomputed from the rounded summaries
     * when the client's FormulaIVA is 1, and finally rounded as document totals. All roundings go
     * through ArredondaValores_Cli with the client and a mode argument. The caller's thread runs
     * onValoresAct at the end.
     */
    public void CalcValoresDoc() {
        TotIliq = 0;
        TotDesc = 0;
        TotIva = 0;
        TotIRS = 0;
        IncidIRS = 0;
        TotDoc = 0;
        TotImpostosSIva = 0;
        mimpostos.clear();

        LinkedHashMap<String, DocIva> IVAS = new LinkedHashMap<>();

        for (int i = 0; i <= mlinhas.size() - 1; i++) {
            DocLinha linhaact = (DocLinha) mlinhas.get(i);

            // The null test comes first, so a missing movement type includes every line instead of
            // throwing on TipoMov.Codigo.
            if ((TipoMov == null) || (TipoMov.Codigo.equals(MainMod.config_Config.TipoEnc)) || (linhaact.getSelecFecha() == 1)) {
                TotIliq += (linhaact.getValorIliq() + linhaact.getTotalImpostos_ImpostosSujIva());
                TotDesc += linhaact.getDescTotal();
                TotIva += (linhaact.getIvaVal() + linhaact.getTotalImpostos_ImpostosSujIvaValIva());
                TotImpostosSIva += linhaact.getTotalImpostos_ImpostosNSujIva();
                IncidIRS += linhaact.getIRSIncid();
                TotIRS += linhaact.getIRSVal();

                // The first line carrying an IVA code fixes that entry's rate, included flag and
                // inherent rate. Later lines with the same code but a different rate are still
                // summed under the first rate.
                if (!IVAS.containsKey(linhaact.getIvaTab())) {
                    DocIva auxresiva = new DocIva();
                    auxresiva.Codigo = linhaact.getIvaTab();
                    auxresiva.Taxa = linhaact.getIvaTaxa();
                    auxresiva.Incluido = linhaact.getIvaInc();
                    auxresiva.TaxaInerente = linhaact.getIvaTaxaInerente();
                    IVAS.put(auxresiva.Codigo, auxresiva);
                }
                // Incidence adds the net value and the taxes subject to IVA, and ValIva adds the
                // line IVA plus the IVA on those taxes. These are the same parts summed into
                // TotIliq and TotIva above.
                IVAS.get(linhaact.getIvaTab()).Incidencia += linhaact.getValorIliq();
                IVAS.get(linhaact.getIvaTab()).Incidencia += linhaact.getTotalImpostos_ImpostosSujIva();
                IVAS.get(linhaact.getIvaTab()).Desconto += linhaact.getDescTotal();
                IVAS.get(linhaact.getIvaTab()).ValIva += linhaact.getIvaVal();
                IVAS.get(linhaact.getIvaTab()).ValIva += linhaact.getTotalImpostos_ImpostosSujIvaValIva();

                // Merges each line tax into mimpostos by CodigoImposto. Only taxes with a
                // non-empty IvaTab get a per-IVA breakdown, and IvaTab must not be null because
                // its length is read.
                for (int im = 0; im < linhaact.getImpostos().size(); im++) {
                    DocImpostoMovTerceiro aux;
                    DocLinhaImposto movImposto = (DocLinhaImposto) linhaact.getImpostos().get(im);

                    if (mimpostos.containsKey(movImposto.CodigoImposto)) {
                        aux = mimpostos.get(movImposto.CodigoImposto);
                    } else {
                        aux = new DocImpostoMovTerceiro();
                        aux.CodigoImposto = movImposto.CodigoImposto;
                        mimpostos.put(movImposto.CodigoImposto, aux);
                    }
                    if (movImposto.IvaTab.length() > 0) {
                        DocIva tabiva;
                        if (aux.Ivas.containsKey(movImposto.IvaTab)) {
                            tabiva = aux.Ivas.get(movImposto.IvaTab);
                        } else {
                            tabiva = new DocIva();
                            tabiva.Codigo = movImposto.IvaTab;
                            tabiva.Taxa = movImposto.IvaTaxa;
                            aux.Ivas.put(movImposto.IvaTab, tabiva);
                        }
                        // Within a tax's IVA breakdown, the incidence grows by the tax amount
                        // itself, not by the tax's own incidence.
                        tabiva.Incidencia += movImposto.Imposto;
                        tabiva.ValIva += movImposto.IvaVal;
                    }
                    aux.Incidencia += movImposto.Incidencia;
                    aux.Imposto += movImposto.Imposto;
                    aux.ValorIva += movImposto.IvaVal;
                }
            }
        }


        // Rounds each IVA summary's incidence, discount and IVA with modes 1, 2 and 3 before any
        // padding entries are appended.
        Iterator<DocIva> it = IVAS.values().iterator();

        while (it.hasNext()) {
            DocIva aux = (DocIva) it.next();
            aux.Incidencia = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.Incidencia, 1);
            aux.Desconto = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.Desconto, 2);
            aux.ValIva = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.ValIva, 3);
        }

        // For example, two IVA codes give two real entries plus four empty ones, for a size of 6.
        // Seven codes leave the size at 7, because the loop only appends.
        mResIva = new ArrayList<>();
        mResIva.addAll(IVAS.values());
        while (mResIva.size() < 6) {
            mResIva.add(new DocIva());
        }

        // Only each tax entry's Imposto is rounded here; its Incidencia and ValorIva keep their
        // unrounded sums.
        Iterator<DocImpostoMovTerceiro> imposvid = mimpostos.values().iterator();
        while (imposvid.hasNext()) {
            DocImpostoMovTerceiro aux = (DocImpostoMovTerceiro) imposvid.next();
            aux.Imposto = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.Imposto, 9);

            for (int i = 6 - aux.Ivas.size(); i < 0; i++) {

            }
        }


        // With FormulaIVA 1, IVA is recalculated from each rounded summary instead of being the
        // sum of the line IVA values. TotIliq, TotDesc and TotIva are then rebuilt from the
        // summaries, which discards the per-line sums above. The padding entries take part in this
        // loop too.
        if (this.Cliente.FormulaIVA == 1) {
            TotIliq = 0;
            TotDesc = 0;
            TotIva = 0;

            it = mResIva.iterator();
            while (it.hasNext()) {
                DocIva aux = (DocIva) it.next();
                // IVA not included: IVA is computed on the discounted incidence. For example,
                // incidence 100, discount 10 and rate 23 give 90 × 0.23 = 20.7 before rounding.
                if (aux.Incluido == 0) {
                    aux.ValIva = (aux.Incidencia - aux.Desconto) * (aux.Taxa / 100);
                    aux.ValIva = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.ValIva, 3);
                } else {
                    // IVA included, no discount: incidence plus IVA is treated as the gross value
                    // and split back into incidence and IVA. IVA is taken as gross minus the
                    // rounded incidence, so the two add up to the gross before IVA's own rounding.
                    // For example, 81.30 + 18.70 = 100 at rate 23 gives 100 / 1.23 ≈ 81.3008, then
                    // IVA ≈ 100 − rounded incidence.
                    if (aux.Desconto == 0) {
                        double _ValorComIVA = aux.Incidencia + aux.ValIva;
                        aux.Incidencia = _ValorComIVA / (1 + (aux.Taxa / 100));
                        aux.Incidencia = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.Incidencia, 1);
                        aux.ValIva = _ValorComIVA - aux.Incidencia;
                        aux.ValIva = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.ValIva, 3);
                    } else {
                        aux.ValIva = (aux.Incidencia - aux.Desconto) * (aux.Taxa / 100);
                        aux.ValIva = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.ValIva, 3);
                    }
                }
                TotIliq += aux.Incidencia;
                TotDesc += aux.Desconto;
                TotIva += aux.ValIva;
            }
        }


        // ValIntra is computed for every entry, padding included, from the inherent rate on the
        // discounted incidence. For example, incidence 200, discount 0 and TaxaInerente 6 give 12
        // before rounding.
        it = mResIva.iterator();
        while (it.hasNext()) {
            DocIva aux = (DocIva) it.next();
            aux.ValIntra = (aux.Incidencia - aux.Desconto) * (aux.TaxaInerente / 100);
            aux.ValIntra = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, aux.ValIntra, 3);
        }

        // Final rounding of the document totals with modes 7, 8 and 9. TotIRS reuses mode 9, the
        // same as TotIva.
        TotIliq = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, TotIliq, 7);
        TotDesc = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, TotDesc, 8);
        TotIva = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, TotIva, 9);

        TotIRS = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, TotIRS, 9);

        // For example, TotIliq 100, TotDesc 10, TotIva 20.7, TotImpostosSIva 2 and TotIRS 5 give
        // 100 − 10 + 20.7 + 2 − 5 = 107.7, which is then rounded with mode 10.
        TotDoc = TotIliq - TotDesc + TotIva + TotImpostosSIva - TotIRS;

        TotDoc = FuncoesWEuroGest.ArredondaValores_Cli(this.Cliente, TotDoc, 10);

        // Fires only after every field is final, so a listener reading totals or summaries sees
        // consistent values.
        if (thisInstance.onValoresAct != null) {
            onValoresAct.onValoresAct();
        }
    }

    /**
     * Synchronous form of the LoadDoc task on a database the caller supplies. It opens the
     * database and leaves it open. Unlike the task, it also loads the principal CAE, and it
     * recalculates the totals on the calling thread. Cliente.Codigo and TipoMov.Codigo must be set
     * beforehand.
     */
    public void LoadDoc0(DB_Empresa app) {

        app.open();
        mlinhas.clear();

        // The inner join on TabIva drops any line whose IvaTabela has no TabIva row. Numero = ''
        // restricts the query to lines not yet closed.
        String sql = "Select MovEncLin.NumRegisto, MovEncLin.Identifica, MovEncLin.Codigo, MovEncLin.Descricao, MovEncLin.Terceiro, MovEncLin.QuantNormal, MovEncLin.Preco, MovEncLin.PrecoAplicado, MovEncLin.IvaTabela, MovEncLin.IvaTaxa, MovEncLin.Armazem, MovEncLin.Estacao, MovEncLin.Sexo, MovEncLin.Referencia, MovEncLin.Modelo,MovEncLin.Cor,MovEncLin.Tamanho,MovEncLin.Comprimento,MovEncLin.Fornece,  " +
                "TabIva.Incluido, TabIva.TaxaInerente, MovEncLin.ValorIva, MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, MovEncLin.ValDesconto1, MovEncLin.ValDesconto2, MovEncLin.ValDesconto3, MovEncLin.DescontoPerGeral, MovEncLin.ValDescontoGeral, MovEncLin.TotalDesconto, MovEncLin.ValorIliq, " +
                "MovEncLin.PVPAplicado, MovEncLin.Unidade, MovEncLin.Vendedor, MovEncLin.ProdDiversos, MovEncLin.Localizacao, MovEncLin.Promocao, MovEncLin.IncidIRS, MovEncLin.ValorIRS, MovEncLin.TaxaIRS, MovEncLin.IDEnc, MovEncLin.ObsLinha " +
                "From MovEncLin Inner Join TabIva on TabIva.Codigo = MovEncLin.IvaTabela " +
                "where MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.utilizador=? and MovEncLin.Numero='' " +
                "order by MovEncLin.numregisto ";

        // The parameters follow the placeholder order: client code, type code, then the configured
        // user rather than a caller-supplied one.
        Cursor c = app.Database().rawQuery(sql, new String[]{this.Cliente.Codigo,
                this.TipoMov.Codigo, MainMod.config_Config.Utilizador});
        while (c.moveToNext()) {
            DocLinha linha = new DocLinha();

            // The product is loaded from its own table, then its description is replaced with the
            // one stored on the line, so a description edited on the line survives the reload.
            CTabProdutos prod = new CTabProdutos();
            prod.Codigo = c.getString(c.getColumnIndex("Codigo"));
            prod.LoadDB(app, prod.Codigo);
            prod.Descricao = c.getString(c.getColumnIndex("Descricao"));

            linha.setNumRegisto(c.getInt(c.getColumnIndex("NumRegisto")));
            linha.setIdentifica(c.getString(c.getColumnIndex("Identifica")));
            linha.setProduto(prod);
            linha.setCliente(this.Cliente);
            linha.setQuantNormal(c.getDouble(c.getColumnIndex("QuantNormal")), false);
            linha.setPreco_DR(c.getDouble(c.getColumnIndex("Preco")));
            linha.setPrecoAplicado(c.getDouble(c.getColumnIndex("PrecoAplicado")), false);
            linha.setIvaTab_Cod(c.getString(c.getColumnIndex("IvaTabela")));
            linha.setIvaTaxa_Tx(c.getDouble(c.getColumnIndex("IvaTaxa")));
            linha.setIvaInc_In(c.getInt(c.getColumnIndex("Incluido")));
            linha.setIvaVal(c.getDouble(c.getColumnIndex("ValorIva")));
            linha.setIvaTaxaInerente(c.getDouble(c.getColumnIndex("TaxaInerente")));
            linha.setDescPer1(c.getDouble(c.getColumnIndex("DescontoPer1")), false);
            linha.setDescPer2(c.getDouble(c.getColumnIndex("DescontoPer2")), false);
            linha.setDescPer3(c.getDouble(c.getColumnIndex("DescontoPer3")), false);
            linha.setDescVal1(c.getDouble(c.getColumnIndex("ValDesconto1")));
            linha.setDescVal2(c.getDouble(c.getColumnIndex("ValDesconto2")));
            linha.setDescVal3(c.getDouble(c.getColumnIndex("ValDesconto3")));
            linha.setDescPerGeral(c.getDouble(c.getColumnIndex("DescontoPerGeral")), false);
            linha.setDescValGeral(c.getDouble(c.getColumnIndex("ValDescontoGeral")));
            linha.setDescTotal(c.getDouble(c.getColumnIndex("TotalDesconto")));
            linha.setValorIliq(c.getDouble(c.getColumnIndex("ValorIliq")));
            linha.setPVPAplicado(c.getString(c.getColumnIndex("PVPAplicado")));
            linha.setUnidade(c.getString(c.getColumnIndex("Unidade")));
            linha.setVendedor(c.getString(c.getColumnIndex("Vendedor")));
            linha.setProdDiversos(c.getString(c.getColumnIndex("ProdDiversos")));
            linha.setLocalizacao(c.getString(c.getColumnIndex("Localizacao")));
            linha.setPromocao(c.getString(c.getColumnIndex("Promocao")));
            linha.setIRSIncid(c.getDouble(c.getColumnIndex("IncidIRS")));
            linha.setIRSVal(c.getDouble(c.getColumnIndex("ValorIRS")));
            linha.setIRSTaxa(c.getDouble(c.getColumnIndex("TaxaIRS")), false);
            linha.setArmazem(c.getString(c.getColumnIndex("Armazem")));
            linha.setEstacao(c.getString(c.getColumnIndex("Estacao")));
            linha.setSexo(c.getString(c.getColumnIndex("Sexo")));
            linha.setReferencia(c.getString(c.getColumnIndex("Referencia")));
            linha.setModelo(c.getString(c.getColumnIndex("Modelo")));
            linha.setCor(c.getString(c.getColumnIndex("Cor")));
            linha.setTamanho(c.getString(c.getColumnIndex("Tamanho")));
            linha.setComprimento(c.getString(c.getColumnIndex("Comprimento")));
            linha.setFornece(c.getString(c.getColumnIndex("Fornece")));
            linha.setObsLinha(c.getString(c.getColumnIndex("ObsLinha")));
            // Fields the query does not select are set to empty or zero values, so these lines
            // never carry lot, guide or barcode data after a reload.
            linha.setLote("");
            linha.setDataFabrico("");
            linha.setDataValidade("");
            linha.setFitoFarmaceutico_Aplicador("");
            linha.setDataDisposicao("");
            linha.setOutUniCod("");
            linha.setOutUniQuant(0);
            linha.setCodigoBarras("");
            linha.setChaveDevolucao("");
            linha.setTipoGuia("");
            linha.setNumGuia("");
            linha.setDataGuia("");

            mlinhas.add(linha);
        }
        c.close();

        sql = "Select ImpostosMovProduto.Identifica, ImpostosMovProduto.CodigoImposto, ImpostosMovProduto.Imposto, ImpostosMovProduto.TabIVA, ImpostosMovProduto.TaxaIVA, ImpostosMovProduto.ValorIVA " +
                "from ImpostosMovProduto " +
                "Inner Join MovEncLin on MovEncLin.Identifica = ImpostosMovProduto.Identifica " +
                "Where MovEncLin.Terceiro=? and MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.Utilizador=?  " +
                "Order By ImpostosMovProduto.NumRegisto" +
                "";
        c = app.Database().rawQuery(sql, new String[]{this.Cliente.Codigo,
                this.TipoMov.Codigo, MainMod.config_Config.Utilizador});
        // Each tax row is attached to every loaded line with the same Identifica. A row that
        // matches no loaded line is dropped. The nested scan costs rows × lines comparisons.
        while (c.moveToNext()) {
            for (DocLinha linhaact : mlinhas) {
                if (linhaact.getIdentifica().equals(c.getString(c.getColumnIndex("Identifica")))) {
                    DocLinhaImposto itemimposto = new DocLinhaImposto();
                    itemimposto.CodigoImposto = c.getString(c.getColumnIndex("CodigoImposto"));
                    itemimposto.Imposto = c.getDouble(c.getColumnIndex("Imposto"));
                    itemimposto.IvaTab = c.getString(c.getColumnIndex("TabIVA"));
                    itemimposto.IvaVal = c.getDouble(c.getColumnIndex("ValorIVA"));
                    itemimposto.IvaTaxa = c.getDouble(c.getColumnIndex("TaxaIVA"));
                    linhaact.getImpostos().add(itemimposto);
                }
            }
        }
        c.close();


        // CAE becomes the first TabCAE code with CaePrinc 1, or stays empty if there is none.
        CAE = "";
        c = app.Database().rawQuery("Select Codigo from TabCAE Where CaePrinc=1", null);
        if (c.moveToNext()) {
            CAE = c.getString(c.getColumnIndex("Codigo"));
        }
        c.close();

        // Recalculates only after both queries, so line taxes are included in the totals and in
        // mimpostos.
        CalcValoresDoc();
    }

    /**
     * Opens its own database and always recalculates the totals. It returns the saved NumRegisto,
     * or -1 when a validation or save fails with LastErrorMsg set, or 0 if opening the database
     * throws. The database is closed in every case.
     */
    public long AddLinhaToDoc(Context context, String UtilizadorActual, DocLinha linha) {
        long numreg = 0;
        DB_Empresa app = null;
        try {
            app = new DB_Empresa(context, MainMod.DB_EmpresaName);
            app.open();
            numreg = AddLinhaToDoc0(app, UtilizadorActual, linha, true);
        } catch (Exception ex) {
            numreg = 0;
        } finally {
            if (app != null) {
                app.close();
            }
        }
        return numreg;
    }

    /**
     * Same as the four-argument form, except the caller chooses whether to recalculate. This
     * allows many lines to be added with false and CalcValoresDoc to be called once afterwards.
     */
    public long AddLinhaToDoc(Context context, String UtilizadorActual, DocLinha linha, boolean ProcTudo) {
        long numreg = 0;
        DB_Empresa app = null;
        try {
            app = new DB_Empresa(context, MainMod.DB_EmpresaName);
            app.open();
            numreg = AddLinhaToDoc0(app, UtilizadorActual, linha, ProcTudo);
        } catch (Exception ex) {
            numreg = 0;
        } finally {
            if (app != null) {
                app.close();
            }
        }
        return numreg;
    }

    /**
     * Uses a database the caller has already opened and neither opens nor closes it.
     */
    public long AddLinhaToDoc(DB_Empresa app, String UtilizadorActual, DocLinha linha, boolean ProcTudo) {
        return AddLinhaToDoc0(app, UtilizadorActual, linha, ProcTudo);
    }

    /**
     * Validates the line, builds the persistence record, saves it, and only on success updates
     * mlinhas. A line with a non-zero NumRegisto is treated as an update of that record. Returns
     * the saved NumRegisto or -1, and each -1 path sets LastErrorMsg.
     */
    private long AddLinhaToDoc0(DB_Empresa app, String UtilizadorActual, DocLinha linha, boolean ProcTudo) {
        long result = 0;
        boolean testsok = true;

        // Any non-blank message from the unit check rejects the line before anything is written.
        String unierro = FuncoesWEuroGest.CheckMovimentaSoUnidade(app, linha.getProduto().Codigo, linha.getUnidade(), "V", linha.getQuantNormal());
        if (unierro.trim().length() > 0) {
            testsok = false;
            LastErrorMsg = unierro;
            return -1;
        }

        if (testsok) {
            // Rejects the line when adding its IVA code would exceed six distinct codes for this
            // client, type and user. The fixed six-slot header and the six-entry padding in
            // CalcValoresDoc depend on that limit.
            boolean ok = FuncoesWEuroGest.Check6Ivas(app, this.getTipoMov().Codigo, this.getCliente().Codigo, linha.getIvaTab(), UtilizadorActual);
            if (!ok) {
                testsok = false;
                this.LastErrorMsg = "Com este lançamento, seria ultrapassado o número máximo de Códigos do IVA que são permitidos num documento (seis).\nReparta os lançamentos por vários documentos.";
                return -1;
            }
        }

        // A line that was never saved has NumRegisto 0, which selects insert rather than update.
        boolean existe = linha.getNumRegisto() != 0;
        CMovProAjudas ajudas = new CMovProAjudas();
        ajudas.NumRegisto = linha.getNumRegisto();

        ajudas.Descricao = linha.getProduto().Descricao;
        ajudas.Tipo = this.TipoMov.Codigo;
        // The empty Numero marks the record as open, matching the Numero = '' filter used by
        // loading, deleting and closing.
        ajudas.Numero = "";
        ajudas.Data = this.Data;
        ajudas.Preco = linha.getPreco();
        ajudas.PVPAplicado = linha.getPVPAplicado();
        ajudas.PrecoAplicado = linha.getPrecoAplicado();
        ajudas.QuantNormal = linha.getQuantNormal();
        ajudas.IvaTabela = linha.getIvaTab();
        ajudas.IvaTaxa = linha.getIvaTaxa();
        ajudas.ValorIva = linha.getIvaVal();
        ajudas.DescontoPer1 = linha.getDescPer1();
        ajudas.DescontoPer2 = linha.getDescPer2();
        ajudas.DescontoPer3 = linha.getDescPer3();
        ajudas.DescontoPerGeral = linha.getDescPerGeral();
        ajudas.ValDescontoGeral = linha.getDescValGeral();
        ajudas.ValDesconto1 = linha.getDescVal1();
        ajudas.ValDesconto2 = linha.getDescVal2();
        ajudas.ValDesconto3 = linha.getDescVal3();
        ajudas.TotalDesconto = linha.getDescTotal();
        ajudas.ValorIliq = linha.getValorIliq();
        ajudas.TaxaIRS = linha.getIRSTaxa();
        ajudas.IncidIRS = linha.getIRSIncid();
        ajudas.ValorIRS = linha.getIRSVal();

        ajudas.Identifica = linha.getIdentifica();
        ajudas.Promocao = linha.getPromocao();
        ajudas.Terceiro = this.Cliente.Codigo;
        ajudas.CliFor = "C";
        ajudas.Vendedor = linha.getVendedor();
        ajudas.Unidade = linha.getUnidade();
        ajudas.PrecoFixo = linha.getPrecoFixo();
        ajudas.TipoGuia = "";
        ajudas.NumGuia = "";
        ajudas.DataGuia = "";
        ajudas.NumOrdemGuias = "";

        ajudas.ObsLinha = linha.getObsLinha();
        ajudas.Localizacao = linha.getLocalizacao();
        // The warehouse comes from the configuration, not from the line.
        ajudas.Armazem = MainMod.config_Config.Armazem;
        ajudas.SelecFecha = linha.getSelecFecha();
        ajudas.IdentificaRelacionado = "";
        ajudas.Lote = linha.getLote();
        ajudas.DataFabrico = linha.getDataFabrico();
        ajudas.DataValidade = linha.getDataValidade();
        ajudas.Estacao = linha.getEstacao();
        ajudas.Sexo = linha.getSexo();
        ajudas.Referencia = linha.getReferencia();
        ajudas.Modelo = linha.getModelo();
        ajudas.Cor = linha.getCor();
        ajudas.Tamanho = linha.getTamanho();
        ajudas.Comprimento = linha.getComprimento();
        ajudas.Fornece = linha.getFornece();
        ajudas.Fechado = "N";
        ajudas.ProdDiversos = linha.getProdDiversos();
        ajudas.DataDisposicao = linha.getDataDisposicao();
        ajudas.OutUniCod = linha.getOutUniCod();
        ajudas.OutUniQuant = linha.getOutUniQuant();
        ajudas.LancadoObs = 0;
        ajudas.CodigoBarras = linha.getCodigoBarras();
        ajudas.ChaveDevolucao = linha.getChaveDevolucao();
        ajudas.FitoFarmaceutico_Aplicador = linha.getFitoFarmaceutico_Aplicador();
        ajudas.Cubicagem1 = linha.getCubicagem1();
        ajudas.Cubicagem2 = linha.getCubicagem2();
        ajudas.Cubicagem3 = linha.getCubicagem3();
        ajudas.QuantidadeCub = linha.getQuantidadeCub();
        ajudas.Paletes = linha.getPaletes();
        ajudas.Pecas = linha.getPecas();
        ajudas.Conversao = linha.getConversao();
        ajudas.Impostos = linha.getImpostos();
        ajudas.Bonus = linha.getBonus();


        // Any exception from the save is turned into a -1 result, and its message is kept in
        // LastErrorMsg.
        try {
            CMovProAjudas docmov = FuncoesWEuroGest.GravaLinhaMovLinEnc(
                    app,
                    this.TipoMov,
                    linha.getProduto(),
                    ajudas,
                    existe
            );
            result = docmov.NumRegisto;
        } catch (android.database.SQLException ex) {
            testsok = false;
            result = -1;
            LastErrorMsg = ex.getMessage();
        } catch (Exception ex) {
            testsok = false;
            result = -1;
            LastErrorMsg = ex.getMessage();
        }

        // Only a successful save changes the in-memory list, so a failed save leaves mlinhas as it
        // was.
        if (testsok) {
            if (existe) {
                // For an update, the first entry with the same NumRegisto is removed and the new
                // object is appended. An edited line therefore moves to the end of mlinhas until
                // the next reload, which restores NumRegisto order.
                for (int i = 0; i <= mlinhas.size() - 1; i++) {
                    if (mlinhas.get(i).getNumRegisto() == ajudas.NumRegisto) {
                        mlinhas.remove(i);
                        break;
                    }
                }
            }
            mlinhas.add(linha);
            // With ProcTudo false, the totals and summaries keep their previous values until
            // CalcValoresDoc is called.
            if (ProcTudo) CalcValoresDoc();
        }
        return result;
    }

    /**
     * Its Codigo filters every query. During a close, LoadDBForMov refreshes the Mov_ fields, and
     * after a successful close Mov_ProxNumero, Mov_DataLoad and Mov_UltHash are blanked.
     */
    private CTabTipoMov TipoMov;

    public CTabTipoMov getTipoMov() {
        return TipoMov;
    }

    public void setTipoMov(CTabTipoMov tipoMov) {
        this.TipoMov = tipoMov;
    }

    /**
     * Document date. Its first four characters become the year on close, and it is filled with the
     * current date there if it is empty. LoadDadosTransporte compares it with today's date string.
     */
    private String Data = "";

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

    /**
     * CalcValoresDoc overwrites each of these totals, so values set through the setters last only
     * until the next recalculation.
     */
    private double TotIliq = 0;

    public double getTotIliq() {
        return TotIliq;
    }

    public void setTotIliq(double totIliq) {
        TotIliq = totIliq;
    }

    private double TotDesc = 0;

    public double getTotDesc() {
        return TotDesc;
    }

    public void setTotDesc(double totDesc) {
        TotDesc = totDesc;
    }

    private double TotIva = 0;

    public double getTotIva() {
        return TotIva;
    }

    public void setTotIva(double totIva) {
        TotIva = totIva;
    }

    private double TotIRS = 0;

    public double getTotIRS() {
        return TotIRS;
    }

    public void setTotIRS(double TotIRS) {
        this.TotIRS = TotIRS;
    }

    private double IncidIRS = 0;

    public double getIncidIRS() {
        return IncidIRS;
    }

    public void setIncidIRS(double incidIRS) {
        IncidIRS = incidIRS;
    }

    private double TotDoc = 0;

    public double getTotDoc() {
        return TotDoc;
    }

    public void setTotDoc(double totDoc) {
        TotDoc = totDoc;
    }

    /**
     * Starts as an empty placeholder. Its Codigo filters the queries, and its address, retention
     * and contact fields are copied into the header and transport data on close.
     */
    private CTabClientes Cliente;

    public CTabClientes getCliente() {
        return Cliente;
    }

    public void setCliente(CTabClientes cliente) {
        this.Cliente = cliente;
    }

    /**
     * A numreg of 0 deletes every open line for this client, type and user. With delImmed false
     * the delete still runs, but onDelete is not called and the totals are not recalculated.
     */
    public void Delete(Context context, long numreg, String UtilizadorActual, boolean delImmed) {
        Delete0(context, numreg, UtilizadorActual, delImmed);
    }

    /**
     * Shorthand for delImmed true, which notifies onDelete and recalculates the totals afterwards.
     */
    public void Delete(Context context, long numreg, String UtilizadorActual) {
        Delete0(context, numreg, UtilizadorActual, true);
    }

    /**
     * The arguments travel as an Object array. The boxed numreg is parsed back through toString
     * inside the task.
     */
    private void Delete0(Context context, long numreg, String UtilizadorActual, boolean delImmed) {
        Object[] params = new Object[]{context, numreg, UtilizadorActual};
        new DelDocLinha(delImmed).execute(params);
    }

    /**
     * Closes in the background, with progress and completion reported through onDocClose.
     */
    public void FechaDoc(Context context) {
        new CloseDoc().execute(context);
    }

    /**
     * Closes synchronously on the caller's database, with notificaProgress true so the QR code
     * check runs. It returns the assigned number, or an empty string on failure with LastErrorMsg
     * set. FechaDocDirecto closes db_empresa in its finally block, so the caller's database is
     * closed when this returns.
     */
    public String FechaDocDirecto(Context context, DB_Empresa db_empresa) {
        CloseDoc doc = new CloseDoc();
        if (doc.FechaDocDirecto(context, db_empresa, true)) {
            return doc.getNumResult();
        } else {
            return "";
        }
    }

    /**
     * Rebuilds dadosTransp in the background and reports through onPreparaDadosTransporte.
     */
    public void PreparaDadosTransporte(Context context) {
        new LoadDadosTransporte().execute(context);
    }


    /**
     * Expects its parameters as the Context followed by the user string.
     */
    private class LoadDoc extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onLoadDoc != null) {
                onLoadDoc.onLoadDoc(false);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Object[] args = params;
            Context context = (Context) args[0];
            String UtilizadorActual = (String) args[1];

            DB_Empresa app = new DB_Empresa(context, MainMod.DB_EmpresaName);
            try {
                app.open();
                mlinhas.clear();

                String sql = "Select MovEncLin.NumRegisto, MovEncLin.Identifica, MovEncLin.Codigo, MovEncLin.Descricao, MovEncLin.Terceiro, MovEncLin.QuantNormal, MovEncLin.Preco, MovEncLin.PrecoAplicado, MovEncLin.IvaTabela, MovEncLin.IvaTaxa, MovEncLin.Armazem, MovEncLin.Estacao, MovEncLin.Sexo, MovEncLin.Referencia, MovEncLin.Modelo,MovEncLin.Cor,MovEncLin.Tamanho,MovEncLin.Comprimento,MovEncLin.Fornece,  " +
                        "TabIva.Incluido, TabIva.TaxaInerente, MovEncLin.ValorIva, MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, MovEncLin.ValDesconto1, MovEncLin.ValDesconto2, MovEncLin.ValDesconto3, MovEncLin.DescontoPerGeral, MovEncLin.ValDescontoGeral, MovEncLin.TotalDesconto, MovEncLin.ValorIliq, " +
                        "MovEncLin.PVPAplicado, MovEncLin.Unidade, MovEncLin.Vendedor, MovEncLin.ProdDiversos, MovEncLin.Localizacao, MovEncLin.Promocao, MovEncLin.IncidIRS, MovEncLin.ValorIRS, MovEncLin.TaxaIRS, MovEncLin.IDEnc, MovEncLin.ObsLinha " +
                        "From MovEncLin Inner Join TabIva on TabIva.Codigo = MovEncLin.IvaTabela " +
                        "where MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.utilizador=? and MovEncLin.Numero='' " +
                        "order by MovEncLin.numregisto ";

                Cursor c = app.Database().rawQuery(sql, new String[]{Cliente.Codigo,
                        TipoMov.Codigo, MainMod.config_Config.Utilizador});
                while (c.moveToNext()) {
                    DocLinha linha = new DocLinha();

                    CTabProdutos prod = new CTabProdutos();
                    prod.Codigo = c.getString(c.getColumnIndex("Codigo"));
                    prod.LoadDB(app, prod.Codigo);
                    prod.Descricao = c.getString(c.getColumnIndex("Descricao"));

                    linha.setNumRegisto(c.getInt(c.getColumnIndex("NumRegisto")));
                    linha.setIdentifica(c.getString(c.getColumnIndex("Identifica")));
                    linha.setProduto(prod);
                    linha.setCliente(Cliente);
                    linha.setQuantNormal(c.getDouble(c.getColumnIndex("QuantNormal")), false);
                    linha.setPreco_DR(c.getDouble(c.getColumnIndex("Preco")));
                    linha.setPrecoAplicado(c.getDouble(c.getColumnIndex("PrecoAplicado")), false);
                    linha.setIvaTab_Cod(c.getString(c.getColumnIndex("IvaTabela")));
                    linha.setIvaTaxa_Tx(c.getDouble(c.getColumnIndex("IvaTaxa")));
                    linha.setIvaInc_In(c.getInt(c.getColumnIndex("Incluido")));
                    linha.setIvaVal(c.getDouble(c.getColumnIndex("ValorIva")));
                    linha.setIvaTaxaInerente(c.getDouble(c.getColumnIndex("TaxaInerente")));
                    linha.setDescPer1(c.getDouble(c.getColumnIndex("DescontoPer1")), false);
                    linha.setDescPer2(c.getDouble(c.getColumnIndex("DescontoPer2")), false);
                    linha.setDescPer3(c.getDouble(c.getColumnIndex("DescontoPer3")), false);
                    linha.setDescVal1(c.getDouble(c.getColumnIndex("ValDesconto1")));
                    linha.setDescVal2(c.getDouble(c.getColumnIndex("ValDesconto2")));
                    linha.setDescVal3(c.getDouble(c.getColumnIndex("ValDesconto3")));
                    linha.setDescPerGeral(c.getDouble(c.getColumnIndex("DescontoPerGeral")), false);
                    linha.setDescValGeral(c.getDouble(c.getColumnIndex("ValDescontoGeral")));
                    linha.setDescTotal(c.getDouble(c.getColumnIndex("TotalDesconto")));
                    linha.setValorIliq(c.getDouble(c.getColumnIndex("ValorIliq")));
                    linha.setPVPAplicado(c.getString(c.getColumnIndex("PVPAplicado")));
                    linha.setUnidade(c.getString(c.getColumnIndex("Unidade")));
                    linha.setVendedor(c.getString(c.getColumnIndex("Vendedor")));
                    linha.setProdDiversos(c.getString(c.getColumnIndex("ProdDiversos")));
                    linha.setLocalizacao(c.getString(c.getColumnIndex("Localizacao")));
                    linha.setPromocao(c.getString(c.getColumnIndex("Promocao")));
                    linha.setIRSIncid(c.getDouble(c.getColumnIndex("IncidIRS")));
                    linha.setIRSVal(c.getDouble(c.getColumnIndex("ValorIRS")));
                    linha.setIRSTaxa(c.getDouble(c.getColumnIndex("TaxaIRS")), false);
                    linha.setArmazem(c.getString(c.getColumnIndex("Armazem")));
                    linha.setEstacao(c.getString(c.getColumnIndex("Estacao")));
                    linha.setSexo(c.getString(c.getColumnIndex("Sexo")));
                    linha.setReferencia(c.getString(c.getColumnIndex("Referencia")));
                    linha.setModelo(c.getString(c.getColumnIndex("Modelo")));
                    linha.setCor(c.getString(c.getColumnIndex("Cor")));
                    linha.setTamanho(c.getString(c.getColumnIndex("Tamanho")));
                    linha.setComprimento(c.getString(c.getColumnIndex("Comprimento")));
                    linha.setFornece(c.getString(c.getColumnIndex("Fornece")));
                    linha.setObsLinha(c.getString(c.getColumnIndex("ObsLinha")));
                    linha.setLote("");
                    linha.setDataFabrico("");
                    linha.setDataValidade("");
                    linha.setFitoFarmaceutico_Aplicador("");
                    linha.setDataDisposicao("");
                    linha.setOutUniCod("");
                    linha.setOutUniQuant(0);
                    linha.setCodigoBarras("");
                    linha.setChaveDevolucao("");
                    linha.setTipoGuia("");
                    linha.setNumGuia("");
                    linha.setDataGuia("");

                    mlinhas.add(linha);
                }
                c.close();

                sql = "Select ImpostosMovProduto.Identifica, ImpostosMovProduto.CodigoImposto, ImpostosMovProduto.Imposto, ImpostosMovProduto.TabIVA, ImpostosMovProduto.TaxaIVA, ImpostosMovProduto.ValorIVA " +
                        "from ImpostosMovProduto " +
                        "Inner Join MovEncLin on MovEncLin.Identifica = ImpostosMovProduto.Identifica " +
                        "Where MovEncLin.Terceiro=? and MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.Utilizador=?  " +
                        "Order By ImpostosMovProduto.NumRegisto" +
                        "";
                c = app.Database().rawQuery(sql, new String[]{Cliente.Codigo,
                        TipoMov.Codigo, MainMod.config_Config.Utilizador});
                while (c.moveToNext()) {
                    for (DocLinha linhaact : mlinhas) {
                        if (linhaact.getIdentifica().equals(c.getString(c.getColumnIndex("Identifica")))) {
                            DocLinhaImposto itemimposto = new DocLinhaImposto();
                            itemimposto.CodigoImposto = c.getString(c.getColumnIndex("CodigoImposto"));
                            itemimposto.Imposto = c.getDouble(c.getColumnIndex("Imposto"));
                            itemimposto.IvaTab = c.getString(c.getColumnIndex("TabIVA"));
                            itemimposto.IvaVal = c.getDouble(c.getColumnIndex("ValorIVA"));
                            itemimposto.IvaTaxa = c.getDouble(c.getColumnIndex("TaxaIVA"));
                            linhaact.getImpostos().add(itemimposto);
                        }
                    }
                }
                c.close();
            } catch (android.database.SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Closes only when the database is still open, so a failure in open does not lead
                // to a second error here.
                if (app.Database().isOpen()) app.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            CalcValoresDoc();
            if (thisInstance.onLoadDoc != null) {
                onLoadDoc.onLoadDoc(true);
            }
        }
    }

    /**
     * numreg is kept in a field so onPostExecute can report which line was deleted.
     */
    private class DelDocLinha extends AsyncTask<Object, Void, Boolean> {

        private long numreg = 0;
        private boolean delImmed;

        public DelDocLinha(boolean delImmed) {
            this.delImmed = delImmed;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            Object[] args = params;
            Context context = (Context) args[0];
            numreg = Long.valueOf(args[1].toString());
            String UtilizadorActual = args[2].toString();

            DB_Empresa empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
            try {
                empresa.open();
                empresa.Database().beginTransaction();

                ArrayList<String> params2 = new ArrayList<>();
                StringBuilder wherebuild = new StringBuilder();

                params2.add(Cliente.Codigo);
                params2.add(TipoMov.Codigo);
                params2.add(MainMod.config_Config.Utilizador);
                wherebuild.append("MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.utilizador=? and MovEncLin.Numero='' ");

                // A specific line adds a NumRegisto condition and a fourth parameter to the same
                // filter used for deleting everything.
                if (numreg != 0) {
                    wherebuild = new StringBuilder();
                    wherebuild.append("MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.utilizador=? and MovEncLin.Numero=''  and MovEncLin.NumRegisto=?");
                    params2.add(String.valueOf(numreg));
                }

                empresa.Database().delete("MovEncLin", wherebuild.toString(), params2.toArray(new String[params2.size()]));

                ArrayList<String> params3 = new ArrayList<>();
                params3.add(Cliente.Codigo);
                params3.add(TipoMov.Codigo);
                params3.add(MainMod.config_Config.Utilizador);

                String sql = "Delete from ImpostosMovProduto " +
                        "Where ImpostosMovProduto.Terceiro=? and ImpostosMovProduto.CliFor='C' and ImpostosMovProduto.Tipo=?  and ImpostosMovProduto.Utilizador=?  and ImpostosMovProduto.Numero='' " +
                        "and (Select Count(MovEncLin.NumRegisto) from MovEncLin Where MovEncLin.Identifica = ImpostosMovProduto.Identifica) = 0 " +
                        "";
                empresa.Database().execSQL(sql, params3.toArray(new String[params3.size()]));
                // Marked successful before the in-memory update. The commit happens when
                // endTransaction runs in the finally block.
                empresa.Database().setTransactionSuccessful();

                // Searches from the end and removes only the first match. With numreg 0 the whole
                // list is cleared, mirroring the database delete.
                if (numreg != 0) {
                    for (int i = mlinhas.size() - 1; i >= 0; i--) {
                        if (mlinhas.get(i).getNumRegisto() == numreg) {
                            mlinhas.remove(i);
                            break;
                        }
                    }
                } else {
                    mlinhas.clear();
                }

                result = true;
            } catch (Exception ex) {
                // On any failure the result stays false, and endTransaction in the finally block
                // rolls back, because the transaction was never marked successful.
                LastErrorMsg = ex.getMessage();
            } finally {
                if (empresa.Database().isOpen()) {
                    if (empresa.Database().inTransaction()) {
                        empresa.Database().endTransaction();
                    }
                    empresa.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (delImmed) {
                CalcValoresDoc();
                if (thisInstance.onDelete != null) {
                    onDelete.onDelete(true, result, numreg);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if ((delImmed) && (thisInstance.onDelete != null)) {
                onDelete.onDelete(false, false, 0);
            }
        }
    }


    /**
     * Its String progress values become onDocClose messages with finished false.
     */
    private class CloseDoc extends AsyncTask<Context, String, Boolean> {

        /**
         * Stays empty unless FechaDocDirecto commits, so a failed close reports an empty number.
         */
        private String NumResult = "";

        public String getNumResult() {
            return NumResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onDocClose != null) {
                onDocClose.onDocClose(false, false, "", "Iniciando encerramento do documento");
            }
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            boolean result = false;
            Context context = params[0];

            DB_Empresa app = new DB_Empresa(context, MainMod.DB_EmpresaName);
            try {
                app.open();
                result = FechaDocDirecto(context, app, false);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                if (app.Database().isOpen()) app.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (thisInstance.onDocClose != null) {
                onDocClose.onDocClose(true, result, NumResult, "Encerramento completo");
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (thisInstance.onDocClose != null) {
                onDocClose.onDocClose(false, false, "", values[0]);
            }
        }

        /**
         * Validates, chooses the number, checks for a duplicate and builds the signed header.
         * Then, in one transaction, it inserts MovEnc and DadosTransporte, stamps the open lines,
         * writes per-line data and tax rows, and updates the type's last number and hash. Every
         * early false return leaves the database unchanged. Any exception rolls back through the
         * finally block, which always ends the transaction and closes db_empresa.
         */
        public boolean FechaDocDirecto(Context context, DB_Empresa db_empresa, boolean notificaProgress) {


            if (Data.equals("")) {
                Data = Funcoes.string_getCurrentDateAMD();
            }


            if (TipoMov.Codigo.equals("")) {
                LastErrorMsg = "O Tipo de Movimento não se encontra definido";
                return false;
            }

            if (Cliente.Codigo.equals("")) {
                LastErrorMsg = "O Cliente não se encontra definido";
                return false;
            }

            // Changes the shared Cliente object itself, so a client without IRS keeps these
            // retention fields blank afterwards.
            if (Cliente.ClienteIRS == 0) {
                Cliente.TipoRetencao = "";
                Cliente.MotivoRetencao = "";
            }

            // FC and EC documents need at least one line in memory. Other modules may close with
            // no lines.
            if (TipoMov.Modulo.equals("FC")) {
                if (mlinhas.size() == 0) {
                    LastErrorMsg = "Não existem produtos lançados!";
                    return false;
                }
            }

            if (TipoMov.Modulo.equals("EC")) {
                if (mlinhas.size() == 0) {
                    LastErrorMsg = "Não existem produtos lançados!";
                    return false;
                }
            }

            // Data must have at least four characters here. It is non-empty at this point because
            // it was defaulted above.
            String ano = Data.substring(0, 4);
            boolean result = true;

            // Loads the type's data for this date before the Mov_ fields below are read, including
            // whether the number may be edited, the next number and the last hash.
            TipoMov.LoadDBForMov(context, TipoMov.Codigo, Data);

            String nummov = "";
            if (TipoMov.Mov_PodeMexerNumero) {
                nummov = NumFechar;
            } else {
                nummov = TipoMov.Mov_ProxNumero;
            }

            // A fresh random identifier that links the MovEnc header to the lines stamped below
            // through their IDEnc.
            String idenc = UUID.randomUUID().toString();

            try {

                Cursor c = db_empresa.Database().rawQuery("Select * from MovProduto Limit 0", null);
                String[] mov_cols = c.getColumnNames();
                c.close();


                String movtb = "MovEnc";

                // Refuses a number already used in MovEnc for the same type and year, and returns
                // before any write.
                c = db_empresa.Database().rawQuery("Select Count(NumRegisto) as Contagem from " + movtb + " Where Tipo=? and Numero=? and Ano=?", new String[]{TipoMov.Codigo, nummov, ano});
                if (c.moveToFirst()) {
                    if (c.getInt(c.getColumnIndex("Contagem")) > 0) {
                        c.close();
                        db_empresa.close();
                        LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
                        return false;
                    }
                }
                c.close();

                String SDTEntregaID = dadosTransp.Carga_Morada;
                String DataSaida = dadosTransp.Data_Inicio;
                String Data_Saida = Funcoes.string_gData(DataSaida).replace("/", "-");
                String HoraSaida = dadosTransp.Hora_Inicio;
                String MoradaEntrega = dadosTransp.Descarga_Morada;
                String DataChegada = dadosTransp.Data_Fim;
                if (DataChegada.trim().length() != 0) {
                    DataChegada = Funcoes.string_gData(DataChegada).replace("/", "-");
                    String HoraChegada = dadosTransp.Hora_Fim;
                }
                GregorianCalendar DtVenc = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(Data);
                DtVenc = Funcoes.gregoriancalendar_DateAdd("d", Cliente.CondPag, DtVenc);
                String DtVencimento = Funcoes.string_GetAMDFromCalendar(DtVenc);
                double TotalSiva = TotDoc;
                if (TipoMov.AfectaCli.equals("S+"))
                    ;
                else if (TipoMov.equals("S-"))
                    ;

                // One timestamp is shared by the hash, the header status and system times, the
                // order time and the tax rows, so they all agree.
                GregorianCalendar dt_enc = new GregorianCalendar();
                String NotaCert = "";


                DocIva[] resIvas = mResIva.toArray(new DocIva[mResIva.size()]);
                String StrHash = "";

                publishProgress("Gerando Assinaturas");

                // Receives the type's last stored hash and the document values. The new hash is
                // stored back by ActualizaUltMov inside the same transaction.
                StrHash = FuncoesWEuroGest.GeraHash(context, TipoMov.TipoMovClassifica, TipoMov.Codigo, nummov, Data, dt_enc, TotDoc, TotIRS, TipoMov.Mov_UltHash);
                NotaCert = FuncoesWEuroGest.GeraNotaCert(TipoMov, StrHash, "", "");

                int CtrlTFS = 0;


                // The six TabIva/Valor/ValIva groups read mResIva indices 0 to 5. This relies on
                // CalcValoresDoc having padded the list; otherwise the lookup throws and the close
                // fails.
                ContentValues cv = new ContentValues();
                cv.put("IDEnc", idenc);
                cv.put("CliFor", "C");
                cv.put("Codigo", Cliente.Codigo);
                cv.put("Descricao", Cliente.Descricao);
                cv.put("Morada", Cliente.Morada);
                cv.put("Local", Cliente.Local);
                cv.put("CodPostal", Cliente.CodPost);
                cv.put("Deferencia", Cliente.Deferencia);
                cv.put("Contribuinte", Cliente.Contribuinte);
                cv.put("Pais", Cliente.Pais);
                cv.put("Tipo", TipoMov.Codigo);
                cv.put("Numero", nummov);
                cv.put("Ano", ano);
                cv.put("Data", Data);
                cv.put("Valor", TotIliq);
                cv.put("Desconto", TotDesc);
                cv.put("Iva", TotIva);
                cv.put("TotalDoc", TotDoc);
                cv.put("TabIva1", mResIva.get(0).Codigo);
                cv.put("TaxIva1", mResIva.get(0).Taxa);
                cv.put("TabIva1MotivoIse", mResIva.get(0).MotivoIse);
                cv.put("Valor1", mResIva.get(0).Incidencia);
                cv.put("Desconto1", mResIva.get(0).Desconto);
                cv.put("ValIva1", mResIva.get(0).ValIva);
                cv.put("TabIva2", mResIva.get(1).Codigo);
                cv.put("TaxIva2", mResIva.get(1).Taxa);
                cv.put("TabIva2MotivoIse", mResIva.get(1).MotivoIse);
                cv.put("Valor2", mResIva.get(1).Incidencia);
                cv.put("Desconto2", mResIva.get(1).Desconto);
                cv.put("ValIva2", mResIva.get(1).ValIva);
                cv.put("TabIva3", mResIva.get(2).Codigo);
                cv.put("TaxIva3", mResIva.get(2).Taxa);
                cv.put("TabIva3MotivoIse", mResIva.get(2).MotivoIse);
                cv.put("Valor3", mResIva.get(2).Incidencia);
                cv.put("Desconto3", mResIva.get(2).Desconto);
                cv.put("ValIva3", mResIva.get(2).ValIva);
                cv.put("TabIva4", mResIva.get(3).Codigo);
                cv.put("TaxIva4", mResIva.get(3).Taxa);
                cv.put("TabIva4MotivoIse", mResIva.get(3).MotivoIse);
                cv.put("Valor4", mResIva.get(3).Incidencia);
                cv.put("Desconto4", mResIva.get(3).Desconto);
                cv.put("ValIva4", mResIva.get(3).ValIva);
                cv.put("TabIva5", mResIva.get(4).Codigo);
                cv.put("TaxIva5", mResIva.get(4).Taxa);
                cv.put("TabIva5MotivoIse", mResIva.get(4).MotivoIse);
                cv.put("Valor5", mResIva.get(4).Incidencia);
                cv.put("Desconto5", mResIva.get(4).Desconto);
                cv.put("ValIva5", mResIva.get(4).ValIva);
                cv.put("TabIva6", mResIva.get(5).Codigo);
                cv.put("TaxIva6", mResIva.get(5).Taxa);
                cv.put("TabIva6MotivoIse", mResIva.get(5).MotivoIse);
                cv.put("Valor6", mResIva.get(5).Incidencia);
                cv.put("Desconto6", mResIva.get(5).Desconto);
                cv.put("ValIva6", mResIva.get(5).ValIva);
                cv.put("Observa", Observa);
                cv.put("ObservaInt", Enc_ObservaInt);
                cv.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                cv.put("ValCambio", 1.0);

                // Retention type and reason are written only when there is IRS incidence or value,
                // and are empty otherwise.
                if ((IncidIRS == 0) && (TotIRS == 0)) {
                    cv.put("TipoRetencao", "");
                    cv.put("MotivoRetencao", "");
                } else {
                    cv.put("TipoRetencao", Cliente.TipoRetencao);
                    cv.put("MotivoRetencao", Cliente.MotivoRetencao);
                }

                cv.put("IncidIRS", IncidIRS);
                cv.put("ValorIRS", TotIRS);
                cv.put("Expedicao", ModoExpedicao);
                cv.put("Hash", StrHash);
                cv.put("HashControl", 1);
                cv.put("NotaCertificacao", NotaCert);
                cv.put("VersaoApp", MainMod.config_Actualiza.Versao);
                cv.put("CtrlTFS", CtrlTFS);


                cv.put("Estado", "N");
                cv.put("Estado_DataSys", Funcoes.string_getCalendarDate(dt_enc, "yyyy-MM-dd HH:mm:ss"));
                cv.put("Estado_Utilizador", MainMod.config_Config.Utilizador);
                cv.put("Estado_Motivo", "");
                cv.put("HoraPedido", Funcoes.string_getCalendarDate(dt_enc, "HH:mm:ss"));
                cv.put("DataPrevEntrega", Enc_DataEntrega);
                cv.put("HoraPrevEntrega", Enc_HoraEntrega);
                cv.put("PagaComo", "");
                cv.put("DataSys", Funcoes.string_getCalendarDate(dt_enc, "yyyy-MM-dd HH:mm:ss"));
                cv.put("Utilizador", MainMod.config_Config.Utilizador);
                cv.put("Telefone", Cliente.Telefone);
                cv.put("Telemovel", Cliente.Telemovel);
                cv.put("Entregar", 0.0);
                cv.put("Tecnico", Enc_Tecnico);
                cv.put("ATDocCodeID", "");
                cv.put("AT_Enviou", 0);
                cv.put("Vendedor", MainMod.config_Config.Vendedor);
                cv.put("Armazem", MainMod.config_Config.Armazem);
                cv.put("Exportou", (String) null);
                cv.put("PodeMandarCozinha", 0);
                cv.put("Hash_Elsif", "");
                cv.put("Modulo", TipoMov.Modulo);
                cv.put("CustomerID", (String) null);
                cv.put("Saft_IvaIseRegiao", "");
                cv.put("CAE", CAE);
                cv.put("Situacao", "A");
                cv.put("SujeitoPassivo", Cliente.SujeitoPassivo);
                cv.put("TipoMovClassifica", "NE");
                cv.put("TipoMovClassifica", "NE");
                // NumDocAT and ATCUD are derived from the type code, number and year chosen above.
                cv.put("NumDocAT", FuncoesWEuroGest.GetNumDocAT("NE", TipoMov.Codigo, nummov, ano));
                cv.put("QRCode", "");
                cv.put("ATCUD", FuncoesWEuroGest.GetATCUD(db_empresa, TipoMov.Codigo, nummov, ano));

                // For the EC module, the client must still have rows in Movimentos with the order
                // provenance. The check runs before the transaction starts.
                if (TipoMov.Modulo.equals("EC")) {
                    long nLinhas = Funcoes.long_getFieldValue(db_empresa, "Select Count(*) as Conta from Movimentos Where Cliente=? and Proveniencia=?", new String[]{Cliente.Codigo, String.valueOf(MainMod.Proveniencia_Encomendas)}, "Conta");
                    if (nLinhas == 0) {
                        LastErrorMsg = "Não existem produtos lançados!";
                        return false;
                    }
                }


                // From here on, every write is part of one transaction. insertOrThrow and the
                // other calls throw on failure, which leads to the catch blocks and a rollback.
                db_empresa.Database().beginTransaction();

                publishProgress("Registo no histórico de encomendas");
                db_empresa.Database().insertOrThrow("MovEnc", null, cv);


                cv = new ContentValues();
                cv.put("Numero", nummov);
                cv.put("Ano", ano);
                cv.put("Terceiro", Cliente.Codigo);
                cv.put("CliFor", "C");
                cv.put("Tipo", TipoMov.Codigo);
                cv.put("Data_Inicio", dadosTransp.Data_Inicio);
                cv.put("Hora_Inicio", dadosTransp.Hora_Inicio);
                cv.put("Data_Fim", dadosTransp.Data_Fim);
                cv.put("Hora_Fim", dadosTransp.Hora_Fim);
                cv.put("Data_Recepcao", dadosTransp.Data_Recepcao);
                cv.put("Data_Entrega", dadosTransp.Data_Entrega);
                cv.put("Carga_EntregaID", dadosTransp.Carga_EntregaID);
                cv.put("Carga_Armazem", MainMod.config_Config.Armazem);
                cv.put("Carga_ArmazemDescricao", dadosTransp.Carga_ArmazemDescricao);
                cv.put("Carga_Localizacao", dadosTransp.Carga_Localizacao);
                cv.put("Carga_CodPostal", dadosTransp.Carga_CodPostal);
                cv.put("Carga_Rua", dadosTransp.Carga_Rua);
                cv.put("Carga_Policia", Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
                cv.put("Carga_Morada", dadosTransp.Carga_Morada);
                cv.put("Carga_Localidade", dadosTransp.Carga_Localidade);
                cv.put("Carga_Distrito", dadosTransp.Carga_Distrito);
                cv.put("Carga_Pais", dadosTransp.Carga_Pais);
                cv.put("Descarga_Armazem", "");
                cv.put("Descarga_EntregaID", dadosTransp.Descarga_EntregaID);
                cv.put("Descarga_ArmazemDescricao", dadosTransp.Descarga_ArmazemDescricao);
                cv.put("Descarga_Localizacao", dadosTransp.Descarga_Localizacao);
                cv.put("Descarga_CodPostal", dadosTransp.Descarga_CodPostal);
                cv.put("Descarga_Rua", dadosTransp.Descarga_Rua);
                cv.put("Descarga_Policia", Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
                cv.put("Descarga_Morada", dadosTransp.Descarga_Morada);
                cv.put("Descarga_Localidade", dadosTransp.Descarga_Localidade);
                cv.put("Descarga_Distrito", dadosTransp.Descarga_Distrito);
                cv.put("Descarga_Pais", dadosTransp.Descarga_Pais);
                publishProgress("Registo dos Dados de Transporte");
                db_empresa.Database().insertOrThrow("DadosTransporte", null, cv);


                cv = new ContentValues();
                cv.put("Numero", nummov);
                cv.put("Data", Data);
                cv.put("Ano", ano);
                publishProgress("Marcando linhas a fechar");
                cv.put("IDEnc", idenc);
                // Stamps every open line of this client, type and user with number, date, year and
                // IDEnc, whether or not SelecFecha is set. Once Numero is no longer empty, these
                // lines leave the open-line set used by loading and deleting.
                db_empresa.Database().update("MovEncLin", cv, "Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Numero='' ",
                        new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_Config.Utilizador});


                int i, idx;
                // For each line, copies current product cost and purchase IVA data plus the
                // delivery date. It also sets NumOrdem from the one-based position through
                // Funcoes.string_Zerar with width 6; index 0 gives 1. The increment and decrement
                // around it leave the loop counter where it was.
                for (i = 0; i < mlinhas.size(); i++) {
                    DocLinha docLinha = mlinhas.get(i);
                    cv = new ContentValues();

                    CTabProdutos produto = new CTabProdutos();
                    produto.LoadDB(db_empresa, docLinha.getProduto().Codigo);
                    cv.put("UPCusto", produto.UltPrecoCusto);
                    cv.put("PMC", produto.PrecoMedioCusto);
                    cv.put("IvaTabCompra", produto.IvaTabCompra);
                    cv.put("IvaTaxaCompra", produto.IvaTaxaCompra);
                    cv.put("DataParaEntrega", Enc_DataEntrega);

                    i++;
                    String numseq = Funcoes.string_Zerar(String.valueOf(i), 6);

                    cv.put("NumOrdem", numseq);
                    db_empresa.Database().update("MovEncLin", cv, "NumRegisto=?", new String[]{String.valueOf(docLinha.getNumRegisto())});
                    i--;
                }


                // Second pass over the lines that count for the close, using the same inclusion
                // rule as CalcValoresDoc.
                for (idx = 0; idx < mlinhas.size(); idx++) {
                    DocLinha docLinha = mlinhas.get(idx);
                    if (!(TipoMov.Codigo.equals(MainMod.config_Config.TipoEnc))) {
                        if (docLinha.getSelecFecha() != 1) {
                            continue;
                        }
                    }

                    cv = new ContentValues();

                    // Discount, IRS and IVA values are rewritten only for lines with a non-zero
                    // general discount.
                    if (docLinha.getDescPerGeral() != 0) {
                        cv.put("TotalDesconto", docLinha.getDescTotal());
                        cv.put("DescontoPerGeral", docLinha.getDescPerGeral());
                        cv.put("ValDescontoGeral", docLinha.getDescValGeral());
                        cv.put("IncidIRS", docLinha.getIRSIncid());
                        cv.put("ValorIRS", docLinha.getIRSVal());
                        cv.put("ValorIva", docLinha.getIvaVal());
                    }

                    // Transport-guide types also get NumOrdemGuias from the one-based index with
                    // width 8.
                    if (TipoMov.GuiaTransp == 1) {
                        int x = idx + 1;
                        cv.put("NumOrdemGuias", Funcoes.string_Zerar(String.valueOf(x), 8));
                    }

                    // Skips the update when neither condition added a value, because an update
                    // with empty ContentValues would fail.
                    if (cv.size() > 0) {
                        db_empresa.Database().update("MovEncLin", cv, "NumRegisto=?", new String[]{String.valueOf(docLinha.getNumRegisto())});
                    }

                    // The line's tax rows get the same number and year, so they also stop being
                    // open.
                    if (mlinhas.get(idx).getImpostos().size() > 0) {
                        ContentValues cvimp = new ContentValues();
                        cvimp.put("Numero", nummov);
                        cvimp.put("Ano", ano);
                        db_empresa.Database().update("ImpostosMovProduto", cvimp, "Identifica=?", new String[]{docLinha.getIdentifica()});
                    }
                }


                // One ImpostosMovTerceiro row per tax code. Its IVA breakdown is padded with empty
                // DocIva objects to six slots.
                for (DocImpostoMovTerceiro item : mimpostos.values()) {
                    List<DocIva> ivas = new ArrayList<>();

                    ivas.addAll(item.Ivas.values());
                    while (ivas.size() < 6) {
                        ivas.add(new DocIva());
                    }

                    cv = new ContentValues();
                    cv.put("Tipo", TipoMov.Codigo);
                    cv.put("Numero", nummov);
                    cv.put("Ano", ano);
                    cv.put("CliFor", "C");
                    cv.put("Terceiro", Cliente.Codigo);
                    cv.put("CodigoImposto", item.CodigoImposto);
                    cv.put("Incidencia", item.Incidencia);
                    cv.put("Imposto", item.Imposto);
                    cv.put("ValorIVA", item.ValorIva);
                    cv.put("Utilizador", MainMod.config_Config.Utilizador);
                    cv.put("DataSys", Funcoes.string_getCalendarDate(dt_enc, "yyyy-MM-dd HH:mm:ss"));
                    cv.put("TabIVA1", ivas.get(0).Codigo);
                    cv.put("TabIVA2", ivas.get(1).Codigo);
                    cv.put("TabIVA3", ivas.get(2).Codigo);
                    cv.put("TabIVA4", ivas.get(3).Codigo);
                    cv.put("TabIVA5", ivas.get(4).Codigo);
                    cv.put("TabIVA6", ivas.get(5).Codigo);
                    cv.put("TaxaIVA1", ivas.get(0).Taxa);
                    cv.put("TaxaIVA2", ivas.get(1).Taxa);
                    cv.put("TaxaIVA3", ivas.get(2).Taxa);
                    cv.put("TaxaIVA4", ivas.get(3).Taxa);
                    cv.put("TaxaIVA5", ivas.get(4).Taxa);
                    cv.put("TaxaIVA6", ivas.get(5).Taxa);
                    cv.put("IncidIVA1", ivas.get(0).Incidencia);
                    cv.put("IncidIVA2", ivas.get(1).Incidencia);
                    cv.put("IncidIVA3", ivas.get(2).Incidencia);
                    cv.put("IncidIVA4", ivas.get(3).Incidencia);
                    cv.put("IncidIVA5", ivas.get(4).Incidencia);
                    cv.put("IncidIVA6", ivas.get(5).Incidencia);
                    cv.put("ValIVA1", ivas.get(0).ValIva);
                    cv.put("ValIVA2", ivas.get(1).ValIva);
                    cv.put("ValIVA3", ivas.get(2).ValIva);
                    cv.put("ValIVA4", ivas.get(3).ValIva);
                    cv.put("ValIVA5", ivas.get(4).ValIva);
                    cv.put("ValIVA6", ivas.get(5).ValIva);
                    cv.put("Estado", "N");
                    cv.put("Estado_DataSys", Funcoes.string_getCalendarDate(dt_enc, "yyyy-MM-dd HH:mm:ss"));
                    cv.put("Estado_Utilizador", MainMod.config_Config.Utilizador);
                    cv.put("Estado_Motivo", "");
                    db_empresa.Database().insertOrThrow("ImpostosMovTerceiro", null, cv);
                }

                // Records the new number, date and hash as the type's latest inside the
                // transaction, so they roll back together with the document.
                CTabTipoMov.ActualizaUltMov(db_empresa, TipoMov.Codigo, ano, StrHash, Data, nummov);

                // Removes the client's order-provenance Movimentos rows that were checked before
                // the transaction.
                if (TipoMov.Modulo.equals("EC")) {
                    String del = "Delete from Movimentos Where Cliente=? and Proveniencia=?";
                    db_empresa.Database().execSQL(del, new Object[]{Cliente.Codigo, MainMod.Proveniencia_Encomendas});
                }

                // Runs only on the synchronous path. A failure here leaves result false, so the
                // transaction is not marked successful and is rolled back.
                if (notificaProgress) {
                    if (!FuncoesWEuroGest.QRCode_Check(context, TipoMov.Codigo, nummov, Data.substring(0, 4), false)) {
                        LastErrorMsg = "Falha ao gerar o QRCode para o Documento";
                        result = false;
                    }
                }

                // Commits and clears the line, IVA, tax and transport state. The totals fields
                // keep their values until the next CalcValoresDoc. The type's cached number, load
                // date and hash are blanked, so the next close reloads them through LoadDBForMov.
                if (result) {
                    publishProgress("Fim da transacção");
                    db_empresa.Database().setTransactionSuccessful();

                    NumResult = nummov;

                    // Documento fechado: limpa o estado para um novo documento
                    mlinhas = new ArrayList<>();
                    mResIva = new ArrayList<>();
                    mimpostos = new HashMap<>();
                    dadosTransp = new CDadosTransporte();

                    TipoMov.Mov_ProxNumero = "";
                    TipoMov.Mov_DataLoad = "";
                    TipoMov.Mov_UltHash = "";
                }
            } catch (SQLException ex) {
                // Any exception, including a missing summary entry, ends with false and the
                // message in LastErrorMsg.
                result = false;
                LastErrorMsg = ex.getMessage();
            } catch (Exception ex) {
                result = false;
                LastErrorMsg = ex.getMessage();
            } finally {
                // endTransaction commits only when setTransactionSuccessful ran. The database is
                // closed even when the caller supplied it, and an error while closing is only
                // printed.
                if (db_empresa.Database().isOpen()) {
                    if (db_empresa.Database().inTransaction()) {
                        db_empresa.Database().endTransaction();
                    }
                    try {
                        db_empresa.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return result;
        }
    }

    /**
     * Loaded only by LoadDoc0 or setCAE, and written into MovEnc.CAE on close.
     */
    private String CAE = "";

    private class LoadDadosTransporte extends AsyncTask<Context, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onPreparaDadosTransporte != null) {
                onPreparaDadosTransporte.onPreparaDadosTransporte(false);
            }
        }

        @Override
        protected Void doInBackground(Context... params) {
            final Context context = params[0];
            final String Hoje = Funcoes.string_getCurrentDateAMD();
            CTabClientes cliente = new CTabClientes();
            cliente.LoadDB(context, Cliente.Codigo);

            dadosTransp = new CDadosTransporte();

            // With Carga_DH neither D nor H, neither branch below runs and the start and end
            // fields keep the defaults of a new CDadosTransporte.
            boolean CargaPorDia = MainMod.config_UtilConfGeral.Carga_DH.equals("D");
            boolean CargaPorHora = MainMod.config_UtilConfGeral.Carga_DH.equals("H");
            int CargaDHAddHora = MainMod.config_UtilConfGeral.Carga_DH_AddHora;
            boolean CargaPorLocDescFixa = MainMod.config_UtilConfGeral.Carga_LD.equals("F");

            int addMinutos = MainMod.config_UtilConfGeral.Carga_DH_AddMinutos;
            String HoraFinal_Declarada = MainMod.config_UtilConfGeral.Carga_DH_HoraFinal_Fixa;
            String HoraInicial_Declarada = MainMod.config_UtilConfGeral.Carga_DH_HoraInicial_Fixa;

            dadosTransp.CliFor = "C";

            boolean ListaListaDev = false;
            // For NC and GD classifications, the loading and unloading places are swapped further
            // down.
            ListaListaDev = TipoMov.TipoMovClassifica.equals("NC") || TipoMov.TipoMovClassifica.equals("GD");

            boolean dataAtual = Hoje.equals(Data);

            // By day: starts on the document date. The time is the current HH:mm when the document
            // is dated today, otherwise the configured initial time. The end equals the start.
            if (CargaPorDia) {
                dadosTransp.Data_Inicio = Data;
                dadosTransp.Hora_Inicio = dataAtual ? Funcoes.string_getCurrentTime().substring(0, 5) : HoraInicial_Declarada;
                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            // By hour: starts today whatever the document date is. The time follows the same rule
            // as by day.
            if (CargaPorHora) {
                dadosTransp.Data_Inicio = Funcoes.string_getCurrentDateAMD();
                dadosTransp.Hora_Inicio = dataAtual ? Funcoes.string_getCurrentTime().substring(0, 5) : HoraInicial_Declarada;
                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }
            String auxDateStr;
            GregorianCalendar oDateTime;

            // For transport documents, when the document is dated today, the configured minutes
            // are added and the time-zone hours subtracted. For example, 10:00 with 15 minutes and
            // offset 1 gives 10:15, then 09:15. The date and time are reformatted from the
            // calendar whenever either setting is non-zero.
            if (FuncoesWEuroGest.IsDocTransporte(TipoMov.TipoMovClassifica)) {
                if (addMinutos > 0 || MainMod.config_UtilConfGeral.Carga_DH_AddFuso != 0) {
                    auxDateStr = dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio;
                    oDateTime = Funcoes.gregoriancalendar_getDateFromDateTime(auxDateStr, "yyyy-MM-dd HH:mm");
                    if (dataAtual) {
                        oDateTime.add(Calendar.MINUTE, addMinutos);
                        oDateTime.add(Calendar.HOUR, MainMod.config_UtilConfGeral.Carga_DH_AddFuso * -1);
                    }
                    dadosTransp.Data_Inicio = Funcoes.string_GetAMDFromCalendar(oDateTime);
                    dadosTransp.Hora_Inicio = Funcoes.string_getCalendarDate(oDateTime, "HH:mm");
                    dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                    dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
                }
            }

            // With no fixed final time, the end is the start plus CargaDHAddHora hours. For
            // example, 23:30 plus 2 hours gives 01:30, and Data_Fim moves to the next day.
            if (HoraFinal_Declarada.equals("")) {
                if (!dadosTransp.Hora_Fim.equals("")) {
                    if (CargaDHAddHora > 0) {
                        auxDateStr = dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio;
                        oDateTime = Funcoes.gregoriancalendar_getDateFromDateTime(auxDateStr, "yyyy-MM-dd HH:mm");
                        oDateTime.add(Calendar.HOUR, CargaDHAddHora);
                        dadosTransp.Data_Fim = Funcoes.string_GetAMDFromCalendar(oDateTime);
                        dadosTransp.Hora_Fim = Funcoes.string_getCalendarDate(oDateTime, "HH:mm");
                    }
                }
            } else {
                // With a fixed final time, the end is that time on the start date, but never
                // earlier than the start. For example, fixed 08:00 with a start of 09:15 gives
                // 09:15. The string comparison works because both values are HH:mm.
                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = HoraFinal_Declarada;
                if (dadosTransp.Hora_Fim.compareTo(dadosTransp.Hora_Inicio) < 0) {
                    dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
                }
            }

            // Loading data comes from the configured warehouse. Unloading data comes from the
            // in-memory client, with description and location set to a fixed placeholder text.
            String CargaArmazemDesc = MainMod.config_Armazem.Carga_ArmazemDescricao;
            String CargaLoc = MainMod.config_Armazem.Carga_Localizacao;
            String CargaCodPostal = MainMod.config_Armazem.Carga_CodPostal;
            String CargaMorada = MainMod.config_Armazem.Carga_Morada;
            String CargaRua = MainMod.config_Armazem.Carga_Rua;
            String CargaPolicia = MainMod.config_Armazem.Carga_Policia;
            String CargaLocal = MainMod.config_Armazem.Carga_Localidade;
            String CargaDist = MainMod.config_Armazem.Carga_Distrito;
            String CargaPais = MainMod.config_Armazem.Carga_Pais;

            String DescargaArmazemDesc = "Desconhecido";
            String DescargaLoc = "Desconhecido";
            String DescargaCodPostal = Cliente.CodPost;
            String DescargaMorada = Cliente.Morada;
            String DescargaRua = Cliente.Rua;
            String DescargaPolicia = Cliente.Policia;
            String DescargaLocal = Cliente.Local;
            String DescargaDist = Cliente.Distrito;
            String DescargaPais = Cliente.Pais;


            // Local de descarga fixo: código postal, rua e número vêm da ficha do cliente na base de dados
            if (CargaPorLocDescFixa) {
                // The remaining unloading fields still come from the in-memory client, as they do
                // without the fixed setting.
                DescargaCodPostal = cliente.CodPost;
                DescargaRua = cliente.Rua;
                DescargaPolicia = cliente.Policia;
                DescargaMorada = Cliente.Morada;
                DescargaLocal = Cliente.Local;
                DescargaDist = Cliente.Distrito;
                DescargaPais = Cliente.Pais;
            }

            // Runs only when no expedition mode is set. The query reads the company database by
            // name through the context.
            if (ModoExpedicao.trim().equals(""))
                ModoExpedicao = Funcoes.string_getFieldValue(context, "Select Expedicao from MovCliente Where codigo=? and Expedicao <> '' Order By NumRegisto Desc Limit 1", new String[]{Cliente.Codigo}, "Expedicao", MainMod.DB_EmpresaName);

            // Normal documents load at the warehouse and unload at the client; the other branch
            // reverses this.
            if (!ListaListaDev) {
                dadosTransp.Carga_ArmazemDescricao = CargaArmazemDesc;
                dadosTransp.Carga_Localizacao = CargaLoc;
                dadosTransp.Carga_CodPostal = CargaCodPostal;
                dadosTransp.Carga_Rua = CargaRua;
                dadosTransp.Carga_Policia = CargaPolicia;
                dadosTransp.Carga_Morada = CargaMorada;
                dadosTransp.Carga_Localidade = CargaLocal;
                dadosTransp.Carga_Distrito = CargaDist;
                dadosTransp.Carga_Pais = CargaPais;

                dadosTransp.Descarga_ArmazemDescricao = DescargaArmazemDesc;
                dadosTransp.Descarga_Localizacao = DescargaLoc;
                dadosTransp.Descarga_CodPostal = DescargaCodPostal;
                dadosTransp.Descarga_Rua = DescargaRua;
                dadosTransp.Descarga_Policia = DescargaPolicia;
                dadosTransp.Descarga_Morada = DescargaMorada;
                dadosTransp.Descarga_Localidade = DescargaLocal;
                dadosTransp.Descarga_Distrito = DescargaDist;
                dadosTransp.Descarga_Pais = DescargaPais;
            } else {
                dadosTransp.Carga_ArmazemDescricao = DescargaArmazemDesc;
                dadosTransp.Carga_Localizacao = DescargaLoc;
                dadosTransp.Carga_CodPostal = DescargaCodPostal;
                dadosTransp.Carga_Rua = DescargaRua;
                dadosTransp.Carga_Policia = DescargaPolicia;
                dadosTransp.Carga_Morada = DescargaMorada;
                dadosTransp.Carga_Localidade = DescargaLocal;
                dadosTransp.Carga_Distrito = DescargaDist;
                dadosTransp.Carga_Pais = DescargaPais;


                dadosTransp.Descarga_ArmazemDescricao = CargaArmazemDesc;
                dadosTransp.Descarga_Localizacao = CargaLoc;
                dadosTransp.Descarga_CodPostal = CargaCodPostal;
                dadosTransp.Descarga_Rua = CargaRua;
                dadosTransp.Descarga_Policia = CargaPolicia;
                dadosTransp.Descarga_Morada = CargaMorada;
                dadosTransp.Descarga_Localidade = CargaLocal;
                dadosTransp.Descarga_Distrito = CargaDist;
                dadosTransp.Descarga_Pais = CargaPais;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Signals that dadosTransp now holds the rebuilt transport data.
            if (thisInstance.onPreparaDadosTransporte != null) {
                onPreparaDadosTransporte.onPreparaDadosTransporte(true);
            }
        }
    }


}
