/*
 * Multi-bitrate DVR playlist alignment that derives its alignment type, settings and time scale
 * from its stores when constructed. The constructor copies the DVR properties of the first
 * application instance found among the stores, then reads gap sizes and debug flags from them,
 * keeping the current values as defaults. The time scale is UTC when a property asks for it;
 * otherwise DvrMbrUtils picks it from the stores' time maps. recalculateAlignment builds a new
 * DvrMbrSimpleAlignmentResolver on each call and runs its update.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
			{
				appInstance = store.getAppInstance();
			}
			// Any store without video switches the whole alignment to type 8, the same type value
			// DvrMbrUtils uses for audio entries.
			if (!store.hasVideo())
			{
				alignmentType = 8;
			}
		}

		// get DVR properties
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();

			// get the properties from DVR on the instance to be referenced by this class
			properties.putAll(dvrProperties);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.copyValueOf("", 1749), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.getChars(1107, ""), minimumUtcTimeGapSize);
		// Defaults to doDebug as it stands before doDebug itself is read on the next line.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(FileChunk.getChars(154, ""), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.copyValueOf("", 5), doDebug);
		boolean useUtc = properties.getPropertyBoolean(Base64.copyValueOf("", -79), false);

		if (useUtc)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	@Override
	public void recalculateAlignment()
	{
		// Because the resolver is new on each call, it re-reads its logging flags from these
		// properties every time.
		DvrMbrSimpleAlignmentResolver manager = new DvrMbrSimpleAlignmentResolver(this);
		manager.updateAlignment();
	}
}
