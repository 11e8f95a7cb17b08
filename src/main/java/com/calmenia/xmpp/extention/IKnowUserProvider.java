/*
 * Parses a user IQ reply into a UserInfomationIQ that holds one Friend for each item element. It
 * reads pull events until the closing user tag. For each item start tag, it copies the tag's
 * attributes into the IQ's field map, builds a Friend from those fields, and then clears the map.
 */
package com.calmenia.xmpp.extention;

import com.calmenia.Config;
import com.calmenia.xmpp.service.Friend;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IKnowUserProvider implements IQProvider
{

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        UserInfomationIQ userInfoIQ = new UserInfomationIQ();
        userInfoIQ.setType(IQ.Type.RESULT);
        boolean done = false;
        while(!done){
            int eventType = parser.next();
            if(eventType == XmlPullParser.START_TAG){
                // Only item start tags are handled; any other start tag, including user, is passed
                // over by the next call to next().
                if(!parser.getName().equals("user") && parser.getName().equals("item")){
                    int k = parser.getAttributeCount();
                    if(-1!=k){
                    	for (int i = 0; i < k; i++){
                    		userInfoIQ.put(parser.getAttributeName(i),parser.getAttributeValue(i));
                        }
                        userInfoIQ.addFriend(parseFriend(parser,userInfoIQ));
                        // Clearing the map keeps this item's attributes from showing up in the
                        // next item's Friend.
                        userInfoIQ.clearAttributes();
                    }
                }
            }
            else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("user")){
                // Parsing continues until the closing user tag, not the closing tag of the IQ.
                done = true;
            }
        }
        return userInfoIQ;
    }
    
    private Friend parseFriend(XmlPullParser parser,UserInfomationIQ userInfoIQ)
    {
    	// The JID joins user_id to the configured domain, so user_id="42" gives "42@" followed by
    	// the domain. A missing user_id gives "null@" followed by the domain, because string
    	// concatenation writes a null as "null".
    	Friend friend = new Friend( userInfoIQ.getFieldValue("user_id") + "@" + Config.XMPP_DOMAIN ,userInfoIQ.getFieldValue("email") ,userInfoIQ.getFieldValue("nickName") ,userInfoIQ.getFieldValue("photoUrl") ,userInfoIQ.getFieldValue("userFlag")
    		   ,userInfoIQ.getFieldValue("signature"),userInfoIQ.getFieldValue("gender"),userInfoIQ.getFieldValue("favCount")
    		   ,userInfoIQ.getFieldValue("wordCount"),userInfoIQ.getFieldValue("subscribeFlag"));
    	// A missing or non-numeric longitude or latitude leaves this friend without a position.
    	try {
    		friend.setLongitudeAndLatitude(Double.parseDouble(userInfoIQ.getFieldValue("longitude"))
    				,Double.parseDouble(userInfoIQ.getFieldValue("latitude")));
    	} catch (NumberFormatException e) {
    	} catch (NullPointerException e) {
    	}
    	
    	friend.setTags(userInfoIQ.getFieldValue("userFlag"));
    	return friend;
    	}

}
