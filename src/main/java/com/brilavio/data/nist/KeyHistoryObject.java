/*
 * Wraps the key history object: the constructor unwraps the raw bytes, parses them as a
 * KeyHistoryObjectTemplate and hands that template to the base class, without pulling out any
 * fields.
 */
package com.brilavio.data.nist;

/**
 * Class representing the NIST KEY HISTORY OBJECT container
 */
public class KeyHistoryObject extends PIVContainer {

	private KeyHistoryObjectTemplate keyHistoryObject;

	public KeyHistoryObject(byte[] bData) {
		parse(bData);
		setTemplate(keyHistoryObject);
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		keyHistoryObject = new KeyHistoryObjectTemplate(data, 0, data.length);
	}

	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}
}
