package com.calmenia.util.enums;

/**
 * The kinds of row a post's HTML is read into.
 */
public enum IKTagEnum {
	TEXT, PHASE, STYLEPHASE, A, BR, IMAGE, AUDIO, VIDEO
}
