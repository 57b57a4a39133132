/*
 * Loads the list of Bible languages and free versions from the bundled bible.json asset into
 * static lists and maps, then answers lookups against them by version code. initBibleConfig must
 * run first, because every other lookup reads bibleMap or languageMap and several of them
 * dereference the result without a null check. getDatabase picks a SQLite file location from a
 * version's download flag, and getCommentList and getAudioTimeMap query tables named in that
 * version's config. The remaining methods build per-chapter audio URLs or local mp3 file names
 * from a 1-based book id and a chapter id, each in its own zero-padded pattern.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all state in static fields, so the parsed configuration is shared process-wide and is
 * replaced only by calling initBibleConfig again.
 */
public class AudioLink {
	
	/**
	 * One entry per language, in the order they appear in bible.json.
	 */
	public static List<BookItem> languageList = new ArrayList<BookItem>();
	/**
	 * Parallel to languageList: the list at index i holds the free versions of the language at
	 * index i.
	 */
	public static List<List<BookItem>> bibleList = new ArrayList<List<BookItem>>();
	/**
	 * Keyed by language name; getBookNameArray and getBookNameAbbrArray reach book names through
	 * this map.
	 */
	public static Map<String,BookItem> languageMap = new HashMap<String,BookItem>();
	/**
	 * Keyed by version code; paid versions are never added, so looking up one of their codes gives
	 * null.
	 */
	public static Map<String,BookItem> bibleMap = new HashMap<String,BookItem>();
	
	/**
	 * Parses the whole asset in one pass; any exception ends parsing at that point and is only
	 * logged, so the lists keep whatever languages were completed before it.
	 */
	public static void initBibleConfig(Context context){
		
		// Only the two lists are cleared here; on a repeat call the maps keep old keys and are
		// overwritten entry by entry as codes reappear.
		languageList.clear();
		bibleList.clear();
		String config = Util.getTextFromAssetsFile(context,"bible.json", "utf-8");
		try {
			JSONArray json = new JSONArray(config);
			for(int i=0;i<json.length();i++){
				JSONObject object = json.getJSONObject(i);
				BookItem languageItem = new BookItem();
				languageItem.setItemType(0);
				
				// optJSONArray returns null when "book" is absent, so the length call then throws
				// and the outer catch stops the parse.
				JSONArray bookarray = object.optJSONArray("book");
				int length = bookarray.length();
				String[] bookArray = new String[length];
				for(int j=0;j<length;j++){
					bookArray[j] = bookarray.get(j).toString();
				}
				languageItem.setBookNameArray(bookArray);
				
				// Abbreviations are optional; without them the language item keeps whatever
				// abbreviation array BookItem defaults to.
				JSONArray abbrarray = object.optJSONArray("abbr");
				if(abbrarray != null){
					String abbrbookArray[] = new String[abbrarray.length()];
					for(int k=0;k<abbrarray.length();k++){
						abbrbookArray[k] = abbrarray.get(k).toString();
					}
					languageItem.setBookNameAbbrArray(abbrbookArray);
				}
				languageItem.setName(object.optString("name"));
				languageItem.setLanguage(languageItem.getName());
				// An "expand" value of exactly 1 marks the language as expanded; a missing key
				// reads as 0.
				languageItem.setExpanded(object.optInt("expand") == 1);
				languageMap.put(languageItem.getName(), languageItem);
				languageList.add(languageItem);
				
				List<BookItem> bibles = new ArrayList<BookItem>();
				JSONArray versions = object.optJSONArray("version");
				for(int index=0;index<versions.length();index++){
					JSONObject versionObject = versions.getJSONObject(index);
					BookItem bookItem = new BookItem();
					// optInt gives 0 for a missing "paid" key, so versions without it are treated
					// as free.
					int paid = versionObject.optInt("paid");
					
					// Versions with paid set to 1 are skipped entirely and get no entry in
					// bibleMap or the language's list.
					if(paid != 1){
						bookItem.setName(versionObject.optString("name"));
						bookItem.setBibleCode(versionObject.optString("code"));
						bookItem.setFullName(versionObject.optString("info"));
						bookItem.setItemType(BookItem.TYPE_BIBLE_ITEM);
						bookItem.setLanguage(languageItem.getName());
						bookItem.setDownload(versionObject.optInt("download"));
						bookItem.setTableName(versionObject.optString("table"));
						bookItem.setDbName(versionObject.optString("db"));
						bookItem.setComment(versionObject.optString("comment"));
						bookItem.setColumn(versionObject.optString("column"));
						bookItem.setSearchTable(versionObject.optString("searchTable"));
						bookItem.setSearch(versionObject.optInt("search"));
						bookItem.setIsRTL(versionObject.optInt("RTL"));
						bookItem.setOrderBy(versionObject.optString("OrderBy"));
						JSONArray audio = versionObject.optJSONArray("audio");
						bookItem.setAudioArray(audio);
						JSONArray other = versionObject.optJSONArray("other");
						bookItem.setOtherArray(other);
						// The && pairs bind before ||, so the flag is 1 when there are at least
						// two audio entries, or at least one "other" entry; for example one audio
						// entry and no other array gives 0.
						if(audio != null && audio.length() >= 2 || other != null && other.length() >= 1)
							bookItem.setChapters(1);
						else
							bookItem.setChapters(0);
						bibleMap.put(bookItem.getBibleCode(), bookItem);
						bibles.add(bookItem);
					}
				}
				// Added even when empty, keeping bibleList index-aligned with languageList.
				bibleList.add(bibles);
				// The language item reuses its chapter count to hold how many free versions it
				// has, e.g. 3 kept versions give 3.
				languageItem.setChapters(bibles.size());
			}
		} catch (Exception e) {
			Log.e("bibleapp","parse bible.json",e);
		}
	}
	
