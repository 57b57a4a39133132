package com.jalbeza.audio;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalbeza.TestServer;
import com.jalbeza.bible.BibleVersionActivityTest;
import com.squareup.okhttp.Interceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DownloadTask's branches: resuming a partial file, files already on disk (zip/mp3 checks), errors. */
public class DownloadTaskTest extends AppTestBase {
	File dir;
	TestServer server;
	final List<String> statuses = new ArrayList<>();
	String range;
	final Interceptor rangeRecorder = chain -> {
		range = chain.request().header("Range");
		return chain.proceed(chain.request());
	};

	@Before
	public void setUp() throws Exception {
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		server = new TestServer();
		DownloadTask.needUnZip = true;
		DownloadTask.httpClient.networkInterceptors().add(rangeRecorder);
	}

	@After
	public void tearDown() {
		DownloadTask.httpClient.networkInterceptors().remove(rangeRecorder);
		DownloadTask.needUnZip = false;
		server.close();
	}

	/** Runs a database-style task for fileName and returns its statuses ("3:message" for errors). */
	List<String> run(String fileName) {
		statuses.clear();
		DownloadTask task = new DownloadTask();
		task.fileName = fileName;
		task.filePath = dir.getPath();
		task.downloadUrl = "http://www.bible-files.example/bible/db/" + fileName;
		task.downloadListener = param -> statuses.add(param[0]
				+ (param.length > 1 ? ":" + (param[1] instanceof Throwable ? ((Throwable) param[1]).getMessage() : param[1]) : ""));
		task.doInBackground();
		shadowOf(Looper.getMainLooper()).idle();
		return statuses;
	}

	@Test
	public void resumesPartialDownloadAndUnzips() throws Exception {
		byte[] zip = BibleVersionActivityTest.kjvZip();
		int half = zip.length / 2;
		Files.write(new File(dir, "kjv.zip.tmp").toPath(), Arrays.copyOf(zip, half));
		// The server answers the range request with the rest of the file (206).
		server.files.put("/bible/db/kjv.zip", zip);
		List<String> s = run("kjv.zip");
		assertEquals("bytes=" + half + "-", range);
		assertEquals("1", s.get(0));
		assertTrue(s.toString(), Integer.parseInt(s.get(1).substring(2)) >= 50);
		assertEquals("2:100", s.get(s.size() - 2));
		assertEquals("4", s.get(s.size() - 1));
		assertArrayEquals(zip, Files.readAllBytes(new File(dir, "kjv.zip").toPath()));
		assertTrue(new File(dir, "kjv.db").exists());
		assertFalse(DownloadTask.needUnZip);
	}

	/** A server that ignores the range (200, whole file) or sends no length (chunked) still gives the whole file. */
	@Test
	public void wholeFileWithoutRangeOrLength() throws Exception {
		byte[] zip = BibleVersionActivityTest.kjvZip();
		Files.write(new File(dir, "kjv.zip.tmp").toPath(), Arrays.copyOf(zip, zip.length / 2));
		server.files.put("/bible/db/kjv.zip", zip);
		server.ranges = false;
		assertEquals("4", run("kjv.zip").get(statuses.size() - 1));
		assertArrayEquals(zip, Files.readAllBytes(new File(dir, "kjv.zip").toPath()));
		server.chunked = true;
		server.files.put("/bible/db/a.mp3", "ID3 chunked".getBytes());
		assertEquals("[1, 2:0, 4]", run("a.mp3").toString());
	}

	@Test
	public void filesAlreadyOnDisk() throws Exception {
		// A zip is unzipped without asking the server (it has nothing), an mp3 is kept as it is.
		Files.write(new File(dir, "kjv.zip").toPath(), BibleVersionActivityTest.kjvZip());
		assertEquals("[4]", run("kjv.zip").toString());
		assertTrue(new File(dir, "kjv.db").exists());
		Files.write(new File(dir, "a.mp3").toPath(), "ID3 tag".getBytes());
		assertEquals("[5]", run("a.mp3").toString());
		Files.write(new File(dir, "b.mp3").toPath(), new byte[]{(byte) 0xFF, (byte) 0xFB, 0x50});
		assertEquals("[5]", run("b.mp3").toString());
		// A file that is neither is fetched again.
		Files.write(new File(dir, "c.mp3").toPath(), "<html>".getBytes());
		server.files.put("/bible/db/c.mp3", "ID3 new".getBytes());
		assertEquals("[1, 2:100, 4]", run("c.mp3").toString());
		assertEquals("ID3 new", new String(Files.readAllBytes(new File(dir, "c.mp3").toPath())));
		assertNull(range);
	}

	@Test
	public void errors() throws Exception {
		DownloadTask.downloadIndex = 3;
		assertEquals("[1, 3:audio server error:404]", run("kjv.zip").toString());
		assertEquals(0, DownloadTask.downloadIndex);
		assertFalse(new File(dir, "kjv.zip").exists());
		// A zip on disk that does not unzip is deleted, so the next try downloads it again.
		DownloadTask.needUnZip = true;
		Files.write(new File(dir, "kjv.zip").toPath(), Arrays.copyOf(BibleVersionActivityTest.kjvZip(), 100));
		assertEquals("[3:Unzip file error.]", run("kjv.zip").toString());
		assertFalse(new File(dir, "kjv.zip").exists());
	}
}
