/*
 * Static helpers for Android apps: screen metrics and dp-to-pixel conversion, opening a mail
 * composer, checking the debuggable flag and the installer package, reading asset bytes, and
 * reflection calls that build objects, call static methods and read public static fields of the
 * app's BuildConfig class. Each method is independent and keeps no state. Almost every failure is
 * caught and turned into a null, false or absent result, often with a log entry, so callers must
 * check for those values rather than expect exceptions.
 */
package com.jalbeza.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JalbezaUtil {
	
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Adding 0.5 before the cast rounds positive results to nearest, e.g. density 2.0 and 10.3 dp
	 * gives 20.6 + 0.5 = 21.1, so 21 px.
	 */
	public static int dip2px(Context context, float dpValue) {
        final float scale = getScreenDensity(context);
        return (int) (dpValue * scale + 0.5);
    }
	
	public static void sendEmail(Context context, String address, String subject, String text) {
		final StringBuilder theMailToUri = new StringBuilder();
		theMailToUri.append("mailto:" + Uri.encode(address));
		// The body is added only after a subject, because it is joined with "&"; a text without a
		// subject is dropped.
		if (subject != null) {
			theMailToUri.append("?subject=" + Uri.encode(subject));
			if (text != null) {
				theMailToUri.append("&body=" + Uri.encode(text));
			}
		}
		String theURIMessage = theMailToUri.toString();
		try {
			// Any failure to start the activity is only logged, with the built URI as the log tag.
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(theURIMessage)));
		} catch (final Throwable theThrowable) {
			Log.e(theURIMessage, theThrowable.getMessage(), theThrowable);
		}
	}
	
	public static boolean isAppDebug(Context context) {
		String pkgName = context.getPackageName();
		// A blank package name returns false without asking the package manager.
		if (pkgName == null || pkgName.trim().length() == 0) {
			return false;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
			if (info != null 
					&& (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Returns the whole asset as bytes, or null when opening or reading throws.
	 */
	public static byte[] readFileFromAssets(Context context, String filename) {
		try (InputStream iStream = context.getAssets().open(filename)) {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int ret = 0;
			// Stops at the first read that returns 0 or -1; the stream is closed on leaving the try.
			while ((ret = iStream.read(buffer)) > 0) {
				baos.write(buffer, 0, ret);
			}
			return baos.toByteArray();
		} catch (Throwable e) {
			Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Needs an accessible no-argument constructor; returns null and logs when loading or
	 * construction fails.
	 */
	public static Object createNewObject(String className) {
		Object obj = null;
		try {
			Class<?> clazz = Class.forName(className);
			if (clazz != null) {
				obj = clazz.newInstance();
			}
		} catch (Throwable e) {
			Log.e("jalbeza", e.getMessage(), e);
		}
		return obj;
	}
	
	/**
	 * Resolves the class by name and hands off to the Class overload; an unknown class gives null.
	 */
	public static Object invokeStaticMethod(String methodName, String className, Class<?>[] cparams, Object[] aparams) {
		Object result = null;
		try {
			Class<?> clazz = Class.forName(className);
			if (clazz != null) {
				result = invokeStaticMethod(methodName, clazz, cparams, aparams);
			}
		} catch (Throwable e) {
			Log.e("jalbeza", e.getMessage(), e);
		}
		return result;
	}
	
	public static Object invokeStaticMethod(String methodName, Class<?> clazz, Class<?>[] cparams, Object[] aparams) {
		Object result = null;
		Method method = null;
		try {
			// A missing method is ignored without logging, so the caller only sees a null result.
			method = clazz.getMethod(methodName, cparams);
		} catch (NoSuchMethodException e) {
		}
		if (method != null) {
			try {
				// The null receiver means only static methods can be called this way.
				result = method.invoke(null, aparams);
			} catch (Throwable e) {
				Log.e("jalbeza", e.getMessage(), e);
			}
		}
		return result;
	}
	
	public static boolean invokeStaticBooleanMethod(String methodName, Class<?> clazz, Class<?>[] cparams, Object[] aparams) {
		Object result = invokeStaticMethod(methodName, clazz, cparams, aparams);
		if (result != null) {
			// The result is cast to Boolean; a null result, which also covers every failure, gives
			// false.
			return ((Boolean)result).booleanValue();
		}
		return false;
	}
	
	public static Object getBuildConfigValue(Context context, String name) {
		try {
			// The BuildConfig package name is read from the string resource
			// "build_config_package", so that resource must exist.
			int resId = context.getResources().getIdentifier("build_config_package", "string", context.getPackageName());
			String packageName = context.getString(resId);
			Class<?> buildConfigClass = Class.forName(packageName + ".BuildConfig");
			Field field = buildConfigClass.getField(name);
			if (field != null) {
				return field.get(null);
			}
		} catch (Throwable t) {
		}
		return null;
	}
	
	public static boolean getBoolConfigValue(Context context, String name) {
		Object boolObj = getBuildConfigValue(context, name);
		if (boolObj != null) {
			// A null value, including any lookup failure, gives false.
			return ((Boolean)boolObj).booleanValue();
		}
		return false;
	}
	
	public static boolean isInstallFromGooglePlay(Context context) {
		boolean result = false;
		try {
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			// True only when the installer package name equals "com.android.vending"; a null
			// installer gives false.
			result = "com.android.vending".equals(installer);
		} catch (Throwable t) {
			Log.e(JalbezaUtil.class.getName(), t.getMessage(), t);
		}
		return result;
	}
}
