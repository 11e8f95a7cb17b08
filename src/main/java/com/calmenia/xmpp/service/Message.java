/*
 * Carries a chat message across the service boundary as a Parcelable. It is built either from a
 * recipient and a type, or from a Smack message whose type is turned into one of the MSG_TYPE
 * numbers. The fields travel through writeToParcel and the Parcel constructor in one fixed order,
 * with the timestamp sent as epoch milliseconds. Callers set status and iKnowType after
 * construction.
 */
package com.calmenia.xmpp.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A chat message as it crosses the service's AIDL boundary. type is the XMPP message type as a
 * number; iKnowType is the app's kind of content: 16 text, 17 image, 18 audio.
 */
public class Message implements Parcelable {

	public static final int MSG_TYPE_NORMAL = 100;
	public static final int MSG_TYPE_CHAT = 200;
	public static final int MSG_TYPE_GROUP_CHAT = 300;
	public static final int MSG_TYPE_ERROR = 400;

	private int mType;
	private String mBody;
	private String mSubject;
	private String mTo;
	private String mFrom;
	private String mThread;
	private Date mTimestamp;
	private int mStatus;
	/**
	 * New messages count as text (16) until setiKnowMsgType says otherwise.
	 */
	private int miKnowType = 16;

	public Message(String to, int type) {
		mTo = to;
		mType = type;
		// The timestamp is when this object is built, received messages included.
		mTimestamp = new Date();
	}

	public Message(String to) {
		this(to, MSG_TYPE_CHAT);
	}

	public Message(org.jivesoftware.smack.packet.Message smackMsg) {
		this(smackMsg.getTo(), typeOf(smackMsg.getType()));
		mFrom = smackMsg.getFrom();
		mBody = smackMsg.getBody();
		mSubject = smackMsg.getSubject();
		mThread = smackMsg.getThread();
		// For an error message, the body is replaced by the error's text when the packet has one.
		if (mType == MSG_TYPE_ERROR && smackMsg.getError() != null) {
			mBody = smackMsg.getError().getMessage();
		}
	}

	/**
	 * Must read in exactly writeToParcel's order: type, to, body, subject, thread, from,
	 * timestamp, status, iKnowType. Any mismatch shifts every later field.
	 */
	protected Message(Parcel in) {
		mType = in.readInt();
		mTo = in.readString();
		mBody = in.readString();
		mSubject = in.readString();
		mThread = in.readString();
		mFrom = in.readString();
		mTimestamp = new Date(in.readLong());
		mStatus = in.readInt();
		miKnowType = in.readInt();
	}

	private static int typeOf(org.jivesoftware.smack.packet.Message.Type type) {
		if (type == org.jivesoftware.smack.packet.Message.Type.chat) {
			return MSG_TYPE_CHAT;
		} else if (type == org.jivesoftware.smack.packet.Message.Type.groupchat) {
			return MSG_TYPE_GROUP_CHAT;
		} else if (type == org.jivesoftware.smack.packet.Message.Type.error) {
			return MSG_TYPE_ERROR;
		}
		// Normal, headline and a null type all map to MSG_TYPE_NORMAL.
		return MSG_TYPE_NORMAL;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeString(mTo);
		dest.writeString(mBody);
		dest.writeString(mSubject);
		dest.writeString(mThread);
		dest.writeString(mFrom);
		// Writes the timestamp as epoch milliseconds, so the timestamp must be non-null when the
		// message is parcelled.
		dest.writeLong(mTimestamp.getTime());
		dest.writeInt(mStatus);
		dest.writeInt(miKnowType);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getTo() {
		return mTo;
	}

	public void setTo(String to) {
		mTo = to;
	}

	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public String getThread() {
		return mThread;
	}

	public void setThread(String thread) {
		mThread = thread;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(Date date) {
		mTimestamp = date;
	}

	/** The sending status of the message, as MessageStatusCallback reports it. */
	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Sets the same field as setStatus.
	 */
	public void setMessageStatus(int status) {
		mStatus = status;
	}

	public int getiKnowType() {
		return miKnowType;
	}

	public void setiKnowMsgType(int type) {
		miKnowType = type;
	}
}
