/*
 * Holds a byte array with one shared read/write cursor and encodes integers, byte runs and strings
 * in big-endian form, most of them behind a 1-, 2- or 4-byte length prefix, some padded to a
 * 4-byte boundary. Every read and write advances the same mOffset, so fields must be read back in
 * the same order and widths they were written. Write methods never grow the array: a caller sizes
 * it first, for example by summing the matching getBlobLength... helpers and passing the total to
 * init or the length constructor. The append methods grow the array by reallocating it. Bounded
 * accesses go through checkOffset, which throws BlobException when fewer bytes remain than
 * requested, and unCompress inflates a payload that follows an 8-byte header into a new Blob.
 */
package com.elrilix.mobile.mobileauth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Class to handle a BLOB and read/write data of different types
 * it can be full of a byte array or automatically allocated (and thus appendable),
 * a pointer in the blob is managed for the different read and write methods
 */
public class Blob
{
	/**
	 * Backing array. The read and write methods assume it is non-null; the appending constructors
	 * start with it null and rely on appendBytes to replace it.
	 */
	private byte[] mBlob = null;
	
	/**
	 * Position of the next read or write, shared by every read and write method. detachBytes,
	 * empty and the append methods replace or grow the array but leave it unchanged.
	 */
	private int mOffset = 0;
	
	/**
	 * Marker byte that StoreUTF8StringInBlob writes right after the zero terminator.
	 */
	private static final String BLOBSTRING_UTF8_FLAG = "u";
	
	/**
	 * Upper bounds checked against length prefixes of 1, 2 and 4 bytes respectively.
	 */
	private static final int MAX_BLOB_LENGTH8	= 255;
	private static final int MAX_BLOB_LENGTH16	= 65535;
	/**
	 * This cap also limits how much unCompress may inflate.
	 */
	private static final int MAX_BLOB_LENGTH32	= 100000000;
	
	public Blob()
	{
		this.mBlob = new byte[0];
	}
	
	public Blob(int iLength)
	{
		this.mBlob = new byte[iLength];
	}
	
	public Blob(Blob _Blob)
	{
		// Shares the other Blob's array rather than copying it, so a write through either Blob is
		// seen by both.
		this.mBlob = _Blob.getBytes();
	}
	
	public Blob(Blob _Blob, int _srcStart, int _Length)
	{
		// mBlob is still null here, which appendBytes accepts. A negative _Length copies from
		// _srcStart to the end of the source.
		appendBytes(_Blob.getBytes(), _srcStart, _Length);
	}
	
	public Blob(String sValue)
	{
		// Encoded with the platform default charset, like every String conversion in this class.
		this.mBlob = sValue.getBytes();
	}
	
	public Blob(byte[] _blobValue)
	{
		if (_blobValue == null)
		{
			this.mBlob	= new byte[0];
		}
		else
		{
			// Wraps the caller's array without copying it.
			this.mBlob	= _blobValue;
		}
	}
	
	public Blob(byte[] _blobBytes, int _Length)
	{
		// Copies at most _Length bytes; for example, a 10-byte array with _Length 4 keeps the
		// first 4.
		appendBytes(_blobBytes, _Length);
	}
	
	public void init(int _Length)
	{
		mBlob = new byte[_Length];
		// Resetting the cursor makes the following writes fill the new array from index 0.
		mOffset = 0;
	}
	
	public void attachBytes(byte[] _bytes)
	{
		mBlob = _bytes;
		mOffset = 0;
	}
	
	public byte[] detachBytes()
	{
		// Hands the array to the caller and leaves this Blob empty; the cursor is not reset.
		byte[] bytes = mBlob;
		mBlob = new byte[0];
		
		return bytes;
	}
	
	public void empty()
	{
		mBlob = new byte[0];
	}
	
	public int readByte() throws BlobException
	{
		return readSignedByte();
	}
	
	public int readSignedByte() throws BlobException
	{
		checkOffset(1);
		
		// Sign-extended, so the byte 0xFF reads as -1.
		int iVal = mBlob[mOffset];
		mOffset++;
		
		return iVal;
	}
	
	public int readUnsignedByte() throws BlobException
	{
		checkOffset(1);
		
		// Masked, so the byte 0xFF reads as 255.
		int iVal = mBlob[mOffset] & 0xFF;
		mOffset++;
		
		return iVal;
	}
	
