package com.elrilix.mobile.mobileauth;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @brief Polling connection manager
 * 
 * Manage a connection to a server  
 */
public class APConnectionManager 
{
    public final int THREAD_WAIT_END_DEFAULT = 1000 * 30;
    public final int THREAD_WAIT_END_MAX = 1000 * 60 * 5;
    
    /**
     * Parameters given in constructor 
     */
    private StoredAP            mStoredAP = null;
    private String              mUserID = "";
    
    /**
     * The virtual device id to use to talk to this AP
     */
    private String              mVirtualMobileID = "";
    
	// Used for storing the whole network stack
	private NetworkClient       mNetworkClient = null;
	
	private CryptoManager       mCryptoManager = null;
	
	// Last known connection status
	private int 				mLastKnownStatus = 0;
 
	// Resolved IP
	private String				mResolvedIP = "";
    //the exact IP that was already sent to the background service
    private String              mLastSentResolvedIP = "";
	
	// Signal used to interrupt system sleep of status thread
	private final Object        mStatusThreadSignal = new Object(); 
	private final Object        mStatusThreadMutex = new Object(); 
	private Thread              mStatusThread = null; 	
	
	// Mutex used for data synchronization in status checking
	private final Object        mDataThreadMutex = new Object(); 
	
	// Flag used to know if thread must check status automatically
	private boolean             mManageStatus = false; 
	
	// Status notification interface
	private IAPStatusNotification	mIAPStatusNotif = null; 
	
	// Array used to store the requests to process
	private List <UserAuthGenericBlobRequestData>	mRequestsToSend = new ArrayList<UserAuthGenericBlobRequestData>(); 
	
	// If true, notify status at the next thread run (first status thread pass force notification)
	private boolean             mNotifyStatusNextTime = false;
	
	// MobileAuthContext
	private MobileAuthContext   mMobileAuthContext = null;
    
	/**
	 * @brief Constructor
	 * 
	 * Constructor
	 */
	public APConnectionManager(	StoredAP _storedAP, // The stored Authentication Proxy 
	                            String _userID, // The User ID
								CryptoManager _cryptoManager) // The crypto manager
	{
	    mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
	    
		mStoredAP = _storedAP;
		mCryptoManager = _cryptoManager;
		mUserID = _userID; 
	}
	
	/**
	 * @brief Destructor
	 * 
	 * Destructor
	 */
	@Override
	public void finalize()
	{	      
	}
	
