/*
 * Installs a process-wide crash handler each time a subclass activity is created, and on a crash
 * turns the failure into a prefilled email draft before ending the process. The handler reads the
 * two saved bible codes from the "BIBLE" preferences, adds the full chain of stack traces and a
 * block of device properties, and hands the draft to a mail app. It then finishes the activity and
 * kills the process.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * Base activity to catch unhandled exception and report to author.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default handler belongs to the whole process, so each activity's onCreate replaces
        // the one set by the activity created before it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    private void handleUncaughtException(Thread thread, Throwable ex) {
        SharedPreferences preferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Either code may be missing; string concatenation then writes the literal text null, for
        // example first:null,second:null.
        String firstBible = preferences.getString("first_bible_code", null);
        String secondBible = preferences.getString("second_bible_code", null);
        // ACTION_SENDTO with a mailto URI limits the candidate apps to email clients.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:crash-report@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getPackageName() + " Crash Report");
        String body = "The app crashed, but a report will be sent to developer to help fix the issue !\n\n";
        body += "first:" + firstBible + ",second:" + secondBible + "\n\n";
        body += getStackTrace(null, ex) + "\n";
        body += getPhoneInfo() + "\n\n";
        body += "The email will be sent to app developer. Please do not remove the above content.";
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The draft must be handed off before the process is killed below, because nothing runs
        // after killProcess.
        startActivity(intent);
        finish();
        // Ending the process stops the crashed activity from being resumed; System.exit only runs
        // if the kill has not yet taken effect.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * On Lollipop and later, a read-grant flag on the intent covers its URIs; earlier versions
     * need each URI granted to the named package one at a time.
     */
    private void grantPermission(Context context, Intent intent, String packageName, List<Uri> uriList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            for (Uri uri : uriList) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    private String getStackTrace(String title, Throwable throwable) {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // A null or empty title adds no header line.
        if (title != null && !TextUtils.isEmpty(title)) {
            printWriter.println(title);
        }

        Throwable e = throwable;
        // Prints every throwable in the cause chain, so each cause also appears again as its own
        // trace after its parent's trace.
        while (e != null) {
            e.printStackTrace(printWriter);
            e = e.getCause();
        }
        // The text is read before close; the StringWriter keeps its contents either way.
        String stacktraceAsString = result.toString();
        printWriter.close();

        return stacktraceAsString;
    }

    public String getPhoneInfo() {
        String properties = "";

        // Each property starts with a newline, so the returned text begins with a line break and
        // holds one KEY=value pair per line.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        properties += "\nSCREEN_WIDTH=" + dm.widthPixels + " SCREEN_HEIGHT=" + dm.heightPixels;
        properties += "\nCOUNTRY=" + Locale.getDefault().getCountry() + " LANGUAGE=" + Locale.getDefault().getLanguage();

        properties += "\nMANUFACTURER=" + Build.MANUFACTURER;
        properties += "\nPRODUCT=" + Build.PRODUCT;
        properties += "\nBRAND=" + Build.BRAND;
        properties += "\nMODEL=" + Build.MODEL;
        properties += "\nBOARD=" + Build.BOARD;
        properties += "\nDEVICE=" + Build.DEVICE;
        properties += "\nFINGERPRINT=" + Build.FINGERPRINT;
        properties += "\nHARDWARE=" + Build.HARDWARE;
        properties += "\nHOST=" + Build.HOST;
        properties += "\nDISPLAY=" + Build.DISPLAY;
        properties += "\nDEVICEID=" + Build.ID;
        properties += "\nUSER=" + Build.USER;
        properties += "\nSERIAL=" + Build.SERIAL;
        properties += "\nSDK_INT=" + Build.VERSION.SDK_INT;
        properties += "\nANDROID_VERSION=" + Build.VERSION.RELEASE;
        // The version name is a fixed literal, not read from the package info.
        properties += "\nAPP_VERSION_NAME=2.8";

        return properties;
    }
}
