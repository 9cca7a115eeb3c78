/*
 * Pairs a drawable resource id with the text code that stands for that emoji.
 */
package com.jaldano.parentTask.expression;

/**
 * 一个表情：图片资源id和它在文字中的代码（如“[微笑]”）
 */
public class ChatEmoji {
	private int id;
	private String character;

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}
}
