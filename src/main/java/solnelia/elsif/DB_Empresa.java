/*
 * Thin helper over the company connection shared through MainMod.dbEmp, in the manner of DB_Config.
 * The holder is (re)created when it is null, or when it is closed and holds another file, so a
 * company switch opens the new file. close() does nothing, so that nested users keep the shared
 * connection open; MainMod.dbEmp.close() really closes it.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_Empresa {

    private String mDbName;
    private Context mctx;


    public DB_Empresa(Context ctx, String DbName) {
        mctx=ctx;
        mDbName=DbName;
        IniHolder();
    }

    private void IniHolder() {
        if (MainMod.dbEmp==null || (!MainMod.dbEmp_IsOpen() && !TextUtils.equals(MainMod.dbEmp.mDbName, mDbName))) {
            MainMod.initDBEmp(mctx, mDbName);
        }
    }


    public DB_EmpresaBase open () throws SQLException {
        IniHolder();
        if (!MainMod.dbEmp_IsOpen()) {
            MainMod.dbEmp.open();
        }
        return MainMod.dbEmp;
    }

    public void close () {

    }

    public SQLiteDatabase Database () {
        return MainMod.dbEmp.Database();
    }


    public long Conta(String TableName, String Where, String[] args) {
        Cursor rs=MainMod.dbEmp.Database().rawQuery("Select count(*) from " + TableName + " Where " + Where, args);
        long count=rs.moveToFirst() ? rs.getLong(0) : 0;
        rs.close();
        return count;
    }

    public long Insert(String TableName, ContentValues valores) {
        return MainMod.dbEmp.Database().insert(TableName, null, valores);
    }


    public void Update(String TableName, ContentValues valores, long NumRegisto) {
        MainMod.dbEmp.Database().update(TableName, valores, "NumRegisto=?", new String[] { String.valueOf(NumRegisto)});
    }

    public void Update(String TableName, ContentValues valores, String Where, String... args) {
        MainMod.dbEmp.Database().update(TableName, valores, Where, args);
    }


    public void ExecSQL (String SQLCommand) {
        MainMod.dbEmp.Database().execSQL(SQLCommand);
    }


    public Cursor GetTabela(String TableName, String[] columns ,String Where) {
        // SELECT DISTINCT, moved to the first row (if any) before being returned, as DB_Config's.
        Cursor cursor = MainMod.dbEmp.Database().query(true, TableName, columns,
                Where, null,
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

}