	public void writeByte(byte _Byte) throws BlobException
	{
		// Writes overwrite in place and never extend the array, so writing at the end throws.
		checkOffset(1);
		
		mBlob[mOffset] = _Byte;
		mOffset++;
	}
	
	public void writeByte(int _int) throws BlobException
	{
		// Only the low 8 bits of the int are kept.
		writeByte((byte)_int);
	}
	
	public int readWORD() throws BlobException
	{
		checkOffset(2);
		
		int iVal = 0;
		// Big-endian: bytes 0x01 0x02 give 258. Each byte is masked, so the result is always in
		// 0..65535.
		iVal = iVal | (mBlob[mOffset] & 0xFF);
		iVal = iVal << 8;
		iVal = iVal | (mBlob[mOffset + 1] & 0xFF);
		
		mOffset = mOffset + 2;
		
		return iVal;
	}
	
	public void writeWORD(int _data) throws BlobException
	{
		checkOffset(2);
		
		// High byte first. Bits above 16 are dropped, so 0x12345 writes 0x23 0x45.
		mBlob[mOffset] = (byte)(_data >>8);
		mBlob[mOffset+1] = (byte)(_data & 0xFF);

		mOffset = mOffset + 2;
	}
	
	public int readDWORD() throws BlobException
	{
		checkOffset(4);
		
		// Big-endian. The result is negative when the first byte is 0x80 or above; for example, FF
		// FF FF FF gives -1.
		int iVal = 0;
		iVal = iVal | (mBlob[mOffset] & 0xFF);
		iVal = iVal << 8;
		iVal = iVal | (mBlob[mOffset + 1] & 0xFF);
		iVal = iVal << 8;
		iVal = iVal | (mBlob[mOffset + 2] & 0xFF);
		iVal = iVal << 8;
		iVal = iVal | (mBlob[mOffset + 3] & 0xFF);
		
		mOffset = mOffset + 4;
		
		return iVal;
	}
		
	public void writeDWORD(int _data) throws BlobException
	{
		checkOffset(4);
		int aux;
		int x = _data;
		
		for( int i = 0; i < 4; i++)
		{
			// The unsigned shift brings the top byte into the low 8 bits, byteValue keeps them,
			// and shifting x left exposes the next byte, so 0x01020304 writes 01 02 03 04.
			aux = (x >>> 24);
			
			Integer res = new Integer(aux);
			
			mBlob[mOffset+i] = res.byteValue();
			x = x << 8;
		}
		mOffset = mOffset + 4;
	}
	
	public void writeLong(long _data) throws BlobException
	{
		checkOffset(8);
		long aux;
		long x = _data;
		for ( int i = 0; i < 8; i++)
		{
			// x>>>56 is always 0..255, so the decimal round trip through parseInt fits in an int
			// and byteValue keeps its low 8 bits (200 becomes -56).
			aux = ( x>>>56 );
			
			Long res = new Long( aux );
			
			String ade = res.toString();
			byte b = new Integer(Integer.parseInt(ade)).byteValue();

			mBlob[mOffset+i] = b;
			x = (x << 8);
		}
		mOffset = mOffset + 8; 	
	}
	
	
	public long readLong() throws BlobException
	{
		checkOffset(8);
		
		long lVal = 0;
		// Same big-endian assembly as readDWORD, over 8 bytes; masking each byte keeps sign bits
		// from spreading into higher positions.
		lVal = lVal | (mBlob[mOffset] & 0xFF);
		lVal = lVal << 8;
		lVal = lVal | (mBlob[mOffset + 1] & 0xFF);
		lVal = lVal << 8;
		lVal = lVal | (mBlob[mOffset + 2] & 0xFF);
		lVal = lVal << 8;
		lVal = lVal | (mBlob[mOffset + 3] & 0xFF);
		lVal = lVal << 8;
		lVal = lVal | (mBlob[mOffset + 4] & 0xFF);
		lVal = lVal << 8;
		lVal = lVal | (mBlob[mOffset + 5] & 0xFF);
		lVal = lVal << 8;
		lVal = lVal | (mBlob[mOffset + 6] & 0xFF);
		lVal = lVal << 8;
		lVal = lVal | (mBlob[mOffset + 7] & 0xFF);
		
		mOffset = mOffset + 8;
		
		return lVal;
	}
	
