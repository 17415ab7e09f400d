package com.evrofen.lib326;

import java.util.regex.Pattern;

/**
 * String helpers for the ';'-joined values kept in the preferences and sent to the API.
 */
public class StringUtils326 {

	/**
	 * 区切り文字で分割し、必ず count 個の配列を返す
	 * 足りない分は空文字、count 個目には残りをすべて入れる
	 * @param str 対象文字列 (null は空文字とみなす)
	 * @param separator 区切り文字 (正規表現ではない)
	 * @param count 要素数
	 * @return count 個の文字列
	 */
	public static String[] split(String str, String separator, int count) {
		String[] rv = new String[count];
		String[] parts = (str == null ? "" : str).split(Pattern.quote(separator), count);
		for (int i = 0; i < count; i++) {
			rv[i] = i < parts.length ? parts[i] : "";
		}
		return rv;
	}

	/**
	 * split の int 版。数値にならない要素は 0
	 */
	public static int[] splitInt(String str, String separator, int count) {
		long[] values = splitLong(str, separator, count);
		int[] rv = new int[count];
		for (int i = 0; i < count; i++) {
			rv[i] = (int) values[i];
		}
		return rv;
	}

	/**
	 * split の long 版。数値にならない要素は 0
	 */
	public static long[] splitLong(String str, String separator, int count) {
		String[] parts = split(str, separator, count);
		long[] rv = new long[count];
		for (int i = 0; i < count; i++) {
			try {
				rv[i] = Long.parseLong(parts[i].trim());
			} catch (NumberFormatException e) {
				rv[i] = 0;
			}
		}
		return rv;
	}

	/**
	 * str を count 回繰り返す
	 */
	public static String repeat(String str, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(str);
		}
		return sb.toString();
	}

	/**
	 * 右から len 文字を返す。短い場合はそのまま
	 */
	public static String right(String str, int len) {
		if (str.length() <= len) {
			return str;
		}
		return str.substring(str.length() - len);
	}

	// 全角カタカナ（ァ U+30A1 からヴ U+30F4 まで）に対応する半角カタカナ
	private static final String[] HAN_KANA = {
		"ｧ", "ｱ", "ｨ", "ｲ", "ｩ", "ｳ", "ｪ", "ｴ", "ｫ", "ｵ",
		"ｶ", "ｶﾞ", "ｷ", "ｷﾞ", "ｸ", "ｸﾞ", "ｹ", "ｹﾞ", "ｺ", "ｺﾞ",
		"ｻ", "ｻﾞ", "ｼ", "ｼﾞ", "ｽ", "ｽﾞ", "ｾ", "ｾﾞ", "ｿ", "ｿﾞ",
		"ﾀ", "ﾀﾞ", "ﾁ", "ﾁﾞ", "ｯ", "ﾂ", "ﾂﾞ", "ﾃ", "ﾃﾞ", "ﾄ", "ﾄﾞ",
		"ﾅ", "ﾆ", "ﾇ", "ﾈ", "ﾉ",
		"ﾊ", "ﾊﾞ", "ﾊﾟ", "ﾋ", "ﾋﾞ", "ﾋﾟ", "ﾌ", "ﾌﾞ", "ﾌﾟ", "ﾍ", "ﾍﾞ", "ﾍﾟ", "ﾎ", "ﾎﾞ", "ﾎﾟ",
		"ﾏ", "ﾐ", "ﾑ", "ﾒ", "ﾓ",
		"ｬ", "ﾔ", "ｭ", "ﾕ", "ｮ", "ﾖ",
		"ﾗ", "ﾘ", "ﾙ", "ﾚ", "ﾛ",
		"ﾜ", "ﾜ", "ｲ", "ｴ", "ｦ", "ﾝ", "ｳﾞ"
	};
	private static final String ZEN_MARK = "ー。「」、・゛゜　";
	private static final String HAN_MARK = "ｰ｡｢｣､･ﾞﾟ ";

	/**
	 * 全角カタカナと記号を半角に変換する（携帯用vCardの読み仮名）
	 * それ以外の文字はそのまま
	 */
	public static String kanaZenToHan(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			int mark = ZEN_MARK.indexOf(c);
			if (c >= '\u30A1' && c <= '\u30F4') {
				sb.append(HAN_KANA[c - '\u30A1']);
			} else if (mark >= 0) {
				sb.append(HAN_MARK.charAt(mark));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
