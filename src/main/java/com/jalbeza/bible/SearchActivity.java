/*
 * Lets the user search verse text in one of up to three configured Bible versions and hands the
 * tapped verse back to the calling activity. processSearch reads the typed keyword and may rewrite
 * it through a reflective AudioUtil hook. It then picks the version code from shared preferences
 * and the action-bar spinner, and runs doSearch on a worker thread behind a progress dialog.
 * doSearch queries SQLite and posts a VerseInfo list to searchHandler, which refills the shared
 * static adapter on the main thread. Static keyword, spinner index and adapter keep the last
 * search on screen when the activity is recreated.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

	/**
	 * Static so results outlive the activity; created once with the application context and reused
	 * by every later instance.
	 */
	static VerseAdapter verseAdapter;
	/**
	 * Built in onCreate on the main thread, so messages posted by the worker thread in doSearch
	 * are handled on the UI thread.
	 */
	Handler searchHandler;

	/**
	 * Assigned in onCreateOptionsMenu; processSearch looks up the version spinner through it.
	 */
	Menu actionBarMenu;
	/**
	 * Last keyword after conversion, written back into the search field on the next onCreate.
	 */
	static String keyword;
	/**
	 * Last chosen spinner position, reapplied each time the version menu is rebuilt.
	 */
	static int spinnerSelectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		setTitle("Bible Search");

		if (verseAdapter == null) {
			verseAdapter = new VerseAdapter(getApplicationContext());
		}
		EditText searchField = (EditText) findViewById(R.id.searchEdit);
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the keyboard's search action or a hardware Enter key-down; event is
				// null for plain IME actions, hence the null check. Returning false leaves default
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					processSearch();
				}
                return false;
            }
        });

        if (keyword != null) {
            searchField.setText(keyword);
        }
		ListView lv = (ListView) findViewById(R.id.search_result_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onVerseItemClick(i);
			}
		});

		ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				processSearch();
			}
		});
        lv.setAdapter(verseAdapter);
		// A reused adapter from an earlier instance already holds rows, so the list is told to
		// redraw them.
		if (verseAdapter.getCount() > 0) {
			verseAdapter.notifyDataSetChanged();
		}
		searchHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// doSearch always sends a List<VerseInfo> here, an empty one when the query
				// failed, so old rows are replaced either way.
				List<VerseInfo> dataList = (List<VerseInfo>) msg.obj;
				verseAdapter.clear();
				verseAdapter.addAll(dataList);
				verseAdapter.notifyDataSetChanged();
				displayResult();

				// hide keyboard
				EditText searchText = (EditText) findViewById(R.id.searchEdit);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			}
		};
	}

	/**
	 * position indexes the adapter attached to the result list.
	 */
	void onVerseItemClick(int position) {
		ListView lv = (ListView) findViewById(R.id.search_result_list);
		VerseInfo v = (VerseInfo) lv.getAdapter().getItem(position);
		
		Intent i = new Intent();
		i.putExtra("book", v.bookId);
		i.putExtra("chapter", v.chapterId);
		i.putExtra("verse", v.verseId);
		i.putExtra("bibleCode", v.bibleCode);
		// RESULT_FIRST_USER tells the caller the extras carry book, chapter, verse and bibleCode
		// to jump to.
		setResult(Activity.RESULT_FIRST_USER, i);
		finish();
	}

	private void processSearch() {
		String keyword = ((EditText) findViewById(R.id.searchEdit)).getText()
				.toString();
		Object convertedKeyword = Util.invokeStaticMethod("convertSearchKeyword", AudioUtil.class,
				new Class<?>[] { Context.class, String.class },
				new Object[] { this, keyword });
		// A null result from the reflective call keeps the keyword exactly as typed.
		String newKeyword = (String) (convertedKeyword != null ? convertedKeyword : keyword);

		MenuItem itemSearchVersion = actionBarMenu.findItem(R.id.menu_searchversion);
		SharedPreferences sharePref = getSharedPreferences("BIBLE", MODE_PRIVATE);
		String firstBibleCode = sharePref.getString("first_bible_code", null);
		String secondBibleCode = sharePref.getString("second_bible_code", null);
		String thirdBibleCode = sharePref.getString("third_bible_code", null);

		String bibleCode = null;
		// The item is absent when onCreateOptionsMenu inflated the single-version menu, which
		// happens when no second code is stored.
		if (itemSearchVersion == null) {
			//only one version of bible
			bibleCode = firstBibleCode;
		} else {
			//multi versions of bible
			Spinner spinner = (Spinner) itemSearchVersion.getActionView();
			spinnerSelectedIndex = spinner.getSelectedItemPosition();
			// Positions follow the order onCreateOptionsMenu adds names: 0 first, 1 second, 2
			// third; any other position, such as -1 with nothing selected, ends the search before
			// the dialog is shown.
			switch(spinnerSelectedIndex) {
				case 0:
					bibleCode = firstBibleCode;
					break;
				case 1:
					bibleCode = secondBibleCode;
					break;
				case 2:
					bibleCode = thirdBibleCode;
					break;
				default:
					return;
			}
		}

		final ProgressDialog progress = ProgressDialog.show(this,
				"Please Wait...", "Processing...", true);
		progress.setCancelable(true);

		// The worker reads the keyword back from this static field, so it is set before the thread
		// starts.
		SearchActivity.keyword = newKeyword;
		final String bcode = bibleCode;
		Thread threadSearch = new Thread() {
			public void run() {
				doSearch(SearchActivity.keyword, bcode);
				// Dismissed once doSearch returns, whether it posted results, posted an empty list
				// or returned early.
				progress.cancel();
			}
		};
		threadSearch.start();
	}

	private void doSearch(String searchKeyword, final String bibleCode) {
		SQLiteDatabase db = AudioLink.getDatabase(this, bibleCode);
		String bibleTable = AudioLink.bibleMap.get(bibleCode).getTableName(this);
		StringBuilder whereClause = new StringBuilder();
		// Without a database nothing is posted, so the list keeps its previous rows and only the
		// dialog closes.
		if (db == null)
			return;
		try {
			Object verseLabelObj = Util.invokeStaticMethod("getVerseLabel", AudioUtil.class,
					new Class<?>[] { Context.class }, new Object[] { this });
			StringBuilder verseLabelStr = new StringBuilder();
			// The leading comma lets the label column be appended directly after the content
			// column in the select list.
			if (verseLabelObj != null)
				verseLabelStr.append(",").append(verseLabelObj.toString());

			Object contentColumnNameObj = Util.invokeStaticMethod("getContentColumnName",
					AudioUtil.class,
					new Class<?>[] { Context.class, String.class },
					new Object[] { this, bibleTable });

			String contentColumnName = contentColumnNameObj != null ? contentColumnNameObj
					.toString() : "content";

			Object searchWhereObj = Util.invokeStaticMethod("getSearchWhere",
					AudioUtil.class,
					new Class<?>[] { Context.class, String.class,
							String.class }, new Object[] { this, bibleCode,
							searchKeyword });
			String searchWhere = (String) searchWhereObj;
			// the keyword is bound as a query argument instead of being put into the SQL text
			String[] selectionArgs = null;
			// search type 1 is a full text search
			if (AudioLink.bibleMap.get(bibleCode).getSearch(this) == 1) {
				whereClause.append(" where " + contentColumnName + " match ?");
				selectionArgs = new String[] { searchKeyword };
				contentColumnName = "snippet(" + bibleTable
						+ ",'<font color=red>','</font>','...')";
			} else {
				// Substring search: "love" is bound as "%love%" to a LIKE clause; a custom clause
				// from getSearchWhere is used as is, with no bound arguments.
				if (searchWhere == null) {
					whereClause.append(" where " + contentColumnName + " like ?");
					selectionArgs = new String[] { "%" + searchKeyword + "%" };
				} else
					whereClause.append(" where " + searchWhere);
			}
			// Example result: "select book_id,chapter_id,verse_id,content content from T where
			// content like ? and verse_id > 0". Aliasing the chosen column to content keeps the
			// cursor lookup below the same for snippet and plain text, and the final filter drops
			// rows whose verse_id is zero or negative.
			String sql = "select book_id,chapter_id,verse_id,"
					+ contentColumnName + " content"
					+ verseLabelStr.toString() + " from " + bibleTable
					+ whereClause.append(" and verse_id > 0");
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			List<VerseInfo> dataList = new ArrayList<VerseInfo>();
			while (cursor.moveToNext()) {
				int bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
				int chapterId = cursor
						.getInt(cursor.getColumnIndex("chapter_id"));
				int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				String verseLabel = verseLabelObj != null ? cursor
						.getString(cursor.getColumnIndex(verseLabelObj
								.toString())) : null;
				// The Java literal is the regex \\, which matches one backslash, so every
				// backslash is removed from the verse text.
				content = content.replaceAll("\\\\", "");

				VerseInfo data = new VerseInfo();
				data.bookId = bookId;
				data.chapterId = chapterId;
				data.verseId = verseId;
				data.content = content;
				data.verseLabel = verseLabel;
				data.bibleCode = bibleCode;
				dataList.add(data);
			}
			cursor.close();

			Message msg = Message.obtain();
			msg.obj = dataList;
			searchHandler.sendMessage(msg);
		} catch (Throwable e) {
			Log.e(SearchActivity.class.getName(), e.getMessage(), e);
			// Any failure still posts an empty list, so the handler clears stale rows and shows
			// the no-result toast.
			searchHandler.sendMessage(Message.obtain(searchHandler, 0, new ArrayList<VerseInfo>()));
		} finally {
			// Runs on both success and failure paths, closing the database opened for this search.
			db.close();
		}
	}

	void displayResult() {
		ListView lv = (ListView) findViewById(R.id.search_result_list);
		// Rebinding the adapter makes the list show the new rows at once.
		lv.setAdapter(verseAdapter);
		if (verseAdapter.getCount() == 0) {
			Toast.makeText(this, "Found no result!", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SharedPreferences sharePref = getSharedPreferences("BIBLE", MODE_PRIVATE);
		String firstBibleCode = sharePref.getString("first_bible_code", null);
		String secondBibleCode = sharePref.getString("second_bible_code", null);
		String thirdBibleCode = sharePref.getString("third_bible_code", null);
		// Without a second version the plain menu is used; otherwise the spinner lists two or
		// three version names in the same order as the switch in processSearch.
		if (secondBibleCode == null) {
			getMenuInflater().inflate(R.menu.menu_setting, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_bilingual_setting, menu);
			MenuItem searchVersionItem = menu.findItem(R.id.menu_searchversion);
			Spinner spinner = (Spinner) searchVersionItem.getActionView();
			ArrayList<String> bibleList = new ArrayList<String>();
			String firstBibleName = AudioLink.bibleMap.get(firstBibleCode).getName();
			bibleList.add(firstBibleName);
			String secondBibleName = AudioLink.bibleMap.get(secondBibleCode).getName();
			bibleList.add(secondBibleName);
			if (thirdBibleCode != null) {
				String thirdBibleName = AudioLink.bibleMap.get(thirdBibleCode).getName();
				bibleList.add(thirdBibleName);
			}

			ArrayAdapter<String> bibleAdapter = new ArrayAdapter<String>(this,
					R.layout.spinner_item, bibleList);
			bibleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(bibleAdapter);
			spinner.setSelection(spinnerSelectedIndex);
		}
        actionBarMenu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.back) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Renders each verse row as HTML: book name in red, chapter:verse in blue, then the verse
	 * content.
	 */
	public static class VerseAdapter extends ArrayAdapter<VerseInfo> {
		
		public VerseAdapter(Context activity) {
			super(activity, 0);
		}
		
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a new row layout is inflated only when none is passed
			// in.
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row, null);
			TextView txtView = (TextView) convertView
					.findViewById(R.id.row_title);
			VerseInfo data = getItem(position);
			//display verse
            String verse = Integer.toString(data.verseId);
			// A verse label from the query replaces the numeric verse id when present.
			if (data.verseLabel != null)
				verse = data.verseLabel;

			String bookName = "";
			String[] bookNameArr = AudioLink.getBookNameArray(data.bibleCode);
			// bookId is 1-based, so book 1 reads index 0; with no name array the book name stays
			// empty.
			if (bookNameArr != null)
				bookName = bookNameArr[data.bookId - 1];
			String s = "<font color='red'>" + bookName + "</font>"
					+ "<br />" + "<font color='blue'>" + data.chapterId + ":"
					+ verse + "</font>" + " " + data.content;
			txtView.setText(Html.fromHtml(s));
			txtView.setGravity(Gravity.START);
			convertView.setBackgroundColor(Color.TRANSPARENT);
			return convertView;
		}
	}
}
