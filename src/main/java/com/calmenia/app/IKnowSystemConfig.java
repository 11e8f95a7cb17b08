/*
 * Stores typed settings in the app's shared preferences (IKnow.mPref), using strings as the common
 * format: ints, booleans, longs and floats are written as decimal text. A missing key reads as the
 * empty string, so numeric getters return 0, and the reader-setting getters turn that 0 into a
 * default. A separate properties file at SystemUtil's config path holds a source.type entry, which
 * refSystemSourceType keeps in step with the SYS_SOURCETYPE preference.
 */
package com.calmenia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.ui.model.IKPageAdapter;
import com.calmenia.util.StringUtil;
import com.calmenia.util.SystemUtil;
import com.calmenia.util.enums.TypefaceEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

public class IKnowSystemConfig {
	private Context mContext;
	private Map<String, String> parmCache = null;
	

	public static final String Book_SIZE = "com.calmenia.framework.util.size";
	public static final String Book_LIGHT = "com.calmenia.framework.util.light";
	public static final String Book_SPACE = "com.calmenia.framework.util.space";
	public static final String Book_COLOR = "com.calmenia.framework.util.color";
	public static final String Book_BACKGROUND = "com.calmenia.framework.util.background";
	public static final String SYS_SOURCETYPE = "com.calmenia.framework.util.SYS_SOURCETYPE";
	public static final String BOOK_TYPEFACE_ENUM = "com.calmenia.framework.util.BOOK_TYPEFACE_ENUM";
	public static final String BOOK_TYPEFACE_INT = "com.calmenia.framework.util.BOOK_TYPEFACE_INT";


	// Constructor
	public IKnowSystemConfig(Context context) {
		this.mContext = context;
	}

