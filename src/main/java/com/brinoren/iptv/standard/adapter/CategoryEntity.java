/*
 * Holds one category name, its channel list and two flags, default and isCatagory, that the
 * category adapter reads.
 */
package com.brinoren.iptv.standard.adapter;

import java.util.LinkedList;
import java.util.List;

public class CategoryEntity {
	private List<LinkEntity> mLinkList;
	private boolean isDefault = false;
 
	private String mName;
	private boolean mIsCatagory = true;

	public CategoryEntity(String name) {
		mName = name;
	}
	public CategoryEntity(String name,boolean isCatagory) {
		mName = name;
		mIsCatagory = isCatagory;
	}

	public String getDisplayName() {
		return mName;
	}
	/**
	 * Appends the channel count, e.g. "News(3)", or "(0)" when no list exists yet.
	 */
	public String getTitleName() {
		String s="";
		if( mLinkList != null)
			s=s+mLinkList.size();
		else
			s="0";
		return mName+"("+s+")";
	}
	public boolean isCatagory(){
		return mIsCatagory;
	}

	/**
	 * Creates the list on first use so callers can add to it directly.
	 */
	public List<LinkEntity> getLinkList() {
		if(mLinkList == null)
			mLinkList = new LinkedList<LinkEntity>();
		
		return mLinkList;
	}

	public void setLinkList(List<LinkEntity> list) {
		mLinkList = list;
	}

	public CategoryEntity setDefault(boolean isDefault){
		this.isDefault = isDefault;
		
		return this;
	}
	public boolean isDefault(){
		return isDefault;
	}
}
