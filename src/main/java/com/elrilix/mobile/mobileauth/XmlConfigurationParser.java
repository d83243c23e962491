/*
 * Turns SOAP XML replies, passed in as strings, into configuration objects for the mobile client,
 * using an Android pull parser that walks forward one event at a time. Every public parse method
 * builds a fresh parser, steps onto the root element and hands it to a reader that requires that
 * root to be SoapXmlRequestResult. Nested readers each consume exactly one element, from its start
 * tag to its matching end tag, and call skip for any child they do not recognise. Results go to
 * three places: the returned object, the userConfig field, and the shared MobileAuthContext. The
 * shared context receives the result text and, through its SettingsSaved object, the
 * security-profile settings as they are read.
 */
package com.elrilix.mobile.mobileauth;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the IXmlParserTool helpers (readText, skip, readKeyTable). The Xml*Configuration and
 * PFCPConfiguration constructors receive this object, so they read their own elements with the
 * same helpers and leave the parser on their end tag.
 */
public class XmlConfigurationParser extends IXmlParserTool {
	
    // We don't use namespaces
    public static final String NAME_SPACE = null;
    
	public static final int SOAPXMLREQUEST_AUTH_MOBILEAUTH = 0;
	public static final int SOAPXMLREQUEST_AUTH_USERCRED = 1;
	public static final int SOAPXMLREQUEST_GET_USER_SSO_ACCOUNT_DATA_DISPLAY = 2;
	public static final int SOAPXMLREQUEST_SET_USER_SSO_ACCOUNT_DATA = 3;
	public static final int SOAPXMLREQUEST_GET_USER_NOTE_LIST = 4;
	public static final int SOAPXMLREQUEST_SET_USER_NOTE_DATA = 5;
	public static final int SOAPXMLREQUEST_DELETE_USER_NOTE = 6;
	public static final int SOAPXMLREQUEST_SEND_AUDIT_EVENTS = 7;
	public static final int SOAPXMLREQUEST_GET_GLOBAL_CONFIG_DATA = 8;
	public static final int SOAPXMLREQUEST_ENROLL_AP = 9;
	public static final int SOAPXMLREQUEST_ENROLL_NEW_USER = 0;
	public static final int SOAPXMLREQUEST_GET_USER_SSO_DATA = 1;
	public static final int SOAPXMLREQUEST_SENT_DELEGATED_OTP_AUTH = 11;
    
    private Context ctx;
	/**
	 * Filled by parseSsoXml through readInformation, readApplications, readAccounts, readNotes,
	 * readKeyTable and readPFCPS. It is created once per parser instance and nothing here replaces
	 * it, so every parseSsoXml call on the same instance returns this same object.
	 */
	private XmlUserConfiguration userConfig = new XmlUserConfiguration();
	
	public XmlConfigurationParser(Context ctx){
		this.ctx = ctx;
	}
	
    /**
     * Writes the given text to a new .xml file in the root of external storage. The name is built
     * from the prefix and the current time. Only the writing stage is inside the try block; a
     * failure from createNewFile or delete reaches the caller as an IOException.
     */
    private void saveDataToFile(String data, String prefix)
    		throws IOException{
    	File sdCard = Environment.getExternalStorageDirectory();
    	File dir = new File (sdCard.getAbsolutePath());
    	dir.mkdirs();
    	// The timestamp has one-second resolution, so two calls with the same prefix in the same
    	// second map to the same file name.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    	File file = new File(dir, "QRentry_" + prefix + "_from_WS_" +
    			sdf.format(new Date()) + ".xml");
    	// If a file with that name already exists, it is deleted and created again empty, so the
    	// second write in the same second replaces the first.
    	if(!file.exists()){
    	       file.createNewFile();
    	}
    	else{
    		file.delete();
    		file.createNewFile();    		
    	}
        
