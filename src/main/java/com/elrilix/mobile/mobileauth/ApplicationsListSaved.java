/*
 * Loads one user's stored configuration (applications, accounts, key table entries, notes and PFCP
 * entries) into an XmlUserConfiguration when constructed, and adds the three built-in tiles if
 * they are missing. Other methods then work on that in-memory state: they look items up by id,
 * build tile and note lists sorted by name, rank or title, and match a URL or package name to an
 * application. Password and note encryption and decryption all go through getKteKey. That method
 * picks a key table entry and unwraps it with another key, which it gets by calling itself, or
 * with the personal and user keys. The id sets returned by the getters come straight from storage
 * and are kept apart from the loaded configuration lists.
 */
package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationsListSaved
{
	/**
	 * Holds every configuration that loaded successfully, plus the built-in tiles. All lookups,
	 * tile lists and rank updates iterate its lists.
	 */
	public XmlUserConfiguration     userConfig = new XmlUserConfiguration();
	
	/**
	 * Passed to storage and to every configuration constructor and saveToFile call. It must be set
	 * before initUserConfigFromStorageFile runs.
	 */
	private String					userId;
	
	/**
	 * The set returned by storage for the user. The constructor checks it for the built-in tile
	 * ids, and getApplicationsIdsList returns this same reference.
	 */
	private Set<String>				appsIdsList;
	
	private Set<String>				accsIdsList;
	
	private Set<String>				kteIdsList;
	
	private Set<String>				noteIdsList;
	
	private Set<String>				pfcpIdsList;

    private ApplicationContext ctx;
	
	
	public ApplicationsListSaved( ApplicationContext context, String userId )
	{

        // The storage load needs userId, and the tile checks below need appsIdsList. Until
        // initUserConfigFromStorageFile runs, appsIdsList is null, so these steps must stay in
        // this order.
        this.ctx = context;
		this.userId = userId;
		this.initUserConfigFromStorageFile();
		
		// create default user device tiles --------

		if( ! appsIdsList.contains( "QrcodeFlash" ) )
		{
			// createMainTile adds the tile to userConfig and saves it. appsIdsList itself is not
			// changed here.
			createMainTile("QrcodeFlash", "QRcode flash", 3);
		}
		
		if( ! appsIdsList.contains( "EnrolledComputers" ) )
		{
			createMainTile("EnrolledComputers", "Enrolled Computers", 4);
		}
		
		if( ! appsIdsList.contains( "NotesList" ) )
		{
			createMainTile("NotesList", "Note List", 5);
		}
		//----------------------------------------
	}
	

    //! function initializing the userConfig object from the xml file
	private void initUserConfigFromStorageFile( )
    {
		// Storage comes from the MobileAuthContext singleton, not from ctx.
		IStorage storage = MobileAuthContext.GetMobileAuthContext().getStorage( );
		
		// processes the application list
		this.appsIdsList = storage.getIdsList( "appConfigRefences", userId );
		
		// Each id is loaded on its own. If one fails with BlobException or GenericErrorException,
		// the error is printed and that item is skipped, but its id stays in appsIdsList. The four
		// loops below follow the same pattern.
		Iterator<String> appsIt = appsIdsList.iterator();
		while(appsIt.hasNext())
		{
			String appId = appsIt.next();
			
			try 
			{
				XmlApplicationConfiguration appConfig = new XmlApplicationConfiguration(userId, appId, storage);
				
				userConfig.addToAppList(appConfig);
			}
			catch (BlobException e)
			{
				e.printStackTrace();
			}
			catch (GenericErrorException e) 
			{
				e.printStackTrace();
			}
		}
		
		// processes the account list
		this.accsIdsList = storage.getIdsList( "accountsReferences", userId );

		Iterator<String> accsIt = accsIdsList.iterator();
		while(accsIt.hasNext())
		{
			String accId = accsIt.next();
			
			try 
			{
				XmlAccountConfiguration accConfig = new XmlAccountConfiguration(userId, accId, storage);
				
				userConfig.addToAccList(accConfig);
			}
			catch (BlobException e)
			{
				e.printStackTrace();
			}
			catch (GenericErrorException e)
			{
				e.printStackTrace();
			}
		}
		
		// processes the key table entry list
		this.kteIdsList = storage.getIdsList( "kteReferences", userId );

		Iterator<String> kteIt = kteIdsList.iterator();
		while(kteIt.hasNext())
		{
			String kteId = kteIt.next();
			
			try 
			{
				XmlKeyTableEntryConfiguration kteConfig = new XmlKeyTableEntryConfiguration(userId, kteId, storage);
				
				userConfig.addToKteList(kteConfig);
			}
			catch (BlobException e)
			{
				e.printStackTrace();
			}
			catch (GenericErrorException e) 
			{
				e.printStackTrace();
			}
		}
		
		// processes the note list
		this.noteIdsList = storage.getIdsList( "notesReferences", userId );

		Iterator<String> noteIt = noteIdsList.iterator();
		while(noteIt.hasNext())
		{
			String noteId = noteIt.next();
			
			try 
			{
				XmlNoteConfiguration noteConfig = new XmlNoteConfiguration(userId, noteId, storage);
				
				userConfig.addToNoteList(noteConfig);
			}
			catch (BlobException e)
			{
				e.printStackTrace();
			}
			catch (GenericErrorException e) 
			{
				e.printStackTrace();
			}
		}
		
		// processes the PFCP list
		this.pfcpIdsList = storage.getIdsList( "pfcpsReferences", userId );

		Iterator<String> pfcpIt = pfcpIdsList.iterator();
		while(pfcpIt.hasNext())
		{
			String pfcpId = pfcpIt.next();
			
			try 
			{
				PFCPConfiguration pfcpConfig = new PFCPConfiguration(userId, pfcpId, storage);
				
				userConfig.addToPfcpList(pfcpConfig);
			}
			catch (BlobException e)
			{
				e.printStackTrace();
			}
			catch (GenericErrorException e) 
			{
				e.printStackTrace();
			}
		}
	}

    //! returns the XmlApplicationConfiguration object of the application identified by appid
	private XmlApplicationConfiguration getAppConfigFromId( String appId )
	{
		// Unlike getApplicationConfig, this never returns null. When nothing matches, it returns a
		// freshly constructed default XmlApplicationConfiguration, so callers can chain getRoles()
		// directly.
		boolean found = false;
		
		XmlApplicationConfiguration res = new XmlApplicationConfiguration();
		
		Iterator<XmlApplicationConfiguration> appIt = userConfig.getAppList().iterator();
		while(appIt.hasNext() && !found)
		{
			XmlApplicationConfiguration appConfig = appIt.next();
			// A null or empty appId is tested on every iteration and never matches, so such an id
			// always yields the default object.
			if(appId != null && !appId.equals("") && appConfig.getAppId().equals(appId))
			{
				found = true;
				res = appConfig;
			}
		}
		
		return res;
	}
	
	//! creates a default tile in the application list
	private void createMainTile(String appid, String appName, int appType)
	{
		// The single role's id equals appid, so the tile's pair is {appid, appid}. This matches
		// the entries built by getNewAppList and the checks in isQRentryTile.
		XmlApplicationConfiguration appConfig = new XmlApplicationConfiguration();

		List<XmlRoleConfiguration> roles = new ArrayList<>();
		roles.add( new XmlRoleConfiguration ("yes", appid, " ", " ", " ", 0, "", "", -1 ) );
		
		appConfig.setAppId					( appid );
		appConfig.setAppName				( appName );
		appConfig.setRoles					( roles );
		appConfig.setAppType				( appType );
		appConfig.setLogoData				( "no data", 0 );
		appConfig.setDynamicCreationAllowed	( "no data" );
		
		try
		{
			// The tile is saved first and added to userConfig only if saving succeeds. On
			// BlobException it is neither stored nor listed.
			appConfig.saveToFile(userId, MobileAuthContext.GetMobileAuthContext().getStorage());
			
			userConfig.addToAppList(appConfig);			
		}
		catch (BlobException e)
		{
			e.printStackTrace();
		}
	}
	
	//! returns the application configuration of appId
	public XmlApplicationConfiguration getApplicationConfig( String appId )
	{
		Iterator<XmlApplicationConfiguration> it = userConfig.getAppList().iterator();
		XmlApplicationConfiguration res = null;
		
		boolean found = false;
		while( it.hasNext() && !found )
		{
			res = it.next();
			if( res.getAppId().equals(appId) )
			{
				found = true;
			}
		}
		
		// After a loop with no match, res still holds the last element visited, so it has to be
		// cleared here.
		if(!found)
		{
			res = null;
		}
		
		return res;
	}
	
	//! returns the PFCP configuration of pfcpId
	public PFCPConfiguration getPfcpConfig( String pfcpId )
	{
		Iterator<PFCPConfiguration> it = userConfig.getPfcpList().iterator();
		PFCPConfiguration res = null;
		
		boolean found = false;
		while( it.hasNext() && !found )
		{
			res = it.next();
			if( res != null && res.getId().equals(pfcpId) )
			{
				found = true;
			}
		}
		
		if(!found)
		{
			res = null;
		}
		
		return res;
	}
	
	//! returns the note configuration of noteId
	public XmlNoteConfiguration getNoteConfig( String noteId )
	{
		Iterator<XmlNoteConfiguration> it = userConfig.getNoteList().iterator();
		XmlNoteConfiguration res = null;
		
		boolean found = false;
		while( it.hasNext() && !found )
		{
			res = it.next();
			if( res != null && res.getId().equals(noteId) )
			{
				found = true;
			}
		}
		
		if(!found)
		{
			res = null;
		}
		
		return res;
	}
	
	//! remove the note configuration of noteId
	public void removeNoteFromList( String noteId )
	{
		Iterator<XmlNoteConfiguration> it = userConfig.getNoteList().iterator();
		XmlNoteConfiguration res = null;
		
		boolean found = false;
		while( it.hasNext() && !found )
		{
			res = it.next();
			if( res != null && res.getId().equals(noteId) )
			{
				found = true;
			}
		}
		
		if( found )
		{
			this.noteIdsList.remove( res.getId() );
		}
	}
	
	//! returns the role configuration of role linked to app and account identified by appId and accId
	public XmlRoleConfiguration getRoleConfig( String appId, String accId )
	{
		XmlRoleConfiguration configuration = null;
		
		boolean found = false;
		Iterator<XmlRoleConfiguration> rolesIt = this.getAppConfigFromId(appId).getRoles().iterator();
		while(rolesIt.hasNext() && !found)
		{
			configuration = rolesIt.next();
			if(configuration.getId().equals(accId))
			{
				found = true;
			}
		}
		
		if(!found) 
		{
			configuration = new XmlRoleConfiguration();
		}
		
		return configuration;
	}
	
	//! returns the account configuration of accId
	public XmlAccountConfiguration getAccountConfig( String accId )
	{
		Iterator<XmlAccountConfiguration> it = userConfig.getAccList().iterator();
		XmlAccountConfiguration configuration = null;
		
		boolean found = false;
		while(it.hasNext() && !found)
		{
			configuration = it.next();
			if(configuration.getAccountId().equals(accId))
			{
				found = true;
			}
		}
		
		if(!found)
		{
			configuration = new XmlAccountConfiguration();
		}
		
		return configuration;
	}
	
	//! returns the key table entry key identified by keyCat and keytype
	public ICommonSymetricKey getKteKey(String keyCat, String keyType, List<XmlKeyTableEntryConfiguration> accountKteList) throws GenericErrorException, CryptoException
	{
		MobileAuthContext maContext = MobileAuthContext.GetMobileAuthContext();
		
		// The personal key id is read for the context's current user, not for this.userId.
		String szPersoKeyID = maContext.getStorage( ).getPersonalKeyID( maContext.GetUserID() );
		
		ICommonSymetricKey key = null;
		
		boolean found = false;
		
		XmlKeyTableEntryConfiguration kteConfig = null;
		boolean hasSpecificKeyTable = false;
		// A null or empty account list both mean the user's own key table is searched.
		if(accountKteList != null && !accountKteList.isEmpty())
		{
			hasSpecificKeyTable = true;
		}
		
		boolean temporaryDelegKey = false;
		
		Iterator<XmlKeyTableEntryConfiguration> it;
		
		if(!hasSpecificKeyTable)
		{
			it = userConfig.getKteList().iterator();
		}
		else
		{
			it = accountKteList.iterator();
		}
		
		while( it.hasNext() && !found)
		{
			kteConfig = it.next();
			
			// Example: personal key id "K1" and account entry id "K1-acc" match only through
			// contains, which is tried only when searching an account list. In the user table the
			// id must equal "K1".
			if (   (    kteConfig.getId().equals (szPersoKeyID) 
					||  hasSpecificKeyTable && kteConfig.getId().contains (szPersoKeyID)
					)

				&& kteConfig.getKeyCat().equals(keyCat) 
				&& kteConfig.getKeyType().equals(keyType))
			{
				found = true;
			}
		}
		
		// The search restarts from the first entry of the account list. Here the id must equal the
		// personal key id exactly.
		if(!found && hasSpecificKeyTable)
		{
			it = accountKteList.iterator();
			
			String delegationKeyType = keyType;
			// look for a delegation key of the type matching the requested one
			// 2 -> 5
			// 3 -> 6
			// 13 -> 16
			if(keyType.equals("2"))
			{
				delegationKeyType = "5";
			}
			else if(keyType.equals("3"))
			{
				delegationKeyType = "6";
			}
			else if(keyType.equals("13"))
			{
				delegationKeyType = "16";
			}
			
			while( it.hasNext() && !found)
			{
				kteConfig = it.next();
				
				if (   kteConfig.getId().equals(szPersoKeyID)
					&& kteConfig.getKeyCat().equals(keyCat) 
					&& kteConfig.getKeyType().equals(delegationKeyType))
				{
					found = true;
					temporaryDelegKey = true;
				}
			}
		}
		
		// Last resort: the id is ignored and only category and type must match.
		if(!found)
		{
			if(!hasSpecificKeyTable)
			{
				it = userConfig.getKteList().iterator();
			}
			else
			{
				it = accountKteList.iterator();
			}
			
			while( it.hasNext() && !found)
			{
				kteConfig = it.next();
				
				if( kteConfig.getKeyCat().equals(keyCat) && kteConfig.getKeyType().equals(keyType) )
				{
					found = true;
				}
			}
		}
		
		if( !found )
		{
			// No entry matched in any pass.
			throw new GenericErrorException(-2130640887);
		} 
		else 
		{
			// The entry's blob data is stored as base64 and decoded here before unwrapping.
			Blob kteKeyFromB64 = CommonTools.getBlobFromBase64( kteConfig.getBlobData() );
			
			// account specific key: wrapped by the user's key table entry of the same category and type
			if(!keyType.equals("7") && hasSpecificKeyTable && !temporaryDelegKey)
			{
				try
				{
					ICommonSymetricKey wrappingkey = getKteKey(
							  keyCat
							, keyType
							, null);
					
					key = CryptoManager.importWGSSSymetricKey(kteKeyFromB64, wrappingkey);
				}
				catch (GenericErrorException | CryptoException e)
				{
					// The outer condition already excludes delegation entries. In practice only a
					// type "13" failure retries, and it retries with the type "3" key. Any other
					// failure is rethrown.
					if(keyType.equals("13") && !temporaryDelegKey)
					{
						// type 13 keys fall back on the type 3 wrapping key
						ICommonSymetricKey wrappingkey = getKteKey(
								  keyCat
								, "3"
								, null);
						
						key = CryptoManager.importWGSSSymetricKey(kteKeyFromB64, wrappingkey);
					}
					else
					{
						throw e;
					}
				}
			}
			// type 13 keys are encrypted with the type 3 key
			else if(keyType.equals("13"))
			{
				// Reached for type "13" without an account list, or for a delegation entry found
				// for type "13". The inner call with "3" and null ends in the personal-key branch.
				ICommonSymetricKey recKey = 
					getKteKey(
						  keyCat
						, "3"
						, null);
				
				
				key = CryptoManager.importWGSSSymetricKey(recKey.decrypt(kteKeyFromB64), null);
			}
			// otherwise the key is encrypted with the personal key
			else
			{
				// Types other than "13" without an account list, account type "7", and delegation
				// entries of those types end here. The entry is decrypted with the personal
				// private key and imported with the user key. For delegation entries the user key
				// is left null.
				ICommonPrivateKey persoKey = maContext.getPersonalKey( );

				ICommonSymetricKey userKey = null;
				
				if(!temporaryDelegKey)
				{
					userKey = maContext.getUserKey();
				}
				
				try
				{
					key = CryptoManager.importWGSSSymetricKey(persoKey.decrypt(kteKeyFromB64, ""), userKey);
				}
				catch (InternalErrorException e)
				{
					// Each lower-level failure is turned into a GenericErrorException with a fixed
					// code.
					throw new GenericErrorException(-2130640892);
				}
				catch (DeviceUncompatibilityException e)
				{
					throw new GenericErrorException(-2080374784);
				}
				catch (RequiredKeyNotReadableException e)
				{
					throw new GenericErrorException(-2080374782);
				}
			}
			
		}
		
		return key;
	}
	
	//! returns the key wrapped in the accountConfig account key table
	public ICommonSymetricKey getKteKey( XmlAccountConfiguration accConfig ) throws GenericErrorException, CryptoException
	{
		// Uses the account's own category, type and key table. An empty table makes getKteKey
		// search the user table instead.
		return this.getKteKey(accConfig.getKeyCat(), accConfig.getKeyType(), accConfig.getKteList());
	}
	
	//! returns the key of the role linked to appId and accountId
	public ICommonSymetricKey getKteKeyFromRole(String appId, String accountId) throws GenericErrorException, CryptoException
	{		
		// getAppConfigFromId never returns null, so an unknown application simply has no matching
		// role and ends in the exception below.
		XmlApplicationConfiguration appConfig = getAppConfigFromId(appId);

		Iterator<XmlRoleConfiguration> rolesIt = appConfig.getRoles().iterator();
		
		XmlRoleConfiguration role = null;
		
		boolean roleFound = false;
		
		while(rolesIt.hasNext() && !roleFound)
		{
			role = rolesIt.next();
			
			if(role.getId().equals(accountId))
			{
				roleFound = true;
			}
		}

		// When no role id equals accountId, GenericErrorException is thrown.
		if(!roleFound)
		{
			throw new GenericErrorException(-2130640887);
		}

		// The role's key is always taken from the user's key table, because the list argument is
		// null.
		return getKteKey(role.getKeyCat(), role.getKeyType(), null);
	}
	
	public String getAppNameFromAppId( String appId )
	{
		// Returns "" when no application has this id.
		Iterator<XmlApplicationConfiguration> it = userConfig.getAppList().iterator();
		String res = "";
		boolean found = false;
		while(it.hasNext() && !found)
		{
			XmlApplicationConfiguration appConfig = it.next();
			if(appConfig.getAppId().equals(appId))
			{
				res = appConfig.getAppName();
				found = true;
			}
		}
		
		return res;
	}

	public String getLoginFromAccountId(String appId, String accountId)
	{
		// Returns "" when no account matches. The first matching account's login is formatted
		// using its role's primary account format.
		Iterator<XmlAccountConfiguration> it = userConfig.getAccList().iterator();
		String res = "";
		boolean found = false;
		while(it.hasNext() && !found)
		{
			XmlAccountConfiguration accConfig = it.next();
			if(accConfig.getAccountId().equals(accountId))
			{
				// The role is looked up through the context's ApplicationsListSaved, not this
				// instance. A missing role returns a default configuration, whose format is then
				// used.
				int  primaryAccountFormat = MobileAuthContext.
						GetMobileAuthContext().getApplicationListSaved().
						getRoleConfig(appId, accountId).
						getPrimaryAccountFormat();

				res = accConfig.getLogin ( primaryAccountFormat );
				found = true;
			}
		}
		
		return res;
	}
	
	/**
	 * These getters return the stored sets themselves, so callers' changes affect this object.
	 */
	public Set<String> getApplicationsIdsList( )
	{
		return this.appsIdsList;
	}
	
	public Set<String> getAccountsIdsList( )
	{
		return this.accsIdsList;
	}
	
	public Set<String> getKteIdsList( )
	{
		return this.kteIdsList;
	}
	
	public Set<String> getNoteIdsList( )
	{
		return this.noteIdsList;
	}
	
	public Set<String> getPfcpIdsList( )
	{
		return this.pfcpIdsList;
	}
	
	/** Get a title ordered notes list*/
	public LinkedList< List<Object> > getTitleOrderedNotesList( ) throws GenericErrorException
	{
		// Each key is a list of [title, content, note id] and its value is the title, which is
		// used for sorting. Because the keys are ArrayLists, two notes with the same title,
		// content and id would collapse into one entry.
		Map<List<Object>, String> temp = new HashMap<>();
		Iterator<XmlNoteConfiguration> it = userConfig.getNoteList().iterator();
		while(it.hasNext())
		{
			
			XmlNoteConfiguration noteConfig = it.next();
			
			try 
			{
				// The note is decrypted through the context's ApplicationsListSaved instance.
				Blob contentBlob = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getClearNoteContent(noteConfig.getId());
				
				// The leading byte and long of the clear content are read and discarded, so that
				// the title and content strings can be read next.
				contentBlob.readByte();
				
				contentBlob.readLong();
				
				String title = contentBlob.readString16( );
				String content = contentBlob.readString16( );
				
				List<Object> tempAux = new ArrayList<>();
				tempAux.add(title);
				tempAux.add(content);
				tempAux.add(noteConfig.getId());
				
				temp.put(tempAux, title);
			} 
			catch (BlobException e)
			{
				e.printStackTrace();
			}
			catch (GenericErrorException e)
			{
                // Only this error code stops the whole list. Any other GenericErrorException skips
                // the note silently, while BlobException and CryptoException skip it and print the
                // trace.
                if( e.mErrorCode == -2080374268 )
                {
                    throw e;
                }
			}
			catch (CryptoException e)
			{
				e.printStackTrace();
			}
		}

		// The map is replaced by a LinkedHashMap, so its keySet iterates in case-insensitive title
		// order.
		temp = getTitleOrderedSet(temp);
		
		LinkedList< List<Object> > res = new LinkedList<>();
		
		res.addAll(temp.keySet());
		
		return res;
	}
	
	/** Get a name ordered tiles list*/
	public LinkedList< String[] > getAppNameOrderedTilesList( )
	{
		// String[] keys use identity hashing, so every application and role pair is kept, even
		// duplicates. Built-in tiles are filtered out here and added back at the front by
		// getNewAppList.
		Map<String[], String> temp = new HashMap<>();
		Iterator<XmlApplicationConfiguration> it = userConfig.getAppList().iterator();
		while(it.hasNext())
		{
			
			XmlApplicationConfiguration appConfig = it.next();
			
			List<XmlRoleConfiguration> accounts = appConfig.getRoles();
			Iterator<XmlRoleConfiguration> accsIt = accounts.iterator();
			while(accsIt.hasNext())
			{
				XmlRoleConfiguration role = accsIt.next();
				String[] tempAux = new String[] {appConfig.getAppId(), role.getId()};
				
				if( !isQRentryTile(tempAux) )
				{
					temp.put(tempAux, appConfig.getAppName());
				}
			}
			
		}

		// Example: pairs (beta, r1) and (Alpha, r2) sort to Alpha then beta. The result is
		// QrcodeFlash, any allowed built-in tiles, [Alpha id, r2], then [beta id, r1].
		temp = getAppNameOrderedSet(temp);
		
		LinkedList< String[] > res = getNewAppList();
		
		res.addAll(temp.keySet());
		
		return res;
	}
	
	/** Get a rank ordered tiles list*/
	public LinkedList< String[] > getRankOrderedTilesList( )
	{
		// The value is each role's rank, so a tile is ordered by its role's rank, not by its
		// application.
		Map<String[], Integer> temp = new HashMap<>();
		Iterator<XmlApplicationConfiguration> it = userConfig.getAppList().iterator();
		while(it.hasNext())
		{
			XmlApplicationConfiguration appConfig = it.next();
			
			List<XmlRoleConfiguration> accounts = appConfig.getRoles();
			Iterator<XmlRoleConfiguration> accsIt = accounts.iterator();
			while(accsIt.hasNext())
			{
				XmlRoleConfiguration role = accsIt.next();
				String[] tempAux = new String[] {appConfig.getAppId(), role.getId()};
				
				if( !isQRentryTile(tempAux) )
				{
					temp.put(tempAux, role.getRoleRank());
				}
			}
		}

		temp = getRankOrderedSet(temp);

		LinkedList< String[] > res = getNewAppList();
		
		res.addAll(temp.keySet());
		
		return res;
	}
	
	/**
	 * True when either the application id or the role id is one of the three built-in tile ids.
	 * Both parts are checked because built-in tiles use the same id for both.
	 */
	private boolean isQRentryTile(String[] tempAux)
	{
		String appId = tempAux[0];
		String roleId = tempAux[1];
		
		String flash = "QrcodeFlash";
		String notes = "NotesList";
		String computers = "EnrolledComputers";
		
		return ( appId != null && !appId.equals("") && (appId.equals(flash) || appId.equals(notes) || appId.equals(computers) ))
			|| ( roleId != null && !roleId.equals("") && (roleId.equals(flash) || roleId.equals(notes) || roleId.equals(computers) ));
	}
	
	/**
	 * QrcodeFlash is always first. The notes and computers tiles are added only when the settings
	 * allow them and the context does not hide them.
	 */
	private LinkedList< String[] > getNewAppList()
	{
		LinkedList< String[] > res = new LinkedList<>();
		
		String[] flash = new String[] {"QrcodeFlash", "QrcodeFlash"};
		res.add(flash);
		
		if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().isNotesAllowed() && !MobileAuthContext.GetMobileAuthContext().isHideNotes())
		{
			String[] notes = new String[] {"NotesList", "NotesList"};
			res.add(notes);
		}
		
		if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().isRemoteControlAllowed() && !MobileAuthContext.GetMobileAuthContext().isHideComputers())
		{
			String[] computers = new String[] {"EnrolledComputers", "EnrolledComputers"};
			res.add(computers);
		}
		
		return res;
	}
	
	/**
	 * Sorts on the lowercased title. Collections.sort is stable, so equal titles keep the
	 * HashMap's iteration order, which has no fixed sequence.
	 */
	private Map<List<Object>, String> getTitleOrderedSet(Map<List<Object>, String> unsortMap)
	{
		// Convert Map to List
		List<Map.Entry<List<Object>, String>> list = 
		new LinkedList<Map.Entry<List<Object>, String>>(unsortMap.entrySet());
 
		// Sort list with comparator, to compare the Map values
		Collections.sort(list, new Comparator()
		{
			@Override
			@SuppressLint("DefaultLocale")
			public int compare(Object o1, Object o2)
			{
				String s1 = ((String)((Map.Entry<List<Object>, String>) o1).getValue());
				String s2 = ((String)((Map.Entry<List<Object>, String>) o2).getValue());
				
				return (s1.toLowerCase()).compareTo(s2.toLowerCase());
			}
		});
 
		// Convert sorted map back to a Map
		Map<List<Object>, String> sortedMap = new LinkedHashMap<List<Object>, String>();
		Iterator<Map.Entry<List<Object>, String>> it = list.iterator();
		while (it.hasNext())
		{
			Map.Entry<List<Object>, String> entry = (Map.Entry<List<Object>, String>)it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
	
	/**
	 * Sorts on the lowercased application name, then on the lowercased role id (element 1 of the
	 * key). Example: ("Mail", "bob") comes before ("mail", "Carl").
	 */
	private Map<String[], String> getAppNameOrderedSet(Map<String[], String> unsortMap)
	{
		// Convert Map to List
		List<Map.Entry<String[], String>> list = 
			new LinkedList<Map.Entry<String[], String>>(unsortMap.entrySet());
 
		// Sort list with comparator, to compare the Map values, then the role ids
		Collections.sort(list, new Comparator()
		{
			@Override
			@SuppressLint("DefaultLocale")
			public int compare(Object o1, Object o2)
			{
				String s1 = ((String)((Map.Entry<String[], String>) o1).getValue());
				String s2 = ((String)((Map.Entry<String[], String>) o2).getValue());
				
				int comp1 = (s1.toLowerCase()).compareTo(s2.toLowerCase());
				
				if(comp1 == 0)
				{
					String s3 = ( (String[]) ( (Map.Entry<String[], String>) o1).getKey() )[1];
					String s4 = ( (String[]) ( (Map.Entry<String[], String>) o2).getKey() )[1];
					comp1 = (s3.toLowerCase()).compareTo(s4.toLowerCase());
				}
				
				return comp1;
			}
		});
 
		// Convert sorted map back to a Map
		Map<String[], String> sortedMap = new LinkedHashMap<String[], String>();
		Iterator<Map.Entry<String[], String>> it = list.iterator();
		while (it.hasNext())
		{
			Map.Entry<String[], String> entry = (Map.Entry<String[], String>)it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
	
	/**
	 * Sorts by rank, highest first. Example: ranks 3, 7, 1 give 7, 3, 1. Integer.compareTo returns
	 * only -1, 0 or 1, so negating it cannot overflow.
	 */
	private Map<String[], Integer> getRankOrderedSet(Map<String[], Integer> unsortMap)
	{
		// Convert Map to List
		List<Map.Entry<String[], Integer>> list = 
			new LinkedList<Map.Entry<String[], Integer>>(unsortMap.entrySet());
 
		// Sort list by descending rank
		Collections.sort(list, new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				return -(((Comparable<Integer>) ((Map.Entry<String[], Integer>) o1).getValue()).compareTo(((Map.Entry<String[], Integer>) o2).getValue()));
			}
		});
 
		// Convert sorted map back to a Map
		Map<String[], Integer> sortedMap = new LinkedHashMap<String[], Integer>();
		Iterator<Map.Entry<String[], Integer>> it = list.iterator();
		while (it.hasNext())
		{
			Map.Entry<String[], Integer> entry = (Map.Entry<String[], Integer>)it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
	
	/**
	 * The loop does not stop at a match, so if several roles share accountId the last one decides.
	 * Only the exact value "yes" gives true. An unknown application gives false.
	 */
	public boolean isAccountRevealable(String appId, String accountId)
	{
		boolean res = false;
		
		XmlRoleConfiguration role = null;
		
		XmlApplicationConfiguration appConfig = getApplicationConfig(appId);
		
		if(appConfig == null)
		{
			return res;
		}
		
		List<XmlRoleConfiguration> roles = appConfig.getRoles();
		
		Iterator<XmlRoleConfiguration> it = roles.iterator();
		
		while(it.hasNext())
		{
			XmlRoleConfiguration aux = it.next();
			if(aux.getId().equals(accountId))
			{
				role = aux;
			}
		}
		
		if(	role != null
			&& !role.getRevealable().equals("no")
			&& (role.getRevealable().equals("yes")	)
				)
		{
			res = true ;
		}
		
		return res;
	}
	
	/**
	 * True only for a non-empty URL that getAppIdFromURL resolves to a non-empty id.
	 */
	public boolean isApplicationKnown(String url)
	{
		boolean res = false;
		
		if(url != null && !url.equals(""))
		{
			String id = this.getAppIdFromURL(url);
			if (id != null && !id.equals(""))
			{
				res = true;
			}
		}
		
		return res;
	}
	
	/**
	 * Applications are checked in list order, and the first match ends the search. A launcher
	 * prefix match in either direction wins first. Example: launcher "abc/app" matches URL
	 * "abc/app/x", and also URL "abc", because the launcher starts with it. Otherwise the URL is
	 * compared against the window URLs.
	 */
	private String getAppIdFromURL(String url)
	{
		CommonTools.Log( 3, "ApplicationsListSavedS.getAppIdFromUrl(" + url + ")" );
		
		String appId = "";
		
		Iterator<XmlApplicationConfiguration> it = userConfig.getAppList().iterator();
		
		while(it.hasNext() && url != null)
		{
			XmlApplicationConfiguration appConfig = it.next();
			if(appConfig.getWebForms() == null)
			{
				continue;
			}
			XmlWebFormConfiguration webForm = appConfig.getWebForms();
			
			boolean matchLauncher = false;
			
			if(webForm.getAppLauncher() != null && !webForm.getAppLauncher().equals(""))
			{
				if (url.startsWith(webForm.getAppLauncher()) || webForm.getAppLauncher().startsWith(url))
				{
					matchLauncher = true ;
				}
			}
			
			// Window URLs are checked only when the launcher did not match. If the window list is
			// null, the else branch is reached with matchLauncher false, and the loop moves on.
			if(!matchLauncher && webForm.getWindowList() != null)
			{
				boolean matchUrl = false;
				
				Iterator<XmlWindowConfiguration> windowIterator = webForm.getWindowList().iterator();
				while(windowIterator.hasNext() && !matchUrl)
				{
					XmlWindowConfiguration window = windowIterator.next();
					if(window.getUrl() != null && !window.getUrl().equals(""))
					{
						// urls starting with "^" are regular expressions
						if(!window.getUrl().startsWith("^"))
						{
							matchUrl = url.equals(window.getUrl());
						}
						else
						{
							try
							{
								// A pattern starting with "^" must match the whole URL under
								// String.matches. An invalid pattern throws, is swallowed, and
								// leaves matchUrl false.
								matchUrl = url.matches(window.getUrl());
							}
							catch (Exception e)
							{
							}
						}
					}
				}
				
				if (matchUrl)
				{
					CommonTools.Log( 3, "App found!" );
					appId = appConfig.getAppId();
					break;
				}
			}
			else 
				if (matchLauncher)
			{
				CommonTools.Log( 3, "App found!" );
				appId = appConfig.getAppId();
				break;
			}
		}
		
		return appId;
	}
	
	/**
	 * Returns the id of the first application whose keyboard component name, autofill package name
	 * or autofill web domain equals componentName, checked in that order. Returns "" when none
	 * match or componentName is null or empty.
	 */
	public String getAppIdFromPackageName(String componentName)
	{
		String resAppId = "";
		
		boolean foundComponentName = false;
		
		Iterator<XmlApplicationConfiguration> it = 
			this.userConfig.getAppList().iterator();
		
		// When several fields are set, the autofill package name and the web domain are only
		// tested when nothing has matched yet.
		while(it.hasNext() && componentName != null && !componentName.equals("") && !foundComponentName)
		{
			XmlApplicationConfiguration appConfig = it.next();
			
			if (appConfig != null)
			{
				XmlWebFormConfiguration webForm =
					appConfig.getWebForms();
				
				if (webForm != null && webForm.getKbComponentName() != null && !webForm.getKbComponentName().equals(""))
				{
					foundComponentName = componentName.equals(webForm.getKbComponentName());
				}
				
				if (webForm != null && webForm.getAutofillAndroidPkgName() != null && !webForm.getAutofillAndroidPkgName().equals("") && !foundComponentName)
				{
					foundComponentName = componentName.equals(webForm.getAutofillAndroidPkgName());
				}
				
				if (webForm != null && webForm.getAutofillWebDomain() != null && !webForm.getAutofillWebDomain().equals("") && !foundComponentName)
				{
					foundComponentName = componentName.equals(webForm.getAutofillWebDomain());
				}
			}
			
			// foundComponentName also ends the loop, so resAppId is set once, for the first
			// matching application.
			if(foundComponentName)
			{
				resAppId = appConfig.getAppId();
			}
		}
		
		return resAppId;
	}
	
	public Blob getClearNoteContent( String noteId ) throws GenericErrorException, CryptoException
	{
		// noteId must name a loaded note, because getNoteConfig returns null otherwise. The key is
		// always taken from the user's key table using the note's category and type.
		XmlNoteConfiguration note =
			getNoteConfig( noteId );
		
		String encryptedContent = note.getContent();

		ICommonSymetricKey decypheredTableEntry =
			getKteKey(note.getKeyCat(), note.getKeyType(), null);
		
		return CryptoManager.decryptNoteContent(decypheredTableEntry, CommonTools.getBlobFromBase64( encryptedContent));
	}
	
	/**
	 * Encrypts with the same key that getClearNoteContent uses and returns base64. Returns null if
	 * getting the key or encrypting fails.
	 */
	public String encryptNote( XmlNoteConfiguration note, Blob clearContent ) 
	{
		String s = null;
		try
		{
			ICommonSymetricKey decypheredTableEntry =
			      getKteKey(note.getKeyCat(), note.getKeyType(), null);
			s = CommonTools.getBase64FromBlob( CryptoManager.encryptNoteContent(decypheredTableEntry, clearContent) );
		} catch (GenericErrorException e)
		{
			e.printStackTrace();
		} catch (CryptoException e)
		{
			e.printStackTrace();
		}
		return  s;
	}
	
	public String getClearPassword( String accountId )
	{
		// An unknown account gives a default configuration, and failure to get the key or decrypt
		// gives "". The key comes from the account's own key table through getKteKey(account).
		XmlAccountConfiguration account =
			getAccountConfig( accountId);
		
		String encryptedPwd = account.getEncryptedPassword();
		String s;

        try
        {
            ICommonSymetricKey decypheredTableEntry = getKteKey(account);
            s = CryptoManager.decryptSSOPwd(decypheredTableEntry, CommonTools.getBlobFromBase64(encryptedPwd));
        } catch (GenericErrorException e)
        {
            e.printStackTrace();
            s = "";
        } catch (CryptoException e)
        {
            e.printStackTrace();
            s = "";
        }
        return  s;
	}
	
	/**
	 * Decrypts the supplied base64 ePwd, not the stored password, with the account's key. Returns
	 * "" on any key or crypto failure.
	 */
	public String decryptPassword(String appId, String accountId, String ePwd) {

		XmlAccountConfiguration account = getAccountConfig(accountId);
		String s;

		try {
			ICommonSymetricKey decypheredTableEntry = getKteKey(account);

			s = CryptoManager.decryptSSOPwd(decypheredTableEntry, CommonTools
					.getBlobFromBase64(ePwd));

		} catch (GenericErrorException e) {

			e.printStackTrace();
			s = "";
		} catch (CryptoException e) {

			e.printStackTrace();
			s = "";
		}
		return s;
	}
	
	public String encryptPassword( String appId, 
								   String accountId, 
								   String clearPwd,
								   boolean useRole)
	{
		String s = null;
		
		try
		{
			// The key comes from the role linking appId and accountId, and always from the user's
			// key table. Returns null when no such role exists or encryption fails.
			ICommonSymetricKey decypheredTableEntry =
					getKteKeyFromRole(appId, accountId);
			s = CommonTools.getBase64FromBlob( CryptoManager.encryptSSOPwd( decypheredTableEntry, clearPwd ) );
		}
		catch (GenericErrorException e)
		{
			e.printStackTrace();
		}
		catch (CryptoException e)
		{
			e.printStackTrace();
		}

		return s;
	}
	
	/**
	 * Adds one to the rank of every role whose id equals accountId in every application, whatever
	 * appId is. The lists are rebuilt with the same objects, and the change is not written to
	 * storage here.
	 */
	public void incrementAppRank( String appId, String accountId )
	{
		List<XmlApplicationConfiguration> appList = new ArrayList<>();
		
		Iterator<XmlApplicationConfiguration> it = userConfig.getAppList().iterator();
		while(it.hasNext())
		{
			XmlApplicationConfiguration appConfig = it.next();
			
			List<XmlRoleConfiguration> roleList = new ArrayList<>();
			
			Iterator<XmlRoleConfiguration> roleIt = appConfig.getRoles().iterator();
			while(roleIt.hasNext())
			{
				XmlRoleConfiguration role = roleIt.next();
				if(role.getId().equals(accountId))
				{
					role.setRoleRank(role.getRoleRank()+1);
				}
				roleList.add(role);
			}
			
			appConfig.setRoles(roleList);
			
			appList.add(appConfig);
		}
		
		userConfig.setAppList(appList);
	}

}
