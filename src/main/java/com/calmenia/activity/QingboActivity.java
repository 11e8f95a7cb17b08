/*
 * Empty Activity subclass with no behaviour of its own.
 */
package com.calmenia.activity;

import android.app.Activity;

public class QingboActivity extends Activity {
}
