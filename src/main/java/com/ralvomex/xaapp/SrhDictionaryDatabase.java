/*
 * Serves place-name lookups from a local SQLite table, filled once from a raw text resource, for
 * search suggestions and detail screens. The nested open helper creates and fills the table the
 * first time the database is opened. Both public lookups go through one query method, which
 * applies a projection map and sorts by name. Column names are the search-suggestion columns, and
 * rowid is exposed under the id names that suggestions read.
 */
package com.ralvomex.xaapp;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 地点词典: 地名和地址, 首次使用时从 res/raw/definitions 装入 SQLite.
 */
public class SrhDictionaryDatabase {
	// 列名即搜索建议的列名
	public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
	public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;

	private static final String DATABASE_NAME = "dictionary";
	private static final String WORDS_TABLE = "words";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Maps each requestable column to its SQL; rowid is aliased as _ID and as both suggestion id
	 * columns, so one stored row supplies every id.
	 */
	private static final HashMap<String, String> mColumnMap = buildColumnMap();

	private final DictionaryOpenHelper mDatabaseOpenHelper;

	public SrhDictionaryDatabase(Context context) {
		mDatabaseOpenHelper = new DictionaryOpenHelper(context);
	}

	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(KEY_WORD, KEY_WORD);
		map.put(KEY_DEFINITION, KEY_DEFINITION);
		map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}

	// 按 rowid 取一个词
	public Cursor getWord(String rowId, String[] columns) {
		// rowId is bound as an argument rather than spliced into the SQL text.
		return query("rowid = ?", new String[] { rowId }, columns);
	}

	// 地名或地址包含 query 的词
	public Cursor getWordMatches(String query, String[] columns) {
		// The backslash is escaped first so the escapes added after it stay single. For example,
		// "a_b" becomes "%a\_b%", which matches a literal underscore anywhere in the name or
		// address.
		String like = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		return query(KEY_WORD + " LIKE ? ESCAPE '\\' OR " + KEY_DEFINITION + " LIKE ? ESCAPE '\\'",
				new String[] { like, like }, columns);
	}

	private Cursor query(String selection, String[] selectionArgs, String[] columns) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(WORDS_TABLE);
		// Requested columns are translated through the map, so the id names come out as rowid
		// aliases; a null columns array selects every mapped column.
		builder.setProjectionMap(mColumnMap);
		// getReadableDatabase creates the file and runs onCreate on first use, so the first query
		// also loads the word list.
		return builder.query(mDatabaseOpenHelper.getReadableDatabase(), columns, selection,
				selectionArgs, null, null, KEY_WORD);
	}

	private static class DictionaryOpenHelper extends SQLiteOpenHelper {
		private final Context mHelperContext;

		DictionaryOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mHelperContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created; later opens reuse the rows
			// already loaded.
			db.execSQL("CREATE TABLE " + WORDS_TABLE + " (" + KEY_WORD + " TEXT, " + KEY_DEFINITION + " TEXT)");
			loadWords(db);
		}

		// 每行 "地名 - 地址"
		private void loadWords(SQLiteDatabase db) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						mHelperContext.getResources().openRawResource(R.raw.definitions), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// The split is made at the first " - " only: "Park - Road 1 - East" gives
						// the name "Park" and the address "Road 1 - East". Lines with no separator
						// are skipped.
						String[] strings = line.split(" - ", 2);
						if (strings.length < 2)
							continue;
						ContentValues values = new ContentValues();
						values.put(KEY_WORD, strings[0].trim());
						values.put(KEY_DEFINITION, strings[1].trim());
						db.insert(WORDS_TABLE, null, values);
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// A read error is only logged, leaving whatever rows were inserted before it.
				e.printStackTrace();
			}
		}

		// 只有一个版本
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
