/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the native library cannot load on the
 * JVM). It adds nothing to android.database.Cursor; the rows come from android.database.sqlite.
 * No encryption of the bytes is done anywhere in this stand-in.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
