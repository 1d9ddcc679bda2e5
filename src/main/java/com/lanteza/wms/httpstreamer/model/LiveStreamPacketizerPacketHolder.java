package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *  Holder object for incoming frames that get send to the LiveStreamPacketizer
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	/**
	 *  Constructor
	 */
	public LiveStreamPacketizerPacketHolder()	{}
	
	/**
	 *  Constructor
	 * @param packet
	 * @param timecode90
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			dataLen += computePacketSize(packet);
	}

	/**
	 *  Constructor
	 * @param packet
	 * @param type
	 * @param codec
	 * @param codecConfig
	 * @param timecode
	 * @param timecode90
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (packet != null && !codecConfig)
			dataLen += computePacketSize(packet);
	}

	private final int computePacketSize(AMFPacket packet)
	{
		int len = packet.getSize();
		if (packet.getType() == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10)
				len += 5;
		}
		return len;
	}
	
	/**
	 *  Method to get the AMF Packet
	 * @return AMFPacket
	 */
	public AMFPacket getPacket()
	{
		return packet;
	}

	/**
	 *  Method to set the timecode
	 * @param timecode
	 */
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 *  Method to set the 90 Hz based timecode
	 * @param timecode90
	 */
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	/**
	 *  Method to get the timecode
	 * @return long
	 */
	public long getTimecode()
	{
		return timecode;
	}

	/**
	 *  Method to get the 90 Hz based timecode
	 * @return long
	 */
	public long getTimecode90()
	{
		return timecode90;
	}
	
	/**
	 *  Method to add a Holder
	 * @param holder
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();

		holders.add(holder);
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(holder.getPacket());
		}

		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			this.duration = (int)(holder.timecode - this.timecode);
		}
	}

	/**
	 *  Method to check for a group
	 * @return boolean
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	/**
	 *  Method to get the duration
	 * @return int
	 */
	public int getDuration()
	{
		return duration;
	}

	/**
	 *  Method to get the holders
	 * @return List<LiveStreamPacketizerPacketHolder>
	 */
	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}
	
	/**
	 *  Method to get the packet count
	 * @return int
	 */
	public int getPacketCount()
	{
		return packetCount;
	}

	/**
	 *  Method to get the codec
	 * @return int
	 */
	public int getCodec()
	{
		return codec;
	}

	/**
	 *  Method to set the codec
	 * @param codec
	 */
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	/**
	 *  Method to get the type
	 * @return int
	 */
	public int getType()
	{
		return type;
	}

	/**
	 *  Method to set the type
	 * @param type
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 *  Method to check for a codec config packet
	 * @return boolean
	 */
	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	/**
	 *  Method to set the codec config flag
	 * @param codecConfig
	 */
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/**
	 *  Method to check for a key frame
	 * @return boolean
	 */
	public boolean isKey()
	{
		return key;
	}

	/**
	 *  Method to set the key frame flag
	 * @param key
	 */
	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	/**
	 *  Method to check for a force flush
	 * @return boolean
	 */
	public boolean isForceFlush()
	{
		return forceFlush;
	}

	/**
	 *  Method to set the force flush flag
	 * @param forceFlush
	 */
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}	

	/**
	 *  Method to get the mediadata bytes size
	 * @return int
	 */
	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 *  Method to set the mediadata bytes size
	 * @param dataLen
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
	/**
	 *  Method to get codec info 
	 * @return IMediaCodecInfo
	 */
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	
	/**
	 *  Method to set the codec info
	 * @param codecInfo
	 */
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 *  String representation of the holder
	 * @return String
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(-12 - 26, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
}