	/**
	 * Returns null for an unknown or paid version code.
	 */
	public static String getLanguage(String versionCode) {
		BookItem book = bibleMap.get(versionCode);
		if(book != null)
			return book.getLanguage();
		return null;
	}

	/**
	 * Returns null if either the version or its language is missing from the maps.
	 */
	public static String[] getBookNameArray(String versionCode) {
		
		String language = getLanguage(versionCode);
		if(language == null)
			return null;
		BookItem item = languageMap.get(language);
		if(item == null)
			return null;
		return item.getBookNameArray();
	}

	/**
	 * Unlike getBookNameArray, this dereferences both lookups directly, so the version code must
	 * be one that initBibleConfig stored.
	 */
	public static String[] getBookNameAbbrArray(String versionCode) {
		String language = bibleMap.get(versionCode).getLanguage();
		return languageMap.get(language).getBookNameAbbrArray();
	}

	/**
	 * 获取数据库
	 * @param context
	 * @param versionCode
	 * @return
	 */
	public static SQLiteDatabase getDatabase(Context context,String versionCode) {
		// The version code must be in bibleMap, since the download flag is read without a null
		// check.
		BookItem book = bibleMap.get(versionCode);
        String dir;
		// Download flag 0 selects the app's own databases directory; any other value selects the
		// private files directory returned by getLocalFilePath.
		if(book.getDownload() == 0 ){
            //放在资源目录的，包括内置的
            dir = context.getApplicationInfo().dataDir + "/databases";
        }else{
            //本地下载的
            dir = AudioLink.getLocalFilePath(context);
        }
		// The file name is the configured "db" value plus ".db"; the returned database is opened
		// readable and the caller closes it.
		DBUtil dbUtil = new DBUtil(context, book.getDbName() + ".db",dir,null, 1);
		return dbUtil.getReadableDatabase();
	}
	
