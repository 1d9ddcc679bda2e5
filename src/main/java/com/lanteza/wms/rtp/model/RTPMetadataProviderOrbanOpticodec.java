/*
 * Keeps one current metadata record for an audio stream and turns it into serialized AMF data.
 * getMetadataPacket fills the record from the stream's audio track and returns its bytes. onSDES
 * receives RTCP SDES items and works on a copy of the record, adding values from the track and
 * from one parsed SDES item. Only when the copy differs does it replace the record and write it
 * into the media stream as a type 18 data packet, at the timecode from the provider. The shared
 * metaData field and the provider set through setTimecodeProvider are the state these paths rely
 * on; without a provider no packet is written.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Custom onMetaData generator for Orban Opticodec.  
 * The metadata is updated from the items of RTCP SDES packets. 
 */
public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	
	/**
	 * Null until setTimecodeProvider is called; while it is null, sendMetaData writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider=null;
	/**
	 * Records the first stream passed to getMetadataPacket; later calls do not replace it.
	 */
	private RTPStream stream = null;
	/**
	 * The current record; getMetadataPacket changes it in place, while onSDES replaces it with a
	 * new object.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once at construction and never reassigned here, so every serialized packet carries the
	 * provider's creation time.
	 */
	private Date lastUpdate = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
		super();
	}

	/**
	 * Puts every field of omd plus lastUpdate into a mixed array, behind a leading string item. If
	 * an exception occurs, the list is returned with whatever was added before the failure,
	 * possibly nothing.
	 */
	private final AMFDataList buildMetaDataList(OnMetaDataData omd)
	{
		AMFDataList list = new AMFDataList();

		try
		{
			AMFDataMixedArray metaDataItem = new AMFDataMixedArray();
			metaDataItem.put(Base64.copyValueOf("", 48 - 45), new AMFDataItem(omd.bitDepth));
			metaDataItem.put(Base64.copyValueOf("", 17 * 45), new AMFDataItem(omd.frameRate));
			metaDataItem.put(Base64.copyValueOf("", 14 + 19), new AMFDataItem(omd.bitRate));
			metaDataItem.put(Base64.copyValueOf("", 19 * 49), new AMFDataItem(omd.channelCount));
			metaDataItem.put(FileChunk.getChars(53 * 35, ""), new AMFDataItem(omd.sampleRate));
			metaDataItem.put(Base64.copyValueOf("", 57 * 43), new AMFDataItem(omd.codecName));
			metaDataItem.put(Base64.copyValueOf("", 20 + 62), new AMFDataItem(lastUpdate));

			metaDataItem.put(FileChunk.getChars(21 * 7, ""), new AMFDataItem(omd.description));
			metaDataItem.put(Base64.copyValueOf("", 441 / 79), new AMFDataItem(omd.title));
			metaDataItem.put(Base64.copyValueOf("", 15 - -37), new AMFDataItem(omd.comment));
			metaDataItem.put(Base64.copyValueOf("", 13 * 47), new AMFDataItem(omd.artist));
			metaDataItem.put(FileChunk.getChars(-51 - 58, ""), new AMFDataItem(omd.streamName));
			metaDataItem.put(FileChunk.getChars(-14 - 47, ""), new AMFDataItem(omd.encoder));
			metaDataItem.put(FileChunk.getChars(737 / 237, ""), new AMFDataItem(omd.copyright));
			metaDataItem.put(FileChunk.getChars(120 - 89, ""), new AMFDataItem(omd.trackName));
			metaDataItem.put(Base64.copyValueOf("", 1230 / 237), new AMFDataItem(omd.sessionName));
			metaDataItem.put(FileChunk.getChars(27 - 17, ""), new AMFDataItem(omd.sessionInfo));

			// Prefix the metadata command.
			list.add(new AMFDataItem(Base64.copyValueOf("", 20 + 2)));
			list.add(metaDataItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.copyValueOf("", -11 - 2) + e.toString());
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Returns null only when building or serializing throws, which is why sendMetaData checks for
	 * null.
	 */
	private final byte[] serializeMetaData(OnMetaDataData omd)
	{
		byte[] b = null;
		
		try
		{
			AMFDataList list = buildMetaDataList(omd);
			b = list.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(-9 - 56, "") + e.toString());
			e.printStackTrace();
		}
		
		return b;
	}

	/**
	 * Refills the record from the audio track on every call; if getAudioTrack returns null,
	 * fillFromTrack changes nothing and the defaults or earlier values are serialized.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (this.stream == null)
			this.stream = stream;
		// fill-in from the track.
		fillFromTrack(metaData, stream.getAudioTrack());
		return serializeMetaData(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Data object that represents onMetaData Orban Opticodec needs.
	 *
	 */
	class OnMetaDataData implements Serializable
	{
		/**
		 * These defaults (32-bit depth, 2 channels, 44100 sample rate and so on) stay in effect
		 * until a track or an SDES item supplies values.
		 */
		int bitDepth = 32;
		int frameRate = 10;
		int bitRate = 100;
		int channelCount = 2;
		int sampleRate = 44100;
		String codecName = FileChunk.getChars(11 * 51, "");
		String description = "";
		String title = "";
		String comment = "";
		String artist = "";
		String streamName = "";
		String encoder = "";
		String copyright = "";
		String trackName = "";
		String sessionName = "";
		String sessionInfo = "";
				
		@Override
		public String toString()
		{
			// Concatenates labelled field values into one line for logging or debugging.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(25 * 9, ""));
			sb.append(FileChunk.getChars(11 * 45, "") + bitDepth + "");
			sb.append(Base64.copyValueOf("", 47 * 37) + frameRate + "");
			sb.append(Base64.copyValueOf("", -4 - 10) + bitRate + "");
			sb.append(FileChunk.getChars(960 / 164, "") + channelCount + "");
			sb.append(FileChunk.getChars(98 - 88, "") + sampleRate + "");
			sb.append(Base64.copyValueOf("", 987 / 191) + codecName + Base64.copyValueOf("", 742 / 128));
			sb.append(FileChunk.getChars(13 * 15, "") + description + Base64.copyValueOf("", 289 / 94));
			sb.append(FileChunk.getChars(449 / 73, "") + title + Base64.copyValueOf("", 110 - 40));
			sb.append(Base64.copyValueOf("", 37 * 11) + comment + Base64.copyValueOf("", -23 - 51));
			sb.append(Base64.copyValueOf("", 1292 / 231) + artist + FileChunk.getChars(-20 - -14, ""));
			sb.append(Base64.copyValueOf("", 3 * 11) + streamName + Base64.copyValueOf("", 49 * 9));
			sb.append(FileChunk.getChars(934 / 197, "") + encoder + FileChunk.getChars(469 / 101, ""));
			sb.append(Base64.copyValueOf("", -10 - 47) + copyright + Base64.copyValueOf("", 11 * 11));
			sb.append(Base64.copyValueOf("", 1623 / 244) + trackName + FileChunk.getChars(-6 - -59, ""));
			sb.append(Base64.copyValueOf("", -57 - 63) + sessionName + Base64.copyValueOf("", 21 * 43));
			sb.append(Base64.copyValueOf("", 126 - 26) + sessionInfo + "");
			sb.append("");

			return sb.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			// Copies every field one by one; the string fields are shared with the original, which
			// is harmless because Java strings are immutable.
			OnMetaDataData omd = new OnMetaDataData();
			
			omd.bitDepth = bitDepth;
			omd.frameRate = frameRate;
			omd.bitRate = bitRate;
			omd.channelCount = channelCount;
			omd.sampleRate = sampleRate;
			omd.codecName = codecName;
			omd.description = description;
			omd.title = title;
			omd.comment = comment;
			omd.artist = artist;
			omd.streamName = streamName;
			omd.encoder = encoder;
			omd.copyright = copyright;
			omd.trackName = trackName;
			omd.sessionName = sessionName;
			omd.sessionInfo = sessionInfo;
			
			return omd;
		}
		
		/**
		 * Compares the ints first and then each string with String.equals; onSDES uses the result
		 * to decide whether a new packet must be sent.
		 */
		public boolean equals(OnMetaDataData omd)
		{
			if (omd.bitDepth != bitDepth)
				return false;
			if (omd.frameRate != frameRate)
				return false;
			if (omd.bitRate != bitRate)
				return false;
			if (omd.channelCount != channelCount)
				return false;
			if (omd.sampleRate != sampleRate)
				return false;

			if (!omd.codecName.equals(codecName))
				return false;
			if (!omd.description.equals(description))
				return false;
			if (!omd.title.equals(title))
				return false;
			if (!omd.comment.equals(comment))
				return false;
			if (!omd.artist.equals(artist))
				return false;
			if (!omd.streamName.equals(streamName))
				return false;
			if (!omd.encoder.equals(encoder))
				return false;
			if (!omd.copyright.equals(copyright))
				return false;
			if (!omd.trackName.equals(trackName))
				return false;
			if (!omd.sessionName.equals(sessionName))
				return false;
			if (!omd.sessionInfo.equals(sessionInfo))
				return false;
			
			return true;
		}
	}

	/**
	 * Does nothing unless both the track and its RTP stream are non-null. Channel count comes from
	 * the track, and sample rate from the track's timescale.
	 */
	private final void fillFromTrack(OnMetaDataData omd, RTPTrack track)
	{
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				omd.channelCount = track.getChannelCount();
				omd.sampleRate = track.getTimescale();

				// Set trackName and streamName from the stream info
				String name = stream.getStreamInfo(FileChunk.getChars(-43 - -64, ""));
				if (name != null)
					omd.trackName = name;
				
				name = stream.getStreamInfo(Base64.copyValueOf("", -49 - -60));
				if (name != null)
					omd.streamName = name;
				
				// bit depth from the track info, falling back to the stream info
				name = track.getTrackInfo(FileChunk.getChars(-38 - -48, ""));
				if (name == null)
					name = stream.getStreamInfo(FileChunk.getChars(344 / 97, ""));
				if (name != null)
				{
					// The text after the found position is parsed as an integer; a parse failure
					// or a result of zero or less leaves the existing bit depth unchanged.
					int pos = name.indexOf("");
					if (pos >= 0)
					{
						int bitDepth = -1;
						String options = name.substring(pos+1);
						try
						{
							bitDepth = Integer.parseInt(options);
						}
						catch (Exception e)
						{
							bitDepth = -1;
						}
						if (bitDepth > 0)
							omd.bitDepth = bitDepth;
					}
				}
			}
		}
	}
	
	/**
	 * Handles each SDES report, and reports that change nothing produce no output.
	 */
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> idArray)
	{
		// fill the omd from the track config.
		try
		{
			// Works on a copy so that metaData is only replaced when something actually differs.
			OnMetaDataData omd = metaData.clone();
			fillFromTrack(omd, track);
	
			// One SDES item is split into entries on a separator. Each trimmed, non-empty entry is
			// cut into a key and a value at a separator position. The key is matched
			// case-insensitively against three keys that set sessionName, title or sessionInfo,
			// and all other keys are ignored.
			String item = idArray.get(Base64.copyValueOf("", 86 + 72));
			
			if (item != null)
			{						
				String items[] = item.split(Base64.copyValueOf("", 26 - -33));
	
				for(int i=0; i<items.length; i++)
				{
					String s = items[i].trim();
					if (s.length() > 0)
					{
						int pos = s.indexOf("");
						if (pos >= 0)
						{
							String key = s.substring(0,pos);
							String value = s.substring(pos+1);
							if (key.equalsIgnoreCase(Base64.copyValueOf("", 65 - 21)))
								omd.sessionName = value;
							else if (key.equalsIgnoreCase(FileChunk.getChars(39 - 11, "")))
								omd.title = value;
							else if (key.equalsIgnoreCase(Base64.copyValueOf("", 337 / 70)))
								omd.sessionInfo = value;
						}
					}
				}
			}
			
			// send the metadata if it changed.
			if (!omd.equals(metaData))
			{
				// The record is replaced before sending, so a repeated identical report compares
				// equal next time and sends nothing.
				metaData = omd;
				sendMetaData(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(1303 / 240, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the record as a data packet only when serialization succeeded, the RTP stream has a
	 * media stream, and a timecode other than -1 is available.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			// serialize this meta data
			byte[] metaDataB = serializeMetaData(metaData);
			if (metaDataB != null)
			{
				IMediaStream mediaStream = track.getRTPStream().getStream();
							
				// -1 stays in place when no provider is set, and it also skips the write if the
				// provider itself returns -1.
				long timeCode = -1;
				if (timecodeProvider != null)
					timeCode = timecodeProvider.getAdjTimecode(track);
				
				if (timeCode != -1 && mediaStream != null && metaDataB != null)
				{
					// The header setters and the payload are written in this order under the
					// stream lock, so other writers holding the same lock cannot interleave with
					// this packet.
					synchronized(track.getRTPStream().getStreamLock())
					{
						// 18: data (script) packet
						mediaStream.setDataType(18);
						mediaStream.setDataTC(timeCode, true);
						mediaStream.setDataSize(metaDataB.length);
						mediaStream.startDataPacket();
						mediaStream.addDataData(metaDataB, 0, metaDataB.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.copyValueOf("", 69 + 107) + e.toString());
			e.printStackTrace();
		}
	}
	
}
