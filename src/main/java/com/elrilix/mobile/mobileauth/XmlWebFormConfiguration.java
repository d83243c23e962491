/*
 * Holds one web form's settings and moves them between three representations: an XML form node
 * read with a pull parser, a versioned binary Blob, and getters and setters. The XML constructor
 * calls InitFromXml, which sends each child element to a reader that fills one field and builds
 * one XmlWindowConfiguration per Window element. The Blob constructor reads the layout named by
 * the leading version word and turns the old single-window layouts into a window list.
 * convertIntoBlob writes the newest layout into a buffer sized by getBlobLength, so those two
 * methods must list the same fields in the same order, and getWindow looks windows up by type.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Log;

/*
Web form configuration, built from a serialized Blob or from an XML form node with these children:

  <launcher>package name</launcher>
  <QRKeyBoardComponentName>component name</QRKeyBoardComponentName>
  <QRKeyBoardValidationMethod>PressEnter|OKButton|Nothing</QRKeyBoardValidationMethod>
  <name>form name</name>
  <Window>
     ...
  </Window>
  <Window>
     ...
  </Window>
  <AutoFillURL RegExp="true|false">www.domain.example</AutoFillURL>
  <AutoFilliOSPackageName>bundle id</AutoFilliOSPackageName>
  <AutoFillAndroidPackageName>package name</AutoFillAndroidPackageName>

Any other child node is skipped.
A window type is one of "Login", "Basic Auth", "BadPassword", "NewPassword", "BadNewPassword".
 */
public class XmlWebFormConfiguration {

    private static final String SOAPXML_NODE_NAME = "Name";
    private static final String SOAPXML_NODE_TYPE = "Type";
    private static final String SOAPXML_NODE_URL = "URL";
    private static final String SOAPXML_NODE_WINDOW = "Window";
    private static final String SOAPXML_NODE_LAUNCHER = "launcher";
    private static final String SOAPXML_NODE_QR_KEYBOARD_COMPONENT_NAME = "QRKeyBoardComponentName";
    private static final String SOAPXML_NODE_QR_KEYBOARD_VALIDATION_METHOD = "QRKeyBoardValidationMethod";

    public static final String SOAPXML_NODE_WINDOW_TYPE_WEBFORM = "Login";
    public static final String SOAPXML_NODE_WINDOW_TYPE_BASICAUTH = "Basic Auth";
    public static final String SOAPXML_NODE_WINDOW_TYPE_BAD_PASSWORD = "BadPassword";
    public static final String SOAPXML_NODE_WINDOW_TYPE_NEW_PASSWORD = "NewPassword";
    public static final String SOAPXML_NODE_WINDOW_TYPE_BAD_NEW_PASSWORD = "BadNewPassword";


    /**
     * Known window types; getWindow returns null for any type not in this array, even when a
     * window with that type is in the list.
     */
    private final String mTypeList[] = {
            XmlWebFormConfiguration.SOAPXML_NODE_WINDOW_TYPE_WEBFORM,
            XmlWebFormConfiguration.SOAPXML_NODE_WINDOW_TYPE_BASICAUTH,
            XmlWebFormConfiguration.SOAPXML_NODE_WINDOW_TYPE_BAD_PASSWORD,
            XmlWebFormConfiguration.SOAPXML_NODE_WINDOW_TYPE_NEW_PASSWORD,
            XmlWebFormConfiguration.SOAPXML_NODE_WINDOW_TYPE_BAD_NEW_PASSWORD
    };

    public static final String VALIDATION_METHOD_PRESS_ENTER = "PressEnter";
    public static final String VALIDATION_METHOD_OK_BTN = "OKButton";
    public static final String VALIDATION_METHOD_DO_NOTHING = "Nothing";

    /**
     * Accepted keyboard validation values; readWebFormKeyBoardValidationMethod stores a value only
     * when the trimmed XML text equals one of these exactly, case included.
     */
    private final String mKBValidationMethodList[] = {
            VALIDATION_METHOD_PRESS_ENTER,
            VALIDATION_METHOD_OK_BTN,
            VALIDATION_METHOD_DO_NOTHING
    };

