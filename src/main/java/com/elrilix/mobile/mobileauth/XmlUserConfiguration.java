/*
 * Collects one user's names and the lists of applications, accounts, key table entries, notes and
 * pfcp configurations, with lookups by id and a merge step for application data. The lists start
 * empty, and the add methods append to whichever list was last set.
 * updateAppsFromUnchangedCachedData treats this object as the cached copy and fills gaps in a
 * freshly received list of applications from it.
 */
package com.elrilix.mobile.mobileauth;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

public class XmlUserConfiguration {
	
	private String prettyName;
	private String userNTName;
	private String userPrincipalName;
	
	private List<XmlApplicationConfiguration> appList;
	private List<XmlAccountConfiguration> accList;
	private List<XmlKeyTableEntryConfiguration> kteList;
	private List<XmlNoteConfiguration> noteList;
	private List<PFCPConfiguration> pfcpList;

	public XmlUserConfiguration() {
		appList = new ArrayList<XmlApplicationConfiguration>();
		accList = new ArrayList<XmlAccountConfiguration>();
		kteList = new ArrayList<XmlKeyTableEntryConfiguration>();
		noteList = new ArrayList<XmlNoteConfiguration>();
		pfcpList = new ArrayList<PFCPConfiguration>();
	}
	
	public String getPrettyName() {
		return prettyName;
	}
	
	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}
	
	public String getNTName() {
		return userNTName;
	}
	
	public void setNTName(String userNTName) {
		this.userNTName = userNTName;
	}
	
	public String getUserPrincipalName() {
		return userPrincipalName;
	}
	
	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}
	
	public List<XmlApplicationConfiguration> getAppList() {
		return appList;
	}
	
	public void setAppList(List<XmlApplicationConfiguration> appList) {
		this.appList = appList;
	}
	
	public List<XmlAccountConfiguration> getAccList() {
		return accList;
	}
	
	public void setAccList(List<XmlAccountConfiguration> accList) {
		this.accList = accList;
	}
	
	public List<XmlKeyTableEntryConfiguration> getKteList() {
		return kteList;
	}
	
	public void setKteList(List<XmlKeyTableEntryConfiguration> kteList) {
		this.kteList = kteList;
	}
	
	public List<XmlNoteConfiguration> getNoteList() {
		return noteList;
	}
	
	public void setNoteList(List<XmlNoteConfiguration> noteList) {
		this.noteList = noteList;
	}

	public List<PFCPConfiguration> getPfcpList() {
		return pfcpList;
	}

	public void setPfcpList(List<PFCPConfiguration> pfcpList) {
		this.pfcpList = pfcpList;
	}

	public void addToAppList(XmlApplicationConfiguration app) {
		appList.add(app);
	}
	
	public void addToAccList(XmlAccountConfiguration acc) {
		accList.add(acc);
	}
	
	public void addToKteList(XmlKeyTableEntryConfiguration kte) {
		kteList.add(kte);
	}
	
	public void addToNoteList(XmlNoteConfiguration note) {
		noteList.add(note);
	}

	public	void addToPfcpList(PFCPConfiguration pfcp) { pfcpList.add(pfcp);}

	/**
	 * Scans every application in order and returns true when any app id equals appId. A null or
	 * empty appId, or an empty list, gives false. The other three contains methods follow the same
	 * rule for their own lists.
	 */
	public boolean containsApplication(String appId) {
		boolean res = false;
		for(XmlApplicationConfiguration app : appList)
		{
			if(appId!=null && !appId.equals(""))
			{
				if(app.getAppId().equals(appId))
				{
					res = true;
				}
			}
		}
		return res;
	}
	
	public boolean containsAccount(String accId) {
		boolean res = false;
		for(XmlAccountConfiguration acc : accList)
		{
			if(accId!=null && !accId.equals(""))
			{
				if(acc.getAccountId().equals(accId))
				{
					res = true;
				}
			}
		}
		return res;
	}
	
	public boolean containsNote(String noteId) {
		boolean res = false;
		for(XmlNoteConfiguration note : noteList)
		{
			if(noteId!=null && !noteId.equals(""))
			{
				if(note.getId().equals(noteId))
				{
					res = true;
				}
			}
		}
		return res;
	}

	public boolean containsPfcp(String pfcpId) {
		boolean res = false;
		for(PFCPConfiguration pfcp : pfcpList)
		{
			if(pfcpId!=null && !pfcpId.equals(""))
			{
				if(pfcp.getId().equals(pfcpId))
				{
					res = true;
				}
			}
		}
		return res;
	}
	
	/**
	 * Wraps each application's last-modify fragment in an Applications element, one fragment per
	 * line, and skips empty fragments. Example: fragments "<A/>" and "" give
	 * "<Applications>\n<A/>\n</Applications>\n".
	 */
	public String getXmlApplicationsForLastModify()
	{
		String szXml = "<Applications>\n";
		for(XmlApplicationConfiguration app : appList) {
			String szAppXml = app.getXmlForLastModify();
			if (szAppXml.length() > 0) {
				szXml += szAppXml + "\n";
			}
		}
		szXml += "</Applications>\n";
		return szXml;
	}
	
	/**
	 * For each application in _appList, finds entries in this object's list with the same
	 * non-empty id and copies cached data into the incoming object, not into this one. A logo
	 * length of -1, or a web form last-modify of -1, is treated as missing and replaced from the
	 * cache. If the cached value is also -1, the case is only logged.
	 */
	public void updateAppsFromUnchangedCachedData(List<XmlApplicationConfiguration> _appList) {
		for(XmlApplicationConfiguration appConfig : _appList) {
			String appId = appConfig.getAppId();
			for(XmlApplicationConfiguration appCache : appList)
			{
				if(appId!=null && !appId.equals(""))
				{
					if(appCache.getAppId().equals(appId))
					{
							if (appConfig.getLogoLength() == -1) {
								String cachedLogo = appCache.getLogoData();
								int iLogoLength = appCache.getLogoLength();
								if (iLogoLength == -1)
									CommonTools.Log(Log.INFO, "Error in logo from cached app " + appId + "(length=" + appCache.getLogoLength() + ")(logolength=" + iLogoLength + ")");
								else {
									CommonTools.Log(Log.INFO, "Copying logo from cached app " + appId + "(length=" + cachedLogo.length() + ")");
									// The logo data and its length are copied together so they
									// stay consistent.
									appConfig.setLogoData(cachedLogo, appCache.getLogoLength());
								}
							}

							// Web forms are refreshed only when the incoming app already has a web
							// form object, so a null one stays null even if the cache has data.
							// The replacement is a new XmlWebFormConfiguration built from the
							// cached one.
							if(appConfig.getWebForms() != null) {
								if (appConfig.getWebForms().getLastModifyLong() == -1) {
									if (appCache.getWebForms() != null) {
										if (appCache.getWebForms().getLastModifyLong() == -1) {
											CommonTools.Log(Log.INFO, "Error in webform from cached app " + appId + "(lastmodify=-1)");
										}
										else {
											CommonTools.Log(Log.INFO, "Copying Web Form from cached app " + appId);
											appConfig.setWebForms(new XmlWebFormConfiguration(appCache.getWebForms()));
										}
									}
								}
							}
					}
				}
			}
			
		}
}
}
