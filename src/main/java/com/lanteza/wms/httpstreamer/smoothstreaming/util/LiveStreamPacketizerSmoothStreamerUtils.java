/*
 * Builds a Smooth Streaming live playlist from a stream's media list and loads PlayReady key
 * information from a per-stream key file. parseLivePlaylist reads the first segment of the media
 * list and makes two passes over its renditions. The audio pass (type 8) records one audio stream
 * name and bitrate. The video pass (type 9) adds one entry per distinct total bitrate. The
 * playlist object is created only when a rendition's play alias resolves, so the caller gets null
 * when nothing usable is found.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	final static public String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * A complete XML document whose SmoothStreamingMedia root has no children.
	 */
	final static public String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	
	/**
	 * Despite the name, holds only a line feed with no carriage return.
	 */
	final static public String CRLF_STR = "\n";

	/**
	 * Brace-delimited token strings; QUALITYINDEXPLACHOLDER below differs in being literal
	 * attribute text rather than a brace token.
	 */
	final static public String PLAYSTARTNAME = "{playStartName}";
	final static public String PLAYDURATIONNAME = "{playDurationName}";
	final static public String QUERYSTRPLACHOLDER = "{query}";
	final static public String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	final static public String SESSIONIDPLACHOLDER = "{sessionid}";
	final static public String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	final static public String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	final static public String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	
	/**
	 * XML prolog and closing-tag fragments, each ending in a line feed.
	 */
	final static public String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	final static public String STREAMINDEXEND = "</StreamIndex>\n";
	final static public String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	final static public String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	
    /**
     * Returns null when the key file does not exist, when nothing is parsed, or when the parsed
     * info is incomplete, so callers only need a single null check.
     */
    public static PlayReadyKeyInfo getEncInfo(IApplicationInstance productionAppInstance, String keyName)
    {
    	PlayReadyKeyInfo encInfo = null;

    	String drmWorkPath = productionAppInstance.getStreamKeyPath(); 
    	// The path is the application's stream key path, a slash, keyName, and a fixed suffix.
    	File googDrmFile = new File(drmWorkPath+"/"+keyName+Base64.copyValueOf("", 994/190));
    	if (googDrmFile.exists())
    		encInfo = PlayReadyUtils.parseKeyFile(googDrmFile, Base64.copyValueOf("", 60-35));
    	
		// Incomplete key info is discarded so a partly filled key is never handed to callers.
		if (encInfo != null && !encInfo.isComplete())
			encInfo=null;

		return encInfo;
    }
    
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String streamName, String vhostName, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist playlist = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Used only in log messages, shaped application/instance/vhost:stream; for example
		// "live/inst/vh:cam".
		String fullPath = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+vhostName+":"+streamName;
		
		try
	    {
	    	// A missing media list, first segment or rendition list each logs a warning and leaves
	    	// playlist null.
	    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, vhostName, httpSession);
	    	if (mediaList == null)
	    	{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.copyValueOf("",1225/188)+fullPath+Base64.copyValueOf("",35*33));
	    	}
	    	else
	    	{
		    	// Only the first segment is examined; later segments are ignored.
		    	MediaListSegment mediaListSegment = mediaList.getFirstSegment();
		    	if (mediaListSegment == null)
		    	{
		    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(111-83, "")+fullPath+Base64.copyValueOf("", 44+61));
		    	}
		    	else
		    	{
			    	List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			    	if (mediaListRenditions.size() <= 0)
			    	{
			    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.copyValueOf("", 61*5)+fullPath+Base64.copyValueOf("", 1133/226));
			    	}
			    	else
			    	{
			    		// audio renditions (type 8)
			    		for(MediaListRendition mediaListRendition : mediaListRenditions)
				    	{
				    		// Audio pass: renditions flagged as audio-only are skipped. Each
				    		// qualifying audio rendition overwrites the audio name and bitrate, so
				    		// the last resolved one wins.
				    		if (mediaListRendition.getType() != 8 || mediaListRendition.isWowzaAudioOnly())
				    			continue;
				    		
				    		String playlistEntryKey = Base64.copyValueOf("", 25*51);
				    		String entryName = mediaListRendition.getName();
				    		String entryBitrate = mediaListRendition.getBitrateTotal()+"";				    		
				    		// A null result means the alias did not resolve, and the rendition is
				    		// skipped without creating the playlist.
				    		entryName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName);
				    		
				    		if (entryName != null)
				    		{
					    		// Splits the resolved name into a base name and an extension.
					    		String[] entryNameExt = ModuleUtils.decodeStreamExtension(entryName, playlistEntryKey);
					    		String sName = entryNameExt[0];
					    		String sExt  = entryNameExt[1];
					    		String sQueryStr = "";
					    		
					    		// When the marker string is present, any '?' stays part of the
					    		// name. Otherwise text after the first '?' is removed, so
					    		// "cam?token=1" gives sName "cam".
					    		boolean queryExists = sName.indexOf(FileChunk.getChars(97-59, "<('")) >= 0;
					    		
					    		int queryIndex = sName.indexOf("?");
					    		if (!queryExists && queryIndex >= 0)
					    		{
					    			sQueryStr = sName.substring(queryIndex+1);
					    			sName=sName.substring(0,queryIndex);
					    		}
	
					    		// The playlist is created lazily by the first rendition that
					    		// resolves, in either pass.
					    		boolean newPlaylist = false;
					    		if (playlist == null)
					    		{
					    			playlist = new SmoothStreamingLivePlaylist();
					    			newPlaylist = true;
					    		}
						    	
					    		playlist.setAudioStreamName(sName);
					    		playlist.setAudioBitrate(entryBitrate);
					    		
					    		// Playlist-level bitrate and type fields come only from the
					    		// rendition that created the playlist. Because the audio pass runs
					    		// first, an audio rendition seeds them whenever one resolves.
					    		if (newPlaylist)
					    		{
					    			playlist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
					    			playlist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
					    			playlist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
					    			playlist.setEntryType(mediaListRendition.getType());
					    		}
				    		}
				    	}

			    		// video renditions (type 9)
			    		for(MediaListRendition mediaListRendition : mediaListRenditions)
				    	{
				    		// Video pass: each type 9 rendition becomes an entry keyed by its
				    		// total bitrate.
				    		if (mediaListRendition.getType() != 9)
				    			continue;
			    			
				    		String playlistEntryKey = FileChunk.getChars(600/190, "");
				    		String entryName = mediaListRendition.getName();
				    		String entryBitrate = mediaListRendition.getBitrateTotal()+"";
				    		// Stays 0 if the bitrate text does not parse as an int.
				    		int entryBitrateNum = 0; 
				    		try
				    		{
				    			entryBitrateNum = Integer.parseInt(entryBitrate);
				    		}
				    		catch (Exception e){}
				    		
				    		entryName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName);
				    		
				    		if (entryName != null)
				    		{
					    		String[] entryNameExt = ModuleUtils.decodeStreamExtension(entryName, playlistEntryKey);
					    		String sName = entryNameExt[0];
					    		String sExt  = entryNameExt[1];
					    		String sQueryStr = "";
					    		
					    		boolean queryExists = sName.indexOf(Base64.copyValueOf("?)(", 647/125)) >= 0;
					    		
					    		int queryIndex = sName.indexOf("?");
					    		if (!queryExists && queryIndex >= 0)
					    		{
					    			sQueryStr = sName.substring(queryIndex+1);
					    			sName=sName.substring(0,queryIndex);
					    		}
	
					    		boolean newPlaylist = false;
					    		if (playlist == null)
					    		{
					    			playlist = new SmoothStreamingLivePlaylist();
					    			newPlaylist = true;
					    		}
						    	
					    		// Bitrates must be unique. A second rendition at, say, 800000 is
					    		// logged and dropped, so the first one seen keeps the slot.
					    		if (playlist.contains(entryBitrate))
					    		{
					    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.copyValueOf("",360/104)
					    					+fullPath
											+FileChunk.getChars(104+75, "")+entryBitrate);
					    			continue;
					    		}
						    	
					    		// The same bitrate string is used both as the entry's bitrate and
					    		// as its playlist bitrate.
					    		SmoothStreamingLivePlaylistEntry playlistEntry = new SmoothStreamingLivePlaylistEntry();
						    	playlistEntry.setBitrate(entryBitrate);
						    	playlistEntry.setPlaylistBitrate(entryBitrate);
						    	playlistEntry.setStreamName(sName);
						    	playlistEntry.setStreamExt(sExt);
						    	playlistEntry.setBitrateNum(entryBitrateNum);
						    	playlistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
						    	playlistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
						    	playlistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
						    	playlistEntry.setEntryType(mediaListRendition.getType());
						    	
						    	// True only when no audio rendition resolved, so the first
						    	// surviving video rendition seeds the playlist fields.
						    	if (newPlaylist)
						    	{
						    		playlist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
						    		playlist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
						    		playlist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
						    		playlist.setEntryType(mediaListRendition.getType());
						    	}
						    	
						    	// Entries are keyed by the bitrate string, matching the contains
						    	// check above.
						    	playlist.put(entryBitrate, playlistEntry);
				    		}
				    	}
			    	}
		    	}
	    	}
	    }
	    catch(Exception e)
	    {
	    	// Any exception is logged with the stream path. The playlist built up to that point,
	    	// possibly partial or null, is still returned.
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.getChars(37*27, "")+fullPath+Base64.copyValueOf("^>%",535/155)+e.toString());
	    }		
	    
	    return playlist;			
	}
}
