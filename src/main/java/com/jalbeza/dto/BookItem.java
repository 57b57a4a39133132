/*
 * Holds the data for one list entry, mostly as plain fields with getters and setters. Two getters,
 * getTableName and getSearch, are resolved lazily from the audioArray JSON entries. With several
 * entries, they pick the one whose "code" matches the "audio_type_" + bibleCode value in the
 * "BIBLE" shared preferences. They cache the result in the field, so later calls skip the lookup.
 * audioArray and bibleCode therefore need to be set before either getter is first called. A later
 * change to the preference is not seen unless a setter resets the cached value.
 */
package com.jalbeza.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookItem {
    
	
	
	private int id;
	private String name;
	private String language;
	private int chapters;
	private int itemType;
	private boolean isExpanded;
	
	private String comment;
	private String bibleCode;
	/**
	 * Cached by getTableName; null and an empty string both mean unresolved, so a lookup that
	 * yields "" is repeated on the next call.
	 */
	private String tableName;
	private String timeTable;
	private String searchTable;
	/**
	 * Cached by getSearch with 0 as the unresolved marker, so an entry whose search value is 0 or
	 * missing is looked up again on every call.
	 */
	private int search;
	private JSONArray audioArray;
	private JSONArray otherArray;
	private String[] bookNameArray;
	private String[] bookNameAbbrArray;
	private int download;
	private String dbName;
	private String fullName;
	private String column;
	private int isRTL;
	private String orderBy;
	
	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	public int getIsRTL() {
		return isRTL;
	}
	public void setIsRTL(int isRTL) {
		this.isRTL = isRTL;
	}
	public void setSearch(int search) {
		this.search = search;
	}
	public String getSearchTable() {
		return searchTable;
	}
	public String getColumn() {
		return column;
	}
	public void setColumn(String column) {
		this.column = column;
	}
	public void setSearchTable(String searchTable) {
		this.searchTable = searchTable;
	}
	public int getDownload() {
		return download;
	}
	public void setDownload(int download) {
		this.download = download;
	}
	public String[] getBookNameAbbrArray() {
		return bookNameAbbrArray;
	}
	public void setBookNameAbbrArray(String[] bookNameAbbrArray) {
		this.bookNameAbbrArray = bookNameAbbrArray;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public JSONArray getAudioArray() {
		return audioArray;
	}
	public JSONArray getOtherArray() {
		return otherArray;
	}
	public void setAudioArray(JSONArray audioArray) {
		this.audioArray = audioArray;
	}
	public void setOtherArray(JSONArray otherArray) {
		this.otherArray = otherArray;
	}
	public static final int TYPE_BOOK_ITEM = 0;
	public static final int TYPE_BIBLE_ITEM = 1;
	public static final int TYPE_CHAPTER = 2;
	public static final int TYPE_CONFIG = 3;
	
	public BookItem(){
		
	}
	
	/**
	 * Copies only name, chapters, id, itemType and the expanded flag. The audio array, bible code
	 * and cached table and search values stay unset, so the lazy getters on the copy log an error
	 * and return null or 0 until those are set.
	 */
	public BookItem(BookItem bookItem){
		
		setName(bookItem.getName());
		setChapters(bookItem.getChapters());
		setId(bookItem.getId());
		setItemType(bookItem.getItemType());
		setExpanded(bookItem.isExpanded());
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getChapters() {
		return chapters;
	}
	public void setChapters(int chapters) {
		this.chapters = chapters;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	public boolean isExpanded() {
		return isExpanded;
	}
	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
	public String getBibleCode() {
		return bibleCode;
	}
	
	public String[] getBookNameArray(){
		return bookNameArray;
	}
	public void setBookNameArray(String[] bookNameArray){
		this.bookNameArray=bookNameArray;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/**
	 * With zero or one entry, entry 0's "table" is used; an empty array makes getJSONObject(0)
	 * throw, which is caught and logged. With more entries, the stored audio type is matched
	 * case-insensitively against each "code", so a stored "B" selects {code:"b",table:"t2"}. If no
	 * entry matches, the field stays unset and the search repeats on the next call. With no stored
	 * type, the first entry is used.
	 */
	public String getTableName(Context context){
		if(tableName==null || "".equalsIgnoreCase(tableName)){
			try {
				if(getAudioArray().length()<2){
					tableName = getAudioArray().getJSONObject(0).optString("table");
				}else{
					SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
					String audio_type = preferences.getString("audio_type_"+getBibleCode(), null);
					if(audio_type!=null){
						for(int i=0;i<getAudioArray().length();i++){
							JSONObject json = getAudioArray().getJSONObject(i);
							if(audio_type.equalsIgnoreCase(json.optString("code"))){
								tableName = json.optString("table");
								break;
							}
						}
					}else{
						tableName = getAudioArray().getJSONObject(0).optString("table");
					}
				}
			} catch (Exception e) {
				Log.e("jalbeza", "getFileValue error:" + "table", e);
			}
		}
		return tableName;
	}
	
	/**
	 * Picks the entry by the same rules as getTableName but reads its "search" int, which optInt
	 * turns into 0 when absent.
	 */
	public int getSearch(Context context){
		if(search==0){
			try {
				if(getAudioArray().length()<2){
					search = getAudioArray().getJSONObject(0).optInt("search");
				}else{
					SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
					String audio_type = preferences.getString("audio_type_"+getBibleCode(), null);
					if(audio_type!=null){
						for(int i=0;i<getAudioArray().length();i++){
							JSONObject json = getAudioArray().getJSONObject(i);
							if(audio_type.equalsIgnoreCase(json.optString("code"))){
								search = json.optInt("search");
								break;
							}
						}
					}else{
						search = getAudioArray().getJSONObject(0).optInt("search");
					}
				}
			} catch (Exception e) {
				Log.e("jalbeza", "getFileValue error:" + "search", e);
			}
		}
		return search;
	}
	
	public void setTableName(String tableName){
		this.tableName=tableName;
	}
	public String getTimeTable() {
		return timeTable;
	}
	public void setTimeTable(String timeTable) {
		this.timeTable = timeTable;
	}
	public void setBibleCode(String bibleCode) {
		this.bibleCode = bibleCode;
	}	
	
	
	
}
