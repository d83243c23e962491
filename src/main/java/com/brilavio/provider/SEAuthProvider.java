/*
 * Registers card-backed JCA services and obtains the card PIN through a JAAS password callback.
 * Each constructor fills the service table from SEProviderServices and adds a KeyStore entry. Each
 * registered service builds its implementation class by reflection when requested. login hands a
 * one-slot callback array to the given handler, or to the one set with setCallbackHandler when
 * none is given. getPin then returns what the handler put into the password callback, which is the
 * path SEPinManagement relies on.
 */
package com.brilavio.provider;

import com.brilavio.security.SEKeyStore;
import com.brilavio.security.parameters.SmartCardSecurityParameters;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SEAuthProvider extends AuthProvider implements Cloneable, Serializable, Map<Object, Object> {

	private static final long serialVersionUID = 8051212028311122152L;
	/**
	 * Static and reassigned by every constructor before fillservice runs, since fillservice logs
	 * through it.
	 */
	static Logger LOG = null;
	private CallbackHandler callbackHandler = null;
	/**
	 * Receives the PIN from the handler during login; getPin always reads this object.
	 */
	private OTPasswordCallback callback = new OTPasswordCallback("hello callback", true);
	/**
	 * Array passed to CallbackHandler.handle in login; its single slot starts out holding
	 * callback.
	 */
	private Callback[] callbacks = { callback };
	private SmartCardSecurityParameters scSecurityParameters;
	
	@SuppressWarnings("unchecked")
	public SEAuthProvider(String name, double version, String info) {
		super(name, version, info);
		LOG = LoggerFactory.getLogger(SEAuthProvider.class);
		// Default parameters, since this constructor takes none.
		this.scSecurityParameters = new SmartCardSecurityParameters();
		fillservice();
	}

	@SuppressWarnings("unchecked")
	public SEAuthProvider(String name, double version, String info, SmartCardSecurityParameters scSecurityParameters) {
		super(name, version, info);
		LOG = LoggerFactory.getLogger(SEAuthProvider.class);
		// A null argument falls back to default parameters, so getScSecurityParameters never
		// returns null.
		if(scSecurityParameters==null)
			this.scSecurityParameters = new SmartCardSecurityParameters();
		else
			this.scSecurityParameters = scSecurityParameters;
		fillservice();
	}

	/**
	 * Replaces the only element handed to the handler; getPin still reads the callback field, not
	 * this slot.
	 */
	public void setCallback(Callback myCallback){
		callbacks[0] = myCallback;
	}
	
	/**
	 * PasswordCallback.getPassword returns null until a handler has called setPassword.
	 */
	public char[] getPin(){
		return callback.getPassword();
	}
	
	/**
	 * @return the scSecurityParameters
	 */
	public SmartCardSecurityParameters getScSecurityParameters() {
		return scSecurityParameters;
	}
	
	/**
	 * Listed services are registered first, then the KeyStore entry, which builds SEKeyStore with
	 * this provider as its constructor argument.
	 */
	private void fillservice() {
		for (SEService serviceToAdd : SEProviderServices.getServices()) {
			LOG.debug("add new services: " + serviceToAdd.getService() + " | " + serviceToAdd.getMode() + " | " + serviceToAdd.getClassToInstantiate());
			putService(new MyService(this, serviceToAdd.getService(), serviceToAdd.getMode(), serviceToAdd.getClassToInstantiate()));
		}
		putService(new ProviderService(this, "KeyStore", "SEKeystore", SEKeyStore.class.getName()));
	}

	@Override
	public void login(Subject subject, CallbackHandler handler) throws LoginException {
		try {
			
			// An explicit handler wins over the stored one; SEPinManagement passes null, so it
			// relies on setCallbackHandler.
			CallbackHandler h = (handler != null) ? handler : callbackHandler;
			h.handle(callbacks);
		} catch (IOException | UnsupportedCallbackException e) {
			// Both handler failures are rethrown as LoginException carrying only the original
			// message.
			e.printStackTrace();
			throw new LoginException(e.getMessage());
		}

	}
	/**
	 * Does nothing, so a PIN already set stays in callback after logout.
	 */
	@Override
	public void logout() throws LoginException {
		
	}
	
	@Override
	public void setCallbackHandler(CallbackHandler handler) {
		this.callbackHandler = handler;
		
	}
	
	@SuppressWarnings("serial")
	public class OTPasswordCallback extends PasswordCallback {

		public OTPasswordCallback(String prompt, boolean echoOn) {
			super(prompt, echoOn);
		}
		
		
	}

	private static class ProviderService extends Service {
		/**
		 * getConstructor matches exact parameter types, so the target class needs a public
		 * constructor declared with a single AuthProvider parameter.
		 */
		private static final Class[] paramTypes = { AuthProvider.class };

		ProviderService(Provider provider, String type, String algorithm, String className) {
			super(provider, type, algorithm, className, null, null);
		}

		
		@Override
		public Object newInstance(Object param) throws NoSuchAlgorithmException {
			try {
				AuthProvider provider = (AuthProvider) getProvider();
				ClassLoader loader = provider.getClass().getClassLoader();
				Class clazz;
				// A null loader means the provider class came from the bootstrap loader, so
				// Class.forName is used instead.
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
				// The algorithm name, for example "SHA256withRSA", is passed in so one class can
				// serve several registered names.
				Object obj = cons.newInstance(provider, getAlgorithm());
				return obj;
			} catch (Exception e) {
				throw new NoSuchAlgorithmException("Could not instantiate service", e);
			}
		}
	}
}
