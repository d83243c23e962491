/*
 * Handles a push authentication request. InitOperationFromMap fills an XmppPushAuthentication from
 * the message fields, and performOperation deciphers the request with the stored keys. It then
 * sends the response straight away for a replay after the user has answered, or else shows an
 * approve/reject dialog. Approving can first start the user's key protection check, and in that
 * case the dialog handler does not send the response. Responses go back through FirebaseManager to
 * the sender ID taken from the request.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;
import java.util.Map;

public class Operation_XmppDecrypt extends Operation_Generic implements IOperation
{
	private XmppPushAuthentication mAuthentication = new XmppPushAuthentication ();
	/**
	 * Set when the map has a replay entry, which marks a request the user has already answered.
	 */
	private boolean mbUserPrompted = false;

	public void InitOperationFromBlob (Blob blobOperation) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException
	{
	}

	public void InitOperationFromMap (Map mapInit) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException
	{
		try
		{
			// A value that is not a String throws ClassCastException, which the empty catch
			// swallows, leaving the fields after it unset.
			mAuthentication.setFCMSenderID ((String) mapInit.get ("sender"));
			mAuthentication.setRequestData ((String) mapInit.get ("data"));
			if (mapInit.get("replay") != null)
				mbUserPrompted = true;
		}
		catch (Exception ex)
		{
		}
	}

	public OperationResult performOperation (boolean _NoDialog, boolean _IsFromNotification) throws InternalErrorException, InvalidCodeException, IOException, StorageCryptoException, UnsecureDeviceException, DeviceUncompatibilityException, PasswordCanceledException, MustSetPasswordException, GenericErrorException, NotEnrolledException
	{
		OperationResult result = null;
		try
		{
			// The result stays null unless deciphering succeeds, and any exception along this path
			// also yields null.
			boolean bDecyphered = mAuthentication.decipherRequest (mStorage);
			if (bDecyphered)
			{
				mComputerIP = mAuthentication.getAccessPoint ();
				// A new message ID is assigned before either sending or prompting, so the response
				// carries this ID.
				mAuthentication.setFCMMessageID (FirebaseManager.getFirebaseManager().generateMessageId());
				if (mbUserPrompted) // Called when the user has replied to a dialog box
					sendResponse ();
				else
				{
					// The dialog is skipped when _NoDialog is set or no activity was given, yet
					// the result still carries the OTP.
					if (!_NoDialog && mActivity != null) // called when an authentication message has been received
					
						promptUser (mActivity);
				}
				result = new OperationResult (100, 0);
				result.mStrResult = mAuthentication.getOTP ();
			}
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	void promptUser (final Activity activity)
	{
		final Activity targetActivity = activity != null ? activity : mActivity;
		final String szPromptTitle = mAuthentication.getPromptTitle ();
		final String szPromptText = mAuthentication.getPromptText ();
		final String strTitle = szPromptTitle == null ? "Authentication request received" : szPromptTitle;
		final String strMessage = szPromptText == null ? mAuthentication.getUserPrettyName () + " has requested authentication" : szPromptText;
		final String strYes = "Approve";
		final String strNo = "Reject";

		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder (targetActivity);

		alertBuilder.setTitle (strTitle);
		alertBuilder.setCancelable (false);
		alertBuilder.setMessage (strMessage);
		alertBuilder.setPositiveButton (strYes, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int whichButton)
			{
				// Only send the response if no further user authentication is required
				if (!checkProtection ())
					sendResponse ();
			}
		});

		// Reject only dismisses the dialog and sends no response.
		alertBuilder.setNegativeButton (strNo, null);
		// The builder is set up on the calling thread, but the dialog is created and shown on the
		// UI thread.
		targetActivity.runOnUiThread (new Runnable ()
		{
			public void run ()
			{
				AlertDialog alert = alertBuilder.create ();
				alert.show ();
			}
		});
	}

	/* Returns true if we prompted the user for some form of authentication */
	boolean checkProtection ()
	{
		// we have to switch user ID in order to use its key !
		final boolean bData = true;
		final String userGuid = mAuthentication.getUserGUID ();
		// Switches the shared context to the request's user so that user's key protection is
		// checked; the switch is not undone here.
		mMobileAuthContext.SwitchUserID (userGuid);

		boolean bAuthPrompted=false;

		if (ProtectionChecker.userNeedToAuth(mMobileAuthContext, ProtectionChecker.getKeyProtectedObjectType(mAuthentication.getStoredKey()),bData))
		{
			// Starts the protection check on the applications list activity, and the dialog
			// handler then skips sendResponse.
			MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(ApplicationsListActivity.s_app_list_activity,
					ProtectionChecker.getKeyProtectedObjectType(mAuthentication.getStoredKey()), 8, "", "");
			bAuthPrompted=true;
		}
		return bAuthPrompted;
	}

	void sendResponse ()
	{
		try
		{
			FirebaseManager.getFirebaseManager().sendMessage (mAuthentication.getFCMSenderID(), mAuthentication.getFCMMessageID(), mAuthentication.getAuthenticationResponse());
		}
		catch (Exception ex)
		{
		}
	}
}
