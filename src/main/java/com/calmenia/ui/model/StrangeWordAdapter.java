/*
 * Lists unknown-word entries, with each row showing key, language and definition plus an optional
 * delete button. Tapping a row opens a TranslatePanel for that word when the network is available.
 * The delete button removes the word from the database and, when online, reloads the list and
 * notifies the registered OnWordRemoveCallback. New words are checked against existing keys,
 * ignoring case.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.Word;
import com.calmenia.view.widget.TranslatePanel;

import java.util.ArrayList;
import java.util.List;

public class StrangeWordAdapter extends BaseAdapter
{
	private List<Word> words = null;
	private LayoutInflater inflater = null;
	/**
	 * Read when rows are inflated and bound, so it should be set before the list first draws. Rows
	 * already inflated keep their button state.
	 */
	private boolean mBShowCrashBox = true;
	private Context mContext;
	/**
	 * Created on the first row tap and reused for later taps.
	 */
	protected TranslatePanel translatePanel;

	public void setWordList(List<Word> wordList)
	{
		words = wordList;
	}
	
	public List<Word> getWordList()
	{
		return words;
	}
	
	public StrangeWordAdapter(Context ctx){
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		words = new ArrayList<Word>();
		mContext = ctx;
	}

	public void setBShowCrashBox(boolean bshow){
		mBShowCrashBox = bshow;
	}

	public void clearAll()
	{
		words.clear();
	}

   private OnWordRemoveCallback mOnWordRemoveCallback;
   public void setOnWordRemoveCallback(OnWordRemoveCallback callback){
	   mOnWordRemoveCallback = callback;
   }
	
	public void addWord(Word info)
	{
		// When the key already exists, bExitWord has already removed that stored word from the
		// database and the list is left unchanged. Otherwise the word is only appended to the
		// list.
		if(!bExitWord(info))
			{
				words.add(info);
				List<Word> list = new ArrayList<Word>();
			}
	}

	public void addWordWithoutDB(Word info)
	{
		// Appends only when no word with the same key, ignoring case, is present, and never
		// touches the database.
		if(!bInList(info.getKey())){
			words.add(info);
		}
	}

	private boolean bInList(String key)
	{
		boolean isExist = false;
		for(Word w : words)
		{
			if(w.getKey().equalsIgnoreCase(key))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	private boolean bExitWord(Word info)
	{
		boolean isExist = false;
		for(Word w : words)
		{
			if(w.getKey().equalsIgnoreCase(info.getKey()))
			{
				// removeWord takes a list, so the single match is wrapped in one.
				List<Word> list = new ArrayList<Word>();
				list.add(w);
				IKnow.mIKnowDataBase.removeWord(list);
				
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	
	public void removeWord(int index){
		words.remove(index);
	}

	public int getCount(){
		return words.size();
	}

	public Word getItem(int index){
		return words.get(index);
	}

	public long getItemId(int index){
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Word info = getItem(position);
		if(convertView == null) 
			{
			convertView = createView();
			}
		// The background is set on every call, including for recycled views.
		convertView.setBackgroundResource(R.drawable.iklist_background);
		bindView(convertView, info);
		return convertView;
	}

	public View createView()
	{
		ViewHolder holder = new ViewHolder();
		View view = inflater.inflate(R.layout.ikstrangewordlist_item, null);
		holder.key = (TextView)view.findViewById(R.id.ikstrangewordlist_item_key);
		holder.lang = (TextView)view.findViewById(R.id.ikstrangewordlist_item_lang);
		holder.def = (TextView)view.findViewById(R.id.ikstrangewordlist_item_def);
		holder.state = (ImageButton)view.findViewById(R.id.ikstrangewordlist_item_state);
		// The choice is fixed at inflation: the button is either wired to stateItemClick or
		// hidden.
		if(mBShowCrashBox)
		{
			holder.state.setOnClickListener(stateItemClick);
		}
		else {
			holder.state.setVisibility(View.GONE);
		}
		view.setTag(holder);
		view.setOnClickListener(itemClick);
		return view;
	}
	
	public class ViewHolder{
		Word info;
		TextView key;
		TextView lang;
		TextView def;
		ImageButton state;
	}

	public void bindView(View convertView, Word info)
		{
			if(info != null){
				ViewHolder holder = (ViewHolder)convertView.getTag(); 
				holder.info = info;
				String key = info.getKey();
				holder.key.setText(key);
				holder.lang.setText(info.getLang());
				holder.def.setText(info.getDef());
				if(mBShowCrashBox){
					// The delete button carries the Word as its tag, which stateItemClick reads
					// back.
					holder.state.setTag(info);
				}
			}
		}
	
	private View.OnClickListener itemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Offline taps only show a toast and open nothing.
			if(!IKnow.IsNetAviable())
				{
				    Toast.makeText(mContext, mContext.getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				}
			else {
				ViewHolder holder = (ViewHolder)v.getTag();
				// The key is read back from the row's text view through the holder, not from
				// holder.info.
				String key = holder.key.getText().toString();
				if(translatePanel == null){
					translatePanel = new TranslatePanel(mContext);
				}
				translatePanel.setDisplay(key);

			}
			}
		};
		
	private View.OnClickListener stateItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			List<Word> list = new ArrayList<Word>();
			list.add((Word)v.getTag());
			IKnow.mIKnowDataBase.removeWord(list);
			// When offline, the word is still removed from the database, but the shown list and
			// the callback are left untouched.
			if(IKnow.IsNetAviable())
				{
				// Replaces the words list with the database's getWord(0,100) result, dropping
				// whatever the list held before.
				words = IKnow.mIKnowDataBase.getWord(0,100);
				notifyDataSetChanged();
				if(mOnWordRemoveCallback != null)
					mOnWordRemoveCallback.fireOnWordRemoved((Word)v.getTag());
		}
			}
	};

	/**
	 * Implemented by the host to react after a word is deleted through a row's delete button.
	 */
	public interface OnWordRemoveCallback {
		public void fireOnWordRemoved(Word info);
	}
}