    private String mAppName = "";
    private String mAppLauncher = "";
    private String mKbComponentName = "";
    private String mKbValidationMethod = "";
    /**
     * Kept as text; getLastModifyLong parses it on demand and gives 0 when it is empty or not a
     * number.
     */
    private String mLastModify = "";
    /**
     * Filled by InitFromXml, one entry per Window element, or by InitFromBlob; lookups by type go
     * through getWindow.
     */
    private List<XmlWindowConfiguration> mWindowList = new ArrayList<>();
    private String mAutofillWebDomain = "";
    /**
     * Not a boolean flag: it holds either "" or, when the XML RegExp attribute is "true", the same
     * domain text as mAutofillWebDomain, to be used as a pattern.
     */
    private String mIsWebDomainRegexp = "";
    private String mAutofillIosBundleId = "";
    private String mAutofillAndroidPkgName = "";


    /**
     * Stays -1 until InitFromBlob reads a version; convertIntoBlob raises anything below 6 to 6
     * before writing.
     */
    private int mVersion = -1;

    /**
     * Leaves every string empty, the window list empty and mVersion at -1.
     */
    public XmlWebFormConfiguration() {
    }

    /**
     * Passes on any BlobException raised while reading; a null blob leaves all defaults in place.
     */
    public XmlWebFormConfiguration(Blob blob) throws BlobException {
        InitFromBlob(blob);
    }

    /**
     * Copies each string field, but the window list is the same list object, so adding or removing
     * windows through either instance shows in both. mVersion is not copied and stays -1, and a
     * null argument leaves all defaults.
     */
    public XmlWebFormConfiguration(XmlWebFormConfiguration _webFormConf) {
        if (_webFormConf != null) {
            mAppName = _webFormConf.mAppName;
            mAppLauncher = _webFormConf.mAppLauncher;
            mKbComponentName = _webFormConf.mKbComponentName;
            mKbValidationMethod = _webFormConf.mKbValidationMethod;
            mLastModify = _webFormConf.mLastModify;
            mWindowList = _webFormConf.mWindowList;
            mAutofillWebDomain = _webFormConf.mAutofillWebDomain;
            mIsWebDomainRegexp = _webFormConf.mIsWebDomainRegexp;
            mAutofillIosBundleId = _webFormConf.mAutofillIosBundleId;
            mAutofillAndroidPkgName = _webFormConf.mAutofillAndroidPkgName;
        }
    }

    /**
     * A null timestamp is stored as "", so getLastModifyLong and the blob writer never see null
     * here.
     */
    public XmlWebFormConfiguration(String _lastModify) {
        if (_lastModify == null) {
            mLastModify = "";
        }
        else {
            mLastModify = _lastModify;
        }
    }

    /**
     * The parser must sit on the form element's start tag, because InitFromXml reads children
     * until it meets that element's end tag.
     */
    public XmlWebFormConfiguration(XmlPullParser _parser, IXmlParserTool _xmlParserTool, String _lastModify) throws XmlPullParserException, IOException {
        if (_lastModify == null) {
            mLastModify = "";
        }
        else {
            mLastModify = _lastModify;
        }
        InitFromXml(_parser, _xmlParserTool);
    }

