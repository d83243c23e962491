/*
 * Resends a request that failed earlier. On retry it looks up the stored AP for the saved computer
 * ID and, if found, passes the same request object to the connection pool's asynchronous send. A
 * failed lookup is printed and swallowed, so that retry does nothing and reports nothing to the
 * caller.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

/*
 * Simply trigger the failed Request again
 */
public class ProtectedRequestRetry
    implements IProtectedActionRetry
{
    private MobileAuthContext       mMAContext = null;
    private UserAuthGenericBlobRequestData          mRequestInFailure = null;
    private String                  mComputerID = null;

    public ProtectedRequestRetry(MobileAuthContext _maContext, UserAuthGenericBlobRequestData _requestInFailure, String _computerID)
    {
        mMAContext = _maContext;
        mRequestInFailure = _requestInFailure;
        mComputerID = _computerID;
    }
    
    @Override
    public void retry()
    {
        StoredAP currentAP = null;
        
        try  {
            // Any of the five lookup exceptions leaves currentAP null, which skips the resend
            // below.
            currentAP = mMAContext.getStorage().retrieveStoredAPFromComputerID(mComputerID);
        } catch (NoDataException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CryptoException e) {
            e.printStackTrace();
        } catch (InternalErrorException e) {
            e.printStackTrace();
        } catch (DeviceUncompatibilityException e) {
            e.printStackTrace();
        }
        
        if (currentAP != null) {
            mMAContext.getAPConnectionPool().asynchronousSendRequest(currentAP, mRequestInFailure);
        }

    }

}
