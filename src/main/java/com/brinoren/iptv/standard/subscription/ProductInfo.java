/*
 * Turns the account's balance reply into contracts keyed and sorted by product id, and keeps the
 * longest validity in days. It then builds the display and id strings from those contracts.
 * GetChannels derives a channel-list file name from the product ids and the locale, and fetches it
 * in the background. The result is passed to the registered OnChannelReadyListener. If the fetch
 * fails, the preloaded default list from GetDefaultCatagory is used when present; otherwise the
 * default list is tried once and an "Error" result follows.
 */
package com.brinoren.iptv.standard.subscription;

import android.content.Context;
import android.os.AsyncTask;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.ToastHelper;

import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {

	public interface OnChannelReadyListener {
	    public void OnReady(AsyncResult result); 
	}

	private OnChannelReadyListener onChannelReadyListener;
	public void setOnChannelReadyListener(OnChannelReadyListener listener) {   
		this.onChannelReadyListener = listener;   
	}
	private Context mContext;
	private boolean isRetryChannelList = true;
	
	public ProductInfo(Context c){
		mContext = c;
		mMapContracts = null;
	}
	
	private SortedMap<Integer,Contract> mMapContracts;
	private int mExpire = 0;
	private String TvListPattern= "%s/tvlist/%s.txt?random="+Math.random();
	
	/**
	 * Rebuilds the map on every call, while mExpire is only zeroed in the empty-data branch, so
	 * otherwise it keeps the largest validday from this and earlier calls. A nonzero result leaves
	 * the map empty. A JSON error keeps the contracts added before it.
	 */
	public int setBalance(String inputString) {
		mMapContracts = new TreeMap<Integer, Contract>();
		try {
			JSONObject j = new JSONObject(inputString);
			int result = j.getInt("result");
			if(result==0){
				JSONArray arr = j.getJSONArray("data");
				if(arr!=null&&arr.length()>0){
					for(int i=0;i<arr.length();i++){
						Contract c = new Contract();
						JSONObject obj = (JSONObject) arr.get(i);
						mExpire = Math.max(mExpire, obj.getInt("validday"));
						if(obj.has("product")){
							JSONObject product = obj.getJSONObject("product");
							c.id = product.getInt("productid");
							// Priority comes from the nested product's degree, or 20 when it has
							// none. A top-level degree then overrides both; for example, product
							// degree 5 with top-level degree 8 ends at 8.
							if(product.has("degree")){
								c.priority = product.getInt("degree");
							}else{
								c.priority = 20;
							}
						}else{
							c.id = obj.getInt("productid");
						}
						
						c.name = obj.getString("name");
						c.endtime = obj.getString("enddate");
						
						if(obj.has("degree")){
							c.priority = obj.getInt("degree");
						}
						mMapContracts.put(c.id, c);
					}
				}else{
					// An empty data array stores a single placeholder under id 34, which
					// isTrialUser then reports as a trial account.
					Contract c = new Contract();
					mExpire = 0;
					c.id = 34;
					c.name = "N/A";
					c.endtime = "2014-01-01T00:00:00";
					mMapContracts.put(c.id, c);
				}
			}
			//drop the trial entry (34) when product 3 is also present
			if(mMapContracts.containsKey(34)&&mMapContracts.containsKey(3)){
				mMapContracts.remove(34);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mExpire;
	}

	public String getContractInfo(){
		String r="";
		if(getExpire()>1000){
		}
		// A trial account shows only the trial text. Otherwise each non-trial contract's line is
		// concatenated, in ascending id order.
		if(isTrialUser()){
			r= mContext.getString(R.string.trial_user);
		}
		else if(mMapContracts!=null)
		{
			for (Contract c : mMapContracts.values()) {
				if(c!=null&&!c.isTrialUser()){
					r+=getContractString(c);
				}
			}
		}
		return r;
	}

	private String getContractString(Contract c){
		String r = "";
		if(c!=null){
			// Only the first 10 characters of endtime are kept, so "2014-01-01T00:00:00" shows as
			// "2014-01-01".
			r = String.format(mContext.getString(R.string.account_valid_until), c.name,(c.endtime!=null&&c.endtime.length()>0)?c.endtime.substring(0, 10):"");
		}
		return r;
	}
	/**
	 * Joins non-trial ids with commas and always ends with ";". Ids 3 and 5 give "3,5;", and no
	 * contracts give just ";".
	 */
	public String getContractIds(){
		StringBuilder sb = new StringBuilder();
		if(mMapContracts!=null){
			for (Contract c : mMapContracts.values()) {
				if(c!=null&&!c.isTrialUser()){
					sb.append(c.id+",");
				}
			}
			if(sb.length()>0)
				sb.deleteCharAt(sb.length()-1);
		}
		sb.append(";");
		return sb.toString();
	}
	
	public int getExpire() {
		return mExpire;
	}

	public boolean isTrialUser(){
		return mMapContracts!=null&&mMapContracts.size()==1&&mMapContracts.containsKey(34);
	}
	
	public class CMSGetCatagory extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			String url= String.format(TvListPattern, IptvApplication.CMS_Server, params[0]);
			return NetHelper.getZipFileContent(url);
		}
		
		@Override
		public void onPostExecute(String result) {
			if(result!=null&&!result.equals("")){
				AsyncResult aResult = new AsyncResult("Ready", result);
				try{
					JSONObject j = new JSONObject(result);

					// Only a JSON reply with a "tag" key counts as a valid list. It clears
					// mDefaultResult before notifying, so a later failed fetch cannot fall back to
					// it.
					if(j.has("tag")){
						mDefaultResult=null;
						if(onChannelReadyListener != null){
							onChannelReadyListener.OnReady(aResult);
						}
					}else{
						retryGetChannel();	
					}
				}catch(JSONException e){
					retryGetChannel();
				}
			}
			else{
				retryGetChannel();	
			}
		}

		/**
		 * A preloaded default list wins. Without one, the first failure refetches "3_zh_CN" and
		 * clears isRetryChannelList, which nothing sets back; any later failure reports "Error"
		 * with empty data.
		 */
		private void retryGetChannel() {
			if(mDefaultResult==null){
				//retry the default channel list only once
				if(isRetryChannelList){
					new CMSGetCatagory().execute("3_zh_CN");
					isRetryChannelList = false;
					ToastHelper.showToast(mContext, "Retry Get channel");
				}else{
					AsyncResult result = new AsyncResult("Error", "");
					if(onChannelReadyListener != null){
						onChannelReadyListener.OnReady(result);
					}
				}
			}
			else{
				AsyncResult result = new AsyncResult("Ready", mDefaultResult);
				if(onChannelReadyListener != null){
					onChannelReadyListener.OnReady(result);
				}	
			}
		}
	}
	public class CMSGetDefaultCatagory extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			String url= IptvApplication.CMS_Server+"/tvlist/3_zh_CN.txt?random="+Math.random();
			return NetHelper.getZipFileContent(url);
		}

		@Override
		public void onPostExecute(String result) {
			// Stored even when null or empty; in that case GetChannels and retryGetChannel treat
			// the default as absent only when it is null.
			mDefaultResult = result;
		}
	}
	private String mDefaultResult= null;
	/**
	 * Ids come out ascending from the TreeMap, each followed by "_", with 34 written as "3_". With
	 * contracts 5 and 34 and a locale of "zh_CN", the name is "5_3_zh_CN". With no contracts it is
	 * "3_" plus the locale.
	 */
	public void GetChannels()
	{
		String productids= "";
		if(mMapContracts!=null)
		for (Contract c : mMapContracts.values()) {
			if(c!=null)
			{
				if(c.id==34)
					productids+= "3_";
				else
					productids+= c.id+"_";
			}
		}
		
		if(productids==null||productids.equals(""))
			productids="3_";
		
		productids+= SystemHelper.getLocale(mContext);
		
		// When the name equals the default list's name and that list is already loaded, the
		// listener is answered at once, with no network call.
		if(mDefaultResult!=null&&productids.equals("3_zh_CN"))
		{
			AsyncResult aResult = new AsyncResult("Ready", mDefaultResult);
			if(onChannelReadyListener != null){
				onChannelReadyListener.OnReady(aResult);
			}
		}
		else
			new CMSGetCatagory().execute(productids);
	}
	
	public void GetDefaultCatagory()
	{
		new CMSGetDefaultCatagory().execute();
	}
	
}
