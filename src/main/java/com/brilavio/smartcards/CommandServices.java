/*
 * Static helpers that build command APDUs through ApduBuilder for card-manager selection, GET
 * DATA, PIN verify and change, and chained general authenticate. The credential-based builders
 * return null when a required argument is null instead of throwing.
 */
package com.brilavio.smartcards;

import com.brilavio.credential.Credential;
import com.brilavio.exception.CredentialValueException;
import com.brilavio.exception.DataException;
import com.brilavio.smartcardio.ApduBuilder;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.utils.ByteArrayUtils;
import com.brilavio.utils.TLVUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CommandServices {

	private static byte[] cmAid = new byte[] { (byte) 0xa0, 00, 00, 01, 81, 00, 00 };
	/**
	 * Outer tag that the one-argument getData wraps around the requested tag.
	 */
	protected static byte isoGetDataTag = 0x5c;

	public static CommandAPDU selectCM() {
		return ApduBuilder.selectAID(cmAid);
	}

	public static CommandAPDU getData(byte encapsulatedTag, byte tag[]) {
		byte[] dataApdu = TLVUtils.wrapDataObject(encapsulatedTag, tag);
		return ApduBuilder.getData(dataApdu);
	}
	

	public static CommandAPDU getData(byte[] tag) {
		byte[] dataApdu = TLVUtils.wrapDataObject(isoGetDataTag, tag);
		return ApduBuilder.getData(dataApdu);
	}

	public static CommandAPDU isVerify(Credential credential) {
		// Builds a verify command for the credential's reference with no PIN data, used to query
		// the verification state.
		return credential != null ? ApduBuilder.verifyPin(credential.getScID(), null) : null;
	}

	public static CommandAPDU verifyPin(Credential credential, byte[] pin) throws CredentialValueException {
		return credential != null ? ApduBuilder.verifyPin(credential.getScID(), credential.formatedPin(pin)) : null;
	}

	public static CommandAPDU changePin(Credential credential, byte[] oldPin, byte[] newPin) throws CredentialValueException {
		// Null is returned if the credential or either PIN is null; both PINs are formatted by the
		// credential before building.
		return credential != null && oldPin != null && newPin != null ? ApduBuilder.changePin(credential.getScID(), credential.formatedPin(oldPin), credential.formatedPin(newPin)) : null;
	}
	
	/**
	 * Splits data into 224-byte blocks and builds one command per block; only the last is built
	 * with true as the first ApduBuilder argument, e.g. three blocks give false, false, true. A
	 * DataException is printed and the commands built so far are returned.
	 */
	public static ArrayList<CommandAPDU> generalAuthenticate( byte algoRef, byte keyId,  byte[] data,boolean ExtendedApduSupported){
		
		ArrayList<CommandAPDU>apduList=new ArrayList<CommandAPDU>();
		ArrayList<ByteBuffer>arrayList=new ArrayList<ByteBuffer>();

		int blockSize = 224;
		try {
			arrayList = ByteArrayUtils.splitByteArray(data, blockSize);
			int i;
			// The loop leaves i at the last index, which the final command below uses.
			for (i = 0; i < arrayList.size() - 1; i++) {
				CommandAPDU cmd = ApduBuilder.generalAuthenticate( false,algoRef,keyId, arrayList.get(i).array());
				
				apduList.add(cmd);
			}
			CommandAPDU cmd = ApduBuilder.generalAuthenticate( true,algoRef,keyId, arrayList.get(i).array());
			apduList.add(cmd);
			
		} catch (DataException e) {
			e.printStackTrace();
		}

		return apduList;
	}
}
