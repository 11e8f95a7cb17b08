/*
 * Keeps a list of identity flags for an Android list or grid and draws each flag as a text tile
 * whose background shows whether it is selected. addFlag adds flags and drops case-insensitive
 * name duplicates, moving a repeated name to the front instead. getFlags joins the names of the
 * selected flags into one string, separated by full-width commas.
 */
package com.calmenia.ui.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.R;
import com.calmenia.data.IdentityFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IndentityFlagAdapter extends BaseAdapter{
	private LayoutInflater mInflater = null;
	private List<IdentityFlag> mFlagList = new ArrayList<IdentityFlag>();
	public IndentityFlagAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}
	
	/**
	 * A new selected flag goes to the front and a new unselected one goes to the end. If the name
	 * is already present, bExits has already put this flag object at index 0, so nothing more is
	 * added here.
	 */
	public void addFlag(IdentityFlag flag)
	{
		if(!bExits(flag))
		{
			if(flag.IsFlagSelected())
			{
				mFlagList.add(0, flag);
			}
			else {
				
				this.mFlagList.add(flag);
			}
		}
	}
	
	/**
	 * Despite its query-like role, this changes the list. On a case-insensitive name match it
	 * removes the old entry and inserts the new object at index 0, then stops at that first match.
	 */
	private boolean bExits(IdentityFlag flag)
	{
		boolean isExist = false;
		
		for(int i = 0; i < mFlagList.size();i++)
		{
			IdentityFlag it = mFlagList.get(i);
			
			if(it.getName().equalsIgnoreCase(flag.getName()))
			{
				mFlagList.remove(i);
				// The incoming flag takes the selection state of the entry it replaces, so
				// re-adding a known name keeps its previous selection.
				flag.setSelected(it.IsFlagSelected());
				mFlagList.add(0, flag);
				isExist = true;
				break;
			}
		}
		
		return isExist;
	}
	
	public String getFlags()
	{
		StringBuilder strFlag = new StringBuilder();
		Iterator<IdentityFlag> iter = mFlagList.iterator();
		while (iter.hasNext())
		{
			IdentityFlag  flag = iter.next(); 
			
			if(flag.IsFlagSelected())
			{
				strFlag.append(flag.getName());
				strFlag.append("，");
			}
		}
		if(strFlag.length() > 0)
		{
			// Drops the trailing separator. With flags A and B selected, the builder holds "A，B，"
			// and the method returns "A，B". With no flag selected the result is empty.
			strFlag.replace(strFlag.length() - 1, strFlag.length(), "");
		}
		return strFlag.toString();
	}
	
	@Override
	public int getCount() {
		return mFlagList.size();
	}
	
	@Override
	public IdentityFlag getItem(int position) {
		return mFlagList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A holder is created only for a freshly inflated view. fillDataToView resets the
		// background on every call because a recycled view may still show another flag's state.
		if (convertView == null) {
			convertView = newView();
		}
		fillDataToView(position, convertView);
		return convertView;
	}
	
	private View newView() {
		View view = mInflater.inflate(R.layout.personal_flag,null);
		ViewHodler holder = new ViewHodler();
		holder.txt  = (TextView)view.findViewById(R.id.textView_flag);			
		view.setTag(holder);
		return view;
		}
	
	private void fillDataToView(int position, View view) {
			IdentityFlag flag = getItem(position);
					
					if(flag.IsFlagSelected())
					{
						view.setBackgroundResource(R.drawable.flag_s);
					}
					else {
						
						view.setBackgroundResource(R.drawable.flag_n);
					}
			
					ViewHodler holder = (ViewHodler)view.getTag();							
					holder.txt.setText(flag.getName());

		}
	
	private class ViewHodler{

		ImageView img;
		TextView txt;
	}
}
