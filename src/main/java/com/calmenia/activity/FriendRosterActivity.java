/*
 * An activity with no behaviour beyond the platform Activity defaults.
 */
package com.calmenia.activity;

import android.app.Activity;

public class FriendRosterActivity extends Activity{
}
