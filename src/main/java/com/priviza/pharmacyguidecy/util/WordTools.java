/*
 * Prepares text for matching and display by lowercasing it, and either stripping Greek tonos
 * accents or capitalising only the first letter.
 */
package com.priviza.pharmacyguidecy.util;

public class WordTools {
	
	// Lowercases the text and strips the tonos accent from Greek vowels
	public static String simplify(String str) {
		// Unlike normalize, this throws a NullPointerException on a null argument.
		return str.toLowerCase()
				  .replaceAll("ά", "α")
				  .replaceAll("έ", "ε")
				  .replaceAll("ή", "η")
				  .replaceAll("ί", "ι")
				  .replaceAll("ό", "ο")
				  .replaceAll("ύ", "υ")
				  .replaceAll("ώ", "ω");
	}
	
	/**
	 * Null and empty input are returned as they are. Otherwise "nICOSIA" becomes "Nicosia".
	 */
	public static String normalize(String str) {
		if (str == null) return null;
		if (str.isEmpty()) return str;
		char[] stringMap = str.toLowerCase().toCharArray();
	    stringMap[0] = Character.toUpperCase(stringMap[0]);
	    return String.valueOf(stringMap);
	}

}