	/**
	 * 获取注释
	 * @param context
	 * @param bookId
	 * @param chapterId
	 * @return
	 */
	public static List<CommentInfo> getCommentList(Context context,String versionCode,Integer bookId,Integer chapterId){
		// Returns null when the version has no comment table configured, and also when the query
		// finds no rows, so callers see null rather than an empty list.
		BookItem book = bibleMap.get(versionCode);
		if(book.getComment() == null || book.getComment().equals("")){
			return null;
		}
		SQLiteDatabase database = AudioLink.getDatabase(context,versionCode);
        // Selects rows whose starting chapter equals chapterId; each row covers a verse range from
        // verse_id_from to verse_id_to.
        Cursor cursor = database.rawQuery("select verse_id_from,verse_id_to,marker,text from " + book.getComment() + " where book_id = " + bookId + " and chapter_id_from = " + chapterId, null);
        List<CommentInfo> comments = new ArrayList<CommentInfo>();
        while(cursor.moveToNext()) {
            int fromVerse = cursor.getInt(0);
            int toVerse = cursor.getInt(1);
            String marker = cursor.getString(2);
            String text = cursor.getString(3);
            CommentInfo info = new CommentInfo();
            info.bookId = bookId;
            info.chapterId = chapterId;
            info.verseIdFrom = fromVerse;
            info.verseIdTo = toVerse;
            info.marker = marker;
            info.content = text;
            comments.add(info);
        }
        cursor.close();
        // The database is closed here because getDatabase opens a new one on every call.
        database.close();
        if(comments.isEmpty())
        	return null;
        return comments;
	}

	/**
	 * Builds a map from verse id to a two-element array of start and end times, read from the sync
	 * table of the chosen audio entry.
	 */
	public static Map<Integer, Float[]> getAudioTimeMap(Context context, String versionCode, String code,Integer bookId, Integer chapterId) {
		JSONArray audio = bibleMap.get(versionCode).getAudioArray();
		if(audio == null){
			return null;
		}
		
		JSONObject item = null;
		try {
			// A null code takes the first audio entry; otherwise the first entry whose "code"
			// matches ignoring case, e.g. "NIV" matches "niv".
			for(int i=0;i<audio.length();i++){
				JSONObject object = audio.getJSONObject(i);
				if(code == null || code.equalsIgnoreCase(object.optString("code"))){
					item = object;
					break;
				}
			}
		} catch (Exception e) {
			Log.e("bibleapp","getAudioTimeMap " + versionCode + " error.",e);
			return null;
		}
		if(item == null)
			return null;
		
		// optString yields an empty string for a missing key, so an entry without "sync" ends here
		// with null.
		String table = item.optString("sync");
		if(table == null || "".equals(table)){
			return null;
		}
		
		SQLiteDatabase database = getDatabase(context,versionCode);
		// When the table has no rows for this chapter the result is an empty map, not null.
		Cursor cursor = database.rawQuery("select verse_id,start,end from " + table + " where book_id = " + bookId + " and chapter_id = " + chapterId, null);
		Map<Integer,Float []> timeMap = new HashMap<Integer,Float []>();
		while(cursor.moveToNext()) {
			Integer verse = cursor.getInt(0);
			Float start = cursor.getFloat(1);
			Float end = cursor.getFloat(2);
            // A repeated verse id keeps only the last row's times.
            timeMap.put(verse, new Float[]{start,end});
        }
        cursor.close();
        database.close();
        return timeMap;
	}
	
