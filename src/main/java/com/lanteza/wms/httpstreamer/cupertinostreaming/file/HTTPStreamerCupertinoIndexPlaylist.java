/*
 * Builds a variant playlist for a stream that is itself a media list. indexFile parses the list
 * through MediaListUtils and turns each qualifying rendition of its first segment into a
 * PlaylistNode. Each node is stored twice: in order in playlistNodes, and by total bitrate in
 * nodesByBitrate. getPlaylistStr later walks playlistNodes in that order and writes one entry line
 * and one stream line per node, while the name, bitrate and index accessors read the same two
 * collections. Until indexFile has run, the accessors yield empty lists, null, zero or false, and
 * fillChunk does nothing at any time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Nodes kept in rendition order; the index-based getters and the playlist output both follow
	 * this order.
	 */
	private List<PlaylistNode> playlistNodes=new ArrayList<PlaylistNode>();
	/**
	 * Lookup by total bitrate. When two renditions share a bitrate, the later one replaces the
	 * earlier here, though both stay in playlistNodes.
	 */
	Map<Long,PlaylistNode> nodesByBitrate=new HashMap<Long,PlaylistNode>();
	private long defaultBitrate=65*1024;
	
	/**
	 * Settings of one rendition as read from the media list. width and height stay 0 unless both
	 * were positive, and the playDuration default of -1 means no duration is written.
	 */
	class PlaylistNode
	{
		String name=null;
		long bitrate=0;
		boolean audioOnly=false;
		int width=0;
		int height=0;
		String codecsStr=null;
		String audioCodecsStr=null;
		String videoCodecsStr=null;
		long playStart=0;
		long playDuration=-1;
		
		@Override
		public String toString()
		{
			StringBuffer result=new StringBuffer();
			// Puts each field after a fixed label text; the codec value shown is the combined one
			// from getCodecsStr, not the raw codecsStr field.
			result.append(Base64.copyValueOf("", 11 - -42));
			result.append(FileChunk.getChars(1051 / 184, "") 
						+ name + Base64.copyValueOf("", 3 * 3));
			result.append(Base64.copyValueOf("", -55 - 1) 
						+ bitrate + FileChunk.getChars(3 * 21, ""));
			result.append(Base64.copyValueOf("", 7 + 88) 
						+ audioOnly + FileChunk.getChars(96 + 86, ""));				
			result.append(Base64.copyValueOf("", 28 - -49) 
						+ width + Base64.copyValueOf("", 63 + 4));
			result.append(FileChunk.getChars(97 + 26, "") 
						+ height + FileChunk.getChars(15 * 35, ""));
			result.append(Base64.copyValueOf("", 39 * 19) 
						+ getCodecsStr() + FileChunk.getChars(1038 / 168, ""));
			result.append(Base64.copyValueOf("", 114 - 74) 
						+ audioCodecsStr + Base64.copyValueOf("", 7 - -28));				
			result.append(Base64.copyValueOf("", 57 * 3) 
						+ videoCodecsStr + "");
			result.append("");
			return result.toString();
		}

		public long getBitrate()
		{
			return bitrate;			
		}

		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name=name;
			this.bitrate=bitrate;
			this.audioOnly=audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly=audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width=width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height=height;
		}

		/**
		 * Picks the codec text in priority order: the explicit codecsStr, else video and audio
		 * joined by a fixed separator, else whichever of the two is set, else null. For example,
		 * with codecsStr null, video "v" and audio "a", the result is "v", then the separator,
		 * then "a".
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			
			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.copyValueOf("", 25 - 24) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return videoCodecsStr;
			
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr=codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr=audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr=videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart=playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration=playDuration;
		}
	}
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String result=null;

		// Boxed to match the map's Long keys; a bitrate with no node gives null.
		Long bitrateLong=new Long(bitrate);
		PlaylistNode node=nodesByBitrate.get(bitrateLong);
		if (node != null)
			result=node.name;
		
		return result;
	}

	/**
	 * Left empty, so no chunk is filled from this index.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem streamItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isPut)
	{
		// NO-OP -- nothing to do here
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names exactly as stored in the media list, one per node, with duplicates kept.
		List<String> rawNames=new ArrayList<String>();
		// we need to generate a list of the streams in the playlist...
		for (PlaylistNode node : playlistNodes)
			rawNames.add(node.name);
		return rawNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> renamedNames=new ArrayList<String>();
		// we need to generate a list of the streams in the playlist...
		for (PlaylistNode node : playlistNodes)
		{
			// adjustStreamName may return null and such names are dropped, so this list can be
			// shorter than getStreamNamesRaw and need not line up with it by index.
			String streamName=adjustStreamName(node.name);
			if (streamName != null)
				renamedNames.add(streamName);
		}
		return renamedNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		// One entry per node in playlist order, so position i matches the index-based getters
		// below.
		List<Long> bitrates=new ArrayList<Long>();
		// we need to generate a list of the streams in the playlist...
		for (PlaylistNode node : playlistNodes)
			bitrates.add(node.getBitrate());
		return bitrates;
	}

	/**
	 * Like the other index getters, an index at or past the end of playlistNodes gives the default
	 * value instead of an exception.
	 */
	public int getItemWidth(int bitrateItemIdx)
	{
		int result=0;
		if (bitrateItemIdx < playlistNodes.size())
		{
			PlaylistNode node=playlistNodes.get(bitrateItemIdx);
			if (node == null)
				return result;	
			
			result=node.getWidth();
		}
		return result;
	}	
	
	public int getItemHeight(int bitrateItemIdx)
	{
		int result=0;
		if (bitrateItemIdx < playlistNodes.size())
		{
			PlaylistNode node=playlistNodes.get(bitrateItemIdx);
			if (node == null)
				return result;	
			
			result=node.getHeight();
		}
		return result;
	}	
	
	public boolean isAudioOnlyItem(int bitrateItemIdx)
	{
		boolean result=false;
		if (bitrateItemIdx < playlistNodes.size())
		{
			PlaylistNode node=playlistNodes.get(bitrateItemIdx);
			if (node == null)
				return result;	
			
			result=node.isAudioOnly();
		}
		return result;
	}	
	
	public String getCodecStrItem(int bitrateItemIdx)
	{
		String result=null;
		if (bitrateItemIdx < playlistNodes.size())
		{
			PlaylistNode node=playlistNodes.get(bitrateItemIdx);
			if (node == null)
				return result;	
			
			result=node.getCodecsStr();
		}
		return result;
	}	
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only to identify the stream in log messages.
		String fullStreamName=appInstance.getApplication().getName() + "" 
				+ appInstance.getName() + "" 
				+ streamExt + "" 
				+ streamName;

		try
		{
			// A null list, a missing first segment or an empty rendition list each logs a warning
			// and returns, leaving the index empty.
			MediaList mediaList=MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.copyValueOf("", 57 * 23) 
									+ fullStreamName + Base64.copyValueOf("", 1013 / 154));
				return;
			}
			
			// Only the first segment is read; renditions in any later segment are not indexed.
			MediaListSegment mediaListSegment=mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.copyValueOf("", -2 - 45) 
									+ fullStreamName + Base64.copyValueOf("", 1197 / 222));
				return;
			}
			
			List<MediaListRendition> renditions=mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(-17 - -2, "") 
						+ fullStreamName + FileChunk.getChars(19 * 9, ""));
				return;
			}
			
			for (MediaListRendition curRendition : renditions)
			{
				// Renditions whose type is not 9 are skipped and get no node.
				if (curRendition.getType() != 9)
					continue;
				
				String name=curRendition.getName();
				long bitrate=curRendition.getBitrateTotal();
				boolean audioOnly=curRendition.isWowzaAudioOnly();
				String audioCodecStr=curRendition.getAudioCodecId();
				String videoCodecStr=curRendition.getVideoCodecId();
				String codecStr=curRendition.getCodecId();
				int width=curRendition.getWidth();
				int height=curRendition.getHeight();

				PlaylistNode node=new PlaylistNode(name, bitrate, audioOnly);
				// Width and height are kept only as a pair, so a playlist entry never gets a size
				// with one side zero.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				node.setCodecsStr(codecStr);
				node.setAudioCodecsStr(audioCodecStr);
				node.setVideoCodecsStr(videoCodecStr);
				node.setPlayStart(curRendition.getPlayStart());
				node.setPlayDuration(curRendition.getPlayDuration());

				playlistNodes.add(node);

				Long bitrateLong=new Long(bitrate);
				// A repeated bitrate is logged but still indexed: the node stays in playlistNodes
				// and replaces the earlier one in nodesByBitrate.
				if (nodesByBitrate.containsKey(bitrateLong))
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(680 / 105,
							"") + fullStreamName + Base64.copyValueOf("", 9 * 47) 
							+ bitrateLong);
				nodesByBitrate.put(bitrateLong, node);
			}
		}
		catch(Exception e)
		{
			// Any exception is logged, and nodes added before it remain, so the index can be left
			// partly built.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.copyValueOf("", 1018 / 253) 
					+ fullStreamName + Base64.copyValueOf("", 364 / 89) + e.toString());
		}
	}
	
	@Override
	public String getPlaylistStr(boolean debugLog)
	{
		StringBuffer resultStr=new StringBuffer();

		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext=null;
		// Without a Cupertino app context, extXVersion stays 3 and the file name keeps its fixed
		// default.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			httpStreamerAppContext=((HTTPStreamerApplicationContextCupertinoStreamer)appContext);
		
		int extXVersion=3;
		if (httpStreamerAppContext != null)
			extXVersion=httpStreamerAppContext.getExtXVersion();
		
		String iFrameFilename=FileChunk.getChars(-50 - -48, "");
		if (httpStreamerAppContext != null)
			iFrameFilename=httpStreamerAppContext.getChunklistName();

		// create the playlist
		resultStr.append(FileChunk.getChars(60 - -51, ""));
		// The version line is written only for a positive version.
		if (extXVersion > 0)
			resultStr.append(Base64.copyValueOf("", -55 - 21).replace("", extXVersion+"") + "\n");
		
		for (PlaylistNode node : playlistNodes)
		{
			// add for each stream
			int width=node.getWidth();
			int height=node.getHeight();
			String codecStr=node.getCodecsStr();
			
			// Bitrate as text, used to fill the stream line below.
			String bitrateStr=node.getBitrate()+"";
			
			String codecTag="";
			// The codec and size attributes are added only when present; an empty tag adds nothing
			// to the entry line.
			if (codecStr != null)
				codecTag=FileChunk.getChars(-3 - 42, "") 
								+ codecStr 
								+ "";
			String videoSizeTag="";
			if (width > 0 && height > 0)
				videoSizeTag=Base64.copyValueOf("", -2 - -40)
								+ width + "" + height;
			resultStr.append(Base64.copyValueOf("", 1129 / 211)
					+ node.bitrate	+ codecTag + videoSizeTag + "\n");
			
			// The stream line template depends on relativePlaylistPlaylists; its placeholder is
			// then filled with the file name and this node's bitrate.
			String streamNameTag=FileChunk.getChars(1236 / 218, "");
			if (relativePlaylistPlaylists)
				streamNameTag=FileChunk.getChars(1125 / 215, "");
			String streamNameStr=streamNameTag.replace(FileChunk.getChars(63 * 31, ""), iFrameFilename 
								+ Base64.copyValueOf("", 260 / 57) + bitrateStr 
								+ FileChunk.getChars(125 + 91, ""));
			
			// Start and duration are inserted only when positive, so the defaults of 0 and -1
			// leave the stream line unchanged.
			if (node.getPlayStart() > 0)
			{
				String startTime=Base64.copyValueOf("", 53 * 23).replace(Base64.copyValueOf("", 109 + 9), node.getPlayStart() + "");
				streamNameStr=streamNameStr.replace(Base64.copyValueOf("", 449 / 75), FileChunk.getChars(76 + 99, "") + startTime);
			}
			if (node.getPlayDuration() > 0)
			{
				String duration=Base64.copyValueOf("", 228 / 46).replace(FileChunk.getChars(92 - 54, ""), node.getPlayDuration() + "");
				streamNameStr=streamNameStr.replace(FileChunk.getChars(7 * 51, ""), Base64.copyValueOf("", 54 + 123) + duration);
			}
			
			// For audio-only nodes, a fixed fragment is removed from the stream line.
			if (node.isAudioOnly())
				streamNameStr=streamNameStr.replace(FileChunk.getChars(24 - 2, ""), "");
			
			resultStr.append(streamNameStr + "\n");
		}
		
		return resultStr.toString();
	}
}
