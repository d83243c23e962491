/*
 * Builds operation objects from two kinds of input. The Blob path reads a header of a version
 * byte, a four-byte total size and a type byte, maps the type to an operation class, then passes
 * the next embedded blob to that operation's InitOperationFromBlob. The Map path recognises one
 * case, a map holding both "data" and "sender", which becomes an XMPP decrypt operation
 * initialised from the map. Unknown types raise UnknownOperationException and malformed blobs
 * InvalidCodeException.
 */
package com.elrilix.mobile.mobileauth;

import android.util.Log;

import java.util.Map;

public class OperationFactory {
	
	/**
	 * Type codes; TYPE_XMPPDECODE is produced only by the Map path, and TYPE_UNKNOWN is also the
	 * default type in OperationResult.
	 */
	final static public int TYPE_UNKNOWN 			= -1;
	final static public int TYPE_ENROLL 			= 0x00;
	final static public int TYPE_SSPRDECODE 		= 0x01;
	final static public int TYPE_ENROLL_AP 			= 0x02;
	final static public int TYPE_ENROLLFROMOTHERAP	= 0x03;
	final static public int TYPE_ENROLLBYXMPP 		= 0x04;
	final static public int TYPE_XMPPDECODE 		= 0x64;

	
	/**
	 * This methods return a new instance of an operation which is initialized with a Blob
	 * @param _blobData
	 * @return IOperation
	 */
	static public IOperation getMobileOperation(Blob _blobData) 
		 throws	UnknownOperationException, InvalidCodeException, 
				UnauthorizedDeviceException, IMEINotFoundException,
				RequiredKeyNotEnrolledException, RequiredKeyNotReadableException,
				UnsecureDeviceException, DeviceUncompatibilityException, 
				InternalErrorException, UnsupportedVersionException {
		
		int op;
		try {
			// We reinit the offset
			_blobData.reinitOffset();

	        int version = _blobData.readByte();

	        // Only versions 0, 1 and 2 pass; for example a first byte of 3 raises
	        // UnsupportedVersionException.
	        if ((version < 0) || (version > 2))
	                throw new UnsupportedVersionException();

	        // We read in INT the totalsize
	        _blobData.readDWORD();

	        // We read the type name
	        op = _blobData.readByte();

	        CommonTools.Log(Log.VERBOSE,"getMobileOperation - operation: " + op);
	     } catch(BlobException e) {
	        // Any read failure in the header is reported as an invalid code rather than a blob
	        // error.
	        throw new InvalidCodeException();
	     }
		
		Operation_Generic cryptoOperation = null;
		Blob blobOperation;
		// Example: version 1, any size, type byte 0x02 selects Operation_EnrollAP; type 0x64 is
		// not listed here, so it is rejected on this path.
		switch (op) {
			case TYPE_ENROLL:
				cryptoOperation = new Operation_Enroll();
				break;
			case TYPE_SSPRDECODE:
				cryptoOperation = new Operation_Decrypt();
				break;
			case TYPE_ENROLL_AP:
				cryptoOperation = new Operation_EnrollAP();
				break;
			case TYPE_ENROLLFROMOTHERAP:
				cryptoOperation = new Operation_EnrollFromAP();
				break;
			case TYPE_ENROLLBYXMPP:
				cryptoOperation = new Operation_XmppEnroll();
				break;
			default:
				CommonTools.Log(Log.VERBOSE, "Unknown operation");
				throw new UnknownOperationException();
		}
		
		try {
			// The operation's own data is the next blob after the header, wrapped in a new Blob.
			blobOperation = new Blob(_blobData.readBlob());
		} catch (BlobException e) {
			throw new InvalidCodeException();
		}
		
		cryptoOperation.InitOperationFromBlob(blobOperation);

		return cryptoOperation;
	}

	/**
	 * This methods return a new instance of an operation which is initialized with a Map
	 * @param _initMap
	 * @return IOperation
	 */
	static public IOperation getMobileOperation(Map _initMap)
			throws	UnknownOperationException, InvalidCodeException,
					UnauthorizedDeviceException, IMEINotFoundException,
					RequiredKeyNotEnrolledException, RequiredKeyNotReadableException,
					UnsecureDeviceException, DeviceUncompatibilityException,
					InternalErrorException, UnsupportedVersionException {

		if (_initMap == null)
			throw new UnknownOperationException();

		int op = -1;
		// Both keys must map to non-null values; a map with only "data" keeps op at -1 and is
		// rejected.
		if ((_initMap.get("data") != null) && (_initMap.get("sender") != null))
			op = TYPE_XMPPDECODE;

		Operation_Generic cryptoOperation = null;
		switch (op) {
			case TYPE_XMPPDECODE:
				cryptoOperation = new Operation_XmppDecrypt();
				break;
			default:
				CommonTools.Log(Log.VERBOSE, "Unknown operation");
				throw new UnknownOperationException();
		}

		cryptoOperation.InitOperationFromMap(_initMap);

		return cryptoOperation;
	}
}
