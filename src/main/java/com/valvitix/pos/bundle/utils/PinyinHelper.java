package com.valvitix.pos.bundle.utils;

/**
 * Spells Chinese text in pinyin, for the letter index of the province list. Each character gets
 * the first of its readings, without tone; other characters stay as they are.
 */
public final class PinyinHelper {

	private static final PinyinHelper INSTANCE = new PinyinHelper();

	private PinyinHelper() {
	}

	public static PinyinHelper getInstance() {
		return INSTANCE;
	}

	public String getPinyin(String text) {
		StringBuilder pinyin = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
			if (readings != null && readings.length > 0) {
				pinyin.append(readings[0].replaceAll("[0-9]", ""));
			} else {
				pinyin.append(c);
			}
		}
		return pinyin.toString();
	}
}
