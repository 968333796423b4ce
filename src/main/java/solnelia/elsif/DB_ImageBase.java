/*
 * Shared connection to the product image database (MainMod.dbImg). Never created here: the file
 * arrives whole from the server (ImportaDados), so open() throws when it is missing, which
 * frmImporta.CheckDBImagens reads as "no image database". Same folder and key (MainMod.Device_ID)
 * as DB_ConfigBase. open() reopens after a close; close() closes the connection but leaves the
 * holder in MainMod.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_ImageBase {

    final String mDbName;
    private final Context mctx;
    private SQLiteDatabase mDb;

    public DB_ImageBase(Context ctx, String DbName) {
        mctx=ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mDbName=DbName;
    }

    public synchronized DB_ImageBase open() throws SQLException {
        if (mDb == null || !mDb.isOpen())
            mDb = DB_ConfigBase.Abrir(mctx, mDbName, SQLiteDatabase.OPEN_READWRITE);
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
