/*
 * Thin helper over the inventory connection shared through MainMod.dbInv, in the manner of
 * DB_Config. The holder is (re)created when it is null, or when it is closed and holds another
 * file. close() does nothing; MainMod.dbInv.close() really closes the connection.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_Inventario {

    private String mDbName;
    private Context mctx;


    public DB_Inventario(Context ctx, String DbName) {
        mctx=ctx;
        mDbName=DbName;
        IniHolder();
    }

    private void IniHolder() {
        if (MainMod.dbInv==null || (!MainMod.dbInv_IsOpen() && !TextUtils.equals(MainMod.dbInv.mDbName, mDbName))) {
            MainMod.initDBInv(mctx, mDbName);
        }
    }


    public DB_InventarioBase open () throws SQLException {
        IniHolder();
        if (!MainMod.dbInv_IsOpen()) {
            MainMod.dbInv.open();
        }
        return MainMod.dbInv;
    }

    public void close () {

    }

    public SQLiteDatabase Database () {
        return MainMod.dbInv.Database();
    }


    public void Update(String TableName, ContentValues valores, long NumRegisto) {
        MainMod.dbInv.Database().update(TableName, valores, "NumRegisto=?", new String[] { String.valueOf(NumRegisto)});
    }

}
