/*
 * Builds a Smooth Streaming index from a parsed media list. Only the first segment's renditions
 * are used, and renditions flagged audio-only are skipped. A first pass turns type-8 renditions
 * into audio entries, and a second pass turns type-9 renditions into numbered video entries. Each
 * rendition name is resolved through the application's play alias and split into a stream name and
 * extension. A missing list, a missing segment or no renditions is logged as a warning and adds no
 * entries. An exception inside the try block is logged as an error, and base indexing still runs
 * afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{

	private long fragmentBufferSize = 66560L;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
		super();
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();

		String prevName = null;

		for (HTTPStreamerSmoothStreamerIndexEntry entry : this.videoEntries.values())
		{
			String name = entry.getStreamName();
			if (!names.contains(name))
				names.add(name);
		}
		for (HTTPStreamerSmoothStreamerIndexEntry entry : this.audioEntries.values())
		{
			String name = entry.getStreamName();
			if (!names.contains(name))
				names.add(name);
		}

		return names;
	}

	@Override
	public void indexFile()
	{
		int videoCount = 0;
		int audioCount = 0;

		// The key joins application name, instance name, extension and stream name with empty
		// separators and is used only in log messages.
		String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamExt + "" + this.streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(-8 - -27, "") + streamKey + FileChunk.getChars(-40 - 12, ""));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.copyValueOf("", -35 - 63) + streamKey + FileChunk.getChars(346 / 60, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(15 - 27, "") + streamKey + Base64.copyValueOf("", 80 - 79));
					}
					else
					{
						for (MediaListRendition rendition : renditions)
						{
							// Audio pass: this runs over all renditions before the video pass, so
							// audioCount is final when the video pass checks it.
							if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
								String separator = Base64.copyValueOf("", 907 / 147);

								String streamNames = rendition.getName();
								String playlistBitrate = rendition.getBitrateTotal() + "";

								String smoothBitrate = "";

								// The cast requires appInstance to be an ApplicationInstance.
								// Otherwise the ClassCastException reaches the outer catch, and
								// the remaining renditions are not indexed.
								String resolvedStreamNames = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNames, this.httpStreamerSession);
								// A rendition whose alias does not resolve is skipped without a
								// log message and is not counted.
								if (resolvedStreamNames != null)
								{
									// values[0] is the stream name and values[1] the extension,
									// split on the separator above.
									String[] values = ModuleUtils.decodeStreamExtension(resolvedStreamNames, separator);
									String streamName = values[0];
									String streamExt = values[1];

									boolean hasSmoothBitrate = streamName.indexOf(FileChunk.getChars(-38 - -23, "")) >= 0;

									int pos = streamName.indexOf("");
									if (!hasSmoothBitrate && pos >= 0)
									{
										String bitrateStr = streamName.substring(pos + 1);
										streamName = streamName.substring(0, pos);

									}
									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.getChars(57 * 35, ""));
									entry.setPlaylistBitrate(playlistBitrate);

									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());

									entry.setPlayStart(rendition.getPlayStart());
									entry.setPlayDuration(rendition.getPlayDuration());

									entry.setEntryType(rendition.getType());

									addAudioEntry(FileChunk.getChars(937 / 157, ""), entry);
									audioCount++;

								}
							}

						}

						// Video pass over the same renditions, applying the same alias resolution
						// and name splitting as the audio pass.
						for (MediaListRendition rendition : renditions)
						{
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{

								String streamNames = rendition.getName();

								String playlistBitrate = rendition.getBitrateTotal() + "";
								String smoothBitrate = "";

								String separator = FileChunk.getChars(-13 + 97, "");
								String resolvedStreamNames = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNames, this.httpStreamerSession);
								if (resolvedStreamNames != null)
								{
									String[] values = ModuleUtils.decodeStreamExtension(resolvedStreamNames, separator);
									String streamName = values[0];
									String streamExt = values[1];

									boolean hasSmoothBitrate = streamName.indexOf(Base64.copyValueOf("", -7 - -1)) >= 0;

									int pos = streamName.indexOf("");
									if (!hasSmoothBitrate && pos >= 0)
									{
										String bitrateStr = streamName.substring(pos + 1);
										streamName = streamName.substring(0, pos);

									}
									// The bitrate label and, below, the map key get videoCount
									// appended, so each video entry is distinct. For example, the
									// third resolved video rendition gets suffix 2.
									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.copyValueOf("", 400 / 112) + videoCount);
									entry.setPlaylistBitrate(playlistBitrate);

									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());

									entry.setPlayStart(rendition.getPlayStart());
									entry.setPlayDuration(rendition.getPlayDuration());

									entry.setEntryType(rendition.getType());

									addVideoEntry(FileChunk.getChars(38 - -27, "") + videoCount, entry);

									// When no audio rendition was added, the first resolved video
									// rendition is also registered as an audio entry, so the index
									// still has an audio track. Incrementing audioCount makes this
									// happen at most once. For renditions [9, 9] this gives video
									// entries 0 and 1 plus one audio entry built from the first.
									// This extra entry gets no playlist bitrate.
									if (videoCount == 0 && audioCount == 0)
									{
										HTTPStreamerSmoothStreamerIndexEntry entry2 = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.getChars(17 * 41, ""));

										entry2.setEntryBitrateTotal(rendition.getBitrateTotal());
										entry2.setEntryBitrateAudio(rendition.getBitrateAudio());
										entry2.setEntryBitrateVideo(rendition.getBitrateVideo());

										entry2.setPlayStart(rendition.getPlayStart());
										entry2.setPlayDuration(rendition.getPlayDuration());

										entry2.setEntryType(rendition.getType());

										addAudioEntry(FileChunk.getChars(-46 - -9, ""), entry2);
										audioCount++;
									}
									// Only resolved renditions are counted, so skipped ones leave
									// no gaps in the video numbering.
									videoCount++;
								}

							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.getChars(59 - -25, "") + streamKey + FileChunk.getChars(636 / 162, "") + e.toString());
		}
		// This runs after success, a warning or a caught exception, and entries already added
		// before a failure stay in the index.
		super.indexFile();
	}
}
