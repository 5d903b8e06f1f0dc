/*
 * Orders strings so that differing Chinese characters are compared by their Hanyu Pinyin reading.
 */
package com.landalia.util;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Comparator;

public class PinyinComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {

		// Any element that isn't a String throws ClassCastException.
		String lhs = (String) o1;
		String rhs = (String) o2;

		return comparePinyin(lhs, rhs);
	}

	public int comparePinyin(String lhs, String rhs) {
		int i = 0;
		int j = 0;
		int result = 0;
		int length = lhs.length();
		// 取字符串较短长度
		if (rhs.length() < length) {
			length = rhs.length();
		}
		// 循环比较
		for (i = 0, j = 0; i < length && j < length; i++, j++) {
			char ch1 = lhs.charAt(i);
			char ch2 = rhs.charAt(j);
			// 补充字符多跳过一个码元
			if (Character.isSupplementaryCodePoint(ch1)
					|| Character.isSupplementaryCodePoint(ch2)) {
				i++;
				j++;
			}
			// 不相等时：补充字符或无拼音则返回码元差值，否则比较拼音
			if (ch1 != ch2) {
				if (Character.isSupplementaryCodePoint(ch1)
						|| Character.isSupplementaryCodePoint(ch2)) {
					return ch1 - ch2;
				} else {
					String s1_pinyin = getPinyin(ch1);
					String s2_pinyin = getPinyin(ch2);
					if (s1_pinyin == null || s2_pinyin == null) {
						return ch1 - ch2;
					}

					// Characters with the same pinyin, such as homophones, don't decide the order,
					// and the loop moves on. So "ab" against "abc" ends at the length check and
					// gives -1.
					if (!s1_pinyin.equals(s2_pinyin)) {
						return s1_pinyin.compareTo(s2_pinyin);
					}
				}
			}
		}
		// 循环后，短的相等的，较短的字符顺序靠前
		result = lhs.length() - rhs.length();
		return result;
	}

	private String getPinyin(char ch) {
		String[] out = PinyinHelper.toHanyuPinyinStringArray(ch);
		if (out == null) {
			return null;
		}
		// For a character with several readings, only the first reading is used.
		return out[0];
	}

}
