/*
 * Keeps the device id, the key of every other database, in its own plain database (it cannot be
 * encrypted with the key it holds). open() is the only place that sets MainMod.Device_ID: the id
 * stored on the first run is loaded on every later one, so the key stays the same even when the
 * device stops giving its IMEI or MAC address. open() never throws and leaves Database() set.
 */
package solnelia.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.UUID;

public class DB_DeviceID {

    private static final String DB_Name = "WEncoMovelDeviceID";

    private Context mctx;
    private SQLiteDatabase mDb;


    public DB_DeviceID(Context ctx) {
        mctx=ctx;
    }

    public DB_DeviceID open () {
        try {
            File file = new File("//data/data/" + mctx.getPackageName() + "/databases/" + DB_Name);
            file.getParentFile().mkdirs();
            mDb = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
            if (mDb.getVersion() < 1) {
                FuncoesDB.CreateTable(mDb, "DeviceID");
                FuncoesDB.AlterTable(mDb, "DeviceID", "DeviceID", "text");
                mDb.setVersion(1);
            }
            String id = "";
            Cursor cursor = mDb.rawQuery("Select DeviceID from DeviceID Where length(ifnull(DeviceID,''))>0 Order by NumRegisto", null);
            if (cursor.moveToFirst())
                id = cursor.getString(0);
            cursor.close();
            if (id.length() == 0) {
                id = NovoID();
                ContentValues values = new ContentValues();
                values.put("DeviceID", id);
                mDb.insertOrThrow("DeviceID", null, values);
            }
            MainMod.Device_ID = id;
        } catch (Exception e) {
            e.printStackTrace();
            if (mDb == null)
                mDb = SQLiteDatabase.create(null);
            if (MainMod.Device_ID.length() == 0)
                MainMod.Device_ID = NovoID();
        }
        return this;
    }

    // An empty id would leave the databases plain, so a random one takes its place.
    private String NovoID() {
        String id = "";
        try {
            id = MainMod.getDeviceID_SoUsarNoDB_DeviceID(mctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id == null || id.trim().length() == 0)
            id = UUID.randomUUID().toString().replace("-", "");
        return id;
    }

    public void close () {
        if (mDb != null)
            mDb.close();
    }

    public SQLiteDatabase Database () {
        return mDb;
    }

}
