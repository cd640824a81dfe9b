/*
 * Asks the local playback service over HTTP GET, on background tasks, to switch to a channel link
 * or to stop. SwitchChannel cancels any running switch task and starts a new one. A reply
 * containing "success" clears the retries and notifies the listener, while other replies schedule
 * a retry on channelHandler. The static LOCAL_Server and PlayKey are read each time a request URL
 * is built, so they must be set before switching.
 */
package com.brinoren.iptv.standard;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.Const;

public class LocalService {
	public interface OnSwitchedListener {
		public abstract void OnSwitched(LinkEntity link);
	}
	
	public static String LOCAL_Server = "http://127.0.0.1:9906/";
	public static String PlayKey = null;
	private OnSwitchedListener onSwitchedListener;
	/**
	 * Seven slots, filled in order: server base, film id, FCCS server, link, then user, SN and key
	 * joined by "$" inside the userid value.
	 */
	private String Pattern = "%scmd.xml?cmd=switch_chan&id=%s&server=%s&link=%s&userid=$user=%s$mac=%s$key=%s";
	private DoSwitchChannel mSwitchChannel = null;
	
	private static final int RETRY_SWITCHCHANNEL = 23;
	private int Retry_SwitchChannelCount = 3;
	
	private LinkEntity mCurrentLink = null;
	
	public void setOnSwitchedListener(OnSwitchedListener l){
		onSwitchedListener = l;
	}

	Handler channelHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RETRY_SWITCHCHANNEL:
				// Counts 3, 2 and 1 pass, so a failing switch is tried at most four times in all;
				// at 0 the message is dropped.
				if (Retry_SwitchChannelCount-- > 0) {
					// A retry reuses the last link given to SwitchChannel, and keeps the count
					// that SwitchChannel resets for a new switch.
					int count = Retry_SwitchChannelCount;
					SwitchChannel(mCurrentLink);
					Retry_SwitchChannelCount = count;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void SwitchChannel(LinkEntity link) {
		mCurrentLink = link;
		Retry_SwitchChannelCount = 3;
		if (mSwitchChannel != null) {
			// A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so a stale
			// reply cannot trigger a retry or the listener.
			mSwitchChannel.cancel(true);
		}
		mSwitchChannel = new DoSwitchChannel();
		mSwitchChannel.execute(new LinkEntity[]{link});
	}

	public void resetSwitchChannel() {
		Retry_SwitchChannelCount = 0;
		channelHandler.removeMessages(RETRY_SWITCHCHANNEL);
	}

	public class DoSwitchChannel extends AsyncTask<LinkEntity, Void, AsyncResult> {
		@Override
		public AsyncResult doInBackground(LinkEntity... params) {
			LinkEntity link = params[0];
			String host = String.format(Pattern, LOCAL_Server, link.mValidFilmId,
					FccsServer.getFccsServer(), link.mValidLink, UserInfo.getUserName(), UserInfo.getSN(), PlayKey);
			String result = NetHelper.HttpGet_Uncheck(host);
			return new AsyncResult(result, link);
		}
		
		@Override  
	    public void onPostExecute(AsyncResult aResult) {
			// When isResultValid is false neither branch runs, so no retry is scheduled.
			if (aResult.isResultValid()) {
				if (aResult.getResult().contains("success")) {
					// Zeroes the count and drops pending retries; the listener receives
					// mCurrentLink, the link from the latest SwitchChannel call.
					resetSwitchChannel();
					if (onSwitchedListener != null) {
						onSwitchedListener.OnSwitched(mCurrentLink);
					}
				}
				else {
					// Removing first keeps a single retry pending, fired after Const.Three_SECOND.
					channelHandler.removeMessages(RETRY_SWITCHCHANNEL);
					channelHandler.sendEmptyMessageDelayed(RETRY_SWITCHCHANNEL, Const.Three_SECOND);
				}
			}
		}
	}

	public class DoStop extends AsyncTask<LinkEntity, Void, String> {
		@Override
		public String doInBackground(LinkEntity... params) {
		    String HD_Local_Stop = LOCAL_Server + "api?func=stop_chan&id=";
			return NetHelper.HttpGet_Uncheck(HD_Local_Stop);
		}
	    
	    /**
	     * Stopping is fire-and-forget: the reply is discarded.
	     */
	    @Override
	    public void onPostExecute(String result) {
	    }
	}

	public void stop() {
		new DoStop().execute();
	}

}
