/*
 * Parses a discovery object read from a card: unwrap strips any 0x53 wrapper, a
 * DiscoveryObjectTemplate is built over the rest, and the application AID and PIN usage policy are
 * picked out by tag. The template is then passed to the base class, which uses it for getBytes and
 * toString. A field stays null when its tag is absent.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.smartcardio.AID;

/**
 * Class representing the NIST DISCOVERY OBJECT container
 */
public class DiscoveryObject extends PIVContainer {

	private DiscoveryObjectTemplate discoveryObject;
	private AID pivCardApplicationAID;
	private PINUsagePolicy pinUsagePolicy;

	public DiscoveryObject(byte[] bData) {
		// parse has to run before setTemplate, because parse is what assigns discoveryObject; in
		// the other order the base class would store null.
		parse(bData);
		setTemplate(discoveryObject);
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		discoveryObject = new DiscoveryObjectTemplate(data, 0, data.length);
		// Tags other than 0x4F and 0x5F2F go to default and are ignored, and if a tag occurs twice
		// the later element overwrites the field.
		for (DataElement de : discoveryObject.getDataElements())
			switch (de.getTag().getValue()) {
			case DiscoveryObjectTemplate.PIVCardApplicationAIDTagValue:
				pivCardApplicationAID = new AID(de.getBerValue());
				break;
			case DiscoveryObjectTemplate.PINUsagePolicyTagValue:
				pinUsagePolicy = new PINUsagePolicy(de.getBerValue());
				break;
			default:
				break;
			}
	}

	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

	public String getPIVCardApplicationAID() {
		return pivCardApplicationAID.getAidStr();
	}

	public String getPINUsagePolicyStr() {
		return pinUsagePolicy.toString();
	}

	public PINUsagePolicy getPINUsagePolicy() {
		return pinUsagePolicy;
	}
}
