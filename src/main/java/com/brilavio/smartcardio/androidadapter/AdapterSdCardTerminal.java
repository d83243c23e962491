/*
 * Presents a card reached through the native SmartSDLib as an ICardTerminal. The Context
 * constructor loads the library class by name, creates an instance, reads its version and searches
 * for the card path, throwing if the search fails. The other constructor takes an existing library
 * object and sets no context or path. connect searches again and calls initSD, which opens the
 * path and reads the card version and CID, then resetSD, which reads and parses the ATR and,
 * unless PPS is disabled, negotiates PPS. Finally connect builds an AdapterSdCard from the ATR
 * bytes.
 */
package com.brilavio.smartcardio.androidadapter;

import OT.Library.SmartSDLib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.androidadapter.microsd.ATR;
import com.brilavio.smartcardio.androidadapter.microsd.IMicroSdContext;
import com.brilavio.smartcardio.androidadapter.microsd.MSDUtils;
import com.brilavio.smartcardio.enumeration.TerminalType;
import com.brilavio.utils.HexUtils;

import java.io.File;

public class AdapterSdCardTerminal implements ICardTerminal {

	private static final String TAG = "AdapterSdCardTerminal";
	
	Context context;
	String path;
	/**
	 * atrObj is the parsed ATR used for PPS, and atr holds the same bytes for the ATR given to
	 * AdapterSdCard.
	 */
	private ATR atrObj;
	private byte[] atr;
	private String libVersion;
	private SmartSDLib sdlib;
	private String cardVersion;
	private String cardCID;
	/**
	 * Set only when the Context passed in is an IMicroSdContext, and when true resetSD skips PPS
	 * negotiation.
	 */
	private boolean disablePPS = false;
	
	public AdapterSdCardTerminal(Context appContext)
			throws CardException {
		context = appContext;
		
		Class<?> c = null;
		final char [] cData = new char[32];
		final char [] charPath = new char[8192];
		final int [] intPath_Len= new int[1];

		path=null;

		try {
			c = Class.forName("OT.Library.SmartSDLib");
		} catch (ClassNotFoundException e) {
			throw new CardException("Unable to find Micro SD class in classpath");
		}

		try {
			// UnsatisfiedLinkError is caught on its own because it is an Error, which the
			// Exception handler below would not catch.
			sdlib = (SmartSDLib) c.newInstance();
		} catch (final UnsatisfiedLinkError e) {
			throw new CardException("Unable to load microSD library (InstantiationException)");
		} catch (final Exception e) {
			e.printStackTrace();
			throw new CardException("Unable to create new Instance of SmartSDLib (" + e.getClass().getSimpleName() + " - " + e.getMessage() + ")");
		}

		sdlib.OT_SmartSDCard_GetDLLVersion(cData);
		// Only the first 16 of the 32 chars are kept as the version text.
		libVersion = new String(cData, 0, 16);

		final char cRet = sdlib.OT_SmartSDCard_SearchCard(appContext, charPath, intPath_Len);
		// The path is cut to intPath_Len[0] chars, so a length of 0 gives an empty path, which
		// fails the check below just as a nonzero status does.
		path = new String(charPath, 0, intPath_Len[0]);

		Log.d(TAG, "in constructor : OT_SmartSDCard_SearchCard result 0x"
				+ Integer.toHexString(cRet));
		Log.d(TAG, "in constructor : OT_SmartSDCard_SearchCard result '" + path + "'");
		
		if ((cRet != 0) || (path == null) || "".equals(path)) {
			Log.w(TAG, "Error in constructor");
			throw new CardException("Unable to search card 0x" + Integer.toHexString(cRet) + " '" + path + "'");
		}
		
		if (appContext instanceof IMicroSdContext) {
			disablePPS = ((IMicroSdContext) appContext).getDisablePPS();
		}
	}

