/*
 * Single callback that reruns an action; protection-check notifications receive it.
 */
package com.elrilix.mobile.mobileauth;

public interface IProtectedActionRetry
{
	public void retry();
}
