/*
 * Verse notes, with no screen of its own: static helpers that open the note database (which also
 * holds BookmarksActivity's bookmark table), read one chapter's notes and show the edit dialog.
 * Saving a note replaces the one stored for that verse and sends the local "note" broadcast.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotesActivity {

	/**
	 * The caller closes the returned database.
	 */
	public static SQLiteDatabase getNoteDatabase(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("note.db", Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists bookmark(id integer primary key autoincrement, book_id integer, " +
				"chapter_id integer, verse_id integer, bible_code text, book_name text, content text)");
		// One note per verse of a bible: saving again replaces it.
		db.execSQL("create table if not exists note(id integer primary key autoincrement, book_id integer, " +
				"chapter_id integer, verse_id integer, bible_code text, content text, " +
				"unique(book_id, chapter_id, verse_id, bible_code))");
		return db;
	}

	public static List<NoteInfo> getNoteList(Context context, int bookId, int chapterId, List<String> bibleCodes) {
		String placeholders = TextUtils.join(",", Collections.nCopies(bibleCodes.size(), "?"));
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(bookId));
		args.add(String.valueOf(chapterId));
		args.addAll(bibleCodes);
		SQLiteDatabase db = getNoteDatabase(context);
		Cursor cursor = db.rawQuery("select verse_id,bible_code,content from note where book_id = ? and chapter_id = ? " +
				"and bible_code in (" + placeholders + ")", args.toArray(new String[0]));
		List<NoteInfo> noteList = new ArrayList<>();
		while (cursor.moveToNext()) {
			NoteInfo info = new NoteInfo();
			info.verseId = cursor.getInt(0);
			info.bibleCode = cursor.getString(1);
			info.content = cursor.getString(2);
			noteList.add(info);
		}
		cursor.close();
		db.close();
		return noteList;
	}

	/**
	 * Called from the page's JavaScript thread, so the dialog is built on the UI thread.
	 */
	public static void showEditNoteDialog(final Activity activity, final int bookId, final int chapterId, final int verseId,
	                                      final String bibleCode, final String bookName, final String content) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText editText = new EditText(activity);
				editText.setText(content);
				new AlertDialog.Builder(activity)
						.setTitle(bookName + " " + chapterId + ":" + verseId)
						.setView(editText)
						.setPositiveButton("Save", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String text = editText.getText().toString();
								SQLiteDatabase db = getNoteDatabase(activity);
								db.execSQL("insert or replace into note(book_id,chapter_id,verse_id,bible_code,content) values(?,?,?,?,?)",
										new Object[]{bookId, chapterId, verseId, bibleCode, text});
								db.close();
								Intent intent = new Intent("note");
								intent.putExtra("content", text);
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}
						})
						.setNegativeButton("Cancel", null)
						.show();
			}
		});
	}

	public static class NoteInfo {
		int verseId;
		String bibleCode;
		String content;
	}
}