	public byte[] readLastBytes()
	{
		// Takes everything from the cursor to the end without a bounds check; at the end it
		// returns an empty array.
		int iLen = mBlob.length - mOffset;
		byte[] blob = new byte[iLen];
		
		System.arraycopy(mBlob, mOffset, blob, 0, iLen);
		
		mOffset = mBlob.length;
		
		return blob;
	}
	
	public byte[] readBytes(int iLen) throws BlobException
	{
		// A negative or oversized length throws before any allocation.
		checkOffset(iLen);
		
		byte[] blob = new byte[iLen];
		
		System.arraycopy(mBlob, mOffset, blob, 0, iLen);
		
		mOffset += iLen;
		
		return blob;
	}
	
	public void writeBytes(byte[] _data) throws BlobException
	{
		// A null array writes nothing and leaves the cursor in place.
		if (_data != null)
		{
			checkOffset(_data.length);
			
			System.arraycopy(_data, 0, mBlob, mOffset, _data.length);
			mOffset += _data.length;
		}
	}
	
	public byte[] readBytes() throws BlobException
	{
		// Format: a 2-byte big-endian length followed by that many bytes; getBlobLengthForBlob
		// gives its encoded size.
		int iLen = readWORD();
		
		if (iLen > MAX_BLOB_LENGTH16)
		{
			throw new BlobException();
		}
		
		return readBytes(iLen);
	}
	
	public Blob readBlob() throws BlobException
	{
		return new Blob(readBytes());
	}
	
	public byte[] readMiniBytes() throws BlobException
	{
		// The length is read as an unsigned byte, so the usable range is 0..255.
		int iLen = readUnsignedByte();
		
		if (iLen > MAX_BLOB_LENGTH8)
		{
			throw new BlobException();
		}
		
		return readBytes(iLen);
	}
	
	public Blob readMiniBlob() throws BlobException
	{
		return new Blob(readMiniBytes());
	}
	
	public static int getBlobLengthForBlob(int _dataLength)
	{
		// Adds the 2-byte length prefix, so 10 data bytes take 12.
		return _dataLength + 2;
	}
	
	public static int getBlobLengthForBlob(byte[] _data)
	{
		return getBlobLengthForBlob(_data.length);
	}
	
	public static int getBlobLengthForBlob(Blob _blob)
	{
		return getBlobLengthForBlob(_blob.getBytes());
	}
	
	public void writeBlob(byte[] _data) throws BlobException
	{
		int len = _data.length;
		
		// Checks room for the prefix and the data together, so a failure throws before the cursor
		// moves.
		checkOffset(len + 2);
		
		this.writeWORD(len);
		this.writeBytes(_data);
	}
	
	public void writeBlob(Blob _blob) throws BlobException
	{
		writeBlob(_blob.getBytes());
	}
	
	public String readString() throws BlobException
	{
		// Format: a 1-byte length, then the bytes decoded with the default charset. An empty
		// string is a single 0 byte.
		int iLen = readUnsignedByte();
		
		if (iLen > MAX_BLOB_LENGTH8)
		{
			throw new BlobException();
		}
		
		String sVal = new String(readBytes(iLen));
		return sVal;
	}
	
	public static int getBlobLengthForString(String _data)
	{
		// Null and empty both encode as the length byte alone.
		if (_data == null || _data.equals(""))
		{
			return 1;
		}
		
		// Counts encoded bytes, not characters.
		return _data.getBytes().length + 1;
	}
	
	public void writeString(String _data) throws BlobException
	{
		int iLen = 0;
		
		// Null is written the same as an empty string and reads back as "".
		if (_data != null && !_data.equals(""))
		{
			iLen = _data.getBytes().length;
		}
		
		// More than 255 encoded bytes are rejected before anything is written.
		if (iLen > MAX_BLOB_LENGTH8)
		{
			throw new BlobException();
		}
		
		// The length byte is written before writeBytes checks room for the text, so if the text
		// does not fit, the cursor has already moved by one.
		writeByte(iLen);
		
		if (iLen != 0)
		{
			this.writeBytes(_data.getBytes());
		}
	}
	
	public String readString16() throws BlobException
	{
		// Same layout as readString with a 2-byte length prefix.
		int iLen = readWORD();
		
		if (iLen > MAX_BLOB_LENGTH16)
		{
			throw new BlobException();
		}
		
		String sVal = new String(readBytes(iLen));
		return sVal;
	}
	
