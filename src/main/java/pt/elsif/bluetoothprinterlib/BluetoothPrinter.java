package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Classe Pai das Impressoras Bluetooth.
 */
public class BluetoothPrinter {

    private String mPrinterAddress = "";
    private int mPrinterModel;
    private int mRequestCode = 0;

    private PrinterBase mPrinterDevice = null;
    private BluetoothAdapter mBlueAdapter = null;

    private onPrinterReadyListener onPrinterReady = null;


    /**
     * Interface do evento Bluetooth
     */
    public interface onPrinterReadyListener {
        void onPrinterReady(boolean mBluetoothPrinterIsReady, int requestCode, String printerAddress);
    }

    public BluetoothPrinter(Context cntx, int printerModel, String printerAddress) {
        mPrinterModel = printerModel;

        mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBlueAdapter.isEnabled())
            mBlueAdapter.enable();

        //qual o tipo de imppressora a impressora
        if (mPrinterModel == modZebraMZ320)
            mPrinterDevice = new ZebraMZ320Printer();
        else if (mPrinterModel == modBixolonSPP_R310)
            mPrinterDevice = new BixolonSPPR310Printer();
        else if (mPrinterModel == modXPrinter_XPP810)
            mPrinterDevice = new XPrinterXPP810Printer();
        else if (mPrinterModel == modZonerichAB330)
            mPrinterDevice = new ZonerichAB330MPrinter();
        else if (mPrinterModel == modEuroSysPOSIMP88UBT)
            mPrinterDevice = new EuroSysPOS88UPBPrinter();
        else if (mPrinterModel == modSunmiV2)
            mPrinterDevice = new SunmiV2();
        else if (mPrinterModel == modBrotherRJ3035B)
            mPrinterDevice = new BrotherRJ3035BPrinter();

        mPrinterDevice.PrinterBase_Const(cntx, mBlueAdapter);

        //sobrecarrega o metodo vindo da classe PrinterBase para dar como evento nos construtores seguintes (-> aqui na Classe "Pai":
        mPrinterDevice.setOnBluetoothPrinterReadyListener(new PrinterBase.onBluetoothPrinterReadyListener() {
            @Override
            public void onBluetoothPrinterReady(boolean mBluetoothPrinterIsReady, int requestCode, String printerAddress) {
                // Evento é despoletado aqui na Classe Pai:
                if (onPrinterReady != null)
                    onPrinterReady.onPrinterReady(mBluetoothPrinterIsReady, requestCode, printerAddress);
            }
        });

        mPrinterAddress = printerAddress;
    }


    public int getPrinterModel() {return mPrinterModel;};

    /**
     * Opção de usar um evento para quando a Impressora Bluetooth esta pronta.
     */
    public void setOnPrinterReadyListener(onPrinterReadyListener pOnPrinterReady) {
        onPrinterReady = pOnPrinterReady;
    }


    /**
     * Inicia a impressora com o endereço Bluetooth atribuido
     */
    public void InitPrinter() {
        //nota: o requestCode enviado é devolvido depois no evento "onPrinterReadyListener"
        mPrinterDevice.StartPrinter(mPrinterAddress, mRequestCode);
    }


    /**
     * Verifica a String passada para a validar e corrigir caracteres problematicos para a impressão.
     * @param stringToCheck String a verificar
     * @return String corrigida
     */
    public static String CheckStrings(String stringToCheck) {
        return stringToCheck.replace("ç","c").replace("Ç","C")
                .replace("à", "a").replace("á", "a").replace("ã", "a").replace("â", "a")
                .replace("À", "A").replace("Á", "A").replace("Ã", "A").replace("Â", "A")
                .replace("è", "e").replace("é", "e").replace("ê", "e")
                .replace("È", "E").replace("É", "E").replace("Ê", "E")
                .replace("í", "i").replace("ì", "i").replace("î", "i")
                .replace("Ì", "I").replace("Í", "I").replace("Î", "I")
                .replace("ó", "o").replace("ò", "o").replace("õ", "o").replace("ô", "o")
                .replace("Ò", "O").replace("Ó", "O").replace("Õ", "O").replace("Ô", "O")
                .replace("ú", "u").replace("ù", "u")
                .replace("Ú", "U").replace("Ù", "U")
                .replace("º", "o").replace("ª", "a");
    }

    /**
     * Devolve uma String com splaces, o tamanho pretendido do preenchimento
     * @param pFillerSize Tamanho final da string
     * @return String com o preenchimento pretendido
     */
    public static String GetFiller(int pFillerSize) {
        return new String(new char[pFillerSize]).replace("\0", " ");
    }

    /**
     * Devolve o tipo m do comando ESC/POS GS k (seguido do tamanho dos dados) de um tipo de BarCodeTypes_2D
     * @param pBarCodeType Tipo do BarCode (BarCodeTypes_2D)
     * @return 65 UPC-A, 66 UPC-E, 67 EAN13, 68 EAN8, 69 CODE39, 71 CODABAR, 72 CODE93 ou 73 CODE128
     */
    public static int GetEscPosBarCodeType(int pBarCodeType) {
        switch (pBarCodeType) {
            case 1: case 2: case 3: return 65;
            case 4: case 5: case 6: return 66;
            case 7: case 8: case 9: return 67;
            case 10: case 11: case 12: return 68;
            case 13: case 14: case 15: case 16: return 69;
            case 17: return 72;
            case 20: case 21: return 71;
            default: return 73; // 18, 19 e BCode2D_DEFAULTS
        }
    }


