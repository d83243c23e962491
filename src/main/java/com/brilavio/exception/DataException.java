/*
 * Checked service exception for data errors, carrying a caller-given message and, optionally, the
 * exception that caused it.
 */
package com.brilavio.exception;

public class DataException extends GenericServiceException
{
   private static final long serialVersionUID = 4305494018834208529L;

   public DataException(String errorMessage)
   {
      super(errorMessage);
   }
   
   public DataException(String errorMessage, Exception e)
   {
      super(errorMessage, e);
   }

}
