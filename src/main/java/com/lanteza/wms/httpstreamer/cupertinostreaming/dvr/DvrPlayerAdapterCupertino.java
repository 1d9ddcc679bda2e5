/*
 * Turns DVR-stored media into the two things a segmented HTTP player asks for: playlist text and
 * the bytes of one media chunk. For a playlist, the public `getAbsolutePlaylist` and
 * `getMultibitrateAbsolutePlaylist` convert the request to the DVR time scale and fetch manifest
 * entries. The list-based `getAbsolutePlaylist` then shifts those entries and writes header lines
 * plus one entry per chunk through `buildMediaEntries`. For a chunk, `convertDvrChunks` parses
 * stored audio and video into AMF packets, merges them by time, and sends audio groups and single
 * video packets through `writePacketHolder` to the packetizer. `flushAndSetHolder` holds back one
 * output block so that an optional encryptor can be told which block is last. The packetizer,
 * encryptor, lock and pending holder are instance state that every conversion reuses, and the
 * encryption error counter is shared by all instances.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Prefix that every log call in this class passes as its first format argument.
	 */
	private static final Object logPrefix = FileChunk.getChars(-6 - -51, "");
	
	/**
	 * One packetizer serves every conversion on this instance, so its counters carry over between
	 * chunks unless `getTimedHeader` resets them.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	
	/**
	 * Chosen again for each chunk conversion. While it is null, `flushAndSetHolder` adds blocks
	 * without encrypting them.
	 */
	private ICupertinoEncryptor encryptor;
	/**
	 * One-deep output buffer. Each block reaches the chunk only when the next block arrives or at
	 * the final flush, so the encryptor can learn that a block is the last one (the incoming
	 * holder is null).
	 */
	private CupertinoTSHolder pendingHolder = null;

	/**
	 * Replaced with a new object at the start of each `convertDvrChunks` call. It guards creating
	 * the encryptor and using it.
	 */
	private Object lock = new Object();
	/**
	 * Static, so all instances share it. Once eight encryption errors have been logged, later ones
	 * are no longer logged.
	 */
	private static int encryptErrorCount = 0;
	

	/**
	 * Starts from the base class result and lets a property in the application context override
	 * it, with the base result as the default. A null context keeps the base result.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
			debug = appContext.getProperties().getPropertyBoolean(Base64.copyValueOf("", 187 / 43), debug);
		return debug;
	}
	
	/**
	 * Returns null when the store or request is null, when no entries are found, or when an
	 * exception is caught. Only the entry lookup uses the converted time-scale request. The
	 * original request goes to the list overload, which reads the live flag and playlist start
	 * from it.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean allowMBR, DvrPlaylistRequest request,IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		byte result[] = null;
		
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(287 / 92, ""), logPrefix, dvrStreamStore));
			return result;
		}
		if(isDebug(appContext))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 41 * 31), logPrefix, dvrStreamStore.getContextStr(), request));
		if (request == null)
			return result;
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);

		try
		{

			// The third argument to `getEntries` is true here but false in the multibitrate
			// variant.
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrRequest, true);
			if (entries != null && !entries.isEmpty())
			{
				result = getAbsolutePlaylist(appContext, dvrStreamStore, allowMBR, entries, request, mbrPlaylistAlignment);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 923 / 219), logPrefix, dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Works like `getAbsolutePlaylist`. When `allowMBR` is set, it calls the four-argument
	 * `getEntries` with a leading 8. In both branches `allowMBR` is passed on, and the overload
	 * uses it to pick the entry template.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean allowMBR, DvrPlaylistRequest request,IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		byte result[] = null;
		if(isDebug(appContext))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(22 - 39, ""), logPrefix, dvrStreamStore.getContextStr(), request));
		
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 11 * 23), logPrefix, dvrStreamStore));
			return result;
		}
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
		
		try
		{
			if (allowMBR)
			{
				List<DvrManifestEntry> entries = getEntries(8,dvrStreamStore, dvrRequest, false);
				if (entries != null && !entries.isEmpty())
					result = getAbsolutePlaylist(appContext, dvrStreamStore, allowMBR, entries, request, mbrPlaylistAlignment);
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrRequest, false);
				if (entries != null && !entries.isEmpty())
					result = getAbsolutePlaylist(appContext, dvrStreamStore, allowMBR, entries, request, mbrPlaylistAlignment);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 77 - 40), logPrefix, dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Builds the playlist text and returns it as bytes. It returns null for an empty entry list, a
	 * null request, no shifted entries, or a caught exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean allowMBR,List<DvrManifestEntry> chunkList, DvrPlaylistRequest request,IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		byte result[] = null;
		try 
		{
			if (chunkList == null || chunkList.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 38 - 31), logPrefix));
				return result;
			}

			if (request == null)
				return result;
			
			boolean isLive = request.isLiveRequest();
			
			DvrPlaylistAlignmentEntry mbrPlaylistAlignmentEntry = null;
			
			if (dvrStreamStore != null)
			{
				// Live output needs both a live request and a live store. Without a store, only
				// the request decides.
				isLive = isLive && dvrStreamStore.isLive();
				if (mbrPlaylistAlignment != null)
					mbrPlaylistAlignmentEntry = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
			}

			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(appContext);
			
			// `forceLivePlaylist` is checked first, so it wins when both force flags are set.
			if (dvrAdapterContext.forceLivePlaylist)
				isLive = true;
			else if (dvrAdapterContext.forceNonLivePlaylist)
				isLive = false;
			
			// Maps manifest entries to time ranges with indexes. The alignment entry is looked up
			// by stream name, and it is null when there is no store or no alignment.
			List<DvrMbrShiftedEntry> rangeEntryList = dvrEntriesToShiftedEntries(appContext,dvrStreamStore,chunkList,request,mbrPlaylistAlignmentEntry);
			if (CollectionUtils.isEmpty(rangeEntryList))
				return result;
			
			DvrMbrShiftedEntry startEntry = rangeEntryList.get(0);
			int sequenceNumber = 0;
			
			// The media sequence number is the first shifted entry's index, truncated to int.
			if (startEntry != null)
				sequenceNumber = (int)startEntry.index;
			
			int targetDuration = getMaxDurationSeconds(rangeEntryList);
			
			// Defaults to 3. Only a Cupertino streamer context supplies its own value, and a value
			// of 0 or less leaves out the version line below.
			int hlsVersion = 3;
			if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
				hlsVersion = ctx.getExtXVersion();
			}

			// Despite its name, this buffer holds the whole playlist, not only captions.
			StringBuffer captionPlaylist =  new StringBuffer();
			
			captionPlaylist.append(Base64.copyValueOf("", 85 + 21));
			
			if (hlsVersion > 0)
			{
				captionPlaylist.append(FileChunk.getChars(1252 / 179, "").replace("", hlsVersion+"") + "\n");
			}
				
			// The `allowCaching` flag selects which of two strings follows on this header line.
			captionPlaylist.append(Base64.copyValueOf("", 926 / 191) + (dvrAdapterContext.allowCaching ? Base64.copyValueOf("", 59 * 41) : FileChunk.getChars(23 - 12, "")) + "\n");
			captionPlaylist.append(FileChunk.getChars(-23 - 45, "") + targetDuration + "\n");
			captionPlaylist.append(FileChunk.getChars(-55 - 10, "") + sequenceNumber + "\n");

			// Adds one more header line only for non-live playlists.
			if (!isLive)
				captionPlaylist.append(Base64.copyValueOf("", 732 / 146));		
			
			// Template spliced into each entry URI. Multibitrate output uses a different one, and
			// a third is used when the audio codec id at the playlist start is 2, which this file
			// handles as MP3.
			String template = Base64.copyValueOf("", -63 - 28);
			
			if (allowMBR)
			{
				template = FileChunk.getChars(38 - -40, "");
				if (dvrStreamStore != null)
				{
					IDvrManifest dvrManifest = dvrStreamStore.getManifest();
					if (dvrManifest != null)
					{
						DvrManifestCodecEntry dvrManifestCodecEntry = dvrManifest.getCodecEntryForTime(request.getPlaylistStart());
						if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
						{
							if(dvrManifestCodecEntry.getAudioCodec().getCodecId() == 2)
							{
								template = FileChunk.getChars(984 / 178, "");
							}
						}
					}
				}
				captionPlaylist.append(buildMediaEntries(template,appContext, dvrStreamStore, rangeEntryList,mbrPlaylistAlignmentEntry));
			}
			else
			{
				captionPlaylist.append(buildMediaEntries(template,appContext, dvrStreamStore, rangeEntryList,mbrPlaylistAlignmentEntry));
			}
			
			if (isDebug(appContext))
			{				
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(757 / 109, ""),logPrefix, dvrStreamStore == null ? Base64.copyValueOf("", 57 - 51) : dvrStreamStore.getContextStr(),captionPlaylist.toString()));
			}
			
			// `String.getBytes()` with no argument encodes with the platform default charset.
			result = captionPlaylist.toString().getBytes();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 200 / 63), logPrefix, dvrStreamStore == null ? FileChunk.getChars(1134 / 232, "") : dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return result;
	
	}
	
	/**
	 * Converts the longest entry duration from milliseconds to whole seconds by adding 0.5 before
	 * rounding, which always rounds up. For example, 5400 ms gives round(5.9) = 6, and 6000 ms
	 * gives round(6.5) = 7, so an exact whole second still gains one. An empty list gives 2.
	 */
	private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> list)
	{
		int result = 2;
		if (!list.isEmpty())
		{
			long maxDuration = 0;
			for(DvrMbrShiftedEntry entry : list)
			{
				long duration = entry.stop - entry.start;
				if (duration > maxDuration)
					maxDuration = duration;
			}
			result = (int)Math.round(((double)maxDuration / 1000) + 0.5);
		}
		return result;
	}
	
	/**
	 * Turns one holder into an output block and queues it. An audio group (type 8) becomes MP3 in
	 * stream mode 2, AAC in mode 3, and TS otherwise. A video packet (type 9) becomes TS. Type 18
	 * produces nothing.
	 */
	private final void writePacketHolder(LiveStreamPacketizerCupertinoChunk lspcc, CupertinoPacketHolder holder, int streamMode)
	{
		
		if (holder.getType() == 8)
		{
			CupertinoTSHolder tsHolder = null;
			byte block[] = null;
			if(streamMode == 2)
				block = packetizer.audioPacketsToMP3(holder.getHolders());
			else if(streamMode == 3)
				block = packetizer.audioPacketsToAAC(holder.getHolders());
			else
			{
				List<CupertinoPacketHolder> tmp = holder.getHolders();
				block = packetizer.audioPacketsToTS(tmp);
			}
			
			// A null block still goes to `flushAndSetHolder`. That flushes the pending block and
			// leaves nothing pending.
			if (block != null)
			{
				// The output block takes its timecodes from the group, which `convertDvrChunks`
				// sets from the group's first packet.
				tsHolder = new CupertinoTSHolder(8,holder.getCodec(),block,0,block.length,holder.getTimecode(),holder.getTimecode90());
				tsHolder.setDataLen(holder.getDataLen());
			}
			flushAndSetHolder(lspcc, tsHolder, false);
		}
		else if (holder.getType() == 9)
		{
			if (holder.isCodecConfig())
			{
				// A codec config packet only primes the packetizer. No block is queued and the
				// pending holder stays as it is.
				packetizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] block = packetizer.videoPacketToTS(holder);
				CupertinoTSHolder tsHolder = null;
				if (block != null)
				{
					tsHolder = new CupertinoTSHolder(9,holder.getCodec(),block,0,block.length,holder.getTimecode(),holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					// The key flag is carried over so that `addHolderToChunk` can count key
					// frames.
					tsHolder.setKey(holder.isKey());
				}
				flushAndSetHolder(lspcc, tsHolder, false);
			}
		}
		else if (holder.getType() == 18)
		{
			
		}
	}
	
	
	
	/**
	 * Writes the per-chunk lines of the playlist. Before each entry it asks the encryption
	 * delegate for that chunk's key URL. It writes a key line only when the URL differs (ignoring
	 * case) from the last one written, so the empty starting value makes the first non-empty URL
	 * always appear.
	 */
	private final String buildMediaEntries(String template, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore,List<DvrMbrShiftedEntry> entries,DvrPlaylistAlignmentEntry mbrPlaylistAlignmentEntry)
	{
		StringBuffer buffer = new StringBuffer();
		String encUrl = null;
		String encUrlLast = "";
		int vcount = entries.size();
		String prefix = getMediaName(dvrStreamStore);
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		
		if (vcount > 0)
		{
			for (int i = 0; i < vcount; i++)
			{
				
				DvrMbrShiftedEntry mbsEntry = entries.get(i);
				DvrManifestEntry entry      = mbsEntry.entry;
				
				long duration = mbsEntry.stop - mbsEntry.start;
				encUrl = null;
				long chunkIndex = entry.getIndex();
				
				if (encryptionDelegate != null && entry instanceof DvrManifestChunkEntry)
				{
					// The chunk index is narrowed to int before it is passed to the delegate.
					IDvrEncryptionInfo encInfo = encryptionDelegate.getEncryptionInfo(1, (int)chunkIndex,entry, appContext, dvrStreamStore);
					if (encInfo != null)
					{
						if (encInfo instanceof CupertinoEncInfo)
						{
							CupertinoEncInfo dvrCupertinoEncInfo = (CupertinoEncInfo)encInfo;
							if (dvrCupertinoEncInfo.isValid())
								encUrl = dvrCupertinoEncInfo.getEncUrl();
						}
						else
						{
							// Encryption info of any type other than `CupertinoEncInfo` is logged
							// and ignored, so the entry gets no key line.
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(15 * 3, ""),logPrefix,encInfo));
							encInfo = null;
						}
					}
				}
				
				if (encUrl != null && encUrl.length() > 0 && !encUrlLast.equalsIgnoreCase(encUrl))
				{
					String initLine = FileChunk.getChars(584 / 93, "").replace("", Base64.copyValueOf("", 97 + 95));
					String initLineURI = "";		

					if (encUrl.indexOf("") >= 0)
						initLineURI = "";
					
					initLine = initLine.replace(FileChunk.getChars(18 - 2, ""), initLineURI+encUrl+Base64.copyValueOf("", 45 * 25));
					
					buffer.append(initLine + "\n");
					encUrlLast = encUrl;
				}

				// The duration is the shifted entry's stop minus start in milliseconds, converted
				// to seconds by the utility.
				buffer.append(Base64.copyValueOf("", -62 - -45) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) +"" + "\n");

				// The entry URI is built by replacing placeholders with the media name, the
				// shifted index and the chosen template.
				String line = Base64.copyValueOf("", 33 - 7).replace("",prefix).replace(Base64.copyValueOf("", 9 * 33), mbsEntry.index+"").replace(Base64.copyValueOf("", 51 * 39),template);

				buffer.append(String.format(Base64.copyValueOf("", 102 + 77), Base64.copyValueOf("", -16 - 34), Base64.copyValueOf("", -39 - 1)).replace(Base64.copyValueOf("", 125 + 19), line) + "\n");
			}
		}

		return buffer.toString();
	}
	
	/**
	 * Uses a fixed default when the store is null. Any other store is cast to
	 * `DvrStreamStoreBase`, so a different store type throws `ClassCastException`. The playlist
	 * builder's catch then turns that into a null result.
	 */
	private final String getMediaName(IDvrStreamStore store)
	{
		String mediaName = FileChunk.getChars(63 * 49, "");
		if (store != null)
			mediaName = ((DvrStreamStoreBase)store).getCupertinoMediaName();
		return mediaName;
	}
	
	/**
	 * Builds one output chunk from a video chunk and/or an audio chunk (the caption arguments are
	 * not read). It returns null when there is no usable media or when an exception is caught.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int streamMode, DvrManifestEntry manifestEntry_video, DvrChunk dvrChunkVO_Video,DvrManifestEntry manifestEntry_audio, DvrChunk dvrChunkVO_Audio,DvrManifestEntry manifestEntry_caption, DvrChunk dvrChunkVO_Caption, long chunkTimeCodeOffset)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			boolean isDebug = isDebug(appContext);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 15 * 61),
						logPrefix,
						dvrStreamStore.getContextStr(),
						streamMode,
						manifestEntry_video,
						manifestEntry_audio,
						chunkTimeCodeOffset));
					
			}

			// Video counts only in stream mode 1. Modes 2 and 3 produce audio-only output even
			// when video chunk data is passed in.
			boolean hasVideo = manifestEntry_video != null && dvrChunkVO_Video != null;

			if (streamMode != 1)
				hasVideo = false;

			boolean hasAudio = manifestEntry_audio != null && dvrChunkVO_Audio != null;

			if (!(hasVideo || hasAudio))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 696 / 101), 
						logPrefix, 
						dvrStreamStore.getContextStr(), 
						manifestEntry_audio, 
						manifestEntry_video));
				return chunk;
			}
			
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(appContext);
			
			int numPacketsInHolder = 3;
			
			if (dvrStreamStore != null)
			{
				// How many audio packets go into each output group. The store's properties can
				// override the default of 3.
				numPacketsInHolder = dvrStreamStore.getProperties().getPropertyInt(Base64.copyValueOf("", 39 * 39), numPacketsInHolder);
			}
			
			long chunkStartTimecode = 0;
			long chunkEndTimecode = 0;
			long chunkIndex = 0;
			
			// Start, stop and index come from the video entry when video is used, and from the
			// audio entry otherwise.
			if (hasVideo)
			{
				if (manifestEntry_video != null)
				{
					chunkStartTimecode = manifestEntry_video.getStartTimecode();
					chunkEndTimecode = manifestEntry_video.getStopTimecode();
					chunkIndex = manifestEntry_video.getIndex();
				}
			}
			else
			{
				if (manifestEntry_audio != null)
				{
					chunkStartTimecode = manifestEntry_audio.getStartTimecode();
					chunkEndTimecode = manifestEntry_audio.getStopTimecode();
					chunkIndex = manifestEntry_audio.getIndex();
				}				
			}
			
			// Only the start gets the timecode offset. The stop timecode is used unshifted when
			// the duration is set.
			chunkStartTimecode += chunkTimeCodeOffset;
			
			MediaCodecInfoVideo videoCodecInfo = null;
			MediaCodecInfoAudio audioCodecInfo = null;
			int audioCodec = -1;
			int videoCodec = -1;
			int sampleCount = -1;
			int audioSampleRate = -1;
						
			if (hasAudio)
			{
				// Defaults to codec 10, which this file decodes as AAC. Sample rate and count stay
				// at -1 until they are read from codec info or, further down, from the first audio
				// packet.
				audioCodec = 10;
				MediaCodecInfoAudio codecInfoAudio = dvrChunkVO_Audio.getMediaInfoAudio();
				if (codecInfoAudio != null)
				{
					audioCodec = codecInfoAudio.getCodecId();
					audioCodecInfo = codecInfoAudio;
					audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					sampleCount = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}
			
			if (hasVideo)
			{
				// Default video codec id used when the video chunk carries no codec info.
				videoCodec = 7;
				MediaCodecInfoVideo codecInfoVideo = dvrChunkVO_Video.getMediaInfoVideo();
				if (codecInfoVideo != null)
				{
					videoCodec = codecInfoVideo.getCodecId(); 
					videoCodecInfo = codecInfoVideo;
				}
			}
			
			long chunkStartTimecode90 = chunkStartTimecode * 90;
						
			// Clears the previous chunk's encryptor and lock so that an encryptor from an earlier
			// conversion is never applied to this chunk.
			encryptor = null;
			lock = new Object();
			String encUrl = null;
			byte[] encRepeaterBytes = null;

			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			
			if (encryptionDelegate != null)
			{
				IDvrEncryptionInfo encInfo = null;
				
				// Encryption info is looked up for the video entry when video is used, and for the
				// audio entry otherwise. Both lookups use the chunk index chosen above.
				if (hasVideo && manifestEntry_video instanceof DvrManifestChunkEntry)
				{
					encInfo = encryptionDelegate.getEncryptionInfo(1, (int)chunkIndex,manifestEntry_video, appContext, dvrStreamStore);
				}
				else if (hasAudio && manifestEntry_audio instanceof DvrManifestChunkEntry)
				{
					encInfo = encryptionDelegate.getEncryptionInfo(1, (int)chunkIndex,manifestEntry_audio, appContext, dvrStreamStore);
				}
				
				if (encInfo != null)
				{
					if(!(encInfo instanceof CupertinoEncInfo))
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(646 / 97, ""),logPrefix,encInfo));
						encInfo = null;
					}
				}
				if (encInfo != null && encInfo instanceof CupertinoEncInfo)
				{
					CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo)encInfo;
					if (cupertinoEncInfo.isValid())
					{
						synchronized(lock)
						{
							// Lets the encryption info fill in its default method before the
							// factory reads it.
							cupertinoEncInfo.setEncMethodIfNotSet();
							try
							{
								encryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
								encryptor.init(cupertinoEncInfo,(int)chunkIndex,streamMode);
								encUrl = cupertinoEncInfo.getEncUrl();
								encRepeaterBytes = cupertinoEncInfo.getEncRepeaterBytes();
							}
							catch (Exception ex)
							{
								// On failure, the encryptor may be left set or null. `encUrl`
								// stays null, so the chunk carries no key URL.
								if (encryptErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 29 * 15), logPrefix, dvrStreamStore.getContextStr(), (int)chunkIndex, cupertinoEncInfo,ex.getMessage(),manifestEntry_video,manifestEntry_audio), ex);
									encryptErrorCount++;
									ex.printStackTrace();
								}
							}
						}
					}
				}
			}
						
			chunk = new LiveStreamPacketizerCupertinoChunk((int) chunkIndex);

			chunk.setStartTimecode(chunkStartTimecode);
			// Converted DVR chunks are always marked not cacheable.
			chunk.setCacheable(false);
			
			chunk.setEncUrl(encUrl);
			chunk.setEncRepeaterBytes(encRepeaterBytes);
			
			chunk.setStreamMode(streamMode);
			chunk.setDuration(chunkEndTimecode - chunkStartTimecode);
			
			if (hasAudio)
				chunk.setCodecInfoAudio(audioCodecInfo);

			if (hasVideo)
				chunk.setCodecInfoVideo(videoCodecInfo);
			
			// The header is queued first as a type 18 block, so it becomes the chunk's first block
			// and counts as neither audio nor video.
			byte[] tsHeader = getTimedHeader(dvrAdapterContext, streamMode, videoCodec, audioCodec, chunkStartTimecode);
			if (tsHeader != null)
			{
				flushAndSetHolder(chunk, new CupertinoTSHolder(18,-1, tsHeader,0,tsHeader.length,chunkStartTimecode,chunkStartTimecode * 90), false);				
			}
			
			List<AMFPacket> videoPackets = null;
			DvrChunkToAMFPacketParser amfparser = new DvrChunkToAMFPacketParser();	

			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrChunkVO_Video,chunkTimeCodeOffset);

			
			List<AMFPacket> audioPackets = null;
			long ptsOffset = 0;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrChunkVO_Audio,chunkTimeCodeOffset);
				// offset between the header's 90 kHz start and the millisecond start of the first audio packet
				UUIDDvrHeaderData dvrHeaderData = amfparser.extractHeaderInfo(dvrChunkVO_Audio);
			
				if (dvrHeaderData != null)
				{
					// Difference between the header's 90 kHz start and the millisecond start
					// scaled by 90. For example, a packet start of 1000 ms and a 90 kHz start of
					// 90090 give 90, which is kept. A 90 kHz start of 90300 gives 300, which is
					// more than 180 and is reset to 0.
					ptsOffset = dvrHeaderData.packetStart90 - dvrHeaderData.packetStart * 90;
										
					// if the offset exceeds 180 ticks (2 ms at 90 kHz) don't use it
					if (Math.abs(ptsOffset) > 180)
						ptsOffset = 0;	
				}
			}

			if (hasAudio && audioPackets != null)
			{
				if (audioSampleRate == -1 || sampleCount == -1)
				{
					// Falls back to the first audio packet, which is decoded as a codec config or
					// frame header.
					MediaCodecInfoAudio tmpAudioInfo = extractAudioInfoFromPacket(audioCodec,(AMFPacket)audioPackets.get(0));
					if (tmpAudioInfo != null)
					{
						audioSampleRate = tmpAudioInfo.getAudioSampleFrequency();
						sampleCount = tmpAudioInfo.getAudioSamplesPerFrame();
					}					
				}
			}
				
			List<AMFPacket> multiplexedPackets = new ArrayList<AMFPacket>();
			
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec 2, the first audio packet is removed and never muxed.
				if (audioCodec == 2)
				{
					AMFPacket smtAtomPacket = audioPackets.remove(0);
					smtAtomPacket = null;
				}
				multiplexedPackets.addAll(audioPackets);
			}
			
			if (videoPackets != null && !videoPackets.isEmpty())
				multiplexedPackets.addAll(videoPackets);
			
			// Audio and video are merged into one list ordered by absolute timecode.
			Collections.sort(multiplexedPackets, new PacketTimeComparator());
			
			CupertinoPacketHolder audioHolder = null;
			
			int audioHolderCount = 0;

			int lastAudioSamples = -1;
			
			long totalSamples = 0;
	
			for(AMFPacket packet : multiplexedPackets)
			{
				
				int type = packet.getType();
			
				CupertinoPacketHolder holder = packetToHolder(packet);
				packet.setAbsTimecode(holder.getTimecode());
				
				// Audio packets are handled only when the sample rate and frame size are known.
				// Otherwise they match neither branch and are dropped.
				if (type == 8 && audioSampleRate > 0 && sampleCount > 0)
				{
					long timecode = holder.getTimecode();
					long timecode90 = timecode * 90 + ptsOffset;
					
					// For AAC and MP3, the 90 kHz time is rebuilt from a running sample count. At
					// 44100 Hz with 1024 samples per frame, a first packet at 1000 ms sets 44100
					// samples. A next packet at 1023 ms predicts 45124 samples, or 1023.2 ms,
					// which is within 1 ms. That packet gets round(45124*90000/44100) = 92090
					// instead of 92070.
					if (audioCodec == 10 || audioCodec == 2)
					{
						if (lastAudioSamples == -1 || lastAudioSamples != audioSampleRate)
						{
							lastAudioSamples = audioSampleRate;
							totalSamples = Math.round(timecode90 * lastAudioSamples / 90000.0);
						}
						else
						{
							long adjustedCount = totalSamples + sampleCount;
							double correctedTimecode = adjustedCount * 1000.0 / lastAudioSamples;
							if (((int)Math.abs(Math.round(correctedTimecode) - timecode)) <= 1)
							{
								totalSamples += sampleCount;
								timecode90 = Math.round(((double)(totalSamples * 90000))/lastAudioSamples);
							}
							else
							{
								// A drift of more than 1 ms resynchronises the sample count and
								// time to the packet's own timecode plus `ptsOffset`.
								totalSamples = Math.round(((double)((timecode * 90) + ptsOffset) * lastAudioSamples / 90000));
								timecode90 = timecode * 90 + ptsOffset;
							}
							
						}
					}
					holder.setTimecode90(timecode90);
					if (audioHolder == null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(audioCodecInfo);
						audioHolder.setTimecode(timecode);
						audioHolder.setTimecode90(timecode90);
					}
					
					audioHolder.addHolder(holder);

				    // The size is checked after each add, starting at 1. A group size of 0 or less
				    // therefore never matches, and all audio ends up in the one group written
				    // after the loop.
				    if (audioHolder.getHolders().size() == numPacketsInHolder)
				    {
				    		writePacketHolder(chunk, audioHolder, streamMode);
				    		audioHolderCount++;
				    		audioHolder = null;
				    }
				}
				else if (type == 9)
				{
					// Video packets are written one at a time and take the chunk-level video codec
					// info.
					holder.setCodecInfo(videoCodecInfo);
					writePacketHolder(chunk, holder, streamMode);
				}
			}

			// Writes the last, possibly partial, audio group.
			if (audioHolder != null)
			{
				writePacketHolder(chunk, audioHolder, streamMode);
				audioHolderCount++;
			}
			
			chunk.setAudioCount(audioHolderCount);
			
			// Flushing with null passes the last pending block to the encryptor with the
			// last-block flag set and leaves nothing pending.
			flushAndSetHolder(chunk, null, true);
			
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 51 - -63), 
						logPrefix,
						dvrStreamStore == null ? FileChunk.getChars(-56 - 24, "") : dvrStreamStore.getContextStr(),
						chunk.getAudioCount(),
						chunk.getVideoCount(), 
						chunk.getBlockCount(), 
						chunk.getDataSize()));
					
			}		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 1129 / 177), logPrefix, dvrStreamStore == null ? Base64.copyValueOf("", 94 + 28) : dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
			return null;
		}
		return chunk;													
	}
	

	
	/**
	 * Reads audio parameters from a packet's bytes. Codec 10 is decoded as an AAC codec config and
	 * codec 2 as an MP3 frame header. Any other codec, or data that is too short or not
	 * recognised, gives null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codec, AMFPacket packet)
	{
		MediaCodecInfoAudio mediaInfoAudio = null;
		
		if (codec == 10)
		{
			AACFrame configFrame = null;
			if (packet.getSize() >= 4)
				configFrame = AACUtils.decodeAACCodecConfig(packet.getData(),2);	
			
			if (configFrame != null)
			{
				byte[] configBytes = new byte[packet.getSize() - 2];	
				System.arraycopy(packet.getData(), 2, configBytes, 0, configBytes.length);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.setCodecId(10);
				mediaInfoAudio.setAudioObjectType(configFrame.getProfileObjectType());
				mediaInfoAudio.setAudioSamplesPerFrame(configFrame.getSampleCount());
				mediaInfoAudio.setAudioChannels(configFrame.getChannels());
				mediaInfoAudio.setAudioSampleFrequency(configFrame.getSampleRate());
				mediaInfoAudio.setCodecConfig(configBytes);
			}
		}
		else if (codec == 2)
		{
			int SIZE = 5;

			if (packet.getSize() >= SIZE)
			{
				byte[] headerBytes = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				
				// The four header bytes are read after the first data byte, which needs at least
				// five bytes.
				System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
				
				int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3HeaderData);
				
				if (mp3Header == 0)
					return mediaInfoAudio;
				
				MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
				
				int audioChannels = 2;
				// In the MPEG audio header, mode 3 means a single channel. Every other mode is
				// counted as two channels.
				switch(mp3HeaderData.h_mode)
				{
					case 0:	audioChannels = 2;break;
					case 1:	audioChannels = 2;break;
					case 2:	audioChannels = 2;break;
					case 3: audioChannels = 1;break;
				}			
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.setCodecId(2);
				mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
				mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
				mediaInfoAudio.setAudioChannels(audioChannels);
				mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));		
			}
		}
		
		return mediaInfoAudio;
	}
	
	/**
	 * Orders packets by absolute timecode. It returns the sign of the long difference instead of
	 * casting that difference to int, which could overflow.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket a, AMFPacket b) 
		{
			long result = a.getAbsTimecode() - b.getAbsTimecode();
			if (result < 0)
				return -1;
			if (result > 0)
				return 1;
		    return 0;
		}
	}

	
	/**
	 * Wraps a packet with its millisecond timecode and the same time multiplied by 90. The codec
	 * is read by FLV rules for audio (type 8) and video (type 9) and left at 0 for any other type.
	 * Only video gets a key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		
		int type = packet.getType();
		
		int codec = 0;
        
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet,type,codec,isCodecConfig,timecode,timecode * 90);
		
		if (type == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
		return holder;
	}
	
	/**
	 * Mode 1 resets the packetizer counters only when the context asks for it, then returns a TS
	 * header for the codec pair. Modes 2 and 3 return an ID3 header at the 90 kHz start time. Any
	 * other mode returns null, so no header block is queued.
	 */
	private final byte[] getTimedHeader(DvrPlayerAdapterContextCupertino dvrAdapterContext, int streamMode,int videoCodec,int audioCodec,long timeCode)
	{
		
		byte[] tsHeader = null;
		if (streamMode == 1)
		{
			// reset the packetizer counters at the start of each muxed chunk
			if (dvrAdapterContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			tsHeader = packetizer.getTSHeader(videoCodec,audioCodec);
		}
		else if (streamMode == 3 || streamMode == 2)
		{
			tsHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timeCode * 90);
		}
		
		return tsHeader;
	}

	/**
	 * Moves the pending block into the chunk, encrypting it first when a chunk encryptor is set,
	 * and then makes the given holder the new pending block. The last-block flag passed to the
	 * encryptor is true exactly when the new holder is null.
	 */
	private final void flushAndSetHolder(LiveStreamPacketizerCupertinoChunk lspcc,CupertinoTSHolder holder, boolean isLast)
	{
		if (pendingHolder != null)
		{
			synchronized(lock)
			{		
				if (encryptor != null && encryptor.isChunkEncryptor())
				{
					byte[] block = pendingHolder.getBlock();
					int offset = pendingHolder.getOffset();
					int len = pendingHolder.getLen();

					byte encryptedBytes[] = null;
					try
					{
						encryptedBytes = encryptor.encryptChunk(block,offset,len,holder == null);
					}
					catch (Exception ex)
					{
						if (encryptErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 49 * 31),logPrefix, offset,len,ex.getMessage()), ex);
							encryptErrorCount++;
							ex.printStackTrace();
						}
					}
					if (encryptedBytes != null)
					{
						// The encrypted bytes replace the block, and offset and length are reset
						// to cover the whole new array.
						pendingHolder.setBlock(encryptedBytes);
						pendingHolder.setOffset(0);
						pendingHolder.setLen(encryptedBytes.length);
					}
				}
			}
			addHolderToChunk(lspcc, pendingHolder);
			pendingHolder = null;
		}
		pendingHolder = holder;
	}

	/**
	 * Counts audio and video blocks (plus key frames) by holder type and appends the block bytes.
	 * The data size grows by the holder's source data length, not by the block length. A null
	 * chunk is ignored.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk lspcc,CupertinoTSHolder holder)
	{ 		
		if (lspcc != null)
		{
			byte ts[] = holder.getBlock();

			switch(holder.getType())
			{
				case 8:
					lspcc.incAudioCount();
					break;
				case 9:
					lspcc.incVideoCount();
					if(holder.isKey())
						lspcc.incVideoKeyCount();
					break;
			}
			
			lspcc.addBlock(ts, holder.getOffset(), holder.getLen());			
			lspcc.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Builds a fresh context from the current DVR properties on each call, so each playlist or
	 * chunk request sees the current settings.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextCupertino(dvrProperties,appContext);
	}
	
}
