package com.brilavio.provider;

/**
 * Object that contains all information needed to create a new Service for a security provider
 *
 */
public class SEService {

	/**
	 * JCA service type, such as "Signature".
	 */
	private String service;
	/**
	 * Algorithm name registered under the type.
	 */
	private String mode;
	private String classToInstantiate;

	public SEService(String service, String mode, String classToInstantiate) {
		super();
		this.service = service;
		this.mode = mode;
		this.classToInstantiate = classToInstantiate;
	}

	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @return the mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @return the classToInstantiate
	 */
	public String getClassToInstantiate() {
		return classToInstantiate;
	}

}
