/*
 * Wraps the security object: the constructor unwraps the raw bytes, parses them as a
 * SecurityObjectTemplate and hands that template to the base class for getBytes and toString.
 */
package com.brilavio.data.nist;

/**
 * Class representing the NIST SECURITY OBJECT container
 */
public class SecurityObject extends PIVContainer {

	private SecurityObjectTemplate securityObject;

	public SecurityObject(byte[] bData) {
		parse(bData);
		setTemplate(securityObject);
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		securityObject = new SecurityObjectTemplate(data, 0, data.length);
	}

	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}
}
