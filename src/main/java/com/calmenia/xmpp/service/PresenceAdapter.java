/*
 * Turns a Smack presence into a number from 100 to 500, together with its sender and status text.
 * The object is immutable and Parcelable for the service's listeners. The static getStatus also
 * works on its own, without building an adapter.
 */
package com.calmenia.xmpp.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

/**
 * A presence as it crosses the service's AIDL boundary: who, the status as a number (500 is
 * available), and the status text.
 */
public class PresenceAdapter implements Parcelable {

	public static final int STATUS_UNAVAILABLE = 100;
	public static final int STATUS_DND = 200;
	public static final int STATUS_XA = 300;
	public static final int STATUS_AWAY = 400;
	public static final int STATUS_AVAILABLE = 500;

	private final String mFrom;
	private final int mStatus;
	private final String mStatusText;

	public PresenceAdapter(Presence presence) {
		mFrom = presence.getFrom();
		mStatusText = presence.getStatus();
		mStatus = getStatus(presence);
	}

	/**
	 * Reads in writeToParcel's order: sender, status number, status text.
	 */
	private PresenceAdapter(Parcel in) {
		mFrom = in.readString();
		mStatus = in.readInt();
		mStatusText = in.readString();
	}

	/** The number of a smack presence. */
	public static int getStatus(Presence presence) {
		// Every type other than available, such as unavailable or subscribe, gives 100 whatever
		// its mode.
		if (presence.getType() != Presence.Type.available) {
			return STATUS_UNAVAILABLE;
		}
		Presence.Mode mode = presence.getMode();
		if (mode == Presence.Mode.dnd) {
			return STATUS_DND;
		} else if (mode == Presence.Mode.xa) {
			return STATUS_XA;
		} else if (mode == Presence.Mode.away) {
			return STATUS_AWAY;
		}
		// Available with mode chat, available or no mode at all gives 500. Example: available with
		// mode away gives 400.
		return STATUS_AVAILABLE;
	}

	public String getFrom() {
		return mFrom;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getStatusText() {
		return mStatusText;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFrom);
		dest.writeInt(mStatus);
		dest.writeString(mStatusText);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PresenceAdapter> CREATOR = new Parcelable.Creator<PresenceAdapter>() {
		@Override
		public PresenceAdapter createFromParcel(Parcel source) {
			return new PresenceAdapter(source);
		}

		@Override
		public PresenceAdapter[] newArray(int size) {
			return new PresenceAdapter[size];
		}
	};
}