	public AdapterSdCardTerminal(Object sdLibObject)
			throws InstantiationException, IllegalAccessException,
			CardException {

		final char[] cData = new char[32];
		Class<?> c = null;

		try {
			c = Class.forName("OT.Library.SmartSDLib");
		} catch (final ClassNotFoundException e) {
			throw new CardException("Unable to find Micro SD class in classpath");
		}

		try {
			// The type check goes through the loaded class, so a wrong object becomes a
			// CardException rather than a ClassCastException.
			if (c.isInstance(sdLibObject)) {
				sdlib = (SmartSDLib) sdLibObject;
			} else {
				throw new CardException("Object in parameter is not an instance of SmartSDLib");
			}

			sdlib.OT_SmartSDCard_GetDLLVersion(cData);
			libVersion = new String(cData, 0, 16);
		} catch (final Exception e) {
			throw new CardException("Unable to set Instance of SmartSDLib: " + e.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Micro SD native terminal" + " " + libVersion;
	}
	
	@Override
	public ICard connect(String protocol) throws CardException {
		final char [] charPath = new char[8192];
		final int [] intPath_Len= new int[1];
		// The status of this search is only logged, and initSD decides what to do from the path
		// alone.
		final char cRet = sdlib.OT_SmartSDCard_SearchCard(context, charPath, intPath_Len);
		path = new String(charPath, 0, intPath_Len[0]);
		Log.d(TAG, "in connect : OT_SmartSDCard_SearchCard result 0x" + Integer.toHexString(cRet));
		Log.d(TAG, "in connect : OT_SmartSDCard_SearchCard result '" + path + "'");
		// Order matters here: initSD opens the path before resetSD talks to the card, and atr is
		// set only by resetSD, which the ATR built below needs.
		initSD();
		resetSD();
		try {
			com.brilavio.smartcardio.ATR scioAtr = new com.brilavio.smartcardio.ATR(atr);
			AdapterSdCard card = new AdapterSdCard(sdlib, scioAtr, protocol);
			
			return card;
		} catch (Exception e) {
			throw new CardException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	@Override
	public boolean isCardPresent() throws CardException {
		// Returns true without asking the card, and both wait methods return false at once.
		return true;
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {
		return false;
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return false;
	}

	@SuppressLint("NewApi")
	private void initSD() throws CardException {
		final char[] cData = new char[8192];
		final int [] intAPDU_len= new int[1];
		char cRet;

		Log.v(TAG, "initSD");

		String path = getPath();
				
		// A path from the search is used as it stands; DetectCard runs only when the path is missing or empty.
		if ((path == null) || "".equals(path)) {
			Log.v(TAG, "detectCard");
			cRet = sdlib.OT_SmartSDCard_DetectCard(cData, intAPDU_len);
			Log.v(TAG, "detectCard : 0x" + Integer.toHexString(cRet));

			// On success the detected path is read from the same buffer, cut to the returned
			// length.
			if (cRet==0){
				path = new String(cData, 0, intAPDU_len[0]);				
			} else {
				// If no path is detected, API 19 and above fall back to the app's external files
				// directories, while older versions fail.
				if (Build.VERSION.SDK_INT >= 19) { // KITKAT
					path = getPathFromAndroidContext();
				} else {
					throw new CardException("detectCard returned 0x"+Integer.toHexString(cRet)+" and Build.VERSION.SDK_INT < 19 ("+Build.VERSION.SDK_INT+")");
				}
			}

			Log.i(TAG, "PATH = " + path);
		} else {
			Log.i(TAG, "(in Terminal) PATH = " + path);
		}

		cRet = sdlib.OT_SmartSDCard_Initialization(path);
		if (cRet!=0){
			throw new CardException("OT_SmartSDCard_Initialization Error: 0x" + Integer.toHexString(cRet) + " [" + path + "]");
		}

		Log.d(TAG, "OT_SmartSDCard_SetupAPDUReturnStatus > 1");

		// A failure to set the return-status mode is only logged, so connect continues.
		cRet = sdlib.OT_SmartSDCard_SetupAPDUReturnStatus(1);
		if (cRet != 0) {
			Log.e(TAG, "OT_SmartSDCard_SetupAPDUReturnStatus Error: " + Integer.toHexString(cRet));
		}

		cRet = sdlib.OT_SmartSDCard_GetCardVersion(cData);
		if (cRet == 0) {
			// The version is read as 17 chars. A failed version or CID read leaves an error marker
			// in the field, which toString shows, instead of aborting.
			cardVersion = new String(cData, 0, 17);
		} else {
			cardVersion = "<ERROR_0x" + Integer.toHexString(cRet) + ">";
		}
		cRet = sdlib.OT_SmartSDCard_GetCID(cData);
		if (cRet == 0) {
			cardCID = HexUtils.byte2HexString(MSDUtils.charArrToByteArr(cData));
		} else {
			cardCID = "<ERROR_0x" + Integer.toHexString(cRet) + ">";
		}
	}
	
	private void resetSD()
			throws CardException {
		final char[] cData = new char[8192];
		final int [] intAPDU_len= new int[1];
		
		char cRet = sdlib.OT_SmartSDCard_Reset(intAPDU_len, cData);
		if (cRet!=0){
			throw new CardException("OT_SmartSDCard_Reset Error: 0x" + Integer.toHexString(cRet));
		}
		
		// caAtr is a copy cut to the ATR length, used to build the parsed ATR object.
		final char[] caAtr = new char[intAPDU_len[0]];
		System.arraycopy(cData, 0, caAtr, 0, intAPDU_len[0]);
		
		atr = MSDUtils.charArrToByteArr(cData, intAPDU_len[0]);

		atrObj = new ATR(caAtr);
		atrObj.setForceT1(false);
		atrObj.parse();

		Log.d(TAG, "ATR (" + intAPDU_len[0] + ") : " + HexUtils.byte2HexString(atr));
		
		if (!disablePPS) {
			// The PPS command and index are taken from atrObj after parse has run.
			cRet = sdlib.OT_SmartSDCard_SendPPSCommand(4, atrObj.getPPScommand(), atrObj.getPPSindex());
			if (cRet!=0){
				throw new CardException("OT_SmartSDCard_SendPPSCommand Error: 0x" + Integer.toHexString(cRet));
			}
			
			// The card's PPS reply reuses the buffer and is then checked against the command sent,
			// and any nonzero result fails the connection.
			cRet = sdlib.OT_SmartSDCard_GetAPDUCommand(intAPDU_len, cData);
	
			if (cRet!=0){
				throw new CardException("OT_SmartSDCard_GetAPDUCommand Error: 0x" + Integer.toHexString(cRet));				
			}
	
			int st = ATR.analysePPS(cRet, intAPDU_len[0], cData, atrObj.getPPScommand());    
			if (st!=0){
				throw new CardException("analysePPS Error: : (" + st + ")" + atrObj);
			}
			
			Log.v(TAG, "atrObj: " + atrObj);
		}
	}
	
    @SuppressLint("NewApi")
	private String getPathFromAndroidContext() throws CardException{
		// With more than one directory, entry 1 is used and a null entry there throws. With
		// exactly one directory, entry 0 is used.
		File [] file = context.getExternalFilesDirs("");
		String path =null;
		if (file.length>1){
			if (file[1]!=null) {
				path = file[1].getAbsolutePath();
			} else {
				throw new CardException("ERR0.1 : Init / getExternalFilesDirs index 1 (file[1]) is null");
			}
		}else {
			path = file[0].getAbsolutePath();
		}
		return path;	
	}
    
    /**
     * Holds the latest search result, set by the Context constructor and by each connect.
     */
    public String getPath() {
    	return path;
    }

	@Override
	public String toString() {
		return "AdapterSdCardTerminal - cardCID :'"+cardCID+"', version: '"+cardVersion+"'";
	}

	@Override
	public TerminalType getType() {
		return TerminalType.MICROSD_NATIVEAPI;
	}

	@Override
	public boolean isExtendedLengthSupported() {
		return true;
	}
}
