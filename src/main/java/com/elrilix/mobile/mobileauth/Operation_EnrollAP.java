/*
 * Turns an enrollment code into a stored access point: InitOperationFromBlob parses the code into
 * the StoredAP held in mStoredAP, then performOperation checks that the embedded public key can
 * encrypt before handing the StoredAP to storage. InitOperationFromBlob must run first, because
 * performOperation reads mStoredAP without a null check.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;
import java.util.Date;

/**
 * Implementation of the EnrollAP operation (from AP).
 */
public class Operation_EnrollAP extends Operation_Generic implements IOperation
{
	private StoredAP	mStoredAP = null;

	/**
	 * Initializes an operation from a given blob.
	 *
	 * @param  blobOperation   binary blob
	 * @throws InvalidCodeException   if the code is invalid
	 */
	public void InitOperationFromBlob(Blob blobOperation) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException
	{
		try
		{
			//Read the blob
			int _ver = blobOperation.readByte();
			// Versions 0 and 1 are accepted, and anything higher is rejected before any field is
			// read.
			if (_ver > 1)
				throw new UnsupportedVersionException();

			// Fields are read in a fixed order (identifier, display name, network name, then the
			// key as a nested blob), and this order must match how the code was written.
			String _computerID = blobOperation.readString();
			String _computerPrettyName = blobOperation.readString();
			String _computerNetworkName = blobOperation.readString();

			Blob blobKey = blobOperation.readBlob();

			//Check the blob
			if (_computerID.length() == 0 || _computerPrettyName.length() == 0 || _computerNetworkName.length() == 0)
				throw new InvalidCodeException();

			// Create the stored access point
			mStoredAP = new StoredAP (	_computerID, 
										_computerPrettyName, 
										_computerNetworkName, 
										blobKey, 
										new Date(), 
										mStorage.getAPFilenamePrefix(),
										mMobileAuthContext.getAppContext());
		}
		catch (BlobException  ex)
		{
			// A truncated or malformed blob raises BlobException, which is reported as an invalid
			// code.
			throw new InvalidCodeException ();
		}
	}


	/**
	 * Performs the operation.
	 * 
	 *
	 * @return              result of the operation
	 * @throws InvalidCodeException   if the code is invalid
	 * @throws IOException            on error reading or writing from a file
	 * @throws StorageCryptoException on encryption/decryption errors from a file
	 * @throws UnsecureDeviceException if the device is not secure enough
	 * @throws DeviceUncompatibilityException if the device is not secure enough
	 */
	public OperationResult performOperation(boolean _NoDialog, boolean _IsFromNotification) throws InternalErrorException, InvalidCodeException, IOException, StorageCryptoException, UnsecureDeviceException, DeviceUncompatibilityException, PasswordCanceledException, MustSetPasswordException, GenericErrorException
	{
		CommonTools.Log (2, "performOperation: Enroll");
		// Here we verify the validity of the public key included in the QrCode.
		byte[] blobKeyData = mStoredAP.getKeyData();
		try{
			// The key is checked by trial: it is parsed and then used to encrypt the short string
			// "test", and the ciphertext is thrown away.
			ICommonPublicKey testKey = new CommonPublicKey(blobKeyData);

			Blob blobData = new Blob(Blob.getBlobLengthForString("test"));
			blobData.writeString("test");

			try {
				testKey.encrypt(blobData);
			} catch (CryptoException e) {
				// Every failure to parse or use the key, including a BlobException while building
				// the test blob, becomes InvalidCodeException, so nothing is stored for an
				// unusable key.
				throw new InvalidCodeException("Invalid public key");
			} catch (RequiredKeyNotReadableException e) {
				throw new InvalidCodeException("Invalid public key");
			} catch (GenericErrorException e) {
				throw new InvalidCodeException("Invalid public key");
			}
		}catch (BlobException e){
			throw new InvalidCodeException("Invalid public key");
		}

		// Store it !
		try
		{
			// Storing happens only after the key check has passed, and on success the result
			// carries the access point's computer ID and display name.
			mStorage.storeAP (mStoredAP);
			return new OperationResult ( "", mStoredAP.getmComputerID(), 2, 0, mStoredAP.getmComputerPrettyName());
		}
		catch (IOException ex)
		{
			throw new IOException ();
		}
		catch (CryptoException ex)
		{
			// Encryption errors while writing to storage are reported as StorageCryptoException
			// instead of CryptoException.
			throw new StorageCryptoException();
		}
	}
}
