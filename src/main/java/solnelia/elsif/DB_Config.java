/*
 * Thin helper over one connection shared through MainMod.dbConfig; every instance reads and writes
 * through that static object rather than holding its own. The first instance created while it is
 * null initializes it with its own DbName, and later instances reuse it whatever name they pass.
 * Call open before the query methods. close() does nothing, so use close(true) to actually close
 * the shared connection.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_Config {

    private String mDbName;
    private Context mctx;


    public DB_Config(Context ctx, String DbName) {
        mctx=ctx;
        mDbName=DbName;
        if (MainMod.dbConfig==null) {
            MainMod.initDBConfig(mctx, mDbName);
        }
    }


    public DB_ConfigBase open () throws SQLException {
        // Opens only when not already open, so repeated calls return the same shared object
        // without reopening it.
        if (!MainMod.dbConfig_IsOpen()) {
            MainMod.dbConfig.open();
        }
        return MainMod.dbConfig;
    }

    public void close () {

    }

    public SQLiteDatabase Database () {
        return MainMod.dbConfig.Database();
    }

    public void close (boolean Close) {

        if (Close)
            MainMod.dbConfig.close();
    }


    /**
     * Adds a column via ALTER TABLE. An SQLException, such as when the column already exists, is
     * printed and swallowed.
     */
    public void AddField (String TableName, String FieldName, String FieldType) {
        try {
            MainMod.dbConfig.Database().execSQL("ALTER TABLE " + TableName + " ADD COLUMN " + FieldName + " " + FieldType + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }




    public long Conta(String TableName) {
        // Counts rows by fetching the numregisto column of every row, so the table must have that
        // column.
        Cursor rs=MainMod.dbConfig.Database().rawQuery("Select numregisto from " + TableName, null);
        long count=rs.getCount();
        rs.close();
        return count;
    }

    public long Insert(String TableName, ContentValues valores) {
        return MainMod.dbConfig.Database().insert(TableName, null, valores);
    }


    public void Update(String TableName, ContentValues valores, long NumRegisto) {
        MainMod.dbConfig.Database().update(TableName, valores, "NumRegisto=?", new String[] { String.valueOf(NumRegisto)});
    }


    public void ExecSQL (String SQLCommand) {
        MainMod.dbConfig.Database().execSQL(SQLCommand);
    }


    public Cursor Query (String SQLQuery) {
        return MainMod.dbConfig.Database().rawQuery(SQLQuery,null);
    }


    public Cursor GetTabela(String TableName, String[] columns ,String Where) {
        // The leading true makes this a SELECT DISTINCT. The cursor is moved to the first row, if
        // there is one, before being returned.
        Cursor cursor = MainMod.dbConfig.Database().query(true, TableName, columns,
                Where, null,
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns 0 when no Configura row has Activo=1. With several such rows, the first one returned
     * wins.
     */
    public int GetNumRegistoEmpresaActiva () {
        int result=0;
        Cursor cursor = MainMod.dbConfig.Database().rawQuery("Select NumRegisto from Configura Where Activo=1  ", null);
        if (cursor != null) {
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
            }
            cursor.close();
        }
        return result;
    }

}
