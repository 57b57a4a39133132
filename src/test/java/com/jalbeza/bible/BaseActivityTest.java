/*
 * Runs CrashingApp in a separate JVM and checks what BaseActivity's crash handler leaves behind:
 * the exit code, a mail draft intent, and whether the process was killed. Everything the child
 * prints goes into a temporary log, and the draft's fields are cut from that log between fixed
 * markers.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** BaseActivity's crash handler, run in a JVM of its own (CrashingApp) since it ends the process. */
public class BaseActivityTest {

	@Test
	public void uncaughtExceptionBecomesMailDraftThenTheProcessEnds() throws Exception {
		// The child uses the same java binary and classpath as this JVM and passes on the
		// Robolectric preinstrumented-jar flag, defaulting to true; stderr is merged into stdout
		// so the log holds both.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"),
				"-Drobolectric.usePreinstrumentedJars=" + System.getProperty("robolectric.usePreinstrumentedJars", "true"),
				"org.junit.runner.JUnitCore", CrashingApp.class.getName()).redirectErrorStream(true);
		File log = File.createTempFile("crashing-app", ".log");
		log.deleteOnExit();
		Process child = builder.redirectOutput(log).start();
		// After five minutes the child is forcibly destroyed and awaited, so exitValue below
		// always has a finished process to read.
		if (!child.waitFor(5, TimeUnit.MINUTES)) child.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The whole log is the assertion message, so any failure in the child shows up here.
		assertEquals(out, 0, child.exitValue());
		// CrashingApp prints this only if joining the dead worker thread returns, which means the
		// handler did not end the process.
		assertFalse(out.contains("STILL RUNNING"));
		// "DRAFT[" is six characters long, so the substring starts right after it; the fields come
		// as action, data, subject, body, killed.
		String[] draft = out.substring(out.indexOf("DRAFT[") + 6, out.indexOf("]DRAFT")).split("\\|");
		assertEquals("android.intent.action.SENDTO", draft[0]);
		assertEquals("mailto:crash-report@app.example", draft[1]);
		assertEquals("com.jalbeza.bible Crash Report", draft[2]);
		String body = draft[3];
		// The body lists both bible codes: the default first bible and the second bible that
		// CrashingApp sets.
		assertTrue(body, body.contains("first:NLT2004,second:KJV"));
		assertTrue(body.contains("java.lang.RuntimeException: outer failure"));
		assertTrue(body.contains("Caused by: java.lang.IllegalStateException: inner cause"));
		assertTrue(body.contains("\njava.lang.IllegalStateException: inner cause"));
		assertTrue(body.contains("\nSDK_INT=35\nANDROID_VERSION="));
		assertTrue(body.contains("\nAPP_VERSION_NAME=2.8"));
		// The shadow records that the handler killed its own process id.
		assertEquals("killed=true", draft[4]);
	}
}