        // Errors while writing are logged and swallowed here, so the caller sees normal completion
        // even if nothing was written. The success message is also logged at ERROR level.
        try {  
            FileOutputStream f = new FileOutputStream(file);  
            PrintWriter pw = new PrintWriter(f);
            pw.println(data);
            pw.flush();
            pw.close();
            f.close();  
            CommonTools.Log(Log.ERROR, "File created to: " + file.getAbsolutePath());  
        } catch (FileNotFoundException e) {  
            e.printStackTrace(); 
            CommonTools.Log(Log.ERROR, "File not found");  
        } catch (IOException e) {  
            e.printStackTrace();
            CommonTools.Log(Log.ERROR, "IOexception");  
        } 
    }
    
    /**
     * Parses a full user configuration reply. Applications, accounts, notes, the key table, user
     * names, PFCP entries and the security profile are collected through readConfigurationXML into
     * userConfig and into the shared settings.
     */
    public XmlUserConfiguration parseSsoXml(String xmlData)
    		throws XmlPullParserException, IOException {
    	CommonTools.Log(Log.INFO, "============================================");
    	// getBytes uses the platform default charset. Passing null as the encoding to setInput
    	// lets the parser detect the encoding from the bytes and the XML declaration.
    	InputStream in = new ByteArrayInputStream(xmlData.getBytes());    	
    	
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // nextTag moves past the prolog and any whitespace onto the root start tag, which each
        // read* method then requires. Any other content there throws XmlPullParserException.
        parser.nextTag();
        readConfigurationXML(parser);
        in.close();  
        // The returned object is the userConfig field, not a new copy. A second call on the same
        // instance adds into what the first call filled.
        return userConfig;
    }
    
    /**
     * Parses a reply holding a single account. The returned object comes from readAccountXML and
     * is not stored in any field.
     */
    public XmlAccountConfiguration parseAccountXml(String xmlData)
    		throws XmlPullParserException, IOException {
    	CommonTools.Log(Log.INFO, "============================================");
    	InputStream in = new ByteArrayInputStream(xmlData.getBytes());    	
    	
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        XmlAccountConfiguration res = readAccountXML(parser);
        in.close();  
        return res;
    }
    
    /**
     * Reads the children of the root and keeps only an Account element, plus the result text. It
     * starts from an empty XmlAccountConfiguration, so a reply without an Account still returns a
     * non-null object.
     */
    private XmlAccountConfiguration readAccountXML(XmlPullParser parser)
    	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "SoapXmlRequestResult");
        XmlAccountConfiguration res = new XmlAccountConfiguration();

        // The loop ends at the first END_TAG at this level, which is the root's end tag. Each
        // child start tag is fully consumed by its constructor, readResultCode or skip, which
        // leave the parser on that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name == null || name.equals("")) {
            	continue;
            } else if(name.equals("Account")) {
                // Each Account replaces the previous result. With two Account elements, only the
                // second one is returned.
                res = new XmlAccountConfiguration(parser, this);
            } else if(name.equals("ResultText")){
                readResultCode(parser);
            } else {
                skip(parser);
            }
        }  
        CommonTools.Log(Log.INFO, "============================================");
        CommonTools.Log(Log.INFO, "=             Parsing Complete rA           =");
        return res;
    }
    
    /**
     * Parses a reply holding a single note, in the same way parseAccountXml handles an account.
     */
    public XmlNoteConfiguration parseNoteXml(String xmlData)
    		throws XmlPullParserException, IOException {
    	CommonTools.Log(Log.INFO, "============================================");
    	InputStream in = new ByteArrayInputStream(xmlData.getBytes());    	
    	
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        XmlNoteConfiguration res = readNoteXML(parser);
        in.close();  
        return res;
    }
    
    /**
     * Works like readAccountXML, but for Note. It returns an empty XmlNoteConfiguration when the
     * reply has no Note, and the last Note when there are several.
     */
    private XmlNoteConfiguration readNoteXML(XmlPullParser parser)
    	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "SoapXmlRequestResult");
    	XmlNoteConfiguration res = new XmlNoteConfiguration();

        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name == null || name.equals("")) {
            	continue;
            } else if(name.equals("Note")) {
                res = new XmlNoteConfiguration(parser, this);
            } else if(name.equals("ResultText")){
                readResultCode(parser);
            } else {
                skip(parser);
            }
        }  
        CommonTools.Log(Log.INFO, "============================================");
        CommonTools.Log(Log.INFO, "=             Parsing Complete rN           =");
        return res;
    }
    
    /**
     * Copies the ResultText text into the shared MobileAuthContext, so the result code is stored
     * as a side effect of any parse that meets this element. An empty element stores "".
     */
    private void readResultCode(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "ResultText");
    	String blobData = readText(parser);
    	CommonTools.Log(Log.ERROR, "ResultText > " + blobData); 
    	MobileAuthContext.GetMobileAuthContext().setResultCode(blobData);
    	// readText leaves the parser on the end tag, which this check confirms. A ResultText with
    	// child elements fails here with XmlPullParserException.
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "ResultText");
    }
    
    /**
     * Parses an enrol reply. Everything inside the root is read by the XmlEnrollApData
     * constructor.
     */
    public XmlEnrollApData parseEnrollApDataXml(String xmlData)
    		throws XmlPullParserException, IOException {
    	CommonTools.Log(Log.INFO, "============================================");
    	InputStream in = new ByteArrayInputStream(xmlData.getBytes());    	
    	
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        XmlEnrollApData res = readEnrollApDataXML(parser);
        in.close();  
        return res;
    }
    
    /**
     * Only the root name is checked here. The XmlEnrollApData constructor is given the parser on
     * the root start tag and decides which children it reads.
     */
    private XmlEnrollApData readEnrollApDataXML(XmlPullParser parser)
    	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "SoapXmlRequestResult");
    	XmlEnrollApData globalConfig = new XmlEnrollApData(parser, this);
        CommonTools.Log(Log.INFO, "============================================");
        CommonTools.Log(Log.INFO, "=             Parsing Complete EA          =");
        return globalConfig;
    }
    
    /**
     * Parses the global configuration reply. Everything inside the root is read by the
     * XmlGlobalConfigData constructor.
     */
    public XmlGlobalConfigData parseGetGlobalConfigDataXml(String xmlData)
    		throws XmlPullParserException, IOException {
    	CommonTools.Log(Log.INFO, "============================================");
    	InputStream in = new ByteArrayInputStream(xmlData.getBytes());    	
    	
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        XmlGlobalConfigData res = readGetGlobalConfigDataXML(parser);
        in.close();  
        return res;
    }
    
    private XmlGlobalConfigData readGetGlobalConfigDataXML(XmlPullParser parser)
    	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "SoapXmlRequestResult");
    	// The constructor receives this object as its tool, so it can call readText, skip and
    	// readKeyTable on the same parser.
    	XmlGlobalConfigData globalConfig = new XmlGlobalConfigData(parser, this);
        CommonTools.Log(Log.INFO, "============================================");
        CommonTools.Log(Log.INFO, "=             Parsing Complete gGCD          =");
        return globalConfig;
    }
    
    /**
     * Parses a reply carrying notes and key-table entries. The result is a new
     * XmlUserConfiguration, separate from the userConfig field.
     */
    public XmlUserConfiguration parseNoteListXml(String xmlData)
    		throws XmlPullParserException, IOException {
    	CommonTools.Log(Log.INFO, "============================================");
    	InputStream in = new ByteArrayInputStream(xmlData.getBytes());    	
    	
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        XmlUserConfiguration res = readNoteListXML(parser);
        in.close();  
        return res;
    }
    
    /**
     * Collects every Note under a Notes element, and every KeyTableEntry under a KeyTable element,
     * into two local lists. They are attached to the result only after the root closes, so both
     * lists are set even when empty.
     */
    private XmlUserConfiguration readNoteListXML(XmlPullParser parser)
    	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "SoapXmlRequestResult");
    	// This local variable hides the field of the same name, so this reply never touches the
    	// object returned by parseSsoXml.
    	XmlUserConfiguration userConfig = new XmlUserConfiguration();
    	List<XmlNoteConfiguration> notes = new ArrayList<XmlNoteConfiguration>();
    	List<XmlKeyTableEntryConfiguration> ktes = new ArrayList<XmlKeyTableEntryConfiguration>();
        while (parser.next() != XmlPullParser.END_TAG) {

        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
        	
        	String name = parser.getName();
            if (name == null || name.equals("")) {
            	continue;
            } else if(name.equals("Notes")){
        		parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Notes");
        		CommonTools.Log(Log.INFO, "============================================");
        		// The inner loop stops at the Notes end tag. Note children are appended in
        		// document order, and any other child is skipped whole.
        		while (parser.next() != XmlPullParser.END_TAG) {
        			if (parser.getEventType() == XmlPullParser.START_TAG) {
        				name = parser.getName();
        				if (name.equals("Note")) {
        					notes.add(new XmlNoteConfiguration(parser, this));
        				} else {
        					skip(parser);
        				}
        			}
        		}
        		parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Notes");
        	} else if (name.equals("KeyTable")) {
            		// readKeyTable appends to ktes. Several KeyTable elements therefore add their
            		// entries to the same list instead of replacing it.
            		readKeyTable(parser,ktes);
            } else if(name.equals("ResultText")){
                readResultCode(parser);
            } else {
                skip(parser);
            }
        }  
        // Both setters are called after the loop. A reply with no Notes or no KeyTable still gets
        // empty lists.
        userConfig.setNoteList(notes);
        userConfig.setKteList(ktes);
        CommonTools.Log(Log.INFO, "============================================");
        CommonTools.Log(Log.INFO, "=             Parsing Complete rNL          =");
        return userConfig;
    }
    
    /**
     * Dispatches each child of the root to its reader, which writes into userConfig or into the
     * shared SettingsSaved. Elements with no branch, including an empty name, are either ignored
     * or skipped whole, so unknown elements do not stop parsing.
     */
    private void readConfigurationXML(XmlPullParser parser)
    	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "SoapXmlRequestResult");

        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name == null || name.equals("")) {
            	continue;
            } else if(name.equals("Information")) {
                readInformation(parser);
            } else if (name.equals("Applications")) {
            		readApplications(parser);
            } else if(name.equals("Accounts")) {
                readAccounts(parser);
            } else if(name.equals("Notes")) {
                readNotes(parser);
            } else if (name.equals("KeyTable")) {
            		// A fresh list is built for each KeyTable element and handed to userConfig
            		// once that element has been read.
            		List<XmlKeyTableEntryConfiguration> ktEntries = new ArrayList<XmlKeyTableEntryConfiguration>();
            		readKeyTable(parser, ktEntries);
            		userConfig.setKteList(ktEntries);
            } else if(name.equals("UserSecurityProfile")){
                // This branch changes settings that live outside the returned object, in the
                // MobileAuthContext singleton.
                readUserSecurityProfile(parser);
            } else if(name.equals("ResultText")) {
                readResultCode(parser);
            } else if(name.equals("PFCPS")) {
            		readPFCPS(parser);
            } else if(name.equals("NPGPS")) {
            		skip(parser); // we don't deal with NPGP
            } else {
                skip(parser);
            }
        }  
        CommonTools.Log(Log.INFO, "============================================");
        CommonTools.Log(Log.INFO, "=             Parsing Complete rC           =");
    }
    
    /**
     * Reads user identity fields. UserPrincipalName, UserNTName and UserPrettyName are stored in
     * userConfig; ReturnCode, UserId and UserDomain are only logged. A ResultText found here also
     * updates the shared result code.
     */
    private void readInformation(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Information");
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}

    		String name = parser.getName();
    		if (name == null || name.equals("")) {
    			continue;
    		} else if (name.equals("ReturnCode")) {
                readReturnCode(parser);
            } else if (name.equals("UserId")) {
                readUserId(parser);
            } else if (name.equals("UserDomain")) {
                readUserDomain(parser);
            } else if (name.equals("UserPrincipalName")) {
                readUserPrincipalName(parser);
            } else if (name.equals("UserNTName")) {
                readUserNTName(parser);
            } else if (name.equals("UserPrettyName")) {
                readUserPrettyName(parser);
            } else if(name.equals("ResultText")){
                readResultCode(parser);
            } else {
                skip(parser);
            }      	
    	}
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Information");
    }

    /**
     * Logs the return code only; nothing is stored or checked against it.
     */
    private void readReturnCode(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "ReturnCode");
    	String text = readText(parser);
    	CommonTools.Log(Log.INFO, "============================================");
    	CommonTools.Log(Log.INFO, "ReturnCode > " + text);
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "ReturnCode");
    }
    
    /**
     * The user id is only logged and is not kept in userConfig.
     */
    private void readUserId(XmlPullParser parser)
        	throws IOException, XmlPullParserException {
    		parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UserId");
    		String text = readText(parser);
    		CommonTools.Log(Log.INFO, "UserID > " + text);
    		parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UserId");
    }
    
    /**
     * The domain is only logged and is not kept in userConfig.
     */
    private void readUserDomain(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    		parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UserDomain");
    		String text = readText(parser);
    		CommonTools.Log(Log.INFO, "UserDomain > " + text);
    		parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UserDomain");
    }
    
    private void readUserPrincipalName(XmlPullParser parser)
        	throws IOException, XmlPullParserException {
    		parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UserPrincipalName");
    		String text = readText(parser);
    		this.userConfig.setUserPrincipalName(text);
    		CommonTools.Log(Log.INFO, "UserPrincipalName > " + text);
    		parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UserPrincipalName");
    }
    
    private void readUserPrettyName(XmlPullParser parser)
        	throws IOException, XmlPullParserException {
    		parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UserPrettyName");
    		String prettyName = readText(parser);
    		this.userConfig.setPrettyName(prettyName);
    		CommonTools.Log(Log.INFO, "UserPrettyName > " + prettyName);
    		parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UserPrettyName");
    }
    
    private void readUserNTName(XmlPullParser parser)
        	throws IOException, XmlPullParserException {
    		parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UserNTName");
    		String text = readText(parser);
    		this.userConfig.setNTName(text);
    		CommonTools.Log(Log.INFO, "UserNTName > " + text);
    		parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UserNTName");
    }

    /**
     * Adds one XmlApplicationConfiguration to userConfig for each Application child, in document
     * order, and skips other children.
     */
    private void readApplications(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Applications");
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}
    		// getName is not null on a START_TAG, so this check needs no null guard.
    		if (parser.getName().equals("Application")) {
    			userConfig.addToAppList(new XmlApplicationConfiguration(parser, this));
    		} else {
    			skip(parser);
    		}
    	}
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Applications");
    }
	
    /**
     * Adds one XmlAccountConfiguration to userConfig for each Account child, in document order.
     */
    private void readAccounts(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Accounts");
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}
    		if (parser.getName().equals("Account")) {
    			userConfig.addToAccList(new XmlAccountConfiguration(parser, this));
    		} else {
    			skip(parser);
    		}
    	}
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Accounts");
    }
	
    /**
     * Adds one XmlNoteConfiguration to userConfig for each Note child, in document order.
     */
    private void readNotes(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Notes");
    	CommonTools.Log(Log.INFO, "============================================");
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}
    		if (parser.getName().equals("Note")) {
    			userConfig.addToNoteList(new XmlNoteConfiguration(parser, this));
    		} else {
    			skip(parser);
    		}
    	}
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Notes");
    }
    
    /**
     * Applies the user security profile straight to the shared SettingsSaved while parsing. If
     * parsing throws partway through, the settings read before the failure stay changed.
     */
    private void readUserSecurityProfile(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UserSecurityProfile");
        CommonTools.Log(Log.INFO, "============================================");
        // Each reader below receives the same ss object and calls its setters directly.
        SettingsSaved ss = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("ApplicationProtection")) {
            		readAppProtection(parser, ss);
            } else if (name.equals("UpdateConfigAtStartup")) {
            		readUpdateConfigAtStartup(parser, ss);
            } else if (name.equals("UpdateConfigPeriod")) {
            		readUpdateConfigPeriod(parser, ss);
            } else if (name.equals("AuditUploadOnEachAction")) {
            		readAuditUploadOnEachAction(parser, ss);
            } else if (name.equals("WebServers")) {
            		readWebServers(parser, ss);
            } else if (name.equals("AuthMgr")) {
            		readAuthMgr(parser, ss);
            } else if (name.equals("ESSO")) {
            		readEsso(parser, ss);
            } else if (name.equals("Notes")) {
            		// This Notes element sits inside UserSecurityProfile and holds note limits,
            		// not note contents. It goes to readUSPNotes rather than readNotes.
            		readUSPNotes(parser, ss);
        	} else if (name.equals("PushNotif")) {
        			readPushNotif(parser, ss);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UserSecurityProfile");
    }
    
    /**
     * Adds one PFCPConfiguration to userConfig for each PFCP child, and skips other children.
     */
    private void readPFCPS(XmlPullParser parser)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "PFCPS");
    	CommonTools.Log(Log.ERROR, ">>                  >> In readPFCPS...");
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name == null || name.equals("")) {
            	continue;
            } else if(name.equals("PFCP")) {
                this.userConfig.addToPfcpList(new PFCPConfiguration(parser, this));
            } else {
                skip(parser);
            }
        }
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "PFCPS");
    }
    
    /**
     * Maps the text to protection levels 0 to 4. Empty text or "0" gives 0. Any other text, for
     * example "5" or " 1", matches no branch and leaves the current setting unchanged.
     */
    private void readAppProtection(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "ApplicationProtection");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "ApplicationProtection > " + blobData);
        if(blobData == null || blobData.equals("") || blobData.equals("0")){
        		ss.setApplicationProtection(0);
        } else if(blobData.equals("1")){
        		ss.setApplicationProtection(1);
        } else if(blobData.equals("2")){
        		ss.setApplicationProtection(2);
        } else if(blobData.equals("3")){
        		ss.setApplicationProtection(3);
        } else if(blobData.equals("4")){
        		ss.setApplicationProtection(4);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "ApplicationProtection");
    }
    
    /**
     * Only empty text or exactly "no" gives false. Any other text, including "No" or "false", sets
     * true.
     */
    private void readUpdateConfigAtStartup(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UpdateConfigAtStartup");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "UpdateConfigAtStartup > " + blobData);
        if(blobData == null || blobData.equals("") || blobData.equals("no")){
        		ss.setUpdateConfigAtStartup(false);
        }else{
        		ss.setUpdateConfigAtStartup(true);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UpdateConfigAtStartup");
    }
    
    /**
     * Empty text gives 0. Other text goes through Integer.valueOf, which throws
     * NumberFormatException for non-digits, surrounding spaces or values outside the int range.
     * For example, "15" stores 15 and "15 " throws.
     */
    private void readUpdateConfigPeriod(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "UpdateConfigPeriod");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "UpdateConfigPeriod > " + blobData);
        if(blobData == null || blobData.equals("")){
        		ss.setUpdateConfigPeriod(0);
        }else{
        		ss.setUpdateConfigPeriod(Integer.valueOf(blobData));
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "UpdateConfigPeriod");
    }
    
    /**
     * Follows the same rule as readUpdateConfigAtStartup: only empty text or "no" gives false.
     */
    private void readAuditUploadOnEachAction(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "AuditUploadOnEachAction");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "AuditUploadOnEachAction > " + blobData);
        if(blobData == null || blobData.equals("") || blobData.equals("no")){
        		ss.setAuditUploadOnEachAction(false);
        }else{
        		ss.setAuditUploadOnEachAction(true);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "AuditUploadOnEachAction");
    }
    
    /**
     * Rebuilds the server list from the Server children of this element. The settings receive a
     * fresh empty map before the first Server child is read.
     */
    private void readWebServers(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "WebServers");
    	ss.setServerAddressesList(new HashMap<Integer, String>());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Server")) {
            	   readServer(parser, ss);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "WebServers");
    }
    
    /**
     * Stores one server address under the rank taken from its rang attribute.
     */
    private void readServer(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Server");
        CommonTools.Log(Log.INFO, "============================================");
        // Attributes can only be read while the parser sits on the start tag. That is why this
        // line runs before readText moves the parser forward.
        String blobData = parser.getAttributeValue(null, "rang");
        int rank = -1;
        if(blobData == null || blobData.equals("")){
        		// Missing rank: keep -1
        } else {
        		// Integer.valueOf throws NumberFormatException for a non-numeric rang such as "a".
        		// For example, rang="2" with text "host" calls putServerInList(2, "host").
        		rank = Integer.valueOf(blobData);
        }
        String address = readText(parser);
        ss.putServerInList(rank, address);
        CommonTools.Log(Log.INFO, "rang + address > " + blobData +  " + " + address); 
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Server");
    }
	
    /**
     * Dispatches AuthProtection, AdminProtection and RemoteControlAllowed to their readers, which
     * write to ss, and skips other children.
     */
    private void readAuthMgr(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "AuthMgr");
        CommonTools.Log(Log.INFO, "============================================");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("AuthProtection")) {
            		readAuthProtection(parser, ss);
            } else if (name.equals("AdminProtection")) {
            		readAdminProtection(parser, ss);
            } else if (name.equals("RemoteControlAllowed")) {
            		readRemoteControlAllowed(parser, ss);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "AuthMgr");
    }
    
    /**
     * Uses the same 0 to 4 mapping as readAppProtection: empty text or "0" gives 0, and unmatched
     * text leaves the setting unchanged.
     */
    private void readAuthProtection(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "AuthProtection");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "AuthProtection > " + blobData);
        if(blobData == null || blobData.equals("") || blobData.equals("0")){
        		ss.setAuthProtection(0);
        } else if(blobData.equals("1")){
        		ss.setAuthProtection(1);
        } else if(blobData.equals("2")){
        		ss.setAuthProtection(2);
        } else if(blobData.equals("3")){
        		ss.setAuthProtection(3);
        } else if(blobData.equals("4")){
        		ss.setAuthProtection(4);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "AuthProtection");
    }
    
    /**
     * Uses the same 0 to 4 mapping for the admin protection level.
     */
    private void readAdminProtection(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "AdminProtection");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "AdminProtection > " + blobData);
        if(blobData == null || blobData.equals("") || blobData.equals("0")){
        		ss.setAdminProtection(0);
        } else if(blobData.equals("1")){
        		ss.setAdminProtection(1);
        } else if(blobData.equals("2")){
        		ss.setAdminProtection(2);
        } else if(blobData.equals("3")){
        		ss.setAdminProtection(3);
        } else if(blobData.equals("4")){
        		ss.setAdminProtection(4);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "AdminProtection");
    }
    
    private void readRemoteControlAllowed(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "RemoteControlAllowed");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "RemoteControlAllowed > " + blobData);
        // Only exactly "yes" or "no" changes the setting. Any other value, including an empty
        // element, leaves it as it was.
        if(blobData.equals("yes")){
        		ss.setRemoteControlAllowed(true);
        } else if(blobData.equals("no")){
        		ss.setRemoteControlAllowed(false);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "RemoteControlAllowed");
    }
	
    /**
     * Reads the allowed attribute first, then the ESSOProtection and OfflineDelay children. The
     * attribute has to be read before parser.next leaves the start tag.
     */
    private void readEsso(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "ESSO");
        CommonTools.Log(Log.INFO, "============================================");
        String blobData = parser.getAttributeValue(null, "allowed");
        CommonTools.Log(Log.INFO, "allowed > " + blobData); 
        // A missing attribute, empty text or "no" gives false. Any other value, such as "yes" or
        // "true", gives true.
        if(blobData == null || blobData.equals("") || blobData.equals("no")){
        		ss.setEssoAllowed(false);
        }else{
        		ss.setEssoAllowed(true);
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("ESSOProtection")) {
            		readEssoProtection(parser, ss);
            } else if (name.equals("OfflineDelay")) {
            		readOfflineDelay(parser, ss);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "ESSO");
    }
    
    /**
     * Uses the same 0 to 4 mapping for the ESSO protection level.
     */
    private void readEssoProtection(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "ESSOProtection");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "ESSOProtection > " + blobData);
        if(blobData == null || blobData.equals("") || blobData.equals("0")){
        		ss.setESSOProtection(0);
        } else if(blobData.equals("1")){
        		ss.setESSOProtection(1);
        } else if(blobData.equals("2")){
        		ss.setESSOProtection(2);
        } else if(blobData.equals("3")){
        		ss.setESSOProtection(3);
        } else if(blobData.equals("4")){
        		ss.setESSOProtection(4);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "ESSOProtection");
    }
    
    /**
     * Empty text gives 0. Non-numeric or out-of-range text makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void readOfflineDelay(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "OfflineDelay");
        String blobData = readText(parser);
        CommonTools.Log(Log.INFO, "OfflineDelay > " + blobData);
        if(blobData == null || blobData.equals("")){
        		ss.setOfflineDelay(0);
        }else{
        		ss.setOfflineDelay(Integer.valueOf(blobData));
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "OfflineDelay");
    }
    
    /**
     * Reads the note policy: the allowed attribute, then Synchronized, TitleMaxCharSize,
     * MaxCharSize and MaxNumber. Each child updates ss as soon as it is read.
     */
    private void readUSPNotes(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Notes");
        CommonTools.Log(Log.INFO, "============================================");
        // This attribute is read while the parser is still on the start tag, before the loop moves
        // past it.
        String blobData = parser.getAttributeValue(null, "allowed");
        CommonTools.Log(Log.INFO, "Notes allowed > " + blobData); 
        if(blobData == null || blobData.equals("") || blobData.equals("no")){
        		ss.setNotesAllowed(false);
        }else{
        		ss.setNotesAllowed(true);
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Synchronized")) {
            		readSynchronized(parser, ss);
            } else if (name.equals("TitleMaxCharSize")) {
            		readTitleSize(parser, ss);
            } else if (name.equals("MaxCharSize")) {
            		readContentSize(parser, ss);
            } else if (name.equals("MaxNumber")) {
            		readNotesNumber(parser, ss);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Notes");
    }

    /**
     * Collects the three push values first and passes them to setPushData together, once the
     * element has been read.
     */
    private void readPushNotif(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "PushNotif");
        CommonTools.Log(Log.INFO, "============================================");
        // Children that are missing leave "" in their variable, and that "" is what setPushData
        // receives.
        String szPushSenderId = "";
        String szPushApiId = "";
        String szPushApiKey = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("SenderId")) {
            		szPushSenderId = readNode(parser, "SenderId");
            	}
                else if (name.equals("ApiId")) {
            		szPushApiId = readNode(parser, "ApiId");
            	}
            	else if (name.equals("ApiKey")) {
            		szPushApiKey = readNode(parser, "ApiKey");
            	}
            	else if (name.equals("XmppEnabled")) {
            		// XmppEnabled is read so the parser moves past it; its value is dropped.
            		readNode(parser, "XmppEnabled");
            	}
            else {
                skip(parser);
            }
        }

        ss.setPushData(szPushSenderId, szPushApiId, szPushApiKey);
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "PushNotif");
    }

    /**
     * Only empty text or "no" gives false. Any other text turns note synchronisation on.
     */
    private void readSynchronized(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "Synchronized");
        String blobData = readText(parser);
        if(blobData == null || blobData.equals("") || blobData.equals("no")){
        		ss.setNotesSynchronized(false);
        }else{
        		ss.setNotesSynchronized(true);
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "Synchronized");
    }
    
    private void readTitleSize(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "TitleMaxCharSize");
        String blobData = readText(parser);
        // Unlike UpdateConfigPeriod, an empty value here does not reset anything to 0. For
        // example, <TitleMaxCharSize/> leaves the limit as it was, while "64" sets it to 64.
        if(blobData == null || blobData.equals("")){
        		// Missing value: keep the current setting
        }else{
        		ss.setNotesTitleMax(Integer.valueOf(blobData));
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "TitleMaxCharSize");
    }
    
    private void readContentSize(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "MaxCharSize");
        // Follows the same rule as readTitleSize: empty keeps the current value, and non-numeric
        // text throws NumberFormatException.
        String blobData = readText(parser);
        if(blobData == null || blobData.equals("")){
        		// Missing value: keep the current setting
        }else{
        		ss.setNotesContentMax(Integer.valueOf(blobData));
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "MaxCharSize");
    }
    
    private void readNotesNumber(XmlPullParser parser, SettingsSaved ss)
        	throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "MaxNumber");
        // Follows the same rule as readTitleSize, for the maximum number of notes.
        String blobData = readText(parser);
        if(blobData == null || blobData.equals("")){
        		// Missing value: keep the current setting
        }else{
        		ss.setNotesMax(Integer.valueOf(blobData));
        }
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, "MaxNumber");
    }
    
    // Parsing helpers shared through IXmlParserTool
    @Override
    public String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Called with the parser on a start tag. On return, for text content, the parser sits on
        // the element's end tag, which the callers' require calls depend on.
        String result = "";
        // For <A>abc</A>, next returns TEXT, "abc" is kept, and nextTag lands on </A>. For an
        // empty element (<A/> or <A></A>), next returns END_TAG and "" is returned with the parser
        // already on that end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag throws XmlPullParserException if anything other than whitespace follows the
            // text, for example text mixed with child elements.
            parser.nextTag();
        }
        else if (parser.getName().equals("Other")) {
        		skip(parser, 1);
        }
        return result;
    }

    /**
     * Reads a text-only element of the given name, checking that the parser is on its start tag
     * before and on its end tag after.
     */
    @Override
    public String readText(XmlPullParser parser, String name) 
    		throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAME_SPACE, name);
        return text;
    }
    
    // Skip the child element if its name is not known (prevents us from crashing)
    @Override
    public void skip(XmlPullParser parser)
    		throws XmlPullParserException, IOException {
        // Called on the child's start tag; any other event type throws IllegalStateException.
        // Depth counts the open tags. For <a><b/></a>, the count goes a=1, b start=2, b end=1, a
        // end=0, and stops with the parser on </a>, which is what the callers' loops expect.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }
    
    /**
     * Like skip(parser), but with no start-tag check and a caller-given count of open tags. Depth
     * 1 means "inside one open element": the loop ends on that element's end tag. Depth 0 returns
     * without moving the parser.
     */
    @Override
    public void skip(XmlPullParser parser, int depth)
    		throws XmlPullParserException, IOException {   
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }
    
    /**
     * Appends one XmlKeyTableEntryConfiguration per KeyTableEntry child to the caller's list, and
     * does not clear it first. The caller owns the list, and entries from several calls pile up if
     * the same list is passed again.
     */
    @Override
    public void readKeyTable(XmlPullParser parser, List<XmlKeyTableEntryConfiguration> ktEntries)
    		throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, NAME_SPACE, "KeyTable");
    	CommonTools.Log(Log.INFO, "============================================");
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}
    		if (parser.getName().equals("KeyTableEntry")) {
    			ktEntries.add(new XmlKeyTableEntryConfiguration(parser, this));
    		} else {
    			skip(parser);
    		}
    	}
    	parser.require(XmlPullParser.END_TAG, NAME_SPACE, "KeyTable");
    }

	/**
	 * Checks that the parser is on a start tag named szNodeName, reads its text with readText,
	 * then checks that the parser ended on that element's end tag. This keeps readPushNotif's loop
	 * aligned on the next sibling.
	 */
	private String readNode(XmlPullParser parser, String szNodeName)
			throws XmlPullParserException, IOException {
		String szText;

		parser.require(XmlPullParser.START_TAG, NAME_SPACE, szNodeName);
		szText = readText(parser);

		parser.require(XmlPullParser.END_TAG, NAME_SPACE, szNodeName);

		return szText;
	}
}
