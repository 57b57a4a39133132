/*
 * Drives BibleVersionActivity from the main screen: opening it through a menu item for the first
 * or second bible, picking a row, downloading a bible database from a local TestServer, deleting
 * the second bible, and using the config dialog. Helpers find list rows by their visible name, and
 * each result is checked through stored preferences, toasts, files on disk, or the main page's
 * HTML after the activity result comes back. The download helper starts the service that the
 * button asks for, then polls DownloadTask's static flag while idling the main looper.
 */
package com.jalbeza.bible;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.TestServer;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.util.NestedScrollWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Bible versions: choose/refuse, download a bible database, remove the second bible, config dialog. */
@Config(qualifiers = "h1000dp") // tall enough for all four rows of the list
public class BibleVersionActivityTest extends AppTestBase {
	/**
	 * This is the path TestServer serves and the path a download of the KJV row requests.
	 */
	static final String KJV_URL = "/bible/db/kjv.zip";
	MainNewActivity main;

	@Before
	public void start() {
		// Clearing the static unzip flag before each test, as well as after it, keeps one test
		// from leaking state into the next.
		reset();
		// The download helper waits on this flag, so it must start out false.
		DownloadTask.isDownloading = false;
		main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
	}

	@After
	public void reset() {
		DownloadTask.needUnZip = false;
	}

	/**
	 * These are the same preferences the app reads, so tests can both seed and check the chosen
	 * bibles here.
	 */
	SharedPreferences prefs() {
		return main.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
	}

	/** The main menu item opens the version screen for the slot it names. */
	BibleVersionActivity open(int menuId) {
		// The menu item starts the version screen for a result; that intent carries which slot is
		// being chosen.
		shadowOf(main).clickMenuItem(menuId);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(BibleVersionActivity.class, intent).setup().get();
	}

	/** The list's names in order, and the row showing the given name. */
	static View row(BibleVersionActivity activity, String name, List<String> names) {
		// Idling lets the list lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = activity.findViewById(R.id.bible_list);
		View found = null;
		// Only the rows on screen are children of the list, which is why the class is configured
		// tall enough to show all four.
		for (int i = 0; i < list.getChildCount(); i++) {
			CharSequence text = ((TextView) list.getChildAt(i).findViewById(R.id.group_name)).getText();
			if (names != null) names.add(text.toString());
			if (name.contentEquals(text)) found = list.getChildAt(i);
		}
		return found;
	}

	void select(BibleVersionActivity activity, String name) {
		// This throws if no visible row has the given name.
		row(activity, name, null).findViewById(R.id.selectBible).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Back in the main screen, as the activity result arrives. */
	String backToMain() {
		// This stands in for the activity result, with result code 0 and no data, and then the
		// rendered page is read.
		main.onActivityResult(MainNewActivity.REQUEST_BIBLE_VERSION, 0, null);
		return StartTest.page(main);
	}

	@Test
	public void chooseSecondBible() {
		BibleVersionActivity activity = open(R.id.action_second_bible);
		List<String> names = new ArrayList<>();
		View nlt2004 = row(activity, "NLT 2004", names);
		// The group is expanded, the paid version is left out; only a bible with options has "Config".
		assertEquals("[English, NLT 2004, NLT 1996, KJV]", names.toString());
		// The English group shows a count of 3, one for each version listed under it.
		assertEquals("3", ((TextView) row(activity, "English", null).findViewById(R.id.online_count)).getText().toString());
		assertEquals(View.VISIBLE, nlt2004.findViewById(R.id.setting).getVisibility());
		assertEquals(View.GONE, row(activity, "NLT 1996", null).findViewById(R.id.setting).getVisibility());
		assertEquals(View.VISIBLE, row(activity, "KJV", null).findViewById(R.id.bibleDownload).getVisibility());

		select(activity, "NLT 1996");
		assertTrue(activity.isFinishing());
		assertEquals("NLT1996", prefs().getString("second_bible_code", null));
		String html = backToMain();
		// The second bible is rendered with the class 'second' and the first with 'sync', each
		// tagged with its code.
		assertTrue(html, html.contains("<p class='second' bc='NLT1996'><span>1</span>&nbsp;In the beginning God created"));
		assertTrue(html.contains("<p class='sync' bc='NLT2004'><span>1</span>&nbsp;In the beginning, God created"));
	}

	@Test
	public void refusesSameBibleAndBibleNotDownloaded() {
		BibleVersionActivity activity = open(R.id.action_second_bible);
		select(activity, "NLT 2004");
		assertEquals("Can't select same bible version!", ShadowToast.getTextOfLatestToast());
		select(activity, "KJV");
		assertEquals("Please download the bible at first!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(prefs().getString("second_bible_code", null));

		// Once NLT 1996 is the second bible, choosing it for the first slot must be refused, and
		// the first slot keeps its default.
		prefs().edit().putString("second_bible_code", "NLT1996").commit();
		activity = open(R.id.action_bible_version);
		select(activity, "NLT 1996");
		assertEquals("Can't select same bible version!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals("NLT2004", prefs().getString("first_bible_code", null));
	}

	/** The zip the download host serves: kjv.db with the verse table of KJV. */
	public static byte[] kjvZip() throws Exception {
		// The temporary file is deleted so that openOrCreateDatabase builds a new database at that
		// path.
		File db = File.createTempFile("kjv", ".db");
		db.delete();
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		d.execSQL("create table verse_kjv(book_id, chapter_id, verse_id, content)");
		d.execSQL("insert into verse_kjv values(1, 1, 1, 'In the beginning God created the heaven and the earth.')");
		d.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The entry name is the file that unzipping should leave in the app's files directory.
			zip.putNextEntry(new ZipEntry("kjv.db"));
			zip.write(Files.readAllBytes(db.toPath()));
		}
		return bytes.toByteArray();
	}

	/** Taps KJV's download button, runs the service it starts, waits for the task; returns "status:progress ring visibility" per broadcast. */
	static List<String> download(BibleVersionActivity activity) throws Exception {
		final DownloadButton button = row(activity, "KJV", null).findViewById(R.id.bibleDownload);
		final List<String> events = new ArrayList<>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// param[0] is the download status code, such as 1 for start, 2 for progress, 3 for
				// error and 4 for success, as the assertions below show.
				Object[] param = (Object[]) intent.getSerializableExtra("param");
				// The ring's visibility is sampled when each broadcast arrives, so it shows the
				// button's state at that step.
				events.add(param[0] + ":" + (button.progressImageView.getVisibility() == View.VISIBLE));
			}
		}, new IntentFilter("com.jalbeza.database.download"));
		button.performClick();
		// Robolectric only records the started service, so the test builds and starts
		// AudioPlayService itself with that intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("downloadDatabase", intent.getAction());
		Robolectric.buildService(AudioPlayService.class, intent).create().startCommand(0, 1);
		// This polls for up to 1000 rounds of 10 ms, idling each time so callbacks posted by the
		// background download run on the main looper.
		for (int i = 0; i < 1000 && DownloadTask.isDownloading; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A last idle delivers broadcasts posted just as the flag cleared.
		shadowOf(Looper.getMainLooper()).idle();
		return events;
	}

