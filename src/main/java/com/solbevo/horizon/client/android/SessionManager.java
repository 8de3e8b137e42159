/*
 * Pools eight reusable session slots, four desktop screens and four app services, and moves each
 * slot between idle lists and active maps keyed by session key. init fills the pools, registers
 * the close receiver and starts a watchdog loop on the handler. launchSession and launchApp take
 * the first idle slot and return its intent. closeSession, the close broadcast, watchdog timeouts
 * and the disconnect methods put slots back on the idle lists. close unregisters every slot and
 * stops the loop, so it must follow init.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.LaunchItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SessionManager{

	/**
	 * Created lazily by getInstance. reset drops it without calling close, so call close first if
	 * the old instance's receivers should be unregistered.
	 */
	protected static SessionManager instance;

	/**
	 * Holds active slots keyed by session key. A slot whose connection is an app still lands here
	 * when it was launched through launchSession.
	 */
	private Map<String,Session> activeSessions = new HashMap<String, Session>();
	private List<Session> idleSessions = new LinkedList<Session>();

	private Map<String,Session> activeApps = new HashMap<String, Session>();
	private List<Session> idleApps = new LinkedList<Session>();

	/**
	 * Scratch list, refilled on each watchdog tick, so that timed-out slots are closed after the
	 * map walks end; closeSession removes entries from those maps.
	 */
	private List<String> timedOutKeys = new ArrayList<String>();

	private Context context;

	public List<String> launchItemIds = new ArrayList<String>();

	private class CloseSessionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An error message means the session ended on an error. closeSession is then told not
			// to log off, and the message is shown as a long toast; the cast requires the context
			// given to init to be an Activity.
			if ("com.solbevo.horizon.client.android.SessionManager.ACTION_CLOSE_SESSION".equals(action)) {
				String launchItemId = intent.getStringExtra("EXTRA_LAUNCH_ITEM_ID");
				String errorMsg = intent.getStringExtra("EXTRA_ERROR_MSG");
				boolean logoff = true;
				if (errorMsg != null) {
					logoff = false;
				}
				closeSession(launchItemId, logoff);
				if (errorMsg != null) {
					((Activity) SessionManager.this.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SessionManager.this.context,errorMsg,Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	private CloseSessionReceiver closeReceiver;
	private ClientRegistry clientRegistry;
	
	private static final int WATCHDOG_MESSAGE = 1001;
	/**
	 * The watchdog ticks every 5 s, and a slot with no reply for more than 30 s is closed. A
	 * launch-item refresh waits 4 s after the last launch.
	 */
	private int WATCHDOG_PING_INTERVAL = 1000 * 5;
	private int LAUNCH_ITEMS_REFRESH_DELAY = 1000 * 4;
	private int WATCHDOG_RESPONSE_TIMEOUT = 1000 * 30;
	
	private static final int REFRESH_LAUNCH_ITEMS_MESSAGE = 1002;
	
	private boolean disconnectOnClose = false;
	
	
	/**
	 * The no-argument constructor binds to the looper of the thread that builds the manager, so
	 * the watchdog and refresh work run on that thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			
			case REFRESH_LAUNCH_ITEMS_MESSAGE:
				
				// The refresh runs only when closing also disconnects. It asks the active client
				// for launch items at the broker URL that the launch stored in obj.
				if(disconnectOnClose)
				{
					String aServerUrl = (String) msg.obj;
					LaunchItemInfo info = new LaunchItemInfo(aServerUrl);
					Client ac = clientRegistry.getActiveClient();
					ac.getLaunchItems(info);
				}
				break;
				
			// Each tick pings and checks timeouts only while some slot is active, but it always
			// reschedules itself.
			case WATCHDOG_MESSAGE:
			
				// Ping the sessions and close those that stopped responding
				if(activeSessions.size() > 0 || activeApps.size() > 0)
				{
					long now = System.currentTimeMillis();
					Intent intent = new Intent("ACTION_SESSION_ALIVE_REQUEST");
					intent.setPackage(context.getPackageName());
					intent.putExtra("EXTRA_TIMESTAMP",now);
					context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
					
					timedOutKeys.clear();
					for (Session aSession : activeSessions.values()) {
						
						// A launch sets lastAliveTime 30 s ahead. A slot launched at t=0 that
						// never replies gives 60001 - 30000 = 30001 > 30000, so it times out on
						// the first tick after t=60000.
						if ((now - aSession.lastAliveTime) > WATCHDOG_RESPONSE_TIMEOUT)
						{
							// App slots are keyed by getSessionKey and desktops by the connection
							// id. closeSession looks slots up by these keys, so they must match
							// the map keys.
							if (aSession.app) {
								String key = getSessionKey(aSession.connection);
								timedOutKeys.add(key);
							}
							else {
								timedOutKeys.add(aSession.connection.id);
							}
						}
						
					}
					
					for (Session aSession : activeApps.values()) {
						if ((now - aSession.lastAliveTime) > WATCHDOG_RESPONSE_TIMEOUT)
						{
							String key = getSessionKey(aSession.connection);
							timedOutKeys.add(key);
						}
					}
					
					
					for (String aKey : timedOutKeys) {
					AppLog.debug("SessionManager", "session for " + aKey + " timeout");
					
					// The close broadcast goes to the session screens. The action also matches
					// this manager's close receiver, so closeSession can run a second time for a
					// key that is already removed.
					Intent i = new Intent("com.solbevo.horizon.client.android.SessionManager.ACTION_CLOSE_SESSION");
				    i.setPackage(context.getPackageName());
					i.putExtra("EXTRA_LAUNCH_ITEM_ID", aKey);
					context.sendBroadcast(i, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
					closeSession(aKey, true);
					}
				}
				// Rescheduled on every tick until close removes all handler messages.
				Message msgB = handler.obtainMessage(WATCHDOG_MESSAGE);
				handler.sendMessageDelayed(msgB, WATCHDOG_PING_INTERVAL);
				break;
			}
		}
	};
	
	/**
	 * Broadcasts the disconnect to the session screens, then moves slots back to the idle lists
	 * without unregistering them; containsSession compares slot numbers, so a slot is never listed
	 * twice. With appsOnly set, desktops stay in activeSessions, but every slot in activeApps is
	 * returned either way.
	 */
	private void disconnectSessions(boolean appsOnly) {
		
		String action;
		
		if(appsOnly)
		{
			action = "ACTION_DISCONNECT_APP_SESSIONS";
		}
		else
		{
			action = "ACTION_DISCONNECT_ALL_SESSION";
		}
		
		Intent i = new Intent(action);
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
		
		// Removal goes through the iterator because the map is changed while it is being walked.
		for (Iterator<Session> it = activeSessions.values().iterator(); it.hasNext();) {
			Session aSession = it.next();
			if(aSession.app || !appsOnly)
			{
				clientRegistry.getSessionClient(SessionManager.getSessionKey(aSession.connection));
				if (!containsSession(idleSessions, aSession)) {
					idleSessions.add(aSession);
				}
				it.remove();
			}
		}
		if(!appsOnly)
			activeSessions.clear();
		
		for (Session aSession : activeApps.values()) {
			clientRegistry.getSessionClient(SessionManager.getSessionKey(aSession.connection));
			if (!containsSession(idleApps, aSession)) {
				idleApps.add(aSession);
			}
		}
		activeApps.clear();
	}

	protected SessionManager(){
		super();
	}
	
	
	public static void reset() {
		instance = null;
	}

	public static SessionManager getInstance(){
		if(instance == null)
			instance = new SessionManager();
		return instance;
	}

	/**
	 * App connections use the sessionId from its last '(' onward, so 'Notes (3)' gives '(3)'.
	 * Failing that they use originID, else null. Other connections use id, which may also be null.
	 */
	public static String getSessionKey(LaunchItemConnection connection) {

		String key = null;
		final boolean isAppConnection = connection.isApp() || connection.isAppSession();

		if (isAppConnection) {
			if (!TextUtils.isEmpty(connection.sessionId)) {
				int idx = connection.sessionId.lastIndexOf("(");
				if (idx >=0) {
					key = connection.sessionId.substring(idx);

					return key;
				}
			}

			if (!TextUtils.isEmpty(connection.originID)) {
				key = connection.originID;
				return key;
			}
			return key;
		}

		if(connection.id != null)
			key = connection.id;
		return key;
	}

	/**
	 * Slots are matched by sessionNumber, not by reference; a null item is never contained.
	 */
	private boolean containsSession(List<Session> list, Session item) {
		if (item == null)
			return false;
		for (Session aSession : list) {
			if (aSession.sessionNumber == item.sessionNumber)
				return true;
		}
		
		return false;
	}

	/**
	 * Requires init to have run, since it unregisters closeReceiver from the stored context.
	 */
	public void close() {
		for(Session aSession : activeSessions.values())
			aSession.unregister();
		activeSessions.clear();
		for(Session aSession : activeApps.values())
			aSession.unregister();
		activeApps.clear();
		for(Session aSession : idleSessions)
			aSession.unregister();
		idleSessions.clear();
		for(Session aSession : idleApps)
			aSession.unregister();
		idleApps.clear();
		handler.removeCallbacksAndMessages(null);
		context.unregisterReceiver(closeReceiver);
	}
	
	public void disconnectAppSessions() {
		disconnectSessions(true);
	}
	
	public void disconnectAllSessions() {
		disconnectSessions(false);
	}
	
	/**
	 * Only broadcasts one disconnect for each session name the registry holds for the client; the
	 * pools are left as they are.
	 */
	public void disconnectClient(Client client) {
		for (String launchItemId: clientRegistry.getSessionNamesForClient(client)) {
			Intent intent = new Intent("ACTION_DISCONNECT_SESSION");
			intent.setPackage(context.getPackageName());
			intent.putExtra("LAUNCH_ITEM_ID", launchItemId);
			context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");						
		}
	}
	
	public int countActiveDesktops() {
		int count = 0;
		for (Session aSession : activeSessions.values()) {
			if (!aSession.app)
				++count;
		}
		
		return count;
		
	}

	/**
	 * Returns null when all four app slots are busy. The slot takes the connection and gets a 30 s
	 * head start on the watchdog, and a launch-item refresh is queued.
	 */
	public Intent launchApp(Context fromActivity, String sessionKey, LaunchItemConnection connection) {

		if(idleApps.size() == 0)
			return null;
		
		Intent theIntent = null;
		
		synchronized (this) {
			 Session theSession = idleApps.remove(0);
			 theIntent = theSession.createIntent();
			 boolean connApp = connection.isApp();
				boolean connAppSession = connection.isAppSession();

			 theSession.connection = connection;
			 theSession.app = connApp || connAppSession;
			 activeApps.put(sessionKey, theSession);
			 long now = System.currentTimeMillis();
				theSession.lastAliveTime = now + WATCHDOG_RESPONSE_TIMEOUT;

		}


		Message msgB = handler.obtainMessage(REFRESH_LAUNCH_ITEMS_MESSAGE);
		msgB.obj = connection.authInfo.brokerUrl;
		// removeMessages runs after obtainMessage but before sending, so it drops only refreshes
		// queued earlier. Several launches within 4 s therefore trigger a single refresh.
		handler.removeMessages(REFRESH_LAUNCH_ITEMS_MESSAGE);
		handler.sendMessageDelayed(msgB, LAUNCH_ITEMS_REFRESH_DELAY);
		return theIntent;
	}
	
	
	/**
	 * Works like launchApp but draws from the four desktop slots. The refresh is queued only when
	 * the connection isApp, not for app sessions.
	 */
	public Intent launchSession(String id, LaunchItemConnection connection) {
		
		if(idleSessions.size() == 0)
			return null;
		
		Intent theIntent = null;

		synchronized (this) {
				Session theSession = idleSessions.remove(0);
				theIntent = theSession.createIntent();
				 boolean connApp = connection.isApp();
					boolean connAppSession = connection.isAppSession();

				theSession.connection = connection;
				theSession.app = connApp || connAppSession;
				activeSessions.put(id, theSession);

				long now = System.currentTimeMillis();
				theSession.lastAliveTime = now + WATCHDOG_RESPONSE_TIMEOUT;

		}

		if(connection.isApp())
		{
			Message msgB = handler.obtainMessage(REFRESH_LAUNCH_ITEMS_MESSAGE);
			msgB.obj = connection.authInfo.brokerUrl;
			handler.removeMessages(REFRESH_LAUNCH_ITEMS_MESSAGE);
			handler.sendMessageDelayed(msgB, LAUNCH_ITEMS_REFRESH_DELAY);
		}
		return theIntent;
	}

	public boolean hasActiveApp() {
		
		for (Session aSession : activeSessions.values()) {
			if(aSession.app)
				return true;
		}
		
		return (activeApps.size() > 0);
	}
	
	public boolean hasSessions() {
		return ((activeSessions.size() + activeApps.size()) > 0);
	}
	
	/**
	 * Must run once before any launch. A second call would add another eight slots and register
	 * the receiver again.
	 */
	public void init(Context context){
		
		this.context = context;
		idleSessions.add(new Session(context, SessionActivity1.class,1));
		idleSessions.add(new Session(context, SessionActivity2.class,2));
		idleSessions.add(new Session(context, SessionActivity3.class,3));
		idleSessions.add(new Session(context, SessionActivity4.class,4));
		idleApps.add(new Session(context, SessionService5.class,5));
		idleApps.add(new Session(context, SessionService6.class,6));
		idleApps.add(new Session(context, SessionService7.class,7));
		idleApps.add(new Session(context, SessionService8.class,8));
		
		closeReceiver  = new CloseSessionReceiver();
		clientRegistry = ClientRegistry.getInstance();
		IntentFilter intentFilter = new IntentFilter("com.solbevo.horizon.client.android.SessionManager.ACTION_CLOSE_SESSION");
		context.registerReceiver(closeReceiver, intentFilter, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null,
				Context.RECEIVER_NOT_EXPORTED);
		Message msg = handler.obtainMessage(WATCHDOG_MESSAGE);
		handler.sendMessageDelayed(msg, WATCHDOG_PING_INTERVAL);
	}

	public boolean isActive(String aId) {
		
		Session aSession = activeSessions.get(aId);
		
		if(aSession != null)
			return true;
		
		aSession = activeApps.get(aId);
		
		return (aSession != null);
	}

	/**
	 * Looks in activeSessions first, then in activeApps. The launch item is disconnected on its
	 * client only when disconnectOnClose is set, logoff is true and the slot is an app. The
	 * registry and launchItemIds entries are removed even when no slot matches the key.
	 */
	public void closeSession(String sessionKey, boolean logoff) {
		synchronized (this)
		{
			Session activeAppSession = activeSessions.get(sessionKey);
			Client sessionClient = clientRegistry.getSessionClient(sessionKey);
			clientRegistry.removeSession(sessionKey);
			launchItemIds.remove(sessionKey);
			if (activeAppSession != null)
			{
				if (disconnectOnClose && activeAppSession.app && logoff)
				{
					sessionClient.disconnectLaunchItem(activeAppSession.connection);
				}
				
				activeSessions.remove(sessionKey);
				if (!containsSession(idleSessions, activeAppSession)) {
					idleSessions.add(activeAppSession);
				}
			}
			else
			{
				activeAppSession = activeApps.get(sessionKey);
				if (activeAppSession != null)
				{
					if (disconnectOnClose && logoff && activeAppSession.app)
						sessionClient.disconnectLaunchItem(activeAppSession.connection);
				
					activeApps.remove(sessionKey);
					if (!containsSession(idleApps, activeAppSession)) {
							idleApps.add(activeAppSession);
					}
				}
			}
		}
	}
	
	/**
	 * Also controls whether the handler runs launch-item refreshes.
	 */
	public void setDisconnectOnClose(boolean disconnectOnClose) {
		this.disconnectOnClose = disconnectOnClose;
	}

	// Replace the connection of each active app session with the given
	// connection that has the same session key.

	public void updateConnections(LaunchItemConnection[] connections)
	{
		// Only sessions whose connection isApp are considered, not app sessions. The keys are
		// recomputed for each comparison, and a session with no match keeps its old connection.
		for (Session session : activeSessions.values())
		{

			if (!session.connection.isApp())
				continue;

			for (LaunchItemConnection connection: connections)
			{
				String sessionKey = getSessionKey(session.connection);
				String cKey = getSessionKey(connection);
				if (sessionKey.equals(cKey))
				{
					session.connection = connection;
					break;
				}
			}

		}
	}
}