	public static int getBlobLengthForString16(String _data)
	{
		if (_data == null || _data.equals(""))
		{
			return 2;
		}
		
		return _data.getBytes().length + 2;
	}
	
	public void writeString16(String _data) throws BlobException
	{
		int iLen = 0;
		
		if (_data != null && !_data.equals(""))
		{
			iLen = _data.getBytes().length;
		}
		
		if (iLen > MAX_BLOB_LENGTH16)
		{
			throw new BlobException();
		}
		
		writeWORD(iLen);
		
		if (iLen != 0)
		{
			this.writeBytes(_data.getBytes());
		}
	}
	
	public String readString32() throws BlobException
	{
		// A prefix with its top bit set reads as negative and passes this check; readBytes then
		// rejects it through checkOffset.
		int iLen = readDWORD();
		
		if (iLen > MAX_BLOB_LENGTH32)
		{
			throw new BlobException();
		}
		
		String sVal = new String(readBytes(iLen));
		return sVal;
	}
	
	public static int getBlobLengthForString32(String _data)
	{
		if (_data == null || _data.equals(""))
		{
			return 4;
		}
		
		return _data.getBytes().length + 4;
	}
	
	public void writeString32(String _data) throws BlobException
	{
		int iLen = 0;
		
		if (_data != null && !_data.equals(""))
		{
			iLen = _data.getBytes().length;
		}
		
		if (iLen > MAX_BLOB_LENGTH32)
		{
			throw new BlobException();
		}
		
		writeDWORD(iLen);
		
		if (iLen != 0)
		{
			this.writeBytes(_data.getBytes());
		}
	}
	
	public String[] readStringList() throws BlobException
	{
		// The count is read as a signed byte, so at most 127 strings. A negative count such as
		// 0x80 throws; each entry is then read with readString.
		int count = readByte();
		
		if (count < 0)
		{
			throw new BlobException();
		}
		
		String[] stringlist = new String[count];

		for (int i=0; i<count; ++i)
		{
			stringlist[i]=readString();
		}
		
		return stringlist;
	}
	
	public int GetLength()
	{
		return mBlob==null?0:mBlob.length;
	}
	
	public byte[] getBytes()
	{
		// Returns the internal array, not a copy.
		return mBlob;
	}

	public boolean isEmpty()
	{
		return mBlob == null || mBlob.length == 0;
	}
	
	public void appendBytes(byte[] _byteToAppend, int _len)
	{
		int length = 0;
		
		if(mBlob != null)
		{
			length = mBlob.length;
		}
		
		// With nothing to append, the only effect is to turn a null array into an empty one.
		if(_byteToAppend != null && _byteToAppend.length != 0 && _len != 0)
		{
			int lengthAppend;
			
			lengthAppend = _byteToAppend.length;
			
			
			if(_len < _byteToAppend.length)
			{
				lengthAppend = _len;
			}
			
			// Every append allocates a new array and copies the existing content into it.
			byte[] newInternalBlob = new byte[length + lengthAppend];
			
			if(length > 0)
			{
				System.arraycopy(mBlob, 0, newInternalBlob, 0, length);
			}
			
			System.arraycopy(_byteToAppend, 0, newInternalBlob, length, lengthAppend);
			mBlob = newInternalBlob;
		}
		else
		{
			if(mBlob == null)
			{
				mBlob = new byte [0];
			}
		}
	}

	public void appendBytes(byte[] _byteToAppend, int _srcStart, int _len)
	{
		int length = 0;
		
		if(mBlob != null)
		{
			length = mBlob.length;
		}
		
		// A negative _len means "everything from _srcStart to the end of the source".
		if(0 > _len && null != _byteToAppend)
		{
			_len = _byteToAppend.length;
		}
		
		if(_byteToAppend != null && _byteToAppend.length != 0 && _len != 0 && _srcStart < _byteToAppend.length)
		{
			int lengthAppend;
			
			// Takes the smaller of the bytes available after _srcStart and _len; for example, a
			// 10-byte source with start 3 and _len 20 appends 7 bytes.
			lengthAppend = _byteToAppend.length - _srcStart;
			
			if(_len < lengthAppend)
			{
				lengthAppend = _len;
			}
			
			byte[] newInternalBlob = new byte[length + lengthAppend];
			
			if(length > 0)
			{
				System.arraycopy(mBlob, 0, newInternalBlob, 0, length);
			}
			
			System.arraycopy(_byteToAppend, _srcStart, newInternalBlob, length, lengthAppend);
			mBlob = newInternalBlob;
		}
		else
		{
			if(mBlob == null)
			{
				mBlob = new byte [0];
			}
		}
	}
	