	/**
	 * @brief Thread
	 * 
	 * Body of the status and request thread
     */
    public void internalRun()
    {
        mStoredAP.getmComputerID();
        String szComputerNetworkAddress = mStoredAP.getmComputerNetworkAddress();
        String szComputerPN = mStoredAP.getmComputerPrettyName();
        ICommonPublicKey	publicKeyAP = mStoredAP.getKey();
        
        // mUserID support : populate mVirtualMobileID
        // Virtual Mobile ID or Physical Mobile ID - according to UserID value
        mVirtualMobileID = mMobileAuthContext.getStorage().GetUserIDToDeviceID(mUserID);
        
        mLastKnownStatus = 0; 
        
        // One pass per loop. The loop ends when the thread is interrupted or when there is neither
        // status polling nor a queued request.
        while(!Thread.currentThread().isInterrupted())
        {
            UserAuthGenericBlobRequestData	requestToSend = null;
            
            try 
            {
                // Take at most one queued request per pass, in FIFO order, under the same lock
                // used by asynchronousSendRequest and stopGetStatus.
                synchronized (mDataThreadMutex) 
                {
                    // First, check for any pending send requests
                    if(!mRequestsToSend.isEmpty())
                    {
                        requestToSend = mRequestsToSend.remove(0);
                    }
                    
                    // Check for no job
                    if(!mManageStatus && (requestToSend == null))
                        return;
                }
                
                // Create connection if it does not exists
                if(mNetworkClient == null)
                {
                    // A connection is opened lazily and dropped (set to null) after any
                    // NetworkException, so the next pass reconnects.
                    mNetworkClient = new NetworkClient(mCryptoManager);

                    boolean bOK = false;
                    boolean bRetryWithShortName = false;
                    // Open a connection
                    int status = 0;
                    int error = 0;
                    try 
                    {
                        // Port 3644 with a 5000 ms connect timeout; the AP public key is passed so
                        // the connection is tied to that stored AP.
                        mNetworkClient.connect(szComputerNetworkAddress, 3644, 5000, publicKeyAP);
                        bOK = true;
                    } 
                    catch (NetworkException e) 
                    {
                        // Mark connection as in error
                        status = 9;
                        // Only a network-level failure on the network address leads to a second
                        // attempt with the pretty name; protocol or internal errors do not.
                        bRetryWithShortName = true;
                    }
                    catch(GenericErrorException e)
                    {
                        // Mark connection as in error
                        status = 10;
                        error = e.getErrorCode();
                    }
                    catch(InternalErrorException e)
                    {
                        // Mark connection as in error
                        status = 10;
                    }

                    if (!bOK)
                        mNetworkClient = null;
                    
                    // Re-resolve the network address on every connection attempt so manageStatus
                    // can report an IP change even when the status code stays the same.
                    String ip = getResolvedIP(true/*_refresh*/, 0/*_mode*/);
                    CommonTools.Log(4, mStoredAP.getmComputerNetworkAddress() + " - ip: " + ip);
                    
                    // Manage status
                    if(status != 0)
                    {
                        // Do status notification here, only once per status change
                        manageStatus(status, error, null);
                    }   
                    
                    // Check if name must be checked if first failed
                    if(bRetryWithShortName && (szComputerPN.length() > 0))
                    {
                        // A fresh client for the second attempt; the first one was already dropped
                        // because bOK is false.
                        mNetworkClient = new NetworkClient(mCryptoManager); 
                        try 
                        {
                            mNetworkClient.connect(szComputerPN, 3644, 5000, publicKeyAP);
                            bOK = true;
                        } 
                        catch (NetworkException e) 
                        {
                            // Mark connection as in error
                            status = 9;
                        }
                        catch(GenericErrorException e)
                        {
                            // Mark connection as in error
                            status = 10;
                            error = e.getErrorCode();
                        }
                        catch(InternalErrorException e)
                        {
                            // Mark connection as in error
                            status = 10;
                        }
                        // Fall back to resolving the pretty name only when the network address
                        // gave no IP, so a working address-based IP is kept.
                        if (ip.length() == 0) {
                            ip = getResolvedIP(true, 1);
                            CommonTools.Log(4, mStoredAP.getmComputerPrettyName() + " - ip: " + ip);
                        }
                                
                        // Manage status
                        if(status != 0)
                        {
                            // Do status notification here, only once per status change
                            manageStatus(status, error, null);
                        }
                    }
                    
                    if (!bOK)
                        mNetworkClient = null;
                    
                    // A queued request that cannot be sent is reported as failed with that request
                    if (!bOK && requestToSend != null)
                        manageStatus(status, error, requestToSend);
                    
                }
                
                // Send a status request on network if needed and no other request
                if(mNetworkClient != null && mManageStatus && (requestToSend == null))
                {
                    // We need to change the status back to 0 if the connection was in error
                    if(mLastKnownStatus == 9)
                    {
                        manageStatus(0, 0, null);
                    }
                    
                    int	executeResult = -1;
                    // Send a get status request
                    CommonInteger status = new CommonInteger(10);
                    int error = 0;
                    UserAuthGenericBlobRequestData	request = new UserAuthGenericBlobRequestData(196613); 
                    UserAuthGenericBlobRequestData	responseData = new UserAuthGenericBlobRequestData(196613); 
                    try
                    {
                        request.set_GETSTATUS_DataIN(mUserID);
                        
                        executeResult = mNetworkClient.executeRequest(request, 2 /* nRetry */, responseData);
                        // This result makes the client authenticate once and replay GETSTATUS a
                        // single time. A second rejection is reported as an error below.
                        if (executeResult == -2113920995)
                        {
                            executeResult = internalAuthenticate();
                            if (executeResult == 0)
                            {
                                // Send the GetStatus request
                                executeResult = mNetworkClient.executeRequest(request, 2 /* nRetry */, responseData);
                            }
                        }
                    }
                    catch(RequestException e)
                    {
                        // status starts at 10, so any path that does not parse a response reports
                        // 10 with the error code.
                        status.mInteger = 10;
                        error = e.getErrorCode();
                    }
                    catch(NetworkException e)
                    {
                        // Drop the client on a network failure so the next pass reconnects;
                        // manageStatus is still called below with status 9.
                        mNetworkClient = null;
                        status.mInteger = 9;
                        error = e.getErrorCode();
                    }
                    catch(GenericErrorException e)
                    {
                        status.mInteger = 10;
                        error = e.getErrorCode();
                    }
                    catch(InternalErrorException e)
                    {
                        status.mInteger = 10;
                        error = -2130640892;
                    }
                    CommonTools.Log(4, "executeRequest returned : "+executeResult);
                    if(executeResult == 0)
                    {
                        // Parse status received
                        try
                        {
                            responseData.get_GETSTATUS_DataOUT(status);
                        }
                        catch(BlobException e)
                        {
                            status.mInteger = 10;
                            error = -2130640892;
                        }
                    }
                    else
                    {
                        // Any non-zero result, including a failed authentication, overrides a
                        // status set in a catch block and becomes status 10 with executeResult as
                        // the error. So after a NetworkException the reported status is 10, while
                        // the client stays null.
                        status.mInteger = 10;
                        error = executeResult;
                    }
                    
                    // Process status received
                    manageStatus(status.mInteger, error, null);
                }
                
                // Send a data request if any
                if(mNetworkClient != null && requestToSend != null)
                {
                    // Send request
                    int    executeResult = -1;
                    CommonInteger status = new CommonInteger(0);
                    int error = 0;
                    try
                    {
                        // A data request expects no response payload; only failures are reported,
                        // together with the request so the callback can tell which one failed.
                        executeResult = mNetworkClient.executeRequest(requestToSend, 2 /* nRetry */, null);
                    }
                    catch(RequestException e)
                    {
                        status.mInteger = 10;
                        error = e.getErrorCode();
                    }
                    catch(NetworkException e)
                    {
                        mNetworkClient = null;
                        status.mInteger = 9;
                        error = e.getErrorCode();
                    }
                    catch(GenericErrorException e)
                    {
                        status.mInteger = 10;
                        error = e.getErrorCode();
                    }
                    catch(InternalErrorException e)
                    {
                        status.mInteger = 10;
                        error = -2130640892;
                    }
                    if(executeResult != 0)
                    {
                        status.mInteger = 10;
                        error = executeResult;
                    }
                    
                    // Process status received
                    if(status.mInteger != 0)
                    {
                        manageStatus(status.mInteger, error, requestToSend);
                    }
                    CommonTools.Log(4, "executeRequest returned : "+executeResult);
                }

                // Check if we should end thread
                synchronized (mDataThreadMutex) 
                {
                    // Re-check under the lock so a request queued during this pass is not left
                    // without a thread to send it.
                    if(!mManageStatus && mRequestsToSend.isEmpty())
                    {// Quit the while loop
                        return;
                    }
                }
                
                // Wait thread signal or timeout
                synchronized(mStatusThreadSignal)
                {
                    // Sleep up to 2 s between passes. startThread calls notify to cut this short
                    // when new work arrives.
                    mStatusThreadSignal.wait(2000L);
                }
                
            }
            catch(InterruptedException e) 
            {// User request end

                // Restore the interrupt flag so the while condition ends the loop.
                Thread.currentThread().interrupt();

            }
            
        }

        return;
    }
    
