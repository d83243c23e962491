/*
 * Loads, stores and exposes a fixed set of rule settings: four allow flags, a forbidden-character
 * string, maximum and minimum counts, length bounds, an invalid-password string, thirteen position
 * flags, a list of character sequences, a reuse flag, a special-character list and a case flag.
 * The settings can come from a binary Blob passed in directly, a Blob fetched from IStorage, or a
 * Base64, compressed Blob inside a PFCP XML element. InitFromBlob, getBlobLength and
 * convertIntoBlob all walk the fields in one shared order, so the three must change together.
 * saveToFile serializes through convertIntoBlob and hands the result to IStorage under the same
 * key prefix the storage constructor reads.
 */
package com.elrilix.mobile.mobileauth;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PFCPConfiguration {
    
    // SOAP XML tags
    public static final String SOAPXML_NODE_PFCP = "PFCP";
    
    /**
     * Written as the first string of the blob and used as the storage key in saveToFile; the
     * storage constructor takes it from the blob itself, not from the _pfcpId argument used for
     * the lookup.
     */
    private String mId = "";
    
    private boolean m_bAllowDigit    = false;
    private boolean m_bAllowLCChar   = false;
    private boolean m_bAllowSpecChar = false;
    private boolean m_bAllowUCChar   = false;
    
    private String m_szForbiddenChars = "";
    
    /**
     * Every int setting starts at -1 and keeps that value only when no blob was applied, such as a
     * null blob or an XML payload that failed before reaching these fields.
     */
    private int m_iDigitNbMax = -1;
    private int m_iRepetitionNb = -1;
    private int m_iLCNbMax = -1;
    private int m_iSpecMax = -1;
    private int m_iUCNbMax = -1;
    
    private int m_iDigitNbMin = -1;
    private int m_iLCNbMin = -1;
    private int m_iSpecMin = -1;
    private int m_iUCNbMin = -1;
    
    private int m_iPwdLengthMax = -1;
    private int m_iPwdLengthMin = -1;
    
    private String m_szInvalidPassword = "";
    
    private boolean m_bDisalllowSuccessiveOccurences = false;
    private boolean m_bLowerBegin = false;
    private boolean m_bUpperBegin = false;
    private boolean m_bNumberBegin = false;
    private boolean m_bSpecBegin = false;
    private boolean m_bLowerMiddle = false;
    private boolean m_bUpperMiddle = false;
    private boolean m_bNumberMiddle = false;
    private boolean m_bSpecMiddle = false;
    private boolean m_bLowerEnd = false;
    private boolean m_bUpperEnd = false;
    private boolean m_bNumberEnd = false;
    private boolean m_bSpecEnd = false;
    
    /**
     * InitFromBlob appends here and nothing clears the list, and getCharSequenceList hands out
     * this same instance, so changes made through it show up in getBlobLength and convertIntoBlob.
     */
    private List<String> m_szCharSequenceList = new ArrayList<String>();
    
    private boolean m_bReuseSymbolAtSamePlace = false;
    
    private String m_szSpecialCharacterList = "";
    
    private boolean m_bCaseInsensitive = false;
    
    public PFCPConfiguration(Blob blob) throws BlobException {
        InitFromBlob(blob, true);
    }
    
    public PFCPConfiguration(final String _userId, final String _pfcpId, final IStorage _storage)
            throws BlobException, GenericErrorException {
        // The "personalPfcp_" prefix matches the one saveToFile writes with, which is what lets a
        // saved configuration be reloaded here; a null result becomes a GenericErrorException
        // instead of a silently empty object.
        Blob blob = _storage.getBlob("personalPfcp_", _userId, _pfcpId);
        if (blob == null) {
            throw new GenericErrorException(-2130640887);
        }
        InitFromBlob(blob, true);
    }
    
    public PFCPConfiguration(XmlPullParser _parser, IXmlParserTool _xmlParserTool)
            throws XmlPullParserException, IOException {
        InitFromXml(_parser, _xmlParserTool);
    }
    
    /**
     * Reads fields in exactly the order convertIntoBlob writes them, so any reordering on one side
     * corrupts every later field on the other. getID is false for XML payloads, whose blob carries
     * no id string; a null blob is a no-op that leaves all defaults in place.
     */
    private void InitFromBlob(Blob blob, boolean getID) throws BlobException {
        if (blob != null) {
            try {
                // The version value is read only to advance past it; any value is accepted, while
                // convertIntoBlob always writes 1.
                blob.readDWORD(); // version
                if (getID) {
                    mId=blob.readString();
                }
                
                m_bAllowDigit    = readBoolean(blob);
                m_bAllowLCChar   = readBoolean(blob);
                m_bAllowSpecChar = readBoolean(blob);
                m_bAllowUCChar   = readBoolean(blob);
                
                m_szForbiddenChars = blob.readString32Padded();
                
                m_iDigitNbMax = blob.readDWORD();
                m_iRepetitionNb = blob.readDWORD();
                m_iLCNbMax = blob.readDWORD();
                m_iSpecMax = blob.readDWORD();
                m_iUCNbMax = blob.readDWORD();
                
                m_iDigitNbMin = blob.readDWORD();
                m_iLCNbMin = blob.readDWORD();
                m_iSpecMin = blob.readDWORD();
                m_iUCNbMin = blob.readDWORD();
                
                m_iPwdLengthMax = blob.readDWORD();
                m_iPwdLengthMin = blob.readDWORD();
                
                m_szInvalidPassword = blob.readString32Padded();
                
                m_bDisalllowSuccessiveOccurences = readBoolean(blob);
                m_bLowerBegin = readBoolean(blob);
                m_bUpperBegin = readBoolean(blob);
                m_bNumberBegin = readBoolean(blob);
                m_bSpecBegin = readBoolean(blob);
                m_bLowerMiddle = readBoolean(blob);
                m_bUpperMiddle = readBoolean(blob);
                m_bNumberMiddle = readBoolean(blob);
                m_bSpecMiddle = readBoolean(blob);
                m_bLowerEnd = readBoolean(blob);
                m_bUpperEnd = readBoolean(blob);
                m_bNumberEnd = readBoolean(blob);
                m_bSpecEnd = readBoolean(blob);
                
                // The DWORD count comes before its entries; a count of zero or a negative number
                // reads no entries.
                int num = blob.readDWORD();
                for(int i=0; i<num; i++) {
                    m_szCharSequenceList.add(blob.readString32Padded());
                }
                
                m_bReuseSymbolAtSamePlace = readBoolean(blob);
                
                m_szSpecialCharacterList = blob.readString32Padded();
                
                m_bCaseInsensitive = readBoolean(blob);
            } catch (BlobException e) {
                // Fields read before the failure keep their new values, but the rethrow makes the
                // Blob and storage constructors fail rather than return a half-filled object.
                e.printStackTrace();
                CommonTools.Log(Log.ERROR, "Read Blob exception in PFCP initFromXml");
                throw e;
            }
        }
    }
    
    /**
     * Adds a fixed 128 bytes to the sizes of the five strings and each sequence entry: 4 for the
     * version, 16 for the allow flags, 20 for the maximums, 16 for the minimums, 8 for the length
     * bounds, 52 for the thirteen position flags, and 4 each for the sequence count, the reuse
     * flag and the case flag. Every boolean counts as a 4-byte DWORD because it is stored that
     * way.
     */
    public int getBlobLength() {
        int blobLen = 4;// version
        
        blobLen += Blob.getBlobLengthForString(mId);
        
        //allows/forbids digit/uppercase/lowercase/special characters
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        
        //forbidden characters
        blobLen += Blob.getBlobLengthForString32Padded(m_szForbiddenChars);
        
        //digit, repetition, lower case,  special and uppercase number max
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        
        //digit, lower case, special and uppercase number min
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        
        //max/min length
        blobLen += 4;
        blobLen += 4;
        
        //invalid password
        blobLen += Blob.getBlobLengthForString32Padded(m_szInvalidPassword);
        
        //boolean flags:
        blobLen += 4; //allow successive
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        blobLen += 4;
        //--
        
        //char sequencies
        blobLen += 4; //numb 
        for (int i=0; i<m_szCharSequenceList.size(); i++) {
            blobLen += Blob.getBlobLengthForString32Padded(m_szCharSequenceList.get(i));
        }
        
        //reuse same symbol
        blobLen += 4;
        
        //special char list
        blobLen += Blob.getBlobLengthForString32Padded(m_szSpecialCharacterList);
        
        //caseInsensitive
        blobLen += 4;
        
        return blobLen;
    }
    
    public Blob convertIntoBlob() throws BlobException {
        try {
            // The Blob is sized from getBlobLength before anything is written, so any field added
            // to the write sequence below needs its size added there as well.
            Blob blob = new Blob(getBlobLength());
            
            // Always writes version 1; InitFromBlob ignores this value when reading.
            blob.writeDWORD(1); // version
            
            // Uses writeString rather than the 32-padded form, matching both readString in
            // InitFromBlob and getBlobLengthForString in getBlobLength.
            blob.writeString(mId);
            
            blob.writeDWORD(getIntForBoolean(m_bAllowDigit));
            blob.writeDWORD(getIntForBoolean(m_bAllowLCChar));
            blob.writeDWORD(getIntForBoolean(m_bAllowSpecChar));
            blob.writeDWORD(getIntForBoolean(m_bAllowUCChar));
            
            blob.writeString32Padded(m_szForbiddenChars);
            
            blob.writeDWORD(m_iDigitNbMax);
            blob.writeDWORD(m_iRepetitionNb);
            blob.writeDWORD(m_iLCNbMax);
            blob.writeDWORD(m_iSpecMax);
            blob.writeDWORD(m_iUCNbMax);
            
            blob.writeDWORD(m_iDigitNbMin);
            blob.writeDWORD(m_iLCNbMin);
            blob.writeDWORD(m_iSpecMin);
            blob.writeDWORD(m_iUCNbMin);
            
            blob.writeDWORD(m_iPwdLengthMax);
            blob.writeDWORD(m_iPwdLengthMin);
            
            blob.writeString32Padded(m_szInvalidPassword);
            
            blob.writeDWORD(getIntForBoolean(m_bDisalllowSuccessiveOccurences));
            blob.writeDWORD(getIntForBoolean(m_bLowerBegin));
            blob.writeDWORD(getIntForBoolean(m_bUpperBegin));
            blob.writeDWORD(getIntForBoolean(m_bNumberBegin));
            blob.writeDWORD(getIntForBoolean(m_bSpecBegin));
            blob.writeDWORD(getIntForBoolean(m_bLowerMiddle));
            blob.writeDWORD(getIntForBoolean(m_bUpperMiddle));
            blob.writeDWORD(getIntForBoolean(m_bNumberMiddle));
            blob.writeDWORD(getIntForBoolean(m_bSpecMiddle));
            blob.writeDWORD(getIntForBoolean(m_bLowerEnd));
            blob.writeDWORD(getIntForBoolean(m_bUpperEnd));
            blob.writeDWORD(getIntForBoolean(m_bNumberEnd));
            blob.writeDWORD(getIntForBoolean(m_bSpecEnd));
            
            // The count is written before the entries so InitFromBlob knows how many padded
            // strings to read back.
            blob.writeDWORD(m_szCharSequenceList.size());
            for (int i=0; i<m_szCharSequenceList.size(); i++) {
                blob.writeString32Padded(m_szCharSequenceList.get(i));
            }
            
            blob.writeDWORD(getIntForBoolean(m_bReuseSymbolAtSamePlace));
            
            blob.writeString32Padded(m_szSpecialCharacterList);
            
            blob.writeDWORD(getIntForBoolean(m_bCaseInsensitive));
            
            return blob;
        } catch (BlobException e) {
            e.printStackTrace();
            CommonTools.Log(Log.ERROR, "Write Read Blob exception");
            throw e;
        }
    }
    
    public boolean saveToFile(final String _userId, final IStorage _storage)
            throws BlobException {
        Blob blob = convertIntoBlob();
        // Returns the storage layer's result unchanged, so a false return also leaves no
        // exception; mId supplies the key, so an empty id is saved under an empty key.
        boolean bRet = _storage.saveBlob("personalPfcp_", _userId, mId, mId, blob);
        if (bRet) {
            CommonTools.Log(Log.INFO, "PFCP saved: " + mId);
        } else {
            CommonTools.Log(Log.ERROR, "Error saving PFCP: " + mId);
        }
        return bRet;
    }
    
    /**
     * The caller must position the parser on the PFCP start tag, and the parser must end on the
     * matching end tag; the id comes from the "id" attribute and the element text holds the
     * Base64, compressed settings blob.
     */
    private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool)
            throws XmlPullParserException, IOException {
        // Here, parser must be on "PFCP" tag
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_PFCP);
        
        // XmlPullParser returns null for a missing attribute, so mId can become null here, unlike
        // the empty-string default.
        mId = _parser.getAttributeValue(null,"id");
        CommonTools.Log(Log.INFO, "pfcp: " + mId);
        
        try {
            // Decodes the text from Base64, uncompresses it and parses it with getID false,
            // because the id was already taken from the attribute.
            Blob compressedBlob = CommonTools.getBlobFromBase64(_xmlParserTool.readText(_parser));
            Blob unCompressedBlob = compressedBlob.unCompress();
            InitFromBlob(unCompressedBlob, false);
        } catch (BlobException e) {
            e.printStackTrace();
        }
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_PFCP);
    }
    
    /**
     * Any non-zero DWORD counts as true, so a stored 2 reads as true and is written back as 1 by
     * getIntForBoolean.
     */
    private boolean readBoolean(Blob blob)
            throws BlobException {
        int aux = blob.readDWORD();
        return (aux == 0 ? false : true);
    }
    
    private int getIntForBoolean(boolean input)
            throws BlobException {
        return (input ? 1 : 0);
    }
    
    public String getId() {
        return mId;
    }
    
    public boolean isAllowDigit() {
        return m_bAllowDigit;
    }
    
    public boolean isAllowLCChar() {
        return m_bAllowLCChar;
    }
    
    public boolean isAllowSpecChar() {
        return m_bAllowSpecChar;
    }
    
    public boolean isAllowUCChar() {
        return m_bAllowUCChar;
    }
    
    public String getForbiddenChars() {
        return m_szForbiddenChars;
    }
    
    public int getDigitNbMax() {
        return m_iDigitNbMax;
    }
    
    public int getRepetitionNb() {
        return m_iRepetitionNb;
    }
    
    public int getLCNbMax() {
        return m_iLCNbMax;
    }
    
    public int getSpecMax() {
        return m_iSpecMax;
    }
    
    public int getUCNbMax() {
        return m_iUCNbMax;
    }
    
    public int getDigitNbMin() {
        return m_iDigitNbMin;
    }
    
    public int getLCNbMin() {
        return m_iLCNbMin;
    }
    
    public int getSpecMin() {
        return m_iSpecMin;
    }
    
    public int getUCNbMin() {
        return m_iUCNbMin;
    }
    
    public int getPwdLengthMax() {
        return m_iPwdLengthMax;
    }
    
    public int getPwdLengthMin() {
        return m_iPwdLengthMin;
    }
    
    public String getInvalidPassword() {
        return m_szInvalidPassword;
    }
    
    public boolean isDisalllowSuccessiveOccurences() {
        return m_bDisalllowSuccessiveOccurences;
    }
    
    public boolean isLowerBegin() {
        return m_bLowerBegin;
    }
    
    public boolean isUpperBegin() {
        return m_bUpperBegin;
    }
    
    public boolean isNumberBegin() {
        return m_bNumberBegin;
    }
    
    public boolean isSpecBegin() {
        return m_bSpecBegin;
    }
    
    public boolean isLowerMiddle() {
        return m_bLowerMiddle;
    }
    
    public boolean isUpperMiddle() {
        return m_bUpperMiddle;
    }
    
    public boolean isNumberMiddle() {
        return m_bNumberMiddle;
    }
    
    public boolean isSpecMiddle() {
        return m_bSpecMiddle;
    }
    
    public boolean isLowerEnd() {
        return m_bLowerEnd;
    }
    
    public boolean isUpperEnd() {
        return m_bUpperEnd;
    }
    
    public boolean isNumberEnd() {
        return m_bNumberEnd;
    }
    
    public boolean isSpecEnd() {
        return m_bSpecEnd;
    }
    
    /**
     * Returns the internal list itself rather than a copy.
     */
    public List<String> getCharSequenceList() {
        return m_szCharSequenceList;
    }
    
    public boolean isReuseSymbolAtSamePlace() {
        return m_bReuseSymbolAtSamePlace;
    }
    
    public String getSpecialCharacterList() {
        return m_szSpecialCharacterList;
    }
    
    public boolean isCaseInsensitive() {
        return m_bCaseInsensitive;
    }
}
