/*
 * Checks the screens for finding people against running XMPP and app servers. Before each test two
 * other users sign in on their own connections and set a nickname and a place, then this device's
 * account is registered and the main screen is set up. Each test opens one finding screen, waits
 * for its loads, and counts the data rows of its list, reading single rows through the helpers
 * below.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.calmenia.R;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.extention.UserInfomationIQ;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Finding people: recommended, by nickname, nearby, online; other users on their own devices.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * Made fresh before each test and stopped after it; the other users' connections and the app
	 * server's url come from it.
	 */
	private Servers mServers;

	/** Another user on their own device, with a nickname and a place. */
	private String other(String email, String nick, double lat, double lon) throws Exception {
		// The user id is the email run through StringUtil.getMD5String; the recommended test
		// derives Zoe's id the same way to publish as her.
		String id = StringUtil.getMD5String(email);
		XMPPConnection c = mServers.other(id);
		UserInfomationIQ iq = new UserInfomationIQ();
		// A SET carries the nickname and the place as strings, so 31.23 goes as "31.23"; the
		// connection is left open and is cut only when the servers stop.
		iq.setType(IQ.Type.SET);
		iq.put("nickName", nick);
		iq.put("latitude", String.valueOf(lat));
		iq.put("longitude", String.valueOf(lon));
		c.sendPacket(iq);
		return id;
	}

	@Before
	public void start() throws Exception {
		mServers = new Servers();
		// The other users come first, so the servers know them before this device's account and
		// main screen come up.
		other("zoe@example.com", "Zoe", 31.23, 121.47);
		other("bob@example.com", "Bob", 39.90, 116.40);
		AccountTest.register("yan@example.com", "pw");
		Robolectric.buildActivity(IKnowActivity.class).setup();
		StartTest.settle(2000);
	}

	@After
	public void stop() {
		mServers.stop();
	}

	private static int rows(ListView list) {
		// The adapter counts header and footer views too; subtracting both leaves the data rows
		// only.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void recommendedUsersAreThoseWhoPost() throws Exception {
		ReadingTest.publish(mServers.app.url(), StringUtil.getMD5String("zoe@example.com"), "a", "x", "<p>a</p>");
		SearchFriendsOptionActivity find = Robolectric.buildActivity(SearchFriendsOptionActivity.class).setup().get();
		StartTest.settle(2500);
		StartTest.show(find);
		// Only Zoe has posted, so she is expected to be the one recommended user.
		assertEquals(1, rows((ListView) find.findViewById(R.id.new_list)));
		assertEquals("Zoe", row((ListView) find.findViewById(R.id.new_list), R.id.textView_friends_name));
	}

	private static String row(ListView list, int view) {
		// Position getHeaderViewsCount() is the first data row; getView with a null convert view
		// builds a fresh row to read the text from.
		return ((android.widget.TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(view))
				.getText().toString();
	}

	@Test
	public void byNicknameFromTheEditorsResult() throws Exception {
		// With lbs false the list searches by the nick extra; "Zo" matches Zoe and not Bob, hence
		// one row.
		NearByListActivity byNick = Robolectric.buildActivity(NearByListActivity.class,
				new Intent().putExtra("lbs", false).putExtra("nick", "Zo")).setup().get();
		StartTest.settle(2000);
		assertEquals(1, rows((ListView) byNick.findViewById(R.id.new_list)));

		SearchFriendsOptionActivity find = Robolectric.buildActivity(SearchFriendsOptionActivity.class).setup().get();
		find.findViewById(R.id.layout_name).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult edit = org.robolectric.Shadows.shadowOf(find).getNextStartedActivityForResult();
		// The name editor is expected to be started for result with 11 in its code extra.
		assertEquals(11, edit.intent.getIntExtra("code", 0));
		// The editor's result carries "Bo" as the intent's action; the option screen then starts
		// the list, which should find Bob only.
		org.robolectric.Shadows.shadowOf(find).receiveResult(edit.intent, android.app.Activity.RESULT_OK, new Intent("Bo"));
		Intent list = org.robolectric.Shadows.shadowOf(find).getNextStartedActivity();
		NearByListActivity found = Robolectric.buildActivity(NearByListActivity.class, list).setup().get();
		StartTest.settle(2000);
		assertEquals(1, rows((ListView) found.findViewById(R.id.new_list)));
	}

	@Test
	public void nearTheDeviceSortedByDistance() throws Exception {
		// Zoe at 31.23,121.47 is 0.03 degrees off in both latitude and longitude from
		// 31.20,121.50, about 3.3 km and 2.9 km, which comes to 4.4 km; Bob, near 39.90,116.40, is
		// expected not to be listed.
		NearByListActivity near = Robolectric.buildActivity(NearByListActivity.class,
				new Intent().putExtra("lbs", true).putExtra("lat", 31.20).putExtra("lon", 121.50)).setup().get();
		StartTest.settle(2000);
		assertEquals(1, rows((ListView) near.findViewById(R.id.new_list)));
		assertEquals("4.4km", row((ListView) near.findViewById(R.id.new_list), R.id.textView_distance));
	}

	@Test
	public void onlineUsersAndTheNearbyAndFriendInfoScreens() throws Exception {
		OnlineUserActivity online = Robolectric.buildActivity(OnlineUserActivity.class).setup().get();
		StartTest.settle(2000);
		// Zoe and Bob, both signed in during start, make the two rows.
		assertEquals(2, rows((ListView) online.findViewById(R.id.new_list)));
		// The nearby and friend info screens are only set up and shown, with no assertion on their
		// content.
		StartTest.show(Robolectric.buildActivity(NearByActivity.class).setup().get());
		StartTest.show(Robolectric.buildActivity(FriendInfoActivity.class).setup().get());
	}
}
