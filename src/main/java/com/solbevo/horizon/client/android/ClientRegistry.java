/*
 * Keeps the app's Client connections in three maps: backend clients by URI, session clients by
 * desktop name and service clients by service name, plus one active client. Lookups compare
 * clients by getClientPeer rather than by object identity, so one peer can sit under several keys.
 * Adding a session cancels the client's empty-session timer, and removing its last session or
 * resetting all sessions starts that timer again. Disconnecting clears a client's listener and
 * runs disconnect on a new thread. getInstance creates the single registry on first use.
 */
package com.solbevo.horizon.client.android;

import android.text.TextUtils;

import com.solbevo.horizon.client.android.cdk.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final public class ClientRegistry {
	private static ClientRegistry instance = null;
	private Map<String, Client> backendClients = new HashMap<String, Client>();
	private Map<String, Client> sessionClients = new HashMap<String, Client>();
   private Map<String, Client> titanClients = new HashMap<String, Client>();
	private Client activeClient = null;

	protected ClientRegistry() {
		// Exists only to defeat instantiation.
	}

	/**
	 * The listener and the empty-session timer are detached first. disconnect then runs on a fresh
	 * thread so the caller does not wait for it.
	 */
	private void disconnectBackend(final Client client) {
		client.setOnBackendLaunchItemListener(null);
		client.removeEmptyBackendSessionTimer();
		new Thread() {
			@Override
			public void run() {
				client.disconnect();
			}
		}.start();
	}
	
   /**
    * Same as disconnectBackend, but for service clients, and with no empty-session timer to
    * remove.
    */
   private void disconnectTitan(final Client client) {
      client.setOnTitanServiceLaunchItemListener(null);
      new Thread() {
         @Override
         public void run() {
            client.disconnect();
         }
      }.start();
   }

	public static ClientRegistry getInstance() {
		if (instance == null) {
			instance = new ClientRegistry();
		}
		return instance;
	}

	/**
	 * Only the first entry with a matching peer is removed. The break is needed because continuing
	 * to iterate keySet after removing from the map would throw ConcurrentModificationException.
	 * The client is disconnected even when no entry matched.
	 */
	public void removeBackendClient(Client client) {
		for (String backendUri : backendClients.keySet()) {
			if (backendClients.get(backendUri).getClientPeer() == client.getClientPeer()) {
				backendClients.remove(backendUri);
				break;
			}
		}
		disconnectBackend(client);
	}

	public void disconnectAllBackend() {
		for (String key : backendClients.keySet()) {
			disconnectBackend(backendClients.get(key));
		}
		backendClients.clear();
		// addSession stores backend clients under desktop names, so those entries are dropped
		// together with the backend clients.
		sessionClients.clear();
	}
	
   public void disconnectAllTitan() {
      for (String key : titanClients.keySet()) {
         disconnectTitan(titanClients.get(key));
      }
      titanClients.clear();
   }

	/**
	 * Returns null when no backend client has this peer.
	 */
	public Client findBackendClientByPeer(long clientPeer) {
		Client client;
		for (Iterator<Client> it = backendClients.values().iterator(); it.hasNext();) {
			client = it.next();
			if (client.getClientPeer() == clientPeer) {
				return client;
			}
		}
		return null;
	}
	
	
	public Client getBackendClient(String backendUri) {
		if(backendUri == null)
			return null;
		Client client = backendClients.get(backendUri);

		return client;
	}

	public ArrayList<String> getSessionNamesForClient(Client c) {
		ArrayList<String> sessionNames = new ArrayList<String>();
		Client client;
		for (String desktopName : sessionClients.keySet()) {
			client = sessionClients.get(desktopName);
			if (client.getClientPeer() == c.getClientPeer()) {
				sessionNames.add(desktopName);
			}
		}
		return sessionNames;
	}

	/**
	 * Searches the active client first, then backend clients, then service clients. Session
	 * entries are not searched, and null means no match.
	 */
	public Client findClientByPeer(long clientPeer) {
		if (activeClient != null && activeClient.getClientPeer() == clientPeer) {
			return activeClient;
		}
		for (Iterator<Client> it = backendClients.values().iterator(); it.hasNext();) {
			Client client = it.next();
			if (client.getClientPeer() == clientPeer)
				return client;
		}
		for (Iterator<Client> it = titanClients.values().iterator(); it.hasNext();) {
			Client client = it.next();
			if (client.getClientPeer() == clientPeer)
				return client;
		}

		return null;
	}

	public Client getSessionClient(String desktopName) {
		// A null name returns null, not the active client.
		if(desktopName == null)
			return null;
		Client sessionClient = sessionClients.get(desktopName);

		// Falls back to the active client if no session client is registered.
		if (sessionClient == null) {
			return activeClient;
		} else {
			return sessionClient;
		}
	}

	public Client getActiveClient() {
		return activeClient;
	}
	
	 public Client getTitanClient(String serviceName) {
	      if(serviceName == null)
	         return null;
	      Client client = titanClients.get(serviceName);

	      return client;
	   }

	/**
	 * Matches by peer. A null argument gives false.
	 */
	public boolean hasBackendClient(Client client) {
		if (client != null) {
			for (Iterator<Client> it = backendClients.values().iterator(); it.hasNext();) {
				Client c = it.next();
				if (c.getClientPeer() == client.getClientPeer()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True while any desktop name still maps to a client with the same peer. removeSession relies
	 * on this after removing one entry.
	 */
	public boolean hasSessionClient(Client client) {
		if (client != null) {
			for (Iterator<Client> it = sessionClients.values().iterator(); it.hasNext();) {
				Client c = it.next();
				if (c.getClientPeer() == client.getClientPeer()) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public boolean containsBackendClient(String backendUri) {
		Client client = getBackendClient(backendUri);
		if (client == null) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean containsTitanClient(String serviceName) {
      Client client = getTitanClient(serviceName);
      if (client == null) {
         return false;
      } else {
         return true;
      }
   }

	public void resetSessions() {
		sessionClients.clear();

		// Start the empty sessions timers again.
		for (Client client : backendClients.values()) {
			client.startEmptyBackendSessionTimer();
		}
	}

	public void removeSession(String desktopName) {
		Client sessionClient = sessionClients.get(desktopName);
		if (sessionClient != null) {
			sessionClients.remove(desktopName);
			// Example: with desktops A and B on one peer, removing A leaves the timer cancelled;
			// removing B then starts it.
			if (!hasSessionClient(sessionClient)) {
				sessionClient.startEmptyBackendSessionTimer();
			}
		}
	}

	public void addBackendClient(String backendUri, Client backendClient) {
		backendClients.put(backendUri, backendClient);
	}

	public void addSession(String desktopName, Client backendClient) {
		// The put is skipped when the client has the active client's peer, or when the name is
		// null or empty. The timer is cancelled only when the session is actually stored.
		if ((activeClient == null || backendClient.getClientPeer() != activeClient.getClientPeer()) && !TextUtils.isEmpty(desktopName)) {
			sessionClients.put(desktopName, backendClient);
			backendClient.cancelEmptyBackendClientSessionTimer();
		}
	}

	public void setActiveClient(Client client) {
		activeClient = client;
	}
	
    public void addTitanClient(String serviceName, Client titanClient) {
       titanClients.put(serviceName, titanClient);
    }
}
