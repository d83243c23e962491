/*
 * Stand-in for the microSD secure-element card library (a native library and its card). This host has
 * neither: like the real library without its native part, creating it throws UnsatisfiedLinkError,
 * which AdapterSdCardTerminal turns into "no microSD terminal". Every call answers 1 (not OK).
 */
package OT.Library;

import android.content.Context;

public class SmartSDLib {

	private static final char NOT_OK = 1;

	public SmartSDLib() {
		throw new UnsatisfiedLinkError("no microSD card library on this host");
	}

	public char OT_SmartSDCard_GetDLLVersion(char[] version) { return NOT_OK; }
	public char OT_SmartSDCard_SearchCard(Context context, char[] path, int[] pathLen) { return NOT_OK; }
	public char OT_SmartSDCard_DetectCard(char[] path, int[] pathLen) { return NOT_OK; }
	public char OT_SmartSDCard_Initialization(String path) { return NOT_OK; }
	public char OT_SmartSDCard_SetupAPDUReturnStatus(int status) { return NOT_OK; }
	public char OT_SmartSDCard_GetCardVersion(char[] version) { return NOT_OK; }
	public char OT_SmartSDCard_GetCID(char[] cid) { return NOT_OK; }
	public char OT_SmartSDCard_Reset(int[] atrLen, char[] atr) { return NOT_OK; }
	public char OT_SmartSDCard_SendPPSCommand(int len, char[] pps, int index) { return NOT_OK; }
	public char OT_SmartSDCard_GetAPDUCommand(int[] len, char[] command) { return NOT_OK; }
	public char OT_SmartSDCard_AccessAPDUCommand(int len, char[] command, int[] responseLen, char[] response, int timeout) { return NOT_OK; }
	public char OT_SmartSDCard_Endtransmission() { return NOT_OK; }
}
