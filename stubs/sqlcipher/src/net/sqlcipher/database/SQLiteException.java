/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (the native library
 * cannot load on the JVM). Unchecked, as the original; thrown by the stand-in SQLiteDatabase when a
 * key does not match a file. No encryption of the bytes is done anywhere in this stand-in.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

	public SQLiteException(String error) {
		super(error);
	}
}