//*************************************************************************************************************************************************
//***    according PrinterBase definitions    *****************************************************************************************************
//*************************************************************************************************************************************************

    //lista dos modelos de impressora disponiveis
    public static String ListaModeloImpressora = "0:Zebra MZ320;1:Zonerich AB-330M;2:Documento PDF;4:EuroSys-POSIMP88UBT;5:Bixolon SPP-R310;6:XPrinter XP-P810;11:Brother RJ3035B (Esc-Pos);";

    public static String ListaModeloImpressora_Adic1 = "10:SunmiV2;";

    public static int modZebraMZ320 = 0;
    public static int modZonerichAB330 = 1;
    public static int modPDFDocument = 2;
    public static int modEuroSysPOSIMP88UBT = 4;
    public static int modBixolonSPP_R310 = 5;
    public static int modXPrinter_XPP810 = 6;
    public static int modBrotherRJ3035B = 11;
    public static int modSunmiV2 = 10;

    public static int ZFONT_Standard_P1 = 0 ;
    public static int ZFONT_Script = 1 ;
    public static int ZFONT_OCRA_P2NA = 2;
    public static int ZFONT_Unison = 4;
    public static int ZFONT_Manhattan = 5;
    public static int ZFONT_MICR_P3NA = 6;
    public static int ZFONT_Warwick_P4 = 7;

    //timeout da impressora fisica "Zonerich AB-330M"
    public static int Zonerich_Done_Timeout_ms = 1000 * 40;
    public static boolean Zonerich_Done = false;