    /**
     * Perform the authentication process at the server side
     */
    private int internalAuthenticate() throws RequestException, NetworkException, GenericErrorException, InternalErrorException
    {
        // The AUTHENTICATE request uses stored credentials first (mode 3 with password), otherwise
        // the personal key (mode 2). With neither, it fails with -2147467259 without any network
        // traffic.
        UserAuthGenericBlobRequestData  requestData = new UserAuthGenericBlobRequestData(196616);
        try
        {
            StoredCred cred = null;
            try
            {
                // A lookup failure is treated like having no stored credentials and falls through
                // to the key path.
                cred = mMobileAuthContext.getStorage().retrieveStoredCred(mUserID);
            }
            catch(Exception e)
            {
                // No stored creds case is a valid case, continue...
            }
        
            String szKeyID = mMobileAuthContext.getStorage().getPersonalKeyID(mUserID);

            if(cred != null)
            {
            // The user has some valid stored creds to authenticate
                String szPassword;
                try
                {
                    szPassword = cred.getPassword();
                }
                catch(UnsecureDeviceException e)
                {
                    return -2147467259;
                }
                requestData.set_AUTHENTICATE_DataIN(cred.getLogin(), 3, "", szPassword, false, mVirtualMobileID);

            }
            else if(szKeyID.length() > 0)
            {// No credential, but some existing key for authentication and enrolment
                requestData.set_AUTHENTICATE_DataIN(mUserID, 2, szKeyID, "", false, mVirtualMobileID);
            }
            else
            {// No cred nor key to authenticate the user
                return -2147467259;
            }
        }
        catch(GenericErrorException e)
        {
            return -2147467259;
        }
        UserAuthGenericBlobRequestData    responseData = new UserAuthGenericBlobRequestData(196616); 
        
        // Send the AUTHENTICATE request
        int lError = mNetworkClient.executeRequest(requestData, 2 /* nRetry */, responseData);
        // The user GUID returned is read but not applied; only lError reaches the caller.
        if(responseData.IsResponseData())
        {// Indeed, we received a reponse
            StringBuffer szUserGUID = new StringBuffer();
            try
            {
                requestData.get_AUTHENTICATE_DataOUT(szUserGUID);
            }
            catch(BlobException e)
            {

            }
            String szNewUserID = szUserGUID.toString();
            if(szNewUserID.length() > 0)
            {// Some correct AUTHENTICATE data out
                if(szNewUserID.compareTo(mUserID) != 0)
                {// Swapping GUID - not supported
                }
            }
        }

        return lError;
    }

	
	/**
	 * @brief Manage status
	 * 
	 * Manage the new status detected for the connection
	 */
	private void manageStatus(	int _newStatus, // The new status code to analyze 
								int _error, // Error detail with the code
								UserAuthGenericBlobRequestData _requestInFailure)
	{
        // We lock the mutex for the whole notification to make sure this is processed
        // in a queue, even if a more recent message is already present in the thread handler
        String ip;
		// mResolvedIP is reassigned by getResolvedIP, so this lock is on whichever String object
		// the field holds at the moment; a thread that reassigned it meanwhile may hold a
		// different monitor. The value is copied out before mDataThreadMutex is taken, so the two
		// locks are never held together here.
		synchronized (mResolvedIP) {
            ip = mResolvedIP;
        }
		
		// A notification goes out only if a callback is registered and something changed: a new
		// status code, a forced pass, the error -2080374268, a failed data request, or a resolved
		// IP different from the one last sent. A repeated identical status stays silent.
		synchronized (mDataThreadMutex) 
		{
			// Check if status change occured or callback need to be called
            if (mIAPStatusNotif != null && (mLastKnownStatus != _newStatus
					|| mNotifyStatusNextTime == true || _error == -2080374268
                    || _requestInFailure != null
                    || ip.compareTo(mLastSentResolvedIP) != 0))
            {
                // Clear the forced flag before notifying, so one resume from startThread yields
                // exactly one extra notification.
                mNotifyStatusNextTime = false;
				
				// Store new status 
				mLastKnownStatus = _newStatus;

				// Send notification
				mIAPStatusNotif.notifyAPStatusChange(
                        mStoredAP.getmComputerID(),
                        mLastKnownStatus,
                        _error,
                        ip,
                        _requestInFailure
                );
				// Record the IP only after the callback runs, so a change of IP alone triggers one
				// notification and then stays quiet.
				mLastSentResolvedIP = ip;
            }
		}
	}

