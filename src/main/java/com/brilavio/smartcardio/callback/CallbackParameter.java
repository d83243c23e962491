/*
 * Carries optional context for terminal callbacks, a secure-element service and an ISO tag, both
 * typed as Object.
 */
package com.brilavio.smartcardio.callback;

public class CallbackParameter {

	private Object seService;
	private Object isoTag;

	public Object getSeService() {
		return seService;
	}
	
	public void setSeService(Object seService) {
		this.seService = seService;
	}
	
	public Object getIsoTag() {
		return isoTag;
	}
	
	public void setIsoTag(Object isoTag) {
		this.isoTag = isoTag;
	}
}
