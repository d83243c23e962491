/*
 * A JCA key store that presents the certificates and keys held on smartcards. engineLoad picks the
 * cards either from a configured reader list or from a context, builds a map of certificate
 * records, and from it fills an alias list and a map of key records by key alias. All lookups read
 * these three collections, which stay null until engineLoad runs, so load must be called first or
 * the lookups throw NullPointerException. engineGetKey wraps the record for an alias in an
 * SEPrivateKey, attaching a copy of the given PIN.
 */
package com.brilavio.security;

import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.SmartCardException;
import com.brilavio.provider.SEAuthProvider;
import com.brilavio.provider.SEProvider;
import com.brilavio.security.parameters.SmartCardSecurityParameters;
import com.brilavio.smartcards.CertificateKeyRecordsFactory;
import com.brilavio.smartcards.ISmartcard;
import com.brilavio.smartcards.SmartcardFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manipulate KeyStore objects in smart cards
 *
 */
public class SEKeyStore  extends KeyStoreSpi{

	/**
	 * Holds every certificate alias followed by its key alias when present; as a list it keeps
	 * duplicates, which engineSize and engineAliases both expose.
	 */
	private ArrayList<String> aliases = null;
	private ConcurrentHashMap<String, CertificateKeyRecord> certificates = null;
	/**
	 * Maps key aliases to records, consulted by engineGetKey only when the alias is not a
	 * certificate alias.
	 */
	private ConcurrentHashMap<String, KeyRecord> keys;
	private char[] pin;
	static Logger LOG = null;
	private SmartCardSecurityParameters scSecurityParameters;
	

	/**
	 * Only this constructor creates fresh parameters; the other two copy them from the provider.
	 */
	public SEKeyStore() {
		super();
		LOG = LoggerFactory.getLogger(SEKeyStore.class);
		LOG.debug("## constructeur du keystore");
		scSecurityParameters = new SmartCardSecurityParameters();
	}
	
	public SEKeyStore(AuthProvider authProvider) {
		super();
		LOG = LoggerFactory.getLogger(SEKeyStore.class);
		LOG.debug("!!  constructeur du keystore, provider name : "+authProvider.getName());
		// For any other kind of provider the parameters field stays null.
		if (authProvider instanceof SEAuthProvider) {
			this.scSecurityParameters = ((SEAuthProvider) authProvider).getScSecurityParameters();
		}
	}
	
	public SEKeyStore(Provider provider) {
		super();
		LOG = LoggerFactory.getLogger(SEKeyStore.class);
		LOG.debug(".. constructeur du keystore, provider name : "+provider.getName());
		if (provider instanceof SEProvider) {
			this.scSecurityParameters = ((SEProvider) provider).getScSecurityParameters();
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] pin)
			throws UnrecoverableKeyException {
		// The alias must be one recorded by engineLoad; otherwise UnrecoverableKeyException is
		// thrown.
		if (aliases.contains(alias)) {	
		SEPrivateKey tmpKey;
		// A certificate alias takes precedence and yields the key stored with that certificate;
		// other aliases are looked up in the keys map.
		CertificateKeyRecord certTmp = certificates.get(alias);
		if (certTmp!= null) {
			 tmpKey = new SEPrivateKey(certTmp.getKey());
		}	else {
				tmpKey = new SEPrivateKey(keys.get(alias));
		}
		// The PIN is copied into the field and copied again by setPIN; a null PIN leaves the key
		// without one and keeps any earlier field value.
		if(pin != null){
			this.pin = new char[pin.length];
			System.arraycopy(pin, 0, this.pin, 0, this.pin.length);
			tmpKey.setPIN(this.pin);
		}
			return tmpKey;
		}		else{
			throw new UnrecoverableKeyException("Alias not found in Keystore: "+ alias);
		}
		}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		// Aliases without a certificate record (e.g. key aliases) give null
		// instead of a NullPointerException.
		CertificateKeyRecord record = certificates.get(alias);
		return record == null? null : certificates.get(alias).getCert();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// Like engineGetCertificate, aliases without a certificate record give null.
		CertificateKeyRecord record = certificates.get(alias);
		// A certificate's validity start serves as the entry's creation date.
		return record == null? null : record.getCert().getNotBefore();
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,Certificate[] chain) throws KeyStoreException {
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)throws KeyStoreException {
		
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)throws KeyStoreException {
		
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		
	}

	@Override
	public Enumeration<String> engineAliases() {
		// Backed by the alias list, so a duplicated alias appears once per occurrence.
		Enumeration<String> e = Collections.enumeration(aliases);
		return e;
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return aliases.contains(alias);
	}

	@Override
	public int engineSize() {	
		// Counts list entries, not distinct entries: one certificate "c1" whose key has alias "k1"
		// gives a size of 2.
		return aliases.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return false;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException,NoSuchAlgorithmException, CertificateException {
		
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)throws IOException, NoSuchAlgorithmException, CertificateException {
		// A null password keeps whatever PIN was stored before.
		if(password != null){
			pin = new char[password.length];
			System.arraycopy(password, 0, pin, 0, pin.length);
		}
		engineLoad();
	}
	
	private void engineLoad() throws IOException, NoSuchAlgorithmException, CertificateException {
		ArrayList<ISmartcard> smartcards;
		try {
			// With no reader list, every card reachable from the configured context is used;
			// otherwise only the listed readers are.
			if (this.scSecurityParameters.getReadersList() == null) {
				smartcards = SmartcardFactory.getSmartcardsByFactory(scSecurityParameters.getContext());
			} else {
				smartcards = SmartcardFactory.getSmartcardsByList(scSecurityParameters.getReadersList(), false);
			}
			certificates = CertificateKeyRecordsFactory.getInstances(smartcards);
		} catch (SmartCardException e) {
			// Card errors surface as CertificateException and service errors as IOException, the
			// checked types engineLoad may throw.
			e.printStackTrace();
			throw new CertificateException(e);
		} catch (GenericServiceException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		// The alias list and key map are rebuilt on every load, matching the freshly created
		// certificate map.
		aliases = new ArrayList<String>();
		this.keys = new ConcurrentHashMap<String, KeyRecord>(); 
		// ConcurrentHashMap enumeration order is unspecified, so the alias order is not fixed
		// between loads.
		Enumeration<String> keyEnumeration = certificates.keys();
		while (keyEnumeration.hasMoreElements()) {
			String certificateName = keyEnumeration.nextElement();
			aliases.add(certificateName);		
			CertificateKeyRecord certificate = this.certificates.get(certificateName);
			X509Certificate cert = certificate.getCert();
			if (cert== null) {
				LOG.debug("cert is null");
			}
			else{
				LOG.debug("cert is not null : "+cert.getIssuerDN().getName());

			}
			if (certificate.getKey()!= null && certificate.getKey().getAlias() != null) {
				// A duplicate key alias is added to the list again; a key without an alias stays
				// reachable through its certificate alias.
				aliases.add(certificate.getKey().getAlias());
				// put replaces any earlier record under the same key alias, so the last record
				// wins while the list keeps every occurrence.
				this.keys.put(certificate.getKey().getAlias(), certificate.getKey());
			}
			
		}
		// Counts certificate records, which can be fewer than the aliases.
		LOG.debug("Size of Certificat List: "+certificates.size());
		}
}