	public void appendBytes(byte[] _byteToAppend)
	{
		// A null argument throws NullPointerException here, before the null check in the
		// two-argument overload.
		appendBytes(_byteToAppend, _byteToAppend.length);
	}
	
	public void appendBlob(Blob _blobToAppend)
	{
		if(!_blobToAppend.isEmpty())
		{
			// Reads the other Blob's array directly, so its cursor is ignored.
			appendBytes(_blobToAppend.mBlob);
		}
	}
	
	public void appendBlob(Blob _blobToAppend, int _len)
	{
		if(!_blobToAppend.isEmpty())
		{
			appendBytes(_blobToAppend.mBlob, _len);
		}
	}
	
	public void checkOffset(int _len) throws BlobException
	{
		// Compares against the remaining space instead of computing mOffset + _len, which keeps a
		// large _len from overflowing.
		if(0 > _len || _len > mBlob.length - mOffset)
		{
			throw new BlobException();
		}
	}
	
	@Override
	public String toString()
	{
		// Signed decimal values separated by spaces; bytes 1 and -1 give "1 -1".
		String str = new String();
		
		for (int i=0; i < mBlob.length; i++)
		{
			if (i > 0)
			{
				str += " ";
			}
			str += mBlob[i];
		}
		
		return str;
	}	
	
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public String toStringHex()
	{
	    char[] hexChars = new char[mBlob.length * 2];
	    int v;
	    
	    for ( int j = 0; j < mBlob.length; j++ )
	    {
	        // Each byte becomes two uppercase hex digits, so 0xAB gives "AB".
	        v = mBlob[ j ] & 0xFF;
	        hexChars[ j * 2 ] = hexArray[v >>> 4];
	        hexChars[ j * 2 + 1 ] = hexArray[v & 0x0F];
	    }
	    
	    return new String(hexChars);
	}
	
	public static String toString(byte[] _bytes)
	{
		Blob blob = new Blob(_bytes);
		return blob.toString();
	}
	
	public void reinitOffset()
	{
		mOffset = 0;
	}
	
	public int getOffset()
	{
		return mOffset;
	}

	/**
	 * Uncompress the blob content
	 * 
	 * @return Uncompressed blob, or null on failure
	 */
	public Blob unCompress() throws BlobException
	{
		Blob blob = null;
		
	    // Expected layout: a 4-byte field that is skipped, a 4-byte size equal to the remaining
	    // length, then a zlib stream. A 20-byte blob therefore needs a size of 12. Returns null
	    // when the blob is empty, when the size does not match or when inflating raises
	    // IOException.
	    if (GetLength() != 0)
	    {
	        // Resets this blob's cursor and leaves it at the end, discarding any earlier position.
	        reinitOffset ();
	        readDWORD();  // first header field is ignored
	        int inSize = readDWORD();  // must match the length of the data following the header
	        if ((inSize != 0) && (inSize == (GetLength () - 8)))
	        {
	    		try
	    		{
	    			ByteArrayInputStream	streamIn			= new ByteArrayInputStream(readRestOfBlob());
		            ByteArrayOutputStream	streamOut			= new ByteArrayOutputStream();
		            InflaterInputStream		streamInflater	= new InflaterInputStream(streamIn);
		            
		            int c;
		            while ((c = streamInflater.read()) != -1)
		            {
		            	// Stops with BlobException once the output reaches MAX_BLOB_LENGTH32
		            	// bytes.
		            	if (streamOut.size() >= MAX_BLOB_LENGTH32)
		            	{
		            		streamInflater.close();
		            		throw new BlobException();
		            	}
		            	streamOut.write(c);
		            }
		            streamInflater.close();
					streamOut.close();
					
					return new Blob(streamOut.toByteArray());
	    		}
	    		catch (IOException e)
				{
					e.printStackTrace();
				}
	        }
	    }
		
	    return blob;
	}
	
