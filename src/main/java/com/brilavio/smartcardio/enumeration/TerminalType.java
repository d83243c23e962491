/*
 * Lists the supported terminal back ends, each with readable text; the no-argument constructor
 * would set a placeholder, but all four constants pass their own description.
 */
package com.brilavio.smartcardio.enumeration;

public enum TerminalType {

	OMAPI("Open Mobile Api seek-for-android implementation"),
	NFC("Android's NFC Card Reader Mode"),
	MICROSD_NATIVEAPI("Micro SD AP-97 & AP-99 access with proprietary api"),
	PCSC("PC/SC standard smartcardio");
	
	private final String description;
	
	private TerminalType() {
		this.description = "<Description_not_set>";
	}
	TerminalType(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
}
