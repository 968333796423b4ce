/*
 * Shared connection to the configuration database (MainMod.dbConfig), the only database this app
 * creates with a schema: Configura, NV and NK_CRY. Like every database of the app the file lies in
 * //data/data/<package>/databases/ and its key is MainMod.Device_ID. open() reopens after a close;
 * close() closes the connection but leaves the holder in MainMod.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.SQLException;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_ConfigBase {

    private static final int CFG_VER = 1;

    private static final String[][] CAMPOS_CONFIGURA = {
        {"Activo", "integer default 0"}, {"LastActivo", "integer default 0"},
        {"NomeEmpresa", "text default ''"}, {"ServerAddress", "text default ''"},
        {"SQLServer", "text default ''"}, {"SQLLogin", "text default ''"},
        {"SQLPassword", "text default ''"}, {"SQLDatabase", "text default ''"},
        {"Vendedor", "text default ''"}, {"CodigoECNVendedor", "text default ''"},
        {"ImportaDadosECN", "integer default 0"}, {"ImprimePrecoDescontoEncomenda", "integer default 0"},
        {"ImprimeTotaisEncomenda", "integer default 0"}, {"RecScanner", "integer default 0"},
        {"UnidadesEncomendas", "text default ''"}, {"DiasHistObjectivos", "integer default 0"},
        {"Lic_SQL", "text default ''"}, {"Lic_Login", "text default ''"}, {"Lic_Pwd", "text default ''"},
        {"PesqProTresNiveis", "integer default 0"}, {"FileName", "text default ''"},
        {"LastVersion", "text default ''"}};

    final String mDbName;
    private final Context mctx;
    private SQLiteDatabase mDb;

    public DB_ConfigBase(Context ctx, String DbName) {
        mctx=ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mDbName=DbName;
    }

    /**
     * Opens a database of the app by name with the device key, creating the databases folder.
     * Loads the libraries and reads the device id first when no activity has done it yet.
     */
    static SQLiteDatabase Abrir(Context ctx, String DbName, int flags) throws SQLException {
        if (!MainMod.SQLCipherLoadLibs) {
            SQLiteDatabase.loadLibs(ctx);
            MainMod.SQLCipherLoadLibs = true;
        }
        if (MainMod.Device_ID.length() == 0) {
            DB_DeviceID dbDevice = new DB_DeviceID(ctx);
            dbDevice.open();
            dbDevice.close();
        }
        File file = new File("//data/data/" + ctx.getPackageName() + "/databases/" + DbName);
        file.getParentFile().mkdirs();
        return SQLiteDatabase.openDatabase(file.getPath(), MainMod.Device_ID, null, flags);
    }

    public synchronized DB_ConfigBase open() throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            mDb = Abrir(mctx, mDbName, SQLiteDatabase.CREATE_IF_NECESSARY);
            if (mDb.getVersion() < CFG_VER) {
                mDb.beginTransaction();
                try {
                    FuncoesDB.CreateTable(mDb, "Configura");
                    for (String[] campo : CAMPOS_CONFIGURA)
                        FuncoesDB.AlterTable(mDb, "Configura", campo[0], campo[1]);
                    for (String tabela : new String[] {"NV", "NK_CRY"}) {
                        FuncoesDB.CreateTable(mDb, tabela);
                        for (int i = 1; i <= 8; i++)
                            FuncoesDB.AlterTable(mDb, tabela, "par" + i, "text default ''");
                    }
                    mDb.setVersion(CFG_VER);
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
            }
        }
        return this;
    }

    public synchronized void close() {
        if (mDb != null)
            mDb.close();
    }

    public SQLiteDatabase Database() {
        return mDb;
    }
}
