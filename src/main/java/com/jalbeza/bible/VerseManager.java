/*
 * Builds the HTML page for one Bible chapter in a WebView, from one or two translations (plus an
 * optional third), and keeps the chapter's shared state: verseList, whose indexes are the row
 * numbers passed to the page's JavaScript, and per-translation audio timing lists. selectChapter
 * is the entry point. It resets that state, persists the book and chapter, renders the verses and
 * comments, then refreshes the toolbar and the audio panels, in that order. Navigation,
 * text-to-speech reading, audio-progress highlighting and the page's bookmark, note, share and
 * play callbacks all read verseList, selectedIndex and the last-highlighted verse ids. The
 * callbacks reach this object through the "jsInterface" bridge.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerseManager {
	public int bookId;
	public int chapterId;
	/**
	 * Highest positive verse id seen while building the current chapter. It is reset to 0 by
	 * selectChapter and handed to the audio settings view afterwards.
	 */
	int maxVerseId;
	/**
	 * One entry per rendered verse paragraph, in page order. In bilingual mode the translations
	 * interleave, so an index here is the row number the page scrolls to.
	 */
	List<VerseInfo> verseList = new ArrayList<>();
	/**
	 * Timing entries for the first translation's audio, one per verse, in seconds. They are only
	 * filled when a timing map exists for the chapter.
	 */
	List<TimingInfo> audioTimeList = new ArrayList<>();
	List<TimingInfo> audioTimeSecondList = new ArrayList<>();
	List<TimingInfo> audioTimeThirdList = new ArrayList<>();
	/**
	 * Position in verseList of the verse last read out for speech. The value -1 makes the next
	 * search start from the top.
	 */
	int selectedIndex = -1;
	private Activity mainActivity;
	String firstBookName, secondBookName;
	public String firstBibleCode;
	public String secondBibleCode;
	/**
	 * A scroll request for a page that is still loading. onPageFinished applies it once and then
	 * clears needScrollVerseId.
	 */
	public String needScrollBibleCode;
	/**
	 * Last verse id highlighted from audio progress, kept per translation. A value of -1 after a
	 * chapter change lets the first match scroll.
	 */
	int lastAudioVerseId;
	int lastAudioSecondVerseId;

	/**
	 * verseList index of the note being edited. It is set by clickEdit and read by afterSaveNote.
	 */
	int lastNoteIndex;
	public int needScrollVerseId;

	public VerseManager(final Activity activity) {
		super();
		this.mainActivity = activity;

		// The floating button hides itself and reveals the audio panel layout.
		final ImageButton fab = (ImageButton) activity.findViewById(R.id.fab_audio_view);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fab.setVisibility(View.GONE);
				activity.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);
			}
		});

		final WebView webView = (WebView) mainActivity.findViewById(R.id.verse_web_view);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes this object to page scripts as "jsInterface". Only the methods marked
		// @JavascriptInterface are callable from the page.
		webView.addJavascriptInterface(this, "jsInterface");
		// Both URL-loading overloads return true, so link taps inside the page never navigate the
		// WebView away from the rendered chapter.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A pending scroll can only be run once the loaded page can execute scrollToRow.
				// The id is cleared before scrolling so the request fires once per load.
				if (needScrollVerseId > 0) {
					int id = needScrollVerseId;
					needScrollVerseId = 0;
					scrollToVerse(needScrollBibleCode, id);
				}
			}
		});
		// The default tiled background; updateUISetting replaces it from the saved preference.
		Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.background1);
		BitmapDrawable drawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		webView.setBackground(drawable);

		// Restores the last viewed book and chapter, defaulting to book 1, chapter 1.
		// selectChapter then builds the page.
		SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		bookId = sp.getInt("book", 1);
		chapterId = sp.getInt("chapter", 1);

		selectChapter(bookId, chapterId);

	}

	/**
	 * Returns the next verse of the given translation as lowercase plain text for speech, or null
	 * when nothing is left to read. It advances selectedIndex past the returned row. For example,
	 * with verseList [A1,B1,A2] and selectedIndex 0, a call for A returns A2's text and sets
	 * selectedIndex to 2.
	 */
	public String getCurrentSpeakVerse(Context context, String bibleCode) {
		boolean found = false;
		for (int i = selectedIndex + 1; i < verseList.size(); i++) {
			VerseInfo verseInfo = verseList.get(i);
			if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
				selectedIndex = i;
				found = true;
				break;
			}
		}
		// End of chapter. With repeat on, the same verseList is searched again from the top.
		// Otherwise goNext loads the next chapter, which rebuilds verseList and resets
		// selectedIndex. At the last chapter of the last book it returns null.
		if (!found) {
			selectedIndex = -1;
			boolean reloadBook = false;
			SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
			boolean autoRepeat = sp.getBoolean("audio_repeat", false);
			if (autoRepeat) {
				reloadBook = true;
			} else {
				boolean hasNext = goNext();
				if (hasNext) reloadBook = true;
			}
			if (reloadBook) {
				for (int i = selectedIndex + 1; i < verseList.size(); i++) {
					VerseInfo verseInfo = verseList.get(i);
					if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
						selectedIndex = i;
						found = true;
						break;
					}
				}
			}
		}

		if (found) {
			VerseInfo verseInfo = verseList.get(selectedIndex);
			scrollToVerse(bibleCode, verseInfo.verseId);

			// read out content
			String verse;
			// A verse with id 0 is read with the book name of its translation in front.
			if (verseInfo.verseId == 0) {
				String bookName;
				if (bibleCode.equalsIgnoreCase(firstBibleCode)) bookName = firstBookName;
				else bookName = secondBookName;
				verse = bookName + ". " + verseInfo.content;
			} else {
				verse = verseInfo.content;
			}
			// Colons become spaces before the bracket and tag removal. For example, "He said:
			// <i>Go</i> [1]" becomes "he said  go  ".
			verse = verse.replaceAll("'", "");
			verse = verse.replaceAll(":", " ");

			//remove [xxx]
			String regex = "\\[[^\\]]+\\]";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(verse);
			verse = m.replaceAll(" ");

			//remove <i>xxx</i>
			regex = "<[^>]+>";
			p = Pattern.compile(regex);
			m = p.matcher(verse);
			verse = m.replaceAll("");

			verse = verse.toLowerCase();

			return verse;
		} else {
			return null;
		}
	}

	/**
	 * Steps back one chapter. From chapter 1 of a later book it jumps to the last chapter of the
	 * previous book: at book 2, chapter 1 it loads book 1 at chapterCounts[0]. It returns false,
	 * with a toast, only at book 1, chapter 1.
	 */
	public boolean goPrevious() {
		if (chapterId > 1) {
			chapterId--;
			selectChapter(bookId, chapterId);
		} else if (bookId == 1) {
			Toast.makeText(mainActivity, "No Previous Chapter!", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			bookId--;
			int[] chapterCounts = AudioUtil.getChapterCountArray(mainActivity);
			// bookId has already been decremented, so bookId - 1 is the zero-based index of the
			// new book.
			chapterId = chapterCounts[bookId - 1];
			selectChapter(bookId, chapterId);
		}
		return true;
	}

	/**
	 * Steps forward one chapter, or to chapter 1 of the next book after a book's last chapter. It
	 * returns false, with a toast, only at the last chapter of the last book.
	 */
	public boolean goNext() {
		int currentMaxChapterCount = AudioUtil.getChapterCountArray(mainActivity)[bookId - 1];
		int maxBookId = AudioUtil.getChapterCountArray(mainActivity).length;
		boolean result = true;
		if (chapterId < currentMaxChapterCount) {
			chapterId++;
			selectChapter(bookId, chapterId);
		} else {
			if (bookId < maxBookId) {
				bookId++;
				chapterId = 1;
				selectChapter(bookId, chapterId);
			} else {
				Toast.makeText(mainActivity, "No Next Chapter!", Toast.LENGTH_SHORT).show();
				result = false;
			}
		}
		return result;
	}

	/**
	 * In bilingual mode it returns the 1-based position in verseList of the matching verse, or 0
	 * when none matches. With [A1,B1,A2,B2], ("B",2) gives 4. With a single translation the verse
	 * number is returned unchanged as the row.
	 */
	public int getIndexByVerse(String bibleCode, int verse) {
		if (secondBibleCode != null) {
			for (int i = 0; i < verseList.size(); i++) {
				VerseInfo verseInfo = verseList.get(i);
				if (bibleCode.equals(verseInfo.bibleCode) && verse == verseInfo.verseId) {
					return i + 1;
				}
			}
			return 0;
		}
		return verse;
	}

	public void reloadVerse() {
		selectChapter(bookId, chapterId);
	}


	/**
	 * Maps playback progress in milliseconds to the verse being spoken and scrolls to it only when
	 * that verse changes. Timings are in seconds: progress 15300 falls in a verse timed 12.5–18.0
	 * because 12500 ≤ 15300 < 18000.
	 */
	public void processAudioProgress(int progress, String bibleCode) {
		List<TimingInfo> timingList;
		int lastVerseId;
		if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
			timingList = audioTimeList;
			lastVerseId = lastAudioVerseId;
		} else {
			timingList = audioTimeSecondList;
			lastVerseId = lastAudioSecondVerseId;
		}

		if (timingList.size() == 0) return;

		int verseId = -1;
		for (int i = 0; i < timingList.size(); i++) {
			TimingInfo ti = timingList.get(i);
			float start = ti.start;
			float end = ti.end;
			// An end before its start is widened by 999 s; the 0,0 filler of an untimed verse
			// matches nothing. For example, start 12.5 and end 0 matches 12500–1011500 ms.
			if (end < start) {
				end = start + 999f;
			}
			if (progress >= start * 1000 && progress < end * 1000) {
				verseId = ti.verseId;
				break;
			}
		}
		// No timing window contains the current progress, so the current highlight stays.
		if (verseId < 0) return;
		if (verseId != lastVerseId) {
			// row stays -1 when the verse is not on the page. A match is 1-based, so the range
			// check accepts only found rows before converting back to a 0-based index.
			int row = -1;
			for (int i = 0; i < verseList.size(); i++) {
				VerseInfo verseInfo = verseList.get(i);
				if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) &&
						verseInfo.verseId == verseId) {
					row = i + 1;
					break;
				}
			}
			if (row >= 0 && row <= verseList.size()) {
				row--;
				scrollToRow(row);

				// The last verse is recorded only after a successful scroll, so a missed lookup is
				// retried on the next progress tick.
				if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
					lastAudioVerseId = verseId;
				} else {
					lastAudioSecondVerseId = verseId;
				}
			}

		}
	}

	/**
	 * Runs the page's scrollToRow function with a 0-based verseList index.
	 */
	public void scrollToRow(int row) {
		WebView webView = (WebView) (mainActivity.findViewById(R.id.verse_web_view));
		String js = "javascript:scrollToRow(" + row + ")";
		Util.executeJavascript(webView, js);
	}

	/**
	 * Falls back to row 0, the top of the page, when no verse matches.
	 */
	public void scrollToVerse(String bibleCode, int verseId) {
		int row = 0;
		for (int i = 0; i < verseList.size(); i++) {
			VerseInfo verseInfo = verseList.get(i);
			if (verseInfo.verseId == verseId && verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
				row = i;
				break;
			}
		}
		scrollToRow(row);
	}

	/**
	 * Must follow clickEdit, which set lastNoteIndex. It marks that row's note image in the page
	 * and caches the saved text so the next edit of this verse starts from it.
	 */
	public void afterSaveNote(Intent data) {
		WebView webView = (WebView) (mainActivity.findViewById(R.id.verse_web_view));
		String js = "javascript:setNoteImage(" + lastNoteIndex + ")";
		Util.executeJavascript(webView, js);
		verseList.get(lastNoteIndex).noteContent = data.getStringExtra("content");
	}

	/**
	 * Bridge methods run off the UI thread. Navigation is posted to the UI thread because
	 * selectChapter touches views. A left swipe goes to the previous chapter.
	 */
	@JavascriptInterface
	public void onSwipeLeft() {
		new Thread() {
			public void run() {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						goPrevious();
					}
				});
			}
		}.start();
	}

	/**
	 * A right swipe goes to the next chapter, posted to the UI thread for the same reason as
	 * onSwipeLeft.
	 */
	@JavascriptInterface
	public void onSwipeRight() {
		new Thread() {
			public void run() {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						goNext();
					}
				});
			}
		}.start();
	}

	/**
	 * indexStr is a verseList index sent by the page, and bookmarked is compared with "true"
	 * case-insensitively. The book name comes from the verse's own translation, so a
	 * second-translation verse is stored under that translation's name.
	 */
	@JavascriptInterface
	public void clickBookmark(String indexStr, String bookmarked) {
		int index = Integer.parseInt(indexStr);
		boolean isBookmarked = "true".equalsIgnoreCase(bookmarked);
		VerseInfo verseInfo = verseList.get(index);
		String bookName = AudioLink.getBookNameArray(verseInfo.bibleCode)[bookId - 1];
		String content = verseList.get(index).content;

		BookmarksActivity.bookmark(mainActivity, bookName, content, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, isBookmarked);
	}

	/**
	 * Opens the note dialog for one row. If the verse has no note yet, the dialog starts with a
	 * "Name chapter:verse" reference such as "Name 3:16".
	 */
	@JavascriptInterface
	public void clickEdit(String indexStr) {
		int index = Integer.parseInt(indexStr);
		lastNoteIndex = index;
		VerseInfo verseInfo = verseList.get(index);
		String bookName = AudioLink.getBookNameArray(verseInfo.bibleCode)[bookId - 1];
		String content = verseInfo.noteContent == null ? bookName + " " + chapterId + ":" + verseInfo.verseId : verseInfo.noteContent;

		NotesActivity.showEditNoteDialog(mainActivity, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, bookName, content);
	}

	/**
	 * Shares the verse with tags stripped, as "Name 3:16 \n<text>", through the system chooser.
	 */
	@JavascriptInterface
	public void clickShare(String indexStr) {
		int index = Integer.parseInt(indexStr);
		VerseInfo verseInfo = verseList.get(index);
		String bookName = AudioLink.getBookNameArray(verseInfo.bibleCode)[bookId - 1];

		String verse = verseInfo.content;
		verse = verse.replaceAll("<[^>]+>", "");
		String text = bookName + " " + chapterId + ":" + verseInfo.verseId + " \n" + verse;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		mainActivity.startActivity(Intent.createChooser(sendIntent, "Share verse:" + bookName + " " + chapterId + ":" + verseInfo.verseId));
	}

	/**
	 * Translations without an audio list are played through a local broadcast that asks for
	 * text-to-speech. Otherwise the AudioView tagged for that translation, set up in
	 * updateAudioPanel, starts playing.
	 */
	@JavascriptInterface
	public void clickPlay(String indexStr) {
		int index = Integer.parseInt(indexStr);
		VerseInfo verseInfo = verseList.get(index);

		if (AudioLink.bibleMap.get(verseInfo.bibleCode).getAudioArray() == null) {
			Intent intent = new Intent();
			intent.setAction("com.jalbeza.audio");
			intent.putExtra("status", "onClickSpeakPlay");
			intent.putExtra("bibleCode", verseInfo.bibleCode);
			LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
		} else {
			AudioPlayer ap = AudioPlayer.getInstance();
			// The player's stored book and chapter decide whether its current track belongs to
			// another chapter and must be stopped first.
			int bid = (Integer) AudioPlayer.paramMap.get("bookId");
			int cid = (Integer) AudioPlayer.paramMap.get("chapterId");
			if (bid != bookId || cid != chapterId) {
				ap.stop();
			}
			if (ap.playerStatus == AudioPlayer.STATUS_PLAYING) {
				ap.pause();
			}
			View ll = mainActivity.findViewById(R.id.audioLayout);
			AudioView audioView = (AudioView) ll.findViewWithTag("audio_view_" + verseInfo.bibleCode);
			audioView.startPlayAudio();
		}
	}

	/**
	 * Called from the page when a row is tapped. Setting selectedIndex to index - 1 makes the next
	 * getCurrentSpeakVerse search begin at this row. The last-verse id is updated so progress
	 * ticks do not scroll back to it.
	 */
	@JavascriptInterface
	public void selectRow(int index) {

		if (index < 0 || index > verseList.size() - 1) return;
		selectedIndex = index - 1;
		VerseInfo verseInfo = verseList.get(index);

		List<TimingInfo> timingList;
		if (verseInfo.bibleCode.equalsIgnoreCase(firstBibleCode)) {
			timingList = audioTimeList;
			lastAudioVerseId = verseInfo.verseId;
		} else {
			timingList = audioTimeSecondList;
			lastAudioSecondVerseId = verseInfo.verseId;
		}

		// The lookup is skipped when the verse number is larger than the count of timing entries.
		if (verseInfo.verseId > timingList.size()) return;
		if (timingList.size() > 0) {
			for (int i = 0; i < timingList.size(); i++) {
				TimingInfo timingInfo = timingList.get(i);
				if (timingInfo.verseId == verseInfo.verseId) {
					float start = timingInfo.start;
					View ll = mainActivity.findViewById(R.id.audioLayout);
					AudioView audioView = (AudioView) ll.findViewWithTag("audio_view_" + verseInfo.bibleCode);
					// Seconds become milliseconds for the player. A start of 12.5 gives 12500.
					audioView.startPlayTime = (int) (start * 1000.0);
					break;
				}
			}
		}
	}

	/**
	 * Applies the saved font size only when it lies within 10–50, with a default of 18. The
	 * background preference is zero-based: value 0 loads resource "background1", the constructor's
	 * default.
	 */
	public void updateUISetting() {
		SharedPreferences sp = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

		int size = sp.getInt("font_size", 18);
		if (size >= 10 && size <= 50) {
			WebView webView = (WebView) mainActivity.findViewById(R.id.verse_web_view);
			webView.getSettings().setDefaultFontSize(size);
		}

		int bg = sp.getInt("background", 0);
		int imageResource = mainActivity.getResources().getIdentifier("background" + (bg + 1),
				"drawable", mainActivity.getPackageName());
		NestedScrollWebView nestedScrollWebView = (NestedScrollWebView) mainActivity.findViewById(R.id.verse_web_view);
		nestedScrollWebView.toolbarScroll = sp.getBoolean("toolbar_scroll", true);
		Bitmap b = BitmapFactory.decodeResource(mainActivity.getResources(), imageResource);
		BitmapDrawable bd = new BitmapDrawable(mainActivity.getResources(), b);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		nestedScrollWebView.setBackground(bd);
	}

	/**
	 * The order matters. State is reset and the lists are cleared before the build refills them.
	 * The build sets maxVerseId, which updateDownloadButton then reads.
	 */
	public void selectChapter(int bookId, int chapterId) {
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.selectedIndex = -1;
		this.lastAudioVerseId = -1;
		this.lastAudioSecondVerseId = -1;
		maxVerseId = 0;
		WebView webView = (WebView) mainActivity.findViewById(R.id.verse_web_view);

		updateUISetting();

		verseList.clear();
		audioTimeList.clear();
		audioTimeSecondList.clear();

		byte[] buff = Util.readFileFromAssets(mainActivity, "html/template.html");
		String template = new String(buff);
		StringBuilder content = new StringBuilder();

		SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("book", bookId);
		editor.putInt("chapter", chapterId);
		// commit writes synchronously, so the chapter is saved before rendering continues.
		editor.commit();

		firstBibleCode = sp.getString("first_bible_code", null);
		secondBibleCode = sp.getString("second_bible_code", null);
		// The first translation code must be set in preferences, because its book name array is
		// indexed directly.
		firstBookName = AudioLink.getBookNameArray(firstBibleCode)[bookId - 1];
		boolean isArabic = false;
		List<String> bibleCodeList = new ArrayList<>();
		bibleCodeList.add(firstBibleCode);
		// The page is marked right-to-left when either translation is RTL.
		if(AudioLink.bibleMap.get(firstBibleCode).getIsRTL() > 0)isArabic=true;
		String title;
		if (secondBibleCode != null) {

			bibleCodeList.add(secondBibleCode);
			String[] bookNameSecondArray = AudioLink.getBookNameArray(secondBibleCode);
			if (bookNameSecondArray == null) {
				title = firstBookName;
			} else {
				secondBookName = bookNameSecondArray[bookId - 1];
				title = firstBookName + "(" + secondBookName + ")";
			}

			if(AudioLink.bibleMap.get(secondBibleCode).getIsRTL() > 0)isArabic=true;
		} else {
			title = firstBookName;
		}
		// For example, the title reads "Name(SecondName) 5" in bilingual mode, or "Name 5"
		// otherwise.
		title += " " + chapterId;
		content.append("<h3 class='title'>" + title + "</h3>");

		List<BookmarksActivity.BookmarkInfo> bookmarkList = BookmarksActivity.getBookmarkList(mainActivity, bookId, chapterId, bibleCodeList);
		List<NotesActivity.NoteInfo> notesList = NotesActivity.getNoteList(mainActivity, bookId, chapterId, bibleCodeList);
		// Used for one translation as well. secondBibleCode may be null, and then only the first
		// cursor is read.
		buildBilingualVerse(bookId, chapterId, content, firstBibleCode, secondBibleCode, bookmarkList, notesList);

		List<CommentInfo> commentList = AudioLink.getCommentList(mainActivity, firstBibleCode, bookId, chapterId);
		StringBuilder comment = new StringBuilder();
		if (commentList != null) {
			for (int i = 0; i < commentList.size(); i++) {
				CommentInfo commentInfo = commentList.get(i);
				// Each comment paragraph is keyed as "<code>_<marker>", so markers from the two
				// translations stay distinct in the page.
				comment.append("<p m='" + firstBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
			}
		}
		if (secondBibleCode != null) {
			List<CommentInfo> commentListSecond = AudioLink.getCommentList(mainActivity, secondBibleCode, bookId, chapterId);
			if (commentListSecond != null) {
				for (int i = 0; i < commentListSecond.size(); i++) {
					CommentInfo commentInfo = commentListSecond.get(i);
					comment.append("<p m='" + secondBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
				}
			}
		}

		// Fills the template placeholders. The asset base URL lets relative references in the
		// template resolve against the assets html folder.
		String html = template.replace("#content#",
				content.toString()).replace("#contentfontsize#", "1.2em")
				.replace("#comment#", comment.toString());
		if(isArabic){
			String dirStr="lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"";
			html = html.replace("#dir#", dirStr);
		}else{
			html = html.replace("#dir#", "");
		}
		webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "UTF-8", null);

		updateToolbarTitle(bookId, chapterId);
		updateDownloadButton(sp);


	}

	/**
	 * Renders one translation into content and verseList. Optional helpers in AudioUtil are looked
	 * up by name, and a null result means the helper is absent: no section titles, no custom verse
	 * label, or the default "content" column.
	 */
	void buildSingleVerse(SQLiteDatabase database, Integer book_id, Integer chapter_id, StringBuilder content, String bibleCode, List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> notesList) {
		List<Object[]> chapterTitle =
				(List<Object[]>) Util.invokeStaticMethod("getChapterTitleArray",
						AudioUtil.class, new Class[]{Context.class, SQLiteDatabase.class, Integer.class, Integer.class},
						new Object[]{mainActivity, database, book_id, chapter_id});
		SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String preAudioType = sp.getString("audio_type_" + bibleCode, null);

		Map<Integer, Float[]> audioTimeMap = AudioLink.getAudioTimeMap(mainActivity, bibleCode, preAudioType, book_id, chapter_id);


		int audioType = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);

		String tableName = AudioLink.bibleMap.get(bibleCode).getTableName(mainActivity);
		String verseLabel = (String) Util.invokeStaticMethod("getVerseLabel", AudioUtil.class, new Class[]{Context.class}, new Object[]{mainActivity});
		String verseColumn = verseLabel == null ? "" : "," + verseLabel;
		Object ret = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class, new Class[]{Context.class, String.class}, new Object[]{mainActivity, tableName});
		String contentColumn = (ret != null ? ret.toString() : "content");
		String sql = "select verse_id," + contentColumn + " content " + verseColumn +
				" from " + tableName + " where book_id= " + book_id + " and chapter_id = " + chapter_id + " order by rowid";
		Cursor cur = database.rawQuery(sql, null);
		StringBuilder sb1 = new StringBuilder();
		int currentChapterTitleIndex = 0;


		while (cur.moveToNext()) {
			int verse_id = cur.getInt(cur.getColumnIndex("verse_id"));
			//add section (chapter title)
			if (chapterTitle != null) {


				// Section titles are consumed in order, and only the next one is checked. An entry
				// whose first value is 4 inserts its heading before verse 5, so the titles must be
				// sorted by position.
				if (currentChapterTitleIndex <= chapterTitle.size() - 1) {
					Object[] ct = chapterTitle.get(currentChapterTitleIndex);

					if (((Integer) ct[0]) + 1 == verse_id) {
						sb1.append("<h4>" + ct[1] + "</h4>");
						currentChapterTitleIndex++;
					}
				}

			}

			String verseStr = cur.getString(cur.getColumnIndex("content"));

			// Rows with a verse id of 0 or below are headings. They are buffered in sb1 and
			// emitted just before the next verse paragraph.
			if (verse_id > 0) {
				String verseNo = verse_id + "";
				// A label column, when present, replaces the numeric verse id shown in the page.
				if (verseLabel != null) verseNo = cur.getString(cur.getColumnIndex(verseLabel));
				String verseNoHtml = "<span>" + verseNo + "</span>&nbsp;";

				VerseInfo verseInfo = new VerseInfo(verse_id, bibleCode);

				List<String> classList = new ArrayList<>();
				for (int j = 0; j < bookmarkList.size(); j++) {
					BookmarksActivity.BookmarkInfo bookmark = bookmarkList.get(j);
					if (bookmark.verseId == verse_id) {
						classList.add("bookmark");
						break;
					}
				}
				for (int j = 0; j < notesList.size(); j++) {
					NotesActivity.NoteInfo noteInfo = notesList.get(j);
					if (noteInfo.verseId == verse_id) {
						classList.add("underline");
						verseInfo.noteContent = noteInfo.content;
						break;
					}
				}


				// The "sync" class marks verses that can follow playback, either from real audio
				// timings or from text-to-speech mode.
				if (audioTimeMap != null || audioType == BibleConfig.AUDIO_TYPE_TTS) {
					classList.add("sync");
				}

				String className = classList.isEmpty() ? "" : " class='" + TextUtils.join(" ", classList) + "'";
				String p = sb1.toString() + "<p" + className + " bc='" + bibleCode + "'>" + verseNoHtml + verseStr + "</p>";
				sb1.setLength(0);
				content.append(p);


				verseInfo.content = verseStr;
				verseList.add(verseInfo);

				if (verse_id > maxVerseId) maxVerseId = verse_id;

				if (audioTimeMap != null) {
					Float[] audioTime = audioTimeMap.get(verse_id);
					float start, end;
					// A verse missing from the timing map gets 0,0. It keeps its place in the list
					// but matches no progress.
					if (audioTime == null) {
						start = 0f;
						end = 0f;
					} else {
						start = audioTime[0];
						end = audioTime[1];
					}
					TimingInfo timingInfo = new TimingInfo(verse_id, start, end);
					audioTimeList.add(timingInfo);
				}
			} else {
				sb1.append("<h4>" + verseStr + "</h4>");
			}
		}
		cur.close();
	}

	/**
	 * Interleaves the translations row by row. Each pass of the outer loop emits at most one verse
	 * from each cursor, along with any headings before it, giving A1 B1 A2 B2. Passes stop once no
	 * cursor yields a verse, and a longer translation keeps adding one verse per pass.
	 */
	void buildBilingualVerse(Integer book_id, Integer chapter_id, StringBuilder content, String bibleCode, String secondBibleCode, List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> notesList) {
		SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

		boolean loading = true;

		Map<Integer, Float[]> audioTimeMap = null;

		Cursor cur1 = null;
		SQLiteDatabase database1 = null;
		if (bibleCode != null) {

			String preAudioType = sp.getString("audio_type_" + bibleCode, null);
			BookItem bookItem1 = AudioLink.bibleMap.get(bibleCode);
			audioTimeMap = AudioLink.getAudioTimeMap(mainActivity, bibleCode, preAudioType, book_id, chapter_id);


			String tableName1 = bookItem1.getTableName(mainActivity);
			String orderBy1 = bookItem1.getOrderBy();
			// An empty or missing order setting falls back to rowid, so verses come out in stored
			// order.
			orderBy1 = (orderBy1 == null || orderBy1.equalsIgnoreCase("")) ? "rowid" : orderBy1;


			Object ret = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class, new Class[]{Context.class, String.class}, new Object[]{mainActivity, tableName1});
			String contentColumn1 = (ret != null ? ret.toString() : "content");
			String c1 = bookItem1.getColumn();
			// A column named by the translation entry overrides the detected content column.
			if (c1 != null && c1.length() > 0) contentColumn1 = c1;
			database1 = AudioLink.getDatabase(mainActivity, bibleCode);
			String sqlFirst = "select verse_id," + contentColumn1 + " from " + tableName1 + " where book_id= " + book_id + " and chapter_id = " + chapter_id + " order by " + orderBy1;
			cur1 = database1.rawQuery(sqlFirst, null);
		}

		Map<Integer, Float[]> audioTimeSecondMap = null;
		Cursor cur2 = null;
		SQLiteDatabase database2 = null;
		if (secondBibleCode != null) {
			BookItem bookItem2 = AudioLink.bibleMap.get(secondBibleCode);
			String contentColumn2 = bookItem2.getColumn();
			contentColumn2 = (contentColumn2 == null || contentColumn2.length() == 0) ? "content" : contentColumn2;
			String orderBy2 = bookItem2.getOrderBy();
			orderBy2 = (orderBy2 == null || orderBy2.equalsIgnoreCase("")) ? "rowid" : orderBy2;
			String tableName2 = bookItem2.getTableName(mainActivity);
			String preAudioType2 = sp.getString("audio_type_" + secondBibleCode, null);

			audioTimeSecondMap = AudioLink.getAudioTimeMap(mainActivity, secondBibleCode, preAudioType2, book_id, chapter_id);
			String sqlSecond = "select verse_id," + contentColumn2 + " from " + tableName2 + " where book_id= " + book_id + " and chapter_id = " + chapter_id + " order by " + orderBy2;


			database2 = AudioLink.getDatabase(mainActivity, secondBibleCode);
			cur2 = database2.rawQuery(sqlSecond, null);
		}

		String thirdBibleCode = sp.getString("third_bible_code", null);
		Cursor cur3 = null;

		if (thirdBibleCode != null) {
			BookItem bookItem3 = AudioLink.bibleMap.get(thirdBibleCode);
			String tableName3 = bookItem3.getTableName(mainActivity);
			// Third-translation verses are ordered by verse_id, and the query runs on database2.
			String sqlThird = "select verse_id,content from " + tableName3 + " where book_id= " + book_id + " and chapter_id = " + chapter_id + " order by verse_id";
			cur3 = database2.rawQuery(sqlThird, null);
		}

		while (loading) {
			loading = false;
			// A fresh builder on each pass matters because buildVerse does not clear it after
			// appending. A reused builder would emit the previous verse again.
			StringBuilder sb1 = new StringBuilder();
			boolean ret;
			while (cur1 != null) {
				if (!cur1.moveToNext()) break;
				boolean usesTts = AudioLink.bibleMap.get(bibleCode).getAudioArray() == null;
				ret = buildVerse(cur1, chapter_id, "First", audioTimeMap, audioTimeList, bibleCode, bookmarkList, notesList, content, sb1, usesTts);
				if (ret) {
					loading = true;
					break;
				}

			}
			StringBuilder sb2 = new StringBuilder();
			while (cur2 != null) {
				if (!cur2.moveToNext()) break;
				boolean usesTts = AudioLink.bibleMap.get(secondBibleCode).getAudioArray() == null;
				ret = buildVerse(cur2, chapter_id, "Second", audioTimeSecondMap, audioTimeSecondList, secondBibleCode, bookmarkList, notesList, content, sb2, usesTts);
				if (ret) {
					loading = true;
					break;
				}

			}
			if (cur3 != null) {
				StringBuilder sb3 = new StringBuilder();
				while (cur3.moveToNext()) {
					ret = buildVerse(cur3, chapter_id, "Third", null, audioTimeThirdList, thirdBibleCode, bookmarkList, notesList, content, sb3, true);
					if (ret) {
						loading = true;
						break;
					}

				}
			}
		}
		// Cursors are closed before their databases.
		if (cur1 != null) cur1.close();
		if (cur2 != null) cur2.close();
		if (cur3 != null) cur3.close();
		if (database1 != null) database1.close();
		if (database2 != null) database2.close();
	}

	/**
	 * Appends one row. It returns true when a verse paragraph was written (verse id above 0). It
	 * returns false for a heading row, which stays buffered in sb1 until the next verse. Columns
	 * are read by position: verse id first, text second.
	 */
	boolean buildVerse(Cursor cursor,
	                   int chapter_id,
	                   String translationOrdinal,
	                   Map<Integer, Float[]> audioTimeMap,
	                   List<TimingInfo> audioTimeList,
	                   String bibleCode,
	                   List<BookmarksActivity.BookmarkInfo> bookmarkList,
	                   List<NotesActivity.NoteInfo> notesList,
	                   StringBuilder content,
	                   StringBuilder sb1, boolean usesTts) {
		boolean loading = false;
		int verse_id = cursor.getInt(0);
		String verseStr = cursor.getString(1);
		// An optional per-translation text conversion; a null result keeps the raw text.
		Object converted = Util.invokeStaticMethod("convertVerse", AudioUtil.class, new Class[]{Context.class, String.class, String.class}, new Object[]{mainActivity, bibleCode, verseStr});
		if (converted != null) verseStr = (String) converted;
		if (verse_id > 0) {
			if (verse_id > maxVerseId) maxVerseId = verse_id;

			if (audioTimeMap != null) {

				Float[] audioTime = audioTimeMap.get(verse_id);
				float start, end;
				if (audioTime == null) {
					start = 0f;
					end = 0f;
				} else {
					start = audioTime[0];
					end = audioTime[1];
				}
				TimingInfo timingInfo = new TimingInfo(verse_id, start, end);
				audioTimeList.add(timingInfo);
			}
			VerseInfo verseInfo = new VerseInfo(verse_id, bibleCode);

			List<String> classList = new ArrayList<>();
			for (int j = 0; j < bookmarkList.size(); j++) {
				BookmarksActivity.BookmarkInfo bookmark = bookmarkList.get(j);
				// Bookmarks and notes match on both the verse and the translation, so each
				// language's paragraph is marked separately.
				if (bookmark.verseId == verse_id && bookmark.bibleCode.equals(bibleCode)) {
					classList.add("bookmark");
					break;
				}
			}
			for (int j = 0; j < notesList.size(); j++) {
				NotesActivity.NoteInfo noteInfo = notesList.get(j);

				if (noteInfo.verseId == verse_id && noteInfo.bibleCode.equals(bibleCode)) {
					classList.add("underline");
					verseInfo.noteContent = noteInfo.content;
					break;
				}
			}

			if (audioTimeMap != null || usesTts) {
				classList.add("sync");
			}

			// Non-first translations get their ordinal as an extra class, such as "bookmark sync
			// second".
			if (!translationOrdinal.equalsIgnoreCase("first")) {
				classList.add(translationOrdinal.toLowerCase()); //second/third
			}

			String className = classList.isEmpty() ? "" : " class='" + TextUtils.join(" ", classList) + "'";
			sb1.append("<p" + className + " bc='" + bibleCode + "'>" + "<span>" + verse_id + "</span>&nbsp;");
			sb1.append(verseStr);
			sb1.append("</p>");

			content.append(sb1.toString());


			verseInfo.content = verseStr;
			verseList.add(verseInfo);

			loading = true;
		} else {
			sb1.append("<h4>" + verseStr + "</h4>");
		}
		return loading;
	}

	/**
	 * Prefers abbreviated book names for the title and falls back to full names. The subtitle
	 * shows the second translation's full name, or nothing.
	 */
	void updateToolbarTitle(Integer book_id, Integer chapter_id) {
		Toolbar toolbar = (Toolbar) mainActivity.findViewById(R.id.toolBar);
		String[] bookNameArray = AudioLink.getBookNameAbbrArray(firstBibleCode);
		if (bookNameArray == null)
			bookNameArray = AudioLink.getBookNameArray(firstBibleCode);
		String bookTitle = bookNameArray[book_id - 1];

		toolbar.setTitle(bookTitle + " " + chapter_id);
		if (secondBibleCode == null) {
			toolbar.setSubtitle(null);
		} else {
			bookNameArray = AudioLink.getBookNameArray(secondBibleCode);
			toolbar.setSubtitle(bookNameArray == null ? null : bookNameArray[book_id - 1]);
		}
	}

	/**
	 * Inserts the new view at index. When index is beyond the child count, the view is appended
	 * instead, since addView rejects such an index.
	 */
	AudioView buildAudioView(String bibleCode, int audioType, int index) {
		AudioView audioView = new AudioView(mainActivity, null);

		audioView.buildView(audioType);

		ViewGroup audioLayout = (ViewGroup) mainActivity.findViewById(R.id.audioLayout);
		if (index > audioLayout.getChildCount()) {
			audioLayout.addView(audioView);
		} else {
			audioLayout.addView(audioView, index);
		}
		return audioView;
	}

	/**
	 * Points the view at this chapter's file and resets the start offset to 0. A file at the old
	 * per-translation location is moved to the new path first. The download button then shows
	 * success if the file exists, and spins if a download for the same translation is running.
	 */
	void updateRealAudioView(AudioView audioView, String downloadUrl, String fileName, String label, String bibleCode) {
		String filePath = AudioLink.getLocalFilePath(mainActivity);
		audioView.bibleCode = bibleCode;
		audioView.bookId = bookId;
		audioView.chapterId = chapterId;
		audioView.filePath = filePath;
		audioView.downloadUrl = downloadUrl;
		audioView.fileName = fileName;
		audioView.startPlayTime = 0;

		TextView textView = (TextView) audioView.findViewById(R.id.music_label);
		if (label != null) textView.setText(label);

		File audioFile = new File(filePath, audioView.fileName);
		try {
			File oldAudioFile = new File(AudioLink.getLocalFilePathOld(mainActivity, bibleCode));
			if (oldAudioFile.exists()) {
				oldAudioFile.renameTo(audioFile);
			}
		} catch (Exception e) {
			Log.e("jalbeza", "move file:" + fileName + " error");
		}


		DownloadButton downloadButton = (DownloadButton) audioView.findViewById(R.id.audioDownload);
		if (audioFile.exists()) {
			downloadButton.setDownloadSuccess();
		} else {
			downloadButton.reset();
		}

		if (DownloadTask.isDownloading) {
			String downloadBibleCode = (String) DownloadTask.paramMap.get("bibleCode");
			if (audioView.bibleCode.equalsIgnoreCase(downloadBibleCode)) downloadButton.startSpin();
		}
	}

	/**
	 * Chooses text-to-speech when getAudioUrl returns null, and real audio otherwise.
	 */
	void updateAudioPanel(Activity activity, int book_id, int chapter_id, String bibleCode, int index) {
		String downloadUrl = null, fileName = null, label = null;
		int audioType = BibleConfig.AUDIO_TYPE_REAL;

		Object[] audioUrlInfo = getAudioUrl(activity, book_id, chapter_id, bibleCode);
		if (audioUrlInfo == null) {
			audioType = BibleConfig.AUDIO_TYPE_TTS;
		} else {
			downloadUrl = (String) audioUrlInfo[0];
			fileName = (String) audioUrlInfo[1];
			label = (String) audioUrlInfo[2];
		}
		ViewGroup audioLayout = (ViewGroup) activity.findViewById(R.id.audioLayout);

		AudioView audioView = null;
		// An existing child is reused only when another child follows it and its audio type still
		// matches. Otherwise it is removed and rebuilt at the same slot.
		if (audioLayout.getChildCount() > index + 1) {
			View view = audioLayout.getChildAt(index);
			if (view instanceof AudioView) {
				audioView = (AudioView) view;
				int orgAudioType = audioView.getAudioType();
				if (orgAudioType != audioType) {
					audioLayout.removeView(view);
					audioView = null;
				}
			}
		}
		if (audioView == null) {
			audioView = buildAudioView(bibleCode, audioType, index);
		}
		// The "audio_view_<code>" tag is how clickPlay and selectRow find this view.
		audioView.setTag("audio_view_" + bibleCode);
		audioView.bibleCode = bibleCode;

		if (audioType == BibleConfig.AUDIO_TYPE_REAL) {
			updateRealAudioView(audioView, downloadUrl, fileName, label, bibleCode);
		} else {
			String bibleName = AudioLink.bibleMap.get(bibleCode).getName();
			TextView textView = (TextView) audioView.findViewById(R.id.music_label);
			textView.setText(bibleName);
		}

	}


	/**
	 * Slots 0, 1 and 2 hold the first, second and third translations' audio views. Extra audio
	 * views are removed when fewer translations are active. A single settings view is created
	 * once, tagged, appended last, and given the chapter's maxVerseId.
	 */
	public void updateDownloadButton(SharedPreferences sp) {
		updateAudioPanel(mainActivity, bookId, chapterId, firstBibleCode, 0);

		ViewGroup audioLayout = (ViewGroup) mainActivity.findViewById(R.id.audioLayout);
		if (secondBibleCode != null) {
			updateAudioPanel(mainActivity, bookId, chapterId, secondBibleCode, 1);
			String thirdBibleCode = sp.getString("third_bible_code", null);

			if (thirdBibleCode == null) {
				//clear audio view
				if (audioLayout.getChildCount() > 2) {
					View view = audioLayout.getChildAt(2);
					if (view.getTag().toString().startsWith("audio_view_")) audioLayout.removeView(view);
				}
			} else {
				updateAudioPanel(mainActivity, bookId, chapterId, thirdBibleCode, 2);
			}
		} else {
			//clear audio view
			for (int i = 1; i < audioLayout.getChildCount(); i++) {
				View view = audioLayout.getChildAt(i);
				if (view.getTag().toString().startsWith("audio_view_")) {
					audioLayout.removeView(view);
					i--;
				}
			}
		}

		AudioSettingView audioSettingView = (AudioSettingView) audioLayout.findViewWithTag("AudioSettingView");
		if (audioSettingView == null) {
			audioSettingView = new AudioSettingView(mainActivity, audioLayout, null);
			audioSettingView.setTag("AudioSettingView");
			audioLayout.addView(audioSettingView);
		}
		audioSettingView.maxVerseId = maxVerseId;
	}

	/**
	 * Returns {downloadUrl, fileName, label}, or null when the translation must use TTS or an
	 * exception stops the lookup.
	 */
	public static Object[] getAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
		String downloadUrl = null, fileName = null, label = null;

		SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		int audioType = sp.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);

		// A translation without an audio list, or the global text-to-speech setting, means
		// text-to-speech, reported as null.
		JSONArray array = AudioLink.bibleMap.get(bibleCode).getAudioArray();
		if (array == null) return null;
		if (audioType == BibleConfig.AUDIO_TYPE_TTS) return null;

		try {
			JSONObject file = null;
			String preAudioType = sp.getString("audio_type_" + bibleCode, null);
			// A single audio entry is used whatever the preference says. Otherwise the entry whose
			// code equals the saved preference is chosen, and the first entry is used when no
			// preference is saved. If a saved preference matches no entry, file stays null and the
			// exception is caught below.
			if (preAudioType != null) {
				if (array.length() == 1) {
					file = array.getJSONObject(0);
				} else {
					for (int j = 0; j < array.length(); j++) {
						JSONObject aud = array.getJSONObject(j);
						if (preAudioType.equalsIgnoreCase(aud.optString("code"))) {
							file = aud;
							break;
						}
					}
				}
			} else {
				file = array.getJSONObject(0);
			}
			String urlName = file.optString("url");
			// The URL builder is the static method "get<url>Audio". English translations try it on
			// AudioLink first, and AudioUtil is tried whenever that yields null.
			if (AudioLink.bibleMap.get(bibleCode).getLanguage().equalsIgnoreCase("English")) {
				downloadUrl = (String) Util.invokeStaticMethod("get" + urlName + "Audio", AudioLink.class, new Class[]{
						Context.class, Integer.class, Integer.class
				}, new Object[]{context, bookId, chapterId});
			}

			if (downloadUrl == null) {
				downloadUrl = (String) Util.invokeStaticMethod("get" + urlName + "Audio", AudioUtil.class, new Class[]{
						Context.class, Integer.class, Integer.class
				}, new Object[]{context, bookId, chapterId});
			}
			// For example, book 43, chapter 3 with code "abc" gives "bible_43_3_abc.mp3".
			fileName = "bible_" + bookId +
					"_" + chapterId +
					"_" + file.optString("code") +
					".mp3";
			label = file.optString("name");
			return new Object[]{downloadUrl, fileName, label};
		} catch (Throwable t) {
			Log.e("jalbeza", "getAudioUrl:" + bibleCode + " error", t);
		}
		return null;
	}

	/**
	 * Like goPrevious, but it uses the fixed Protestant chapter counts and changes no state. It
	 * returns null at book 1, chapter 1, and (2,1) gives (1, counts[0]).
	 */
	public static int[] getPreviousBookChapterId(int bookId, int chapterId) {
		int previousBookId = 0;
		int previousChapterId = 0;
		if (chapterId > 1) {
			previousBookId = bookId;
			previousChapterId = chapterId - 1;
		} else if (bookId > 1) {
			previousBookId = bookId - 1;
			previousChapterId = Util.PROTESTANT_CHAPTER_COUNT_ARRAY[previousBookId - 1];
		}
		if (previousBookId > 0)
			return new int[]{previousBookId, previousChapterId};
		else return null;
	}

	/**
	 * Returns the following book and chapter from the fixed Protestant chapter counts. It returns
	 * null at the last chapter of the last book.
	 */
	public static int[] getNextBookChapterId(int bookId, int chapterId) {
		int nextBookId = 0;
		int nextChapterId = 0;
		int currentMaxChapterCount = Util.PROTESTANT_CHAPTER_COUNT_ARRAY[bookId - 1];
		int maxBookId = Util.PROTESTANT_CHAPTER_COUNT_ARRAY.length;
		if (chapterId < currentMaxChapterCount) {
			nextBookId = bookId;
			nextChapterId = chapterId + 1;
		} else {
			if (bookId < maxBookId) {
				nextBookId = bookId + 1;
				nextChapterId = 1;
			}
		}
		if (nextBookId > 0)
			return new int[]{nextBookId, nextChapterId};
		else return null;
	}

	/**
	 * Returns {bookId, chapterId, downloadUrl, fileName, label} for the chapter after the given
	 * one. It returns null when there is no next chapter.
	 */
	public static Object[] getNextAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
		int[] nextIds = VerseManager.getNextBookChapterId(bookId, chapterId);
		if (nextIds == null) return null;
		int bid = nextIds[0];
		int cid = nextIds[1];
		Object[] audioUrlInfo = VerseManager.getAudioUrl(context, bid, cid, bibleCode);
		return new Object[]{bid, cid, audioUrlInfo[0], audioUrlInfo[1], audioUrlInfo[2]};
	}
}
