/*
 * Builds a DVR playlist request from query-string start and duration values. These values are
 * bounded by the default window that the base class gives for one store or a list of stores. The
 * properties name which query keys to read and whether to log. A requested start is kept only
 * inside the window. The end is that start plus the duration, kept only when it also falls inside
 * the window. Missing, unparsable or out-of-range values leave the default bounds in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {
	
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = ""; //sets the query parameter to lookup the duration value for the playlist
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = ""; //sets the query parameter to lookup the starting chunk for playlist
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = ""; //logs requests

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	/**
	 * Overwritten from the DVR properties on every build call, so it holds the last value read and
	 * is shared by all calls on this instance.
	 */
	private boolean logRequests = false;
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore theStore, Map<String, String> queryStrParams) {
		// The default request, in DVR time, marks the available window that limits the query
		// values.
		DvrPlaylistRequest defaultPlaylistReq = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, theStore);
		return buildPlaylistRequest(httpContext, queryStrParams, defaultPlaylistReq);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> storeList, Map<String, String> queryStrParams) {
		DvrPlaylistRequest defaultPlaylistReq = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, storeList);
		return buildPlaylistRequest(httpContext, queryStrParams, defaultPlaylistReq);
	}

	/**
	 * Starts from a copy of the default window and then narrows it with the start and duration
	 * taken from the query string. Each value is checked against the default bounds independently.
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext httpContext, Map<String, String> queryStrParams, DvrPlaylistRequest defaultPlaylistReq) {
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		// Copying the defaults first means that every rejected or absent query value leaves that
		// bound at its default.
		if (defaultPlaylistReq != null)
		{
			dvrPlaylistRequest.setPlaylistEnd(defaultPlaylistReq.getPlaylistEnd());
			dvrPlaylistRequest.setPlaylistStart(defaultPlaylistReq.getPlaylistStart());
		}
		
		String propStartQueryParam=null;
		String propDurationQueryParam = null;
		
		WMSProperties props = getDvrProperties(httpContext);
		
		// The properties give the names of the query-string keys for start and duration; the
		// values are then looked up under those names.
		propStartQueryParam = props.getPropertyStr(FileChunk.getChars(30-54,""),"");
		propDurationQueryParam = props.getPropertyStr(Base64.copyValueOf("",-55-52),"");
		logRequests = props.getPropertyBoolean(FileChunk.getChars(-51-33,""), logRequests);
		
		
		String playlistStartFromReq = queryStrParams.get(propStartQueryParam);
		String playlistDuration = queryStrParams.get(propDurationQueryParam);
	

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("",-45-30),Base64.copyValueOf("",47*33),propStartQueryParam,playlistStartFromReq,propDurationQueryParam,playlistDuration));
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(371/55,""),Base64.copyValueOf("",61-54),defaultPlaylistReq));
		}
		
		
		// Without a default window there is nothing to bound against, so the request goes back as
		// freshly constructed with nothing set.
		if (defaultPlaylistReq==null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-14-(-60),""),FileChunk.getChars(59*31,"")));
			}
			return dvrPlaylistRequest;
		}
		

		// With a window of 1000 to 5000, start=2000 is accepted, while start=500 or start=6000 is
		// rejected and the start stays 1000.
		if (playlistStartFromReq!=null)
		{
			try
			{
				// A non-numeric value throws here, and the empty catch leaves the start unchanged
				// without logging.
				long lngPlaylistStartFromReq = Long.parseLong(playlistStartFromReq);
				// if playlist start requested is before the available start mark
				if (lngPlaylistStartFromReq < defaultPlaylistReq.getPlaylistStart())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1026/211,""),Base64.copyValueOf("",-48+21),lngPlaylistStartFromReq,defaultPlaylistReq.getPlaylistStart()));
					}
				}
				// if playlist start requested is after the available end mark
				else if (defaultPlaylistReq.hasSpecifiedEnd() && lngPlaylistStartFromReq>defaultPlaylistReq.getPlaylistEnd())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(23*63,""),Base64.copyValueOf("",685/163),lngPlaylistStartFromReq,defaultPlaylistReq.getPlaylistEnd()));
					}
				}
				else
				{
					dvrPlaylistRequest.setPlaylistStart(lngPlaylistStartFromReq);
				}
			}
			catch(Exception e)
			{
			}
		}
	
		if (playlistDuration!=null)
		{
			try
			{
				long lngPlaylistDuration = Long.parseLong(playlistDuration);
				// The end is measured from the start chosen above, which is the default start when
				// the requested one was rejected. For example, window 1000 to 5000 with start=500
				// and duration=1500 gives an end of 2500.
				long newEnd = dvrPlaylistRequest.getPlaylistStart() + lngPlaylistDuration;
				// if playlist duration end is before the available start mark
				if ((newEnd) < defaultPlaylistReq.getPlaylistStart())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("",113+47),Base64.copyValueOf("",1337/196),newEnd,defaultPlaylistReq.getPlaylistStart()));
					}
				}
				//if playlist duration end is after the available end marks
				else if (defaultPlaylistReq.hasSpecifiedEnd() && (newEnd)>defaultPlaylistReq.getPlaylistEnd())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("",6+57),FileChunk.getChars(53+125,""),newEnd,defaultPlaylistReq.getPlaylistEnd()));
					}
				}
				else
				{
					// For example, start=2000 with duration=1500 in a window of 1000 to 5000 sets
					// the end to 3500.
					dvrPlaylistRequest.setPlaylistEnd(newEnd);
				}
			}
			catch(Exception e)
			{
			}
		}
		

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(7-(-21),""),Base64.copyValueOf("",53*29),dvrPlaylistRequest));
		}
		
		return dvrPlaylistRequest;
	}
}