	/**
	 * Pads the book id to two digits and the chapter to three; book 1, chapter 1 gives 01001.mp3.
	 */
	public static String getNABAudio(Context context, Integer bookId,
			Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/nab/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getGNTAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/gnt/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getCSBAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/csb/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getMessageAudio(Context context, Integer bookId,
			Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		// Indexed by bookId - 1, so bookId must be 1 to 66; bookId 1 selects "gen".
		String[] bookname = new String[]{
		"gen","exo","lev","num","deu","jos","jug","rut","1sam","2sam","1kings","2kings","1chron","2chron","ezra","neh","esth","job","psalm","prov",
		"eccl","song","isaiah","jerem","lamen","ezek","dan","hos","joel","amos","obad","jona","mic","nah","hab","zep",
		"hag","zec","mal","mat","mar","luk","joh","act","rom","1cor","2cor","gal","eph","phi","col","1thes",
		"2thes","1tim","2tim","tis","phm","heb","jam","1pe","2pe","1jo","2jo","3jo","jud","rev"
		};
		String chapter = null;
		// Book 19 gets a three-digit chapter and every other book two digits: book 19, chapter 23
		// gives psalm023.mp3, while book 1, chapter 3 gives gen03.mp3.
		if(bookId == 19)
			chapter = df3.format(chapterId);
		else
			chapter = df2.format(chapterId);
		return "http://media-host.example/bible/message/"+ bookname[bookId - 1] + chapter + ".mp3";
	}
	
	public static String getNKJVSyncAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/nkjv/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	/**
	 * Builds the name from the book's prefixed label, an underscore and a three-digit chapter;
	 * book 1, chapter 2 gives 01_Gen_002.mp3.
	 */
	public static String getNKJVAudio(Context context, Integer bookId, Integer chapterId) {
		String[] bookname = new String[]{
				"01_Gen","02_Exo","03_Lev","04_Num","05_Deu","06_Jos","07_Jdg","08_Rth","09_1Sa","10_2Sa","11_1Ki","12_2Ki","13_1Ch","14_2Ch","15_Ezr","16_Neh","17_Est","18_Job","19_Psa","20_Pro",
				"21_Ecc","22_Son","23_Isa","24_Jer","25_Lam","26_Eze","27_Dan","28_Hos","29_Joe","30_Amo","31_Oba","32_Jon","33_Mic","34_Nah","35_Hab","36_Zep",
				"37_Hag","38_Zec","39_Mal","40_Mat","41_Mar","42_Luk","43_Joh","44_Act","45_Rom","46_1Co","47_2Co","48_Gal","49_Eph","50_Php","51_Col","52_1Th","53_2Th","54_1Ti","55_2Ti","56_Tts",
				"57_Phm","58_Heb","59_Jam","60_1Pe","61_2Pe","62_1Jo","63_2Jo","64_3Jo","65_Jde","66_Rev"
				};
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/nkjvtts/" + bookname[bookId - 1] + "_" + df3.format(chapterId) + ".mp3";
	}
	
	public static String getKJVSyncAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/kjvsync/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	//NASB-Dale
	public static String getNASBDaleAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df3 = new DecimalFormat("000");
		// getNASBArray builds a fresh array on each call; book 9, chapter 12 gives 091SA012.mp3.
		return "http://media-host.example/bible/nasb/" + getNASBArray()[bookId - 1] + df3.format(chapterId) + ".mp3";
	}
	