//*************************************************************************************************************************************************
//***    PRINTERS METHOS  *****************************************************************************************************
//*************************************************************************************************************************************************

    /**
     * Configura o tamanho do Papel em Colunas.
     * @param pPrintCols   Numero de colunas do Texto
     */
    public void setPrintCols(int pPrintCols) {
        mPrinterDevice.setPrintCols(pPrintCols);
    }

    /**
     * Devolve o tamanho do Papel em Colunas.
     */
    public int getPrintCols() {
        return mPrinterDevice.getPrintCols();
    }
    /**
     * Tamanho do Papel em MM
     * @param pPaperWidth      Tamanho do Papel em MM
     */
    public void setPaperWidth(float pPaperWidth) {
        mPrinterDevice.setPaperWidth(pPaperWidth);
    }
    /*
     * Devolve o tamanho do Papel em MM
     */
    public float getPaperWidth() {
        return mPrinterDevice.getPaperWidth();
    }

    /**
     * Imprime um texto alinhado à esquerda ("L"eft)
     * @param pText   Texto a imprimir
     */
    public void L(String pText) {
        mPrinterDevice.L(pText);
    }
    public void L(String pText, int pFontStart) {
        mPrinterDevice.L(pText, pFontStart);
    }
    public void L(String pText, int pFontStart, int pFontEnd) {
        mPrinterDevice.L(pText, pFontStart, pFontEnd);
    }

    /**
     * Imprime um texto alinhado à direita ("R"ight)
     * @param pText   Texto a imprimir
     */
    public void R(String pText) {
        mPrinterDevice.R(pText);
    }
    public void R(String pText, int pFontStart) {
        mPrinterDevice.R(pText, pFontStart);
    }



    /**
     * Imprime um texto "C"entrado
     * @param pText   Texto a imprimir
     */
    public void C(String pText) {
        mPrinterDevice.C(pText);
    }
    public void C(String pText, int pFontStart) {
        mPrinterDevice.C(pText, pFontStart);
    }
    public void C(String pText, int pFontStart, int pFontEnd) {
        mPrinterDevice.C(pText, pFontStart, pFontEnd);
    }


    /**
     * Fonte padrão da impressora
     */
    public void PFont() {
        mPrinterDevice.PFont();
    }

    /**
     * Nr. da Fonte desejada na Impressora.
     * @param pZFont   Index do tipo de Letra:
     * ZFONT_Standard_P1=0, ZFONT_Script=1, ZFONT_OCRA_P2NA=2,  ZFONT_Unison=4, ZFONT_Manhattan=5, ZFONT_MICR_P3NA=6, ZFONT_Warwick_P4=7;
     */
    public void PFont(int pZFont) {
        mPrinterDevice.PFont(pZFont);
    }

    /**
     * Nr. da Fonte desejada na Impressora e valor multiplicador da Fonte.
     * @param pZFont        Index do tipo de Letra.
     * @param pFontMultiplier   Multiplicador da Fonte.
     */
    public void PFont(int pZFont, int pFontMultiplier) {
        mPrinterDevice.PFont(pZFont, pFontMultiplier);
    }

    /**
     * Ativa ou Desativa o Texto a Negrito.
     * @param pValue 1-Ativa ou 0-Desativa
     */
    public void SetBold(int pValue) {
        mPrinterDevice.SetBold(pValue);
    }


    /**
     * faz um Newline ou seja avança 1 linha.
     */
    public void NewLine() {
        mPrinterDevice.NewLine();
    }




    /**
     * Imprime uma imagem Bitmap centrada e respetivo tamanho pretendido, ambos devem ser em px.
     * @param pImage   Imagem a imprimir
     * @param pWidth   Largura da Imagem ou 0 para automatico.
     */
    public void PrintImage(Bitmap pImage, int pWidth) {
        mPrinterDevice.PrintImage(pImage, pWidth);
    }
    /**
     * Imprime uma imagem Bitmap com o tamanho pretendido, ambos devem ser em px.
     * @param pImage   Imagem a imprimir
     * @param pWidth   Largura da Imagem ou 0 para automatico.
     * @param pHeight  Altura da Imagem ou 0 para automatico.
     * @param pRotationMode    Rotação da imagem.
     */
    public void PrintImage(Bitmap pImage, int pWidth, int pHeight, int pRotationMode) {
        mPrinterDevice.PrintImage(pImage, pWidth, pHeight, pRotationMode);
    }

    //************************************************************************

    /**
     * Mostra na impressora a Lista de configurações como o tamanho do papel para etiquetas e as rotações e tipos de imagem permitidas.
     */
    public void ShowList() {
        mPrinterDevice.ShowList();
    }

    /**
     * Abre uma lista de confugurações da impressora.
     * @param pStartTask  indica para começar a tarefa de impressão.
     * @param pForceList  forçar a Lista.
     */
    public void ShowList(boolean pStartTask, boolean pForceList) {
        mPrinterDevice.ShowList(pStartTask, pForceList);
    }

    /**
     * Encerra uma tarefa com impressora.
     */
    public void EndPrinterTask() {
        mPrinterDevice.EndPrinterTask();
    }

    /**
     * Imprime um CódigoQR
     * @param pQRCodeBase64  Dados do CódigoQR
     * @param pQRCodeSize  Tamanho do CódigoQR
     * @param pErrCtrlPerc   Nivel de controlo de Erros
     */
    public void printQRCode (String pQRCodeBase64, int pQRCodeSize, String pErrCtrlPerc) {
        mPrinterDevice.printQRCode(pQRCodeBase64, pQRCodeSize, pErrCtrlPerc);
    }


    /**
     * último Error Devolvido pela Impressora
     */
    public String getLastErrorMessage() {
        return mPrinterDevice.getLastErrorMessage();
    }


    /**
     * Imprime um texto associado.
     * @param pMultiLineString   Texto a imprimir
     * @param pJust    ou Justificado
     */
    public void LMultiLine(String pMultiLineString, boolean pJust) {
        mPrinterDevice.LMultiLine( pMultiLineString, pJust);
    }


    /**
     * Devolve uma string JUSTIFICADA tanto à esquerda como à direita e tem em conta o tamanho do papel em colunas definido na classe da Impressora.
     * No entanto ela "NÃO CORTA " a string pedida, ou seja não tem a limitação do tamanho do papel da impressora em colunas, a não ser
     * que no texto venha uma plavra cujo tamanho seja maior ao da coluna da impressas, mas neste caso como não podemos partir a palavra devido
     * ao requisito da forma como deve ser apresentado o texto, a partir do pTexto (argumento da função) é devolvido apenas uma linha excedentaria
     * ao tamanho das colunas da impressora.
     * @param pTexto   Texto a devolver alinhado
     */
    public String JustNaoCorta(String pTexto) {

        int maxColSize = mPrinterDevice.getPrintCols();
        String laParcialResult = "";
        int liLinhaCounter = 1;

        String[] lsPalavraLista = pTexto.split(" ");
        //ler e validar as palavras do texto
        for(int i=0; i < lsPalavraLista.length; i++) {
            int tCurrLineSize = laParcialResult.length() + lsPalavraLista[i].length();
            int tIdealMax = maxColSize * liLinhaCounter;

            if (tCurrLineSize < tIdealMax) {
                laParcialResult = laParcialResult + lsPalavraLista[i] + " ";
            } else  {
                int tFillLen = Math.max(0, tIdealMax - laParcialResult.length());
                laParcialResult = laParcialResult + getString(" ", tFillLen);
                liLinhaCounter++;

                laParcialResult = laParcialResult + lsPalavraLista[i] + " ";
            }

        }

        return laParcialResult;
    }

    private static String getString(String pString, int pLen) {
        String result = new String(new char[pLen]).replace("\0", pString);
        return result;
    }


    /**
     * Obtenção e Impressão de um BarCode Unidimensional em string Base64
     *
     * @param pBarCodeDataB64    String Base64 do BarCode.
     * @param pBarcodeType_x   Tipo do BarCode
     * @param pBarcodeType_y Altura do BarCode
     * @param pBarWidth    Largura das barras do código de barras
     * @param pCleanB64    Limpar a string Base64
     */
    public void printBarCode1D(String pBarCodeDataB64, int pBarcodeType_x, int pBarcodeType_y, float pBarWidth, boolean pCleanB64) {
        mPrinterDevice.printBarCode1D(pBarCodeDataB64, pBarcodeType_x, pBarcodeType_y, pBarWidth, pCleanB64);
    }

    /**
     * Remove os Caracteres de quebra de Linha da String passada .
     * @param pTexto   Texto a verificar
     */
    public static String LimpaLineBreaks(String pTexto) {
        String result = pTexto.replace("\n","").replace("\r","");
        return result;
    }


    /**
     * Atraso em MilliSegundos de cada envio de um conjunto de linhas de texto para a impressora
     * @param pvalue     Os MilliSegundos
     */
    public void setDelayPrintObj(int pvalue) {
        mPrinterDevice.setDelayPrintObj(pvalue);
    }
    public int getDelayPrintObj() {
        return mPrinterDevice.getDelayPrintObj();
    }

    /**
     * Numero de elementos enviados á Impressora não devem ser superior ao Limite estabelecido da propria Impressora
     * @param pvalue     Numero de elementos
     */
    public void setNumPrintObj(int pvalue) {
        mPrinterDevice.setNumPrintObj(pvalue);
    }
    public int getNumPrintObj() {
        return mPrinterDevice.getNumPrintObj();
    }


    public static void OpenCaixa(Context cntx, String PrinterAddress, int PrinterModel) {

        if (PrinterModel == modEuroSysPOSIMP88UBT) {

            BluetoothAdapter theBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!theBluetoothAdapter.isEnabled()) {
                theBluetoothAdapter.enable();
            }

            //procura o dispositivo emparelhado com o endereço pretendido
            BluetoothDevice lBtDevice = null;
            Set<BluetoothDevice> mBondBtDev = theBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bt : mBondBtDev) {
                if (bt.getAddress().equals(PrinterAddress)) {
                    lBtDevice = bt;
                    break;
                }
            }

            BluetoothSocket mSocket = null;
            try {

                mSocket = lBtDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                mSocket.connect();

                OutputStream mOutput = mSocket.getOutputStream();

                byte[] openCaixa = {(byte) 0x1B,(byte)0x70,(byte)0x00,(byte)0x64, (byte)0x64 };

                mOutput.write(openCaixa);

                mOutput.close();

                mSocket.close();

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }


    /**
     * Limpar o Buffer Interno da classe da impressora
     */
    @Deprecated
    public void ClearBuffer(){;}
    @Deprecated
    public void ClearBuffer(boolean ForceClear) {;}

}