    /**
	 * @brief Start thread
	 * 
	 * Start or resume the thread
	 */
	private void startThread() 
	{
		synchronized (mStatusThreadMutex) 
		{
			// Create a thread only if none is running. Otherwise wake the running one so it serves
			// the new work at once.
			if(mStatusThread == null || !mStatusThread.isAlive()) 
			{
				// Stop thread (security in case mStatusThread was not null nor alive
				stopThread(-1L);
				
				// Recreate thread
				mStatusThread = new Thread(new Runnable() 
	            {
	                @Override
	                public void run() 
	                {
	                	internalRun();
	                }
	            });
			            
	            // Start thread
	            mStatusThread.start();				
			}
			else
			{// Signal thread to resume
				synchronized (mStatusThreadSignal) 
				{
					// Also notify next time UI callback
					if(mIAPStatusNotif != null)
						mNotifyStatusNextTime = true;
					
					// Notify end of current sleep
					mStatusThreadSignal.notify();
				}
			}
			
		}
	}
	
    /**
     * @brief Stop status thread
     * 
     * Stop the status thread if alive
     */
    private void stopThread(	long _wait_max_end_millis) // Number of millis we may wait for the end - 0 for no join, negative for unlimited join 
    {
        synchronized (mStatusThreadMutex) 
        {

            if((mStatusThread != null) && (mStatusThread.isAlive()))
            {
                mStatusThread.interrupt();

                if(_wait_max_end_millis < 0) 
                {
                    try 
                    {
                        mStatusThread.join();
                    } 
                    catch (InterruptedException e) {}
                }
                else if (_wait_max_end_millis > 0)
                {
                    try 
                    {
                        mStatusThread.join(_wait_max_end_millis);
                    } 
                    catch (InterruptedException e) {}
                }

                mStatusThread = null;

            }

        }

        return;

    }

	
	/**
	 * @brief Start check status
	 * 
	 * Start checking the status of the connection
	 */
	public void startGetStatus(IAPStatusNotification _IAPStatusNotif) // The status callback to notify
	{
		synchronized (mDataThreadMutex) 
		{
			mManageStatus = true;
			mIAPStatusNotif = _IAPStatusNotif;
		}
		// Set the flags before starting, so the new thread sees mManageStatus set and does not
		// exit on its first pass.
		startThread();
	}

