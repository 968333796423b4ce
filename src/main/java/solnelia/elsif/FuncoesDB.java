/*
 * Static helpers for SQLCipher databases in the app's databases directory. They probe whether a
 * file can be opened and read, and rebuild a file under a different key through sqlcipher_export.
 * They also read typed cursor columns by name and run DDL or arbitrary SQL, turning any error into
 * a printed trace and a false return. decryptDB and encryptDB raise the shared
 * isEncrypting_Decrypting flag around their rebuild. The table, column and statement helpers exist
 * twice, once for the SQLCipher database type and once for android.database.sqlite, with identical
 * SQL.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class FuncoesDB 
{

	/**
	 * Raised by decryptDB and encryptDB around their file rebuild; being public and static, it is
	 * one process-wide flag that other code can poll.
	 */
	public static boolean isEncrypting_Decrypting = false;
	
	/**
	 * Closes db_emp only when it is non-null and its database reports open, so calling it on null
	 * or twice is a no-op returning true; false comes only from an exception, after its trace is
	 * printed.
	 */
	public static boolean DbEmp_Close(DB_Empresa db_emp)
	{
		try 
		{
			if (db_emp != null)
				if (db_emp.Database().isOpen())
					db_emp.close();
			return true;
		} 
		catch (Exception exp)
		{
			exp.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns -1 when the file is missing, 0 when it opens read-only with an empty passphrase and
	 * getVersion succeeds, and 1 when either call throws.
	 */
	public static int getDatabaseState(Context context, String Db)
	{
	    // The path is built by hand from the package name, so the file checked is the one named Db
	    // under data/data/<package>/databases.
	    File database = new File ("//data/data/" + context.getPackageName() + "/databases/" + Db);    
	    if (database.exists())
	    {
	    	SQLiteDatabase sql_db = null; 
	        try 
	        {     
	            sql_db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READONLY);
	            sql_db.getVersion(); // testar se é capaz de ler algo na database
	            return 0;
	        } 
	        catch (Exception e) 
	        {
	        	return 1;
	        }
	        finally
	        {
	        	// The finally block runs after the return value is chosen, so the handle is closed
	        	// on the 0 and 1 paths alike.
	        	if(sql_db!=null)
	        		sql_db.close();
	        }
	    }
	    else	    
	    	return -1;
	}

	/**
	 * Opens db with pass and exports its contents into a new cache temp file attached with an
	 * empty key. It stamps the source's version on the copy, copies the temp file beside the
	 * original, then deletes the original and puts the copy in its place. An IOException turns
	 * into false; a missing file returns true because nothing is attempted.
	 */
	public static boolean decryptDB(Context ctx, String db, String pass)
	{		
		boolean blnOp_OK = true;
		isEncrypting_Decrypting = true;
		File dbFile;
		File plainTextDB;
		// loadLibs loads SQLCipher's native libraries, which every openDatabase call below needs.
		SQLiteDatabase.loadLibs(ctx);
		
		dbFile = new File ("//data/data/" + ctx.getPackageName() + "/databases/" + db);
		if (dbFile.exists())
		{
	        // Same path as dbFile, kept as a separate File to serve as the copy target after
	        // dbFile is deleted.
	        plainTextDB = new File ("//data/data/" + ctx.getPackageName() + "/databases/" + db);
	        try 
	        {
				// The temp file lives in the cache directory, so nothing is written next to the
				// original until the final copy.
				File tempFile = File.createTempFile("sqlcipherutils", "tmp", ctx.getCacheDir());			
				SQLiteDatabase withPasswordDB = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), pass, null , 0) ;
				try
				{
				withPasswordDB.rawExecSQL("ATTACH DATABASE '" + tempFile.getAbsolutePath() + "' AS plaintext KEY ''");
				withPasswordDB.rawExecSQL("SELECT sqlcipher_export('plaintext')");
				withPasswordDB.rawExecSQL("DETACH DATABASE plaintext");					
				}
				catch (RuntimeException e)
				{
					withPasswordDB.close();
					tempFile.delete();
					throw e;
				}
				// The version is read from the source and written onto the copy below, so the
				// rebuilt file reports the same getVersion value as the original.
				int version = withPasswordDB.getVersion();
				withPasswordDB.close();
				SQLiteDatabase withoutPasswordDB = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), "", null, 0);
				withoutPasswordDB.setVersion(version);
				withoutPasswordDB.close();
				// The copy is written beside the original first, and the original is deleted only
				// once the copy is whole; a failure before that point leaves it untouched.
				File copia = new File(plainTextDB.getPath() + "-copia");
				Funcoes.fileCopy(tempFile, copia);
				dbFile.delete();
				copia.renameTo(plainTextDB);
				tempFile.delete();
			} 
	        catch (IOException e3) 
	        {
	        	blnOp_OK = false;
			}
	        catch (SQLiteException e4)
	        {
	        	blnOp_OK = false;
			}		
		}			
		isEncrypting_Decrypting = false;
		return blnOp_OK;
	}
	
    /**
     * Works the same way as decryptDB in the opposite direction: it opens the file with an empty
     * passphrase and exports into a temp file attached with KEY pass. It then stamps the version
     * and replaces the original. Failures are thrown to the caller instead of becoming a return
     * value.
     */
    public static void encryptDB(Context ctx, String db, String pass) throws Exception 
    {
   	 	isEncrypting_Decrypting = true;
        try
        {
        File dbFile;
        File dbFileToEncrypt;
		SQLiteDatabase.loadLibs(ctx);
		
        dbFile = new File ("//data/data/" + ctx.getPackageName() + "/databases/" + db);
        if (dbFile.exists())
        {
	        dbFileToEncrypt = new File ("//data/data/" + ctx.getPackageName() + "/databases/" + db);
			File tempFile = File.createTempFile("sqlcipherutils", "tmp", ctx.getCacheDir());
			SQLiteDatabase encryptedDB = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), "", null, 0);
			// escape quotes so the key stays inside the SQL literal
			String escapedPass = pass == null ? null : pass.replace("'", "''");
			try
			{
			encryptedDB.rawExecSQL("ATTACH DATABASE '" + tempFile.getAbsolutePath() + "' AS encrypted KEY '" + escapedPass + "'");
			encryptedDB.rawExecSQL("SELECT sqlcipher_export('encrypted')");
			encryptedDB.rawExecSQL("DETACH DATABASE encrypted");				
			}
			catch (RuntimeException e)
			{
				encryptedDB.close();
				throw e;
			}
			int version = encryptedDB.getVersion();
			encryptedDB.close();				
			// The copy is reopened with the raw pass, not escapedPass, because the quote doubling
			// only matters inside the SQL literal, while openDatabase takes the key string as is.
			SQLiteDatabase reopenedDB = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), pass, null, 0);
			reopenedDB.setVersion(version);
			reopenedDB.close();
			File copia = new File(dbFileToEncrypt.getPath() + "-copia");
			Funcoes.fileCopy(tempFile, copia);
			dbFile.delete();
			copia.renameTo(dbFileToEncrypt);
			tempFile.delete();
					
			isEncrypting_Decrypting = false;
        }
        }
        finally
        {
        	isEncrypting_Decrypting = false;
        }
		
	}   
    
	/**
	 * The name is resolved with getColumnIndex on every call, which yields -1 for an unknown
	 * column, so a misspelt name fails inside the getter. The same holds for cd, ci and cl.
	 */
	public static String cs(Cursor cursor, String columnName)
	{
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
	
	public static double cd(Cursor cursor, String columnName)
	{
		return cursor.getDouble(cursor.getColumnIndex(columnName));
	}
	
	public static int ci(Cursor cursor, String columnName)
	{
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}
	
	public static long cl(Cursor cursor, String columnName)
	{
		return cursor.getLong(cursor.getColumnIndex(columnName));
	}
	
	/**
	 * Creates Table with only the autoincrement integer key NumRegisto, leaving every other column
	 * to AlterTable. An existing table makes the statement fail, so the result is false rather
	 * than an exception.
	 */
	public static boolean CreateTable(SQLiteDatabase db, String Table)
	{
		try
		{
			db.execSQL("create table " + Table + "(NumRegisto integer primary key autoincrement)");
			return true;
		}
		catch (SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Each column added this way carries COLLATE NOCASE, so its text compares case-insensitively.
	 * Adding a column that already exists fails and returns false.
	 */
	public static boolean AlterTable(SQLiteDatabase db, String Table, String Field, String Type)
	{
		try
		{
			db.execSQL("Alter Table " + Table + " Add Column " + Field + " " + Type + " COLLATE NOCASE");
			return true;
		}
		catch (SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Any single statement; every exception is printed and mapped to false, so the caller sees
	 * only success or failure.
	 */
	public static boolean ExecStatement(SQLiteDatabase db, String Statement)
	{
		try
		{
			db.execSQL(Statement);
			return true;
		}
		catch (SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Platform overload. The net.sqlcipher SQLiteException catch cannot match the platform's
	 * exceptions here, so failures land in the Exception branch with the same false result.
	 */
	public static boolean CreateTable(android.database.sqlite.SQLiteDatabase db, String Table)
	{
		try
		{
			db.execSQL("create table " + Table + "(NumRegisto integer primary key autoincrement)");
			return true;
		}
		catch (SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * Platform overload of AlterTable, with the same SQL and the same false-on-error contract.
	 */
	public static boolean AlterTable(android.database.sqlite.SQLiteDatabase db, String Table, String Field, String Type)
	{
		try
		{
			db.execSQL("Alter Table " + Table + " Add Column " + Field + " " + Type + " COLLATE NOCASE");
			return true;
		}
		catch (SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Platform overload of ExecStatement with identical behaviour.
	 */
	public static boolean ExecStatement(android.database.sqlite.SQLiteDatabase db, String Statement)
	{
		try
		{
			db.execSQL(Statement);
			return true;
		}
		catch (SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
}
