/*
 * Checked service exception built from a message string, which it keeps in its own private field.
 */
package com.brilavio.exception;

public class CredentialUnknown extends GenericServiceException
{
   private String message;

   public CredentialUnknown(String message)
   {
      this.message = message;
   }
}
