/*
 * A bound, sticky Android service that drives the native SIP stack through fenvovanUA and turns
 * stack events into broadcasts. Clients bind, get the instance through LocalBinder, and call
 * init_lib before register, makeCall and the other stack calls, because init_lib loads the native
 * library and starts the stack. Native events reach the static MyCallback, which sends call and
 * registration events to statusChange and fetch results to getUdpResponse. Both of those reuse the
 * one broadcastIntent built in onCreate, and registration results are also stored in
 * SettingsPreferenceActivity.STATUS_RETURN.
 */
package com.fenvovan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fenvovan.stack.StackAppCallback;
import com.fenvovan.stack.fenvovanUA;
import com.zayan.object.UserProfile;
import com.zayan.sip.media.AudioControl;
import com.zayan.ui2.SettingsActivity;
import com.zayan.ui2.SettingsPreferenceActivity;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SipEngineService extends Service {
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Used by getRandomNumber and by nothing else here.
	 */
	private final Random mGenerator = new Random();
	/**
	 * Created once and reused afterwards; each init_lib points it at the service that runs it. The
	 * static field also keeps a strong Java reference alive, because the native side holds the
	 * callback only weakly.
	 */
	private static MyCallback callback=null;
	/**
	 * One intent is used for every broadcast; its extras are cleared before each send.
	 */
	Intent broadcastIntent=null;
	static String LIST_PREFERENCE="optimization";
	private static final String TAG="SipEngineService";
	@Override
	public void onCreate() {
	    // Built before any client can bind and call init_lib, so statusChange and getUdpResponse
	    // find it non-null. Its action targets the receiver named by
	    // SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER.
	    broadcastIntent=new Intent(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER);
	    // Runs before the setCallMode and restoreAudioState calls made by makeCall, hangup and
	    // unRegister.
	    AudioControl.init(this);
		super.onCreate();
	}
	
	/**
	 * Picks each of the length characters uniformly from the seven digits listed. For example, a
	 * length of 3 can give "597". A length of zero or less skips the loop and returns an empty
	 * string. A new Random is created on every call.
	 */
	public static String generateRandomString(int length){
	      Random rand = new Random();
	      char[] chars = new char[]{'5','7','9','6','8','2','4'};
	      String s="";
	        for (int i=0; i<length; i++) {
	            int whichChar = rand.nextInt(chars.length);
	            s+=chars[whichChar];
	        }
	    return s;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
	    // The intent is ignored. START_STICKY asks the system to recreate the service if it is
	    // killed.
	    return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same LocalBinder, so all clients share one service instance.
		return mBinder;
	}
	

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public SipEngineService getService() {
			// Return this instance so clients can call public methods
			return SipEngineService.this;
		}
	}

	/**
	 * Order matters. The library must be loaded before fenvovanUAJNI is first touched, because
	 * its static block calls a native method. The callback is registered before stackStart so
	 * events raised during startup reach Java. A nonzero start status is logged and returned.
	 */
	public int init_lib() {
		if(SettingsActivity.enableLogger)Log.i(TAG, "Loading module...");
		// This is set before the library loads, so the flag is already true even if loadLibrary
		// throws.
		ispresent=true;
		System.loadLibrary(SettingsPreferenceActivity.LIB_NAME);
		// The callback is built once per process. Later calls only re-point its service field, so
		// events go to the service that last ran init_lib.
		if(callback==null)
		callback=new MyCallback(this);
		callback.sipEngineService=this;
		fenvovanUA.setCallbackObject(callback);
		int status=0;
		if(SettingsActivity.enableLogger)Log.i(TAG, "Starting module..");
		// Starts the stack with a fixed user-agent string and SettingsActivity.pTime. Zero counts
		// as success, since only a nonzero status is treated as failure below.
		status= fenvovanUA.stackStart("mars-android",SettingsActivity.pTime);
		if(status!=0){	
			if(SettingsActivity.enableLogger)Log.i(TAG, "Failed starting telnet");}
		return status;
	}
	
	/**
	 * init_lib sets this to true, and nothing shown resets it.
	 */
	public static boolean ispresent=false;

	/** method for clients */
	public int getRandomNumber() {
		// Returns a value from 0 to 99 inclusive.
		return mGenerator.nextInt(100);
	}
	/**
	 * Being static, the class keeps no hidden reference to an outer service. The target service
	 * lives in the explicit field, which init_lib overwrites.
	 */
	private static class MyCallback extends StackAppCallback {
		SipEngineService sipEngineService;
		public MyCallback(SipEngineService sipEngineService) {
			super();
			if(SettingsActivity.enableLogger)Log.e("MyCallBack", "call back started");
			this.sipEngineService=sipEngineService;
			
		}
		
		@Override
		public void onStarted(String msg) {
			if(SettingsActivity.enableLogger)Log.i("PJLOG", msg);
			if(SettingsActivity.enableLogger)Log.e("onStarted", msg);
			
		}
		@Override
		public void stackLogging(int level, String data) {
			if(SettingsActivity.enableLogger)Log.i("PJLOG",data);
		}
		@Override
		public void onStopped(int restart) {
			if(SettingsActivity.enableLogger)Log.e("onStopped", "" + restart);
		}
		@Override
		public void onCallCallback(int call_state, int status, String data) {
			if(SettingsActivity.enableLogger)Log.i("onCallCallback", call_state +"--------------->"+ status+"--------->"+data);
			// Broadcasts with from set to "CALL". The super call then reaches the explicit native
			// base method, because this is a subclass.
			sipEngineService.statusChange(call_state,status,data,"CALL");
			super.onCallCallback(call_state, status, data);
		}

		
		@Override
		public void onRegCallback(int status, int isExpire, String data) {
			
			// Only 200 maps to the fixed text "Registered". Every other code, including 403, 404
			// and 500, stores the data text as sent. For example, 403 with data "Forbidden" stores
			// "Forbidden".
			if (status == 200) {
				SettingsPreferenceActivity.STATUS_RETURN = "Registered";
			} else if (status == 403) {
				SettingsPreferenceActivity.STATUS_RETURN = data;
			} else if (status == 404) {
				SettingsPreferenceActivity.STATUS_RETURN = data;
			} else if (status == 500) {
				SettingsPreferenceActivity.STATUS_RETURN = data;
			} else {
				SettingsPreferenceActivity.STATUS_RETURN = data;
			}
			
			// Logs whether or not enableLogger is set.
			Log.i("onRegCallback",status+"------"+isExpire+"--->"+SettingsPreferenceActivity.STATUS_RETURN);
			// isExpire goes into the call_state slot, so receivers read it from "callStatus" next
			// to from "REG".
			sipEngineService.statusChange(isExpire,status,data,"REG");
			super.onRegCallback(status, isExpire, data);
		}
		
		@Override
		public void onFetchCallback(int state,String outbound,String sipIp,String balUrl,String header,String footer,String dp){
			sipEngineService.getUdpResponse(state, outbound, sipIp, balUrl, header, footer, dp);
			super.onFetchCallback(state, outbound, sipIp, balUrl, header, footer, dp);
		}
	}
	public void getUdpResponse(int status,String outbound,String sipIp,String balUrl,String header,String footer,String dp){
		// Clears the extras so keys from an earlier call or registration broadcast, such as
		// "callStatus", do not ride along with this one.
		broadcastIntent.replaceExtras((Bundle)null);
		broadcastIntent.putExtra("udpstatus", status);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("status", status);
			// Each string is trimmed. A null argument throws NullPointerException, which the
			// JSONException handler below does not catch.
			jsonObj.put("sip",sipIp.trim());
			jsonObj.put("outBound", outbound.trim());
			jsonObj.put("balance", balUrl.trim());
			jsonObj.put("footer", footer.trim());
			jsonObj.put("header",header.trim());
			jsonObj.put("dp",dp.trim());
		} catch (JSONException e) {e.printStackTrace();}
		// The status goes out twice: as the int extra "udpstatus" and inside the JSON string as
		// "status".
		broadcastIntent.putExtra("udpresponse",jsonObj.toString());
		sendBroadcast(broadcastIntent);
	}
	public void statusChange(int call_state,int status,String data,String from){
		// Clears the extras for the same reason as in getUdpResponse. The four keys below are the
		// whole payload.
		broadcastIntent.replaceExtras((Bundle)null);
		broadcastIntent.putExtra("callStatus", call_state);
		broadcastIntent.putExtra("statusCode", status);
		broadcastIntent.putExtra("data", data);
		broadcastIntent.putExtra("from", from);
		sendBroadcast(broadcastIntent);
	}
	public void register(Context context)
	{
		UserProfile userProfile=SettingsPreferenceActivity.getUserProfile(context);
		// The outbound proxy is always sent as "host:port", even when the port is 5060.
		String Domain=userProfile.getHost();String outBound=userProfile.getOutBound()+":"+userProfile.getOutBoundPort();
		// The password is masked in the log. The user name is shown twice because it is also sent
		// as the caller id.
		if(SettingsActivity.enableLogger)Log.e("onregister..", "............ \n------------------------------------------\nusername ===> "+userProfile.getUserName()+"\npassword ===>"+"****"+"\ndomain ===>"+Domain+"\noutbound:port ===>"+outBound+"\nphnumber ===>"+userProfile.getUserName()+"\nopcode ===>"+userProfile.getOpCode()+"\n------------------------------------------");
		// The port is left off the domain when it is 5060. For example, host h with port 5080
		// gives "h:5080", while port 5060 gives just "h".
		if(userProfile.getPort()!=5060){
			Domain=userProfile.getHost()+":"+userProfile.getPort();
		}
		// The user name is passed as both the account name and the caller id. The native return
		// code is discarded.
		fenvovanUA.registerAccount(userProfile.getUserName(), userProfile.getPassword(), Domain, outBound, userProfile.getOpCode(), userProfile.getUserName());
		Log.e("Registered..","Registered...");
	}
	public void makeCall(String numberStr,Context context) {	
		// Audio is switched to call mode before the native call starts.
		AudioControl.setCallMode();
		UserProfile userProfile=SettingsPreferenceActivity.getUserProfile(context);
		String host="";
		if(userProfile.getPort()!=5060)
			host=userProfile.getHost()+":"+userProfile.getPort();
		else
			host=userProfile.getHost();
		// Uses the same port rule as register. For example, "123" with host h and port 5080 gives
		// "sip:123@h:5080".
		fenvovanUA.makeCall("sip:" + numberStr + "@" + host, userProfile.getOpCode(), SettingsActivity.mParam);
	}
	/**
	 * Audio state is restored before the native hangup, and the same order is used in unRegister.
	 */
	public void hangup() {AudioControl.restoreAudioState();fenvovanUA.hangupCall();}
	public void unRegister() {AudioControl.restoreAudioState();fenvovanUA.unRegisterAccount();}
	public void unMute(){fenvovanUA.mute(false);}
	public void mute(){fenvovanUA.mute(true);}
	/**
	 * Passes the native int through with no mapping to a boolean.
	 */
	public int isActiveCall(){return fenvovanUA.is_active_call();}
	public void destroyService(){
		fenvovanUA.stackDestroy();
	}
}
