package com.jalbeza.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Not a test itself (Surefire's patterns skip it): BaseActivityTest runs it in a JVM of its own, because
 * BaseActivity's crash handler ends the process with System.exit. It starts the main screen, sets a second
 * bible, lets a worker thread die of an uncaught exception, and at exit prints the draft the handler started.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashingApp {

	@Test
	public void crash() throws Exception {
		MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
		main.getSharedPreferences("BIBLE", 0).edit().putString("second_bible_code", "KJV").commit();
		Application app = RuntimeEnvironment.getApplication();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Intent draft = shadowOf(app).getNextStartedActivity();
			System.out.println("DRAFT[" + draft.getAction() + "|" + draft.getData() + "|" + draft.getStringExtra(Intent.EXTRA_SUBJECT)
					+ "|" + draft.getStringExtra(Intent.EXTRA_TEXT) + "|killed=" + ShadowProcess.wasKilled(Process.myPid()) + "]DRAFT");
		}));
		Thread worker = new Thread(() -> {
			throw new RuntimeException("outer failure", new IllegalStateException("inner cause"));
		});
		worker.start();
		worker.join();
		System.out.println("STILL RUNNING");
	}
}
