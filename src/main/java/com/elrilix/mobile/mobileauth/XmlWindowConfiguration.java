/*
 * Holds the configuration of one window: its name, type, server value, URL, AdvText and an ordered
 * list of XmlControlConfiguration entries. It can be built from an XML pull parser positioned on
 * the window element, read from a Blob, copied from another instance or given field by field. Blob
 * output goes through two methods: getBlobLength sizes the Blob exactly, and convertIntoBlob then
 * writes the fields in the same order InitFromBlob reads them. getControl and getParam search the
 * control list in order and return the first match.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Log;

public class XmlWindowConfiguration {

	public static final String SOAPXML_NODE_NAME = "Name";
	public static final String SOAPXML_NODE_TYPE = "Type";
	public static final String SOAPXML_NODE_SERVER_VALUE = "ServerValue";
	public static final String SOAPXML_NODE_URL = "URL";
	public static final String SOAPXML_NODE_ADV_TEXT = "AdvText";
	public static final String SOAPXML_NODE_CONTROL = "Control";

	private String mName = "";
	private String mType = "";
	private String mServerValue = "";
	private String mUrl = "";
	private String mAdvText = "";
	/**
	 * Order is kept as parsed or read, and the blob layout writes controls in this order, so a
	 * round trip keeps them in the same order.
	 */
	private List<XmlControlConfiguration> mControlsList = new ArrayList<XmlControlConfiguration>();
	/**
	 * -1 marks a configuration not read from a Blob; convertIntoBlob turns any negative value into
	 * 1 before writing.
	 */
	private int mVersion = -1;

	public XmlWindowConfiguration() {
	}

	public XmlWindowConfiguration(Blob blob) throws BlobException {
		InitFromBlob(blob);
	}

	/**
	 * Strings are shared because they are immutable, but each control is copied through its own
	 * copy constructor, so the new list is independent of the source. mVersion is not copied and
	 * stays -1. A null source leaves the defaults: empty strings, an empty list and version -1.
	 */
	public XmlWindowConfiguration(XmlWindowConfiguration _windowConf) {
		if (_windowConf != null) {
			this.mName = _windowConf.mName;
			this.mType = _windowConf.mType;
			this.mServerValue = _windowConf.mServerValue;
			this.mUrl = _windowConf.mUrl;
			this.mAdvText = _windowConf.mAdvText;
			if (_windowConf.mControlsList != null) {
				for (XmlControlConfiguration appCtrlConf : _windowConf.mControlsList) {
					mControlsList.add(new XmlControlConfiguration(appCtrlConf));
				}
			}
		}
	}

	/**
	 * Stores the caller's list itself, so later changes made through either reference are seen by
	 * both.
	 */
	public XmlWindowConfiguration(String _name, String _type,
			String _serverValue, String _url, String _advText,
			List<XmlControlConfiguration> _controlsList) {
		this.mName = _name;
		this.mType = _type;
		this.mServerValue = _serverValue;
		this.mUrl = _url;
		this.mAdvText = _advText;
		this.mControlsList = _controlsList;
	}

	public XmlWindowConfiguration(XmlPullParser _parser,
			IXmlParserTool _xmlParserTool) throws XmlPullParserException,
			IOException {
		InitFromXml(_parser, _xmlParserTool);
	}

	/**
	 * A null blob leaves every default in place. Read order is WORD version, name, type, server
	 * value, URL in String16 form, AdvText, a one-byte control count, then one nested blob per
	 * control; this must mirror convertIntoBlob. A read failure is logged and rethrown, and fields
	 * read before the failure keep their new values.
	 */
	private void InitFromBlob(Blob blob) throws BlobException {
		if (null != blob) {
			try {
				mVersion = blob.readWORD();
				mName = blob.readString();
				mType = blob.readString();
				mServerValue = blob.readString();
				mUrl = blob.readString16();
				mAdvText = blob.readString();

				// The control count takes a single byte, matching the writeByte in
				// convertIntoBlob.
				int numControls = blob.readByte();
				for (int i = 0; i < numControls; i++) {
					mControlsList.add(new XmlControlConfiguration(blob
							.readBlob()));
				}
			} catch (BlobException e) {
				e.printStackTrace();
				CommonTools.Log(Log.ERROR, "Read Blob exception");
				throw e;
			}
		}
	}

	/**
	 * Must equal the bytes convertIntoBlob writes, because that method allocates the Blob with
	 * this size. Example: version 2, plus each string's encoded size (String16 for URL), plus 1
	 * for the count byte, plus one nested-blob size per control.
	 */
	public int getBlobLength() {
		int blobLen = 2; // Version

		blobLen += Blob.getBlobLengthForString(mName);
		blobLen += Blob.getBlobLengthForString(mType);
		blobLen += Blob.getBlobLengthForString(mServerValue);
		blobLen += Blob.getBlobLengthForString16(mUrl);
		blobLen += Blob.getBlobLengthForString(mAdvText);

		int j = 0;
		// Counts the one byte that stores the number of controls.
		blobLen++;
		for (XmlControlConfiguration control : mControlsList) {
			j++;
			blobLen += Blob.getBlobLengthForBlob(control.getBlobLength());
		}

		return blobLen;
	}

	public Blob convertIntoBlob() throws BlobException {
		try {
			Blob blob = new Blob(getBlobLength());

			// Changes the field itself, so a later call and getBlobLength agree on the version
			// that was written.
			if (mVersion < 0) {
				mVersion = 1;
			}

			blob.writeWORD(mVersion);
			blob.writeString(mName);
			blob.writeString(mType);
			blob.writeString(mServerValue);
			blob.writeString16(mUrl);
			blob.writeString(mAdvText);
			blob.writeByte(mControlsList.size());
			for (Iterator<XmlControlConfiguration> itControls = mControlsList
					.iterator(); itControls.hasNext();) {
				XmlControlConfiguration control = itControls.next();
				// Each control is written as a nested blob, sized by control.getBlobLength() in
				// getBlobLength.
				blob.writeBlob(control.convertIntoBlob());
			}

			return blob;
		} catch (BlobException e) {
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "Write Read Blob exception");
			throw e;
		}
	}

	/**
	 * Expects the parser on the window's start tag and reads child elements until next() returns
	 * an END_TAG. Each child reader consumes through its own closing tag, so the END_TAG that ends
	 * the loop is the window's. Text and other events between children are skipped.
	 */
	private void InitFromXml(XmlPullParser _parser,
			IXmlParserTool _xmlParserTool) throws XmlPullParserException,
			IOException {
		while (_parser.next() != XmlPullParser.END_TAG) {
			if (_parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = _parser.getName();

			if (name.equals(SOAPXML_NODE_NAME)) {
				readWindowName(_parser, _xmlParserTool);
			} else if (name.equals(SOAPXML_NODE_TYPE)) {
				readWindowType(_parser, _xmlParserTool);
			} else if (name.equals(SOAPXML_NODE_SERVER_VALUE)) {
				readWindowServerValue(_parser, _xmlParserTool);
			} else if (name.equals(SOAPXML_NODE_URL)) {
				readWindowUrl(_parser, _xmlParserTool);
			} else if (name.equals(SOAPXML_NODE_ADV_TEXT)) {
				readWindowAdvText(_parser, _xmlParserTool);
			} else if (name.equals(SOAPXML_NODE_CONTROL)) {
				// Add control to the list
				addControl(new XmlControlConfiguration(_parser, _xmlParserTool));
			}
		}
	}

	/**
	 * The second require throws XmlPullParserException unless readText left the parser on the
	 * closing Name tag, which the loop in InitFromXml relies on. The other read methods below
	 * follow the same pattern.
	 */
	private void readWindowName(XmlPullParser _parser,
			IXmlParserTool _xmlParserTool) throws XmlPullParserException,
			IOException {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_NAME);
		mName = _xmlParserTool.readText(_parser);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_NAME);
	}

	private void readWindowType(XmlPullParser _parser,
			IXmlParserTool _xmlParserTool) throws XmlPullParserException,
			IOException {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_TYPE);
		mType = _xmlParserTool.readText(_parser);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_TYPE);
	}

	private void readWindowServerValue(XmlPullParser _parser,
			IXmlParserTool _xmlParserTool) throws XmlPullParserException,
			IOException {
		_parser.require(XmlPullParser.START_TAG, null,
				SOAPXML_NODE_SERVER_VALUE);
		mServerValue = _xmlParserTool.readText(_parser);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_SERVER_VALUE);
	}

	private void readWindowUrl(XmlPullParser _parser,
			IXmlParserTool _xmlParserTool) throws XmlPullParserException,
			IOException {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_URL);
		mUrl = _xmlParserTool.readText(_parser);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_URL);
	}

	private void readWindowAdvText(XmlPullParser _parser,
			IXmlParserTool _xmlParserTool) throws XmlPullParserException,
			IOException {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ADV_TEXT);
		mAdvText = _xmlParserTool.readText(_parser);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ADV_TEXT);
	}

	public void addControl(XmlControlConfiguration controlNode) {
		mControlsList.add(controlNode);
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public String getServerValue() {
		return mServerValue;
	}

	public void setServerValue(String mServerValue) {
		this.mServerValue = mServerValue;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getAdvText() {
		return mAdvText;
	}

	public void setAdvText(String mAdvText) {
		this.mAdvText = mAdvText;
	}

	public List<XmlControlConfiguration> getControlsList() {
		return mControlsList;
	}

	public void setControlsList(List<XmlControlConfiguration> mControlsList) {
		this.mControlsList = mControlsList;
	}

	/**
	 * Linear scan that stops at the first control whose type equals ctrlType. The loop leaves the
	 * last visited control in result, so it is reset to null when nothing matched.
	 */
	public XmlControlConfiguration getControl(String ctrlType) {
		XmlControlConfiguration result = null;

		Iterator<XmlControlConfiguration> it;
		boolean found = false;

		for (it = mControlsList.iterator(); !found && it.hasNext();) {
			result = it.next();
			if (result.getType().equals(ctrlType)) {
				found = true;
			}
		}
		if (!found) {
			result = null;
		}

		return result;
	}

	/**
	 * Matches only controls whose type is "Parameter" and whose parameter ID equals parameterId.
	 * Returns the first such control, or null.
	 */
	public XmlControlConfiguration getParam(String parameterId) {
		XmlControlConfiguration param = null;

		Iterator<XmlControlConfiguration> it = mControlsList.iterator();
		boolean found = false;

		while (!found && it.hasNext()) {
			XmlControlConfiguration ctrl = it.next();
			if (ctrl.getType().equals("Parameter")
					&& ctrl.get_parameterID().equals(parameterId)) {
				param = ctrl;
				found = true;
			}
		}
		if (!found) {
			param = null;
		}

		return param;
	}
}
