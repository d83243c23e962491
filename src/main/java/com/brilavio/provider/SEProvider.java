/*
 * Registers the same card-backed services as SEAuthProvider, but as a plain Provider with no login
 * or PIN callback. Construction fills the service table from SEProviderServices and adds a
 * KeyStore entry. Each entry creates its class by reflection on request, passing this provider
 * and, for the listed services, the algorithm name.
 */
package com.brilavio.provider;

import com.brilavio.security.SEKeyStore;
import com.brilavio.security.parameters.SmartCardSecurityParameters;

import java.lang.reflect.Constructor;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SEProvider extends Provider {

	private static final long serialVersionUID = 851146475035131102L;
	/**
	 * Static and set by each constructor before fillservice, which logs through it.
	 */
	static Logger LOG = null;
	private SmartCardSecurityParameters scSecurityParameters;
	
	public SEProvider(String name, double version, String info) {
		super(name, version, info);
		LOG = LoggerFactory.getLogger(SEProvider.class);
		this.scSecurityParameters = new SmartCardSecurityParameters();
		fillservice();
	}
	public SEProvider(String name, double version, String info,SmartCardSecurityParameters scSecurityParameters) {
		super(name, version, info);
		LOG = LoggerFactory.getLogger(SEProvider.class);
		// A null argument falls back to default parameters, so the getter never returns null.
		if(scSecurityParameters==null)
			this.scSecurityParameters = new SmartCardSecurityParameters();
		else
			this.scSecurityParameters = scSecurityParameters;
		
		fillservice();
	}
	
	/**
	 * @return the scSecurityParameters
	 */
	public SmartCardSecurityParameters getScSecurityParameters() {
		return scSecurityParameters;
	}
	
	/**
	 * Listed services go in first; the KeyStore entry is added last under the name "SEKeystore".
	 */
	private void fillservice() {
		for (SEService serviceToAdd : SEProviderServices.getServices()) {
			LOG.debug("add new services: " + serviceToAdd.getService() + " | " + serviceToAdd.getMode() + " | " + serviceToAdd.getClassToInstantiate());
			putService(new MyService(this, serviceToAdd.getService(), serviceToAdd.getMode(), serviceToAdd.getClassToInstantiate()));
		}
		putService(new ProviderService(this, "KeyStore", "SEKeystore", SEKeyStore.class.getName()));
	}
	
	private static class ProviderService extends Service {
		/**
		 * getConstructor needs an exact match, so the KeyStore class must declare a public
		 * constructor taking exactly a Provider here.
		 */
		private static final Class[] paramTypes = { Provider.class };

		ProviderService(Provider provider, String type, String algorithm, String className) {
			super(provider, type, algorithm, className, null, null);
		}
		
		@Override
		public Object newInstance(Object param) throws NoSuchAlgorithmException {
			try {
				Provider provider = getProvider();
				ClassLoader loader = provider.getClass().getClassLoader();
				Class clazz;
				// A null loader means the bootstrap loader, so Class.forName resolves the name
				// instead.
				if (loader == null) {
					clazz = Class.forName(getClassName());
				} else {
					clazz = loader.loadClass(getClassName());
				}
				Constructor cons = clazz.getConstructor(paramTypes);
				Object obj = cons.newInstance(provider);
				return obj;
			} catch (Exception e) {
				throw new NoSuchAlgorithmException("Could not instantiate service", e);
			}
		}
	}
	
	private static class MyService extends Service {
		/**
		 * Implementation classes need a public constructor taking a Provider and the algorithm
		 * name.
		 */
		private static final Class[] paramTypes = { Provider.class, String.class };

		MyService(Provider provider, String type, String algorithm, String className) {
			super(provider, type, algorithm, className, null, null);
		}
		
		@Override
		public Object newInstance(Object param) throws NoSuchAlgorithmException {
			try {
				Provider provider = getProvider();
				ClassLoader loader = provider.getClass().getClassLoader();
				Class clazz;
				if (loader == null) {
					clazz = Class.forName(getClassName());
				} else {
					clazz = loader.loadClass(getClassName());
				}
				Constructor cons = clazz.getConstructor(paramTypes);
				// Passing getAlgorithm lets one class such as SESignature tell which of its
				// registered names was requested.
				Object obj = cons.newInstance(provider, getAlgorithm());
				return obj;
			} catch (Exception e) {
				throw new NoSuchAlgorithmException("Could not instantiate service", e);
			}
		}
	}
}
