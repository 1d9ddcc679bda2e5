/*
 * Static helpers and constants for a live HLS packetizer. Chunk filenames are mapped to an index
 * and a stream mode, and a stream mode is mapped back to a file extension. Durations are rounded
 * to whole seconds, and codec and resolution strings are built from media info. A chunk's block
 * list is encrypted either through an ICupertinoEncryptor or with a Cipher keyed from a
 * CupertinoEncInfo that getEncInfo reads from a per-stream key file. The one piece of shared
 * mutable state is the static initProvider flag, which the first encryptChunk2 call with non-null
 * info clears. The rest of the class is playlist tags and curly-brace placeholder tokens that
 * other code substitutes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static, so the class is used without an instance, and initProvider is shared by
 * every caller in the JVM.
 */
public class LiveStreamPacketizerCupertinoUtils
{
	
	/**
	 * Convert the stream mode to a file extension
	 * @param streamMode - stream type
	 * @return The file extension for the stream type
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		// This default is returned for every mode other than 2 and 3, including mode 1, which
		// chunkFilenameToStreamMode returns when nothing matches.
		String streamExtension = FileChunk.getChars(1218/200, "");
		// The mode numbers match the ones chunkFilenameToStreamMode gives for the two extension
		// prefixes it recognises.
		if (streamMode == 2)
			streamExtension = Base64.copyValueOf("", 43*17);
		else if (streamMode == 3)
			streamExtension = FileChunk.getChars(305/63, "");
		
		return streamExtension;
	}
	
	/**
	 * Return the index portion from a filename
	 * @param filename - file name
	 * @return index from a filename
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		// -1 is returned for any name without an underscore, without a dot, with the parts in the
		// wrong order, or with a non-integer between them.
		int index = -1;
		// The index is the text between the last underscore and the last dot. For "media_12.x",
		// startPos is 5 and stopPos is 8, so substring(6, 8) gives "12" and the result is 12.
		int startPos = filename.lastIndexOf("_");
		if (startPos >= 0)
		{
			int stopPos = filename.lastIndexOf(".");
			if (stopPos >= 0)
			{
				// This rejects names such as "a.b_c", where the last dot comes before the last
				// underscore.
				if (startPos < stopPos)
				{
					// An empty span ("media_.x") or non-digits throw NumberFormatException, which
					// is swallowed so the sentinel -1 stays.
					try
					{
						index = Integer.parseInt(filename.substring(startPos+1, stopPos));
					}
					catch(Exception e) {}
				}
			}
		}

		return index;
	}
	
	/**
	 * Convert chunk milliseconds to a duration in seconds
	 * @param durationInMs - duration in milliseconds
	 * @return duration in seconds
	 */
	public static int millisToSecondsDuration(long durationInMs)
	{
		// Math.round rounds half up: 1499 ms gives 1, 1500 ms gives 2, and 2500 ms gives 3.
		int result = (int)Math.round((double)durationInMs/1000.0);
		// Anything under 500 ms, including zero or negative input, rounds to 0 or below and is
		// raised to 1, so callers never get a zero-second duration.
		if (result <= 0)
			result = 1;
		
		return result;
	}
	
