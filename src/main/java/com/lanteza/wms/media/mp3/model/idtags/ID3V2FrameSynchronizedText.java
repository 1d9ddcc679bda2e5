/*
 * Models a synchronized-text frame body: a header of encoding byte, 3-byte language, timestamp
 * format and content type, followed by text descriptors that each pair a string with a 4-byte
 * timecode. serializeBody writes the header and then each descriptor's string and timecode, or a
 * single zero byte when the list is empty. getBodySize computes the same length through
 * computeDescriptorsSize, so callers can allocate first. deserializeBody reads the header, clears
 * the list and refills it until an empty string or a short timecode ends the data.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase 
{
	/**
	 * Values for the one-byte contentType field.
	 */
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;

	/**
	 * Values for timeStampFormat; both constructors default to milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

	/**
	 * Written as the first body byte, so only its low 8 bits are kept.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(final String id, final int flags) {
		super(id, flags);
		this.language = Base64.copyValueOf("", 29 * 41);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors =  new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	public ID3V2FrameSynchronizedText() {
		super(Base64.copyValueOf("", 684 / 144), 0);
		this.language = Base64.copyValueOf("", 76 - 27);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	@Override
	public int serializeBody(final byte outData[], final int outIndex) {
		int dataSize = 0;
		try 
		{
			outData[outIndex+dataSize] = (byte)(this.textEncoding&0xff); dataSize+=1;
			
			// Precondition: language must encode to at least 3 bytes in the platform default
			// charset, or arraycopy throws. Any bytes past the third are dropped.
			System.arraycopy(this.language.getBytes(), 0, outData, outIndex+dataSize, 3); dataSize+=3;
			
			outData[outIndex+dataSize] = (byte)(this.timeStampFormat&0xff); dataSize+=1;
			outData[outIndex+dataSize] = (byte)(this.contentType&0xff); dataSize+=1;

			// An empty list still writes one zero byte, and computeDescriptorsSize counts it too,
			// so the two must change together.
			if (this.contentDescriptors.size()>0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor contentDescriptor : this.contentDescriptors)
				{
					// serializeString returns the number of bytes it wrote, which moves dataSize
					// forward before the 4-byte timecode is written.
					dataSize+=serializeString(contentDescriptor.getValue(),outData, outIndex+dataSize);
					
					BufferUtils.longToByteArray(contentDescriptor.getTimecode(), outData, outIndex+dataSize, 4); dataSize+=4;
				}
			}
			else
			{
				outData[outIndex+dataSize] = 0x00; dataSize+=1; // end of string
			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 213 / 32) + ex.toString());
		}
		
		return dataSize;
	}

	/**
	 * Mirrors the descriptor part of serializeBody. For example, two descriptors add
	 * serializeStringLen of each value plus 4 each, and an empty list counts 1.
	 */
	private final int computeDescriptorsSize()
	{
		int ret=0;
		if (this.contentDescriptors.size()>0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor contentDescriptor : this.contentDescriptors)
			{
				ret+=serializeStringLen(contentDescriptor.getValue());
				ret+=4; // add timecode size
			}
		}
		else
		{
			ret+=1; // adding end of string
		}
		return ret;	
	}
	
	@Override
	public void deserializeBody(final byte bodyData[], int pos, final int endPos) {
		try {			
			
			// Each header field is read only when its pos-against-endPos check passes. If a check
			// fails, the later fields and the descriptor list keep their previous values.
			if ((pos+1)<endPos)
			{
				this.textEncoding = bodyData[pos]&0xff;pos++;
				if ((pos+3)<endPos)
				{
					this.language = BufferUtils.byteArrayToString(bodyData, pos, 3); pos+=3;
					if ((pos+1)<endPos)
					{
						this.timeStampFormat = (byte)(bodyData[pos]&0xff); pos++;
						if ((pos+1)<endPos)
						{
							this.contentType = (byte)(bodyData[pos]&0xff); pos++;
												
							// Clearing first makes the list hold only this body's descriptors, not
							// ones added earlier.
							this.contentDescriptors.clear();
							while(true)
							{
								String contentDescriptorStr = deserializeString(bodyData,pos,endPos);
								// A null or empty string marks the end of the list.
								if (contentDescriptorStr == null || contentDescriptorStr.length()<=0)
									break;
								// Advances past the string's UTF-8 bytes plus one more byte, e.g.
								// "abc" moves pos by 4.
								pos+=contentDescriptorStr.getBytes(StandardCharsets.UTF_8).length+1;

								// A string without a full 4-byte timecode after it is not added,
								// and reading stops.
								if (!((pos+4)<=endPos))
									break;
								
								long timecode = BufferUtils.byteArrayToLong(bodyData, pos, 4); pos+=4;
								this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,contentDescriptorStr));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(11 * 9, "") + e.toString());
		}
	}


	@Override
	public int getBodySize() 
	{
		// The header is 1+3+1+1 = 6 bytes, so a frame with no descriptors totals 7.
		int ret = 0;
		// encoded text size
		ret+=1;
		// language
		ret+=3;
		// timeStampFormat
		ret+=1;
		// contentType
		ret+=1;
		// content descriptors
		ret+=computeDescriptorsSize();
		return ret;
	}
	
	public int getTextEncoding() {
		return this.textEncoding;
	}

	public void setTextEncoding(final int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(final String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return this.timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return this.contentType;
	}

	public void setContentType(final byte contentType) {
		this.contentType = contentType;
	}

	/**
	 * Returns the internal list itself, so changes the caller makes show up in the next
	 * serialization and body size.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return this.contentDescriptors;
	}

	public void addContentDescriptor(final ID3V2FrameSynchronizedTextDescriptor contentDescriptor) 
	{
		this.contentDescriptors.add(contentDescriptor);
	}

	public void addContentDescriptor(long timecode,String value) 
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
	}

}
