/*
 * Keeps a list of request strings for the current user in memory and mirrors it to storage under
 * the label "requestsPool", keyed by the context's user ID. Every change rewrites the whole list.
 * The stored form is one count byte followed by each string as written by Blob.writeString. The
 * constructor loads the stored list, first creating an empty stored entry when none exists.
 */
package com.elrilix.mobile.mobileauth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoapRequestPool
{
	private List<String> soapRequestPool = new ArrayList<String>();

	public SoapRequestPool()
	{
		super();
		try {
			getPool();
		} catch (BlobException e) {
			e.printStackTrace();
		}
	}

	public List<String> getSoapRequestPool()
	{
		return this.soapRequestPool;
	}

	public boolean setSoapRequestPool(List<String> _soapRequestPool)
	{
		// The given list itself becomes the pool, and it is saved at once. Returns false when the
		// save fails or throws BlobException.
		this.soapRequestPool = _soapRequestPool;
		boolean savePool = false;
		try {
			savePool = this.savePool();
		} catch (BlobException e) {
			e.printStackTrace();
		}
		return savePool;
	}
	
	public boolean removeSoapRequestItem(String itemToRemove)
	{
		boolean found = false;
		// Null or empty input removes nothing, but the pool is still saved and the save result is
		// returned.
		if(itemToRemove != null && !itemToRemove.equals(""))
		{
			Iterator<String> it = soapRequestPool.iterator();
			while (it.hasNext()) {
				 
				final String item = it.next();
				if(itemToRemove.equals(item))
				{
					found = true;
				}
			}
			if(found)
			{
				// List.remove drops only the first match; addSoapRequestToPool skips strings
				// already present, so additions never create a second copy.
				soapRequestPool.remove(itemToRemove);
			}
		}
		
		boolean savePool = false;
		try
		{
			savePool = this.savePool();
		}
		catch (BlobException e)
		{
			e.printStackTrace();
		}
		return savePool;
	}
	
	public boolean addSoapRequestToPool(String soapRequest)
	{
		 boolean found = false;
		 if(soapRequest != null && !soapRequest.equals(""))
		 {
			 Iterator<String> it = soapRequestPool.iterator();
			 while (it.hasNext())
			 {
				 
				 final String item = it.next();
				 if(soapRequest.equals(item))
				 {
					 found = true;
				 }
			  }
			  
			  if(!found)
			  {
				  soapRequestPool.add(soapRequest);
			  }
			  
		}
		 boolean savePool = false;
		 try
		 {
			 savePool = this.savePool();
		 }
		 catch (BlobException e)
		 {
			 e.printStackTrace();
		}

		return savePool;
	}
	public boolean savePool() throws BlobException
	{
		// Starts at 1 for the count byte, then adds each string's encoded length so the blob is
		// sized exactly; two strings needing 10 and 14 bytes give 25.
		int blobLen = 1;
		Iterator<String> it = soapRequestPool.iterator();
		while (it.hasNext())
		{
			String item = it.next();
			blobLen += Blob.getBlobLengthForString(item);
		}
		
		final Blob blob = new Blob(blobLen);
		blob.writeByte(soapRequestPool.size());
		
		it = soapRequestPool.iterator();
		while (it.hasNext())
		{
			String item = it.next();
			blob.writeString(item);
		}
		
		// getStorage() must return a Storage_File here, or the cast throws ClassCastException.
		boolean result = ((Storage_File) MobileAuthContext.GetMobileAuthContext().getStorage()).saveBlob("requestsPool",MobileAuthContext.GetMobileAuthContext().GetUserID(),blob);
		
		return result;
	}
	public void getPool() throws BlobException
	{
		
		Blob blob = MobileAuthContext.GetMobileAuthContext().getStorage().getBlob("requestsPool", MobileAuthContext.GetMobileAuthContext().GetUserID(), "");
		
		if (blob != null)
		{
			//list size
			int size = blob.readByte();
			List<String> newPool = new ArrayList<String>();
			for(int i = 0; i < size; i++)
			{
				String item = blob.readString();
				newPool.add(item);
			}
			// Loading goes through setSoapRequestPool, so every load also writes the list straight
			// back to storage.
			setSoapRequestPool(newPool);
		}
		else
		{
			// With no stored entry yet, the current list (empty at construction) is saved and then
			// read back from what was just written.
			savePool();
			getPool();
		}
	}
}
