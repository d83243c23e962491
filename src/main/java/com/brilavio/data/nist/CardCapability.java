/*
 * Parses a container's bytes into a CardCapabilityContainerTemplate and stores every recognised
 * element as a hex string of its raw bytes. This includes elements whose names suggest text, such
 * as the URLs. The constructor calls parse before setTemplate so the base receives the template
 * parse just built. The getters only return the cached strings, and each is null for any element
 * the card did not supply.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.icc.util.ByteArrays;

public class CardCapability  extends PIVContainer {

	/**
	 * Parsed template; it is also what the constructor passes to setTemplate.
	 */
	private CardCapabilityContainerTemplate cardCapabilityContainer;
	private String cardIdentifier;
	private String capabilityContainerVersionNumber;
	private String capabilityGrammarVersionNumber;
	private String applicationsCardURL;
	private String PKCS15;
	private String registeredDataModelNumber;
	private String accessControlRuleTable;
	private String cardAPDU;
	private String redirectionTag;
	private String capabilityTuples;
	private String statusTuples;
	private String nextCCC;
	private String extendedApplicationCardURL;
	private String securityObjectBuffer;
	
	public CardCapability(byte[] bData) {
		parse(bData);
		setTemplate(cardCapabilityContainer);
	}

	/**
	 * Each element's tag value selects the field it fills, and unmatched tags, including the error
	 * detection code, are skipped. Every case uses the same hex conversion. Adding a tag therefore
	 * means adding a constant to the template, mapping it in the template's factory, and adding a
	 * case here.
	 */
	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		cardCapabilityContainer = new CardCapabilityContainerTemplate(data, 0, data.length);
		for (DataElement de : cardCapabilityContainer.getDataElements()){ 
			switch(de.getTag().getValue()){
			case CardCapabilityContainerTemplate.CardIdentifierTagValue:
				this.cardIdentifier = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.CapabilityContainerversionnumberTagValue:
				this.capabilityContainerVersionNumber = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.CapabilityGrammarversionnumberTagValue:
				this.capabilityGrammarVersionNumber = ByteArrays.toHexString(de.getBerValue());
				break;			
			// Stored as hex, not decoded, so a caller who wants the URL text must turn the hex
			// back into bytes first.
			case CardCapabilityContainerTemplate.ApplicationsCardURLTagValue:
				this.applicationsCardURL = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.PKCS15TagValue:
				this.PKCS15 = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.RegisteredDataModelnumberTagValue:
				this.registeredDataModelNumber = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.AccessControlRuleTableTagValue:
				this.accessControlRuleTable = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.CardAPDUsTagValue:
				this.cardAPDU = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.RedirectionTagTagValue:
				this.redirectionTag = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.CapabilityTuplesTagValue:
				this.capabilityTuples = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.StatusTuplesTagValue:
				this.statusTuples = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.NextCCCTagValue:
				this.nextCCC = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.ExtendedApplicationCardURLTagValue:
				this.extendedApplicationCardURL = ByteArrays.toHexString(de.getBerValue());
				break;
			case CardCapabilityContainerTemplate.SecurityObjectBufferTagValue:
				this.securityObjectBuffer = ByteArrays.toHexString(de.getBerValue());
				break;
				
			}
		}
	}

	/**
	 * Returns the runtime simple name, so a subclass would report its own name rather than
	 * CardCapability.
	 */
	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

	public String getCardIdentifier() {
		return cardIdentifier;
	}

	public String getCapabilityContainerVersionNumber() {
		return capabilityContainerVersionNumber;
	}

	public String getCapabilityGrammarVersionNumber() {
		return capabilityGrammarVersionNumber;
	}

	public String getApplicationsCardURL() {
		return applicationsCardURL;
	}

	public String getPKCS15() {
		return PKCS15;
	}

	public String getRegisteredDataModelNumber() {
		return registeredDataModelNumber;
	}

	public String getAccessControlRuleTable() {
		return accessControlRuleTable;
	}

	public String getCardAPDU() {
		return cardAPDU;
	}

	public String getRedirectionTag() {
		return redirectionTag;
	}

	public String getCapabilityTuples() {
		return capabilityTuples;
	}

	public String getStatusTuples() {
		return statusTuples;
	}

	public String getNextCCC() {
		return nextCCC;
	}

	public String getExtendedApplicationCardURL() {
		return extendedApplicationCardURL;
	}

	public String getSecurityObjectBuffer() {
		return securityObjectBuffer;
	}	

}