	//NASB-Stephen
	public static String getNASBStephenAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/nasb_stephen/" + getNASBArray()[bookId - 1] + df3.format(chapterId) + ".mp3";
	}
	
	public static String getKJVDramaAudio(Context context, Integer bookId, Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		String[] bookname = new String[]{
				"01_Gen","02_Exo","03_Lev","04_Num","05_Deu","06_Jos","07_Jdg","08_Rth","09_1Sa","10_2Sa","11_1Ki","12_2Ki","13_1Ch","14_2Ch","15_Ezr","16_Neh","17_Est","18_Job","19_Psa","20_Pro",
				"21_Ecc","22_Son","23_Isa","24_Jer","25_Lam","26_Eze","27_Dan","28_Hos","29_Joe","30_Amo","31_Oba","32_Jon","33_Mic","34_Nah","35_Hab","36_Zep",
				"37_Hag","38_Zec","39_Mal","40_Mat","41_Mar","42_Luk","43_Joh","44_Act","45_Rom","46_1Co","47_2Co","48_Gal","49_Eph","50_Php","51_Col","52_1Th","53_2Th","54_1Ti","55_2Ti","56_Tts",
				"57_Phm","58_Heb","59_Jam","60_1Pe","61_2Pe","62_1Jo","63_2Jo","64_3Jo","65_Jde","66_Rev"
				};
		// The label doubles as the folder name, and substring(3) drops its "NN_" prefix for the
		// file name.
		String bookFolder = bookname[bookId - 1];
		// Book 2, chapter 5 gives folder 02_Exo and file 02Exo005.mp3.
		return "http://media-host.example/bible/kjv/kjv/KJV/"+ bookFolder + "/" + df2.format(bookId) +bookFolder.substring(3) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getKJVScourbyAudio(Context context, Integer bookId, Integer chapterId) {
		String[] bookname = new String[]{
				"Genesis","Exodus","Leviticus","Numbers","Deuteronomy","Joshua","Judges","Ruth","1_Samuel","2_Samuel","1_Kings","2_Kings","1_Chronicles","2_Chronicles","Ezra","Nehemiah","Esther","Job","Psalm","Proverbs",
				"Ecclesiastes","Song_of_Solomon","Isaiah","Jeremiah","Lamentations","Ezekiel","Daniel","Hosea","Joel","Amos",
				"Obadiah","Jonah","Micah","Nahum","Habakkuk","Zephaniah",
				"Haggai","Zechariah","Malachi","Matthew","Mark","Luke","John","Acts","Romans","1_Corinthians",
				"2_Corinthians","Galatians","Ephesians","Philippians","Colossians","1_Thessalonians","2_Thessalonians","1_Timothy","2_Timothy","Titus",
				"Philemon","Hebrews","James","1_Peter","2_Peter","1_John","2_John","3_John","Jude","Revelations"
				};
		DecimalFormat df2 = new DecimalFormat("00");
		// Book 1, chapter 3 gives Genesis_03.mp3; chapters above 99 print all their digits, since
		// "00" is only a minimum width.
		return "http://media-host.example/bible/scourby/" +bookname[bookId - 1] + "_" + df2.format(chapterId) + ".mp3";
	}
	
	public static String getNIVNonDramaAudio(Context context, Integer bookId, Integer chapterId) {
		DecimalFormat df3 = new DecimalFormat("000");
		// Both numbers are padded to three digits here, so book 1, chapter 1 gives 001001.mp3.
		return "http://media-host.example/bible/niv/" + df3.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getNIVUKAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/niv_anglicised/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getNIVDramaAudio(Context context, Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/nivsync/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getESVAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/esv/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getESVSyncAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/esv_sync/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getNLT1996Audio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/nlt/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getNLT2004Audio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");
		return "http://media-host.example/bible/nlt2004/" + df2.format(bookId) + df3.format(chapterId) + ".mp3";
	}
	
	public static String getWEBAudio(Context context,Integer bookId,Integer chapterId) {
		DecimalFormat df2 = new DecimalFormat("00");
		// The book id is used unpadded as a folder; book 3, chapter 7 gives 3/07.mp3.
		return "http://media-host.example/bible/" + bookId + "/" + df2.format(chapterId) + ".mp3";
	}
	
	public static String getSigaoCantoneseFileName(Context context,
			Integer bookId, Integer chapterId) {
		// Uses the same pattern as getLocalFileName with the fixed code "cantonese".
		return "bible_" + bookId+ "_" + chapterId + "_" + "cantonese.mp3";
	}
	
	public static String getLocalFileName(String code,Integer bookId, Integer chapterId) {
		// Local mp3 name keyed by book, chapter and audio code; code "kjv", book 1, chapter 2
		// gives bible_1_2_kjv.mp3.
		return "bible_" + bookId + "_" + chapterId + "_" + code + ".mp3";
	}
	
	//放在SD卡
	public static String getLocalFilePathOld(Context context,String code){
		// The code is appended straight after "bible" with no separator, so code "x" gives a
		// directory ending in /biblex.
		return Environment.getExternalStorageDirectory() + "/bible" + code;
	}
	
	//圣经放在私有目录
	public static String getLocalFilePath(Context context) {
		// Downloaded databases are looked up here by getDatabase when a version's download flag is
		// not 0.
		return context.getFilesDir().getAbsolutePath();
	}
	
	

	/**
	 * Indexed by bookId - 1 in both NASB URL builders; each label starts with the two-digit book
	 * number.
	 */
	private static String[] getNASBArray(){
		return new String[]{
			"01GEN","02EXO","03LEV","04NUM","05DEU","06JSH","07JDG","08RTH","091SA","102SA","111KI","122KI","131CH","142CH","15EZR","16NEH","17EST","18JOB","19PSA","20PRV",
			"21ECC","22SSL","23ISA","24JER","25LAM","26EZK","27DAN","28HOS","29JOE","30AMO","31OBD","32JNA","33MIC","34NAH","35HAB","36ZPH",
			"37HAG","38ZEC","39MAL","40MAT","41MRK","42LUK","43JHN","44ACT","45ROM","461CO","472CO","48GAL","49EPH","50PHP","51COL","521TH",
			"532TH","541TM","552TM","56TIT","57PHM","58HEB","59JAS","601PT","612PT","621JN","632JN","643JN","65JUD","66REV"
			};
	}
}