	/**
	 * If the file does not exist, it is created empty first, so load yields an empty set. Any
	 * exception is printed and whatever was loaded is returned.
	 */
	private Properties getSysProperties() {
		Properties pp = new Properties();
		FileInputStream fis = null;
		try {
			File pf = new File(SystemUtil.getSystemConfigFilePath());
			if (!pf.exists()) {
				pf.getParentFile().mkdirs();
				pf.createNewFile();
			}
			fis = new FileInputStream(pf);
			pp.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return pp;
	}

	private void saveSysProperties(Properties pp) {
		PrintStream ps = null;
		try {
			File pf = new File(SystemUtil.getSystemConfigFilePath());
			if (!pf.exists()) {
				pf.getParentFile().mkdirs();
				pf.createNewFile();
			}
			// PrintStream replaces the whole file. Passing null to store means no custom comment
			// line is written.
			ps = new PrintStream(pf);
			pp.store(ps, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * The file's source.type wins. If the file has none, the preference value is used, or
	 * Config.DefultSourceType if that is empty too, and the result is written back to the file. If
	 * the file has a value that differs from the preference, the preference is overwritten.
	 */
	public void refSystemSourceType() {
		Properties sp = getSysProperties();
		if (sp != null) {
			String sourcetype = sp.getProperty("source.type");
			IKnowSystemConfig config = IKnow.mSystemConfig;
			if (StringUtil.isEmpty(sourcetype)) {
				sourcetype = getSysSourceType();
				if (StringUtil.isEmpty(sourcetype)) {
					sourcetype = Config.DefultSourceType.value;
					config.setString(SYS_SOURCETYPE, sourcetype);
				}
				sp.put("source.type", sourcetype);
				saveSysProperties(sp);
			} else {
				if (!StringUtil.equalsString(sourcetype, getSysSourceType())) {
					config.setString(SYS_SOURCETYPE, sourcetype);
				}
			}
		}
	}

	public String getSysSourceType() {
		return getString(SYS_SOURCETYPE);
	}

	/**
	 * Returns "" for a key that was never set, so a missing key and an empty value look the same.
	 */
	public String getString(String parm) {
		String val = IKnow.mPref.getString(parm, "");

		return val;
	}

	public String getStringFromOldDB(String parm) {
		return "";
	}

	public void setString(String parm, String val) {
		SharedPreferences.Editor editor = IKnow.mPref.edit();
		editor.putString(parm, val);

		// commit writes synchronously, so a getString right afterwards sees the new value.
		editor.commit();
	}

	public void Destroy() {
		if (parmCache != null) {
			parmCache.clear();
		}
	}

	/**
	 * True only when the stored int is 1; a missing key reads as 0, which is false.
	 */
	public boolean getBoolean(String parm) {
		return (getInt(parm) == 1);
	}

	public void setBoolean(String parm, boolean val) {
		setInt(parm, (val ? 1 : 0));
	}

	public int getInt(String parm) {
		String s = getString(parm);
		// Non-numeric text makes Integer.parseInt throw NumberFormatException.
		return StringUtil.isEmpty(s) ? 0 : Integer.parseInt(s);
	}

	public void setInt(String parm, int val) {
		setString(parm, String.valueOf(val));
	}

	public void setLong(String parm, long val) {
		setString(parm, String.valueOf(val));
	}

	public long getLong(String parm) {
		String s = getString(parm);
		return StringUtil.isEmpty(s) ? 0 : Long.valueOf(s).longValue();
	}

	public float getFloat(String parm) {
		String s = getString(parm);
		return StringUtil.isEmpty(s) ? 0 : Float.valueOf(s).floatValue();
	}

	public void setFloat(String parm, Float val) {
		setString(parm, String.valueOf(val));
	}

	/**
	 * Returns "-1" when no phone number is stored.
	 */
	public String getPhoneNumber() {
		String val = getString("PhoneNumber");
		if (StringUtil.isEmpty(val)) {
			val = "-1";
		}
		return val;
	}

	/**
	 * A stored 0 counts as unset. For example, an unset size on a display 854 pixels high gives
	 * 26, and on one 480 pixels high gives 16.
	 */
	public int getBook_TextSize() {
		int size = getInt(Book_SIZE);
		if (SystemUtil.getDisplayHeight() >= 800) {
			if (size == 0) {
				size = 26;
			}
		} else {
			if (size == 0) {
				size = 16;
			}
		}
		return size;
	}

	public void saveBook_TextSize() {
		setInt(Book_SIZE, IKnow.getTextSize());
	}

	/**
	 * A stored 0 counts as unset, so brightness 0 can never be kept; it reads back as 0.30.
	 */
	public float getBook_Light() {
		float light = getFloat(Book_LIGHT);
		if (light == 0) {
			light = 0.30f;
		}
		return light;
	}

	public void saveBook_Light(float light) {
		setFloat(Book_LIGHT, light);
	}

	public float getBook_Spacing() {
		float spacing = getFloat(Book_SPACE);
		if (spacing == 0) {
			spacing = 1.0f;
		}
		return spacing;
	}

	public void setBook_Spacing(float spacing) {
		setFloat(Book_SPACE, spacing);
	}

	/**
	 * The stored value is a color resource id, not a color. An unset value falls back to
	 * R.color.background_black and is resolved through Resources.getColor.
	 */
	public int getBook_TextColor() {
		int color = getInt(Book_COLOR);
		Resources resources = IKnow.mContext.getResources();
		if (color == 0) {
			color = R.color.background_black;
		}
		return resources.getColor(color);
	}

	/**
	 * The adapter is notified after saving, so visible pages redraw with the new color.
	 */
	public void setBook_TextColorRes(IKPageAdapter adapter, int color) {
		setInt(Book_COLOR, color);
		adapter.notifyDataSetChanged();
	}

	public int getBook_TextColorId() {
		int color = getInt(Book_COLOR);
		return color;
	}

	/**
	 * Same scheme as the text color: a resource id, with R.color.listview_bg used when unset.
	 */
	public int getBook_BackGround() {
		int bkGround = getInt(Book_BACKGROUND);
		Resources resources = IKnow.mContext.getResources();
		if (bkGround == 0) {
			bkGround = R.color.listview_bg;
		}
		return resources.getColor(bkGround);
	}

	public int getBook_BackGroundId() {
		int bkGround = getInt(Book_BACKGROUND);
		return bkGround;
	}

	public void setBook_BackGroundRes(Context context, int res) {
		setInt(Book_BACKGROUND, res);
	}
	
	/**
	 * Only the enum's id is stored. Reading it back passes 0 to TypefaceEnum.getEnum when nothing
	 * was saved.
	 */
	public void setBook_Typeface_Enum(TypefaceEnum TypefaceEnum) {
		setInt(BOOK_TYPEFACE_ENUM, TypefaceEnum.id);
	}
	public TypefaceEnum getBook_Typeface_Enum() {
		return TypefaceEnum.getEnum(getInt(BOOK_TYPEFACE_ENUM));
	}
	
	public void setBook_Typeface_Int(int TypefaceInt) {
		setInt(BOOK_TYPEFACE_INT, TypefaceInt);
	}
	public int getBook_Typeface_Int() {
		return getInt(BOOK_TYPEFACE_INT);
	}

}