	@Test
	public void downloadBibleThenReadIt() throws Exception {
		try (TestServer server = new TestServer()) {
			server.files.put(KJV_URL, kjvZip());
			BibleVersionActivity activity = open(R.id.action_second_bible);
			List<String> events = download(activity);
			// Start and progress show the progress ring, success the tick; then the spinner stops.
			assertEquals("[1:true, 2:true, 4:false, 6:false]", new LinkedHashSet<>(events).toString());
			assertEquals("Download success!", ShadowToast.getTextOfLatestToast());
			// The server records an https request for the zip.
			assertEquals("[https:" + KJV_URL + "]", server.requested.toString());
			assertTrue(new File(main.getFilesDir(), "kjv.db").exists());

			// Once kjv.db exists, the KJV row can be selected instead of being refused.
			select(activity, "KJV");
			assertTrue(activity.isFinishing());
			String html = backToMain();
			assertTrue(html, html.contains("bc='KJV'><span>1</span>&nbsp;In the beginning God created the heaven and the earth."));
		}
	}

	@Test
	public void downloadErrorResetsButton() throws Exception {
		// The server has no files, so the request gets a 404.
		try (TestServer server = new TestServer()) {
			BibleVersionActivity activity = open(R.id.action_second_bible);
			List<String> events = download(activity);
			// There is no progress event: the error follows the start right away, and the ring is
			// already hidden.
			assertEquals("[1:true, 3:false]", events.toString());
			assertEquals("Download Error:audio server error:404", ShadowToast.getTextOfLatestToast());
			DownloadButton button = row(activity, "KJV", null).findViewById(R.id.bibleDownload);
			assertNull(button.progressImageView.getDrawable());
			assertFalse(new File(main.getFilesDir(), "kjv.db").exists());
		}
	}

	@Test
	public void deleteSecondBible() {
		// The delete item is missing from the first-bible screen and appears only for the second
		// slot.
		assertNull(shadowOf(open(R.id.action_bible_version)).getOptionsMenu().findItem(R.id.delete_bible));
		prefs().edit().putString("second_bible_code", "NLT1996").commit();
		BibleVersionActivity activity = open(R.id.action_second_bible);
		shadowOf(activity).clickMenuItem(R.id.delete_bible);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(prefs().getString("second_bible_code", null));
		String html = backToMain();
		// The chapter title is still rendered after the second bible is removed.
		assertTrue(html, html.contains("<h3 class='title'>Genesis 1</h3>"));
		assertFalse(html.contains("NLT1996"));
	}

	@Test
	public void configDialogStoresAudioTypeAndOptions() {
		BibleVersionActivity activity = open(R.id.action_bible_version);
		row(activity, "NLT 2004", null).findViewById(R.id.setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View content = dialog.getWindow().getDecorView();
		ArrayList<View> views = new ArrayList<>();
		// findViewsWithText appends matches in call order, so index 0 is the radio button and
		// index 1 is the checkbox.
		content.findViewsWithText(views, "NLT 2004 Audio (no verse sync)", View.FIND_VIEWS_WITH_TEXT);
		content.findViewsWithText(views, "Hide toolbar while scrolling", View.FIND_VIEWS_WITH_TEXT);
		RadioButton plain = (RadioButton) views.get(0);
		CheckBox toolbarScroll = (CheckBox) views.get(1);
		assertFalse(plain.isChecked());
		assertTrue(toolbarScroll.isChecked());
		plain.performClick();
		toolbarScroll.performClick();
		assertEquals("NLT2004Plain", prefs().getString("audio_type_NLT2004", null));
		// The default passed here is true, so false can only come from a stored false.
		assertFalse(prefs().getBoolean("toolbar_scroll", true));
		backToMain();
		// Returning to the main screen applies the new toolbar setting to the verse view.
		assertFalse(((NestedScrollWebView) main.findViewById(R.id.verse_web_view)).toolbarScroll);
	}
}
