/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook (the native
 * library cannot load on the JVM): called by openOrCreateDatabase after the file is opened.
 * No encryption of the bytes is done anywhere in this stand-in.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
