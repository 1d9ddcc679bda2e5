/*
 * Writes a chunk's video, audio and data holders to a logger, one line per holder and one per
 * grouped item. It gives up early when the logger is null or the level is off.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

// logs the packet holders of a DVR chunk, group holders with each of their packets
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String header, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// The level is checked before any string is built, so a disabled level costs nothing.
		if (logger == null || !logger.isEnabledFor(level))
			return;
		logger.log(level, header + " video duration:" + videoDuration + " audio duration:" + audioDuration + " data duration:" + dataDuration);
		logPacketHolder(logger, level, header + " video", videoHolder);
		logPacketHolder(logger, level, header + " audio", audioHolder);
		logPacketHolder(logger, level, header + " data", dataHolder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String header, DvrPacketHolder holder)
	{
		if (logger == null || holder == null || !logger.isEnabledFor(level))
			return;
		logger.log(level, header + " " + holder);
		// A null holder list on a group prints only the group line. Items are numbered from 0 in
		// list order.
		if (holder.isGroup() && holder.getHolders() != null)
		{
			int i = 0;
			for (DvrPacketHolder item : holder.getHolders())
				logger.log(level, header + " [" + (i++) + "] " + item);
		}
	}
}
