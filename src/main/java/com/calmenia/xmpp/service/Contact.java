package com.calmenia.xmpp.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A roster entry as it crosses the service's AIDL boundary: the bare JID, the resource chosen to
 * talk to, the name, and the presence (status, one of PresenceAdapter's numbers, and its text).
 */
public class Contact implements Parcelable {

	private String mJID;
	private String mSelectedRes;
	private String mName;
	private int mStatus;
	private String mMsgState;

	public Contact(String jid) {
		mJID = StringUtils.parseBareAddress(jid);
		mName = StringUtils.parseName(jid);
		String res = StringUtils.parseResource(jid);
		mSelectedRes = res.length() == 0 ? null : res;
	}

	private Contact(Parcel in) {
		mJID = in.readString();
		mSelectedRes = in.readString();
		mName = in.readString();
		mStatus = in.readInt();
		mMsgState = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJID);
		dest.writeString(mSelectedRes);
		dest.writeString(mName);
		dest.writeInt(mStatus);
		dest.writeString(mMsgState);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/** The local part of the JID, the user's id. */
	public String getID() {
		return StringUtils.parseName(mJID);
	}

	public String getJID() {
		return mJID;
	}

	/** The JID with the chosen resource, or the bare JID when none is chosen. */
	public String getJIDWithRes() {
		return mSelectedRes == null ? mJID : mJID + "/" + mSelectedRes;
	}

	/** The resource chosen to talk to, or null. */
	public String getSelectedRes() {
		return mSelectedRes;
	}

	public void setSelectedRes(String res) {
		mSelectedRes = res;
	}

	public String getName() {
		return mName;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void setMsgState(String msgState) {
		mMsgState = msgState;
	}
}
