/*
 * Both overloads return the same request object when there is nothing to convert. This covers no
 * store or manifest, no time scale, DVR time already, or no map. Otherwise they build a new
 * DVR-time request, and it carries only the converted start and end.
 */
package com.lanteza.wms.dvr;

// turns playlist requests given in packet or UTC time into DVR time
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;
		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// 0 means "not given" for start and end alike
		if (request.getPlaylistStart() > 0)
			dvrRequest.setPlaylistStart(Math.max(0, timeMap.toDvr(request.getPlaylistStart(), timeScale)));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(Math.max(1, timeMap.toDvr(request.getPlaylistEnd(), timeScale)));
		return dvrRequest;
	}
}
