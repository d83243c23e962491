/*
 * Parses the printed information container: unwrap strips any 0x53 wrapper and a
 * PrintedInformationTemplate is built over the rest. Each recognised inner element is then decoded
 * as ASCII into a string field, and the expiration date is reordered. Finally the template is
 * registered with the base class. A field whose tag is absent stays null.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.DataElement;

import java.io.UnsupportedEncodingException;

/**
 * Class representing the NIST PRINTED INFORMATION container
 */
public class PrintedInformation extends PIVContainer {

	private PrintedInformationTemplate printedInformation;
	private String name;
	private String employeeAffiliation1;
	private String employeeAffiliation2;
	private String expirationDate;
	private String agencyCardSerialNumber;
	private String issuerIdentification;
	private String organizationAffiliation1;
	private String organizationAffiliation2;

	public PrintedInformation(byte[] bData) {
		// parse must run first, since it sets printedInformation, which setTemplate then stores.
		parse(bData);
		setTemplate(printedInformation);
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		printedInformation = new PrintedInformationTemplate(data, 0, data.length);
		for (DataElement de : printedInformation.getDataElements())
			try {
				switch (de.getTag().getValue()) {
				case PrintedInformationTemplate.NameTagValue:
					name = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
					break;
				case PrintedInformationTemplate.EmployeeAffiliationTagValue:
					employeeAffiliation1 = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
					break;
				case PrintedInformationTemplate.ExpirationdateTagValue:
					String tmpDate = null;
					try {
						tmpDate = new String(de.getBerValue(), 0, de.getBerValueLength(), "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Takes characters 0-3, 4-6 and 7-8 and puts them out in reverse order with
					// slashes; for example 2030JAN01 becomes 01/JAN/2030. A value shorter than
					// nine characters makes substring throw.
					expirationDate = tmpDate.substring(7, 9) + "/" + tmpDate.substring(4, 7) + "/"
							+ tmpDate.substring(0, 4);
					break;
				case PrintedInformationTemplate.AgencyCardSerialNumberTagValue:
					agencyCardSerialNumber = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
					break;
				case PrintedInformationTemplate.IssuerIdentificationTagValue:
					issuerIdentification = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
					break;
				case PrintedInformationTemplate.OrganizationAffiliationLine1TagValue:
					organizationAffiliation1 = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
					break;
				case PrintedInformationTemplate.OrganizationAffiliationLine2TagValue:
					organizationAffiliation2 = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
				default:
					break;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}

	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

	public String getName() {
		return name;
	}

	public String getEmployeeAffiliation1() {
		return employeeAffiliation1;
	}

	public String getEmployeeAffiliation2() {
		return employeeAffiliation2;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getAgencyCardSerialNumber() {
		return agencyCardSerialNumber;
	}

	public String getIssuerIdentification() {
		return issuerIdentification;
	}

	public String getOrganizationAffiliation1() {
		return organizationAffiliation1;
	}

	public String getOrganizationAffiliation2() {
		return organizationAffiliation2;
	}

	public PrintedInformationTemplate getPrintedInformation() {
		return printedInformation;
	}
}
