/*
 * Shared connection to the company database (MainMod.dbEmp). Created empty when missing, with no
 * tables: the file arrives whole from the server (ImportaDados) and callers migrate it. Same folder
 * and key (MainMod.Device_ID) as DB_ConfigBase. open() reopens after a close; close() closes the
 * connection but leaves the holder in MainMod.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_EmpresaBase {

    final String mDbName;
    private final Context mctx;
    private SQLiteDatabase mDb;

    public DB_EmpresaBase(Context ctx, String DbName) {
        mctx=ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mDbName=DbName;
    }

    public synchronized DB_EmpresaBase open() throws SQLException {
        if (mDb == null || !mDb.isOpen())
            mDb = DB_ConfigBase.Abrir(mctx, mDbName, SQLiteDatabase.CREATE_IF_NECESSARY);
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
