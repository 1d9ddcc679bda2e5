package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Generic container for the information related to a DVR playlists request:
 * start and end time for the requested playlists and the time scale. 
 * */
public class DvrPlaylistRequest {
	private IDvrConstants.DvrTimeScale timeScale   = IDvrConstants.DvrTimeScale.DVR_TIME;

	private long   playlistStart    = 0;
	private long   playlistEnd      = 0;

	/**Default constructor
	 * 
	 * */
	public DvrPlaylistRequest() {}

	/**Constructor that sets the time scale.  
	 * */
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale) {
		this.timeScale = timeScale;
	}

	/**Set start time of requested playlists 
	 * 
	 * */
	public void setPlaylistStart(long pStart) {
		playlistStart = pStart;
	}

	/**Get start time of requested playlists 
	 * 
	 * */
	public long getPlaylistStart() {
		return playlistStart;
	}

	/**Set stop time of requested playlists 
	 * 
	 * */
	public void setPlaylistEnd(long pEnd) {
		playlistEnd = pEnd;
	}

	/**Get stop time (or 0 if not specified)
	 * 
	 * */
	public long getPlaylistEnd() {
		return playlistEnd;
	}

	/**Set time scale
	 * 
	 * */
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale) {
		this.timeScale = timeScale;
	}

	/**Get time scale
	 * 
	 * */
	public IDvrConstants.DvrTimeScale getTimeScale() {
		return timeScale;
	}
	
	/**Convenience method to check if this request describes a LIVE playlist 
	 * request instead of a VOD one.
	 * */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	/**Returns true if a stop time greater than 0 was set.
	 */
	public boolean hasSpecifiedEnd() {
		return playlistEnd > 0;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.copyValueOf("", 38 + 7), 
					(isLiveRequest() ? FileChunk.getChars(35 * 47, "") : FileChunk.getChars(3 * 55, "")), timeScale, 
					playlistStart, (hasSpecifiedEnd() ? "" +  playlistEnd : Base64.copyValueOf("", 81 - 29)));
	}
}
