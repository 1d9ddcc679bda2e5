/*
 * Streams packets from a live stream's buffered play list to one client's output, one call at a
 * time, and remembers its place by packet sequence number between calls. play uses single key
 * frame mode when the play length is zero, and otherwise uses playAll. playAll runs
 * playAllInternal and, once a requested stream switch reaches its target timecode, renames the
 * player's stream and runs playAllInternal again on the new stream. Position and start-of-play
 * flags are read and changed under one shared lock, which the reset methods also take. Each call
 * can thin out video and drop audio by how far the client's confirmed writes trail what was sent.
 * Timecodes are rebased on the first packet sent.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter shared by every LiveTracker this player creates; each new tracker takes the next
	 * value, so a later tracker always compares greater than an earlier one.
	 */
	protected long trackerSeqSource = 0;
	
	protected IMediaStreamPlay stream = null;
    /**
     * Scratch buffer handed to every packet write; checkWorkBuffer grows it to the client's send
     * chunk size and never shrinks it.
     */
    protected byte[] workBuffer = null;
    protected boolean isDebugLog = false;
    
	/**
	 * Sequence number of the last play-list packet examined, whether sent or skipped; the next
	 * call resumes at the packet after it, and -1 means start from the head of the buffer.
	 */
	protected long lastSeq = -1;
	/**
	 * Last relative timecodes sent per packet kind and overall (lastTC); -1 until a packet of that
	 * kind goes out; the getters and the stop log value report these.
	 */
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode subtracted from every later packet; 0 when original timecodes are kept,
	 * and -1 until the first packet is sent.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * Start-of-play flags: each stays true until its one-time work (first key frame and metadata,
	 * capability check, first codec configs) is done, and resetInternal sets them back to true.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart marks that the play-start message went out; sendPlayStop marks that a play
	 * stop is owed before the next play start; sendPlaySwitch marks that a switch notice and
	 * metadata are due before the next packet.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;

	protected long lastSendTime = -1L;
	/**
	 * While true, video packets are dropped until a key frame arrives; it is set at start, after a
	 * sequence gap, while only frame type 1 or no video passes, and when video is switched back
	 * on.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video filter used on the last call: a bit mask over frame types (see testVideoFrame), where
	 * 7 lets every frame type through.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker of the newest call that sent anything; its lastTC is compared with the client's
	 * confirmed write position to estimate lag.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Time span instant-on stepped back into the buffer, subtracted from the lag so that starting
	 * behind the newest packet is not counted as falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the first tracker after a start; lag is computed only from trackers with this
	 * sequence or later, so trackers from before a reset are ignored.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall clock time at which the buffer-fill wait began, or -1 before the first wait.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound on how long the buffer-fill wait may run, and on the buffer span it waits for.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds: beyond behindDropDFrames only frame types 1 and 2 pass, beyond
	 * behindDropPFrames only type 1, beyond behindDropKFrames no video, and beyond behindDropAudio
	 * audio is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	/**
	 * Receive settings in force on the previous packets, compared with the current ones to detect
	 * when the client turns audio or video on or off.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Set by setName: playLen 0 selects single key frame mode, a positive playLen stops play once
	 * the relative timecode reaches it, and all three go to notifyActionPlay.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	
	/**
	 * playlistEnd makes every later call return 0 until a reset; bufferEmptyOnce records that an
	 * empty play list was seen and blocks the instant-on jump back when there is no buffer-fill
	 * wait.
	 */
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Monitor held while sending and resetting; setLock can replace it so that several objects
	 * share one monitor.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch set by switchName; each call reads it once, and it is cleared when the switch
	 * completes or on reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	/**
	 * When true, absolute timecodes go out unchanged; it is forced on when the client reports
	 * repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packet written; startPacketsSent holds its value at the start of
	 * the current call, so the burst start and end markers wrap only calls that wrote something.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Passed through to StreamUtils.packetOutput; once enough sizes are collected it is recomputed
	 * each call from the average packet size.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight packet sizes, with a running total and a count of every size ever
	 * recorded.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, burst capability is not tested and isBurstCapable keeps its current value.
	 */
	private boolean burstCheck = true;
	
	/**
	 * Created only when the timecode-debug property or debug logging is on; it makes
	 * playAllInternal log the gap between calls and the timing of each packet.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * Per-kind timing baselines: the first 30 packets of each kind refresh the base wall time and
	 * timecode, and each later packet logs base time plus timecode advance minus now. A positive
	 * difference means the packet's timecode is ahead of the wall clock.
	 */
	private class PacketTimecodeDebug
	{
		long videoBaseTime = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioBaseTime = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallTime = -1;
	}
	
	/**
	 * Absolute timecode span and byte total of one call, attached to the write listener's pending
	 * tracker so later calls can see how far delivery has got.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		public LiveTracker()
		{
			// Pre-increment, so the first tracker gets sequence 1, above the initial
			// trackerStartSeq of -1.
			trackerSeq = ++trackerSeqSource;
		}
	}

	public LivePlayer(IMediaStreamPlay stream)
	{
		super();
		this.stream = stream;
	}
	
	public Object  getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns true only when the stream has a client whose testFlashVersion check with an empty
	 * array returns zero or more; without a client it returns false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[]{}) >= 0);
		return false;
	}

	/**
	 * Uses the same client test as isEnhancedSeekCapable, so both capabilities come out equal for
	 * a given client.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[]{}) >= 0);
		return false;
	}
	
	/**
	 * Writes the stream's burst start bytes only when burst capable; a write failure is swallowed
	 * and sending continues.
	 */
	protected void sendBurstStart(OutputStream out,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] data = stream.getBurstStartStop(true);
			try
			{
				out.write(data);
			}
			catch (Exception ex){}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart, with the same capability check and swallowed write failure.
	 */
	protected void sendBurstEnd(OutputStream out,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] data = stream.getBurstStartStop(false);
			try
			{
				out.write(data);
			}
			catch (Exception ex){}
		}
	}

	/**
	 * Every packet of this class goes through here. While the count still equals its value at the
	 * start of the call, the packet is the call's first, so the burst start goes out before it.
	 * The increment later lets playAll and playKeyFrame decide whether to write the burst end.
	 * Returns the byte count from StreamUtils.
	 */
	protected int packetOutput(OutputStream out,IMediaStream stream, AMFPacket packet, long ts, AMFObj amfObj, byte[] workBuffer, int chunkSize) 
	{
		if (startPacketsSent==packetsSent)
			sendBurstStart(out,stream);

		packetsSent++;
		
		return StreamUtils.packetOutput(out, stream, packet, ts, amfObj, workBuffer, chunkSize, referenceWrite);
	}

	/**
	 * Writes a transition sequence for liveStream at timecode ts. The order is: empty audio
	 * packet, a five-byte video packet when the frame type's codec is 7, play status and play
	 * start, another empty audio packet, and metadata behind a type 18 message. Then comes the key
	 * frame, with its codec-7 packet and enhance seek markers around it, and finally audioCodec.
	 * Returns the summed byte count and adds to stats slots 0 to 3.
	 */
	protected int doSwitch(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats, long ts, byte videoFrameType, AMFPacket metaData,AMFPacket audioCodec,AMFPacket videoKeyFrame)
	{
    	int sendLen = 0;
    	
		// Chunk size comes from liveStream's own client, and the work buffer is sized to it before
		// any write.
		int sendChunkSize = ((Client)liveStream.getClient()).getSendChunkSize();

		checkWorkBuffer(sendChunkSize);
		
		AMFPacket audioPacket = new AMFPacket(8, liveStream.getSrc(), 0);
		if (audioPacket != null)
		{
			stats[0] += 0;
			stats[1]++;
			sendLen += packetOutput(out,liveStream,audioPacket,ts,audioObj,workBuffer,sendChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket decodeConfigPacket = null;
		// Only a codec value of 7 in the low nibble produces the extra video packet; for any other
		// codec nothing is built.
		if ((videoFrameType & 0xF) == 7)
		{
			decodeConfigPacket = new AMFPacket(9, liveStream.getSrc(), 5);
			if (decodeConfigPacket != null)
			{
				// Bytes are 0x10 plus the codec nibble, then 2 and three zeros; for example a
				// frame byte 0x27 gives 0x17, 2, 0, 0, 0.
				decodeConfigPacket.addData(new byte[] { (byte)(0x10 + (byte)(videoFrameType & 0xF)), 2, 0x00, 0x00, 0x00 }, 0, 5);
			}
		}

		if (decodeConfigPacket != null)
		{
			stats[2] += decodeConfigPacket.getSize();
			stats[3]++;
			sendLen += packetOutput(out,liveStream,decodeConfigPacket,ts,videoObj,workBuffer,sendChunkSize);
			videoObj.setNew(true);
		}
		
		sendLen += liveStream.sendPlayStatus(out, ts, 1, 0, 0);
		sendLen += liveStream.sendPlayStart(out, liveStream.getName(), true, true, ts, null);
		
		// audio codec
		if (audioPacket != null)
		{
			stats[0] += 0;
			stats[1]++;
			sendLen += packetOutput(out,liveStream,audioPacket,ts,audioObj,workBuffer,sendChunkSize);
			audioObj.setNew(true);
		}

		// meta data
		if (metaData != null)
		{
			ResponseFunction res = null;

			// Type 18 data message stamped with ts and sent just before the metadata packet.
			res = new ResponseFunction(liveStream.getClient(), liveStream.getRespAMFDataObj());
			res.createSeekMessage(FileChunk.getChars(35 - 48, ""));
			res.setSrc(liveStream.getSrc());
			res.setType(18);
			res.setTimecode(ts);
			AMFDataObj dataObj2 = new AMFDataObj();
			dataObj2.put(Base64.copyValueOf("", -41 - 58), new AMFDataItem(Base64.copyValueOf("", 69 + 14)));
			res.addBody(dataObj2);
			sendLen += res.write(out, true, sendChunkSize);
			sendLen += packetOutput(out,liveStream,metaData,ts,dataObj,workBuffer,sendChunkSize);
		}

		// video
		if (videoKeyFrame != null)
		{
			// The key frame's own first byte decides whether a codec-7 packet and enhance seek
			// markers are added.
			byte videoFrameType2 = (byte)videoKeyFrame.getFirstByte();

			AMFPacket seekPacket = null;
			if ((videoFrameType2 & 0xF) == 7)
			{
				seekPacket = new AMFPacket(9, liveStream.getSrc(), 5);
				if (seekPacket != null)
				{
					seekPacket.addData(new byte[] { (byte)(0x10 + (byte)(videoFrameType2 & 0xF)), 2, 0x00, 0x00, 0x00 }, 0, 5);
				}
			}

			// enhance seek
			if (isEnhancedSeekCapable)
			{
				// Enhance seek enable goes before the codec-7 packet and key frame, and disable
				// after them, only when a codec-7 packet was built.
				if (seekPacket != null)
				{
					sendLen += packetOutput(out,liveStream,getEnhanceSeekPacket(liveStream,videoFrameType2,true),ts,videoObj, workBuffer,sendChunkSize);
				}
			}
			
			// video codec
			if (seekPacket != null)
			{
				stats[2] += seekPacket.getSize();
				stats[3]++;
				sendLen += packetOutput(out,liveStream,seekPacket,ts,videoObj,workBuffer, sendChunkSize);
			}

			stats[2] += videoKeyFrame.getSize();
			stats[3]++;
			sendLen += packetOutput(out,liveStream,videoKeyFrame,ts,videoObj,workBuffer, sendChunkSize);
		
			if (isEnhancedSeekCapable)
			{
				if (seekPacket != null)
				{
					sendLen += packetOutput(out,liveStream,getEnhanceSeekPacket(liveStream,videoFrameType2,false),ts,videoObj, workBuffer,sendChunkSize);
				}
			}
		
			if (audioCodec != null)
				sendLen += packetOutput(out,liveStream,audioCodec,ts,videoObj, workBuffer, sendChunkSize); 
		}

		return sendLen;
	}
	
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		// Tuning comes from the parent stream's properties, and each field keeps its default when
		// the property is absent; with no properties, defaults stay and no timecode debug is
		// created.
		WMSProperties props = this.stream.getParent().getProperties();

		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.getChars(97 + 57, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.copyValueOf("", 57 + 105), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.copyValueOf("", 51 * 37), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.copyValueOf("", 1049 / 155), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.getChars(1345 / 247, ""), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(Base64.copyValueOf("", -46 - 1), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.getChars(32 + 8, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.copyValueOf("", 1232 / 197), behindDropKFrames);
			// The audio threshold starts from the key frame threshold just read, so setting only
			// that threshold moves both.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.copyValueOf("", 1105 / 177), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.getChars(105 - 64, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.getChars(45 * 61, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.copyValueOf("", 840 / 187), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.getChars(78 + 77, ""), referenceWrite);
			burstCheck = props.getPropertyBoolean(Base64.copyValueOf("", -36 - 28), burstCheck);
			
			boolean liveDebugPacketTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", -63 - -4),false);
			if (liveDebugPacketTimecodes || this.isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}
	
	protected boolean testVideoFrame(int videoFilter, int firstByte)
	{
		// Frame type (bits 4 and 5 of the first byte) maps type 1 to bit 1, type 2 to bit 2 and
		// type 3 to bit 4. With filter 3, byte 0x27 tests 2 and passes, while 0x37 tests 4 and is
		// dropped. Type 0 shifts by -1, which Java masks to 31, so it matches none of the filters
		// 0, 1 or 3.
		int test = 0x01 << (((firstByte & 0x30) >> 4) - 1);
		if ((videoFilter & test) != 0)
			return true;
		return false;
	}
	
	/**
	 * Reallocates only when the buffer is absent or shorter than len; the old contents are not
	 * copied.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean create = false;
		if (workBuffer == null)
			create = true;
		else if (workBuffer.length < len)
			create = true;
		if (create)
			workBuffer = new byte[len];
	}

	/**
	 * Builds a two-byte video packet: 0x50 OR the codec nibble, then 0 to enable or 1 to disable.
	 * Callers put the enable form before a key frame and the disable form after it.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoFrameType, boolean enable)
	{
		AMFPacket enhanceSeekPacket = new AMFPacket(9, stream.getSrc(), 2);
		enhanceSeekPacket.addData(new byte[] { (byte)(0x50 | (byte)(videoFrameType & 0xF)), (byte)(enable ? 0x00: 0x01) }, 0, 2);
		return enhanceSeekPacket;
	}

	/**
	 * Single key frame mode used when playLen is 0. Under the lock it sends play start if needed;
	 * on the first call it also sends metadata, video codec config, the newest key frame between
	 * enhance seek markers, an empty audio packet and a codec-7 packet. It then logs the stop and
	 * sends play status and play stop.
	 */
	protected int playKeyFrame(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int sendLen = 0;
		
		// A closed stream or an ended play list sends nothing and leaves the burst markers
		// untouched.
		if (!stream.getParent().isOpen())
			return 0;
		
		if (this.playlistEnd)
			return 0;
		
		// Snapshot of the packet count, so packetOutput emits the burst start before the first
		// write and the end check below sees whether anything went out.
		startPacketsSent = packetsSent;

		synchronized(lock)
		{
			int sendChunkSize = ((Client)stream.getParent().getClient()).getSendChunkSize();

			checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if (burstCheck)
				isBurstCapable = isBurstCapable(stream.getParent());

			int sendPacketType = -1;
			
			AMFPacket keyFramePacket = getLastKeyFrame(liveStream);
			
			if (keyFramePacket != null)
			{
				// Stays 0, so every packet in this mode carries timecode 0.
				long keyFrameTS = 0;

				int videoCodec = FLVUtils.getVideoCodec(keyFramePacket.getFirstByte());
				
				if (!sentPlayStart)
				{
					// A play stop still owed from an earlier start is sent before the new play
					// start.
					if (sendPlayStop)
					{
						sendLen += stream.getParent().sendPlayStop(out, keyFrameTS, stream.getParent().getName());
						sendPlayStop = false;
					}

					sendLen += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), keyFrameTS, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop  = true;
					stream.getParent().setSendPlayStopLogEvent(true);
					
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 47 * 29), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.copyValueOf("", 55 * 49), "", 200, stream.getParent().getName());
					
					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

					// Marking all three channel objects new after play start makes the next packet
					// on each channel start fresh.
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
				if (sendFirstKeyFrame)
				{
					// send meta data
					IMediaStreamMetaDataProvider provider = liveStream.getMetaDataProvider();
					if (provider != null)
					{
						List<AMFPacket> packets = new ArrayList<AMFPacket>();
						provider.onStreamStart(packets, 0);
						if (packets.size() > 0)
						{
							ResponseFunction res = null;
							
							res = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
							res.createSeekMessage(FileChunk.getChars(120 - 114, ""));
							res.setSrc(stream.getParent().getSrc());
							res.setType(18);
							res.setTimecode(keyFrameTS);
							AMFDataObj dataObj2 = new AMFDataObj();
							dataObj2.put(FileChunk.getChars(-36 - -29, ""), new AMFDataItem(FileChunk.getChars(11 * 43, "")));
							res.addBody(dataObj2);
							sendLen += res.write(out, true, sendChunkSize);
							
							for(AMFPacket packet : packets)
								sendLen += packetOutput(out,stream.getParent(),packet,keyFrameTS,dataObj,workBuffer,sendChunkSize);
						}
					}
				
					boolean sendSeek = false;
					if (sendFirstVideoFrame)
					{
						// Video codec config is looked up at the key frame's own absolute
						// timecode, so it matches that frame.
						AMFPacket videoCodec2 = liveStream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
						if (videoCodec2 != null)
							sendLen += packetOutput(out,stream.getParent(),videoCodec2,keyFrameTS,videoObj,workBuffer,sendChunkSize);
						sendFirstVideoFrame = false;
						sendSeek = true;
					}
					if (sendSeek && isEnhancedSeekCapable)
						sendLen += packetOutput(out,stream.getParent(),getEnhanceSeekPacket(stream.getParent(),keyFramePacket.getFirstByte(),true),keyFrameTS,videoObj,workBuffer,sendChunkSize);

					stats[2] += keyFramePacket.getSize();
					stats[3]++;
					sendLen += packetOutput(out,stream.getParent(),keyFramePacket,keyFrameTS,videoObj,workBuffer,sendChunkSize);
			
					if (sendSeek && isEnhancedSeekCapable)
						sendLen += packetOutput(out,stream.getParent(),getEnhanceSeekPacket(stream.getParent(),keyFramePacket.getFirstByte(),false),keyFrameTS,videoObj,workBuffer,sendChunkSize);
					
					AMFPacket audioHeader = new AMFPacket(8, liveStream.getSrc(), 0);
					if (audioHeader != null)
					{
						stats[0] += 0;
						stats[1]++;
						sendLen += packetOutput(out,stream.getParent(),audioHeader,keyFrameTS,audioObj,workBuffer,sendChunkSize);
						audioObj.setNew(true);
					}
					if (videoCodec == 7)
					{
						AMFPacket videoHeader = new AMFPacket(9, liveStream.getSrc(), 5);
						if (videoHeader != null)
						{
							stats[2] += 5;
							stats[3]++;
							videoHeader.addData(new byte[] { 0x17, 2, 0x00, 0x00, 0x00 }, 0, 5);
							sendLen += packetOutput(out,stream.getParent(),videoHeader,keyFrameTS,videoObj,workBuffer,sendChunkSize);
						}
					}
					
					// The stop log event and notifyActionStop fire only once per start, guarded by
					// the flag set at play start.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.copyValueOf("", 72 + 58), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}
					
					sendLen += stream.getParent().sendPlayStatus(out, keyFrameTS,  2, 0, 0); // stop data
					sendLen += stream.getParent().sendPlayStop(out, keyFrameTS, stream.getParent().getName());
					
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				// Set whenever a key frame was found, so every later call returns 0 until a reset;
				// with no key frame nothing is sent and the next call tries again.
				playlistEnd = true;
			}
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,stream.getParent());
	
		return sendLen;
	}
	
	/**
	 * Provides ability to override the default play packets return. 
	 */
	protected List getPlayPackets(IMediaStream mediaStream)
	{
		// Default source of the play list; the rest of the class indexes this list by position and
		// sequence number.
		return mediaStream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream liveStream)
	{
		return liveStream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream liveStream)
	{
		return liveStream.getLastPacket();
	}
	
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		// Scans from newest to oldest and keeps the first audio (type 8) and video (type 9)
		// absolute timecodes it meets; -1 stays when a kind is absent. For example, with video at
		// 900 and audio at 880 and 860 at the end, it returns [880, 900].
		long[] tc = new long[2];
		tc[0] = -1;
		tc[1] = -1;
		for(int i=packets.size()-1;i>=0;i--)
		{
			AMFPacket packet = packets.get(i);
			int packetType = packet.getType();
			long packetTC = packet.getAbsTimecode();
			if (packetType == 8)
			{
				if (tc[0] == -1)
					tc[0] = packetTC;
			}
			else if (packetType == 9)
			{
				if (tc[1] == -1)
					tc[1] = packetTC;
			}
			if (tc[0] >= 0 && tc[1] >= 0)
				break;
		}
		return tc;
	}

	/**
	 * Runs one send pass, then completes a pending switch if that pass reached the switch
	 * timecode. Completing it renames the stream, calls switchPlay and clears the switch, then
	 * runs a second pass on the new stream. One burst end covers both passes.
	 */
	protected int playAll(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int sendLen = 0;

		IMediaStream switchStream = null;

		startPacketsSent = packetsSent;

		sendLen += playAllInternal(liveStream, out, audioObj, videoObj, dataObj, stats);

		LivePlayerSwitch lp = liveSwitch.get();
		if (lp != null && lp.switchTimecodeFound)
		{					
			// Forces the first audio and video codec configs, plus the switch notice and metadata,
			// to be resent on the new stream.
			sendPlaySwitch   = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			
			// One before the switch key frame's sequence, so the second pass resumes exactly at
			// that key frame in the new stream's list.
			lastSeq = lp.switchVideoKeyFrameSeq;
			((MediaStream)this.stream.getParent()).setJustName(lp.getName());
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}
		
		if (switchStream != null)
			sendLen += playAllInternal(switchStream, out, audioObj, videoObj, dataObj, stats);			

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,stream.getParent());
		
		return sendLen;
	}
	
	/**
	 * One send pass. It waits for the buffer to fill, finds where to resume, estimates client lag
	 * to choose a video filter and audio drop, and prepares any pending switch. It then writes
	 * packets with rebased timecodes, adding one-time start messages, codec configs and key
	 * frames. Stats slots are: 0-1 audio bytes and count, 2-3 video, 4-5 data, 6-7 video dropped
	 * by the filter.
	 */
	protected int playAllInternal(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int sendLen = 0;
		
		if (!stream.getParent().isOpen())
			return 0;
		
		if (this.playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		synchronized(stream.getParent())
		{
			// Receive settings are read while holding the parent stream's monitor, then used
			// unlocked for the rest of the call.
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}
		long currentTime = System.currentTimeMillis();
		if (timecodeDebug != null)
		{
			// Logs the milliseconds since the previous call; 0 on the first call.
			long timeDiff = 0;
			if (timecodeDebug.lastCallTime >= 0)
				timeDiff = currentTime - timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = currentTime;
			String tdMsg = FileChunk.getChars(336 / 84, "")+stream.getParent().getContextStr()+FileChunk.getChars(1047 / 161, "")+timeDiff;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(tdMsg);
			else
				WMSLoggerFactory.getLogger(null).info(tdMsg);
		}
		
		synchronized(lock)
		{
			LivePlayerSwitch lp = liveSwitch.get();
			
			List playList = getPlayPackets(liveStream);
			AMFPacket keyFramePacket = liveStream.getLastKeyFrame();
			
			// Done once per start: capability tests, plus forcing original timecodes when the
			// client reports repeater capabilities above zero.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if (burstCheck)
					isBurstCapable = isBurstCapable(stream.getParent());
				
				IClient client = stream.getParent().getClient();
				if (client != null)
				{
					int repeaterCapabilities = client.getLiveRepeaterCapabilities();
					if (repeaterCapabilities > 0)
						sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}
			
			Client client = (Client)stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			// 7 lets all frame types through; the lag check and requested frame rate below may
			// lower it.
			int videoFilter = 7;
			boolean dropAudio = false;
			long behindTC = 0;
			AMFPacket keyFramePacket2 = null;

			LiveTracker currentLiveTracker = null;
			
			ClientWriteListener writeListener = client.getWriteListener();

			// Key built from a fixed prefix and the parent's src, so each stream keeps its own
			// tracker info on the client's write listener.
			String trackerKey =  Base64.copyValueOf("", 593 / 154)+stream.getParent().getSrc();

			int pl = playList.size();
			// leaving sendBlock early skips sending while the buffer is still filling
			sendBlock:
			if (pl == 0)
			{
				// Nothing to send; remembering it blocks the instant-on jump on later calls when
				// there is no buffer-fill wait.
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = (AMFPacket)playList.get(0);
				
				// The wait applies only before the first key frame is sent.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean doWaitForBufferFill = true;
				
					// Example: buffer time 3000 and latency cap 8000 give 3000, so a buffered span
					// of 2500 sends nothing this call. Once more than 3000 ms of wall time has
					// passed since the wait began, waiting stops, unless waitForBufferKeyFrame is
					// set.
					long maxBufferToWait = Math.min(stream.getParent().getBufferTime(),maximumLiveLatency);

					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = currentTime;
					else if (currentTime - waitForBufferFillStarTime > maxBufferToWait && !waitForBufferKeyFrame)
						doWaitForBufferFill = false;
			
					if (doWaitForBufferFill && maxBufferToWait > 0)
					{
						long tcDiff = ((AMFPacket)playList.get(pl-1)).getAbsTimecode() - firstPacket.getAbsTimecode();
						if (tcDiff < maxBufferToWait)
							break sendBlock;
						// With no key frame yet, video packets are counted up to three; more than
						// two means this call sends nothing.
						if (waitForBufferKeyFrame && keyFramePacket == null)
						{
							int keyFrameCount = 0;
							for(int i=0;i<pl;i++)
							{
								AMFPacket packet2 = (AMFPacket)playList.get(i);
								if (packet2.getType() == 9)
								{
									if (++keyFrameCount > 2)
										break;
								}
							}
							if (keyFrameCount > 2)
									break sendBlock;
						}
					}
				}
				
				long startPacketSeq = firstPacket.getSeq();
				// Example: first buffered seq 100 and lastSeq 104 give ptr 5, resuming at seq 105.
				// A lastSeq older than the buffer gives a negative value, clamped to 0.
				int ptr = lastSeq == -1 ? 0 : (int)(lastSeq - startPacketSeq + 1);
				if (ptr < 0)
					ptr = 0;
				
				// ptr at or past the end means every buffered packet was already handled.
				if (ptr < pl)
				{
					if (bufferEmptyOnce && !waitForBufferFill)
					{
						// dont allow jump back to last key frame buffer condition
					}
					else if (instantOn && sendFirstKeyFrame)
					{
						// instant on: start back in the buffer by up to the buffer time and look for a video key frame there
						long lastTCTemp = -1;
						int startByte = -1;
						int i = pl-1;
						AMFPacket keyFramePacketTemp = null;
						
						trackerBufferTime = 0;
						
						long bufferTime = stream.getParent().getBufferTime();
						for(;i>=0;i--)
						{
							AMFPacket packet = (AMFPacket)playList.get(i);
							int packetType = packet.getType();
							
							if (packetType == 9 || packetType == 8)
							{
								long ts = packet.getAbsTimecode();
								if (lastTCTemp == -1)
									lastTCTemp = ts;
								else
								{
									if (startByte == -1)
										trackerBufferTime = lastTCTemp - ts;
									// startByte becomes the first index, walking back, whose span
									// from the newest packet exceeds the buffer time, and
									// trackerBufferTime stops growing there. Example: newest
									// 10000, buffer 3000, packet at 6900 gives span 3100 and is
									// chosen.
									if (startByte == -1 && (lastTCTemp - ts) > bufferTime)
										startByte = i;
								}
								if (packetType == 9)
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
									// With enhanced seek, the search goes past startByte for a key
									// frame at or before it. It stops at the first one if
									// instantOnBufferTime is 0 or less, or once the span reaches
									// it. Otherwise it moves on to earlier key frames.
									if (isEnhancedSeekCapable)
									{
										if (startByte != -1 && isKeyFrame)
										{
											keyFramePacketTemp = packet;
											if (instantOnBufferTime <= 0 || (lastTCTemp - ts) >= instantOnBufferTime)
												break;
										}
									}
									else
									{
										if (isKeyFrame)
											keyFramePacketTemp = packet;
									}
								}
							}
		
							// Without enhanced seek the walk stops at startByte, keeping the key
							// frame nearest to it at or after that index.
							if (!isEnhancedSeekCapable && startByte != -1)
								break;
						}
						
						// If the buffer never spans the buffer time, the pass starts at its head.
						if (startByte < 0)
							startByte = 0;
						ptr = startByte;
						keyFramePacket2 = keyFramePacketTemp;
					}

					// Resuming at index 0 with a sequence that does not follow lastSeq means
					// packets were lost, so video waits for a key frame.
					if (ptr == 0 && lastSeq != -1 && ((AMFPacket)playList.get(ptr)).getSeq() != lastSeq + 1)
						waitForKeyFrame = true;

					LiveTracker lastLiveTracker = null;
					
					ClientResponseTracker lastTracker = writeListener.getLastTracker();
					if (lastTracker != null)
						lastLiveTracker = (LiveTracker)lastTracker.getInfo(trackerKey);
					
					// Lag is measured only when both the client's newest write tracker and this
					// player's last sent tracker exist, and only for trackers created since this
					// start.
					if (lastLiveTracker != null && lastSentLiveTracker != null)
					{
						if (lastLiveTracker.trackerSeq >= trackerStartSeq)
						{
							long trackerSent = lastTracker.getSent();
							long trackerLen = lastTracker.getSize();
							// The confirmed position is interpolated by bytes sent; for example,
							// firstTC 1000, lastTC 2000, 300 of 600 bytes sent gives 1500.
							long liveTrackerTC = lastLiveTracker.firstTC + (((lastLiveTracker.lastTC - lastLiveTracker.firstTC)*trackerSent)/trackerLen);
							
							// Lag is the newest sent timecode minus the confirmed one, less the
							// span instant-on stepped back.
							behindTC = lastSentLiveTracker.lastTC - liveTrackerTC - trackerBufferTime;
							
							if (!disableLowBandwidthThrottling)
							{
								// Throttling can be switched off by property, in which case the
								// filter stays 7 and audio is kept.
								if (behindTC > behindDropAudio)
									dropAudio = true;
								
								// With default thresholds, a lag of 2000 gives filter 1 with audio
								// kept, and a lag of 3500 gives filter 0 with audio dropped.
								if (behindTC > behindDropKFrames)
									videoFilter = 0;
								else if (behindTC > behindDropPFrames)
									videoFilter = 1;
								else if (behindTC > behindDropDFrames)
									videoFilter = 3;
							}
							if (lastTCFilter != videoFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.copyValueOf("", 574 / 111)+trackerKey+FileChunk.getChars(9 * 5, "")+lastTCFilter+""+videoFilter+FileChunk.getChars(39 * 15, "")+behindTC+Base64.copyValueOf("", 3 * 31)+lastSentLiveTracker.lastTC+Base64.copyValueOf("", 34 + 31)+lastLiveTracker.lastTC+FileChunk.getChars(33 * 33, "")+trackerBufferTime+FileChunk.getChars(38 - 31, "")+lastTC);
							}
							lastTCFilter = videoFilter;
						}
					}
					
					lastTCOffset = behindTC;

					// A requested frame rate of -2 lowers an open filter to 3. A rate of -3 lowers
					// 7 or 3 to 1 and waits for a key frame. Other values leave the filter as the
					// lag set it.
					int finalFrameRate = receiveVideoFPS;
					if (finalFrameRate < -1)
					{
						if (finalFrameRate == -2 && videoFilter == 7)
							videoFilter = 3;
						else if (finalFrameRate == -3 && (videoFilter == 7 || videoFilter == 3))
						{
							videoFilter = 1;
							waitForKeyFrame = true;
						}
					}
					
					int maxDif = 300;

					if (lp != null)
					{
						IMediaStream switchStream = stream.getParent().getStreams().getStream(lp.getName());
						
						List switchList = null;
						if (switchStream != null)
							switchList = switchStream.getPlayPackets();
						
						// The switch mode and timecode offset are chosen once per switch request.
						if (lp.switchMode == -1)
						{
							// Transition 12 forces mode 1 before any diff is measured, so the
							// offset becomes 0.
							if (lp.getPlayerTransition() == 12)
								lp.switchMode = 1;
							long diff = 0;
							if (lp.switchMode == -1)
							{
								int mode = 1;
								if (switchList != null)
								{
									if (switchList.size() > 0)
									{
										long[] audioVideoDiff = getLastPacketTimecodes(playList);
										long[] audioVideoDiff2 = getLastPacketTimecodes(switchList);
										long audioDiff = -1;
										boolean hasAudio = false;
										long videoDiff = -1;
										boolean hasVideo = false;
										if (audioVideoDiff[0] >= 0 && audioVideoDiff2[0] >= 0)
										{
											audioDiff = audioVideoDiff2[0] - audioVideoDiff[0];
											hasAudio = true;
										}
										if (audioVideoDiff[1] >= 0 && audioVideoDiff2[1] >= 0)
										{
											videoDiff = audioVideoDiff2[1] - audioVideoDiff[1];
											hasVideo = true;
										}
										// The smaller of the audio and video gaps between the two
										// streams' newest packets is used; if only one kind exists
										// in both, that one is used.
										if (hasAudio && hasVideo)
										{
											if (Math.abs(videoDiff) < Math.abs(audioDiff))
												diff = videoDiff;
											else
												diff = audioDiff;
										}
										else if (hasVideo)
											diff = videoDiff;
										else
											diff = audioDiff;

										// Example: a video gap of 120 and an audio gap of 400 give
										// 120, within 300, so mode 0 with offset 0; a gap of 900
										// gives mode 1 with offset 900. An empty or missing switch
										// list gives mode 1 with offset 0.
										if (Math.abs(diff) <= maxDif)
											mode = 0;
										else
											mode = 1;
										
									}
									else
										mode = 1;
								}
								lp.switchMode = mode;
							}
								
							switch((int)lp.switchMode)
							{
								case 0:
									lp.switchTimecodeOffset = 0;
									break;
								case 1:
									lp.switchTimecodeOffset = diff;
									break;
							}
						}
					
						// Chooses once where in the switch list to start looking for the switch
						// key frame.
						if (lp.lastSeq == -1 && switchList != null)
						{
							int sz = switchList.size();
							if (sz > 0)
							{
								// start the switch list back from its end by the time span left in the main list
								long lastAudioTC = -1;
								long lastVideoTC = -1;
								
								long firstAudioTC = -1;
								long firstVideoTC = -1;
								for(int i=ptr;i<pl;i++)
								{
									AMFPacket packet2 = (AMFPacket)playList.get(i);
									int packetType = packet2.getType();
									long packetTC = packet2.getAbsTimecode();
									if (packetType == 8)
									{
										if (firstAudioTC == -1)
											firstAudioTC = packetTC;
										lastAudioTC = packetTC;
									}
									else if (packetType == 9)
									{
										if (firstVideoTC == -1)
											firstVideoTC = packetTC;
										lastVideoTC = packetTC;
									}
								}
								
								
								// A kind missing from the remaining main packets contributes -1
								// minus -1, that is 0.
								long minTC = Math.max(lastVideoTC-firstVideoTC, lastAudioTC-firstAudioTC);

								int startPtr = -1;
								long lastAudioTC2 = -1;
								long lastVideoTC2 = -1;
								long firstAudioTC2 = -1;
								long firstVideoTC2 = -1;
								// Walks back until a packet lies at least minTC before the newest
								// packet of its own kind; if none does, the search starts at the
								// list head.
								for(int j=sz-1;j>=0;j--)
								{
									AMFPacket packet2 = (AMFPacket)switchList.get(j);
									int packetType = packet2.getType();
									long packetTC = packet2.getAbsTimecode();
									if (packetType == 8)
									{
										if (lastAudioTC2 == -1)
											lastAudioTC2 = packetTC;
										else if (lastAudioTC2 - packetTC >= minTC)
										{
											startPtr = j;
											break;
										}
									}
									else if (packetType == 9)
									{
										if (lastVideoTC2 == -1)
											lastVideoTC2 = packetTC;
										else if (lastVideoTC2 - packetTC >= minTC)
										{
											startPtr = j;
											break;
										}
									}
								}
								if (startPtr < 0)
									startPtr = 0;
								
								lp.lastSeq = ((AMFPacket)switchList.get(startPtr)).getSeq();
							}
						}

						// Scans forward from the chosen point for key frames. The loop does not
						// stop at the first one, so the last key frame in the list sets the
						// target. lp.lastSeq advances, so later calls scan only new packets.
						if (lp.lastSeq >= 0 && lp.switchVideoKeyFrameSeq < 0 && switchList != null)
						{
							int sz = switchList.size();
							if (sz > 0)
							{
								long startPacketSeq2 = ((AMFPacket)switchList.get(0)).getSeq();
								int ptr2 = lp.lastSeq == -1 ? 0 : (int)(lp.lastSeq - startPacketSeq2 + 1);
								if (ptr2 < 0)
									ptr2 = 0;
								if (ptr2 < sz)
								{
									for(int i=ptr2;i<sz;i++)
									{
										AMFPacket packet2 = (AMFPacket)switchList.get(i);
										long seq = packet2.getSeq();
										int packetType = packet2.getType();
										lp.lastSeq = seq;
										if (packetType == 9 && FLVUtils.isVideoKeyFrame(packet2))
										{
											int videoFrameType = packet2.getFirstByte();
											long videoTS = packet2.getAbsTimecode();
											// One less than the key frame's sequence, so resuming
											// after it lands on the key frame itself.
											lp.switchVideoKeyFrameSeq = seq - 1;
									
											// Target in the main stream's timecodes: the key
											// frame's timecode plus the offset found between the
											// streams.
											lp.switchTimecodeTarget = videoTS + lp.switchTimecodeOffset;
										}
									}
								}
							}
						}
					}

					// toggle receive video
					
					if (!sendFirstKeyFrame)
					{
						// Checked only after start; turning video back on makes it resume on a key
						// frame.
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo == true)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
					}

					checkWorkBuffer(sendChunkSize);
					int lastPlayPtr = -1;
					for(int i=ptr;i<pl;i++)
					{
						AMFPacket packet = (AMFPacket)playList.get(i);
						AMFObj amfObj = null;
						long ts = packet.getAbsTimecode();
						long currentTC = 0;
						int type = packet.getType();
						int packetSize = 0;
						boolean doSend = true;
						
						// switch to next stream.
						if (lp != null)
						{	
							// The main stream stops once one of its video packets reaches the
							// target. The break leaves lastPlayPtr unchanged for this packet, so
							// it is not marked as handled.
							if (type == 9 && (lp.switchVideoKeyFrameSeq >= 0) && ts >= lp.switchTimecodeTarget && !lp.switchTimecodeFound)
							{
								lp.switchTimecodeFound = true;
							}
						
							if (lp.switchTimecodeFound)
								break;
						}
						
						switch(type)
						{
			                case 8:
			                    if (!receiveAudio || dropAudio)
			                        doSend = false;
			                    if (doSend) 
			                    {
									// The first sent packet fixes the base and goes out at 0;
									// later packets subtract it. With original timecodes the base
									// is 0, so later packets keep their absolute timecodes.
									if (firstPacketTC == -1)
									{
										firstPacketTC = ts;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
										currentTC = ts - firstPacketTC;
									// This break leaves only the switch. amfObj stays null so
									// nothing is written, but lastPlayPtr still advances and the
									// packet is not retried.
									if (currentTC < 0)
										break;
									amfObj = audioObj;
			                        lastTC = currentTC;
									lastAudioTC = currentTC;
			                        packetSize = packet.getSize();
			                        stats[0] += packetSize;
			                        stats[1]++;
			                    }
			                    break;
			                case 9:
								int videoFrameType = packet.getFirstByte();
								int videoCodec = FLVUtils.getVideoCodec(videoFrameType);
			                    // With video off, codec 7 packets still pass and are cut down
			                    // below.
			                    if (!receiveVideo && videoCodec != 7)
			                    	doSend = false;
			                    if (doSend) 
			                    {
									boolean sendVideo = true;

									if (videoFilter != 7)
										sendVideo = testVideoFrame(videoFilter, videoFrameType);
									
			                    	if (sendVideo)
									{
										boolean writeKeyFrame = true;
										if (waitForKeyFrame)
										{
			                    			// While waiting, non-key frames are skipped without
			                    			// being counted; the first key frame ends the wait.
			                    			writeKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			                    			if (writeKeyFrame)
			                    			{
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(119 - 14, ""));
												waitForKeyFrame = false;
			                    			}
										}
										
										if (writeKeyFrame)
										{
											if (firstPacketTC == -1)
											{
												firstPacketTC = ts;
												if (sendOriginalTimecodes)
													firstPacketTC = 0;
											}
											else
												currentTC = ts - firstPacketTC;
											if (currentTC < 0)
												break;
											
											amfObj = videoObj;
					                        lastTC = currentTC;
											lastVideoTC = currentTC;
			
											if (!receiveVideo && videoCodec == 7)
											{
												// The buffered packet is cloned before being cut to
												// at most five bytes, so other readers of the play
												// list see it unchanged.
												int newSize = Math.min(packet.getSize(), 5);
												packet = packet.clone();
												packet.truncatePacket(newSize);
											}
											packetSize = packet.getSize();
						                    stats[2] += packetSize;
						                    stats[3]++;
										}
			                    	}
									else
									{
										// Frames dropped by the filter are counted separately in
										// slots 6 and 7.
										packetSize = packet.getSize();
					                    stats[6] += packetSize;
					                    stats[7]++;
									}
			                    }
			                    break;
			                case 18:
			                case 15:
								// Data packets (types 18 and 15) are never dropped; a negative
								// relative timecode is clamped to 0.
								if (firstPacketTC == -1)
								{
									firstPacketTC = ts;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									currentTC = ts - firstPacketTC;
									if (currentTC < 0)
										currentTC = 0;
								}
								
								amfObj = dataObj;
								lastTC = currentTC;
								lastDataTC = currentTC;
			                    stats[4] += (long)packet.getSize();
			                    stats[5]++;
			                    break;
			                default:
				                // Unknown packet types are logged and not sent.
				                WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.getChars(2 + 51, "")+packet.getType());
			                    break;
			            }
						if (packetSize > 0)
						{
							// Ring update: for example, with count 10, slot 2 loses its old size
							// from the total and takes the new one.
							avgPacketSizeTotal -= (long)avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)];
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)] = packetSize;
							avgPacketSizeCount++;
						}
						if (amfObj != null)
						{
							// Play start is sent with the first packet that actually goes out, not
							// when the call begins.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									sendLen += stream.getParent().sendPlayStop(out, currentTC, stream.getParent().getName());
									sendPlayStop = false;
								}
								sendLen += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), currentTC, firstPacketTC);
								sentPlayStart = true;
								sendPlayStop  = true;
								stream.getParent().setSendPlayStopLogEvent(true);
								
								WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -30 - -60), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.copyValueOf("", 31 - 28), "", 200, stream.getParent().getName());
								
								stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}

							// just after any switch send metadata
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;

								// After a switch, the switch notice and the new stream's metadata
								// go out before its first packet.
								sendLen += stream.getParent().sendLivePlaySwitch(out, liveStream.getName(), currentTC);

								IMediaStreamMetaDataProvider provider = liveStream.getMetaDataProvider();
								if (provider != null)
								{
									List<AMFPacket> packets = new ArrayList<AMFPacket>();
									provider.onStreamStart(packets, packet.getAbsTimecode());
									if (packets.size() > 0)
									{
										for(AMFPacket packet2 : packets)
											sendLen += packetOutput(out,stream.getParent(),packet2,currentTC,dataObj,workBuffer,sendChunkSize);
									}
								}
							}

							if (currentLiveTracker == null)
							{
								// The tracker spans absolute timecodes of the packets sent in this
								// call.
								currentLiveTracker = new LiveTracker();
								currentLiveTracker.firstTC = ts;
							}
							currentLiveTracker.lastTC = ts;

							boolean sendSeek = false;
							// First packet after start: metadata behind a type 18 message, then a
							// key frame, so the client can decode before the current packet.
							if (sendFirstKeyFrame)
							{
								// send meta data
								IMediaStreamMetaDataProvider provider = liveStream.getMetaDataProvider();
								if (provider != null)
								{
									List<AMFPacket> packets = new ArrayList<AMFPacket>();
									provider.onStreamStart(packets, packet.getAbsTimecode());
									if (packets.size() > 0)
									{
										ResponseFunction res = null;
										
										res = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
										res.createSeekMessage(Base64.copyValueOf("", 37 * 37));
										res.setSrc(stream.getParent().getSrc());
										res.setType(18);
										res.setTimecode(currentTC);
										AMFDataObj dataObj2 = new AMFDataObj();
										dataObj2.put(FileChunk.getChars(20 - 21, ""), new AMFDataItem(FileChunk.getChars(5 * 37, "")));
										res.addBody(dataObj2);
										sendLen += res.write(out, true, sendChunkSize);
										
										for(AMFPacket packet2 : packets)
											sendLen += packetOutput(out,stream.getParent(),packet2,currentTC,dataObj,workBuffer,sendChunkSize);
									}
								}
								
								// A key frame found by instant-on is used as is; otherwise the
								// newest key frame is fetched and counted as not cached.
								boolean cachedKeyFrame = true;
								if (keyFramePacket2 == null)
								{
									keyFramePacket2 = getLastKeyFrame(liveStream);
									cachedKeyFrame = false;
								}
								// With video off, no start key frame is sent.
								if (!receiveVideo)
									keyFramePacket2 = null;
								if (keyFramePacket2 != null)
								{
									AMFPacket firstKeyFrame = keyFramePacket2; 
		
									if (sendFirstVideoFrame)
									{
										AMFPacket videoCodec2 = liveStream.getVideoCodecConfigPacket(firstKeyFrame.getAbsTimecode());
										if (videoCodec2 != null)
											sendLen += packetOutput(out,stream.getParent(),videoCodec2,currentTC,amfObj,workBuffer,sendChunkSize);
				
										sendFirstVideoFrame = false;
										sendSeek = true;
									}
									
				                    if (sendSeek && isEnhancedSeekCapable)
										sendLen += packetOutput(out,stream.getParent(),getEnhanceSeekPacket(stream.getParent(),firstKeyFrame.getFirstByte(),true),currentTC,amfObj,workBuffer,sendChunkSize);
									
									stats[2] += firstKeyFrame.getSize();
									stats[3]++;
									// The start key frame is stamped with the current packet's
									// relative timecode, not its own.
									sendLen += packetOutput(out,stream.getParent(),firstKeyFrame,currentTC,videoObj,workBuffer,sendChunkSize);
				                    videoObj.setNew(true);
	
		
									if (isEnhancedSeekCapable)
									{
										int skippedKFPackets = 0;
										// jump forward to keyframe
										int ptr2 = (int)(firstKeyFrame.getSeq() - startPacketSeq + 1);
										if (cachedKeyFrame)
											waitForKeyFrame = false;
										
										if (cachedKeyFrame && ptr2 >= 0 && ptr2 < pl)
										{
											// send the non-disposable video packets after the key frame
											for(int j=ptr2;j<i;j++)
											{
												AMFPacket packet2 = (AMFPacket)playList.get(j);
												int packetType = packet2.getType();
												if (packetType == 9 && FLVUtils.getFrameType(packet2.getFirstByte()) != 3)
												{
													stats[2] += packet2.getSize();
													stats[3]++;
													sendLen += packetOutput(out,stream.getParent(),packet2,currentTC,videoObj,workBuffer,sendChunkSize);
													skippedKFPackets++;
												}
											}
										}
									}
									if (sendSeek && isEnhancedSeekCapable)
										sendLen += packetOutput(out,stream.getParent(),getEnhanceSeekPacket(stream.getParent(),firstKeyFrame.getFirstByte(),false),currentTC,amfObj,workBuffer,sendChunkSize);
									sendSeek = false;
								}
								// Trackers from before this point are ignored in lag checks.
								trackerStartSeq = currentLiveTracker.trackerSeq;
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								if (receiveAudio == true)
									sendLen += stream.getParent().sendLivePlaySeek(out, stream.getParent().getName(), currentTC);

								AMFPacket audioPacket = new AMFPacket(8, liveStream.getSrc(), 0);
								if (audioPacket != null)
								{
									stats[0] += 0;
									stats[1]++;
									sendLen += packetOutput(out,stream.getParent(),audioPacket,currentTC,audioObj,workBuffer,sendChunkSize);
								}

								lastReceiveAudio = receiveAudio;
							}
							
							// Before the first packet of each kind (after start or a switch), an
							// empty audio packet and audio codec config, or the video codec
							// config, go out first.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
	                    	{
								if (type == 8 && sendFirstAudioFrame)
								{
									AMFPacket audioPacket = new AMFPacket(8, liveStream.getSrc(), 0);
									if (audioPacket != null)
									{
										stats[0] += 0;
										stats[1]++;
										sendLen += packetOutput(out,stream.getParent(),audioPacket,currentTC,audioObj,workBuffer,sendChunkSize);
						                audioObj.setNew(true);
									}

									// send audio codec config
									AMFPacket audioCodec2 = liveStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (audioCodec2 != null)
										sendLen += packetOutput(out,stream.getParent(),audioCodec2,currentTC,amfObj,workBuffer,sendChunkSize);
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame)
								{
									AMFPacket videoCodec2 = liveStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (videoCodec2 != null)
										sendLen += packetOutput(out,stream.getParent(),videoCodec2,currentTC,amfObj,workBuffer,sendChunkSize);
									
									sendFirstVideoFrame = false;
									sendSeek = true;
								}
							}
							if (timecodeDebug != null)
							{
								long nowTC = System.currentTimeMillis();
								if (type == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioBaseTime = nowTC;
										timecodeDebug.audioBaseTC = currentTC;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = currentTC;
									}
									else
									{
										String tcbg = StringUtils.intToHexStr(packet.getFirstByte()&0xFF, 2);
										String szbg = StringUtils.intToStr(packet.getSize(), 5);
										long diff = (timecodeDebug.audioBaseTime + (currentTC - timecodeDebug.audioBaseTC)) - nowTC;
										String sdiff = ""+diff;
										if (diff > 0)
											sdiff = " "+diff;
										long dtc = currentTC-timecodeDebug.audioLastTC;
										String tdMsg = Base64.copyValueOf("", 98 + 59)+stream.getParent().getContextStr()+FileChunk.getChars(16 - -43, "")+tcbg+Base64.copyValueOf("", 41 * 61)+szbg
												+FileChunk.getChars(43 * 21, "")+currentTC+""+dtc+""+nowTC+""+sdiff;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(tdMsg);
										else
											WMSLoggerFactory.getLogger(null).info(tdMsg);
										timecodeDebug.audioLastTC = currentTC;
									}

								}
								else if (type == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoBaseTime = nowTC;
										timecodeDebug.videoBaseTC = currentTC;
										timecodeDebug.videoLastTC = currentTC;
										timecodeDebug.videoCount++;
									}
									else
									{
										String tcbg = StringUtils.intToHexStr(packet.getFirstByte()&0xFF, 2);
										String szbg = StringUtils.intToStr(packet.getSize(), 5);
										long diff = (timecodeDebug.videoBaseTime + (currentTC - timecodeDebug.videoBaseTC)) - nowTC;
										String sdiff = ""+diff;
										if (diff > 0)
											sdiff = " "+diff;
										long dtc = currentTC-timecodeDebug.videoLastTC;
										String tdMsg = Base64.copyValueOf("", 47 - -17)+stream.getParent().getContextStr()+FileChunk.getChars(866 / 188, "")+tcbg+FileChunk.getChars(41 - 26, "")+szbg
												+Base64.copyValueOf("", -11 - -23)+currentTC+""+dtc+""+nowTC+""+sdiff;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(tdMsg);
										else
											WMSLoggerFactory.getLogger(null).info(tdMsg);
										timecodeDebug.videoLastTC = currentTC;
									}
								}
							}
							// The enhance seek markers wrap the packet only when this iteration
							// sent the first video codec config.
							if (sendSeek && isEnhancedSeekCapable)
								sendLen += packetOutput(out,stream.getParent(),getEnhanceSeekPacket(stream.getParent(),packet.getFirstByte(),true),currentTC,amfObj,workBuffer,sendChunkSize);
							sendLen += packetOutput(out,stream.getParent(),packet,currentTC,amfObj,workBuffer,sendChunkSize);							
							if (sendSeek && isEnhancedSeekCapable)
								sendLen += packetOutput(out,stream.getParent(),getEnhanceSeekPacket(stream.getParent(),packet.getFirstByte(),false),currentTC,amfObj,workBuffer,sendChunkSize);
		
						}
						lastPlayPtr = i;
						
						// Example: playLen 5000.4 rounds to 5000, so the packet at relative 5000
						// is sent, then play status and play stop follow and the play list ends.
						if (playLen > 0 && currentTC >= Math.round(playLen))
						{
							if (stream.getParent().isSendPlayStopLogEvent())
							{
								stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.getChars(100 - 19, ""), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionStop();
							}
							
							sendLen += stream.getParent().sendPlayStatus(out, currentTC,  2, 0, 0); // stop data
							sendLen += stream.getParent().sendPlayStop(out, currentTC, stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
							
					// After throttling to key frames only or no video, the next call waits for a
					// key frame, so video resumes cleanly when the lag clears.
					if (videoFilter == 0 || videoFilter == 1)
						waitForKeyFrame = true;
					
					// Marks every examined packet, sent or not, so the next call starts after it.
					if (lastPlayPtr != -1)
						lastSeq = ((AMFPacket)playList.get(lastPlayPtr)).getSeq();
				}
			}
			
			long avgPacketSize = 0;
			
			// The average is used only after more than 16 sizes; then referenceWrite follows
			// whether the average of the last eight reaches the threshold, for example an average
			// of 620 against 500 gives true.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize = avgPacketSizeTotal/(long)avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPacketSize >= referenceWritePacketSizeThreshold);
			}

			
			if (isDebugLog)
			{
				long currentSendTime = System.currentTimeMillis();
				long currentSendDifference = lastSendTime == -1 ? 0 : (currentSendTime - lastSendTime);
				lastSendTime = currentSendTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(63 * 17, "")+stream.getParent().getClientId()+FileChunk.getChars(-24 - -22, "")+sendLen+""+avgPacketSize+FileChunk.getChars(125 + 81, "")+videoFilter+FileChunk.getChars(8 + 10, "")+currentSendDifference+FileChunk.getChars(-6 - -40, "")+behindTC+Base64.copyValueOf("", 37 * 21)+referenceWrite);
			}
			
			if (currentLiveTracker != null)
			{
				// The tracker gets this call's byte total and is attached to the pending write
				// tracker, to be read back as the last tracker on a later call.
				currentLiveTracker.totalLen = sendLen;
				lastSentLiveTracker = currentLiveTracker;
				writeListener.getPendingTracker().putInfo(trackerKey, currentLiveTracker);
			}
		}

		return sendLen;
	}
	
	/**
	 * A play length of exactly 0 selects single key frame mode; any other value streams the
	 * buffer.
	 */
	public int play(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		if (playLen == 0)
			return playKeyFrame(liveStream, out, audioObj, videoObj, dataObj, stats);
		return playAll(liveStream, out, audioObj, videoObj, dataObj, stats);
	}
	
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int sendLen = 0;
		if (!stream.getParent().isOpen())
			return 0;

		// The live stream is looked up by the parent's current name on each call, so a rename
		// after a switch takes effect on the next call.
		IMediaStream liveStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		
		if (liveStream != null)
			sendLen += play(liveStream, out, audioObj, videoObj, dataObj, stats);
			
		return sendLen;
	}
	
	/**
	 * Reports only whether the parent stream is open.
	 */
	public boolean play(IMediaStream mediaStream)
	{
		if (!stream.getParent().isOpen())
		{
			return false;
		}
		return true;
	}
	  
	public boolean play()
	{
		boolean streamFound = true;
		
		// The not-found notice is sent only on the first failed lookup after a reset.
		IMediaStream liveStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		
		if (liveStream == null)
		{
			streamFound = false;
			if (sendStreamNotFound)
				stream.getParent().sendStreamNotFound(stream.getParent().getName());
		}
		sendStreamNotFound = false;
		return streamFound;
	}
	  
	/**
	 * Clears only the resume position, so the next pass starts from the buffer head.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Returns all play state to its start values under the lock and clears any pending switch.
	 * With useLiveStreamLock, it then sets lastSeq to the live stream's newest packet, so only
	 * packets arriving afterwards are sent.
	 */
	protected void resetInternal(boolean resetAll, boolean useLiveStreamLock)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;

			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			
			sendPlaySwitch = false;
			
			if (useLiveStreamLock)
			{
				IMediaStream liveStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (liveStream != null)
				{
					AMFPacket packet = getLastPacket(liveStream);
					if (packet != null)
						lastSeq = packet.getSeq();
				}
			}
		}
	}
	
	/**
	 * Logs the stop once with lastTC as duration, then resets without looking up the live stream,
	 * so play restarts from the buffer head.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(518 / 163, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.copyValueOf("", 19 * 9), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}
	
	/**
	 * Same stop logging as resetNoLookup, but resumes after the live stream's newest packet.
	 */
	public void reset(boolean resetAll)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 82 - 34), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.copyValueOf("", 64 + 28), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(resetAll, true);
	}
	
	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}
	
	public void seek(int newTC)
	{
	}

	public void setBufferTime(int newBufferTime)
	{
	}

	public void shutdown()
	{
	}
	
	public void startPlay()
	{
	}
	  
    public void interruptPlay()
	{
	}
	  
    /**
     * Only the play range and transition are kept; the stream name parameters are not stored here.
     */
    public void setName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

    public void stopName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * For stream types whose definition has the media caster property set, the name is mapped
	 * through MediaStreamMediaCasterUtils. The switch is then stored for the next send pass to
	 * carry out.
	 */
	public void switchName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition)
	{
		IMediaStream mediaStream = stream.getParent();
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		boolean isMediaCasterStream = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			isMediaCasterStream = streamItem.getProperties().getPropertyBoolean(FileChunk.getChars(53 * 57, ""), isMediaCasterStream);
		if (isMediaCasterStream)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaStream.getClient(), streamName);
	
		liveSwitch.set(new LivePlayerSwitch(streamName, extension, playTransition));
	}
	
	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
		// Duration is lastTC, or 0 if nothing was sent, and is stored only when the global log
		// value check says it is not yet set.
		long dur = lastTC >= 0 ? lastTC : 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(-26 - -15, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 642 / 155), new Long(dur));
	}
	
	public double length()
	{
		return 0;
	}
	
	public long size()
	{
		return 0;
	}

	/**
	 * Lag computed on the last pass that had a resume point, or 0 after a reset.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
