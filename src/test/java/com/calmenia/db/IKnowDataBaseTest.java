/*
 * Exercises the shared database IKnow.mIKnowDataBase under Robolectric. A single user record is
 * written, updated and deleted. Posts are stored under a page number and read back newest first in
 * offset pages. post builds text posts with a fixed tag and a chosen timestamp, so only time
 * decides their order.
 */
package com.calmenia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calmenia.IKnow;
import com.calmenia.User;
import com.calmenia.data.QingBo;
import com.calmenia.data.QingboType;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IKnowDataBaseTest {

	private static QingBo post(String id, long time) {
		// The id is reused in the title and jid, keeping each post distinct.
		QingBo q = new QingBo(id, "title " + id, "subject", new Date(time), "", "author", "jid" + id);
		q.setQingboType(QingboType.text);
		q.setTag("tag");
		return q;
	}

	@Test
	public void keepsOneUserAndReadsItBack() {
		IKnowDataBase db = IKnow.mIKnowDataBase;
		// The database starts with no user.
		assertNull(db.getUser());
		User user = new User("u1", "secret", "a@b.c", "nick");
		user.setGender("1");
		db.addUser(user);
		// Updates a single column of the user found by its uid.
		db.updateUserInfo("u1", "signature", "hello");
		User read = db.getUser();
		assertEquals("u1", read.getUID());
		assertEquals("a@b.c", read.getEmail());
		assertEquals("nick", read.getNick());
		assertEquals("hello", read.getSignature());
		db.deleteUser();
		assertNull(db.getUser());
	}

	@Test
	public void postsOfAPageComeNewestFirstAndPageByOffset() {
		IKnowDataBase db = IKnow.mIKnowDataBase;
		// a, b and c go under 2 and d under 1, so d must not appear in the reads under 2.
		db.addQingbo(post("a", 1000), 2, "qingbo");
		db.addQingbo(post("b", 3000), 2, "qingbo");
		db.addQingbo(post("c", 2000), 2, "qingbo");
		db.addQingbo(post("d", 4000), 1, "qingbo");
		// From offset 0 under 2, two posts newest first: b (3000), then c (2000); offset 2 leaves
		// a (1000).
		List<QingBo> page = db.getQingbo(0, 2, 2, null);
		assertEquals("b", page.get(0).getID());
		assertEquals("c", page.get(1).getID());
		assertEquals(2, page.size());
		assertEquals("a", db.getQingbo(2, 2, 2, null).get(0).getID());
		// With -1 the maximum is 4000, d's time, though d was stored under 1.
		assertEquals(4000, db.getMaxQingboTime(-1, null));
	}
}
