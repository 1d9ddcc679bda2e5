/*
 * Holds one recorded media chunk: its payload bytes, its start on the DVR, UTC and packet
 * timelines, its duration and bitrate, optional audio and video codec info, and an encryption
 * holder. serialize writes these into a versioned binary record of fixed-width fields followed by
 * length-prefixed sections, and deserialize reads the same order back into the fields. deepCopy
 * builds independent copies of the nested objects and payload. equals and hashCode cover every
 * field, including bitrate and payload contents.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> loggerClass = DvrChunk.class;

	private byte[] data = null; // the chunk payload
	private long dvrStart = -1; // start of the chunk on the DVR timeline
	private long utcStart = -1; // UTC start time of the chunk
	private long packetStart = -1; // packet start time of the chunk
	private long packetStart90 = -1; // packet start time of the chunk in 90 kHz units
	private int duration = 0; // duration of the chunk
	private int bitrate = 0; // bitrate of this chunk
	private MediaCodecInfoVideo mediaInfoVideo = null; // video media info of this chunk
	private MediaCodecInfoAudio mediaInfoAudio = null; // audio media info of this chunk
	/**
	 * Starts as an empty holder rather than null, so a fresh chunk serializes and copies without
	 * null checks. setEncrypts may still replace it with null, which every reader of this field
	 * handles.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public DvrChunk()
	{ }

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStartTime)
	{
		this.dvrStart = dvrStartTime;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStartTime)
	{
		this.utcStart = utcStartTime;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long startPacketTime)
	{
		this.packetStart = startPacketTime;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long startPacketTime90)
	{
		this.packetStart90 = startPacketTime90;
	}

	public byte[] getBytes()
	{
		return data;
	}

	public void setBytes(byte[] data)
	{
		this.data = data;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfo)
	{
		this.mediaInfoVideo = mediaInfo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfo)
	{
		this.mediaInfoAudio = mediaInfo;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	/**
	 * Sets the encryption info holder of the chunk
	 *
	 * @param encryptionHolder holder of the encryption info
	 * @see IDvrEncryptionInfo
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder = encryptionHolder;
	}

	/**
	 * Return the Encrypt holder
	 * @return the holder
	 */
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * Record layout: a version byte 1, then dvrStart (8), duration (4), utcStart (8), packetStart
	 * (8) and packetStart90 (8), which makes a 37-byte header. Four int-length sections follow:
	 * audio info, video info, encryption metadata, payload. An empty chunk takes 37 + 4*4 = 53
	 * bytes. Bitrate is not written. Any exception is logged and swallowed, so the stream may hold
	 * a partial record.
	 */
	public void serialize(DataOutputStream dos, boolean includeEncryption)
	{
		byte[] audioMediaInfoBytes = null;
		byte[] videoMediaInfoBytes = null;
		byte[] keyMetadataBytes = null;

		try
		{
			// write version id
			dos.writeByte(1);

			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);

			// A missing section is written as length 0, which deserialize reads as "leave the
			// field unchanged".
			if (mediaInfoAudio != null)
				audioMediaInfoBytes = mediaInfoAudio.serialize();
			if (audioMediaInfoBytes != null)
			{
				dos.writeInt(audioMediaInfoBytes.length);
				dos.write(audioMediaInfoBytes);
			}
			else
				dos.writeInt(0);

			if (mediaInfoVideo != null)
				videoMediaInfoBytes = mediaInfoVideo.serialize();

			if (videoMediaInfoBytes != null)
			{
				dos.writeInt(videoMediaInfoBytes.length);
				dos.write(videoMediaInfoBytes);
			}
			else
				dos.writeInt(0);

			// Encryption is written only when the caller asks for it and the holder yields at
			// least one byte; otherwise the section is a 0 length.
			if (includeEncryption && encryptionHolder != null)
				keyMetadataBytes = encryptionHolder.serialize();

			if (keyMetadataBytes != null && keyMetadataBytes.length > 0)
			{
				dos.writeInt(keyMetadataBytes.length);
				dos.write(keyMetadataBytes);
			}
			else
				dos.writeInt(0);

			if (data != null)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(19 - -63, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The DataOutputStream writes straight into the in-memory buffer, so toByteArray sees every
	 * byte serialize wrote, including a partial record after a logged failure.
	 */
	public byte[] serialize(boolean includeEncryption)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, includeEncryption);
		return baos.toByteArray();
	}

	public void deserialize(byte[] input)
	{
		deserialize(ByteBuffer.wrap(input));
	}

	/**
	 * Reads fields in exactly the order serialize writes them. The version byte is consumed but
	 * not checked. Sections with length 0 keep the object's current values, and bitrate is never
	 * read.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		int len = 0;
		byte[] audioMediaInfoBytes = null;
		byte[] videoMediaInfoBytes = null;
		byte[] keyMetadataBytes = null;

		try
		{
			// read version (should always be '1')
			buffer.get();

			dvrStart = buffer.getLong();
			duration = buffer.getInt();
			utcStart = buffer.getLong();
			packetStart = buffer.getLong();
			packetStart90 = buffer.getLong();

			// A positive length allocates that many bytes and reads them, so a corrupt length
			// larger than what remains ends in the catch block below.
			len = buffer.getInt();
			if (len > 0)
			{
				audioMediaInfoBytes = new byte[len];
				buffer.get(audioMediaInfoBytes, 0, len);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(audioMediaInfoBytes, 0, audioMediaInfoBytes.length);
			}

			len = buffer.getInt();
			if (len > 0)
			{
				videoMediaInfoBytes = new byte[len];
				buffer.get(videoMediaInfoBytes, 0, len);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(videoMediaInfoBytes, 0, videoMediaInfoBytes.length);
			}

			len = buffer.getInt();
			if (len > 0)
			{
				keyMetadataBytes = new byte[len];
				buffer.get(keyMetadataBytes, 0, len);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(keyMetadataBytes);
			}

			len = buffer.getInt();
			if (len > 0)
			{
				byte[] bytes = new byte[len];
				buffer.get(bytes, 0, len);
				data = bytes;
			}
		}
		catch (Exception e)
		{
			// Fields assigned before the failure keep their new values. The log records the
			// buffer's capacity and position to show how far reading got.
			String msg = Base64.copyValueOf("", 87 - 79) + buffer.capacity() + "" + buffer.position() + FileChunk.getChars(1223 / 208, "")
					+ e.toString();
			WMSLoggerFactory.getLogger(loggerClass).error(msg);

			e.printStackTrace();
		}
	}

	/**
	 * Copies the scalar fields unconditionally. Codec info, encryption and payload are replaced
	 * only when present in that, each with a fresh object rather than a shared reference.
	 */
	public void deepCopy(DvrChunk that)
	{
		if (that == null)
			return;

		this.dvrStart = that.dvrStart;
		this.utcStart = that.utcStart;
		this.packetStart = that.packetStart;
		this.packetStart90 = that.packetStart90;
		this.duration = that.duration;
		this.bitrate = that.bitrate;

		if (that.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(that.mediaInfoVideo);
		}

		if (that.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(that.mediaInfoAudio);
		}

		// Each encryption entry is cloned into a new holder. An entry that refuses cloning is
		// skipped, so the copy can hold fewer entries than the source.
		DvrEncryptionInfoHolder thatHolder = that.getEncryptionHolder();
		if (thatHolder != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> thatEncrypts = thatHolder.getEncrypts();

			if (!CollectionUtils.isEmpty(thatEncrypts))
			{
				for (IDvrEncryptionInfo encryption : thatEncrypts)
				{
					try
					{
						IDvrEncryptionInfo newEncrypt = (IDvrEncryptionInfo) encryption.clone();
						this.encryptionHolder.addEncryption(newEncrypt);
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}

				}
			}
		}

		if (that.data != null)
		{
			this.data = new byte[that.data.length];
			System.arraycopy(that.data, 0, this.data, 0, this.data.length);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof DvrChunk))
			return false;

		DvrChunk that = (DvrChunk) obj;
		// The payload is compared by content with Arrays.equals, so two chunks with equal bytes in
		// different arrays are equal.
		return this.dvrStart == that.dvrStart &&
				this.duration == that.duration &&
				this.packetStart == that.packetStart &&
				this.packetStart90 == that.packetStart90 &&
				this.utcStart == that.utcStart &&
				this.bitrate == that.bitrate &&
				((this.mediaInfoAudio == null) ? that.mediaInfoAudio == null : this.mediaInfoAudio.equals(that.mediaInfoAudio)) &&
				((this.mediaInfoVideo == null) ? that.mediaInfoVideo == null : this.mediaInfoVideo.equals(that.mediaInfoVideo)) &&
				((this.encryptionHolder == null) ? that.encryptionHolder == null : this.encryptionHolder.equals(that.encryptionHolder)) &&
				Arrays.equals(this.data, that.data);
	}

	@Override
	public int hashCode()
	{
		int hash = 17;
		// Long fields are cast to int, keeping only their low 32 bits. Every field that equals
		// compares is mixed in, so equal chunks hash the same.
		hash = 31 * hash + (int) dvrStart;
		hash = 31 * hash + duration;
		hash = 31 * hash + (int) packetStart;
		hash = 31 * hash + (int) packetStart90;
		hash = 31 * hash + (int) utcStart;
		hash = 31 * hash + bitrate;
		hash = 31 * hash + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		hash = 31 * hash + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		hash = 31 * hash + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		hash = 31 * hash + Arrays.hashCode(data);

		return hash;
	}

	@Override
	public String toString()
	{
		// The payload is shown only by its length and the encryption holder by its size, with 0
		// when either is null.
		return String.format(FileChunk.getChars(63 * 47, ""), dvrStart, duration, packetStart, packetStart90, utcStart, bitrate,
				data == null ? 0 : data.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder == null ? 0 : encryptionHolder.size());
	}
}
