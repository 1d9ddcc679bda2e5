/*
 * Builds a serialized AMF data message that describes an RTP stream. It walks the stream's tracks
 * and records each track's timescale and sample type in an array. Audio and video properties are
 * copied into one mixed array, and the stream's info and attribute maps are attached as nested
 * objects. The mixed array follows a leading string item in an AMFDataList, and that list's
 * serialize output is returned; any exception is logged and gives null instead.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.List;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	
	/**
	 * Callers must handle a null return, which happens whenever any step of the build or
	 * serialization throws.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		byte[] result = null;

		try
		{
			// Metadata items
			AMFDataMixedArray metaDataItem = new AMFDataMixedArray();
			// Holds one object per track, in the order getTrackNames returns them, and is stored
			// in the mixed array once the loop ends.
			AMFDataArray trackInfos = new AMFDataArray();
			
			List<String> keys = stream.getTrackNames();
			for(String key : keys)
			{
				RTPTrack track = stream.getTrack(key);
				
				// Add metadata for the current track
				AMFDataObj trackInfo = new AMFDataObj();
				// Each track object holds the track's timescale, a fixed string value and the
				// one-element codec array built below.
				trackInfo.put(Base64.copyValueOf("", 105 + 30), new AMFDataItem(track.getTimescale()));
				trackInfo.put(Base64.copyValueOf("", 27 - -30), new AMFDataItem(Base64.copyValueOf("", 78 + 62)));
				
				AMFDataArray trackCodecs = new AMFDataArray();
				{
					AMFDataObj trackCodecInfo = new AMFDataObj();
					trackCodecInfo.put(Base64.copyValueOf("", 21 - 53), new AMFDataItem(track.getSampleType()));
					trackCodecs.add(trackCodecInfo);
				}

				// Read once and used only for the audio and video entries, only when positive, and
				// divided by 1024 with integer division, so 131072 becomes 128 and 1000 becomes 0.
				int bitrate = track.getBitrate();
				
				trackInfo.put(Base64.copyValueOf("", 4 - -13), trackCodecs);
				trackInfos.add(trackInfo);

				// Audio entries are written under fixed keys in the shared mixed array, so a
				// second audio track puts its values to the same keys as the first.
				if (track.isAudio())
				{
					metaDataItem.put(Base64.copyValueOf("", -16 - 15), new AMFDataItem(track.getChannelCount()));
					metaDataItem.put(Base64.copyValueOf("", -16 - 29), new AMFDataItem(track.getTimescale()));
					metaDataItem.put(Base64.copyValueOf("", 1086 / 185), new AMFDataItem(FileChunk.getChars(-19 - -42, "")));
					if (bitrate > 0)
						metaDataItem.put(Base64.copyValueOf("", 50 - 42), new AMFDataItem(bitrate/1024));
				}
				
				// Display width and height are each written twice under different keys, followed
				// by the frame size and a fixed string value.
				if (track.isVideo())
				{
					metaDataItem.put(Base64.copyValueOf("", -14 - -18), new AMFDataItem(track.getDisplayWidth()));
					metaDataItem.put(Base64.copyValueOf("", 123 + 73), new AMFDataItem(track.getDisplayHeight()));
					metaDataItem.put(Base64.copyValueOf("", 40 - 42), new AMFDataItem(track.getDisplayWidth()));
					metaDataItem.put(FileChunk.getChars(261 / 73, ""), new AMFDataItem(track.getDisplayHeight()));
					metaDataItem.put(FileChunk.getChars(40 + 25, ""), new AMFDataItem(track.getFrameWidth()));
					metaDataItem.put(Base64.copyValueOf("", 57 * 23), new AMFDataItem(track.getFrameHeight()));
					metaDataItem.put(Base64.copyValueOf("", -52 - 21), new AMFDataItem(FileChunk.getChars(424 / 111, "")));
					if (bitrate > 0)
						metaDataItem.put(FileChunk.getChars(39 + 19, ""), new AMFDataItem(bitrate/1024));
				}
			}
			
			// Add track metadata list
			metaDataItem.put(FileChunk.getChars(1267 / 243, ""), trackInfos);
			
			// Add stream metadata info
			AMFDataObj streamInfo = new AMFDataObj();
			Map<String, String> streamInfoObj = stream.getStreamInfo();
			for(String key :streamInfoObj.keySet())
			{
				// Get the value of the stream info from the stream
				String value = streamInfoObj.get(key);
				// Null values are skipped, so only entries that are present become AMF items.
				if (value == null)
					continue;
				
				// Add the item to the stream info AMFObj
				streamInfo.put(key, new AMFDataItem(value));
			}
			
			// Add stream attributes to streamInfo
			AMFDataObj streamMetadata = new AMFDataObj();
			// Attributes go into a separate object, which is nested inside streamInfo below.
			Map<String, String> streamAttrsObj = stream.getStreamAttributes();
			for(String key :streamAttrsObj.keySet())
			{
				// Get the value of the stream attributes from the stream
				String value = streamAttrsObj.get(key);
				if (value == null)
					continue;
				
				// Add the item to the stream metadata AMFObj
				streamMetadata.put(key, new AMFDataItem(value));
			}
			// Add metadata to streamInfo
			streamInfo.put(Base64.copyValueOf("", 293 / 67), streamMetadata);
			
			// Add streamInfo to metaDataItems
			metaDataItem.put(Base64.copyValueOf("", 61 * 47), streamInfo);
			
			// The list's first item is a string and its second is the mixed array built above.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.getChars(1257 / 241, "")));
			list.add(metaDataItem);
			
			result = list.serialize();
		}
		catch (Exception e)
		{
			// The error is logged under the ModuleCore logger and result stays null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-28 - -18, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
}
