/*
 * Collects parsed page fragments and passes them to an IKPageAdapter, merging runs of text-like
 * fragments into one Spannable first. Items that arrive before an adapter is set wait in
 * cacheList, and setAdapter later delivers them in arrival order. Buffered text goes out as a
 * single TEXT item in three cases: a non-text item arrives, endData is called, or the text passes
 * 100 characters and ends with a newline. Both the queue and the adapter handoff are guarded by
 * the cacheList lock.
 */
package com.calmenia.xml;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.calmenia.ui.model.IKPageAdapter;
import com.calmenia.util.SpannableUtil;
import com.calmenia.util.enums.IKTagEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述实体使用的数据类*
 */
public class IKValuePageData {

	private static final long serialVersionUID = 1L;

	private IKPageAdapter adapter = null;
	private List<IKValuePageData_Item> cacheList = null;
	/**
	 * Text merged from consecutive text-like fragments that has not yet been delivered; null means
	 * nothing is pending.
	 */
	private Spannable cacheText = null;

	public IKValuePageData() {
		cacheList = new ArrayList<IKValuePageData.IKValuePageData_Item>();
	}

	/**
	 * 释放资源*
	 */
	public void stop() {
		if (cacheList != null) {
			cacheList.clear();
			cacheList = null;
			adapter = null;
			cacheText = null;
		}
	}

	/**
	 * 设置适配器并清空缓冲区
	 * 
	 * @param adapter
	 */
	public void setAdapter(IKPageAdapter adapter) {
		// Queued items are delivered before the list is cleared, so an item that arrives later
		// reaches the adapter directly and cannot overtake them.
		synchronized (cacheList) {
			this.adapter = adapter;
			for (IKValuePageData_Item item : cacheList) {
				adapter.addHtmlNode(item);
			}
			cacheList.clear();
		}
	}

	/**
	 * All delivery goes through here, so delivery order is the order in which items are added.
	 */
	private void toDataItem(IKValuePageData_Item item) {
		synchronized (cacheList) {
			if (adapter == null) {
				// 延迟载入
				cacheList.add(item);
			} else {
				adapter.addHtmlNode(item);
			}
		}
	}

	/**
	 * 增加数据到缓冲区
	 * 
	 * @param item
	 */
	public void addDataItem(IKValuePageData_Item item) {
		// These five tag types are merged as text rather than delivered one by one.
		if (item.type == IKTagEnum.PHASE
				|| item.type == IKTagEnum.STYLEPHASE
				|| item.type == IKTagEnum.TEXT || item.type == IKTagEnum.A
				|| item.type == IKTagEnum.BR) {
			// 文字片段
			Spannable text = (Spannable) item.data.get("text");
			cacheText = SpannableUtil.mergeSpanna(cacheText, text);
			if (cacheText != null) {
				String textStr = cacheText.toString();
				if (textStr != null) {
					// For example, 101 characters ending in "\n" are flushed, while 101 characters
					// without a final newline keep growing the buffer.
					if (textStr.length() > 100 && textStr.endsWith("\n")) {
						// 让文字超出100个字符且以换行结尾时断开处理
						addTextDataItem();
					}
				}
			}
		} else {
			// 非文字片段
			addTextDataItem();
			// 加入数据缓冲区
			toDataItem(item);
		}
	}

	/**
	 * Drops the trailing newline, if the text ends in one.
	 */
	private void addTextDataItem() {
		// Wraps the buffered text in a new TEXT item, delivers it, and then resets the buffer.
		// Only one trailing newline is removed, so "ab\n\n" becomes "ab\n".
		if (cacheText != null) {
			// 去掉末尾的换行
			CharSequence textData = cacheText.toString().endsWith("\n") ? cacheText.subSequence(0,
					cacheText.length() - 1) : cacheText;
			
			SpannableStringBuilder textBuilder = new SpannableStringBuilder(textData);

			IKValuePageData_Item newItem = new IKValuePageData_Item();
			newItem.type = IKTagEnum.TEXT;
			newItem.data.put("text", textBuilder);
			toDataItem(newItem);
			cacheText = null;
		}
	}

	/**
	 * 填装结束
	 */
	public void endData() {
		// Needed after the last item, or any text still buffered is never delivered.
		addTextDataItem();
	}

	public static class IKValuePageData_Item {
		public IKTagEnum type = null;
		public Map<String, Object> data = null;

		public IKValuePageData_Item() {
			data = new HashMap<String, Object>();
		}

		/**
		 * The copy gets its own map, but the map's values are shared with the original, so a
		 * Spannable stored under "text" is the same object in both.
		 */
		@Override
		public IKValuePageData_Item clone() throws CloneNotSupportedException {
			IKValuePageData_Item newItem = new IKValuePageData_Item();
			newItem.type = this.type;
			newItem.data = new HashMap<String, Object>(this.data);
			return newItem;
		}
	}
}
