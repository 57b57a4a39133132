package com.jalbeza.bible;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jalbeza.bible.nlt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nlt_free";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.8";
  public static final boolean AUDIO_FREE = true;
  public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
  public static final String DATABASE_NAME = "nlt_20180127.db";
  public static final String EMAIL_SUBJECT = "[Android]Suggestions for Free NLT Bible";
  public static final boolean HAS_AUDIO = true;
  public static final boolean HAS_TTS = false;
  public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final boolean IS_BILINGUAL = false;
  public static final boolean IS_CATHOLIC = false;
  public static final boolean IS_PAID = false;
  public static final String LOCAL_LANGUAGE = "English";
  public static final String LOCAL_LANGUAGE_ABBR = "NLT";
  public static final boolean LOCAL_SEARCH_FTS = true;
  public static final String LOCAL_STORAGE_PATH = "bibleNlt";
  public static final String LOCAL_TABLE_NAME = "verse_nlt";
  public static final boolean MENU_BIBLE_SETTING = true;
  public static final boolean NEED_ENGLISH = false;
}
