package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.jalbeza.bible.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * The app's helpers: JalbezaUtil's statics plus what reads this app's own BuildConfig.
 */
public class Util extends JalbezaUtil {

	/** Chapters of the 66 books of the Protestant canon, Genesis to Revelation. */
	public static final int[] PROTESTANT_CHAPTER_COUNT_ARRAY = {
			50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31,
			12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
			28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

	/** A field of com.jalbeza.bible.BuildConfig, or null when it does not exist. */
	public static Object getBuildConfigValue(String name) {
		try {
			return BuildConfig.class.getField(name).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean getBoolConfigValue(String name) {
		return Boolean.TRUE.equals(getBuildConfigValue(name));
	}

	/** Calls a method declared by obj's class, package-private ones too; failures are thrown. */
	public static Object invokeDeclaredMethod(Object obj, String methodName, Class<?>[] cparams, Object[] aparams) throws Exception {
		Method method = obj.getClass().getDeclaredMethod(methodName, cparams);
		method.setAccessible(true);
		return method.invoke(obj, aparams);
	}

	public static float convertDp2Px(Context context, float dp) {
		return dp * getScreenDensity(context);
	}

	/** The asset's text in the given encoding, or null when it cannot be read. */
	public static String getTextFromAssetsFile(Context context, String fileName, String encoding) {
		byte[] data = readFileFromAssets(context, fileName);
		return data == null ? null : new String(data, Charset.forName(encoding));
	}

	/** Runs a "javascript:..." url on the WebView's UI thread, so the page's JavaScript thread may call it. */
	public static void executeJavascript(final WebView webView, final String js) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the file starts with an ID3 tag or an MPEG frame sync (0xFF 0xEx/0xFx). */
	public static boolean isMp3File(String filePath, String fileName) {
		byte[] head = readHead(filePath, fileName, 3);
		return (head[0] == 'I' && head[1] == 'D' && head[2] == '3')
				|| ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);
	}

	/** True when the file starts with the zip local header "PK\3\4". */
	public static boolean isZipFile(String filePath, String fileName) {
		byte[] head = readHead(filePath, fileName, 4);
		return head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
	}

	/** The file's first bytes; missing ones (short or unreadable file) stay 0. */
	private static byte[] readHead(String filePath, String fileName, int count) {
		byte[] head = new byte[count];
		try (InputStream in = new FileInputStream(new File(filePath, fileName))) {
			in.read(head);
		} catch (IOException e) {
		}
		return head;
	}

	/** Opens the store page of the paid edition (this app's id plus ".paid"); nothing is bought. */
	public static void goPaidVersion(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID + ".paid")));
	}
}
