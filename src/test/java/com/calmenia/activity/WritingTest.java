/*
 * Tests publishing, listing, commenting on, deleting and favoriting posts as a registered user,
 * with servers created per test. Setup registers an account and builds IKnowActivity, settling 2 s
 * so its startup work finishes first. write drives the compose flow: the chooser starts
 * WriteBlogActivity, the title and text are typed, and the action button publishes with a 2 s
 * settle. Lists are read through ReadingTest.posts. refreshData followed by a settle reloads them
 * after each change.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.QingBo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Writing and deleting posts, and favorites, signed in over the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WritingTest {

	private Servers mServers;

	@Before
	public void start() throws Exception {
		mServers = new Servers();
		AccountTest.register("wendy@example.com", "pw");
		// Building the main screen runs its startup work for the new account before any test body.
		Robolectric.buildActivity(IKnowActivity.class).setup();
		StartTest.settle(2000);
	}

	@After
	public void stop() {
		mServers.stop();
	}

	private WriteBlogActivity write(String title, String text) throws Exception {
		ChoseBolgActivity chose = Robolectric.buildActivity(ChoseBolgActivity.class).setup().get();
		// The text choice starts the writer, whose intent is read back and built.
		chose.findViewById(R.id.post_text).performClick();
		Intent open = Shadows.shadowOf(chose).getNextStartedActivity();
		WriteBlogActivity writer = Robolectric.buildActivity(WriteBlogActivity.class, open).setup().get();
		StartTest.settle(500);
		((EditText) writer.findViewById(R.id.editetext_title)).setText(title);
		((EditText) writer.findViewById(R.id.editetext_subject)).setText(text);
		writer.findViewById(R.id.button_action).performClick();
		StartTest.settle(2000);
		return writer;
	}

	@Test
	public void aTextPostIsPublishedListedAndDeleted() throws Exception {
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		StartTest.settle(1000);
		// The nickname is set through the profile's result flow before writing, so posts and
		// comments carry it.
		profile.findViewById(R.id.layout_nick_name).performClick();
		// The reply intent carries the new nickname "Nora" as its action string.
		Shadows.shadowOf(profile).receiveResult(Shadows.shadowOf(profile).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, new Intent("Nora"));
		StartTest.settle(1000);
		AccountTest.pick(profile, profile.findViewById(R.id.layout_head_info));
		// The angle brackets check that the body is shown literally, as asserted on the page
		// below.
		WriteBlogActivity writer = write("My day", "Went <home>");
		// After publishing, the writer opens MyQingboActivity.
		assertEquals(MyQingboActivity.class.getName(),
				Shadows.shadowOf(writer).getNextStartedActivity().getComponent().getClassName());
		write("Second", "more");
		MyQingboActivity mine = Robolectric.buildActivity(MyQingboActivity.class).setup().get();
		mine.refreshData();
		StartTest.settle(1500);
		assertEquals(2, ReadingTest.posts(mine).getCount());
		// With two posts, the first one written, "My day", is at index 1.
		QingBo post = ReadingTest.posts(mine).getItem(1);
		assertEquals("My day", post.getTitle());
		NewQingboActivity latest = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		StartTest.settle(1500);
		assertEquals(2, ReadingTest.posts(latest).getCount());
		// getView builds row 0 directly; the settle lets its author name and head picture load.
		android.view.View row = ReadingTest.posts(latest).getView(0, null, null);
		StartTest.settle(1000);
		assertEquals("Nora", ((android.widget.TextView) row.findViewById(R.id.textView_author_name)).getText());
		android.graphics.drawable.Drawable head = ((android.widget.ImageView) row.findViewById(R.id.profile_image)).getDrawable();
		assertEquals(4.0 / 3, (double) head.getIntrinsicWidth() / head.getIntrinsicHeight(), 0.01);
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("qingbo", post)).setup().get();
		((EditText) comments.findViewById(R.id.EditText_comment)).setText("mine");
		comments.findViewById(R.id.button_send_comment).performClick();
		StartTest.settle(800);
		// The sent comment is listed first under the author's nickname.
		assertEquals("Nora", ((com.calmenia.data.Comment) ((android.widget.ListView) comments
				.findViewById(R.id.myListView_comment)).getAdapter().getItem(0)).getUName());

		PageActivity page = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("item", post)).setup().get();
		StartTest.settle(1500);
		StartTest.show(page);
		// The page's content holds the body as one literal entry.
		assertEquals("[Went <home>]", ReadingTest.page(page).toString());
		page.findViewById(R.id.button_delete).performClick();
		// Confirming the delete dialog; success shows the toast checked next.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.settle(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// Both lists reload from the server; each keeps only "Second".
		mine.refreshData();
		latest.refreshData();
		StartTest.settle(1500);
		assertEquals(1, ReadingTest.posts(latest).getCount());
		assertEquals(1, ReadingTest.posts(mine).getCount());
		assertEquals("Second", ReadingTest.posts(mine).getItem(0).getTitle());
	}

	@Test
	public void aPicturePostUploadsItsPicture() throws Exception {
		// A 1600x1200 PNG in a temp file is the picture to pick.
		java.io.File picture = java.io.File.createTempFile("picture", ".png");
		android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picture));
		ChoseBolgActivity chose = Robolectric.buildActivity(ChoseBolgActivity.class).setup().get();
		chose.findViewById(R.id.post_photo).performClick();
		WriteBlogActivity writer = Robolectric.buildActivity(WriteBlogActivity.class,
				Shadows.shadowOf(chose).getNextStartedActivity()).setup().get();
		StartTest.settle(500);
		// Choosing position 1 in the dialog's list starts an activity for result, answered next
		// with the file's URI.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(writer).getNextStartedActivityForResult();
		Shadows.shadowOf(writer).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(picture)));
		((EditText) writer.findViewById(R.id.editetext_subject)).setText("what is this in English?");
		writer.findViewById(R.id.button_action).performClick();
		StartTest.settle(2000);
		// The toast confirms the publish before the list is reloaded.
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		list.refreshData();
		StartTest.settle(1500);
		QingBo post = ReadingTest.posts(list).getItem(0);
		assertEquals(com.calmenia.data.QingboType.image, post.getType());
		String image = post.getThumbnailUrl().replaceAll(".*/files", "").replace("?size=thumbnail", "");
		// The server holds a non-empty file at that path.
		assertTrue(mServers.app.file(image).length > 0);
		PageActivity page = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("item", post)).setup().get();
		StartTest.settle(1500);
		// The page shows the resized image URL first, then the text.
		assertEquals("[" + com.calmenia.IKnowApiV4.getResizeContentImageUrl(image) + ", what is this in English?]",
				ReadingTest.page(page).toString());
	}

	@Test
	public void publishingNothingIsRefused() throws Exception {
		// Both title and text are empty.
		write("", "");
		assertEquals("没有可分享的内容", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoritesAreKeptLocallyAndOnTheServerAndRestored() throws Exception {
		write("Fav me", "x");
		write("And me", "y");
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		list.refreshData();
		StartTest.settle(1500);
		// Each page's favorite click stores the post locally and syncs it; the settles let both
		// finish.
		for (int i = 0; i < 2; i++) {
			PageActivity page = Robolectric.buildActivity(PageActivity.class,
					new Intent().putExtra("item", ReadingTest.posts(list).getItem(i))).setup().get();
			StartTest.settle(1500);
			page.findViewById(R.id.button_fav).performClick();
			StartTest.settle(1500);
		}
		assertEquals("已同步至服务器", ShadowToast.getTextOfLatestToast());
		assertEquals(2, IKnow.mIKnowDataBase.getFavoriteQingBoCount());

		MyFavoriteActivity favorites = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
		StartTest.settle(1500);
		ListView rows = (ListView) favorites.findViewById(R.id.new_list);
		assertEquals(2, rows.getAdapter().getCount());

		// Every local favorite is removed, so startSycn(4, null) must restore both from the
		// server.
		for (QingBo q : IKnow.mIKnowDataBase.getFavoriteQingbo(0, 999)) {
			IKnow.mIKnowDataBase.removeFavoriteQingbo(q);
		}
		favorites.startSycn(4, null);
		StartTest.settle(1500);
		assertEquals(2, IKnow.mIKnowDataBase.getFavoriteQingBoCount());
	}
}
