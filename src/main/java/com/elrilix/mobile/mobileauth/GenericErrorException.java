/*
 * Checked exception carrying an integer error code, together with the shared code constants used
 * across the package.
 */
package com.elrilix.mobile.mobileauth;

public class GenericErrorException
	extends Exception
{
	private static final long serialVersionUID = 699651915850792881L;


	public static final int	S_OK         = 				0;
	/**
	 * Hex codes of 0x80000000 and above are negative as Java ints, so compare them with these
	 * constants rather than with positive numbers.
	 */
	public static final int	E_NOTIMPLEMENTED       = 	0x81010008;
	public static final int	E_FAIL     =  				0x80004005;
	public static final int	E_NOTFOUND     = 			0x81010009;
	public static final int	E_NOTINITIALIZED     = 		0x81010005;
	public static final int	E_INTERNAL     = 			0x81010004;
	public static final int	E_BADPARAMETERS     =		0x80007057;
	public static final int	E_NOTSUPPORTED     = 		0x81010006;
	public static final int E_PROTECTION_NEEDTOPROMPTUSER = 0x84000204;
	public static final int E_PROTECTION_WAITAFTERBADPIN = 	0x84000203;
	public static final int E_PROTECTION_WRONGPIN = 			0x84000201;
	public static final int E_PROTECTION_USERCANCELED =		0x84000200;
	public static final int E_AUTH_MUSTREAUTHENTICATE = 		0x8200201D;

	public static final int E_DeviceUncompatibilityException = 0x84000000;
	public static final int E_NotEnrolledException = 0x84000004;
	public static final int E_RequiredKeyNotReadableException = 0x84000002;
	public static final int E_RequiredKeyNotEnrolledException = 0x84000001;
	public static final int E_UnsecureDeviceException = 0x84000003;





    protected int mErrorCode = E_FAIL;

    public GenericErrorException(int _errorCode){
		setErrorCode(_errorCode);
    }


	public void setErrorCode(int _errorCode){
		mErrorCode = _errorCode;
	}


    public int getErrorCode(){
    	return mErrorCode;
    }


    /**
     * Logs the signed decimal value, so E_FAIL (0x80004005) appears as -2147467259.
     */
    public void LogError(){
		CommonTools.Log(CommonTools.ERROR, "" + mErrorCode);
    }
    
    
}
