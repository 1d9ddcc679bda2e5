package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	public static String algorithmIdToString(int algorithmId)
	{
		String encryptionAlgorithm = Base64.copyValueOf("", 76 - 17);
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				encryptionAlgorithm = Base64.copyValueOf("", 1397 / 228);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				encryptionAlgorithm = Base64.copyValueOf("", -38 - 39);
				break;
			default:
				break;
		}
		return encryptionAlgorithm;
	}

	/**
	 * Parses encryption key file properties into a PlayReadyKeyInfo object
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> fileProps, String fileSegment)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		String strValue = null;

		strValue = fileProps.get(fileSegment + FileChunk.getChars(-63 - 34, ""));
		if (strValue != null)
		{
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(Base64.copyValueOf("", -39 - 36) + strValue.replace("", ""));
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}

		strValue = fileProps.get(fileSegment + Base64.copyValueOf("", 5 + 125));
		if (strValue != null)
			keyInfo.setLicenseURL(strValue);

		strValue = fileProps.get(fileSegment + Base64.copyValueOf("", 42 - 47));
		if (strValue != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(strValue);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}

		strValue = fileProps.get(fileSegment + FileChunk.getChars(1 - 38, ""));
		if (strValue != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(strValue);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}

		strValue = fileProps.get(fileSegment + Base64.copyValueOf("", 49 + 19));
		if (strValue != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(strValue);
			if (seed != null)
				keyInfo.setSeed(seed);
		}

		strValue = fileProps.get(fileSegment + FileChunk.getChars(60 + 13, ""));
		if (strValue != null)
		{
			if (strValue.toLowerCase().indexOf(FileChunk.getChars(-17 - 45, "")) >= 0)
			{
				keyInfo.setAlgorithmId(2);
			}
			else if (strValue.toLowerCase().indexOf(Base64.copyValueOf("", 55 - 53)) >= 0)
			{
				keyInfo.setAlgorithmId(1);
			}
		}

		return keyInfo;
	}

	/**
	 * Parses an encryption key file into a PlayReadyKeyInfo object
	 */
	public static PlayReadyKeyInfo parseKeyFile(File file, String fileSegment)
	{
		// load an encryption key file
		Map<String, String> keyFileProps = HTTPStreamerUtils.parseEncryptionKeyFile(file);

		// parse the file into a PlayReadyKeyInfo object
		return PlayReadyUtils.parseKeyFile(keyFileProps, fileSegment);
	}

	/**
	 * Encrypt an audio frame of data according to PlayReady DRM rules.
	 * 
	 * @param 	drmEncryptor 	PlayReadyEncryptor object that has been previously initialized (key, iv, algo)
	 * @param 	inBytes 		The bytes to encrypt.
	 * @param 	offset 			Starting offset in the packet data to copy from.
	 * @param 	size	  		Size of the audio packet data. 
	 * @return  PlayReadyEncryptionResult  	object that contains the resulting encrypted bytes and encryption info.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor drmEncryptor, byte[] inBytes, int offset, int size)
	{		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] ivBytes = drmEncryptor.startEncrypt();
		result.setIv(ivBytes);

		byte[] encryptedBytes = drmEncryptor.encryptChunk(inBytes, offset, size);
		if (encryptedBytes != null)
        	result.getFragments().addPacketFragment(new PacketFragment(encryptedBytes, 0, encryptedBytes.length));
        
		drmEncryptor.stopEncrypt();

		return result;
	}

	/**
	 * Encrypt an audio frame of data in place according to PlayReady DRM rules.
	 * 
	 * @param 	drmEncryptor 	PlayReadyEncryptor object that has been previously initialized (key, iv, algo)
	 * @param 	inBytes 		The bytes to encrypt.
	 * @param 	offset 			Starting offset in the packet data.
	 * @param 	size	  		Size of the audio packet data. 
	 * @return  PlayReadyEncryptionResult  	object that contains encryption info.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor drmEncryptor, byte[] inBytes, int offset, int size)
	{		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] ivBytes = drmEncryptor.startEncrypt();
		result.setIv(ivBytes);

		drmEncryptor.encryptChunkInPlace(inBytes, offset, size);
		drmEncryptor.stopEncrypt();

		return result;
	}

	/**
	 * Encrypt a video frame according to PlayReady DRM rules.
	 * 
	 * @param 	drmEncryptor 	PlayReadyEncryptor object that has been previously initialized (key, iv, algo)
	 * @param 	inBytes 		The bytes to encrypt.
	 * @param 	offset 			Starting offset in the packet data to copy from.
	 * @param 	size	  		Size of the video packet data. 		
	 * @param 	segmentSize	  	Number of leading bytes of each NAL unit that stay clear. 
	 * @return  PlayReadyEncryptionResult  	object that contains the resulting encrypted bytes and encryption info.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor drmEncryptor, byte[] inBytes, int offset, int size, int segmentSize)
	{		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] ivBytes = drmEncryptor.startEncrypt();
		result.setIv(ivBytes);

		PacketFragmentList fragments = result.getFragments();

		int readPos = 0;
		int endPos = size;
        boolean isBlockAligned = drmEncryptor.isBlockAligned();
		int drmBlockSize = drmEncryptor.getBlockSize();
		while(readPos + 4  <= endPos)
		{
			int nalSize = BufferUtils.byteArrayToInt(inBytes, offset + readPos, 4);
			
			if (nalSize <= 0 || readPos + 4 + nalSize > endPos)
				break;

			int bytesToEncrypt = segmentSize;
			if (bytesToEncrypt > nalSize + 4)
				bytesToEncrypt = nalSize + 4;

			int subSegmentSize = nalSize + 4 - bytesToEncrypt;

			int remainderSize = 0;
            if (isBlockAligned)
            	remainderSize = subSegmentSize % drmBlockSize;

			int clearBytes = bytesToEncrypt + remainderSize;
			int encryptedBytes = subSegmentSize - remainderSize;

        	fragments.addPacketFragment(new PacketFragment(inBytes, offset + readPos, clearBytes));

        	if (encryptedBytes > 0)
			{
				byte[] encryptedData = drmEncryptor.encryptChunk(inBytes, offset + readPos + clearBytes, encryptedBytes);
				if (encryptedData != null)
					fragments.addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
			}
        	result.addSegment(clearBytes, encryptedBytes);

            readPos += nalSize + 4;
            if (readPos >= endPos)
            	break;
		}

		drmEncryptor.stopEncrypt();

		return result;
	}

	/**
	 * Encrypts video frame that is stored in-place according to PlayReady DRM rules.
	 * 
	 * @param 	drmEncryptor 	PlayReadyEncryptor object that has been previously initialized (key, iv, algo)
	 * @param 	inBytes 		The bytes to encrypt.
	 * @param 	offset 			Starting offset in the packet data.
	 * @param 	size	  		Size of the video packet data. 		
	 * @param 	segmentSize	  	Number of leading bytes of each NAL unit that stay clear. 
	 * @return  PlayReadyEncryptionResult  	object that contains encryption info.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor drmEncryptor, byte[] inBytes, int offset, int size, int segmentSize)
	{		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] ivBytes = drmEncryptor.startEncrypt();
		result.setIv(ivBytes);

		int readPos = 0;
		int endPos = size;
        boolean isBlockAligned = drmEncryptor.isBlockAligned();
		int drmBlockSize = drmEncryptor.getBlockSize();
		while(readPos + 4  <= endPos)
		{
			int nalSize = BufferUtils.byteArrayToInt(inBytes, offset + readPos, 4);
			
			if (nalSize <= 0 || readPos + 4 + nalSize > endPos)
				break;

			int bytesToEncrypt = segmentSize;
			if (bytesToEncrypt > nalSize + 4)
				bytesToEncrypt = nalSize + 4;

			int subSegmentSize = nalSize + 4 - bytesToEncrypt;

			int remainderSize = 0;
            if (isBlockAligned)
            	remainderSize = subSegmentSize % drmBlockSize;

			int clearBytes = bytesToEncrypt + remainderSize;
			int encryptedBytes = subSegmentSize - remainderSize;

        	if (encryptedBytes > 0)
				drmEncryptor.encryptChunkInPlace(inBytes, offset + readPos + clearBytes, encryptedBytes);
			
        	result.addSegment(clearBytes, encryptedBytes);

            readPos += nalSize + 4;
            if (readPos >= endPos)
            	break;
		}

		drmEncryptor.stopEncrypt();

		return result;
	}


}
