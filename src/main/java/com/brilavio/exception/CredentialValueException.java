/*
 * Checked service exception for an invalid credential value, with a fixed message and an optional
 * wrapped cause.
 */
package com.brilavio.exception;

public class CredentialValueException extends GenericServiceException
{

   private static final long serialVersionUID = -6311849975532813869L;

   public CredentialValueException()
   {
      super("Credential value invalid");
   }
   

   public CredentialValueException(Exception e)
   {
      super("Credential value invalid ", e);
   }

}
