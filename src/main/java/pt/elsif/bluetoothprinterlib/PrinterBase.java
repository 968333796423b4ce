package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

public interface PrinterBase {

    public  interface onBluetoothPrinterReadyListener{
        void onBluetoothPrinterReady(boolean success, int requestCode, String mac);
    }

    /*
        @ctx:Contexto da aplicação
        @bluetoothAdapter: adaptador bluetooth a usar na ligação
    */
    void PrinterBase_Const(Context ctx, BluetoothAdapter bluetoothAdapter);

    /*
        @device_mac:Endereço Mac da impressora a ser utilizada.
        @requestCode:Codigo atribuido à função, esta enviado na resposta e serve para decidir o que deve ser feito no cliente
    */
    void StartPrinter(String device_mac,int requestCode);

    /*
        Imprime uma linha de dados começando numa posição=0
        @value:Texto a apresentar do lado esquerdo
    */
    void L(String value);

    /*
        Imprime uma linha de dados começando numa posição dada(Col)
        @value:Texto a apresentar do lado esquerdo
        @col: Indica de que posição inicia a escrita do texto
    */
    void L(String value, int col);

    /*
        Imprime uma linha de dados começando numa posição dada(Col) com um tamanho definido(maxlen)
        @value:Texto a apresentar do lado esquerdo
        @col: Indica de que posição inicia a escrita do texto
        @maxlen: indica o tamanho maximo em que a escrita sera apresentada
    */
    void L(String value, int col, int maxlen);

    /*
        Imprime o texto alinhado à direita, terminando na coluna col
        @value:Texto a apresentar do lado direito
        @col: coluna onde termina a escrita do texto
    */
    void R(String value, int col);

    /*
        Imprime o texto alinhado à direita do papel
        @value:Texto a apresentar do lado direito
    */
    void R(String value);


    /*
        Imprime um texto centrado em relação ao valor apresentado
        @value:Texto a apresentar centrado
        @center: Ponto central a ser usado como referencia na impressao
   */
    void C(String value, int center);

    /*
        Imprime um texto centrado em relação ao papel
        @value:Texto a apresentar centrado
    */
    void C(String value);


    /*
        Imprime um texto centrado em relação ao espaço entre start e end
        @value:Texto a ser impresso
        @start:Posição inicial do intervalo
        @end: Posição final do intervalo
    */
    void C(String value, int start, int end);

    void PFont();//imprime em font default (P4, tamanho normal)
    void PFont(int size);//imprime, em font default(P4), na altura dada
    void PFont(int Font_Type, int size);//imprime na fonte indicada

    /*
        Imprime o texto seguinte em "bold"
        @on: 1 aplica negrito, 0 Desliga
    */
    void SetBold(int on);//imprime o texto em bold



    /*
        Envia uma quebra de linha para a impressora
    */
    void NewLine();

    /*
        Imprime uma imagem(Bitmap)
        @bmp: a imagem a imprimir
    */
    void PrintImage(Bitmap bmp, int threshold);

    /*
        Imprime uma imagem(Bitmap) redimensionada
        @bmp: a imagem a imprimir
        @largura: largura da imagem impressa
        @altura: altura da imagem impressa
    */
    void PrintImage(Bitmap bmp, int threshold, int largura, int altura);

    /*
        Envia o conteúdo do buffer para a impressora
    */
    void ShowList();

    /*
        Envia o conteúdo do buffer para a impressora
        *@cancel:acrescenta o comando de fim de tarefa.
        *@inserirnewline:acrescenta uma quebra de linha antes do envio
    */
    void ShowList(boolean cancel, boolean inserirnewline);

    /*
        Limpa o conteúdo que se encontra na fila de espera da printerbase
    */
    @Deprecated
    void ClearBuffer();


    /*
    Envia ao dispositvo bluetooth a instrução para terminar uma transacção, não espera por resultado
    */
    void EndPrinterTask();

    /*
        Imprime um código QRCode
        @data: dados a imprimir dentro do QRCode
        @header: Caso Header.length() > 0, escreve em cima do QRCod.
    */
    void printQRCode(String data, int type, String header);


    /*
        Imprime um texto com varias linhas, uma linha de cada vez
        @value:Texto que pode conter as linebreaks
    */
    void LMultiLine(String value, boolean APartirDaPosicao);

    /*
        Imprime um código de barras 1D
        @barcode_data: dados a imprimir dentro do Barcode
        @centerwidth: imprime também o texto do codigo de barras.
    */
    public void printBarCode1D(String barcode_data, int barcode_type, int barcode_HRI, float WidthXHeight,boolean centerwidth);

    public void setDelayPrintObj(int DelayMS);
    public int getDelayPrintObj();
    public void setNumPrintObj(int NumObjs);
    public int getNumPrintObj();
    public void setPrintCols(int NumCols);
    public int getPrintCols();
    public void setPaperWidth(float mmWidth);
    public float getPaperWidth();
    public String getLastErrorMessage();
    public void setOnBluetoothPrinterReadyListener(PrinterBase.onBluetoothPrinterReadyListener Listener);
}