	// Read the rest of the blob from current offset
	public byte[] readRestOfBlob() throws BlobException
	{
		// Everything left after the cursor; the cursor is then moved to the end.
		int iLen = mBlob.length - mOffset;
		
		checkOffset(iLen);
		
		byte[] pBytes = new byte[iLen];
		
		System.arraycopy(mBlob, mOffset, pBytes, 0, iLen);

		mOffset = mBlob.length;
		
		return pBytes;
	}
	
	public static int getPaddedLength(int iLen)
	{
		// Rounds up to a multiple of 4: 5 becomes 8 and 8 stays 8. Zero or negative gives 0.
		if (iLen <= 0)
		{
			iLen = 0;
		}
		else
		{
			int iTmp = iLen % 4;
			
			if (iTmp > 0)
			{
				iLen = iLen + 4 - iTmp;
			}
		}
		
		return iLen;
	}
	
	public static int getBlobLengthForBlobPadded(byte[] _data)
	{
		// A 4-byte prefix plus the padded data length.
		return getPaddedLength(_data.length) + 4;
	}
	
	public static int getBlobLengthForBlobPadded(Blob _blob)
	{
		return getBlobLengthForBlobPadded(_blob.getBytes());
	}
	
	public byte[] readBytesPadded(int iLen) throws BlobException
	{
		if (iLen < 0)
		{
			throw new BlobException();
		}
		
		// Returns iLen bytes but consumes the padded length; iLen 5 returns 5 bytes and advances
		// 8.
		int iPaddedLen = getPaddedLength(iLen);
		
		checkOffset(iPaddedLen);
		
		byte[] blob = new byte[iLen];
		
		System.arraycopy(mBlob, mOffset, blob, 0, iLen);
		
		mOffset += iPaddedLen;
		
		return blob;
	}
	
	// the padding bytes are skipped, not written
	public void writeBytesPadded(byte[] _data) throws BlobException
	{
		if (_data != null)
		{
			// Copies only the data and then skips the padding, so the padding bytes keep whatever
			// the array already held, which is zero in a freshly allocated array.
			int iPaddedLen = getPaddedLength(_data.length);
			
			checkOffset(iPaddedLen);
			
			System.arraycopy(_data, 0, mBlob, mOffset, _data.length);
			
			mOffset += iPaddedLen;
		}
	}
	
	public byte[] readBytesPadded() throws BlobException
	{
		int iLen = readDWORD();
		
		if (iLen > MAX_BLOB_LENGTH32)
		{
			throw new BlobException();
		}
		
		return readBytesPadded(iLen);
	}
	
	public String readString32Padded() throws BlobException
	{
		int iLen = readDWORD();
		
		if (iLen > MAX_BLOB_LENGTH32)
		{
			throw new BlobException();
		}
		
		String sVal = new String(readBytesPadded(iLen));
		return sVal;
	}
	
	public void writeString32Padded(String _string32) throws BlobException
	{
		// A null string throws NullPointerException. Unlike writeBytesPadded, the padding is
		// written explicitly as zeros; 6 bytes get 2 zero bytes.
		int iLen = _string32.getBytes().length;
		
		if (iLen > MAX_BLOB_LENGTH32)
		{
			throw new BlobException();
		}
		
		this.writeDWORD(iLen);
		this.writeBytes(_string32.getBytes());
		
		// Add padding 0 because writeBytes() doesn't support padding
		for (int i=0; i < getPaddedLength(iLen) - iLen; i++)
		{
			this.writeByte(0);
		}
	}
	
	public static int getBlobLengthForString32Padded(String _string32Padded)
	{
		// A 4-byte prefix plus the string's bytes padded to a multiple of 4.
		return getPaddedLength(_string32Padded.getBytes().length) + 4;
	}
	
	public Blob readBlobPadded() throws BlobException
	{
		return new Blob(readBytesPadded());
	}
	
	public void writeBlobPadded(byte[] _data) throws BlobException
	{
		int iLen = _data.length;

		// Checks the prefix plus the unpadded length; writeBytesPadded then checks the padded
		// length.
		checkOffset(iLen + 4);

		this.writeDWORD(iLen);
		this.writeBytesPadded(_data);
	}
	
	public void writeBlobPadded(Blob _blob) throws BlobException
	{
		writeBlobPadded(_blob.getBytes());
	}