	/**
	 * Encrypt a chunk
	 * @param liveStreamPacketizerCupertinoChunk - chunk containing the data to be encrypted
	 * @param cupertinoEncryptor - the encryptor cupertino interface object
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, ICupertinoEncryptor cupertinoEncryptor)
	{
		// A null encryptor, or one that reports it is not a chunk encryptor, leaves the chunk
		// untouched.
		if (cupertinoEncryptor != null && cupertinoEncryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> origBlockList = liveStreamPacketizerCupertinoChunk.getBlockList();
			List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int listLen = origBlockList.size();
			for (int i = 0; i < listLen; i++)
			{
				LiveStreamingCupertinoBlock block = origBlockList.get(i);
				// The last-block flag is true only for the final block, so the encryptor knows
				// when the chunk's data ends.
				byte[] encData = cupertinoEncryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == listLen-1);
				// A null result adds no block, so the output list can be shorter than the input.
				// Each added block wraps the whole returned array from offset 0.
				if (encData != null)
					blockList.add(new LiveStreamingCupertinoBlock(encData, 0, encData.length));
			}
			// The new list replaces the chunk's blocks. An empty input list leads to an empty list
			// being set.
			liveStreamPacketizerCupertinoChunk.setBlockList(blockList);
		}
	}
	
	/**
	 * This flag is cleared after the first provider-registration attempt whether or not it
	 * succeeded, so a failed registration is not retried.
	 */
	public static boolean initProvider = true;
	/**
	 * Encrypt a chunk
	 * @param liveStreamPacketizerCupertinoChunk - chunk to encrypt
	 * @param cupertinoEncInfo - encryption information
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, CupertinoEncInfo cupertinoEncInfo)
	{
		// With null encryption info the chunk is returned unchanged.
		if (cupertinoEncInfo != null)
		{
			if (initProvider)
			{
				try
				{
					// A failure here is only logged at info level, and encryption goes on with the
					// providers already installed.
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
					logger.info(FileChunk.getChars(633/110, "")+e.toString());
				}
				initProvider = false;
			}
			
			try {
				SecretKeySpec key = null;
				
				// If the key bytes are null or the wrong size for the algorithm, this line or
				// cipher.init throws. The catch below then empties the chunk.
				key = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(),Base64.copyValueOf("", 94+62));
				// The IV is derived from the chunk index alone, so any party that knows the index
				// can rebuild it. For index 5, the first eight bytes stay zero and the last eight
				// hold 5.
				long streamPos = liveStreamPacketizerCupertinoChunk.getChunkIndex();
				// IV: chunk index in the lower 8 bytes
				byte[] streamPosBytes = new byte[16];
				BufferUtils.longToByteArray(streamPos, streamPosBytes, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(streamPosBytes);
				Cipher cipher;
				// The two-argument getInstance form selects the transformation from a named
				// provider.
				cipher = Cipher.getInstance(Base64.copyValueOf("", 913/206), "");
				// A fresh Cipher is created and initialised per chunk, so no cipher state carries
				// from one chunk to the next.
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
				
				List<LiveStreamingCupertinoBlock> origBlockList = liveStreamPacketizerCupertinoChunk.getBlockList();
				List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
				int listLen = origBlockList.size();
				byte[] encData = null;
				int lenIn = 0;
				int lenOut = 0;
				// The blocks go through one cipher in order, so the output is a single encryption
				// of their concatenation. Only the last block calls doFinal, which flushes
				// buffered bytes and finishes the operation.
				for (int i = 0; i < listLen; i++)
				{
					LiveStreamingCupertinoBlock block = origBlockList.get(i);
					lenIn += block.getLen();
					if (i == listLen-1)
						encData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						encData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					// cipher.update can return null when it only buffers input, so such steps add
					// no block. A zero-length array would still be added as an empty block.
					if (encData != null)
					{
						lenOut += encData.length;
						blockList.add(new LiveStreamingCupertinoBlock(encData, 0, encData.length));
					}
				}
				// With an empty input list the loop never runs and doFinal is never called, so an
				// empty list is set.
				liveStreamPacketizerCupertinoChunk.setBlockList(blockList);
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
				logger.error(FileChunk.getChars(-56+97, "")+e.toString());
				// On any failure the chunk is left with no blocks at all, so none of its
				// unencrypted data stays in it.
				liveStreamPacketizerCupertinoChunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}
	}

	/**
	 * Convert a filename to a stream mode
	 * @param filename - filenameto convert
	 * @return stream mode
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		// Mode 1 is the default when the name has no dot or the extension matches neither prefix.
		int streamMode = 1;
		int startPos = filename.lastIndexOf(".");
		if (startPos >= 0)
		{

			try
			{
				// The extracted extension keeps its leading dot, and the prefixes are compared
				// against that.
				String ext = filename.substring(startPos);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(FileChunk.getChars(17+72, "")))
						streamMode = 3;
					// This test runs after the mode-3 test, so an extension that matches both
					// prefixes ends up as mode 2.
					if (ext.startsWith(FileChunk.getChars(49+125, "")))
						streamMode = 2;
				}
			}
			catch(Exception e) {}
		}

		return streamMode;
	}
	
	/**
	 * Get the encryption information, including PlayReady key information if present
	 * @param appInstance - application instance
	 * @param streamName - stream name
	 * @return encryption information
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// The key file is looked up as streamKeyPath/streamName plus a fixed suffix. If it does
		// not exist, every field stays null and the method returns null.
		String streamKeyPath = appInstance.getStreamKeyPath();
		
		String encKeyUrl = null;
		byte[] encKeyBytes = null;
		String encIV = null;
		byte[] encIVBytes = null;
		String encKeyStr = null;
		int encMethod = 0;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		String encKeyFormat = null;
		String encKeyFormatVers = null;
		boolean sampleAES = false;
		
		String encKeyFilePath = streamKeyPath+"/"+streamName+Base64.copyValueOf("", 959/180);
		File encKeyFile = new File(encKeyFilePath);
		if (encKeyFile.exists())
		{
			
			Map<String, String> propsMap = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFile);
			
			// Each property is looked up under several alternative key names, and the first
			// non-null value is used.
			encKeyUrl = propsMap.get(FileChunk.getChars(24+10, ""));
			if (encKeyUrl == null)
			{
				encKeyUrl = propsMap.get(FileChunk.getChars(944/158, ""));
				if (encKeyUrl == null)
				{
					encKeyUrl = propsMap.get(FileChunk.getChars(13*53, ""));
					if (encKeyUrl == null)
						encKeyUrl = propsMap.get(FileChunk.getChars(81+113, ""));
				}
			}
			
			encIV = propsMap.get(FileChunk.getChars(1243/202, ""));
			if (encIV == null)
				encIV = propsMap.get(FileChunk.getChars(64-1, "|51'10,((;=8.- '!7|36'ddou2?\"q;1-- 6"));
			
			encKeyFormat = propsMap.get(Base64.copyValueOf("", 142/43));
			if (encKeyFormat == null)
				encKeyFormat = propsMap.get(Base64.copyValueOf("", 37*53));
			
			encKeyFormatVers = propsMap.get(FileChunk.getChars(59*57, "jr(tffmef"));
			if (encKeyFormatVers == null)
				encKeyFormatVers = propsMap.get(FileChunk.getChars(-62-5, ""));
			
			String encMethodStr = propsMap.get(FileChunk.getChars(75-60, "buez|p"));
			if (encMethodStr == null)
				encMethodStr = propsMap.get(Base64.copyValueOf("", 1145/189));
			
			encKeyStr = propsMap.get(FileChunk.getChars(79-18, ""));
			if (encKeyStr == null)
				encKeyStr = propsMap.get(Base64.copyValueOf("", 663/101));
			
			String encIVStr = propsMap.get(FileChunk.getChars(51*47, "4("));
			if (encIVStr == null)
				encIVStr = propsMap.get(FileChunk.getChars(319/54, ""));
			
			// The key string is kept as read, even when its hex form has the wrong length and
			// encKeyBytes stays null.
			if (encKeyStr != null)
			{
				// One of two two-character prefixes is removed before the length check, so a
				// prefixed 34-character value is accepted as 32.
				if (encKeyStr.startsWith(Base64.copyValueOf("4}", 537/110)) || encKeyStr.startsWith(FileChunk.getChars(120+89, "")))
					encKeyStr = encKeyStr.substring(2);

				// Only 32 hex characters, which decode to 16 bytes, are accepted. Any other length
				// is logged with the file and length.
				if (encKeyStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(243/37, "")+encKeyFile+Base64.copyValueOf("", 63*33)+encKeyStr.length());
			}
			
			if (encIVStr != null)
			{
				if (encIVStr.startsWith(Base64.copyValueOf("2{", 25 - -9)) || encIVStr.startsWith(FileChunk.getChars(59 - -30, "")))
					encIVStr = encIVStr.substring(2);

				// The IV follows the same rule: 32 hex characters give 16 bytes, and any other
				// length only logs a warning.
				if (encIVStr.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(-13-23, "")+encKeyFile+Base64.copyValueOf("", 19-61)+encIVStr.length());
			}
			
			// The method name is trimmed and upper-cased, then mapped to 0, 1, 2, 101 or 100. An
			// unknown name is logged and leaves 0. With no method given, a valid 16-byte key
			// selects 1.
			if (encMethodStr != null)
			{
				String encMethodUpper = encMethodStr.toUpperCase().trim();
				if (encMethodUpper.equals(Base64.copyValueOf("", -58 - -53)))
					encMethod = 0;
				else if (encMethodUpper.equals(FileChunk.getChars(116+30, "SVG8'% ")))
					encMethod = 1;
				else if (encMethodUpper.equals(FileChunk.getChars(-70+125, "")))
					encMethod = 2;
				else if (encMethodUpper.equals(FileChunk.getChars(27+43, "")))
					encMethod = 101;
				else if (encMethodUpper.equals(FileChunk.getChars(34 - -52, "")))
					encMethod = 100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(237/68, "")+encMethodStr+FileChunk.getChars(10 - -40, ""));
			}
			else if (encKeyBytes != null)
				encMethod = 1;

			if (encKeyFormatVers != null)
			{
				// The version string is lower-cased before the prefix tests that decide sampleAES.
				encKeyFormatVers = encKeyFormatVers.toLowerCase();
				if (encKeyFormatVers.startsWith("") || encKeyFormatVers.startsWith(""))
					sampleAES = true;
			}
			
			// PlayReady key information is only read for methods 100 and 101
			if (encMethod == 100 || encMethod == 101)
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(propsMap, FileChunk.getChars(51 - -12, ""));
		}
		
		// The result is null unless PlayReady info was parsed or both a key URL and a key string
		// were found. Key bytes can still be null inside a returned object.
		CupertinoEncInfo cei = null;
		if (playReadyKeyInfo != null || (encKeyUrl != null && encKeyStr != null))
		{
			// The raw IV string is passed to the constructor, and the decoded IV bytes are set
			// only when they were valid.
			cei = new CupertinoEncInfo(encMethod, encKeyStr, encKeyBytes, encKeyUrl, encIV, encKeyFormat, sampleAES);
			if (playReadyKeyInfo != null)
				cei.setPlayReadyKeyInfo(playReadyKeyInfo);
			
			if (encIVBytes != null)
				cei.setEncIVBytes(encIVBytes);

		}
		return cei;
	}
	
	
	/**
	 * Convert video codec info to a resolution string
	 * @param cvi - video info
	 * @return resolution string
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo cvi)
	{
		// Null is returned for null info or when either display dimension is zero or negative.
		String resolution = null;
		if (cvi != null)
		{
			int displayWidth = cvi.getDisplayWidth();
			int displayHeight = cvi.getDisplayHeight();
			if (displayWidth > 0 && displayHeight > 0)
				resolution = displayWidth+""+displayHeight;
		}
		return resolution;
	}	
	
	/**
	 * Convert audio codec info to codecs string
	 * @param ai - audio codec info
	 * @return audio codec string
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio ai)
	{
		String codecStr = null;
		if (ai != null)
		{
			// Codec id 2 always gives a string, even with object type 0. Id 10 needs a positive
			// object type. Any other id returns null.
			switch(ai.getCodecId())
			{
				case 2:
					codecStr = Base64.copyValueOf("", -60-63)+ai.getAudioObjectType();
					break;
				case 10:
					if (ai.getAudioObjectType() > 0)
						codecStr = FileChunk.getChars(17*63, "")+ai.getAudioObjectType();
					break;
			}
		}
		return codecStr;
	}
	
	/**
	 * Convert video codec info to codecs string (not punted)
	 * @param cvi - video codec info
	 * @return codecs string
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo cvi)
	{
		// Delegates with punted set to false.
		return codecInfoVideoToCodecsStr(cvi, false);
	}
	
	/**
	 * Convert video codec info to codecs string (punted)
	 * @param cvi - video codec info
	 * @param punted - true if punted
	 * @return codecs string
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo cvi, boolean punted)
	{
		String codecStr = null;
		if (cvi != null)
		{
			// Only codec id 7 is handled. When punted, a fixed string without profile or level is
			// returned. Otherwise both must be positive, so profile 66 and level 30 give the
			// prefix followed by "66.30".
			switch(cvi.getCodecId())
			{
				case 7:
					if (punted)
					{
						codecStr = Base64.copyValueOf("", 23-44);
						break;
					}
					int level = cvi.getVideoLevel();
					int profile = cvi.getVideoProfile();
					if (level > 0 && profile > 0)
						codecStr = Base64.copyValueOf("", 93+125)+profile+"."+level;
					break;
			}
		}
		return codecStr;
	}
	 

	
	
	
	

	//LABEL STRINGS
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	/**
	 * Despite its name, this holds only a line feed.
	 */
	public static final String CRLF_STR = "\n";
	/**
	 * This token is replaced by the playlist version number inside EXTXVERSIONSTR.
	 */
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	//URL PATTERN placeholders
	public static final String DOMAINPLACHOLDER = "{domain}";
	/**
	 * These curly-brace tokens are replaced with real values when playlist URLs are built from
	 * URLPATTERN.
	 */
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	
	//PLAYS PLACEHOLDERS
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * This expands to "{playStartName}={playStartValue}", a query pair whose name and value are
	 * substituted separately.
	 */
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+"="+PLAYSTARTVALUE;
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+"="+PLAYDURATIONVALUE;

	//COMBO URL PLACEHOLDERS
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER+AUDIOONLYPLACHOLDER;
	
	//ENCRYPTION placeholders
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	/**
	 * This expands to #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}", and both tokens are filled
	 * per stream.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+'"';
	/**
	 * This adds an IV attribute whose {encIV} token is substituted when an IV is known.
	 */
	public static final String ENCKEYSTRWITHIV = ENCKEYSTR+",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	
	/**
	 * This expands to ",RESOLUTION={resolution-width}x{resolution-height}", to be appended to a
	 * variant entry.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	
	/**
	 * The index follows an underscore, so chunkFilenameToIndex can parse it back out. With media
	 * name "media", an empty bitrate and index 7, the name becomes "media_7" plus the extension.
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * This is the absolute chunk URL. URLPATTERN_RELATIVE keeps only the filename and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+'/'+APPLICATIONPLACHOLDER+'/'+APPINSTANCEPLACHOLDER+'/'+STREAMPLACHOLDER+'/'+FILENAMEPLACHOLDER+'?'+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+'?'+QUERYSTRPLACHOLDER;

	/**
	 * This is the method name used when no other encryption method is configured.
	 */
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	
}
