/*
 * Shows chat sessions, one row per conversation partner, with the partner's name, the time, the
 * last message, an avatar and an unread badge. The caller supplies the backing list, and the
 * adapter changes it in place. addRecvMsg folds each incoming or outgoing XMPP message into the
 * matching session or appends a new one. Rows are inflated once with a view holder and rebound on
 * every getView call.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.IKnow;
import com.calmenia.IKnowApiV4;
import com.calmenia.R;
import com.calmenia.data.IKnowMessage;
import com.calmenia.data.MessageSesstion;
import com.calmenia.image.ProfileImageCacheCallback;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.Message;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class SessionAdapter extends BaseAdapter
{
	/**
	 * Static HH:mm format shared by every instance. It is used when StringUtil.compareTime returns
	 * true for a session's timestamp.
	 */
	public static SimpleDateFormat	timeFormat = new SimpleDateFormat("HH:mm");
	
	private Context ctx = null;
	
	private LayoutInflater mInflater = null;
	public SessionAdapter(LayoutInflater inflater,List<MessageSesstion> list,Context ctx) {
		mInflater = inflater;
		this.list = list;
		this.ctx = ctx;
	}

	/**
	 * Updates the session with the other party, the one whose roster ID is the sender's (a received
	 * message) or the recipient's (a sent one) bare address, ignoring case. It sets subject and
	 * timestamp and writes them to the database. With no match a new session is appended.
	 */
	public void addRecvMsg(Message msg)
	{
		boolean bExist = false;

		Iterator<MessageSesstion> iterator = list.iterator();
		while(iterator.hasNext())
		{
			MessageSesstion session = iterator.next();
			// parseBareAddress strips the resource, so a sender of user@host/phone is compared as
			// user@host against each roster ID. The loop stops at the first match.
			if(StringUtils.parseBareAddress(msg.getFrom()).equalsIgnoreCase(session.getRosterID()) ||
					StringUtils.parseBareAddress(msg.getTo()).equalsIgnoreCase(session.getRosterID()))
			{
				bExist = true;
				session.setSubject(msg.getBody());
				session.setTimestamp(msg.getTimestamp());
				// Only a matched session is written to the database here. A new session built
				// below is only appended to the list.
				IKnow.mIKnowDataBase.updateSession(msg.getiKnowType(),msg.getBody(),session.getUID(),session.getRosterID(),false,msg.getTimestamp());
				break;
			}
		}
		if(!bExist)
		{
			String uid = StringUtils.parseBareAddress(IKnow.mUser.getUID());
			String rosterID = "";
			
			// For a new session the roster ID comes from parseName, which keeps only the part
			// before "@". The matching above compares whole bare addresses.
			if(msg.getFrom().equalsIgnoreCase(IKnow.mUser.getUID()))
			{
				// A message from the current user is outgoing, so the partner is the recipient.
				rosterID = StringUtils.parseName(msg.getTo());
			}
			else {
				
				rosterID = StringUtils.parseName(msg.getFrom());
			}
			MessageSesstion session  = new MessageSesstion(msg.getiKnowType(),uid,rosterID);
			session.setSubject(msg.getBody());
			session.setTimestamp(msg.getTimestamp());
			
			// This also changes the caller's list. addRecvMsg does not call notifyDataSetChanged
			// itself.
			list.add(session);
		}
		
	}
	
	public void clear()
	{
		list.clear();
	}
	
	/**
	 * This is the same list object the constructor received, so clear and deleteMsg empty or
	 * shrink the caller's list.
	 */
	List<MessageSesstion> list = null;
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public MessageSesstion getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MessageSesstion msgItem = getItem(position);

		if(convertView == null)
		{
			convertView = newView();
		}
		
		fillDataToView(msgItem,convertView);

		return convertView;
	}

	private View newView()
	{
		ViewHoler holder = new ViewHoler();
		View sessionLayout = mInflater.inflate(R.layout.msg_session_item, null);
		holder.mUserHead = (ImageView)sessionLayout.findViewById(R.id.imageView_user_head);
		holder.mUserName = (TextView)sessionLayout.findViewById(R.id.textView_user_name);
		holder.mDate     = (TextView)sessionLayout.findViewById(R.id.textView_date);
		holder.mMsg      = (TextView)sessionLayout.findViewById(R.id.textView_msg);
		holder.mUnReadCount  = (TextView)sessionLayout.findViewById(R.id.textView_unread_count);
		sessionLayout.setTag(holder);
		return sessionLayout;
	}

	public void deleteMsg(int index)
	{
		list.remove(index);
	}
	
	private void fillDataToView(MessageSesstion msgItem, View convertView)
	{
		ViewHoler holder = (ViewHoler)convertView.getTag();
		
		holder.mUserName.setText(msgItem.getRosterName());
		
		// A new MM-dd HH:mm format is made on each bind and is used when StringUtil.compareTime
		// returns false.
		SimpleDateFormat dateFormatTime = new SimpleDateFormat("MM-dd HH:mm");

		boolean compareTime = StringUtil.compareTime(msgItem.getTimestamp());
		if(compareTime)
		{
			holder.mDate.setText(timeFormat.format(msgItem.getTimestamp()));
		}
		else
		{
			holder.mDate.setText(dateFormatTime.format(msgItem.getTimestamp()));
		}
		holder.mMsg.setText(msgItem.getSubject());
		
		if(!StringUtil.isEmpty(msgItem.getAvatar()))
		{
			IKnow.mProfileImageCacheManager.displayProfileBimap(holder.mUserHead,IKnowApiV4.formatFileUrl(msgItem.getAvatar()));
		}
		else {
			// Without an avatar URL, the default head is set explicitly so a recycled row does not
			// keep a previous avatar.
			holder.mUserHead.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_head));
		}
		
		// set unread
		int nUnreadCount = msgItem.getUnread();
		// A zero or negative count hides the badge, which a recycled row may still be showing.
		if(nUnreadCount > 0)
		{
			holder.mUnReadCount.setVisibility(View.VISIBLE);
			holder.mUnReadCount.setText(String.valueOf(nUnreadCount));
		}
		else {
			
			holder.mUnReadCount.setVisibility(View.GONE);
		}
		
	}
	
	private class ViewHoler
	{
		public ImageView mUserHead;
		public TextView mUserName;
		public TextView mDate;
		public TextView mMsg;
		public TextView mUnReadCount;

	}

	public class ConverViewClickListener implements View.OnClickListener
	{
		IKnowMessage msgItem = null;
		
		public ConverViewClickListener(IKnowMessage item)
		{
			msgItem = item;
		}
		@Override
		public void onClick(View arg0)
		{
			
		}

	}

	private class CallBack implements ProfileImageCacheCallback{

		@Override
		public void refresh(String url, Bitmap bitmap) {
			// Redraws the whole list once an image arrives. The url and bitmap arguments are
			// ignored.
			notifyDataSetChanged();
		}
		
	}
	
	
}
