/*
 * Cuts text to a display width measured in half-width units.
 */
package com.jaldano.parentTask.util;

/**
 * 全角/半角相关的字符串工具
 */
public class DbcSbcUtils {

	/**
	 * 取左边n个半角宽度的文字（全角字符算2个），截断时末尾加省略号
	 */
	public static String left(String s, int n) {
		if (s == null) {
			return "";
		}
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			// Example: "ab中文" with n 4 gives "ab中…". The ellipsis itself is not counted.
			width += s.charAt(i) > 0xFF ? 2 : 1;
			if (width > n) {
				return s.substring(0, i) + "…";
			}
		}
		return s;
	}
}
