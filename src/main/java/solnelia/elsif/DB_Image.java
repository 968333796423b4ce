/*
 * Thin helper over the image connection shared through MainMod.dbImg, in the manner of DB_Config.
 * The holder is (re)created when it is null, or when it is closed and holds another file. close()
 * does nothing; MainMod.dbImg.close() really closes the connection.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_Image {

    private String mDbName;
    private Context mctx;


    public DB_Image(Context ctx, String DbName) {
        mctx=ctx;
        mDbName=DbName;
        IniHolder();
    }

    private void IniHolder() {
        if (MainMod.dbImg==null || (!MainMod.dbImg_IsOpen() && !TextUtils.equals(MainMod.dbImg.mDbName, mDbName))) {
            MainMod.initDBImg(mctx, mDbName);
        }
    }


    public DB_ImageBase open () throws SQLException {
        IniHolder();
        if (!MainMod.dbImg_IsOpen()) {
            MainMod.dbImg.open();
        }
        return MainMod.dbImg;
    }

    public void close () {

    }

    public SQLiteDatabase Database () {
        return MainMod.dbImg.Database();
    }


    public long Insert(String TableName, ContentValues valores) {
        return MainMod.dbImg.Database().insert(TableName, null, valores);
    }

}