	/**
	 * @brief Stop check status
	 * 
	 * Stop checking the status of the connection
	 */
	public void stopGetStatus()
	{
		synchronized (mDataThreadMutex) 
		{
			// The thread is not interrupted; it ends by itself after finishing its queue, with at
			// most one 2 s sleep in between.
			mManageStatus = false;
			mIAPStatusNotif = null;
		}
	}
			
    /**
     * @brief Stop all status threads
     * 
     * Stop all status threads
     */
    public void stopAll(    long    _wait_max_end_millis) // Number of millis we may wait for the end - 0 for no join, negative for unlimited join
	{
		// Stop status thread
		stopThread(_wait_max_end_millis);
		
	}
	
	/**
	 * @brief Send a request
	 * 
	 * Adds a request to the request list to send
	 */
	public void asynchronousSendRequest(UserAuthGenericBlobRequestData _request)		// The request to send 
	{ 
		
		synchronized (mDataThreadMutex) 
		{
			// Add the request to the list to send
			mRequestsToSend.add(_request);
		}
		
		startThread();
		
	}	

	/**
	 * @brief Get status 
	 * 
	 * Get the last known status of the connection.
	 */	
	public int getStatus() 
    {
		// Read without locking; the value may lag behind the status thread.
		return mLastKnownStatus;
	}
	
    /**
     * Synchronized access to mResolvedIP
     * @param _refresh if false, the function tries to return the last IP retrieved from a DNS query.
     * @param _mode If 0, resolve the network address only, if 1, resolve the pretty name only,
     *              otherwise resolve the network address and then the name if the address gave nothing
     * @return The resolved IP, empty if none.
     */
    public String getResolvedIP(boolean _refresh, int _mode)
    {
        // Without refresh, a cached non-empty IP is returned; an empty cache always triggers a
        // lookup. Resolution failures leave an empty string.
        Boolean needUpdate = true;
        synchronized (mResolvedIP) {
            if (mResolvedIP.length() != 0) {
                //has already been resolved
                needUpdate = _refresh;
            }
            if (needUpdate) {
                mResolvedIP = "";
                if (_mode != 1) {
                    try {
                        java.net.InetAddress address = java.net.InetAddress.getByName(mStoredAP.getmComputerNetworkAddress());
                        mResolvedIP = address.getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
                if (_mode != 0) {
                    if (mResolvedIP.length() == 0) {
                        try {
                            java.net.InetAddress address = java.net.InetAddress.getByName(mStoredAP.getmComputerPrettyName());
                            mResolvedIP = address.getHostAddress();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return mResolvedIP;
        }
    }


    /**
     * Reads private fields of InetAddress through reflection; it throws if the runtime's internal
     * field names differ.
     */
    private static void printDNSCache(String cacheName) throws Exception
    {
        Class<?> inetAddressClass = InetAddress.class;
        Field acf = inetAddressClass.getDeclaredField(cacheName);
        acf.setAccessible(true);
        Object addressCache = acf.get(null);
        Class<?> cacheClass = addressCache.getClass();
        Field cf = cacheClass.getDeclaredField("cache");
        cf.setAccessible(true);
        Map<String, Object> cache = (Map<String, Object>) cf.get(addressCache);
        for (Map.Entry<String, Object> hi : cache.entrySet())
        {
            Object cacheEntry = hi.getValue();
            Class<?> cacheEntryClass = cacheEntry.getClass();
            Field expf = cacheEntryClass.getDeclaredField("expiration");
            expf.setAccessible(true);
            long expires = (Long) expf.get(cacheEntry);

            Field af = cacheEntryClass.getDeclaredField("address");
            af.setAccessible(true);
            InetAddress[] addresses = (InetAddress[]) af.get(cacheEntry);
            List<String> ads = new ArrayList<String>(addresses.length);
            for(InetAddress address : addresses)
            {
                ads.add(address.getHostAddress());
            }
            CommonTools.Log(6, hi.getKey() + " " + new Date(expires) + " " + ads);
        }
    }
}
