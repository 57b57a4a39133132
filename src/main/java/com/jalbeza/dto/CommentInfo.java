package com.jalbeza.dto;

/** A footnote of a chapter, read from a bible's comment table. */
public class CommentInfo {
	public int bookId;
	public int chapterId;
	public int verseIdFrom;
	public int verseIdTo;
	public String marker;
	public String content;
}
