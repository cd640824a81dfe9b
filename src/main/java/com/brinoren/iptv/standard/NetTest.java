/*
 * Network diagnostics screen. When the activity resumes with a network connected, it marks LAN and
 * Wi-Fi status and then starts five HTTP checks and one ping at once. Each check is bound to one
 * result TextView and one retry button. UT_HttpGet passes when the fetched page contains an
 * expected substring. UT_IpAddress passes when the system ping exits with status 0. Both disable
 * their button while a check runs and enable it again in the post callback. The testers are built
 * at the end of onCreate, after the views they wrap are found, because their constructors attach
 * click listeners to those buttons.
 */
package com.brinoren.iptv.standard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.WifiStateView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NetTest extends Activity {

	private Button mNetStateSettings1;
	private Button mNetStateSettings2;
	
	private ImageView mNetStateLanImage;
	private WifiStateView mNetStateWifiImage;

	private TextView mNetStateTitle;
	private TextView mNetStateWifiResult;
	private TextView mNetStateLanResult;
	private TextView mNetStateBaseNetwork;
	private TextView mNetStateLine1;
	private TextView mNetStateLine2;
	private TextView mNetStateLine3;
	private TextView mNetStateLine4;
	private TextView mNetStateChannel;

	private ImageView mNetStateLocation1;
	private ImageView mNetStateLocation2;
	private ImageView mNetStateLocation3;
	private ImageView mNetStateLocation4;
	
	private Button mNetStateBaseNetworkButton;
	private Button mNetStatePing1;
	private Button mNetStatePing2;
	private Button mNetStatePing3;
	private Button mNetStatePing4;
	private Button mBtNetStateChannel;
	private Button mQuit;
	
	

	
	/**
	 * Each tester is created once in onCreate and run again on every onResume, so results are
	 * refreshed whenever the screen returns to the foreground.
	 */
	private UT_HttpGet channelTest;
	private UT_HttpGet baseNetworkTest;
	private UT_HttpGet line1Test;
	private UT_HttpGet line2Test;
	private UT_HttpGet line3Test;
	private UT_IpAddress pingTest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.net_status);

		mNetStateTitle = (TextView) this.findViewById(R.id.net_title);
		
		mNetStateWifiResult = (TextView) this.findViewById(R.id.net_state_wifi_result);
		mNetStateLanResult = (TextView) this.findViewById(R.id.net_state_lan_result);
		mNetStateLanImage = (ImageView) this.findViewById(R.id.net_state_lan_image);
		mNetStateWifiImage = (WifiStateView) this.findViewById(R.id.net_state_wifi_image);
		
		mNetStateBaseNetwork = (TextView) this.findViewById(R.id.net_state_basenetwork_result);
		mNetStateLine1 = (TextView) this.findViewById(R.id.net_state_line1);
		mNetStateLine2 = (TextView) this.findViewById(R.id.net_state_line2);
		mNetStateLine3 = (TextView) this.findViewById(R.id.net_state_line3);
		mNetStateLine4 = (TextView) this.findViewById(R.id.net_state_line4);
		mNetStateChannel = (TextView) this.findViewById(R.id.net_state_channel); 
		
		mNetStateSettings1 = (Button) this.findViewById(R.id.net_state_settings1);
		mNetStateSettings2 = (Button) this.findViewById(R.id.net_state_settings2);
		
		mNetStateBaseNetworkButton = (Button) this.findViewById(R.id.net_state_basenetwork_btn_test);
		mNetStatePing1 = (Button) this.findViewById(R.id.net_state_ping_btn_test1);
		mNetStatePing2 = (Button) this.findViewById(R.id.net_state_ping_btn_test2);
		mNetStatePing3 = (Button) this.findViewById(R.id.net_state_ping_btn_test3);
		mNetStatePing4 = (Button) this.findViewById(R.id.net_state_ping_btn_test4);
		mBtNetStateChannel = (Button) this.findViewById(R.id.net_state_channel_btn);
		mQuit = (Button) this.findViewById(R.id.net_state_quit);
		
		//network settings
		mNetStateSettings1.setOnClickListener(mSettingsOnClickListener);
		mNetStateSettings2.setOnClickListener(mSettingsOnClickListener);
		
		//base network test button
		mNetStateBaseNetworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseNetworkTest.Test_HttpGet();				
			}
		});
		
		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetTest.this.finish();
			}
		});
		
		// The index argument is not stored. The expected text is matched with String.contains, so
		// the check passes if the page holds it anywhere in the body.
		baseNetworkTest=new UT_HttpGet(0,"http://www.baidu.com","baidu",mNetStateBaseNetwork,mNetStateBaseNetworkButton);
		line1Test=new UT_HttpGet(1,Const.NetTestLine1,"Framework",mNetStateLine1,mNetStatePing1);
		line2Test=new UT_HttpGet(2,Const.NetTestLine2,"Framework",mNetStateLine2,mNetStatePing2);

		line3Test=new UT_HttpGet(3,Const.NetTestLine3,"<Category>",mNetStateLine3,mNetStatePing3);
		// UT_IpAddress ignores the expected-string argument, so an empty string is passed.
		pingTest=new UT_IpAddress(4,Const.NetTestPing,"",mNetStateLine4,mNetStatePing4);
		channelTest=new UT_HttpGet(5,Const.NetTestChannel,"[Done]",mNetStateChannel,mBtNetStateChannel);
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no network connected, no check runs and the views keep their earlier text. The LAN
		// and Wi-Fi labels are only ever set to connected here, never reset.
		boolean connected = NetHelper.isNetworkConnected(this);
		if (connected) {
			mNetStateTitle.setText(R.string.net_test_connected);
			if (NetHelper.isLanConnected(this)) {
				mNetStateLanImage.setImageResource(R.drawable.lan_connected);
				mNetStateLanResult.setText(R.string.net_test_connected);
			}
			if (NetHelper.isWifiConnected(this)) {
				mNetStateWifiResult.setText(R.string.net_test_connected);
			}
			
			// All six checks start together, each in its own AwaitTask, so results can arrive in
			// any order.
			baseNetworkTest.Test_HttpGet();			
			line1Test.Test_HttpGet();	
			channelTest.Test_HttpGet();	
			line2Test.Test_HttpGet();			
			line3Test.Test_HttpGet();			
			pingTest.Test_Ping();
		}
	}


	View.OnClickListener mSettingsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both settings buttons share this listener. It opens the system Wi-Fi settings screen
			// on top of this activity.
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
	};

	/**
	 * Runs one HTTP check against a fixed URL and shows the outcome in its view. Its button starts
	 * the check again.
	 */
	public class UT_HttpGet {
		private String mUrl = null;
		private String mExpectedString=null;
		private TextView mView = null;
		private Button mButton = null;

		public UT_HttpGet(int index,String url,String expectedString, TextView view, Button button) {
			mUrl = url;
			mExpectedString=expectedString;
			mView = view;
			mButton = button;
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Test_HttpGet();
				}
			});

		}

		/**
		 * The pre callback shows the testing state, the parse callback fetches and judges the
		 * page, and the post callback restores the button and shows the result.
		 */
		public void Test_HttpGet() {
			new AwaitTask<>(new AwaitTask.PreExecute() {
				@Override
				public void preExecute() {
					mButton.setEnabled(false);
					mButton.setText(R.string.net_test_btn_testing);
					mView.setText(R.string.net_test_btn_testing);
				}
			}, new AwaitTask.ParseCallBack<AsyncResult>() {
				@Override
				public AsyncResult onParse() {
					String result=null;
					String body=NetHelper.fastGet(mUrl);
					
					// If the fetch fails (body is null) or the expected text is absent, result
					// stays null, so the post callback's comparison with "success" does not pass.
					if (body != null&&body.contains(mExpectedString)) {
						result=("success");
					}
					
					return new AsyncResult(result,body);
				}
			}, new AwaitTask.PostCallBack<AsyncResult>() {
				@Override
				public void onPost(AsyncResult aResult) {
					// The button is re-enabled before the result is shown, so a retry is possible
					// whatever the outcome.
					mButton.setEnabled(true);
					mButton.setText(R.string.net_test_btn_test);
					if(aResult.isResultValid()&&aResult.getResult().equals("success"))
						mView.setText(R.string.net_test_success);
					
					else {
						mView.setText(R.string.net_test_failed);
					}
				}
			}).execute();
		}
	}

	/**
	 * Checks reachability of one address using the system ping binary, reporting the result like
	 * UT_HttpGet.
	 */
	public class UT_IpAddress {
		private String mIp = null;
		private TextView mView = null;
		private Button mButton = null;
		

		public UT_IpAddress( int index,String ip,String expectedString, TextView view, Button button) {
			mIp = ip;
			mView = view;
			mButton = button;
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Test_Ping();
				}
			});
		}

		public void Test_Ping() {
			new AwaitTask<>(new AwaitTask.PreExecute() {
				@Override
				public void preExecute() {
					mButton.setEnabled(false);
					mButton.setText(R.string.net_test_btn_testing);
					mView.setText(R.string.net_test_ping);
				}
			}, new AwaitTask.ParseCallBack<AsyncResult>() {
				@Override
				public AsyncResult onParse() {
					String result=null;
					StringBuilder PingInfo=new StringBuilder();
					try {
						//ping the address three times to check connectivity
						Process p = Runtime.getRuntime().exec("/system/bin/ping -c 3 "+mIp);

						// waitFor blocks until ping finishes. Exit status 0 counts as success and
						// any other status as failed.
						int status=p.waitFor();
						if (status == 0){
							result=("success");
						}
						else{
							result=("failed");
						}					
						String str;
						// Output is read only after the process has exited. Lines are gathered
						// with CRLF endings into PingInfo, which travels as the extra, but the
						// post callback only checks the result.
						BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
								
						while((str = buf.readLine())!= null)                         
						{
							str=str+"\r\n";
							PingInfo.append(str);
						}
						buf.close();
						p.destroy();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return new AsyncResult(result,PingInfo);
				}
			}, new AwaitTask.PostCallBack<AsyncResult>() {
				@Override
				public void onPost(AsyncResult aResult) {
					mButton.setEnabled(true);
					mButton.setText(R.string.net_test_btn_test);
					
					if(aResult.isResultValid()&&aResult.getResult().equals("success"))
						mView.setText(R.string.net_test_success);
					else{
						mView.setText(R.string.net_test_failed);
					}
				}

			}).execute();
		}
	}
}
