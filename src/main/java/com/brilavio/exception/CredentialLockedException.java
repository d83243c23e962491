/*
 * Status-word exception for a locked credential: getMessage replaces the base text with a fixed
 * phrase followed by the stored code.
 */
package com.brilavio.exception;

public class CredentialLockedException extends SWException
{
   private static final long serialVersionUID = -7039752009197735910L;

   public CredentialLockedException( int sw )
   {
      super(sw);
   }

      @Override
    public String getMessage()
    {
        String result = "Credential locked. Error code : " + errorCode;
        return result;
    }
   
}
