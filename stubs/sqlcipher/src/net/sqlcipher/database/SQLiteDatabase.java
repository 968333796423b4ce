/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, whose native library
 * cannot load on the JVM. It runs over android.database.sqlite (real under Robolectric) and does NOT
 * encrypt the bytes. A key is kept as a stamp in the file header (PRAGMA application_id, 0 for an
 * empty key), so a file written under a key opens only with that key and a plain file only with an
 * empty key, as FuncoesDB.getDatabaseState, encryptDB and decryptDB expect of a device.
 * rawExecSQL takes ATTACH ... KEY '<k>' and SELECT sqlcipher_export('<alias>'), which copies the
 * main database into the attached one under its key. Every file is opened with a no-op
 * DatabaseErrorHandler (nothing is deleted on "corruption") and without write-ahead logging.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

	public static final int OPEN_READWRITE = 0x00000000;
	public static final int OPEN_READONLY = 0x00000001;
	public static final int CREATE_IF_NECESSARY = 0x10000000;

	/** Callers only ever pass null. */
	public interface CursorFactory {
	}

	private static final Pattern EXPORT = Pattern.compile("^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTACH = Pattern.compile("^\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+'((?:[^']|'')*)')?", Pattern.CASE_INSENSITIVE);
	private static final Pattern CREATE = Pattern.compile("^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)", Pattern.CASE_INSENSITIVE);

	private static final DatabaseErrorHandler SEM_APAGAR = new DatabaseErrorHandler() {
		@Override
		public void onCorruption(android.database.sqlite.SQLiteDatabase dbObj) {
		}
	};

	private final android.database.sqlite.SQLiteDatabase db;
	private final String key;
	private final HashMap<String, String> attachKeys = new HashMap<String, String>();

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String key) {
		this.db = db;
		this.key = key;
	}

	/** Nothing to load: the SQLite engine is android's. */
	public static void loadLibs(Context context) {
	}

	private static long stamp(String key) {
		return key == null || key.length() == 0 ? 0 : key.hashCode() | 1;
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		boolean novo = new File(path).length() == 0;
		android.database.sqlite.SQLiteDatabase adb = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, SEM_APAGAR);
		try {
			adb.disableWriteAheadLogging();
			long s = DatabaseUtils.longForQuery(adb, "PRAGMA application_id", null);
			if (novo && s == 0 && (flags & OPEN_READONLY) == 0 && stamp(password) != 0) {
				adb.execSQL("PRAGMA application_id = " + stamp(password));
				s = stamp(password);
			}
			if (s != stamp(password))
				throw new SQLiteException("file is not a database");
		} catch (RuntimeException e) {
			adb.close();
			throw e;
		}
		return new SQLiteDatabase(adb, password);
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
		SQLiteDatabase sdb = openDatabase(path, password, factory, CREATE_IF_NECESSARY);
		if (hook != null) {
			hook.preKey(sdb);
			hook.postKey(sdb);
		}
		return sdb;
	}

	/**
	 * ATTACH records the alias' key (KEY '' = plain; no KEY = this database's key) and refuses an
	 * existing file stamped with another key; sqlcipher_export copies into the alias. Other
	 * statements (DETACH) run as they are.
	 */
	public void rawExecSQL(String sql) {
		Matcher m = EXPORT.matcher(sql);
		if (m.find()) {
			export(m.group(1));
			return;
		}
		m = ATTACH.matcher(sql);
		if (m.find()) {
			String alias = m.group(2);
			String k = m.group(3) == null ? key : m.group(3).replace("''", "'");
			boolean novo = new File(m.group(1).replace("''", "'")).length() == 0;
			db.execSQL(sql);
			if (!novo && DatabaseUtils.longForQuery(db, "PRAGMA " + alias + ".application_id", null) != stamp(k)) {
				db.execSQL("DETACH DATABASE " + alias);
				throw new SQLiteException("file is not a database");
			}
			attachKeys.put(alias.toLowerCase(Locale.ROOT), k);
			return;
		}
		db.execSQL(sql);
	}

	/**
	 * Tables and their rows first, then sqlite_sequence, then indexes, views and triggers (so no
	 * trigger fires during the copy); last the alias is stamped with its ATTACH key.
	 */
	private void export(String alias) {
		String k = attachKeys.containsKey(alias.toLowerCase(Locale.ROOT)) ? attachKeys.get(alias.toLowerCase(Locale.ROOT)) : key;
		ArrayList<String[]> objectos = new ArrayList<String[]>();
		android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY rowid", null);
		while (c.moveToNext())
			objectos.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		c.close();
		db.beginTransaction();
		try {
			for (String[] o : objectos) {
				if (!o[0].equals("table"))
					continue;
				String t = "\"" + o[1].replace("\"", "\"\"") + "\"";
				db.execSQL(CREATE.matcher(o[2].trim()).replaceFirst("$1" + alias + "."));
				db.execSQL("INSERT INTO " + alias + "." + t + " SELECT * FROM main." + t);
			}
			if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM main.sqlite_master WHERE name='sqlite_sequence'", null) > 0) {
				db.execSQL("DELETE FROM " + alias + ".sqlite_sequence");
				db.execSQL("INSERT INTO " + alias + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
			}
			for (String[] o : objectos) {
				if (!o[0].equals("table"))
					db.execSQL(CREATE.matcher(o[2].trim()).replaceFirst("$1" + alias + "."));
			}
			db.execSQL("PRAGMA " + alias + ".application_id = " + stamp(k));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
		return new CipherCursor(db.rawQuery(sql, selectionArgs));
	}

	public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return new CipherCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	/** -1 on error, as android's. */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return db.insertOrThrow(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public boolean inTransaction() {
		return db.inTransaction();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	private static final class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
		CipherCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
