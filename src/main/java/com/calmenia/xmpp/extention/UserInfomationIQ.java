/*
 * IQ that carries user data in three stores. childList holds name/value fields, which are written
 * as child elements; IKnowUserProvider also uses it as scratch space for each item's attributes.
 * chileAttributes maps an element name to its attributes, and each entry is written as one empty
 * element. mFriendList is filled during parsing. getChildElementXML writes the attributed elements
 * first and the field elements second, all inside a single user element. Within each group, the
 * order follows HashMap iteration and is not fixed.
 */
package com.calmenia.xmpp.extention;

import com.calmenia.xmpp.service.Friend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class UserInfomationIQ extends IQ
{
	private Map<String, String> childList;
	private Map<String, Map<String, String>> chileAttributes;
	
	/*
	 * 用于存储好友列表
	 */
	private List<Friend> mFriendList;

	public UserInfomationIQ()
	{
		childList = new HashMap<String, String>();
		chileAttributes = new HashMap<String, Map<String, String>>();
		mFriendList = new ArrayList<Friend>() ;
	}
	
	public Map<String, String> getAttributes()
	{
		return childList;
	}
	
	public void put(String name, String sid)
	{
		childList.put(name, sid);
	}
	
	/**
	 * Calls with the same elementName add attributes to one element, and a repeated attribute name
	 * replaces the earlier value.
	 */
	public void addAttributes(String elementName, String Name, String value)
	{
		if (chileAttributes.containsKey(elementName))
		{
			Map<String, String> attrs = chileAttributes.get(elementName);
			attrs.put(Name, value);
		}
		else
		{
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put(Name, value);
			chileAttributes.put(elementName, attrs);
		}
	}
	
	/**
	 * Clears only the name/value fields; chileAttributes and the friend list are left as they are.
	 */
	public void clearAttributes()
	{
		childList.clear();
	}
	
	public Friend getFriendByIndex(int i){
		// An out-of-range index returns null instead of throwing.
		return (i>=0 &&  i< mFriendList.size())?mFriendList.get(i):null;
	}
	
	public void addFriend(Friend friend)
	{
		mFriendList.add(friend) ;
	}
	
	
	//取好友列表的数量
	public int getFriendListCount(){
		return mFriendList.size();
	}
	
	public void clearFriendList(){
		mFriendList.clear();
	}

	/**
	 * Returns null when no value was stored under field.
	 */
	public String getFieldValue(String field){
		return childList.get(field);
	}
	
	@Override
	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<user xmlns=\"http://www.imiknow.com/iks/xmpp/iq/user\">");
		if (chileAttributes.size() > 0)
		{
			Iterator<Map.Entry<String, Map<String, String>>> iter = chileAttributes.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, Map<String, String>> enty = iter.next();
				String chileName = enty.getKey();
				Map<String, String> attrs = enty.getValue();
				// For example, addAttributes("item", "id", "7") is written as <item id="7" />,
				// with a space before the closing slash.
				buf.append("<" + chileName + " ");
				
				Iterator<Map.Entry<String, String>> attrIter = attrs.entrySet().iterator();
				while(attrIter.hasNext())
				{
					Map.Entry<String, String> attr = attrIter.next();
					buf.append(attr.getKey() + "=");
					buf.append("\"" + StringUtils.escapeForXML(attr.getValue()) + "\"");
					buf.append(" ");
				}
				buf.append("/>");
			}
		}
		
		// Example: put("email", "a&b") is written as <email>a&amp;b</email>.
		if(childList != null && childList.size()>0)
		{
			Iterator<String> itr= childList.keySet().iterator();
			while (itr.hasNext()) 
			{
				String name = itr.next();				
				String value = childList.get(name);
				// Element names are written exactly as stored, and only the values are escaped, so
				// each name must already be a valid XML element name.
				buf.append("<").append(name).append(">");
				buf.append(StringUtils.escapeForXML(value));
				buf.append("</").append(name).append(">");
			}			
		}
		buf.append("</user>");
		return buf.toString();
	}
}
