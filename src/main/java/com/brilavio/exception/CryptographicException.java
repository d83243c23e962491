/*
 * Status-word exception for a failed cryptographic operation: getMessage prints a fixed phrase
 * followed by the stored code.
 */
package com.brilavio.exception;

public class CryptographicException extends SWException
{
   
   private static final long serialVersionUID = 5366961274432035693L;

   public CryptographicException(int sw)
   {
      super(sw);
   }

   @Override
   public String getMessage()
   {
      String result = "Cryptographic operation fails. Error code : " + errorCode;
      return result;
   }
}