    /**
     * Reads fields in the exact order of the layout named by the leading version word. Versions 5
     * and below carry no autofill strings, so those fields stay "".
     */
    private void InitFromBlob(Blob blob) throws BlobException {
        if (blob != null) {
            try {
                mVersion = blob.readWORD();

                // OLD VERSION
                if (mVersion < 5) {
                    // Before version 5 the layout held exactly one window inline rather than a
                    // window list: its name, type, URL and controls follow the app name and
                    // launcher.
                    mAppName = blob.readString();
                    mAppLauncher = blob.readString16();

                    String _Name = blob.readString();
                    String _Type = blob.readString();
                    String _Url = blob.readString16();
                    // Example: a version 4 blob with 2 controls yields one window holding 2
                    // controls, plus lastModify and both keyboard fields; a version 2 blob holds
                    // neither, so those stay "".
                    int numControls = (int) blob.readByte();
                    List<XmlControlConfiguration> _ControlList = new ArrayList<>();
                    for (int i = 0 ; i < numControls ; ++i) {
                        _ControlList.add(new XmlControlConfiguration(blob.readBlob()));
                    }

                    if (mVersion >= 3)
                        mLastModify = blob.readString();

                    if (mVersion >= 4) {
                        mKbComponentName = blob.readString();
                        mKbValidationMethod = blob.readString();
                    }

                    // The inline window becomes the only entry of the list, with empty strings for
                    // the two window fields the old layout lacks.
                    mWindowList.add(new XmlWindowConfiguration(_Name, _Type, "", _Url,"", _ControlList));
                    // After the upgrade the object holds version 5 data, so the old number is not
                    // kept.
                    mVersion = 5;
                }

                else if (mVersion == 5) {
                    mAppName = blob.readString();
                    mAppLauncher = blob.readString16();
                    mLastModify = blob.readString();
                    mKbComponentName = blob.readString();
                    mKbValidationMethod = blob.readString();

                    // The window count is a single byte, and each window is stored as its own
                    // nested blob.
                    int numWindows = (int) blob.readByte();
                    for (int i = 0 ; i < numWindows ; ++i) {
                        mWindowList.add(new XmlWindowConfiguration(blob.readBlob()));
                    }
                }

                else {
                    // Any version above 5 is read with the version 6 layout, which adds the four
                    // autofill strings after the windows.
                    mAppName = blob.readString();
                    mAppLauncher = blob.readString16();
                    mLastModify = blob.readString();
                    mKbComponentName = blob.readString();
                    mKbValidationMethod = blob.readString();
                    int numWindows = (int) blob.readByte();
                    for (int i = 0 ; i < numWindows ; ++i) {
                        mWindowList.add(new XmlWindowConfiguration(blob.readBlob()));
                    }
                    mAutofillWebDomain = blob.readString();
                    mIsWebDomainRegexp = blob.readString();
                    mAutofillIosBundleId = blob.readString();
                    mAutofillAndroidPkgName = blob.readString();
                }

            } catch (BlobException e) {
                // Logged and rethrown, so the constructor fails and the caller gets no partly
                // filled object.
                e.printStackTrace();
                CommonTools.Log(Log.ERROR, "Read Blob exception");
                throw e;
            }
        }
    }

    /**
     * Must count the same fields, in the same order, that convertIntoBlob writes, because this
     * total sizes the blob it allocates; a field added to one method and not the other makes the
     * size disagree with the data written.
     */
    public int getBlobLength() {
        int blobLen = 2; // mVersion (WORD)

        blobLen += Blob.getBlobLengthForString(mAppName);
        blobLen += Blob.getBlobLengthForString16(mAppLauncher);
        blobLen += Blob.getBlobLengthForString(mLastModify);
        blobLen += Blob.getBlobLengthForString(mKbComponentName);
        blobLen += Blob.getBlobLengthForString(mKbValidationMethod);

        blobLen += 1; // numWindows (byte)
        for (XmlWindowConfiguration window : mWindowList) {
            // Each window's length comes from its own getBlobLength, wrapped by
            // getBlobLengthForBlob to match how writeBlob stores a nested blob.
            blobLen += Blob.getBlobLengthForBlob(window.getBlobLength());
        }

        blobLen += Blob.getBlobLengthForString(mAutofillWebDomain);

        blobLen += Blob.getBlobLengthForString(mIsWebDomainRegexp);
        blobLen += Blob.getBlobLengthForString(mAutofillIosBundleId);
        blobLen += Blob.getBlobLengthForString(mAutofillAndroidPkgName);


        return blobLen;
    }

    public Blob convertIntoBlob() throws BlobException {
        try {
            Blob blob = new Blob(getBlobLength());

            // A version of -1 means the object was not read from a blob, for example when it was
            // built from XML or with the default constructor. Such objects, and objects read from
            // a blob of version 5 or older, are written as version 6 because the autofill strings
            // are always written. A higher version that was read from a blob is kept.
            if (mVersion < 6) {
                // Write the latest version
                mVersion = 6; // current version
            }

            blob.writeWORD(mVersion);
            blob.writeString(mAppName);
            blob.writeString16(mAppLauncher);
            blob.writeString(mLastModify);
            blob.writeString(mKbComponentName);
            blob.writeString(mKbValidationMethod);

            // One byte holds the count that InitFromBlob reads back with readByte.
            blob.writeByte(mWindowList.size());

            for (XmlWindowConfiguration window : mWindowList) {
                blob.writeBlob(window.convertIntoBlob());
            }

            // The autofill strings come last, matching the read branch for versions above 5.
            blob.writeString(mAutofillWebDomain);
            blob.writeString(mIsWebDomainRegexp);
            blob.writeString(mAutofillIosBundleId);
            blob.writeString(mAutofillAndroidPkgName);
            return blob;

        } catch (BlobException e) {
            // Logged and rethrown to the caller, so no blob is returned.
            e.printStackTrace();
            CommonTools.Log(Log.ERROR, "Write Read Blob exception");
            throw e;
        }
    }

