/*
 * Abstract helper for an XmlPullParser. It holds the element names and attribute names of the
 * profile document. It declares skipping, text reading and key table parsing, which subclasses
 * implement.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is an parser for XML document used and provided by Mobile Auth
 *
 */
public abstract class IXmlParserTool {

	//Node  SOAPXML_NODE_LIST
	public final static String SOAPXML_NODE_USERSECURITYPROFILE = "UserSecurityProfile";
	public final static String SOAPXML_NODE_INFORMATION = "Information";
	public final static String SOAPXML_NODE_INFO_USER_ID = "UserId";
	public final static String SOAPXML_NODE_USER_NTNAME = "UserNTName";
	public final static String SOAPXML_NODE_USER_PRETTYNAME = "UserPrettyName";
	public final static String SOAPXML_NODE_USER_PRINCIPALNAME = "UserPrincipalName";
	public final static String SOAPXML_NODE_USER_DOMAIN = "UserDomain";
	public final static String SOAPXML_NODE_NOTES = "Notes";
	public final static String SOAPXML_NODE_KEYTABLE = "KeyTable";
	public final static String SOAPXML_NODE_APPLICATIONS = "Applications";
	public final static String SOAPXML_NODE_ACCOUNTS = "Accounts";
	public final static String SOAPXML_NODE_PFCPS = "PFCPS";
	public final static String SOAPXML_NODE_NPGPS = "NPGPS";
	public final static String SOAPXML_NODE_USER_MOBILENAME = "UserMobileName";
	/**
	 * Last of the element names; the attribute names that follow are matched on attributes, not
	 * tags.
	 */
	public final static String SOAPXML_NODE_RETURNCODE = "ReturnCode";

	//Node Attribute  SOAPXML_NODEATTR_LIST
	public final static String SOAPXML_NODEATTR_ALLOWED = "allowed";
	public final static String SOAPXML_NODEATTR_NAME = "name";
	public final static String SOAPXML_NODEATTR_LASTMODIFY = "last-modify";
	public final static String SOAPXML_NODEATTR_KEYTYPE = "key-type";
	public final static String SOAPXML_NODEATTR_KEYCAT = "key-cat";
	public final static String SOAPXML_NODEATTR_LENGTH = "length";
	public final static String SOAPXML_NODEATTR_RANG = "rang";
	public final static String SOAPXML_NODEATTR_ID = "id";
	public final static String SOAPXML_NODEATTR_ISDEFAULT = "is-default";
	/**
	 * These strings must match the document's spelling exactly, since pull-parser name comparisons
	 * are case-sensitive.
	 */
	public final static String SOAPXML_NODEATTR_TYPE = "type";

	
	/**
	 * Operates from the parser's current position; the two-argument overload takes an extra int
	 * count, decompte.
	 */
	public abstract void skip(XmlPullParser parser) throws XmlPullParserException, IOException;
	
	
	
	public  abstract void skip(XmlPullParser parser, int decompte) throws XmlPullParserException, IOException;
	
	/**
	 * The overload with a node name takes the expected element name alongside the parser.
	 */
	public abstract String readText(XmlPullParser parser) throws IOException, XmlPullParserException;

	public abstract String readText(XmlPullParser parser,String nodeName) throws IOException, XmlPullParserException;

	/**
	 * Returns void and takes the caller's list of XmlKeyTableEntryConfiguration, so parsed entries
	 * reach the caller only through that list.
	 */
	public abstract void readKeyTable (XmlPullParser parser, List<XmlKeyTableEntryConfiguration> entries) throws XmlPullParserException, IOException;

}
