/*
 * Carries one replication message for a DVR stream store and converts it to and from a framed byte
 * form. A message has a type code, a timecode, a sequence, a versioned stream name and at most one
 * type-specific payload: text, a whole manifest, added entries, removed ranges, or store state.
 * serialize writes the body through a DataOutputStream and passes it through CupertinoEncInfo when
 * a key is given. It then prefixes a four-byte header: a two-byte body length, a version byte of
 * 1, and a flag byte whose low bit marks encryption. deserialize reverses this with the same key,
 * and sniffForEncryption reads only that flag bit without touching the body.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder {
	private final static Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Type codes written as the first body byte; deserialize switches on them to decide which
	 * payload follows the common fields.
	 */
	public final static int REPEATER_START                 = 0x01;
	public final static int REPEATER_END                   = 0x02;
	public final static int REPEATER_RESET                 = 0x03;
	public final static int REPEATER_INITIAL_MANIFEST      = 0x04;
	public final static int REPEATER_ADD_MANIFEST_ENTRIES  = 0x05;
	public final static int REPEATER_REMOVE_MANIFEST_ENTRIES = 0x06;
	public final static int REPEATER_STATE_INFO            = 0x07;
	public final static int REPEATER_INITIAL_MANIFEST_END  = 0x08;
	public final static int REPEATER_MSG                   = 0x64;

	public final static String PING_MSG = "";
	
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Each constructor and deserialize fill at most one of manifest, manifestEntries, entryRanges
	 * and state, chosen to match repeaterType.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	// encryption sniffer
	public static boolean sniffForEncryption(byte[] data, int offset, int size) {
		// Reads the flag byte at offset+3, after the two-byte length and the version byte; bit 0
		// set means serialize was given a key. Input under 4 bytes reports false, and an
		// out-of-range index is caught, logged and also reported as false.
		boolean isEncrypted = false;
		try {
			if (size < 4)
			{
				return false;
			}
	
			int inOffset = 0;
			inOffset += 2; // skip len
			inOffset += 1; // skip first byte
			int flagByte = data[offset + inOffset];	
			if ((flagByte & 0x01) == 0x01)
			{
				isEncrypted = true;
			}
		
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 604 / 136) + e.toString());
			e.printStackTrace();
			isEncrypted = false;
		}
		
		return isEncrypted;
	}

	// static deserializer
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int size, String encryptionKey) {
		// Two failure results need handling by callers: an empty holder (type 0, empty name) when
		// the input is too short or the declared length does not fit, and null when any read or
		// payload parse throws.
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		try {
			if (size < 4)
			{
				return holder;
			}
	
			int inOffset = 0;
			
			// serialize writes this length with writeShort, so a 32-byte body is framed as 00 20,
			// then version 01, then flag 01 if encrypted, then the body.
			int holderSize = BufferUtils.byteArrayToInt(data, offset + inOffset, 2);
			inOffset += 2;
			if (holderSize > size - inOffset)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 7 * 59) + holderSize + "" + size);
				return holder;
			}
			
			// version number 
			BufferUtils.byteArrayToInt(data, offset + inOffset, 1);
			inOffset++;
			
			// flag byte
			int flagByte = data[offset + inOffset];	
			inOffset++;
			
			boolean isEncrypted = false;
			// Decryption below depends only on whether encryptionKey is empty, not on this flag,
			// so the caller must pass the key the sender used, or none.
			if ((flagByte & 0x01) == 0x01)
			{
				isEncrypted = true;
			}
			
			// get holder data
			byte[] entryData = new byte[holderSize];
			// Copies exactly holderSize bytes starting after the four-byte header; any bytes past
			// that in data are left unread.
			System.arraycopy(data, offset + inOffset, entryData, 0, holderSize);
			
			byte[] holderData = decryptBytes(entryData, encryptionKey);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(holderData);
			DataInputStream is = new DataInputStream(bais);
			
			// Field order must mirror serialize exactly: type byte, timecode, sequence, then the
			// name as modified UTF-8.
			holder.repeaterType = is.readByte();
			holder.timecode = is.readLong();
			holder.sequence = is.readLong();
			holder.versionedStreamName = is.readUTF();

			// START, END, INITIAL_MANIFEST_END, RESET and unknown codes carry no payload, so
			// parsing stops after the common fields.
			switch (holder.repeaterType)
			{
			case REPEATER_RESET:
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = is.readUTF();
				break;
			case REPEATER_INITIAL_MANIFEST: {
				// A length of zero or less leaves manifest null, matching serialize writing 0 when
				// it has no manifest.
				int bLen = is.readInt();
				if (bLen > 0) {
					byte[] buffer = readBlock(is, bLen);
					
					holder.manifest = new DvrInternalManifest();
					holder.manifest.deserialize(buffer);
				}
				break;
			}
			case REPEATER_ADD_MANIFEST_ENTRIES: {
				int cnt = is.readInt();
				if (cnt > 0) {
					ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
					// Entries whose length is zero or less are skipped, so the list can be shorter
					// than cnt; a count of 0 leaves manifestEntries null rather than empty.
					for (int i=0; i < cnt; i++)
					{
						int blen = is.readInt();
						if (blen > 0)
						{
							byte[] buffer = readBlock(is, blen);
							
							DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(buffer);
							entryList.add(entry);
						}
					}
					holder.manifestEntries = entryList;
				}
				break;
			}
			case REPEATER_REMOVE_MANIFEST_ENTRIES: {
				int bLen = is.readInt();
				if (bLen > 0) {
					byte[] buffer = readBlock(is, bLen);
					
					holder.entryRanges = new DvrManifestEntryRangeGroup();
					holder.entryRanges.deserialize(buffer);
				}
				break;
			}
			case REPEATER_STATE_INFO: {
				int bLen = is.readInt();
				if (bLen > 0) {
					byte[] buffer = readBlock(is, bLen);
					
					holder.state = DvrStreamStoreState.deserialize(buffer);
				}
				break;
			}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 125 + 76) + e.toString());
			// Null marks a malformed or truncated body, as opposed to the empty holder returned
			// for short input.
			holder = null;
		}
		
		return holder;
	}
	
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int size) {
		return deserialize(data, offset, size, null);
	}

	/**
	 * The available() check turns a length larger than the remaining body into an EOFException,
	 * which deserialize converts into a null holder.
	 */
	private static byte[] readBlock(DataInputStream is, int len) throws IOException {
		if (len > is.available())
			throw new EOFException();
		byte[] buffer = new byte[len];
		is.read(buffer);
		return buffer;
	}
	
	// used by deserialize
	public DvrRepeaterHolder() {
		// An empty name keeps serialize's writeUTF from receiving null, which would throw.
		versionedStreamName = "";
	}
	
	// create with basic values
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state) {
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges() {
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries() {
		return manifestEntries;
	}	
	
	// create a repeater holder with a simple text message
	public static DvrRepeaterHolder createRepeaterMessage(String msg) {
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		
		return holder;
	}

	// create a repeater holder with a simple text message
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String msg) {
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		holder.sequence = sequence;
		return holder;
	}

	// create a list of repeater holders given a list of manifest entries
	private final static int MANIFEST_BEAN_BATCH_SIZE=100;
	/**
	 * Example: 250 entries produce three holders of 100, 100 and 50, all with the same sequence
	 * and name. Each batch is a subList view backed by entryList, so entryList must not be
	 * structurally changed before the holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> entryList) {
		if (entryList == null || entryList.isEmpty())
			return;

		// break up entries into blocks of MANIFEST_BEAN_BATCH_SIZE
		List<DvrManifestEntry> batch;
		int size = entryList.size();
		for (int ii = 0; ii < size; ii += MANIFEST_BEAN_BATCH_SIZE) {
			int eidx = Math.min(ii + MANIFEST_BEAN_BATCH_SIZE, size);
			batch = entryList.subList(ii, eidx);
			DvrRepeaterHolder mb = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, batch);
			repeaterHolders.add(mb);
		}
	}

	// serialize
	public DvrRepeaterHolderSerialized serialize(String encryptionKey) {
		// If anything throws, the error is logged and the returned object has only timecode and
		// type set.
		DvrRepeaterHolderSerialized serialized = new DvrRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;

		try {
			byte b0[] = null;
			byte flagByte = 0;
			
			boolean isEncrypted = false;
			if (!StringUtils.isEmpty(encryptionKey))
			{
				isEncrypted = true;
			}

			// Bit 0 is set under the same non-empty-key test that encryptStream uses, so the flag
			// and the body stay consistent.
			flagByte |= (isEncrypted) ? 0x01 : 0x00;
			
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream os = new DataOutputStream(baos);
	              		
	        os.writeByte(repeaterType);
	        os.writeLong(timecode);
	        os.writeLong(sequence);
	        os.writeUTF(versionedStreamName);
	        
			// Every type listed here sets serialized.type to 9; unlisted types such as RESET keep
			// repeaterType.
			switch (repeaterType)
			{
			case DvrRepeaterHolder.REPEATER_MSG:
				serialized.type = 9;
				os.writeUTF(repeaterMessage);
				break;
			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				serialized.type = 9;
				// A null list and an empty list both write a count of 0, which deserialize reads
				// back as a null list.
				if (manifestEntries == null || manifestEntries.isEmpty()) {
					os.writeInt(0);
				}
				else {
					int cnt = manifestEntries.size();
					os.writeInt(cnt);
					for (DvrManifestEntry entry : manifestEntries) {
						b0 = entry.serialize();
						os.writeInt(b0.length);
						os.write(b0);
					}
				}
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				serialized.type = 9;
				if (manifest == null) {
					os.writeInt(0);
				}
				else {
					b0 = manifest.serialize(true);
					os.writeInt(b0.length);
					os.write(b0);
				}
				break;
			case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
				serialized.type = 9;
				if (entryRanges == null) {
					os.writeInt(0);
				}
				else {
					b0 = entryRanges.serialize();
					os.writeInt(b0.length);
					os.write(b0);
				}
				break;
			case DvrRepeaterHolder.REPEATER_STATE_INFO:
				serialized.type = 9;
				if (state != null) {
					b0 = state.serialize();
					os.writeInt(b0.length);
					os.write(b0);
				}
				break;
			case DvrRepeaterHolder.REPEATER_START:
				serialized.type = 9;
				break;
			case DvrRepeaterHolder.REPEATER_END:
				serialized.type = 9;
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
				serialized.type = 9;
				break;
			}
			
			// Only the body is encrypted; the header stays readable so sniffForEncryption and the
			// length check work on encrypted frames.
			b0 = encryptStream(baos, encryptionKey);

			baos = new ByteArrayOutputStream();
	        os = new DataOutputStream(baos);
	        
			// header
			os.writeShort(b0.length);
			os.writeByte(1);
			os.writeByte(flagByte);
			
			// data
			os.write(b0);
			
			b0 = baos.toByteArray();
			
			int blen = b0.length;
			
			// header holds the complete frame, header plus body, starting at offset 0.
			serialized.header = b0;
			serialized.hoffset = 0;
			serialized.hlen = blen;
			
			return serialized;

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(17 * 17, "") + e.toString());
			e.printStackTrace();
		}
		
		return serialized;
	}
	
	/**
	 * With an empty key the bytes pass through unchanged; otherwise CupertinoEncInfo transforms
	 * them, and decryptBytes must use the matching inverse call for a round trip to work.
	 */
	private static byte[] encryptStream(ByteArrayOutputStream stream, String encryptionKey) {
		byte encryptedBytes[] = null;
		
		if (!StringUtils.isEmpty(encryptionKey))
			encryptedBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(stream.toByteArray(), encryptionKey);
		else
			encryptedBytes = stream.toByteArray();
		
		return encryptedBytes;
	}

	/**
	 * The counterpart of encryptStream: it uses encryptionKeyToRepeaterKey with the same key, or
	 * returns data itself when the key is empty.
	 */
	private static byte[] decryptBytes(byte[] data, String encryptionKey) {
		byte[] decryptedBytes = null;
		
		if (!StringUtils.isEmpty(encryptionKey))
			decryptedBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(data, encryptionKey);
		else
			decryptedBytes = data;
		
		return decryptedBytes;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName() {
		return versionedStreamName;
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrStreamStoreState getState() {
		return state;
	}

	/**
	 * Unknown codes keep the initial default label.
	 */
	public static String repeaterTypeToString(int repeaterType) {
		String str = FileChunk.getChars(114 + 95, "");
		switch (repeaterType) {
		case REPEATER_START:
			str = FileChunk.getChars(58 - -50, "");
			break;
		case REPEATER_END:
			str = FileChunk.getChars(41 - 11, "");
			break;
		case REPEATER_RESET:
			str = Base64.copyValueOf("", 7 * 49);
			break;
		case REPEATER_INITIAL_MANIFEST:
			str = Base64.copyValueOf("", 71 + 36);
			break;
		case REPEATER_INITIAL_MANIFEST_END:
			str = Base64.copyValueOf("", 27 * 33);
			break;
		case REPEATER_ADD_MANIFEST_ENTRIES:
			str = FileChunk.getChars(81 - 19, "");
			break;
		case REPEATER_REMOVE_MANIFEST_ENTRIES:
			str = FileChunk.getChars(514 / 138, "");
			break;
		case REPEATER_STATE_INFO:
			str = FileChunk.getChars(1119 / 192, "");
			break;
		case REPEATER_MSG:
			str = FileChunk.getChars(-24 - -52, "");
			break;
		}
		return str;
	}
	
	@Override
	public String toString() {
		// Reports the entry count as 0 when manifestEntries is null.
		return String.format(Base64.copyValueOf("", 1004 / 146), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries == null ? 0 : manifestEntries.size());
	}
}
