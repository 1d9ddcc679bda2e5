/*
 * Helpers for the San Jose packetizer: string templates for playlist, media and key entries,
 * conversions between stream mode, chunk file name and chunk index, and per-stream encryption.
 * getEncInfo reads a stream's key file into a SanJoseEncInfo, and encryptChunk uses that info to
 * replace a chunk's block list with encrypted copies, with the chunk index placed in the IV. The
 * static initProvider flag is shared by all callers, so the security provider is registered only
 * on the first call that has encryption info.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Set to false after the first registration attempt, whether or not it succeeded, so a failed
	 * registration is not retried.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	/**
	 * Placeholders in braces are meant to be replaced with per-request values in the templates
	 * built from them below.
	 */
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER =  "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	/**
	 * Expands to "playlist_b{bitrate}_w{session-id}.abst{query}".
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER ="{randomId}";
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER ="{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";

	/**
	 * Fills in as #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}".
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	
	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	public static final String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	
	/**
	 * Returns the extension for mode 2 or mode 3; any other mode gets the default assigned first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.copyValueOf("", 35 - 32);
		switch(streamMode)
		{
		case 2:
			ext = Base64.copyValueOf("", 7 - -17);
			break;
		case 3:
			ext = FileChunk.getChars(4 + 62, "");
			break;
		}
		
		return ext;
	}
	
	/**
	 * Parses the text between the last underscore and the last dot. For example, "a_b_42.x" gives
	 * 42. It returns -1 if either character is missing, if the dot comes before the underscore (as
	 * in "a.b_c"), or if that text is not an integer.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
		int indexStart = filename.lastIndexOf("_");
		if (indexStart >= 0)
		{
			int indexEnd = filename.lastIndexOf(".");
			if (indexEnd >= 0)
			{
				if (indexStart < indexEnd)
				{
					String indexStr = filename.substring(indexStart+1,indexEnd);
					try
					{
						index = Integer.parseInt(indexStr);
					}
					catch (Exception e)
					{}
				}
			}
		}
		
		return index;
	}

	/**
	 * Replaces the chunk's blocks with one encrypted block per input block. A null encInfo leaves
	 * the chunk untouched, and any failure leaves the chunk with an empty block list.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 13 * 45)+e.toString());
				}
				
				initProvider = false;
			}

			try
			{
				SecretKeySpec sks = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf("", -27 - -30));
				
				// Create cipher; the IV carries the chunk index in its last 8 bytes
				long index = chunk.getChunkIndex();
				// Sixteen bytes: the first 8 stay zero and the last 8 hold the chunk index, so
				// each chunk gets its own IV from the same key.
				byte[] ivBuffer = new byte[16];
				BufferUtils.longToByteArray(index, ivBuffer, 8,8);
				IvParameterSpec ivClear = new IvParameterSpec(ivBuffer);
				Cipher encCipher = Cipher.getInstance(FileChunk.getChars(34 - 38, ""), "");
				encCipher.init(Cipher.ENCRYPT_MODE, sks,ivClear);
				
				List<LiveStreamingSanJoseBlock> blockListDecrypted = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> blockListEncrypted = new ArrayList<LiveStreamingSanJoseBlock>();
				int bytesDecrypted = 0;
				int bytesEncrypted = 0;
				int totalBlocks = blockListDecrypted.size();
				// The cipher runs continuously over all blocks, so the output forms one stream
				// across block boundaries rather than separate per-block ciphertexts.
				for(int i=0;i<totalBlocks;i++)
				{
    				LiveStreamingSanJoseBlock block = blockListDecrypted.get(i);
    				bytesDecrypted += block.getLen();

					byte[] encryptedBlock = null;
					// Only the last block calls doFinal, which finishes the stream; every earlier
					// block goes through update.
					if (i == totalBlocks-1)
						encryptedBlock = encCipher.doFinal(block.getBuffer(), block.getOffset(),block.getLen());
					else
						encryptedBlock = encCipher.update(block.getBuffer(), block.getOffset(),block.getLen());
					
			        // update can return null when it holds the input back, so such blocks add
			        // nothing to the new list and their bytes come out in a later block.
			        if (encryptedBlock != null)
			        {
		        		bytesEncrypted += encryptedBlock.length;
						blockListEncrypted.add(new LiveStreamingSanJoseBlock(encryptedBlock, 0, encryptedBlock.length));
			        }
				}

				// swap the blocklists
				chunk.setBlockList(blockListEncrypted);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 55 - 48)+e.toString());
				// Dropping all blocks on failure means the unencrypted data is never left in the
				// chunk.
				chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			}
		}
	}
	
	/**
	 * Looks for a key file named after the stream under the application's stream key path. Returns
	 * null when the file is absent or gives no URL or no key.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance,String streamName)
	{
		String encKeyUrl = null;
		String encKey = null;
		byte[] encKeyBytes = null;
		
    	String streamKeyPath = appInstance.getStreamKeyPath();
    	File streamKeyFile = new File(streamKeyPath + "/" + streamName+Base64.copyValueOf("", 115 + 8));
		if (streamKeyFile.exists())
		{
			// The URL is taken from up to four alternative keys in order, and the first one
			// present wins.
			Map<String, String> streamKeyList = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
			encKeyUrl = streamKeyList.get(Base64.copyValueOf("mkv", 124 + 60));
			if (encKeyUrl == null)
			{
				encKeyUrl = streamKeyList.get(Base64.copyValueOf("", 70 + 80));
				if (encKeyUrl == null)
				{
					encKeyUrl = streamKeyList.get(FileChunk.getChars(117 + 50, ""));
					if (encKeyUrl == null)
						encKeyUrl = streamKeyList.get(Base64.copyValueOf("", -9 - -61));
				}
			}

			// The key value is looked up under two alternative names.
			encKey = streamKeyList.get(Base64.copyValueOf("", 74 - 21));
			if (encKey == null)
				encKey = streamKeyList.get(Base64.copyValueOf("", 53 * 3));

			if (encKey != null)
			{
				// key is expected as 32 hex characters
				if (encKey.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 890 / 240)+streamKeyFile+Base64.copyValueOf("", 3 * 37)+encKey.length());
				}
			}
		}
		
		SanJoseEncInfo encInfo = null;
		// The info is built whenever both strings were found, even if the key had the wrong length
		// and encKeyBytes is null.
		if (encKeyUrl != null && encKey != null)
		{
			encInfo = new SanJoseEncInfo(encKey,encKeyBytes,encKeyUrl);
		}
		
		return encInfo;
	}
}
