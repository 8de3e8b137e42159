/*
 * One slot in a fixed pool of session screens. It pairs a slot number with the class that hosts
 * the session, builds launch intents for that class, and records when the hosted session last
 * answered a liveness ping. Its receiver listens for a reply action specific to this slot and
 * stays registered until unregister is called.
 */
package com.solbevo.horizon.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;

public class Session {
	

	private BroadcastReceiver aliveReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(aliveAction.equals(action))
			{
				// A reply without the timestamp extra stores -1, so the watchdog's check of now
				// minus lastAliveTime sees it as long overdue.
				lastAliveTime = intent.getLongExtra("EXTRA_TIMESTAMP", -1);
			}
		}
	};
	
	private Context context;
	private Class activityClass;
	public int sessionNumber;
	private String aliveAction;


	public LaunchItemConnection connection;
	public boolean app;
	public long lastAliveTime = -1;
	
	private Intent intent;
	
	
	public Session(Context aContext, Class aClass, int number){
		
		activityClass = aClass;
		context = aContext;
		String dataString = "active-session" + number + "://";
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataString));
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				
				);
		sessionNumber = number;
		// Slot 3, for example, listens only for ACTION_SESSION_ALIVE_RESPONSE3, so replies from
		// other slots never update this one.
		aliveAction = "ACTION_SESSION_ALIVE_RESPONSE" + sessionNumber;
		context.registerReceiver(aliveReceiver, new IntentFilter(aliveAction),
				"com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null,
				Context.RECEIVER_NOT_EXPORTED);
	}


	public  Intent createIntent() {
		Intent theIntent;
		theIntent  = new Intent();
		theIntent.setClass(context, activityClass);
		theIntent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				
				);
		
		return theIntent;
	}


	public void unregister() {
		try
		{
			context.unregisterReceiver(aliveReceiver);
		}
		catch(Exception e)
		{
			AppLog.debugWithThrowable("Session", "Ignore exception when deinit Session object", e);
		}
	}

}
