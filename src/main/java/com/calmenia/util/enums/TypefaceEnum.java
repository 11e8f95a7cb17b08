package com.calmenia.util.enums;

/**
 * The typefaces a page can be read in, saved by id.
 */
public enum TypefaceEnum {
	DEFAULT(0), SANS(1), SERIF(2), MONOSPACE(3);

	public final int id;

	TypefaceEnum(int id) {
		this.id = id;
	}

	/** The typeface with the id; DEFAULT for an unknown one. */
	public static TypefaceEnum getEnum(int id) {
		for (TypefaceEnum e : values()) {
			if (e.id == id) {
				return e;
			}
		}
		return DEFAULT;
	}
}
