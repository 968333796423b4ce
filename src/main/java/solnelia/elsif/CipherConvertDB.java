/*
 * Opens an SQLCipher database in the app's databases folder, keyed with the device ID, so that a
 * post-key hook migrates its format; errors are only logged.
 */
package solnelia.elsif;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class CipherConvertDB {
	
	public static void SQLCipherConvertDB(final Context mCtx, String DatabaseSQLCipher) {    	

		final String key = MainMod.Device_ID;
		
	    SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
	        @Override
	        public void preKey(SQLiteDatabase database){
	        }
	        @Override
	        public void postKey(SQLiteDatabase database){
	            SQLiteDatabase.loadLibs(mCtx);
	            database.execSQL("PRAGMA key = '" + key + "';");
	            database.execSQL("PRAGMA cipher_migrate;");
	        }
	    };
    
	    try { 
	    	// Closed at once, since opening only serves to run the hook.
	    	SQLiteDatabase.openOrCreateDatabase("//data/data/"+mCtx.getPackageName()+"/databases/"+DatabaseSQLCipher, key, null, hook).close();
	    }
	    catch (Exception e)
	    {
	    	// Callers cannot tell whether the conversion succeeded.
	    	Log.e("OpenOrCreate", "Database conversion failed", e);
	    }
	}   
}
