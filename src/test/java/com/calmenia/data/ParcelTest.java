/*
 * Writes a post, a subscribed tag with child tags and a message into one Parcel each, with a
 * marker string after the value. Reading that marker back checks that each type reads exactly the
 * bytes it wrote, so later fields in a parcel stay in place.
 */
package com.calmenia.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.TagResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Posts, tags and messages handed to another screen cross a parcel whole, and leave what follows them in place.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	private static <T extends Parcelable> T roundTrip(Parcelable value) {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(value, 0);
		parcel.writeString("next");
		// Rewinds to the start before reading; without it, reads would begin past the written
		// data.
		parcel.setDataPosition(0);
		T back = parcel.readParcelable(ParcelTest.class.getClassLoader());
		assertEquals("next", parcel.readString());
		parcel.recycle();
		return back;
	}

	@Test
	public void aPostWithoutDateOrTypeATagWithChildrenAndAMessageComeBack() throws Exception {
		// The null and empty arguments in fourth and fifth place give a post with no date or type.
		QingBo post = roundTrip(new QingBo("1", "title", "subject", null, "", "author", "jid"));
		assertEquals("title", post.getTitle());
		SubscribeTag music = roundTrip(new SubscribeTag(new TagResponse(
				new JSONObject("{\"name\":\"music\",\"system\":true,\"children\":[\"rock\",\"jazz\"]}"))));
		assertEquals("[rock, jazz]", String.valueOf(music.getChildList()));
		// roundTrip's marker check is the only assertion for the empty message.
		roundTrip(new IKnowMessage());
	}
}
