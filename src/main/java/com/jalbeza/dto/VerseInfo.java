/*
 * Serializable verse record with public fields; the two-argument constructor sets only verseId and
 * bibleCode, leaving the rest at defaults.
 */
package com.jalbeza.dto;

import java.io.Serializable;

public class VerseInfo implements Serializable{
	
	public int verseId;
	public int bookId;
	public int chapterId;
	public String verseLabel;
	public String bibleCode;
	public String noteContent;
	public String content;
	
	public VerseInfo(int verseId,String bibleCode){
		this.verseId = verseId;
		this.bibleCode = bibleCode;
	}
	
	public VerseInfo(){}
}
