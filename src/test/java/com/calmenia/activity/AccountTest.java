/*
 * Drives registration, login, profile editing, logout, tag subscription, avatars and identity tags
 * through real activities under Robolectric. These run against the local servers held in mServers,
 * which are created fresh before each test and stopped after it. Each test asserts on the UI side
 * (toasts and the next started activity) and on the server side through the XMPP profile store,
 * the app server's files and its sign-out record. Steps that start network work are followed by
 * StartTest.settle before their results are read.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.util.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The account over XMPP, from the user centre: register, log in, log out, the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Servers mServers;

	@Before
	public void start() throws Exception {
		mServers = new Servers();
	}

	@After
	public void stop() {
		mServers.stop();
	}

	/**
	 * Shared with other test classes. It fills in the email and password, taps the bind button,
	 * and settles so the registration has finished before the caller asserts.
	 */
	static RegisterActivity register(String email, String password) throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.user_mail_text)).setText(email);
		((EditText) register.findViewById(R.id.user_password)).setText(password);
		register.findViewById(R.id.button_binding).performClick();
		StartTest.settle(3000);
		return register;
	}

	@Test
	public void registeringSignsInAndOffersToFindFriends() throws Exception {
		RegisterActivity register = register("alice@example.com", "secret");
		Intent next = Shadows.shadowOf(register).getNextStartedActivity();
		assertEquals(SearchFriendsOptionActivity.class.getName(), next.getComponent().getClassName());
		// The user id is the MD5 string of the email, and the XMPP username is that id followed by
		// "@" and the server host.
		String uid = StringUtil.getMD5String("alice@example.com");
		assertEquals(uid + "@203.0.113.10", IKnow.mSystemConfig.getString("account_username"));
		assertEquals(uid, IKnow.mIKnowDataBase.getUser().getUID());
		assertEquals("alice@example.com", mServers.xmpp.profile(uid).get("email"));

		// The same email with a different password must be refused with the already-registered
		// toast.
		register("alice@example.com", "other");
		assertEquals("此邮箱已经被注册，请使用其他邮箱", ShadowToast.getTextOfLatestToast());

		// An empty password is refused before anything reaches XMPP, so profile returns null for
		// that address.
		register("amy@example.com", "");
		assertEquals("请先填写密码", ShadowToast.getTextOfLatestToast());
		assertEquals(null, mServers.xmpp.profile(StringUtil.getMD5String("amy@example.com")));
	}

	@Test
	public void logInWithStraySpacesIsTheRegisteredAccount() throws Exception {
		register("bob@example.com", "pw");
		// Removing the local user makes the login go to the server instead of reusing the stored
		// account.
		IKnow.mIKnowDataBase.deleteUser();
		login(" bob@example.com ", "pw");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// The stored uid is the MD5 of the address without the surrounding spaces, so the login
		// must trim the input before hashing.
		assertEquals(StringUtil.getMD5String("bob@example.com"), IKnow.mIKnowDataBase.getUser().getUID());
		assertEquals("bob@example.com", mServers.xmpp.profile(StringUtil.getMD5String("bob@example.com")).get("email"));

		LoginActivity bad = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) bad.findViewById(R.id.user_mail_text)).setText("not an address");
		// No settle follows this tap, so the address check and its toast must happen synchronously
		// within the click.
		bad.findViewById(R.id.button_binding).performClick();
		assertEquals("请先填写邮箱地址", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theProfileIsEditedOverXmppAndLogOutSignsOff() throws Exception {
		register("carol@example.com", "pw");
		String uid = StringUtil.getMD5String("carol@example.com");
		UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		StartTest.show(center);
		center.findViewById(R.id.layout_myinfo).performClick();
		Intent info = Shadows.shadowOf(center).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());

		// Built from the intent the user centre started, so the profile screen gets the same
		// extras as in the app.
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
		StartTest.settle(1000);
		profile.findViewById(R.id.layout_nick_name).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult edit = Shadows.shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(InforEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The edited value comes back as the action string of the result intent. The & and < >
		// characters are special in XMPP's XML, so this checks that they survive the round trip.
		Shadows.shadowOf(profile).receiveResult(edit.intent, android.app.Activity.RESULT_OK, new Intent("燕子&Co"));
		StartTest.settle(1000);
		profile.findViewById(R.id.layout_signature).performClick();
		Shadows.shadowOf(profile).receiveResult(Shadows.shadowOf(profile).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, new Intent("周末爬山 & 拍照 <日出>"));
		StartTest.settle(1000);
		assertEquals("燕子&Co", mServers.xmpp.profile(uid).get("nickName"));
		assertEquals("燕子&Co", IKnow.mIKnowDataBase.getUser().getNick());

		profile.findViewById(R.id.layout_sex).performClick();
		// With no gender set, the gender editor must open on the expected default spinner entry.
		InforEditActivity gender = Robolectric.buildActivity(InforEditActivity.class,
				Shadows.shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("保密", ((android.widget.Spinner) gender.findViewById(R.id.spinner_sex)).getSelectedItem());

		profile.findViewById(R.id.button_logout).performClick();
		StartTest.settle(500);
		// Logging out reports exactly this uid to the app server, clears the account
		// configuration, and makes a fresh user centre show its signed-out action layout.
		assertEquals("[" + uid + "]", mServers.app.signedOut().toString());
		assertEquals("已注销", ShadowToast.getTextOfLatestToast());
		assertEquals(false, ((IKnow) org.robolectric.RuntimeEnvironment.getApplication()).isAccountConfigured());
		UserCenterActivity out = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		assertEquals(android.view.View.VISIBLE, out.findViewById(R.id.layout_action).getVisibility());

		login("carol@example.com", "pw");
		// The signature was never reloaded locally after logout, so getting it back proves it was
		// stored on the server.
		assertEquals("周末爬山 & 拍照 <日出>", IKnow.mIKnowDataBase.getUser().getSignature());
	}

	private static void login(String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_mail_text)).setText(email);
		((EditText) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.button_binding).performClick();
		StartTest.settle(3000);
	}

	@Test
	public void theMainScreenSignsTheAccountInAndBindsTheSession() throws Exception {
		register("dave@example.com", "pw");
		IKnow app = (IKnow) org.robolectric.RuntimeEnvironment.getApplication();
		// Clearing the flag means that the main screen's own setup must sign in and bind the
		// session again.
		app.setSessionBinded(false);
		Robolectric.buildActivity(IKnowActivity.class).setup();
		StartTest.settle(3000);
		assertEquals(true, app.isSessionBinded());
		assertEquals(true, app.isConnected());
		assertEquals("dave@example.com", mServers.xmpp.profile(StringUtil.getMD5String("dave@example.com")).get("email"));
	}

	@Test
	public void aTagIsSubscribedAndUnsubscribedOrLoginAsked() throws Exception {
		Intent open = new Intent().putExtra("tag", new com.calmenia.data.SubscribeTag("music", "1"));
		TagQingboActivity out = Robolectric.buildActivity(TagQingboActivity.class, open).setup().get();
		// While signed out, the action button sends the user to login instead of subscribing.
		out.findViewById(R.id.button_action).performClick();
		assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(out).getNextStartedActivity().getComponent().getClassName());

		register("erin@example.com", "pw");
		String uid = StringUtil.getMD5String("erin@example.com");
		TagQingboActivity in = Robolectric.buildActivity(TagQingboActivity.class, open).setup().get();
		StartTest.settle(1000);
		in.findViewById(R.id.button_action).performClick();
		StartTest.settle(1500);
		// The first tap sets the server's subscribeFlag to the tag name and records the tag
		// locally. The second tap toggles it off, leaving an empty flag and no local record.
		assertEquals("music", mServers.xmpp.profile(uid).get("subscribeFlag"));
		assertEquals(true, IKnow.mIKnowDataBase.haveSubscribeTag(uid));
		in.findViewById(R.id.button_action).performClick();
		StartTest.settle(1500);
		assertEquals("", mServers.xmpp.profile(uid).get("subscribeFlag"));
		assertEquals(false, IKnow.mIKnowDataBase.haveSubscribeTag(uid));
	}

	@Test
	public void aNewAvatarIsUploadedAndSetOnTheProfile() throws Exception {
		register("fay@example.com", "pw");
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		StartTest.settle(1000);
		// A gallery that hands back nothing changes nothing.
		profile.findViewById(R.id.layout_head_info).performClick();
		// List item 1 is the gallery choice, and the result intent carries no data.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Shadows.shadowOf(profile).receiveResult(Shadows.shadowOf(profile).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, new Intent());
		pickPicture(profile, profile.findViewById(R.id.layout_head_info), "fay@example.com");
	}

	@Test
	public void theUserCentresPictureIsPickedAndUploaded() throws Exception {
		register("hal@example.com", "pw");
		UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		// The user centre is given a MyIKnowActivity parent before its picture is tapped.
		Shadows.shadowOf(center).setParent(Robolectric.buildActivity(MyIKnowActivity.class).setup().get());
		StartTest.settle(1000);
		pickPicture(center, center.findViewById(R.id.imageView_user_head), "hal@example.com");
	}

	/** Taps the picture, picks one from the gallery, and checks that it is the account's picture. */
	private void pickPicture(android.app.Activity screen, android.view.View picture, String email) throws Exception {
		pick(screen, picture);
		String key = IKnow.mIKnowDataBase.getUser().getImageId();
		// The local image id must equal the server profile's photoUrl, and the app server must
		// hold non-empty bytes under that key.
		assertEquals(key, mServers.xmpp.profile(StringUtil.getMD5String(email)).get("photoUrl"));
		assertEquals(true, mServers.app.file(key).length > 0);
	}

	/** Taps the picture and picks a 400x300 one from the gallery. */
	static void pick(android.app.Activity screen, android.view.View picture) throws Exception {
		// Writes a real 400x300 PNG, so the returned file Uri points at bytes that can be decoded.
		java.io.File file = java.io.File.createTempFile("avatar", ".png");
		android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(file));
		picture.performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		// The dialog's second item must start a content picker, whose result is then answered with
		// the file's Uri.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Shadows.shadowOf(screen).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(file)));
		StartTest.settle(2000);
	}

	@Test
	public void identityTagsAreChosenAndSetOnTheProfile() throws Exception {
		register("gus@example.com", "pw");
		String uid = StringUtil.getMD5String("gus@example.com");
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		StartTest.settle(1000);
		profile.findViewById(R.id.layout_flag).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult open = Shadows.shadowOf(profile).getNextStartedActivityForResult();
		// Built from a copy of the intent the profile started, as the system would deliver it.
		IndentityFlagActivity flags = Robolectric.buildActivity(IndentityFlagActivity.class, new Intent(open.intent)).setup().get();
		android.widget.GridView grid = (android.widget.GridView) flags.findViewById(R.id.gridView_flags);
		// Selects grid position 1, whose identity label is expected in the server's userFlag
		// afterwards.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		flags.findViewById(R.id.button_action).performClick();
		Shadows.shadowOf(profile).receiveResult(open.intent, android.app.Activity.RESULT_OK,
				Shadows.shadowOf(flags).getResultIntent());
		StartTest.settle(2000);
		assertEquals("老师", mServers.xmpp.profile(uid).get("userFlag"));
	}
}
