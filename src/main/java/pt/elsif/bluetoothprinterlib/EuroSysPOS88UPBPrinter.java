package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class EuroSysPOS88UPBPrinter implements PrinterBase {
    private int mDelayPrintObj = 100;
    private int mNumPrintObj = 5;
    private ArrayList<PrintObject> m_printobj;//lista de objectos a Imprimir
    private Context mctx;
    private onBluetoothPrinterReadyListener mPrinterReady;
    private String mPrinterAddress = "";
    private int mRequestCode = 0;
    private String mLastErrorMessage = "";
    private int mPrintCols = 48;
    private float mPaperWidth = (float) 75.5;
    private BluetoothAdapter mBlueAdapter = null;
    private BluetoothSocket mBlueSocket = null;
    private BluetoothDevice mBlueDevice = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    private int mtempfont = 0;
    private boolean memphasize = false;
    private boolean mdblheight = false;
    private boolean mdblwidth = false;

    /*Eventos*/
    @Override
    public void setOnBluetoothPrinterReadyListener(PrinterBase.onBluetoothPrinterReadyListener Listener) {
        mPrinterReady = Listener;
    }

    @Override
    public void PrinterBase_Const(Context ctx, BluetoothAdapter bluetoothAdapter) {
        mctx = ctx;
        mBlueAdapter = bluetoothAdapter;
    }

    /*
     * Deixa a impressora preparada  para receber informação *
     *
     * \param MACaddress : o endereco mac do dispositivo bluetooth
     * \param requestCode: codigo devolvido ao listener juntamente com o resultado.
     */
    @Override
    public void StartPrinter(String MACaddress, int requestCode) {
        boolean success = true;
        mPrinterAddress  = MACaddress;
        //obrigatorio ter feito pairing
        for (BluetoothDevice DevicePared : mBlueAdapter.getBondedDevices()) {
            if (DevicePared.getAddress().equals(MACaddress)) {
                mBlueDevice = DevicePared;
                break;
            }
        }
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuid);
            mBlueSocket.connect();
            mOutputStream = mBlueSocket.getOutputStream();
            mInputStream = mBlueSocket.getInputStream();
        }catch (java.lang.NullPointerException npe){
            success = false;
            npe.printStackTrace();
            mLastErrorMessage =  npe.getMessage();
        }catch (Exception ex){
            success = false;
            ex.printStackTrace();
            mLastErrorMessage = ex.getMessage();
        }
        //reseta o conteudo da lista de objectos a imprimir
        if (success){
            InitBuffer(true);
        }else{
            if (mBlueSocket != null && mBlueSocket.isConnected()) {
                try {
                    mBlueSocket.close();
                    if (mOutputStream != null){
                        mOutputStream.close();
                    }

                    if (mInputStream != null){
                        mInputStream.close();
                    }
                }catch (IOException ex){
                    mLastErrorMessage = ex.getMessage();
                    ex.printStackTrace();
                }
            }
        }
        if (this.mPrinterReady != null){
            mPrinterReady.onBluetoothPrinterReady(success, requestCode, mPrinterAddress);
        }
    }



    @Override
    public void setPrintCols(int value) {
        this.mPrintCols = value;
    }


    @Override
    public int getPrintCols() {
        return mPrintCols;
    }


    @Override
    public void setPaperWidth(float value) {
        this.mPaperWidth = value;
    }


    @Override
    public float getPaperWidth() {
        return mPaperWidth;
    }

    /*
     * Imprime uma string no lado esquerdo do papel
     * \param text : Texto a imprimir
     */
    @Override
    public void L(String text){
        L_base(text, 0);
    }

    /*
     * Imprime uma string no lado esquerdo do papel a partir de uma determinada coluna.
     * \param text : Texto a imprimir
     * \param col : coluna para onde o texto deve ser direcionado.
     */
    @Override
    public void L(String text, int col){
        L_base(text, col);
    }

    /*
     * Imprime uma string no lado esquerdo do papel a partir de uma determinada coluna, com um tamanho máximo definido.
     * \param text : Texto a imprimir
     * \param col : coluna para onde o texto deve ser direcionado.
     * \param maxlength : tamanho maximo do texto
     */
    @Override
    public void L(String text, int col, int maxlength){
        if (text.length() > maxlength) {
            text = text.substring(0, maxlength);
        }
        L_base(text, col);
    }



    private void L_base(String text, int col){
        text = BluetoothPrinter.CheckStrings(text);
        PrintObject dadosToPrint = m_printobj.get(m_printobj.size() -1);
        if (dadosToPrint.printObj == null) {
            dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }
        String dadosTemp;
        //se o objecto a imprimir não for uma string, criamos uma nova
        try {
            dadosTemp = (String) dadosToPrint.printObj;
        }catch (Exception ex){
            if (dadosToPrint.printObj == null) {
                dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                dadosTemp = (String) dadosToPrint.printObj;
            }else{
                NewLine();
                dadosToPrint = m_printobj.get(m_printobj.size() -1);
                dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                dadosTemp = (String) dadosToPrint.printObj;
            }
        }
        //preenche com FILLER até à coluna pedida e escreve o texto a partir dela
        try{
            String sResult = "";
            if (col > 0) {
                if (dadosTemp.length() < col - 1) {
                    dadosTemp = dadosTemp + BluetoothPrinter.GetFiller((col - 1) - dadosTemp.length());
                }
                sResult = dadosTemp.substring(0, col - 1);
            }
            sResult = sResult + text;
            //completa a string a imprimir com o tamanho original do buffer
            if (sResult.length() < dadosTemp.length()) {
                sResult = sResult + dadosTemp.substring(sResult.length());
            }
            dadosTemp = sResult;
        }catch (Exception ex){
            dadosTemp = ex.getMessage();
        }
        dadosToPrint.printObj = dadosTemp;
    }

    /*
     * Imprime o texto alinhado à direita do papel
     * \param text : Texto a imprimir
     */
    @Override
    public void R(String text){
        R_base(text, getPrintCols());
    }

    /*
     * Imprime o texto alinhado à direita, terminando numa determinada coluna
     * \param text : Texto a imprimir
     * \param col : coluna onde o texto termina (0 = fim da linha)
     */
    @Override
    public void R(String text, int col){
        R_base(text, col);
    }


    private void R_base(String  text,int col) {
        text = BluetoothPrinter.CheckStrings(text);
        if (col == 0) {
            col = getPrintCols();
        }
        PrintObject dadosToPrint = m_printobj.get(m_printobj.size() - 1);
        if (dadosToPrint.printObj == null) {
            dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }
        String dadosTemp;
        //se o objecto a imprimir não for uma string, criamos uma nova
        try {
            dadosTemp = (String) dadosToPrint.printObj;
        } catch (Exception ex) {
            if (dadosToPrint.printObj == null) {
                dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                dadosTemp = (String) dadosToPrint.printObj;
            } else {
                NewLine();
                dadosToPrint = m_printobj.get(m_printobj.size() - 1);
                dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                dadosTemp = (String) dadosToPrint.printObj;
            }
        }
        //preenche com FILLER até ao inicio do texto alinhado à direita
        try {
            String sResult = "";
            int j = col - text.length();
            if (j > 0) {
                if (dadosTemp.length() < j) {
                    dadosTemp = dadosTemp + BluetoothPrinter.GetFiller(j - dadosTemp.length());
                }
                sResult = dadosTemp.substring(0, j);
                sResult = sResult + text;
                //completa a string a imprimir com o tamanho original do buffer
                if (col < dadosTemp.length()) {
                    sResult = sResult + dadosTemp.substring(col);
                }
            } else {
                sResult = text.substring(0, col);
            }
            dadosTemp = sResult;
        } catch (Exception ex) {
            dadosTemp = ex.getMessage();
        }
        dadosToPrint.printObj = dadosTemp;
    }


    /*
     * Imprime o texto centrado no papel
     * \param text : Texto a escrever
     */
    @Override
    public void C(String text){
        C_base(text, 0, getPrintCols());
    }

    /*
     * Imprime o texto centrado relativamente a uma posição.
     * \param text : Texto a escrever
     * \param col : coluna para centrar o texto
     */
    @Override
    public void C(String text, int col){
        C_base(text, col - (text.length() / 2), col + (text.length() / 2));
    }

    /*
     * Imprime o texto centrado relativamente a um intervalo
     * \param text : texto a imprimir
     * \param colStart : coluna inicial do intervalo
     * \param colEnd : coluna final do intervalo
     */
    @Override
    public void C(String text, int colStart, int colEnd){
        C_base(text, colStart, colEnd);
    }


    private void C_base(String text, int colStart, int colEnd){
        text = BluetoothPrinter.CheckStrings(text);
        try {
            int len = text.length();
            if (len < colEnd - colStart) {
                colStart = colStart + (((colEnd - colStart) / 2) - (text.length() / 2));
                colEnd = colStart + text.length();
            }

            PrintObject dadosToPrint = m_printobj.get(m_printobj.size() -1);

            if (dadosToPrint.printObj == null){
                dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
            }

            String dadosTemp;
            try {
                dadosTemp = (String) dadosToPrint.printObj;
            } catch (Exception ex){
                if (dadosToPrint.printObj == null){
                    dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    dadosTemp = (String) dadosToPrint.printObj;
                }else{
                    NewLine();
                    dadosToPrint = m_printobj.get(m_printobj.size() -1);
                    dadosToPrint.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    dadosTemp = (String) dadosToPrint.printObj;
                }
            }

            if (colStart - dadosTemp.length() > 0 ){
                dadosTemp = dadosTemp + BluetoothPrinter.GetFiller(colStart - dadosTemp.length());
            }
            String sobrar = dadosTemp.substring(0, colStart);
            sobrar += text;
            if (dadosTemp.length() > colEnd){
                sobrar += dadosTemp.substring(colEnd);
            }
            dadosToPrint.printObj = sobrar;
        }catch (Exception ex){
            System.out.print(ex.getMessage());
        }
    }

    /*
     * imprime em font default (P4, tamanho normal)
     */
    @Override
    public void PFont(){
        int Font_type = BluetoothPrinter.ZFONT_Warwick_P4;
        int size = 0; // 0=normal 1=double height)
        PFont_Base(Font_type, size);
    }

    /*
     * Imprime, em font default(P4), no Altura dada.
     * \param size : se 'size'=0 fica no tamanho normal P4, e se 'size'>0 expande na altura
     */
    @Override
    public void PFont(int size){
        int Font_type = BluetoothPrinter.ZFONT_Warwick_P4;
        PFont_Base(Font_type, size);
    }

    /*
     * Imprime na fonte indicada
     * \param Fonttype : tipo de fonte
     * \param size : 0 = normal, >0 = dupla altura (apenas na fonte P4)
     */
    @Override
    public void PFont(int Fonttype, int size){
        PFont_Base(Fonttype, size);
    }


    /*
     * Fontes com codigo > 1 passam a fonte 0; so a fonte P4 com size > 0
     * fica em negrito e dupla altura. Ajusta o numero de colunas a fonte escolhida.
     */
    private void PFont_Base(int Font_type, int size) {
        boolean isDouble = false;
        int TempType = Font_type;

        if (Font_type > 1) {
            if (Font_type == BluetoothPrinter.ZFONT_Warwick_P4){
                if (size > 0){
                    isDouble = true;
                }
            }
            TempType = 0;
        }
        mtempfont = TempType;
        memphasize = false;
        mdblheight = false;
        mdblwidth = false;
        if (TempType == 0) {
            setPrintCols(48);//define o tamanho de um tipo de letra
        }else{
            setPrintCols(62);//define o tamanho de um tipo de letra
        }
        PrintObject objP = new PrintObject();
        if (isDouble) {
            memphasize = true;
            mdblheight = true;
        }
        objP.controlString = getFont();
        m_printobj.add(objP);
    }

    private String getFont(){
        String res = "27+33+";
        byte resultado = (byte) mtempfont;
        if (memphasize) {
            resultado = (byte) (resultado | 8);
        }
        if (mdblheight){
            resultado = (byte) (resultado | 16);
        }
        if (mdblwidth){
            resultado = (byte) (resultado | 32);
        }
        res += String.valueOf((int) resultado);
        return res;
    }

    @Override
    public void SetBold(int state){
        if (state == 0) {
            memphasize = false;
        }else {
            memphasize = true;
        }
        PrintObject objP = new PrintObject(getFont(),"");
        m_printobj.add(objP);
    }

    /*
     * Efectua uma quebra de linha na proxima impressão
     */
    @Override
    public void NewLine(){
        m_printobj.add(new PrintObject("\r\n", null));
    }

    /*
     * Imprime num cupão uma imagem(Bitmap) no tamanho original.
     * \param bitmap: a imagem a imprimir
     * \param threshold: não utilizado
     */
    @Override
    public void PrintImage(Bitmap bitmap, int threshold){
        PrintImage_base(bitmap, threshold, 0, 0);
    }

    /*
     * Imprime num cupão uma imagem(Bitmap); se largura ou altura forem diferentes de 0,
     * a imagem é redimensionada para esse tamanho.
     * \param bitmap: a imagem a imprimir
     * \param threshold: não utilizado
     * \param largura: largura da imagem impressa
     * \param altura: altura da imagem impressa
     */
    @Override
    public void PrintImage(Bitmap bitmap, int threshold, int largura, int altura){
        PrintImage_base(bitmap, threshold, largura, altura);
    }

    private void PrintImage_base(Bitmap image, int threshold, int largura, int altura) {
        ShowList(false, false);
        if (largura != 0 && altura != 0) {
            image = Bitmap.createScaledBitmap(image, largura, altura, true);
        }
        ESCPOSApi api = new ESCPOSApi(mOutputStream);
        try {
            api.printImage(image, 24);
        } catch (Exception ex) {
            mLastErrorMessage = ex.getMessage();
            ex.printStackTrace();
        }
    }


    // FUNCOES IMPRESSAO
    /*
      * Envia o buffer das mensagens para a impressora
    */
    @Override
    public void ShowList(){
        ShowList(false, false);
    }

    /*
     * Envia o buffer das mensagens para a impressora.
     * cancel=true acrescenta o comando 27+109 no fim, InserirNewLine=true acrescenta uma quebra de linha antes do envio
     */
    @Override
    public void ShowList(boolean cancel, boolean InserirNewLine){
        PrintObject obj;

        if (InserirNewLine) {
            NewLine();
        }

        if (cancel) {
            obj = new PrintObject("","");
            obj.controlString = "27+109";
            m_printobj.add(obj);
        }

        byte[] buff = null;
        boolean valid = true;
        String dados = "";

        for (PrintObject printObj : m_printobj) {
            valid = true;
            //envia primeiro os controlos
            if (printObj.controlString.length() > 0) {
                //envia os controlos separados pelo separador atribuido ao array de bytes a imprimir
                String[] controlos = printObj.controlString.split("[+]");
                try {
                    for (String c : controlos) {
                        buff = new byte[]{Integer.valueOf(c).byteValue()};
                        Thread.sleep(mDelayPrintObj);
                        mOutputStream.write(buff);
                    }
                }catch (Exception ex){
                    //se nao forem codigos numericos, envia o texto do controlo tal como esta
                    try{
                        Thread.sleep(25);
                        mOutputStream.write(printObj.controlString.getBytes());
                    }catch (Exception ex1){
                        System.out.print(ex1.getMessage());
                    }
                }
            }

            //se possui dados para imprimir de seguida prepara a sua gravação
            if (printObj.printObj != null) {
                dados = printObj.printObj.toString();
                valid =  (dados.trim().length() != 0);
                if (valid) {
                    buff = dados.getBytes();
                    try {
                        Thread.sleep(mDelayPrintObj);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try{
                        mOutputStream.write(buff);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mLastErrorMessage = e.getMessage();
                    }
                }
            }
        }
        //prepara a lista para receber novo conteudo
        InitBuffer(true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * avisa a impressora que uma determinada tarefa terminou.
     *não aguarda pelo resultado(...)
     */
    @Override
    public void EndPrinterTask(){
        ShowList(true, false);
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            mLastErrorMessage =  e.getMessage();
        }
        try {
            mBlueSocket.close();
        }catch (IOException ex){
            mLastErrorMessage = ex.getMessage();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
        Imprime um código QRCode
        @data: dados a imprimir dentro do QRCode
        @CharsetID: não utilizado
        @header: Caso Header.length() > 0, escreve em cima do QRCod.
    */
    @Override
    public void printQRCode(String data, int CharsetID,String header){
        ShowList();//limpa a fila
        try {
            byte[] buff = new byte[]{'\n'};
            mOutputStream.write(buff);
            if (header.length() > 0){
                mOutputStream.write(header.getBytes());
                mOutputStream.write(buff);
            }
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}); // GS ( k: modelo 2
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06}); // tamanho do módulo 6
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31}); // correção de erros M
            //tamanho dos dados + 3, enviado como byte baixo e byte alto
            CharsetID = data.getBytes().length + 3;
            byte[] mEmpresaCodes = new byte[]{
                (byte) 0x1d, (byte) 0x28,(byte) 0x6b,
                (byte) (CharsetID % 256),
                (byte) (CharsetID / 256),
                (byte) 0x31, (byte) 0x50,(byte) 0x30};
            mOutputStream.write(mEmpresaCodes);
            mOutputStream.write(data.getBytes());
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30}); // imprime o símbolo
            buff = new byte[]{'\n'};
            mOutputStream.write(buff);
            mOutputStream.write(buff);
        } catch (IOException e) {
            mLastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
    }

    /*
        Imprime um texto com varias linhas, uma linha de cada vez
        @value:Texto que pode conter as linebreaks
        @hideempty:se true a quebra de linha é inserida antes de cada linha, senão depois
    */
    @Override
    public void LMultiLine(String value,boolean hideempty){
        String[] result = value.split("\n");
        for (String s : result) {
            if (hideempty){
                NewLine();
            }
            L(BluetoothPrinter.LimpaLineBreaks(s));
            if (!hideempty){
                NewLine();
            }
        }
    }

    @Override
    public void printBarCode1D(String barcode_data, int barcode_type, int barcode_HRI, float WidthXHeight,boolean centerwidth){
        m_printobj.add(new PrintObject("27+64",null));
        m_printobj.add(new PrintObject("27+97+0",null));
        m_printobj.add(new PrintObject("29+72+0",null));
        m_printobj.add(new PrintObject("29+104+" + barcode_HRI,null)); // GS h n: a altura (3º argumento)
        m_printobj.add(new PrintObject("29+107+" + BluetoothPrinter.GetEscPosBarCodeType(barcode_type),null)); // GS k m: o tipo (2º argumento)

        //tamanho dos dados seguido dos codigos de cada caracter
        String sTemp = barcode_data.length() + "";

        for (int i = 0; i < barcode_data.length(); i++) {
            int c = barcode_data.substring(i,i+1).toCharArray()[0];
            sTemp += "+" + String.valueOf(c);
        }
        m_printobj.add(new PrintObject(sTemp,null));
        if (centerwidth) {
            L(barcode_data, 0, getPrintCols());
        }
        NewLine();
    }

    @Override
    public void ClearBuffer() {
    }

    @Override
    public int getDelayPrintObj() {
        return this.mDelayPrintObj;
    }

    @Override
    public int getNumPrintObj() {
        return this.mNumPrintObj;
    }

    @Override
    public String getLastErrorMessage() {
        return mLastErrorMessage;
    }


    /*
         * Recria o Buffer de informacao para a Impressora
         */
    private void InitBuffer(boolean initcode){
        m_printobj = new ArrayList<PrintObject>();
        //seta Printer para estado inicial
        if (initcode) {
            m_printobj.add(new PrintObject("27+64",null));
        }
        if (m_printobj.size() == 0) {
            m_printobj.add(new PrintObject("", null));
        }
    }

    private void OpenCaixa(){
        try{
            mOutputStream.write(new byte[]{});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void setDelayPrintObj(int value){
        this.mDelayPrintObj = value;
    }

    @Override
    public void setNumPrintObj(int value){
        this.mNumPrintObj = value;
    }

}