	public static int getBlobLengthUTF8String32InBlobPadded(String _data)
	{
		// The +2 covers the zero terminator and the flag byte written after the text.
		return getPaddedLength(_data.getBytes().length + 2) + 4;
	}
	
	public void WriteUTF8String32InBlobPadded(String _data) throws BlobException
	{
		// The prefix counts the text plus the two extra bytes: "abc" gives a prefix of 5, padded
		// to 8, for 12 bytes in all.
		int iLen = _data.getBytes().length + 2;
		int iPaddedLen = getPaddedLength(iLen);
		
		checkOffset(iPaddedLen + 4);

		writeDWORD(iLen);
		
		// Writes at the cursor directly, without moving it, so the cursor is advanced separately
		// below.
		StoreUTF8StringInBlob(this, _data, mOffset);
		
		mOffset += getPaddedLength(iLen);
	}
	
	static void StoreUTF8StringInBlob(Blob _blob, String _data, int offset)
	{
		// Layout: the string's bytes, a 0 byte, then the flag byte.
		System.arraycopy(_data.getBytes(), 0, _blob.mBlob, offset, _data.getBytes().length);
		_blob.mBlob[_data.getBytes().length + offset] = 0;
		_blob.mBlob[_data.getBytes().length + offset + 1] = BLOBSTRING_UTF8_FLAG.getBytes()[0];
	}
	
	public String ReadUTF8String32InBlobPadded() throws BlobException
	{
		int iLen = readDWORD();
		int iPaddedLen = getPaddedLength(iLen);
		
		// Only the unpadded length is checked here.
		checkOffset(iLen);

		String ret = RetrieveUTF8StringInBlob(this, mOffset, iLen);
		
		mOffset += iPaddedLen;
		
		return ret;
	}
	
	static String RetrieveUTF8StringInBlob(Blob _blob, int offset, int byteCount)
	{
		String aszLegacyString;
		String aszUTF8String;
		boolean bUTF8Present;
		// Returns "" when the requested range runs past the array.
		int	iMax = offset + byteCount;
	
		if(_blob.mBlob.length < iMax)
		{
			return "";
		}
		
		int iNullCharIdx = offset;
		// The bytes before the first zero in the range form the legacy string. If there is no
		// zero, the whole range is used.
		while( iNullCharIdx < iMax &&  _blob.mBlob[iNullCharIdx] != 0 )
		{
			iNullCharIdx++;
		}
		aszLegacyString = new String(_blob.mBlob, offset, iNullCharIdx-offset);		
		iNullCharIdx++;
		// Whatever follows the zero is returned instead, unless it is empty or exactly the flag.
		// "abc\0u" gives "abc", while "abc\0xyz" gives "xyz".
		bUTF8Present = iNullCharIdx < iMax ? true : false;
		if( bUTF8Present )
		{
			aszUTF8String = new String(_blob.mBlob, iNullCharIdx, iMax-iNullCharIdx);
			if( (aszUTF8String.compareTo(BLOBSTRING_UTF8_FLAG) != 0) && (aszUTF8String.length() != 0) )
			{
				return aszUTF8String;
			}
		}
		return aszLegacyString;
	}
	
	public static int getBlobLengthForBlob32(byte[] _data)
	{
		// A 4-byte length prefix plus the data.
		return _data.length + 4;
	}
	
	public static int getBlobLengthForBlob32(Blob _blob)
	{
		return getBlobLengthForBlob32(_blob.getBytes());
	}
	
	public void writeBlob32(byte[] _data) throws BlobException
	{
		int len = _data.length;
		
		// Checks room for the prefix and the data before either is written.
		checkOffset(len + 4);
		
		this.writeDWORD(len);
		this.writeBytes(_data);
	}
	
	public void writeBlob32(Blob _blob) throws BlobException
	{
		writeBlob32(_blob.getBytes());
	}
	
	public byte[] readBytes32() throws BlobException
	{
		// A negative prefix passes the cap and is rejected by checkOffset inside readBytes.
		int iLen = this.readDWORD();
		
		if (iLen > MAX_BLOB_LENGTH32)
		{
			throw new BlobException();
		}
		
		return readBytes(iLen);
	}

	public Blob readBlob32() throws BlobException
	{
		return new Blob(readBytes32());
	}

	public static int getSizeForWORD()
	{
		return 2;
	}

	public static int getSizeForDWORD()
	{
		return 4;
	}
}

