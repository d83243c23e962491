package com.elrilix.mobile.mobileauth;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * @brief AP connection pool
 * 
 * A pool of AP connections
 */
public class APConnectionPool {

	/**
	 * Parameter given in constructor 
	 */
	CryptoManager 				mCryptoManager = null;
	private String              mUserID = "";
	
	/**
	 * AP connections managed by this pool
	 */
	// Key is the computer ID of the AP connection
	private Map<String, APConnectionManager> mAPConnections;
	
	/**
	 * @brief Constructor
	 */
	public APConnectionPool(	String 		_userID,
								CryptoManager _cryptoManager)
	{
		mAPConnections = new HashMap<String, APConnectionManager>();
		
		mCryptoManager = _cryptoManager;
		mUserID = _userID;
	}	

	/**
	 * @brief Internal add
	 *
	 * Return existing connection manager or create a new one
	 */
	public synchronized APConnectionManager internalAddAPConnection( StoredAP _storedAP,
                                                                     boolean _startGetStatus,
                                                                     IAPStatusNotification _IAPStatusNotif)
	{
		// Connection managers are keyed by computer ID, so adding the same AP again reuses the
		// existing manager and its thread.
		APConnectionManager apConMgr = mAPConnections.get(_storedAP.getmComputerID());

		// If not already existing
		if(apConMgr == null)
		{
			apConMgr = new APConnectionManager(_storedAP, mUserID, mCryptoManager);
			// Add the new AP connection
			mAPConnections.put(_storedAP.getmComputerID(), apConMgr);
		}
		// startGetStatus is called again on an existing manager too, which replaces its callback
		// and forces one notification.
		if (_startGetStatus)
		    apConMgr.startGetStatus(_IAPStatusNotif);

		return apConMgr;
	}

	/**
	 * @brief Register callback for a server AP status change
	 * 
	 * Register a callback to call each time the status of the
	 * AP connection with the server changes
	 */
	public synchronized void addAPConnection(	StoredAP 	_storedAP,
                                                boolean _startGetStatus,
                                                IAPStatusNotification _IAPStatusNotif)
	{
		internalAddAPConnection( _storedAP, _startGetStatus, _IAPStatusNotif);
	}

	/**
	 * @brief Remove an AP connection
	 * 
	 * Removes an existing AP connection
	 */
	public synchronized void removeAPConnection(String _serverID)
	{
		APConnectionManager apConMgr = mAPConnections.get(_serverID);
		if(apConMgr != null)
		{
			// Interrupts without joining, so the thread may still finish a request after the
			// manager has left the map.
			apConMgr.stopAll(0);
			mAPConnections.remove(_serverID);
		}
		
	}
	
	/**
	 * @brief Stop all status connections
	 * 
	 * Stop status checking of all connections
	 */
	public synchronized void stopAllStatusConnections(	long    _wait_max_end_millis, // Time to wait for ending
														String _exceptComputerID) // The server key to except 
	{
		Iterator<Map.Entry<String, APConnectionManager>> it = mAPConnections.entrySet().iterator();
		while (it.hasNext()) 
		{
		    Map.Entry<String, APConnectionManager> pairs = (Map.Entry<String, APConnectionManager>)it.next();
			String szComputerID = pairs.getKey();
		    APConnectionManager apCon = pairs.getValue();
		    
		    // Except server
		    if((_exceptComputerID != null) && (szComputerID.equals(_exceptComputerID)))
		    	continue;
		    
		    // Only polling stops; queued data requests of these connections are still sent.
		    apCon.stopGetStatus();
		}

	}
		
	/**
	 * @brief Asynchronous send request
	 * 
	 * Asynchronously send a data request to the AP
	 */
	public synchronized void asynchronousSendRequest(StoredAP _storedAP,
                                                     UserAuthGenericBlobRequestData _request)

	{
	    // Creates the manager if needed without starting status polling, so its thread exits once
	    // the queue is empty.
	    APConnectionManager apConMgr = internalAddAPConnection(_storedAP, false, null);
	    
		apConMgr.asynchronousSendRequest(_request);
		
		return;
	}

	/**
	 * @brief Get last known status of an AP connection
	 * 
	 * Get the  last known status of a single AP
	 * 
	 * Returns 0 if none
	 */
	public synchronized int getLastKnownStatus(	String _computerID)// The computer ID to check
	{
		APConnectionManager apConMgr = mAPConnections.get(_computerID);
		if(apConMgr != null)
			return apConMgr.getStatus();
		
		// An unknown computer ID reads as status 0, the same value as a healthy connection.
		return 0;
	}
	
	public synchronized String getResolvedIP(String _computerID, boolean _refresh)
    {
        APConnectionManager apConMgr = mAPConnections.get(_computerID);
        if(apConMgr != null)
            return apConMgr.getResolvedIP(_refresh, -1);

        return "";
    }
}
