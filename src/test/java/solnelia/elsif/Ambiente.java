package solnelia.elsif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helpers: the device's files (the real host path /data/data/solnelia.elsif, as the app builds it),
 * the stand-in server of stubs/server, the main looper and dialogs, and one company imported from the
 * stand-in through frmConfig and frmImporta, kept as a copy that each test starts from.
 */
public final class Ambiente {

    public static final File DADOS = new File("/data/data/solnelia.elsif");
    public static final String VENDEDOR = "01";
    private static File copiaImportada;
    private static Process servidor;

    private Ambiente() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh install: no files, no open connections, nothing loaded; the permissions granted. */
    public static void limpa() {
        fechaLigacoes();
        MainMod.Device_ID = "";
        MainMod.SQLCipherLoadLibs = false;
        apaga(DADOS);
        shadowOf(app()).grantPermissions(MainMod.checkPermissions(app()));
    }

    static void fechaLigacoes() {
        try { if (MainMod.dbInv != null) MainMod.dbInv.close(); } catch (Exception e) { }
        try { if (MainMod.dbImg != null) MainMod.dbImg.close(); } catch (Exception e) { }
        try { if (MainMod.dbEmp != null) MainMod.dbEmp.close(); } catch (Exception e) { }
        try { if (MainMod.dbConfig != null) MainMod.dbConfig.close(); } catch (Exception e) { }
        MainMod.dbInv = null;
        MainMod.dbImg = null;
        MainMod.dbEmp = null;
        MainMod.dbConfig = null;
        MainMod.DB_EmpresaName = "";
        MainMod.DB_EmpresaNameInv = "";
        MainMod.DB_EmpresaNameImg = "";
    }

