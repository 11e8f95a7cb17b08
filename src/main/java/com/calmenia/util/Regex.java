package com.calmenia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {

	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	/** Runs of digits. */
	public static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");

	/** A mainland mobile number, with or without the 86 country code. */
	public static final Pattern TELLPHONE_PATTERN = Pattern.compile("(?:86)?(1[0-9]{10})$");

	/** Text made of digits only. */
	public static final Pattern IS_NUMBER_PATTERN = Pattern.compile("[0-9]*");

	/**
	 * Every match of the matcher joined; where the pattern has groups, the groups of each match.
	 */
	public static String concatGroups(Matcher matcher) {
		StringBuilder b = new StringBuilder();
		int groups = matcher.groupCount();
		while (matcher.find()) {
			if (groups == 0) {
				b.append(matcher.group());
			} else {
				for (int i = 1; i <= groups; i++) {
					String s = matcher.group(i);
					if (s != null) {
						b.append(s);
					}
				}
			}
		}
		return b.toString();
	}
}
