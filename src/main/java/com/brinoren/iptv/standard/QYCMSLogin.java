/*
 * Logs the device into the CMS server through a chain of AsyncTasks. login stores the application
 * object and starts CheckMac with the hardware ID. Result 2 from CheckMac finishes at once;
 * results 1 and 3 lead to CMSUserLogin when a local account exists; anything else reports a
 * network error. CMSUserLogin posts device identifiers and, on success, stores the new password,
 * server config, dealer and account data, then runs CMSUserChangePwd to set the password back to
 * the previous one. If that change fails, the previous password is restored locally. Progress goes
 * out through setRating steps 10, 15, 20 and 25, and outcomes through the prepared and error
 * listeners.
 */
package com.brinoren.iptv.standard;

import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.brinoren.iptv.standard.chiphelper.SystemInfoHelper;
import com.brinoren.iptv.standard.net.BitmapCacheHelper;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QYCMSLogin {


	
	/**
	 * These listeners may stay null. Each notify helper checks for null first, so events with no
	 * listener are dropped silently.
	 */
	private ICMSLogin.OnPreparedListener mOnPreparedListener=null;
	private ICMSLogin.OnErrorListener mOnErrorListener=null;
	private ICMSLogin.OnInfoListener mOnInfoListener=null;
	
	IptvApplication app=null;	
	/**
	 * Allows one automatic retry of CMSUserLogin on result 3. It is cleared on first use and never
	 * set again, so a later login() on the same instance gets no retry.
	 */
	private boolean isComfirmPwdRetry=true;
	
	/**
	 * Read only in CMSUserChangePwd. When true, the bind-user prompt is skipped.
	 */
	public boolean skipOnce=false;
	
	public QYCMSLogin(){};
	
	public void setOnPreparedListener(ICMSLogin.OnPreparedListener l){
		mOnPreparedListener=l;
	}
	
	public void setOnErrorListener(ICMSLogin.OnErrorListener l){
		mOnErrorListener=l;
	}
	
	public void setOnInfoListener(ICMSLogin.OnInfoListener l){
		mOnInfoListener=l;
	}
	
	
	public void login(IptvApplication iptvApp){
		app=iptvApp;
		// app must be assigned before the tasks run, because CMSUserLogin and CMSUserChangePwd
		// read it.
		new CheckMac().execute(UserInfo.getHWID());
	 }
	
	
	/**
	 * Info "what" codes: 1 is progress with a percentage-like extra, 2 is the bind-user request, 3
	 * carries the gift-card JSON array as its string.
	 */
	private void setRating(int extra){
		if(mOnInfoListener!=null)
			mOnInfoListener.onInfo( "setRating", 1, extra);
	};
	
	private void bindUser(){
		if(mOnInfoListener!=null)
			mOnInfoListener.onInfo( "bindUser", 2, 0);
	}
	
	private void giftCard(String cardInfo){
		if(mOnInfoListener!=null)
			mOnInfoListener.onInfo( cardInfo, 3, 0);
	}
	
	private void OnPrepared(String state){
		if(mOnPreparedListener!=null)
			mOnPreparedListener.onPrepared(state);
	}
	
	/**
	 * Error "what" codes: 1 is a network error, 2 is a registration or retrieval error. The other
	 * helpers pass their what and extra through unchanged.
	 */
	private void showNetError(){
		onError("showNetError",1, 0);
	}
	
	private void RegOrRetrieveError(String s){
		onError(s,2, 0);
	}
		
	private void RegOrRetrieveLoginAgain(String s,int what,int extra){
		onError(s,what, extra);
	}
	
	private void ErrorAndReport(String s,int what,int extra){
		onError(s,what, extra);
	}
	
	private void onError(String s,int what,int extra){
		if(mOnErrorListener!=null)
			mOnErrorListener.onError(s, what, extra);
	}
	
	//for dealer
	private void clearSplash() 
	{
		// File.delete returns false without throwing when the file is absent, so clearing an
		// already-missing splash is harmless.
		String path=Const.LocalPath_Splash+"Splash49.png";
		File fileSplash=new File(path);
		fileSplash.delete();		
		BitmapCacheHelper.Clear();
	}
	
	public class CheckMac extends AsyncTask<String, Void, String>{
		
		@Override
		public String doInBackground(String ... params) {
			// doInBackground runs on an AsyncTask worker thread, so this info callback is invoked
			// off the main thread.
			setRating(10);
			
			return NetHelper.HttpGet_Uncheck(IptvApplication.CMS_Server+Const.api_CMS_CheckMac+params[0]);
		}
		
		@Override
		public void onPostExecute(String result) {
			setRating(15);
			
			if(result==null||result.equals("")){
				showNetError();
			}else{
				try {
					JSONObject objJson = new JSONObject(result);
					// getInt and getString throw JSONException when a key is missing, and the
					// catch below turns that into a network error.
					int Result=objJson.getInt("result");
					String msg=objJson.getString("msg");

					switch(Result){
					case 1:
						//如果返回1，则说明已经注册过了，那就看看有没有
						if(UserInfo.isQUser())
							new CMSUserLogin().execute(UserInfo.getQID(),UserInfo.getQPWD(),UserInfo.getHWID());
						else{
							// Extras 11 and 13 tell apart the result-1 and result-3 branches when
							// no local QID exists.
							onError("mac in qycms,no local qyid",2,11);
						}
						break;
					case 2:						
						// Result 2 ends the flow here with state "2.2" and skips the login and
						// password steps.
						UserInfo.updateUser(objJson.getJSONObject("user"));	
						OnPrepared("2.2");						
						break;
					case 3:
						if(UserInfo.isQUser())
							new CMSUserLogin().execute(UserInfo.getQID(),UserInfo.getQPWD(),UserInfo.getQID());
						else{
							onError("mac not in qycms,no local qyid",2,13);
						}							
						break;
					default://any other result is treated as a network error
						showNetError();
						break;
					}
				} catch (JSONException e) {	
					showNetError();
				}
			}
		}
		
	}

	public class CMSUserLogin extends AsyncTask<String, Void, String>{
		
		@Override
		public String doInBackground(String ... params) {
			setRating(20);
			
			// The params array is spread as the varargs of String.format, filling the placeholders
			// of the URL template in order.
			String host=IptvApplication.CMS_Server+String.format(Const.api_CMS_UserLogin,params);
			
			int localversion=UpdateHelper.getVersionCode(app,app.getPackageName());
			
			JSONObject obj=new JSONObject(); 
	    	try {
	    		obj.put("qyyjid",params[0]);  
				obj.put("qyyjpwd",params[1]);  
				obj.put("hwid", params[2]);  
				obj.put("package", SystemHelper.getFakePackageName(app.getPackageName()));
				obj.put("sysversion",localversion);
				obj.put("mac",NetHelper.getEthMacWithColon());	
				obj.put("imei",SystemHelper.getIMEI(app));
				obj.put("cpu_serial",SystemInfoHelper.getCPU_Serial());	
				obj.put("device_serial",SystemHelper.getSerial_ID());	
				obj.put("android_id",Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
			} catch (JSONException e) {
				// A failed put is only logged, and the body is still posted with the fields added
				// so far.
				e.printStackTrace();
			} 

			return NetHelper.HttpPost_Json(host, obj.toString());
		}

		@Override
		public void onPostExecute(String result) {
			setRating(25);
			
			if(result==null||result.equals("")){
				showNetError();				
			}else{
				try {
					JSONObject objJson = new JSONObject(result);
					int Result=objJson.getInt("result");
					String msg=objJson.getString("msg");
					
					//update cms-server time
					if(objJson.has("servertime"))
						UserInfo.setServerTime(objJson.getLong("servertime"));
					
					if(Result==0){
						// If the new password cannot be saved locally, the flow stops with a
						// file-system error and no password change is attempted.
						if(!UserInfo.updateQPWD(objJson.getString("newpwd"))){ //1,读取CMS返回的新密码
							RegOrRetrieveError(app.getString(R.string.rr_error_localfilesystem_fail));
							return;
						}
						
						UserInfo.setSN(objJson.getString("deviceno"));
						
						if(objJson.has("sid"))
							Const.mSID=objJson.getString("sid");
						
						if(objJson.has("cmsConfig")){	
							JSONObject cmsConfig=objJson.getJSONObject("cmsConfig");
							if(cmsConfig.has("cmsServer")){
								String cmsServer=cmsConfig.getString("cmsServer");
								// An empty cmsServer is ignored, so HD_Server keeps its earlier
								// value.
								if(cmsServer!=null&&!cmsServer.equals(""))
								app.HD_Server=cmsServer;
							}
							if(cmsConfig.has("isUseSms")){
								app.isSupportSMS=cmsConfig.getBoolean("isUseSms");
							}	
							if(cmsConfig.has("isAllowClearUser")){
								app.isAllowClearUser=cmsConfig.getBoolean("isAllowClearUser");
							}
							// The presence of defaultADUrl turns ads on; its absence leaves
							// isSupportAD unchanged.
							if(cmsConfig.has("defaultADUrl")){
								app.isSupportAD=true;
								app.DefaultADUrl=cmsConfig.getString("defaultADUrl");
							}
						}

						if(objJson.has("score")){
							UserInfo.setCredit(objJson.getInt("score"));
						}

						if(objJson.has("storeCard")){
							JSONArray arr=objJson.getJSONArray("storeCard");
							if(arr!=null&&arr.length()>0)
								giftCard(arr.toString());
						}
						
						//dealer splash
						if(app.isRetail)
						{
							clearSplash();
						}
						else
						{					
							if(objJson.has("dealer"))
							{
								JSONObject js=objJson.getJSONObject("dealer");
								
								Suppiler.setId(js.getInt("dealerID"));
								if(js.has("splash")){
									Suppiler.setADUrl(js.getString("splash"));									
								}
								else{
									clearSplash();									
								}
							}
							else{
								clearSplash();
							}
						}
						
						//save the account
						if(objJson.has("tvUserInfo"))
						{
							JSONObject js=objJson.getJSONObject("tvUserInfo");
							String name=js.getString("username");
							String pwd=js.getString("userpwd");
							// The check is case-insensitive, so "null", "Null" and "NULL" all skip
							// the save.
							if(!name.toUpperCase().equals("NULL"))
								UserInfo.updateUser(name, pwd);							
						}
						
						// These keys are required. A missing one throws and is reported as a
						// network error, after the earlier updates have already been stored.
						UserInfo.hasSimNo=objJson.getBoolean("hasSimNo");
						UserInfo.hasEmail=objJson.getBoolean("hasEmail");
						UserInfo.hasWeixin=objJson.getBoolean("hasWeixin");
						
						//2,改回原密码pwd,即qid生成的密码
						new CMSUserChangePwd().execute(UserInfo.getQID(),UserInfo.getLastQPWD());
					}
					else if(Result==3&&isComfirmPwdRetry){//3,登录服务前的密码确认出错
						isComfirmPwdRetry=false;
						//fall back to the last password
						UserInfo.setQPWD(UserInfo.getLastQPWD());
						//再自己提交一次
						new CMSUserLogin().execute(UserInfo.getQID(),UserInfo.getQPWD(),UserInfo.getQID());
					}
					else if(Result==-1){
						showNetError();
					}
					else{
						// Unexpected result codes are reported with what 25 and the server code as
						// extra, e.g. result 4 gives onError(msg, 25, 4).
						Log.i("xxx","25."+Result+" msg="+msg);
						RegOrRetrieveLoginAgain(msg, 25, Result);
					}
				} catch (JSONException e) {	
					showNetError();
				}
			}
		}
	}
	
	public class CMSUserChangePwd extends AsyncTask<String, Void, AsyncResult>{

		@Override
		public  AsyncResult doInBackground(String ... params) {
			String host=IptvApplication.CMS_Server+String.format(Const.api_CMS_UserChangePwd,params);
			String result=NetHelper.HttpGet_Uncheck(host);

			// params[1], the password being restored, is kept as the extra so the failure branch
			// can write it back.
			AsyncResult aResult=new AsyncResult(result,params[1]);//keep the old qpwd for rollback
			return aResult;
		}

		@Override
		public void onPostExecute(AsyncResult aResult) {
			if(aResult.isResultValid()){
				try {
					JSONObject objJson = new JSONObject(aResult.getResult());
					int Result=objJson.getInt("result");
					String msg=objJson.getString("msg");

					if(Result==0){
						if(UserInfo.isHDUser()){
							// bindUser runs only for a retail, non-lite build with none of
							// hasSimNo, hasEmail or hasWeixin set, skipOnce false and
							// isShowStartUpBind true; otherwise the flow reports prepared.
							if(app.isRetail&&!BuildConfig.FLAVOR.equals("lite")&&!UserInfo.hasSimNo&&!UserInfo.hasEmail&&!UserInfo.hasWeixin&&!skipOnce&&UserInfo.isShowStartUpBind)
								bindUser();
							else
								OnPrepared("CMSUserPwdChanged");
						}
						else
							ErrorAndReport(app.getString(R.string.rr_error_account_error),26,8);
					}
					else{
						// On failure, a rollback report is sent, the password from the extra is
						// stored again, and the server error is formatted with 26 and the result
						// code.
						new CMSInfoReport().execute(UserInfo.getQID(), UserInfo.getHWID(), Const.KEY_Report_PasswordRollback, UserInfo.getClearInfo());
						UserInfo.updateQPWD((String)aResult.getExtra());//3,如果失败,从报上来的aResult里面提取
						RegOrRetrieveError(String.format(app.getString(R.string.rr_error_server), 26,Result));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showNetError();
				}
			}else{
				showNetError();
			}
		}
	}
}