    static void apaga(File f) {
        if (!f.exists()) return;
        try (Stream<Path> s = Files.walk(f.toPath())) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void copia(File de, File para) {
        try (Stream<Path> s = Files.walk(de.toPath())) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path d = para.toPath().resolve(de.toPath().relativize(p));
                if (Files.isDirectory(p)) Files.createDirectories(d);
                else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- stand-in server ----------------------------------------------------------------------

    public static int porta() {
        return Integer.parseInt(System.getenv().getOrDefault("STANDIN_PORT", "8089"));
    }

    /** The server's data folder: the one .ci/run made, or the one this JVM's own server uses. */
    public static File dadosServidor() {
        servidor();
        String d = System.getenv("STANDIN_DATA");
        return d != null && servidor == null ? new File(d) : new File(System.getProperty("java.io.tmpdir"), "standin-" + porta());
    }

    /** The ServerAddress of the company: the stand-in on this machine (started here if .ci/run did not). */
    public static synchronized String servidor() {
        if (!responde()) {
            try {
                File dados = new File(System.getProperty("java.io.tmpdir"), "standin-" + porta());
                apaga(dados);
                servidor = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(porta()),
                        "--data", dados.getAbsolutePath()).inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(servidor::destroy));
                for (int i = 0; i < 300 && !responde(); i++) Thread.sleep(100);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return "http://localhost:" + porta() + "/AndroidImportService";
    }

    private static boolean responde() {
        try (Socket s = new Socket("localhost", porta())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- looper, dialogs, views ---------------------------------------------------------------

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on their own threads). */
    public static void espera(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 60000;
        idle();
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
    }

    /** The progress dialogs of frmMenu's LoadDados, in the order shown. */
    private static List<android.app.Dialog> carregamentos() {
        List<android.app.Dialog> l = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.ProgressDialog
                    && "Carregando Configurações".equals(String.valueOf(shadowOf((android.app.ProgressDialog) d).getMessage())))
                l.add(d);
        return l;
    }

    public static AlertDialog alerta() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static String tituloAlerta() {
        AlertDialog a = alerta();
        return a == null ? "" : String.valueOf(shadowOf(a).getTitle());
    }

    public static String mensagemAlerta() {
        AlertDialog a = alerta();
        return a == null ? "" : String.valueOf(shadowOf(a).getMessage());
    }

    /** Waits for an alert with that title and answers it with the button given. */
    public static void responde(String titulo, int botao) {
        espera(() -> tituloAlerta().equals(titulo));
        alerta().getButton(botao).performClick();
        idle();
    }

    public static void ok(String titulo) {
        responde(titulo, DialogInterface.BUTTON_POSITIVE);
    }

    public static void escreve(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** The texts that show on the screen, in order. */
    public static List<String> textos(View v) {
        List<String> l = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return l;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                l.addAll(textos(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    public static List<String> textos(Activity a) {
        return textos(a.getWindow().getDecorView());
    }

    public static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen's list once its adapter is set, its rows made. */
    public static ListView lista(Activity a, int id) {
        ListView lv = a.findViewById(id);
        espera(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        return lv;
    }

    /** Clicks the view with that id in the list's row that shows the text. */
    public static void clicaNaLinha(ListView lv, String texto, int id) {
        shadowOf(lv).populateItems();
        shadowOf(lv).findItemContainingText(texto).findViewById(id).performClick();
        idle();
    }

    /** The rows a list shows, each as its texts joined by spaces. */
    public static List<String> linhas(ListView lv) {
        shadowOf(lv).populateItems();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            l.add(String.join(" ", textos(lv.getChildAt(i))));
        return l;
    }

    public static <T extends Activity> T abre(Class<T> c, Intent it) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, it).setup();
        idle();
        return ctl.get();
    }

    /** The screen that the caller started for a result, built from the intent it passed. */
    public static <T extends Activity> T seguinte(Activity chamador, Class<T> c) {
        org.robolectric.shadows.ShadowActivity.IntentForResult it = shadowOf(chamador).getNextStartedActivityForResult();
        if (it == null || !c.getName().equals(it.intent.getComponent().getClassName()))
            throw new AssertionError("não abriu " + c.getSimpleName() + (it == null ? "" : " mas " + it.intent.getComponent()));
        return abre(c, it.intent);
    }

    /** Hands the result that the finished screen set back to the screen that started it. */
    public static void volta(Activity chamador, Activity ecra) {
        espera(ecra::isFinishing);
        shadowOf(chamador).receiveResult(ecra.getIntent(), shadowOf(ecra).getResultCode(), shadowOf(ecra).getResultIntent());
        idle();
    }

    /** Clicks the button (made in code) that shows this text. */
    public static void clica(Activity a, String texto) {
        ArrayList<View> l = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(l, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View v : l)
            if (v instanceof android.widget.Button && texto.contentEquals(((android.widget.Button) v).getText())) {
                v.performClick();
                idle();
                return;
            }
        throw new AssertionError("sem botão " + texto + " em " + textos(a));
    }

    /** frmMenu started from the launcher, once its databases are open and the company loaded. */
    public static frmMenu menu() {
        Intent it = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        int antes = carregamentos().size();
        frmMenu m = (frmMenu) abre(frmMenu.class, it);
        espera(() -> carregamentos().size() > antes && !carregamentos().get(antes).isShowing());
        return m;
    }

    // ---- a company imported from the stand-in -------------------------------------------------

    /** Adds a company in frmConfig (as frmSelEmpresa does) pointing at the stand-in server. */
    public static void novaEmpresa(String base, String vendedor) {
        frmConfig c = abre(frmConfig.class, frmConfig.GetBaseIntent(app(), "N", 0));
        escreve(c, R.id.conf_txtServerAddress, servidor());
        escreve(c, R.id.conf_txtSQLServer, "sqlsede");
        escreve(c, R.id.conf_txtSQLDatabase, base);
        escreve(c, R.id.conf_txtSQLLogin, "sa");
        escreve(c, R.id.conf_txtSQLPassword, "x");
        escreve(c, R.id.conf_txtVendedor, vendedor);
        shadowOf(c).clickMenuItem(android.view.Menu.FIRST);
        idle();
    }

    /** frmConfig on the active company, as frmSelEmpresa's "Alterar Empresa" opens it. */
    public static frmConfig alteraEmpresa() {
        DB_Config cfg = new DB_Config(app(), MainMod.DB_ConfigName);
        cfg.open();
        int n = cfg.GetNumRegistoEmpresaActiva();
        cfg.close();
        return abre(frmConfig.class, frmConfig.GetBaseIntent(app(), "A", n));
    }

    /** frmImporta started directly (the menu's way in stays behind the refused licence check). */
    public static frmImporta importa(boolean inventario, boolean imagens) {
        frmImporta imp = abre(frmImporta.class, new Intent(app(), frmImporta.class));
        CheckBox inv = imp.findViewById(R.id.frmimporta_chkImportaInv);
        CheckBox img = imp.findViewById(R.id.frmimporta_chkImportaImg);
        inv.setChecked(inventario);
        if (img.isEnabled()) img.setChecked(imagens);
        imp.findViewById(R.id.but_frmImporta_Importar).performClick();
        ok("Importação de Dados:");
        espera(() -> mensagemAlerta().contains("Importação Terminada")
                || java.util.Arrays.asList("Não é possível importar!", "Erro", "Atenção").contains(tituloAlerta()));
        return imp;
    }

    /**
     * A fresh install with vendor 01's company imported from the stand-in (company, inventory and
     * images), and frmMenu open on it. The import runs once; later calls start from its copy.
     */
    public static frmMenu empresaImportada() {
        if (copiaImportada == null) {
            File copia;
            try {
                copia = Files.createTempDirectory("dispositivo").toFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            limpa();
            menu();
            novaEmpresa("EuroGest01", VENDEDOR);
            fechaLigacoes();
            menu();
            importa(true, true);
            fechaLigacoes();
            copia(DADOS, copia);
            copiaImportada = copia;
        }
        limpa();
        copia(copiaImportada, DADOS);
        frmMenu m = menu();
        return m;
    }

    // ---- company rows and what a screen shows of them ------------------------------------------

    /** Runs SQL on the company database (rows an import would bring, e.g. discounts or statements). */
    public static void sql(String sql, Object... args) {
        new DB_Empresa(app(), MainMod.DB_EmpresaName).open().Database().execSQL(sql, args);
    }

    /** The first column of the query's first row ("" without rows). */
    public static String valor(String sql, String... args) {
        try (android.database.Cursor c = new DB_Empresa(app(), MainMod.DB_EmpresaName).open().Database().rawQuery(sql, args)) {
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        }
    }

    /** The client as frmClientesLista hands it to the screens that start the next ones. */
    public static Cliente cliente(String codigo) {
        Cliente c = new Cliente();
        c.setCodigo(codigo);
        c.setDescricao(valor("Select Descricao from Clientes Where Codigo=?", codigo));
        c.setPrecario(valor("Select Precario from Clientes Where Codigo=?", codigo));
        c.setDesconto1(Double.parseDouble(valor("Select ifnull(Desconto1, 0) from Clientes Where Codigo=?", codigo)));
        return c;
    }

    /** The rows of a sheet (frmFichaCli, frmFichaPro): label and value, trimmed. */
    public static java.util.Map<String, String> ficha(Activity a) {
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        ViewGroup t = a.findViewById(R.id.tab);
        for (int i = 0; i < t.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) t.getChildAt(i);
            m.put(((TextView) r.getChildAt(0)).getText().toString().trim(), ((TextView) r.getChildAt(1)).getText().toString().trim());
        }
        return m;
    }

    /** In frmClientesAZ, started by the caller for a result, the letter and then, in frmClientesLista, the client with that name; the choice handed back. */
    public static void escolheCliente(Activity chamador, String letra, String nome) {
        frmClientesAZ az = seguinte(chamador, frmClientesAZ.class);
        clica(az, letra);
        frmClientesLista cl = seguinte(az, frmClientesLista.class);
        shadowOf(lista(cl, R.id.listView1)).clickFirstItemContainingText(nome);
        volta(az, cl);
        volta(chamador, az);
    }

    // ---- orders and printing ----------------------------------------------------------------------

    /** The client's order (frmEncomendaLista) as frmEncomendas starts it, once its lines are listed. */
    public static frmEncomendaLista listaEncomenda(String cliente) {
        frmEncomendaLista l = abre(frmEncomendaLista.class, new Intent(app(), frmEncomendaLista.class).putExtra("cliente", cliente(cliente)));
        lista(l, R.id.listView1);
        return l;
    }

    /** "Encerrar Nota Encomenda" in frmEncomendaLista and "Encerrar Encomenda" in frmEncomendasFechar, without printing; frmEncomendasFechar once closed or refused. */
    public static frmEncomendasFechar encerraEncomenda(String cliente) {
        frmEncomendaLista l = listaEncomenda(cliente);
        shadowOf(l).clickMenuItem(1);
        frmEncomendasFechar f = seguinte(l, frmEncomendasFechar.class);
        ((CheckBox) f.findViewById(R.id.fecenc_chkImprimir)).setChecked(false);
        shadowOf(f).clickMenuItem(1);
        espera(() -> f.isFinishing() || tituloAlerta().equals("Atenção!"));
        return f;
    }

    /** A printer of that model paired under Robolectric's Bluetooth shadows and set as frmConfig keeps it; what the app writes to its socket lands in the stream returned. */
    public static ByteArrayOutputStream impressora(String modelo) throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        BluetoothDevice d = a.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(a).setBondedDevices(Collections.singleton(d));
        BluetoothSocket s = d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(s).setOutputStream(new PipedOutputStream() {
            @Override public void write(int b) { out.write(b); }
            @Override public void write(byte[] b, int o, int l) { out.write(b, o, l); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        SaveSettings.setStringSetting(app(), "zprinter", d.getAddress());
        SaveSettings.setStringSetting(app(), "model", modelo);
        return out;
    }
}
