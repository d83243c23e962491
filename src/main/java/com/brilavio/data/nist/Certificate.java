/*
 * Parses a certificate container. The CertInfo byte is split into flag bits, the certificate
 * element is gunzipped when the 0x1 bit is set, and the resulting bytes go to the platform X.509
 * CertificateFactory. Decompression and parsing failures are caught and printed, so construction
 * still completes and getX509Certificate may return null. Getters return values fixed by parse,
 * except getMSCUID, which reads the template on each call.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.BerTag;
import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.icc.util.ByteArrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

public class Certificate extends PIVContainer {
	private CertificateTemplate certificate;
	private X509Certificate x509certificate;
	private byte certInfo;
	private boolean isX509;
	private boolean compressionTypeLsb;
	private boolean compressionTypeMsb;

	public Certificate(byte[] bData) {
		parse(bData);
		setTemplate(certificate);
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		certificate = new CertificateTemplate(data, 0, data.length);
		final BerTag certificateTag = new BerTag(CertificateTemplate.CertificateTagValue);
	    final byte[] rawCertificate = certificate.getMandatoryElement(certificateTag).getBerValue();
	    
	    final DataElement dataElementCertInfo = certificate.getMandatoryElement(new BerTag(CertificateTemplate.CertInfoTagValue));
	    // Only the first byte of the CertInfo value is used. For 0x05, isX509 and
	    // compressionTypeMsb are true and compressionTypeLsb is false.
	    certInfo = dataElementCertInfo.getBerValue()[0];
	    isX509 = (certInfo & 0x4) != 0;
	    compressionTypeLsb = (certInfo & 0x2) != 0;
	    compressionTypeMsb = (certInfo & 0x1) != 0;
	    
	    ByteArrayInputStream inStream = new ByteArrayInputStream(rawCertificate);
	    
	    // Only the 0x1 bit chooses decompression; the 0x2 bit is recorded but does not change how
	    // the bytes are read.
	    if (isCompressionTypeMsb()){
		    try {
		    	GZIPInputStream gzInputStream = new GZIPInputStream(inStream);
		    	 ByteArrayOutputStream  outStream = new ByteArrayOutputStream();
		    	 int res = 0;
		    	 byte buf[] = new byte[1024];
		    	 // Loops until read returns -1; a zero-length read writes nothing and the loop
		    	 // continues.
		    	 while (res >= 0) {
		    		 res = gzInputStream.read(buf, 0, buf.length);
		    		 if (res > 0) {
		    			 outStream.write(buf, 0, res);
		    		 }
		    	 }
		    	 // Replaces the stream so the factory below parses the decompressed bytes instead
		    	 // of the raw element.
		    	 inStream = new ByteArrayInputStream(outStream.toByteArray());
		    	 System.out.println(ByteArrays.toHexString(outStream.toByteArray()));
			} catch (ZipException e) {
				System.out.println("not a zip certificate, use the stream as non zipped");
				// GZIPInputStream checks the gzip header in its constructor, so data without that
				// header ends up here. Reset returns the ByteArrayInputStream to its start, so the
				// raw bytes are then parsed as an uncompressed certificate.
				inStream.reset();	
			} catch (IOException e) {
				e.printStackTrace();
				inStream.reset();
			}		    
	    }

	    
	    // If generateCertificate throws, x509certificate keeps its previous value, which is null
	    // for a new object, and the exception is only printed.
	    try {
	    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509certificate = (X509Certificate) cf.generateCertificate(inStream);
			inStream.close();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public X509Certificate getX509Certificate() {
		return x509certificate;
	}
	
	/**
	 * Read from the template on every call rather than cached during parse, so the case of a
	 * missing MSCUID element is handled by getMandatoryElement.
	 */
	public byte[] getMSCUID() {
		DataElement dataElementMSCUID = certificate.getMandatoryElement(new BerTag(CertificateTemplate.MSCUIDTagValue));
		return dataElementMSCUID.getBerValue();
	}

	public byte getCertInfo() {
		return certInfo;
	}

	public boolean isX509() {
		return isX509;
	}

	public boolean isCompressionTypeLsb() {
		return compressionTypeLsb;
	}
	
	public boolean isCompressionTypeMsb() {
		return compressionTypeMsb;
	}

	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

}
