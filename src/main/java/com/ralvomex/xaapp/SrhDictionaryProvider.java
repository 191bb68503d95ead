/*
 * Serves a read-only content provider over SrhDictionaryDatabase. query and getType share one
 * UriMatcher, so both methods classify each URI the same way. Word search and suggestion URIs
 * lowercase the term from selectionArgs and call getWordMatches. Single-word and shortcut URIs
 * take the last path segment as a row id and call getWord. Each of these requests asks for a
 * different column set, and any write throws UnsupportedOperationException.
 */
package com.ralvomex.xaapp;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides access to a dictionary of words, both for search suggestions and
 * for looking up single words.
 */
public class SrhDictionaryProvider extends ContentProvider {

	String TAG = "DictionaryProvider";

	/**
	 * This field is not final, but the matcher and CONTENT_URI copy its value once at class
	 * initialisation, so a later change reaches neither.
	 */
	public static String AUTHORITY = "com.example.android.searchabledict.DictionaryProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+ "/dictionary");
	/**
	 * getType returns this for the word-list URI, and DEFINITION_MIME_TYPE below for a single
	 * word.
	 */
	public static final String WORDS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+ "/vnd.example.android.searchabledict";
	public static final String DEFINITION_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+ "/vnd.example.android.searchabledict";

	// UriMatcher stuff
	private static final int SEARCH_WORDS = 0;
	/**
	 * These codes are the values the matcher returns; query and getType switch on them.
	 */
	private static final int GET_WORD = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	/**
	 * This must stay below AUTHORITY. Static fields initialise in order, so moving it higher would
	 * register every pattern with a null authority.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	private SrhDictionaryDatabase mDictionary;

	/**
	 * For example, "dictionary" matches SEARCH_WORDS and "dictionary/42" matches GET_WORD.
	 * "dictionary/abc" fails the numeric # wildcard and falls through as NO_MATCH. Suggestion and
	 * shortcut paths match with or without a trailing segment.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, "dictionary", SEARCH_WORDS);
		matcher.addURI(AUTHORITY, "dictionary/#", GET_WORD);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY,SearchManager.SUGGEST_URI_PATH_SHORTCUT,REFRESH_SHORTCUT);
		matcher.addURI(AUTHORITY,SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",REFRESH_SHORTCUT);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		// Only creates the database helper; returning true marks the provider as loaded.
		mDictionary = new SrhDictionaryDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		// Use the UriMatcher to see what kind of query we have and format the db query
		Cursor c;
		// Only selectionArgs[0] is read. A null array throws IllegalArgumentException, and an
		// empty array throws ArrayIndexOutOfBoundsException.
		switch (sURIMatcher.match(uri)) {
			case SEARCH_WORDS:
				if (selectionArgs == null) {
					throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
				}
				c=search(selectionArgs[0]);
				break;
			case GET_WORD:
				c=getWord(uri);
				break;
			case SEARCH_SUGGEST:
				if (selectionArgs == null) {
					throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
				}
				c=getSuggestions(selectionArgs[0]);
				break;
			case REFRESH_SHORTCUT:
				c=refreshShortcut(uri);
				break;
			default:
				throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		return c;
	}

	/**
	 * Differs from search() only by adding the intent-data-id column.
	 */
	private Cursor getSuggestions(String query) {
		query = query.toLowerCase();
		String[] columns = new String[] {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
		};
		return mDictionary.getWordMatches(query, columns);
	}

	private Cursor search(String query) {
		// toLowerCase() uses the default locale.
		query = query.toLowerCase();
		String[] columns = new String[] {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2 };
		return mDictionary.getWordMatches(query, columns);
	}

	private Cursor getWord(Uri uri) {
		// The row id stays a string, for example "42" from ".../dictionary/42".
		String rowId = uri.getLastPathSegment();
		String[] columns = new String[] {
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2 };
		return mDictionary.getWord(rowId, columns);
	}

	/**
	 * Same lookup as getWord, with the id, shortcut-id and intent-data-id columns added.
	 */
	private Cursor refreshShortcut(Uri uri) {
		String rowId = uri.getLastPathSegment();
		String[] columns = new String[] {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
		};
		return mDictionary.getWord(rowId, columns);
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Unmatched URIs throw here, just as they do in query.
		switch (sURIMatcher.match(uri)) {
		case SEARCH_WORDS:
			type = WORDS_MIME_TYPE;
			break;
		case GET_WORD:
			type=DEFINITION_MIME_TYPE;
			break;
		case SEARCH_SUGGEST:
			type=SearchManager.SUGGEST_MIME_TYPE;
			break;
		case REFRESH_SHORTCUT:
			type=SearchManager.SHORTCUT_MIME_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return type;
	}

	/* The provider is read-only; writes are not supported. */

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// All three write methods throw; the provider supports reads only.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
