/*
 * Hands a GenericErrorException plus a retry handle to the implementer, with a separate hook for
 * the failure case.
 */
package com.elrilix.mobile.mobileauth;

public interface IProtectionCheckerNotification
{
	public boolean protectionResultNotification(
		GenericErrorException excError,
		IProtectedActionRetry actionRetry
		);
	
	public void manageActionInFailure(
		IProtectedActionRetry actionRetry
		);
}
