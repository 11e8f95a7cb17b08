/*
 * Holds one audio item: its identifier, lyric text, download URL and resume position. Setting the
 * identifier also builds the download URL.
 */
package com.calmenia.view.widget.media;

import com.calmenia.IKnowApiV4;
import com.calmenia.ServerPath;

import java.util.Map;

public class IKAudioInfo {

	private String enumber = null;
	private String url = null;
	private String lrc = null;
	private long playTime = 0;

	public IKAudioInfo() {

	}

	/**
	 * Takes the identifier from src, which also builds the URL, and the lyric text from lrc; both
	 * values are cast to String.
	 */
	public IKAudioInfo(Map<String, Object> parm) {
		setEnumber((String) parm.get("src"));
		setLrc((String) parm.get("lrc"));
	}

	public String getEnumber() {
		return enumber;
	}

	public void setEnumber(String enumber) {
		this.enumber = enumber;
		// Setting the identifier replaces any URL that was set before.
		this.url = ServerPath.fillPath("/download.do?enumber="
				+ enumber);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		// When the URL contains "..", everything up to and including it is replaced with a fixed
		// FTP host prefix. The stored url is overwritten, so later calls see the rewritten value.
		// For example, "/a/../b.mp3" keeps only "/b.mp3" after the prefix.
		int pos = url.indexOf("..");
		if (-1 != pos) {
			url = url.substring(pos + 2);
			url = "ftp://203.0.113.10" + url;
		}
		return IKnowApiV4.formatFileUrl(url);
	}

	public String getLrc() {
		return lrc;
	}

	public void setLrc(String lrc) {
		this.lrc = lrc;
	}
	

	public long getPlayTime() {
		return playTime;
	}

	public void setPlayTime(long playTime) {
		this.playTime = playTime;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash both use toString, so two items match when their identifier and play
		// time are equal; URL and lyrics play no part.
		return o instanceof IKAudioInfo ? o.toString().equals(toString())
				: false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return enumber + " (" + playTime + ")";
	}

}
