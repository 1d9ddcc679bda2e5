/*
 * Manages one output of a transcoding session: it publishes the destination stream, and it
 * rebuilds that stream's metadata from the incoming metadata plus the encoder's current video and
 * audio codec info. Callers construct it from a destination, then call init with the source stream
 * to resolve the output name and create the publisher. Later, reset, close and shutdown rearm it,
 * close its stream or tear it down. Metadata enters through the update methods, which rebuild a
 * candidate list and queue it in pendingOnMetadata; sendOnMetadataUpdate later drains that queue
 * and hands a packet to the session's data encoder worker. One lock object guards the shared
 * fields, and getLock exposes it to callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name=null;
	private TranscoderSession session=null;
	private TranscoderStreamDestination destination=null;
	private String dstStreamName=null;
	private String dstStreamExt=null;
	private String srcStreamName=null;
	private Publisher publisher=null;
	/**
	 * Guards the fields below. It is exposed through getLock so collaborators can synchronize on
	 * the same monitor.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoInfo=null;
	private MediaCodecInfoAudio audioInfo=null;
	/**
	 * Raw body of the most recent incoming metadata packet. It is parsed again on every rebuild,
	 * so a codec-info update can be reapplied over it.
	 */
	private byte[] onMetadataBytes=null;
	/**
	 * Serialization of the last list sent, taken before any name item is prefixed. It therefore
	 * has the same form a rebuild produces, so identical rebuilds are not queued again.
	 */
	private byte[] lastSentBytes=null;
	/**
	 * Rebuilt list waiting for sendOnMetadataUpdate; null when nothing is queued.
	 */
	private AMFDataList pendingOnMetadata=null;
	/**
	 * Timecode saved with the queued list and stamped on the outgoing packet; -1 until something
	 * is queued.
	 */
	private long absTimecode=-1L;
	/**
	 * True means the queued list goes out as it is; false makes sendOnMetadataUpdate prefix a name
	 * item first.
	 */
	private boolean metadataUpdate=false;
	/**
	 * Both start true, and reset and close set them back to true.
	 */
	private boolean sendPublisherCodecConfigVideo=true;
	private boolean sendPublisherCodecConfigAudio=true;
	/**
	 * One-shot flags consumed by the getAndClear methods.
	 */
	private boolean logEncoderStartAudio=true;
	private boolean logEncoderStartVideo=true;

	/**
	 * Splits the configured destination stream name into a base name and an extension; init
	 * expands the base name later.
	 */
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();

		String dstStreamNameExpanded = destination.getStreamName();

		// Index 0 of the result is kept as the name and index 1 as the extension.
		String[] aDstStreamNameExpanded = ModuleUtils.decodeStreamExtension(dstStreamNameExpanded, FileChunk.getChars(39 * 9, ""));

		this.dstStreamName = aDstStreamNameExpanded[0];
		this.dstStreamExt = aDstStreamNameExpanded[1];
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}
	
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			// Records the source name and expands the destination name against a map holding it.
			// The expanded value overwrites dstStreamName, so later calls see the expanded result,
			// not the value the constructor set.
			srcStreamName = stream.getName();
			
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put(FileChunk.getChars(44 - -52, ""), srcStreamName);
			
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, valueMap);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.copyValueOf("", 989 / 249)+appInstance.getContextStr()+""+stream.getName() + Base64.copyValueOf("", 982 / 172)+dstStreamName);

		// The publisher is built outside the lock, so creating and publishing it does not hold the
		// monitor other threads use.
		Publisher tempPublisher = null;

		try
		{
			tempPublisher = Publisher.createInstance(appInstance);
			// Extension and stream type are set before createStream, and the stream is tagged
			// before publish is called.
			tempPublisher.setFileExtension(this.dstStreamExt);
			tempPublisher.setStreamType(appInstance.getStreamType());

			tempPublisher.createStream();

			IMediaStream dstStream = tempPublisher.getStream();
			dstStream.setTranscodeResult(true);
			
			// tag the stream with a hash of its extension, name and the server info value
			byte[] dstAddr = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			byte [] buff = (this.dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(dstAddr) + FileChunk.getChars(3 * 3, "")).getBytes();
			// Starting from Integer.MAX_VALUE, each step multiplies the running value by 16777619
			// (1+2+16+128+256+16777216 from the shifts) with 32-bit wraparound, then XORs in the
			// byte. Bytes come from getBytes in the platform charset and are sign-extended, so a
			// byte of 0x80 or above also flips the top 24 bits.
			int hash=Integer.MAX_VALUE;
			for(int i=0;i<buff.length;i++)
				hash = (hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ buff[i];
			// Masking clears the sign bit so the tag is never negative; for example -5
			// (0xFFFFFFFB) becomes 0x7FFFFFFB.
			int dstStreamTss = (hash&0x7fffffff);
			((MediaStream)dstStream).setTss(dstStreamTss);
			
			tempPublisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(dstStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", -65 - -4)+appInstance.getContextStr()+""+stream.getName() + Base64.copyValueOf("", 31 * 43)+dstStreamName+Base64.copyValueOf("", 57 + 94)+e.toString());
			e.printStackTrace();
		}

		// The swap happens only if tempPublisher was set. Any previous publisher is unpublished
		// and closed first. If createInstance itself threw, tempPublisher stays null and the old
		// publisher is kept.
		synchronized (lock)
		{
			if (tempPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 29 * 17)+dstStreamName+FileChunk.getChars(39 * 53, "")+e.toString());
						e.printStackTrace();
					}
					
				}

				publisher = tempPublisher;
			}
		}
	}
	
	/**
	 * Rearms both codec-config flags. If the publisher's stream supports timecode control, its
	 * timecodes are reset. The publisher stays published.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream publisherStream = publisher.getStream();
					if (publisherStream != null && publisherStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)publisherStream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 879 / 171)+dstStreamName+Base64.copyValueOf("", -31 - 42)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rearms the codec-config flags, closes the publisher's stream, then marks that stream open
	 * again. Unlike shutdown, the publisher is neither unpublished nor dropped.
	 */
	public void close()
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream publisherStream = publisher.getStream();
					if (publisherStream != null)
					{
						publisherStream.close();
						publisherStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(19 * 27, "")+dstStreamName+FileChunk.getChars(50 - -21, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unpublishes and closes the publisher, then clears the field even if that failed. Afterwards
	 * getPublisher returns null and init can install a new publisher.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(70 + 26, "")+dstStreamName+FileChunk.getChars(793 / 212, "")+e.toString());
					e.printStackTrace();
				}
			}
			
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the new codec info under the lock, then rebuilds with pendingUpdate false, so the
	 * result is queued only if its bytes differ from the last sent list.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoInfo)
	{
		synchronized (lock)
		{
			this.videoInfo = videoInfo;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * Works like the video variant: it stores the info, then rebuilds and queues only on a change.
	 */
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioInfo)
	{
		synchronized (lock)
		{
			this.audioInfo = audioInfo;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * Keeps the packet body for later rebuilds and passes on the negation of pendingUpdate. If
	 * pendingUpdate is true, the rebuilt list is queued only when it differs from the last sent
	 * one. If it is false, the list is always queued and marked as an update, so it goes out
	 * without a name prefix.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long absTimecode, boolean pendingUpdate)
	{
		boolean isUpdate;
		synchronized (lock)
		{
			this.onMetadataBytes = amfPacket.getData();
			isUpdate = !pendingUpdate;
		}

		updateWaitingOnMetadata(absTimecode, isUpdate);
	}

	/**
	 * Starts from the stored incoming list when it parses into the expected shape, otherwise from
	 * a fresh list. It then strips and rebuilds the properties of each transcoded track,
	 * optionally adds transcoder settings, and queues the result for sendOnMetadataUpdate.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean pendingUpdate)
	{
		synchronized (lock)
		{
			AMFDataList oMeta = null;
			IAMFDataObj oMetaObj = null;
			AMFDataArray oMetaArray = null;

			if (onMetadataBytes != null)
			{
				try
				{
					byte [] metaBytes= onMetadataBytes;
					if (metaBytes.length > 0)
					{
						int metaBytesStart = 0;

						// A leading zero byte is skipped; for a 40-byte body starting with 0,
						// parsing covers bytes 1 to 39.
						if (metaBytes[0] == 0)
							metaBytesStart++;

						AMFDataList onMetaData = new AMFDataList(metaBytes, metaBytesStart, metaBytes.length - metaBytesStart);

						// The incoming list is reused only if it has more than one item and its
						// leading string, after one optional marker item is skipped, matches the
						// expected name ignoring case. Any other shape falls through to a fresh
						// list.
						if (onMetaData.size() > 1)
						{
							int metaDataIndex = 0;

							// type 2 is an AMF string
							if (onMetaData.get(metaDataIndex).getType() == 2)
							{
								String metaDataItem = onMetaData.getString(metaDataIndex);

								if (metaDataItem.equals(Base64.copyValueOf("", 17 + 71)))
									metaDataIndex++;

								if (onMetaData.size() > (metaDataIndex + 1))
								{
									if (onMetaData.get(metaDataIndex).getType() == 2)
									{
										metaDataItem = onMetaData.getString(metaDataIndex);
										if (metaDataItem.equalsIgnoreCase(Base64.copyValueOf("", 11 + 80)))
										{
											oMeta = onMetaData;
											if (oMeta.size() > 1)
												oMetaObj = (IAMFDataObj)oMeta.get(1);
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Parse failures are logged, not thrown. The rebuild continues with whatever
					// was found before the failure.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 27 * 33)+name+FileChunk.getChars(13 - 1, "")+e.toString());
				}
			}

			// Fallbacks: a new mixed array becomes the property object. When no incoming list was
			// accepted, a new list is built from a name item followed by that object.
			if (oMetaObj == null)
				oMetaObj = new AMFDataMixedArray();

			if (oMeta == null)
			{
				oMeta = new AMFDataList();
				oMeta.add(new AMFDataItem(FileChunk.getChars(39 * 51, "")));
				oMeta.add((AMFData)oMetaObj);
			}
			
			// The nested array holds typed descriptor entries; if it is missing, a new one is
			// created and stored on the object.
			if (oMetaObj != null)
				oMetaArray = (AMFDataArray)oMetaObj.get(FileChunk.getChars(91 + 31, ""));			

			if (oMetaArray == null)
			{
				oMetaArray = new AMFDataArray();
				oMetaObj.put(FileChunk.getChars(29 - 27, ""),oMetaArray);
			}
			
			// For a transcoded video track, nine properties and the last descriptor whose type
			// matches are dropped, then rebuilt from videoInfo. With video pass-through, the
			// incoming values are left untouched.
			if(!destination.isVideoPassThru())
			{
				oMetaObj.remove(FileChunk.getChars(49 * 41, ""));
				oMetaObj.remove(Base64.copyValueOf("", 500 / 111));
				oMetaObj.remove(FileChunk.getChars(25 * 63, ""));
				oMetaObj.remove(Base64.copyValueOf("", 5 + 124));
	
				oMetaObj.remove(Base64.copyValueOf("", 723 / 183));
				oMetaObj.remove(Base64.copyValueOf("", -6 + 122));
				oMetaObj.remove(FileChunk.getChars(7 * 11, ""));
				oMetaObj.remove(Base64.copyValueOf("", 9 * 7));
	
				oMetaObj.remove(FileChunk.getChars(2 + 48, ""));
	
				if (oMetaArray != null)
				{
					// Scanning from the end and breaking after the first hit removes at most one
					// entry; of two matching entries, the earlier one stays.
					for (int i = oMetaArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj aItem = (AMFDataObj) oMetaArray.get(i);
						String aType = aItem.getString(FileChunk.getChars(48 + 15, ""));
						if (aType != null && aType.equalsIgnoreCase(Base64.copyValueOf("", 693 / 185)))
						{
							oMetaArray.remove(i);
							break;
						}
					}
				}
				
				// If videoInfo is null, the old values have already been removed and nothing is
				// added back.
				if (videoInfo != null)
				{
					int videoWidth = videoInfo.getVideoWidth();
					int videoHeight = videoInfo.getVideoHeight();
					int coreWidth = videoInfo.getVideoWidth();
					int coreHeight = videoInfo.getVideoHeight();
	
					int displayWidth = videoInfo.getDisplayWidth();
					int displayHeight = videoInfo.getDisplayHeight();
	
					double frameRate = 0;
	
					AMFDataObj oMetaArrayItem = new AMFDataObj();
					oMetaArrayItem.put(FileChunk.getChars(1155 / 194, ""), "");
					byte[] codecConfig = videoInfo.getCodecConfig();
					
					// Only codec id 7 has its codec config parsed as AVCC. Other ids keep the
					// sizes from videoInfo and a frame rate of zero.
					if (codecConfig != null)
					{
						switch (videoInfo.getCodecId())
						{
							case 7:
								{
									try
									{
										H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
										if (codecParts != null)
										{
											String profileLevelIdStr = codecParts.getProfileLevelIdStr();
											String spsPps = codecParts.getSpropParameterSetsStr();
	
											oMetaArrayItem.put(FileChunk.getChars(-24 - 36, ""), profileLevelIdStr);
											oMetaArrayItem.put(FileChunk.getChars(938 / 219, ""), spsPps);
										}
	
										H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
										if (codecConfigInfo != null)
										{
											oMetaArrayItem.put(FileChunk.getChars(-26 - -57, ""), codecConfigInfo.toString());
											
											// Sizes come from the decoded config only when
											// videoInfo reports both width and height as
											// non-positive. For 0x0 and a 1280x720 config, the
											// video and display sizes take the config's display
											// size and the core size takes its coded width and
											// height.
											if (videoWidth <= 0 && videoHeight <= 0)
											{
												videoWidth = codecConfigInfo.displayWidth;
												videoHeight = codecConfigInfo.displayHeight;
												coreWidth = codecConfigInfo.width;
												coreHeight = codecConfigInfo.height;
												displayWidth = codecConfigInfo.displayWidth;
												displayHeight = codecConfigInfo.displayHeight;
											}
											
											frameRate = codecConfigInfo.frameRate;
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 117 / 35)+name+FileChunk.getChars(-62 - -19, "")+e.toString());
									}
								}
								break;
						}
					}
					
					oMetaObj.put(FileChunk.getChars(80 + 39, ""), FLVUtils.videoCodecToMetaDataString(videoInfo.getCodecId()));
	
					// Sizes are written only when both dimensions are positive, so a single zero
					// dimension leaves all six out.
					if (videoWidth > 0 && videoHeight > 0)
					{
						oMetaObj.put(FileChunk.getChars(166 / 34, ""), new AMFDataItem(videoWidth));
						oMetaObj.put(Base64.copyValueOf("", 844 / 182), new AMFDataItem(videoHeight));
	
						oMetaObj.put(FileChunk.getChars(9 * 31, ""), new AMFDataItem(coreWidth));
						oMetaObj.put(Base64.copyValueOf("", 21 + 96), new AMFDataItem(coreHeight));
	
						oMetaObj.put(Base64.copyValueOf("", 993 / 216), new AMFDataItem(displayWidth));
						oMetaObj.put(Base64.copyValueOf("", 29 - 16), new AMFDataItem(displayHeight));
					}
	
					// A frame rate of zero, as for any codec id other than 7, is not written.
					if (frameRate > 0)
						oMetaObj.put(Base64.copyValueOf("", 52 - 11), new AMFDataItem(frameRate));
	
					TranscoderStreamDestinationVideo videoDstTranscoder = destination.getVideo();
					if (videoDstTranscoder != null)
					{
						// The configured bitrate is divided by 1024 with integer division, so
						// 1500000 gives 1464. Zero or negative bitrates are left out.
						int videodatarate = videoDstTranscoder.getBitrate();
						if (videodatarate > 0)
							oMetaObj.put(Base64.copyValueOf("", 937 / 223), new AMFDataItem(videodatarate / 1024));
					}
	
					oMetaArray.add(oMetaArrayItem);
				}
			}
			
			// The same pattern applies to a transcoded audio track: four properties and the last
			// matching descriptor are dropped, then rebuilt from audioInfo.
			if(!destination.isAudioPassThru())
			{
				oMetaObj.remove(Base64.copyValueOf("", 45 * 17));
				oMetaObj.remove(FileChunk.getChars(35 * 53, ""));
				oMetaObj.remove(Base64.copyValueOf("", 25 - -36));
				oMetaObj.remove(FileChunk.getChars(41 - 7, ""));
	
				if (oMetaArray != null)
				{
					for (int i = oMetaArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj aItem = (AMFDataObj) oMetaArray.get(i);
						String aType = aItem.getString(Base64.copyValueOf("", 21 * 51));
						if (aType != null && aType.equalsIgnoreCase(FileChunk.getChars(61 * 39, "")))
						{
							oMetaArray.remove(i);
							break;
						}
					}
				}
				
				if (audioInfo != null)
				{
					AMFDataObj oMetaArrayItem = new AMFDataObj();
					oMetaArrayItem.put(Base64.copyValueOf("", 509 / 125), "");
	
					int audioChannels = audioInfo.getAudioChannels();
					int audioSampleRate = audioInfo.getAudioSampleFrequency();
					byte[] codecConfig = audioInfo.getCodecConfig();
					// The descriptor carries the codec config as hex. For codec id 10 the config
					// is also decoded, and its channel count and sample rate replace the values
					// from audioInfo.
					if (codecConfig != null)
					{
						oMetaArrayItem.put(Base64.copyValueOf("", 55 * 21), BufferUtils.encodeHexString(codecConfig));
						switch (audioInfo.getCodecId())
						{
							case 10:
								{
									try
									{
										AACFrame codecConfigObj = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (codecConfigObj != null)
										{
											oMetaArrayItem.put(Base64.copyValueOf("", 41 * 7), codecConfigObj.toString());
	
											audioChannels = codecConfigObj.getChannels();
											audioSampleRate = codecConfigObj.getSampleRate();
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(81 - 30, "")+name+FileChunk.getChars(276 / 74, "")+e.toString());
									}
								}
								break;
						}
					}
	
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioInfo.getCodecId());
	
					// Unlike the video sizes, channels and sample rate are written even when they
					// are zero.
					oMetaObj.put(FileChunk.getChars(11 * 63, ""), new AMFDataItem(audioChannels));
					oMetaObj.put(FileChunk.getChars(555 / 99, ""), new AMFDataItem(audioSampleRate));
					oMetaObj.put(Base64.copyValueOf("", 891 / 146), new AMFDataItem(audioCodecStr));
	
					TranscoderStreamDestinationAudio audioDstTranscoder = destination.getAudio();
					if (audioDstTranscoder != null)
					{
						int audiodatarate = audioDstTranscoder.getBitrate();
						// Integer division again, so 128000 gives 125.
						if (audiodatarate > 0)
							oMetaObj.put(Base64.copyValueOf("", -26 - -4), new AMFDataItem(audiodatarate / 1024));
					}
					
					oMetaArray.add(oMetaArrayItem);
				}
			}
			
			// When the live transcoder enables it, an object summarizing each destination track's
			// settings is built. It is attached only if it ended up non-empty.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderProps = new AMFDataObj();
	
				TranscoderStreamDestinationAudio trStreamDstAudio = destination.getAudio();
				if (trStreamDstAudio != null)
				{
					if (trStreamDstAudio.isPassThrough())
						transcoderProps.put(FileChunk.getChars(28 - -22, ""), "");	// audio pass through
					else
						transcoderProps.put(FileChunk.getChars(53 * 11, ""), FLVUtils.audioCodecToString(trStreamDstAudio.getCodec()));
	
					// A bitrate string takes precedence over the numeric bitrate.
					if (trStreamDstAudio.getBitrateStr() != null)
						transcoderProps.put(Base64.copyValueOf("", -61 - 30), trStreamDstAudio.getBitrateStr());
					else
						transcoderProps.put(FileChunk.getChars(31 * 7, ""), trStreamDstAudio.getBitrate());
	
					if (!trStreamDstAudio.isPassThrough())
					{
						transcoderProps.put(FileChunk.getChars(108 + 125, ""), trStreamDstAudio.getEncodingParameters().size()>0);
					}
				}
	
				TranscoderStreamDestinationVideo trStreamDstVideo = destination.getVideo();
				if (trStreamDstVideo != null)
				{
					if (trStreamDstVideo.isPassThrough())
						transcoderProps.put(FileChunk.getChars(-52 - 52, ""), ""); // video pass through
					else
						transcoderProps.put(Base64.copyValueOf("", 575 / 118), FLVUtils.videoCodecToString(trStreamDstVideo.getCodec()));
	
					if (trStreamDstVideo.getBitrateStr() != null)
						transcoderProps.put(FileChunk.getChars(36 - 23, ""), trStreamDstVideo.getBitrateStr());
					else
						transcoderProps.put(FileChunk.getChars(618 / 118, ""), trStreamDstVideo.getBitrate());
	
					if (!trStreamDstVideo.isPassThrough())
					{
						transcoderProps.put(Base64.copyValueOf("", -64 - 15), TranscoderStreamUtils.videoEncoderImplementationIdToString(trStreamDstVideo.getCodec(), trStreamDstVideo.getImplementation()));
						transcoderProps.put(Base64.copyValueOf("", 62 + 36), trStreamDstVideo.getProfile().toUpperCase());
						transcoderProps.put(Base64.copyValueOf("", 39 * 49), TranscoderStreamUtils.frameSizeFitModeToString(trStreamDstVideo.getFrameSizeFitMode()));
	
						transcoderProps.put(Base64.copyValueOf("", -19 - 40), trStreamDstVideo.getFrameSizeWidth());
						transcoderProps.put(Base64.copyValueOf("", -36 - -7), trStreamDstVideo.getFrameSizeHeight());
	
						transcoderProps.put(Base64.copyValueOf("", 1 - 16), trStreamDstVideo.isKeyFrameIntervalFollowSource());
						// The keyframe interval is written only when keyframes do not follow the
						// source.
						if (!trStreamDstVideo.isKeyFrameIntervalFollowSource())
							transcoderProps.put(FileChunk.getChars(-61 - -63, ""), trStreamDstVideo.getKeyFrameIntervalInterval());
						
						transcoderProps.put(FileChunk.getChars(869 / 226, ""), trStreamDstVideo.getEncodingParameters().size()>0);
					}
				}
	
				if (transcoderProps.size() > 0)
					oMetaObj.put(Base64.copyValueOf("", 52 - 40), transcoderProps);
			}

			byte[] oMetaBytes = null;
			try
			{
				oMetaBytes = oMeta.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 250 / 40)+name+Base64.copyValueOf("", -63 - 47)+e.toString());
			}

			// pendingUpdate true always queues. Otherwise, bytes identical to the last sent list
			// are not queued. A failed serialize queues nothing, and a newer rebuild replaces any
			// list still waiting.
			if (oMetaBytes != null && (pendingUpdate || !Arrays.equals(oMetaBytes, lastSentBytes)))
			{
				pendingOnMetadata = oMeta;
				this.absTimecode = absTimecode;

				if (pendingUpdate)
					metadataUpdate = true;
			}
		}
	}

	/**
	 * Drains the queued list under the lock and sends it outside the lock, through the data
	 * encoder worker registered under this destination's name. If nothing is queued or no worker
	 * exists, nothing is sent.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] oMetaBytes = null;

		synchronized (lock)
		{
			if (pendingOnMetadata != null)
			{
				try
				{
					oMetaBytes = pendingOnMetadata.serialize();
					lastSentBytes = oMetaBytes;

					// A non-update list gets a string item inserted at position 0 and is
					// serialized again. If that second serialize throws, the first, unprefixed
					// bytes are sent instead.
					if (!metadataUpdate)
					{
						pendingOnMetadata.add(0, new AMFDataItem(FileChunk.getChars(601 / 91, "")));
						oMetaBytes = pendingOnMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(1146 / 220, "")+name+Base64.copyValueOf("", 25 * 63)+e.toString());
				}

				// The queue and the update flag are cleared even when serialization failed, so a
				// failed list is dropped, not retried.
				pendingOnMetadata = null;
				metadataUpdate = false;
			}
		}

		if (oMetaBytes != null)
		{
			// Type 18 is the RTMP AMF0 data message type. The packet is stamped with the timecode
			// saved when the list was queued.
			AMFPacket amfPacketUpdate = new AMFPacket(18, 0, oMetaBytes.length);
			amfPacketUpdate.setAbsTimecode(absTimecode);
			amfPacketUpdate.addData(oMetaBytes, 0, oMetaBytes.length);
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(name);
			if(dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacketUpdate);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{		
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{		
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns the flag and clears it in one locked step, so after the flag is set to true only the
	 * first caller gets true.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean curLogEncoderStartAudio = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return curLogEncoderStartAudio;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{		
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Video counterpart of getAndClearLogEncoderStartAudio, with the same one-shot behaviour.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean curLogEncoderStartVideo = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return curLogEncoderStartVideo;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{		
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