    /**
     * Parses the children of one form element, filling fields as each known element appears.
     */
    private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {

        // Each reader consumes its element through its own end tag, so the first END_TAG seen here
        // is the form's closing tag, which ends the loop; text and other events between children
        // are passed over by the continue.
        while (_parser.next() != XmlPullParser.END_TAG) {
            if (_parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // A repeated element overwrites the earlier value, except Window, where each
            // occurrence adds another entry.
            String name = _parser.getName();
            if (name.equals("name")) {
                readWebFormName(_parser, _xmlParserTool);
            } else if (name.equals(SOAPXML_NODE_LAUNCHER)) {
                readWebFormLauncher(_parser, _xmlParserTool);
            } else if (name.equals(SOAPXML_NODE_QR_KEYBOARD_COMPONENT_NAME)) {
                readWebFormKeyBoardComponentName(_parser, _xmlParserTool);
            }  else if (name.equals(SOAPXML_NODE_QR_KEYBOARD_VALIDATION_METHOD)) {
                readWebFormKeyBoardValidationMethod(_parser, _xmlParserTool);
            } else if (name.equals(SOAPXML_NODE_WINDOW)) {
                mWindowList.add(new XmlWindowConfiguration(_parser, _xmlParserTool));
            } else if (name.equals("AutoFillURL")) {
                readAutofillWebDomain(_parser, _xmlParserTool);
            } else if (name.equals("AutoFilliOSPackageName")) {
                readAutofillIosPkgName(_parser, _xmlParserTool);
            } else if (name.equals("AutoFillAndroidPackageName")) {
                readAutofillAndroidPkgName(_parser, _xmlParserTool);
            } else {
                // Children with any other name are handed to the tool's skip so the loop can go on
                // to the next sibling.
                _xmlParserTool.skip(_parser);
            }
        }

    }

    private void readWebFormName(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
        // require throws XmlPullParserException unless the parser is on this element; the end-tag
        // check after readText confirms readText stopped on this element's close.
        _parser.require(XmlPullParser.START_TAG, null, "name");
        mAppName = _xmlParserTool.readText(_parser);
        _parser.require(XmlPullParser.END_TAG, null, "name");
    }

    private void readWebFormLauncher(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_LAUNCHER);
        mAppLauncher = _xmlParserTool.readText(_parser);
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_LAUNCHER);
    }

    private void readWebFormKeyBoardComponentName(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_QR_KEYBOARD_COMPONENT_NAME);
        mKbComponentName = _xmlParserTool.readText(_parser);
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_QR_KEYBOARD_COMPONENT_NAME);
    }

    private void readWebFormKeyBoardValidationMethod(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_QR_KEYBOARD_VALIDATION_METHOD);
        // Example: "  OKButton " trims to "OKButton" and is stored; "okbutton" matches nothing, so
        // mKbValidationMethod keeps its earlier value, "" by default.
        String validationMethod = _xmlParserTool.readText(_parser).trim();
        boolean found = false;
        for (int j=0; j<mKBValidationMethodList.length; j++) {
            // found keeps the first match; the entries are distinct, so at most one can match
            // anyway.
            if (validationMethod.equals(mKBValidationMethodList[j]) && !found) {
                found = true;
                mKbValidationMethod = mKBValidationMethodList[j];
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_QR_KEYBOARD_VALIDATION_METHOD);
    }

    public static final String SOAPXML_NODE_AUTOFILL_WEB_DOMAIN = "AutoFillURL";
    public static final String SOAPXML_NODE_AUTOFILL_WEB_DOMAIN_REGEXP = "RegExp";
    private void readAutofillWebDomain(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_AUTOFILL_WEB_DOMAIN);
        // Read before readText, while the parser still sits on the start tag that carries the
        // attribute.
        String isRegExp = _parser.getAttributeValue(null, SOAPXML_NODE_AUTOFILL_WEB_DOMAIN_REGEXP);
        mAutofillWebDomain = _xmlParserTool.readText(_parser);
        // Without a RegExp attribute, or with any value other than true or false in any case,
        // mIsWebDomainRegexp keeps its earlier value.
        if (isRegExp != null && isRegExp.equalsIgnoreCase("false")) {
            mIsWebDomainRegexp = "";
        } else if (isRegExp != null && isRegExp.equalsIgnoreCase("true")) {
            mIsWebDomainRegexp = mAutofillWebDomain;
        }
        mAutofillWebDomain = mAutofillWebDomain.replace("http://", "").replace("https://", "");
        mIsWebDomainRegexp = mIsWebDomainRegexp.replace("http://", "").replace("https://", "");
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_AUTOFILL_WEB_DOMAIN);
    }

    public static final String SOAPXML_NODE_AUTOFILL_IOS_BUNDLE_ID = "AutoFilliOSPackageName";
    private void readAutofillIosPkgName(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_AUTOFILL_IOS_BUNDLE_ID);
        mAutofillIosBundleId = _xmlParserTool.readText(_parser);
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_AUTOFILL_IOS_BUNDLE_ID);
    }

    public static final String SOAPXML_NODE_AUTOFILL_ANDROID_PKG_NAME = "AutoFillAndroidPackageName";
    private void readAutofillAndroidPkgName(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_AUTOFILL_ANDROID_PKG_NAME);
        mAutofillAndroidPkgName = _xmlParserTool.readText(_parser);
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_AUTOFILL_ANDROID_PKG_NAME);
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getAppLauncher() {
        return mAppLauncher;
    }

    public void setAppLauncher(String appLauncher) {
        this.mAppLauncher = appLauncher;
    }

    public String getKbComponentName() {
        return mKbComponentName;
    }

    public void setKbComponentName(String _KbComponentName) {
        this.mKbComponentName = _KbComponentName;
    }

    public String getKbValidationMethod() {
        return mKbValidationMethod;
    }

    public void setKbValidationMethod(String _KbValidationMethod) {
        this.mKbValidationMethod = _KbValidationMethod;
    }

    public String getLastModify() { return mLastModify; }

    /**
     * Returns the live list, so changes made by callers alter what getWindow finds and what
     * convertIntoBlob writes.
     */
    public List<XmlWindowConfiguration> getWindowList() {
        return mWindowList;
    }

    public void setWindowList(List<XmlWindowConfiguration> mWindowList) {
        this.mWindowList = mWindowList;
    }

    /**
     * Parsed with Integer.parseInt, so any non-digit text or a number outside the int range logs a
     * warning and returns 0; null or empty also gives 0. Example: "1500" gives 1500.
     */
    public long getLastModifyLong() {
        long lLastModify = 0;
        if (mLastModify != null && mLastModify.length() > 0) {
            try {
                lLastModify = Integer.parseInt(mLastModify);
            } catch (NumberFormatException nfe) {
                CommonTools.Log(Log.WARN, "Could not parse web form last modif attr: " + nfe);
            }
        }
        return lLastModify;
    }


    /**
     * Returns the first window in list order whose type equals windowType exactly; a type outside
     * mTypeList, null included, returns null without scanning the list.
     */
    public XmlWindowConfiguration getWindow(String windowType) {
        boolean foundType = false;
        for (int i=0; i<mTypeList.length; i++) {
            if (mTypeList[i].equals(windowType)) {
                foundType = true;
            }
        }
        if (foundType) {
            for (XmlWindowConfiguration configuration : mWindowList) {
                if (configuration.getType().equals(windowType)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /**
     * Returns "" when the domain is not a regular expression, otherwise the pattern text with its
     * scheme removed.
     */
    public String getWebDomainRegexp() {
        return mIsWebDomainRegexp;
    }

    public void setWebDomainRegexp(String mIsWebDomainRegexp) {
        this.mIsWebDomainRegexp = mIsWebDomainRegexp;
    }

    public String getAutofillWebDomain() {
        return mAutofillWebDomain;
    }

    public void setAutofillWebDomain(String mAutofillWebDomain) {
        this.mAutofillWebDomain = mAutofillWebDomain;
    }

    public String getAutofillIosBundleId() {
        return mAutofillIosBundleId;
    }

    public void setAutofillIosBundleId(String mAutofillIosBundleId) {
        this.mAutofillIosBundleId = mAutofillIosBundleId;
    }

    public String getAutofillAndroidPkgName() {
        return mAutofillAndroidPkgName;
    }

    public void setAutofillAndroidPkgName(String mAutofillAndroidPkgName) {
        this.mAutofillAndroidPkgName = mAutofillAndroidPkgName;
    }
}
