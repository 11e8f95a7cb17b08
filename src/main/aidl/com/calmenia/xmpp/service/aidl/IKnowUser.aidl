package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.Friend;

/** The signed-in user's profile and the user queries, over the server's custom IQs. */
interface IKnowUser {
    boolean updateUserEmail(String eMail);
    boolean updateUserInfo(String header, String nick, String userAuthority, String mood, String gender);
    boolean updateUserPhoto(String photoUrl);
    boolean updateUserLocation(double longitude, double latitude);
    boolean updateUsersubscribeTags(String tags);
    Friend getUserInfo(String id);
    boolean bindSession(String sessionID);
    boolean chagePassword(String newPassword);
    boolean subscribeTag(String tags);
    boolean cancelFollow(String id, String nick);
    boolean followFriend(String id, String nick);
    List<Friend> getNearByFriends(double longitude, double latitude, double distance, int offset, int length);
    List<Friend> queryFriendsByNick(String nickName, int offset, int length);
    boolean queryOnlineUsers();
}
