/*
 * Wraps either one AMFPacket or a group of child holders, along with the timing, codec, size and
 * encryption details used when packets are gathered for DVR storage. A single holder takes its
 * length and duration from its packet at construction. A group starts empty and builds its packet
 * count, byte total and duration with each addHolder call, taking its first packet and timecodes
 * from the first child. getFirstPacket and getLastPacket walk nested groups down to a real packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder {
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	
	/**
	 * Timecodes stay at -1 until the constructor, a setter or the first added child sets them.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;

	private int codec = 0;
	private int type = 0;

	private boolean codecConfig = false;
	private boolean key = false;
	
	private int packetCount = 0;
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec config packets add neither bytes nor duration, so a config-only holder reports 0
		// for both. packetCount is not raised here; only addHolder counts packets.
		if (packet != null && !codecConfig)
		{
			dataLen += getPacketLength(packet);
			duration = (int)packet.getTimecode();
		}
	}
	
	private final int getPacketLength(AMFPacket packet)
	{
		int dataLen = packet.getSize();
		// Adds 5 bytes for packets of type 8 whose audio codec is 10, so a 200-byte packet counts
		// as 205.
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			dataLen += 4 + 1;
		
		return dataLen;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90() {
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(holder);
		
		// Children marked as codec config stay in the list but are left out of packetCount and
		// dataLen.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketLength(holder.getPacket());
		}
	
		// The first child sets the group's packet, timecodes and metadata packet; utcTimecode,
		// codec, type and key are not copied. Each later child resets duration to the span from
		// the group's first timecode to that child's end: with the first child at 1000, a child at
		// 1040 lasting 20 gives 60.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
			
		}
		else if (holders.size() > 1)
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
	}
	
	public boolean isGroup()
	{
		// holders is created only inside addHolder, which adds a child at once, so a group has at
		// least one child unless callers empty the list returned by getHolders.
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey() {
		return key;
	}
	
	public void setKey(boolean key) {
		this.key = key;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder) {
		// The recursion follows the last child at each level until it reaches a holder that is not
		// a group.
		if (holder.isGroup()) {
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size() - 1));
		}
		return holder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder) {
		if (holder.isGroup()) {
			return getFirstPacket(holder.getHolders().get(0));
		}
		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryption(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryptions(encryptions);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		String tp = "";
		
		String attr = String.format(Base64.copyValueOf("", 5 * 45), key ? FileChunk.getChars(16 - -23, "") : "", codecConfig ? FileChunk.getChars(299 / 78, "") : "");			
		
		if (type == 8)
			tp = "";
		else if (type == 9)
			tp = "";
		
		return String.format(Base64.copyValueOf("", 115 - 112), tp, packetTimecode, utcTimecode, duration, attr, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
