/*
 * Hosts tabs and puts a confirmation in front of exiting, from both the back key and the options
 * menu. Back asks first; on the positive button it stops the XMPP service, finishes, and ends the
 * process with System.exit(0). The menu's exit item asks the same question but only finishes. The
 * search key goes to onSearchRequested and every other key to the default dispatch. onCreate and
 * onResume both pass the parent activity to IKnow.setLight.
 */
package com.calmenia.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.util.MsgDialog;

public class MenuActivity extends TabActivity {
	private static final Intent SERVICE_INTENT = new Intent();
	
	static {
		SERVICE_INTENT.setComponent(
				new ComponentName("com.calmenia", "com.calmenia.xmpp.service.IKnowXmppService"));
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IKnow.setLight(getParent());
	}
	
	protected void onResume() {
		super.onResume();
		IKnow.setLight(getParent());
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// Only the down event of back is handled, and returning true consumes it; the matching up
		// event falls through to super.dispatchKeyEvent.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			MsgDialog.showB2Dilog(this, R.string.is_exit,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int witch) {
							switch (witch) {
							case DialogInterface.BUTTON_POSITIVE:
								// Stops the service explicitly before the process is ended below.
								MenuActivity.this.stopService(SERVICE_INTENT);
								MenuActivity.this.finish();
								System.exit(0);
								break;
							default:
								break;
							}
						}
					});
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			// Returns what onSearchRequested reports instead of dispatching the key.
			result = super.onSearchRequested();
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater infalter = getMenuInflater();
		infalter.inflate(R.menu.ikset, menu);

		// Items are taken by position, so the ikset menu needs at least three items, in the order
		// feedback, about, exit.
		MenuItem feedBack = menu.getItem(0);
		feedBack.setIcon(R.drawable.menu_feedback);
		feedBack.setOnMenuItemClickListener(FeedbackClickListener);

		MenuItem aboutUs = menu.getItem(1);
		aboutUs.setIcon(R.drawable.menu_about);
		aboutUs.setOnMenuItemClickListener(AboutClickListener);

		MenuItem exitSys = menu.getItem(2);
		exitSys.setIcon(R.drawable.menu_quit);
		exitSys.setOnMenuItemClickListener(ExitClickListener);
		return super.onCreateOptionsMenu(menu);
	}

	private MenuItem.OnMenuItemClickListener FeedbackClickListener = new MenuItem.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {
			Intent intent = new Intent(MenuActivity.this, FeedbackActivity.class);
			MenuActivity.this.startActivity(intent);
			// Returning false leaves the menu's default handling to run after the activity starts.
			return false;
		}

	};

	private MenuItem.OnMenuItemClickListener AboutClickListener = new MenuItem.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {
			Intent intent = new Intent(MenuActivity.this, AboutActivity.class);
			MenuActivity.this.startActivity(intent);
			return false;
		}

	};

	private MenuItem.OnMenuItemClickListener ExitClickListener = new MenuItem.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {
			MsgDialog.showB2Dilog(MenuActivity.this, R.string.is_exit,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int witch) {
							switch (witch) {
							case DialogInterface.BUTTON_POSITIVE:
								// Unlike the back-key path, this neither stops the service nor
								// calls System.exit.
								MenuActivity.this.finish();
								break;
							default:
								break;
							}
						}
					});
			return false;
		}

	};
}
