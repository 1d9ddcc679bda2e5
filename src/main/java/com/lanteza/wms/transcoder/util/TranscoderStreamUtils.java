/*
 * Builds transcoder configuration from an XML template file and converts between numeric codec,
 * fit-mode and encoder ids and their text forms. loadTemplate parses the file and passes each
 * stream node to loadTemplateStream. That method registers a destination and fills its video and
 * audio parts through loadTemplateStreamVideo and loadTemplateStreamAudio. Name-group nodes go
 * through the group, member and rendition loaders, and then global source settings, overlays and
 * properties are read before the source is initialised. Each loader catches and logs its own
 * exceptions, so a failing node does not stop its siblings. Two further helpers publish WebM track
 * metadata and turn a native frame into a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state: every member is static and each method builds its own XPath, so calls share only
 * the objects passed to them, such as the overlay index set handed from loadConfigOverlays to
 * loadConfigOverlay.
 */
public class TranscoderStreamUtils
{
	/**
	 * Unpacks a four-character code stored low byte first. For vc = 0x34363248 the bytes become
	 * b[0]=0x48, b[1]=0x32, b[2]=0x36 and b[3]=0x34, and they are decoded with the platform
	 * default charset.
	 */
	public static String fourccToString(int vc)
	{
		// Default result, returned unchanged when vc is zero or negative. Any code whose top byte
		// is 0x80 or above is a negative int and also ends here.
		String s = FileChunk.getChars(36- -2, "");
		byte[] b = new byte[4];

		if (vc > 0)
		{
			b[3] = (byte)((vc>>24)&0xff);
			b[2] = (byte)((vc>>16)&0xff);
			b[1] = (byte)((vc>>8)&0xff);
			b[0] = (byte)((vc)&0xff);
			// A decoding failure is swallowed, so the default string from above is returned
			// instead.
			try {s = new String(b);}catch(Exception e){}
		}
		
		return s;
	}

	/**
	 * Compares case-insensitively against two profile names and returns 2 or 5 on a match, or 0
	 * otherwise. A null profile throws NullPointerException, because equalsIgnoreCase is called on
	 * it.
	 */
	public static int videoProfileToId(String profile)
	{
		int profileId = 0;
		
		if (profile.equalsIgnoreCase(Base64.copyValueOf("", 1118/163)))
			profileId = 2;
		else if (profile.equalsIgnoreCase(Base64.copyValueOf("", 21*37)))
			profileId = 5;
		
		return profileId;
	}
	
	/**
	 * Tries each fit-mode name in turn, and the first case-insensitive match wins. Unmatched text
	 * returns 0, which loadTemplateStreamVideo treats as not recognised because it only accepts
	 * results above zero.
	 */
	public static int frameSizeFitModeToId(String fitMode)
	{
		int fitModeId = 0;

		if (fitMode.equalsIgnoreCase(Base64.copyValueOf("", 789/159)))
			fitModeId = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
		else if (fitMode.replace("", "").equalsIgnoreCase(FileChunk.getChars(49*5, "")))
			fitModeId = TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH;
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.copyValueOf("", 31-7)))
			fitModeId = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
		else if (fitMode.replace("", "").equalsIgnoreCase(FileChunk.getChars(50-48, "")))
			fitModeId = TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE;
		else if (fitMode.equalsIgnoreCase(Base64.copyValueOf("", 42+50)))
			fitModeId = TranscoderStream.FRAMESIZE_FITMODE_CROP;
		else if (fitMode.equalsIgnoreCase(Base64.copyValueOf("", 5*17)))
			fitModeId = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
		
		return fitModeId;
	}

	/**
	 * Inverse of frameSizeFitModeToId. Any id outside the six listed constants keeps the initial
	 * default text. loadTemplateStreamVideo uses this text as the fallback when its fit mode
	 * element is absent.
	 */
	public static String frameSizeFitModeToString(int fitModeId)
	{
		String fitMode = Base64.copyValueOf("", 615/204);
		
		switch(fitModeId)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
				fitMode = FileChunk.getChars(45+2, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				fitMode = FileChunk.getChars(21-39, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				fitMode = Base64.copyValueOf("", 27-33);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_CROP:
				fitMode = FileChunk.getChars(621/155, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
				fitMode = FileChunk.getChars(102-76, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				fitMode = Base64.copyValueOf("", 523/84);
				break;
		}
		
		return fitMode;
	}
	
	/**
	 * Only codec id 7 has implementation names. Every other codec id, including the -1 and -2 set
	 * by loadTemplateStreamVideo, yields 0. The input is lowercased and tested by prefix in the
	 * order written, so when two prefixes could both match, the earlier branch decides the id.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId, String encoderImplementation)
	{
		int implementationId = 0;
		// Lowercasing happens once here. The prefixes below are compared exactly as given against
		// this lowercased text.
		encoderImplementation = encoderImplementation.toLowerCase();
		
		switch(videoCodecId)
		{
			case 7:
				if (encoderImplementation.startsWith(FileChunk.getChars(725/175, "")))
					implementationId = 4;
				else if (encoderImplementation.startsWith(FileChunk.getChars(426/61, "")) || encoderImplementation.startsWith(Base64.copyValueOf("", 50+60))|| encoderImplementation.startsWith(FileChunk.getChars(1-41, "")))
					implementationId = 1;
				else if (encoderImplementation.startsWith(FileChunk.getChars(57*61, "")))
					implementationId = 5;
				else if (encoderImplementation.startsWith(Base64.copyValueOf("", 5*25)) || encoderImplementation.startsWith(FileChunk.getChars(-50-28, "")))
					implementationId = 2;
				else if (encoderImplementation.startsWith(FileChunk.getChars(46-11, "")))
					implementationId = 3;
				break;
		}
		
		return implementationId;
	}

	/**
	 * Inverse of videoEncoderImplementationStringToId for ids 1 to 5 under codec 7. Any other
	 * codec or implementation id returns the default text set first.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId, int encoderImplementationId)
	{
		String encoderImplementation = Base64.copyValueOf("", 39*55);
		
		switch(videoCodecId)
		{
			case 7:
				switch(encoderImplementationId)
				{
					case 1:
						encoderImplementation = FileChunk.getChars(16+78, "");
						break;
					case 2:
						encoderImplementation = Base64.copyValueOf("", 946/164);
						break;
					case 3:
						encoderImplementation = FileChunk.getChars(23*13, "");
						break;
					case 4:
						encoderImplementation = Base64.copyValueOf("", 8+105);
						break;
					case 5:
						encoderImplementation = FileChunk.getChars(55*63, "");
						break;
				}
				break;
		}
		
		return encoderImplementation;
	}
	
	/**
	 * Builds one overlay from an overlay element, adds it to the provider and records its index in
	 * indexSet. If anything throws before addOverlay, the overlay is dropped and only an error is
	 * logged.
	 */
	public static void loadConfigOverlay(Element overlayNode, ITranscoderOverlayProvider overlayProvider, Set<Integer> indexSet)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Each property read passes the overlay's current getter as the default, so a missing
			// element leaves the value from the TranscoderVideoOverlayFrame constructor in place.
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 7*31), overlayNode, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(887/127, ""), overlayNode, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(371/72, ""), overlayNode, overlay.getImagePath()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 5*31), overlayNode, overlay.getOpacity()));
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(35*17, ""), overlayNode, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(49*25, ""), overlayNode, overlay.getDstY()));

			String widthStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 59*31), overlayNode);
			if (widthStr != null)
			{
				widthStr = widthStr.trim();
				if (!widthStr.startsWith(""))
				{
					int width = -1;
					// Text that fails to parse sets the destination width to -1 rather than
					// leaving it unchanged.
					try {width = Integer.parseInt(widthStr);}catch(Exception e) {}
					overlay.setDstWidth(width);
				}
			}
			
			String heightStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 346/106), overlayNode);
			if (heightStr != null)
			{
				heightStr = heightStr.trim();
				if (!heightStr.startsWith(""))
				{
					int height = -1;
					// Same rule as the width: an unparsable height becomes -1.
					try {height = Integer.parseInt(heightStr);}catch(Exception e) {}
					overlay.setDstHeight(height);
				}
			}

			String align = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-44-22, ""), overlayNode);
			if (align != null)
			{
				String[] alignList = align.trim().split("");
				// Alignment tokens are ORed into one bit mask, so repeated tokens are harmless and
				// unknown tokens add nothing. For example, tokens matching the first and fifth
				// comparisons give 1 | 0x40 = 0x41.
				int alignInt = 0;
				
				for(int a=0; a<alignList.length; a++)
				{
					String alignStr = alignList[a].trim();
					// Blank tokens produced by the split are skipped before any comparison.
					if (alignStr.length() > 0)
					{
						if (alignStr.equalsIgnoreCase(Base64.copyValueOf("", 61*41)))
							alignInt |= 1;
						else if (alignStr.equalsIgnoreCase(Base64.copyValueOf("", -63-35)))
							alignInt |= 4;
						else if (alignStr.equalsIgnoreCase(FileChunk.getChars(419/89, "")))
							alignInt |= 2;
						else if (alignStr.equalsIgnoreCase(FileChunk.getChars(127+64, "")))
							alignInt |= 0x10;
						else if (alignStr.equalsIgnoreCase(FileChunk.getChars(240/35, "")))
							alignInt |= 0x40;
						else if (alignStr.equalsIgnoreCase(Base64.copyValueOf("", 113+118)))
							alignInt |= 0x20;
					}
				}
				
				// Set only when an alignment element exists. If none of its tokens matched, the
				// mask written is 0.
				overlay.setDstAlign(alignInt);
			}
			
			int index = overlay.getIndex();
			Integer iIndex = new Integer(index);
			// A repeated index only produces a warning. The overlay is still recorded and passed
			// to addOverlay under the same index.
			if (indexSet.contains(iIndex))
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 981/198)+overlay.getImagePath()+Base64.copyValueOf("", 82+2)+index);
			indexSet.add(iIndex);
			
			overlayProvider.addOverlay(index, overlay);
        }
		catch (Exception e) 
		{
			// Logs and continues, so the caller's loop goes on to the next overlay node.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 38- -53)+e.toString());
		}
	}

	/**
	 * Evaluates the XPath against rootNode and loads every matching element as an overlay. The
	 * index set is new for each call, so duplicate indexes are detected only within one call, for
	 * example among a video destination's overlays or among the source's.
	 */
	private static void loadConfigOverlays(Element rootNode, String xPathString, ITranscoderOverlayProvider overlayProvider)
    {
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	
			XPathExpression expr = xpath.compile(xPathString);
	
			HashSet<Integer> indexSet = new HashSet<Integer>();
			
		    NodeList nodes = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
		    if (nodes != null)
		    {
			    for (int i = 0; i < nodes.getLength(); i++) 
			    {
			    	// A matched node that is not an Element throws ClassCastException. That is
			    	// caught below and ends the loop, so later overlay nodes are not loaded.
			    	Element overlayNode = (Element)nodes.item(i);
			    	loadConfigOverlay(overlayNode, overlayProvider, indexSet);
			    }
		    }
        }
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.copyValueOf("", 632/112)+e.toString());
		}
    }

	/**
	 * Fills the video part of one destination from its video element. The steps run top to bottom,
	 * and init is the last call in the try block, so an exception anywhere earlier skips init but
	 * keeps the setters already applied.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination transcodeStream, Element templateStreamVideoNode, String filePath)
 	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			TranscoderStreamDestinationVideo videoDest = transcodeStream.addVideo();
			// Set by a codec text with the first prefix. It later decides whether a bitrate text
			// is kept as a string instead of being replaced by the numeric default.
			boolean doSrcPassThru = false;
			
			// codec
			String videoCodecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 581/165), templateStreamVideoNode);
			// -1 means unknown, matching FLVUtils' result for an unrecognised codec, and -2 is set
			// for the second prefix. In pass-through mode the value stays -1 and is still written
			// by setCodec.
			int videoCodecId = -1;
			if (videoCodecStr != null)
			{
				videoCodecStr = videoCodecStr.trim();
				if (videoCodecStr.toLowerCase().startsWith(Base64.copyValueOf("", 18+5)))
				{
					doSrcPassThru = true;
					videoDest.setBitrateStr(FileChunk.getChars(3+26, ""));
				}
				else if (videoCodecStr.toLowerCase().startsWith(Base64.copyValueOf("", -31- -33)))
					videoCodecId = -2;
				else
				{
					videoCodecId = FLVUtils.videoCodecStringToId(videoCodecStr);
					// An unknown codec is written as -1 after the warning rather than being
					// rejected.
					if (videoCodecId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 237/53)+filePath+""+transcodeStream.getName()+Base64.copyValueOf("", 39- -3)+videoCodecStr);
				}
				videoDest.setCodec(videoCodecId);
			}
			
			// implementation
			String encoderImplementation = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 7*5), templateStreamVideoNode);
			if (encoderImplementation != null)
			{				
				// Uses the codec id worked out above, so when that id is anything but 7 the stored
				// implementation is 0.
				int implementationId = TranscoderStreamUtils.videoEncoderImplementationStringToId(videoCodecId, encoderImplementation);
				videoDest.setImplementation(implementationId);
			}

			// fit mode
			String fitMode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(85+123, ""), templateStreamVideoNode, TranscoderStreamUtils.frameSizeFitModeToString(videoDest.getFrameSizeFitMode()));
			// An absent fit-mode element returns the text of the current mode, which then maps
			// back to the same id. The mode is therefore set again, or a warning is logged if the
			// current id has no name.
			if (fitMode != null)
			{				
				fitMode = fitMode.trim().toLowerCase();
				int fitModeId = TranscoderStreamUtils.frameSizeFitModeToId(fitMode);
				// Only a recognised mode, meaning a result above zero, replaces the current one.
				// Unrecognised text keeps the old mode and logs the lowercased value.
				if (fitModeId > 0)
					videoDest.setFrameSizeFitMode(fitModeId);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(39*17, "")+filePath+""+transcodeStream.getName()+Base64.copyValueOf("", 1419/208)+fitMode);
			}

			// bitrate
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(17-23, ""), templateStreamVideoNode);
			if (bitrateStr != null)
			{				
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!doSrcPassThru)
					{
						// Fallback of 250 * 1000 = 250000 for a stream that is not in pass-through
						// mode. The bitrate string is cleared when it is applied.
						int defaultBitrate = 250 * 1000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", -37- -58)+filePath+""+transcodeStream.getName()+Base64.copyValueOf("", 349/82)+Base64.copyValueOf("", 10+42)+Base64.copyValueOf("", 1080/167)+defaultBitrate);
						videoDest.setBitrate(defaultBitrate);
						videoDest.setBitrateStr(null);
					}
					else
						videoDest.setBitrateStr(bitrateStr);
				}
				else
				{
					int bitrate = 0;
					// Text that is not an integer becomes a bitrate of 0, and the bitrate string
					// is cleared either way.
					try {bitrate=Integer.parseInt(bitrateStr);}catch(Exception e) {}
					videoDest.setBitrate(bitrate);	
					videoDest.setBitrateStr(null);
				}
			}
			else if (doSrcPassThru)
				videoDest.setBitrateStr(Base64.copyValueOf("", 9*41));

			// gpu id
			videoDest.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(1378/215, ""), templateStreamVideoNode, videoDest.getGPUID()));
			// frame size
			videoDest.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(24- -43, ""), templateStreamVideoNode, videoDest.getFrameSizeWidth()));
			videoDest.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 23-28), templateStreamVideoNode, videoDest.getFrameSizeHeight()));
			// profile
			videoDest.setProfile(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 17*3), templateStreamVideoNode, videoDest.getProfile()));
			// keyframe
			videoDest.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(33*47, ""), templateStreamVideoNode, videoDest.isKeyFrameIntervalFollowSource()));
			videoDest.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(19*55, ""), templateStreamVideoNode, videoDest.getKeyFrameIntervalMaxInterval()));
			videoDest.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-62-24, ""), templateStreamVideoNode, videoDest.getKeyFrameIntervalMinInterval()));
			videoDest.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 125-17), templateStreamVideoNode, videoDest.getKeyFrameIntervalInterval()));
			// framerate
			videoDest.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 11*11), templateStreamVideoNode, videoDest.getSkipFrameCount()));

			String cropStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 67+82), templateStreamVideoNode);
			if (cropStr != null)
			{
				String[] crop = cropStr.trim().split("");
				// Needs at least four parts, and only the first four are used. Each part that
				// fails to parse becomes 0, so "10, x, 5, 7" gives {10, 0, 5, 7}. With fewer than
				// four parts the crop is left unchanged.
				if (crop.length >= 4)
				{
					int[] cropInt = new int[4];
					for(int a=0; a<cropInt.length; a++)
					{
						cropInt[a] = 0;
						try{cropInt[a]=Integer.parseInt(crop[a].trim());}catch(Exception e) {}
					}
					videoDest.setCrop(cropInt);
				}
			}

			// srcRect
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 9+1), templateStreamVideoNode);
			if (srcRectStr != null)
			{
				String[] rect = srcRectStr.trim().split("");
				// Parsed by the same rules as the crop: at least four parts, only the first four
				// kept, and 0 for any part that is not a number.
				if (rect.length >= 4)
				{
					int[] rectInt = new int[4];
					for(int a=0; a<rectInt.length; a++)
					{
						rectInt[a] = 0;
						try{rectInt[a]=Integer.parseInt(rect[a].trim());}catch(Exception e) {}
					}
					videoDest.setSrcRect(rectInt);
				}
			}
			
			// encoding config
			loadConfigProperties(templateStreamVideoNode, FileChunk.getChars(70+111, ""), videoDest.getEncodingParameters());

			// overlays
			loadConfigOverlays(templateStreamVideoNode, Base64.copyValueOf("", 175/44), videoDest);
			
	 		// initialize transcoder stream with configuration values
			videoDest.init(transcodeStream);
 		}
        catch (Exception e) 
        {
    		// The file path and destination name are logged with the exception, since this catch
    		// also covers init failures.
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 29+87)+filePath+""+transcodeStream.getName()+Base64.copyValueOf("", -1- -59)+e.toString());
        }
 	}

	/**
	 * Fills the audio part of a destination. It follows the video loader's codec and bitrate
	 * rules, with a 96000 fallback, and then reads the sample rate and encoding parameters. There
	 * are no fit mode, crop or overlay steps, and init is called last.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination transcodeStream, Element templateStreamAudioNode, String filePath)
 	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			TranscoderStreamDestinationAudio audioDest = transcodeStream.addAudio();
			boolean doSrcPassThru = false;
			
			// codec
			Node audioCodecNode = XMLUtils.getNodeByTagName(templateStreamAudioNode, FileChunk.getChars(33+3, ""));
			if (audioCodecNode != null)
			{				
				// Uses the same codes as the video loader: -1 for unknown or pass-through, -2 for
				// the second prefix, otherwise the id from FLVUtils.audioCodecStringToId.
				int audioCodecId = -1;
				String audioCodecStr = XMLUtils.getNodeValue(audioCodecNode).trim();
				if (audioCodecStr.toLowerCase().startsWith(FileChunk.getChars(-12-18, "")))
				{
					doSrcPassThru = true;
					audioDest.setBitrateStr(Base64.copyValueOf("", 24- -27));
				}
				else if (audioCodecStr.toLowerCase().startsWith(FileChunk.getChars(492/152, "")))
					audioCodecId = -2;
				else
				{
					audioCodecId = FLVUtils.audioCodecStringToId(audioCodecStr);
					if (audioCodecId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", -27- -57)+filePath+""+transcodeStream.getName()+FileChunk.getChars(5*13, "")+audioCodecStr);
				}
				audioDest.setCodec(audioCodecId);
			}
			
			// implementation
			Node encoderImplementationNode = XMLUtils.getNodeByTagName(templateStreamAudioNode, FileChunk.getChars(782/117, ""));
			if (encoderImplementationNode != null)
			{				
				// Only the element's presence matters. Its text is never read, and the
				// implementation is always set to 0.
				audioDest.setImplementation(0);
			}

			// bitrate
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 29*17), templateStreamAudioNode);
			if (bitrateStr != null)
			{				
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!doSrcPassThru)
					{
						// Fallback of 96 * 1000 = 96000, used when the prefix branch runs for a
						// stream that is not in pass-through mode.
						int defaultBitrate = 96 * 1000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(441/78, "")+filePath+""+transcodeStream.getName()+Base64.copyValueOf("", 13*61)+FileChunk.getChars(559/121, "")+FileChunk.getChars(116+107, "")+defaultBitrate);
						audioDest.setBitrate(defaultBitrate);
						audioDest.setBitrateStr(null);
					}
					else
						audioDest.setBitrateStr(bitrateStr);
				}
				else
				{
					int bitrate = 0;
					// An unparsable audio bitrate becomes 0, and the bitrate string is cleared.
					try {bitrate=Integer.parseInt(bitrateStr);}catch(Exception e) {}
					audioDest.setBitrate(bitrate);	
					audioDest.setBitrateStr(null);
				}
			}
			else if (doSrcPassThru)
				audioDest.setBitrateStr(FileChunk.getChars(360/116, ""));
			
			// sample rate
			audioDest.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 16- -31), templateStreamAudioNode, audioDest.getSampleRate()));

			// encoding config
			loadConfigProperties(templateStreamAudioNode, FileChunk.getChars(57*25, ""), audioDest.getEncodingParameters());

	 		// initialize transcoder stream with configuration values
			audioDest.init(transcodeStream);
 		}
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", -57-17)+filePath+""+transcodeStream.getName()+Base64.copyValueOf("", -61-62)+e.toString());
        }
 	}

	public static void loadTemplateStreamData(TranscoderStreamDestination transcodeStream, Element templateStreamDataNode, String filePath)
 	{
		
	}

	/**
	 * Creates one destination from a stream element. It needs a name, a source stream name and at
	 * least one of the video or audio elements, and otherwise it logs a warning and adds nothing.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element templateStreamNode, String filePath)
 	{
		try
        {
			
			Node streamNameNode = XMLUtils.getNodeByTagName(templateStreamNode, Base64.copyValueOf("", -14-38));
			Node streamNameSrcNode = XMLUtils.getNodeByTagName(templateStreamNode, Base64.copyValueOf("", 622/110));

			Node videoNode = XMLUtils.getNodeByTagName(templateStreamNode, Base64.copyValueOf("", 79+50));
			Node audioNode = XMLUtils.getNodeByTagName(templateStreamNode, Base64.copyValueOf("", 21*63));
			Node dataNode = XMLUtils.getNodeByTagName(templateStreamNode, FileChunk.getChars(982/190, ""));
			
			Node enableNode = XMLUtils.getNodeByTagName(templateStreamNode, FileChunk.getChars(49*35, ""));
			
			// no source stream, no encoding
			if (streamNameNode == null || streamNameSrcNode == null || (videoNode == null && audioNode == null))
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(3*61, "")+filePath+FileChunk.getChars(19+72, ""));
			else
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				String streamNameSrc = XMLUtils.getNodeValue(streamNameSrcNode);

				TranscoderStreamDestination transcodeStream = new TranscoderStreamDestination();
				transcodeStream.setName(streamName);
				transcodeStream.setStreamName(streamNameSrc);
				// Name clash: the base name gets the smallest free numeric suffix, counting up
				// from 1. If suffixes 1 and 2 are already taken, 3 is used.
				if (transcoderStream.getDestination(streamName) != null)
				{
					String baseName = streamName;
					int suffix = 1;
					while(transcoderStream.getDestination(baseName+""+suffix) != null)
						suffix++;
					streamName = baseName+""+suffix;
					transcodeStream.setName(streamName);
				}

				// With no enable element, or no value in it, the destination keeps its default
				// enable state.
				if (enableNode != null)
				{
					String enableStr = XMLUtils.getNodeValue(enableNode);
					if (enableStr != null)
					{
						enableStr = enableStr.trim().toLowerCase();
						transcodeStream.setEnable(enableStr.startsWith("") || enableStr.startsWith(""));
					}
				}
				
				// load custom encoder properties
				XMLUtils.loadConfigProperies(templateStreamNode, Base64.copyValueOf("", 623/108), transcodeStream.getProperties());

				// Registered under the possibly renamed key before its video and audio parts are
				// loaded, so a destination stays registered even when those loaders log errors.
				transcoderStream.putDestination(streamName, transcodeStream);

				if (videoNode != null)
					loadTemplateStreamVideo(transcodeStream, (Element)videoNode, filePath);

				if (audioNode != null)
					loadTemplateStreamAudio(transcodeStream, (Element)audioNode, filePath);

				if (dataNode != null)
					loadTemplateStreamData(transcodeStream, (Element)dataNode, filePath);
			}
			
		}
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(189/52, "")+filePath+FileChunk.getChars(268/64, "")+e.toString());
        }
 	}

    /**
     * Adds one name/value pair to propMap only when both child elements are present. A repeated
     * name overwrites the earlier value through Map.put.
     */
    private static void loadConfigProperty(Element propNode,Map<String,String> propMap)
    {
    	Node namenode = XMLUtils.getNodeByTagName(propNode, Base64.copyValueOf("", 39+37));
    	Node valuenode = XMLUtils.getNodeByTagName(propNode, FileChunk.getChars(-34-23, ""));
    	if (namenode!=null && valuenode!=null){
    		String nameval = XMLUtils.getNodeValue(namenode);
    		String value = XMLUtils.getNodeValue(valuenode);
    		propMap.put(nameval,value);
    	}
    }
    
    /**
     * Evaluates the XPath and feeds each matching element to loadConfigProperty, writing straight
     * into the caller's map. A non-Element match throws inside the loop, so later properties are
     * skipped.
     */
    private static void loadConfigProperties(Element rootNode, String xPathString,Map<String,String> propMap)
    {
    	try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	
			XPathExpression expr = xpath.compile(xPathString);
			
		    NodeList nodes = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
		    if(nodes!=null)
		    {
			    for (int i = 0; i < nodes.getLength(); i++)
			    {
			    	Element propNode = (Element)nodes.item(i);
			    	loadConfigProperty(propNode, propMap);
			    }
		    }
        }
		catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(30- -12, "")+e.toString());
        }
    	
    	
    }
    
    /**
     * Copies optional fields from one rendition element into the given rendition. Fields whose
     * elements are missing are left untouched, so several renditions written into the same object
     * accumulate.
     */
    public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition,Element renditionNode, String filePath)
    {
    	XPathFactory xPathfactory = XMLUtils.newXPathFactory();
        XPath xpath = xPathfactory.newXPath();

    	try
		{
			// name 
			String nameStr =  XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(56+73, ""), renditionNode,null);
			if(nameStr!=null)
				mediaListRendition.setName(nameStr);
			
			// type
			String typeStr =  XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 17*31), renditionNode,null);
			if(typeStr!=null)
			{
				// Recognised type names map to 8, 9 or 18. Any other text leaves the type as it
				// was.
				if(typeStr.equalsIgnoreCase(Base64.copyValueOf("", 698/106)))
					mediaListRendition.setType(8);
				else if(typeStr.equalsIgnoreCase(FileChunk.getChars(603/104, "")))
					mediaListRendition.setType(9);
				else if(typeStr.equalsIgnoreCase(Base64.copyValueOf("", 27*23)))
					mediaListRendition.setType(18);
					
			}
			
			// bitrateTotal
			int bitrateTotalStr = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 11+66), renditionNode,-1);
			if(bitrateTotalStr>0)
				mediaListRendition.setBitrateTotal(bitrateTotalStr);
			
			// bitrateAudio
			int bitrateAudioStr = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-63- -42, ""), renditionNode,-1);
			if(bitrateAudioStr>0)
				mediaListRendition.setBitrateAudio(bitrateAudioStr);
			
			// bitrateVideo
			int bitrateVideoStr = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(61*17, ""), renditionNode,-1);
			if(bitrateVideoStr>0)
				mediaListRendition.setBitrateVideo(bitrateVideoStr);
			
			// videoCodecId
			String codecIdStr =  XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(35*13, ""), renditionNode,null);
			if(codecIdStr!=null)
				mediaListRendition.setVideoCodecId(codecIdStr);
			
			// audioCodecId
			String codecAudioStr =  XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(254/50, ""), renditionNode,null);
			if(codecAudioStr!=null)
				mediaListRendition.setAudioCodecId(codecAudioStr);
			
			// isWowzaAudioOnly
			String wowzaAudioOnlyStr =  XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-32-21, ""), renditionNode,null);
			if(wowzaAudioOnlyStr!=null)
				mediaListRendition.setWowzaAudioOnly(wowzaAudioOnlyStr.toLowerCase().startsWith("") || wowzaAudioOnlyStr.toLowerCase().startsWith(""));

			// width
			int widthStr = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 33*39), renditionNode,-1);
			if(widthStr>0)
				mediaListRendition.setWidth(widthStr);
			
			// height
			int heightStr = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 49*9), renditionNode,-1);
			if(heightStr>0)
				mediaListRendition.setHeight(heightStr);

			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-19- -58, "")+filePath+FileChunk.getChars(23-5, "")+e.toString());
		}
    }

    /**
     * Builds one group member from its element and adds it to nameGroup only after all renditions
     * are read. A missing name logs a warning and returns before anything is added.
     */
    public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream,TranscoderStreamNameGroup nameGroup,Element memberNode, String filePath)
    {
    	XPathFactory xPathfactory = XMLUtils.newXPathFactory();
        XPath xpath = xPathfactory.newXPath();

        try
		{
        	// name
    	 	Node nameNode = XMLUtils.getNodeByTagName(memberNode, Base64.copyValueOf("", 59*33));
    	 	if (nameNode == null) {
    	 		WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", -15-53)+filePath+FileChunk.getChars(18-4, ""));
    	 		return;
    	 	}
    	 	String name = XMLUtils.getNodeValue(nameNode);

	 		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
	 		member.setName(name);
	 		
	 		Node renditionNode = null;
	 		
	 		// renditions
    	 	String renditionStr = Base64.copyValueOf("", -52- -44);
    	 	XPathExpression renditionExpr = xpath.compile(renditionStr);
    	 	
    	 	NodeList renditionNodeList = (NodeList)renditionExpr.evaluate(memberNode, XPathConstants.NODESET);

        	if(renditionNodeList!=null)
        	{
    		    for (int r = 0; r < renditionNodeList.getLength(); r++)
    		    {
    		    	renditionNode = renditionNodeList.item(r);    
    		    	
    		    	// Every rendition element is loaded into the member's single media list
    		    	// rendition object, so for each field the last element that sets it wins.
    		    	loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), (Element)renditionNode, filePath);
    		    }
        	}
 	 	
 	 		// Skipped when an exception is thrown above, so a failing member is left out while its
 	 		// group is still added.
 	 		nameGroup.addMember(member);
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(27*47, "")+filePath+Base64.copyValueOf("", 47*17)+e.toString());
        }
    }
    
    /**
     * Builds a name group, loads each member element into it and then adds the group to the
     * stream's name groups. The group is added even when some members logged errors, because each
     * member catches its own exceptions.
     */
    public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream,Element nameGroupNode, String filePath)
    {
    	XPathFactory xPathfactory = XMLUtils.newXPathFactory();
        XPath xpath = xPathfactory.newXPath();

        try
		{
        	// name
    	 	Node nameNode = XMLUtils.getNodeByTagName(nameGroupNode, Base64.copyValueOf("", 123-32));
    	 	// A group without a name element is skipped with a warning, and none of its members
    	 	// are read.
    	 	if (nameNode == null) {
    	 		WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 179/59)+filePath+Base64.copyValueOf("", 58-3));
    	 		return;
    	 	}
    	 	String name = XMLUtils.getNodeValue(nameNode);

	 		TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
	 		nameGroup.setName(name);
	 		
	 		Node nameGroupMemberNode = null;
	 		
	 		// members
    	 	String memberStr = Base64.copyValueOf("", 33*37);
    	 	XPathExpression memberExpr = xpath.compile(memberStr);
    	 	
    	 	NodeList memberNodeList = (NodeList)memberExpr.evaluate(nameGroupNode, XPathConstants.NODESET);

        	if(memberNodeList!=null)
        	{
    		    for (int m = 0; m < memberNodeList.getLength(); m++)
    		    {
    		    	nameGroupMemberNode = memberNodeList.item(m);    
    		    	
    		    	loadTemplateStreamNameGroupMember(transcoderStream,nameGroup, (Element)nameGroupMemberNode, filePath);
    		    }
        	}
 	 	
 	 		transcoderStream.getNameGroups().addNameGroup(nameGroup);
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(3*5, "")+filePath+Base64.copyValueOf("", 45- -47)+e.toString());
        }
    }
    
    /**
     * Loads a whole template: stream destinations first, then name groups, then global source
     * settings and properties. transcoderStream.getSource().init runs last, after all of these
     * values are set. A parse failure logs once and loads nothing.
     */
    public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream transcoderStream, String filePath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 23*29)+filePath);

        try
        {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in template files
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	        // DocumentBuilder.parse(String) treats its argument as a URI, and a file that does not
	        // exist or is malformed ends in the catch below.
	        Document doc = docBuilder.parse(filePath);
	        
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        
	        if (doc != null)
	        {
	        	Element rootNode = doc.getDocumentElement();
	    		
	        	// loads stream transcoder properties from the template file
	        	Node instNode = null;

	        	String streamStr = Base64.copyValueOf("", 1583/240);
	        	XPathExpression streamExpr = xpath.compile(streamStr);
	        	
	        	NodeList streamNodeList = (NodeList)streamExpr.evaluate(rootNode, XPathConstants.NODESET);

            	if(streamNodeList!=null)
            	{
        		    for (int i = 0; i < streamNodeList.getLength(); i++)
        		    {
        		    	// Each stream node is loaded independently, because loadTemplateStream
        		    	// catches its own exceptions.
        		    	instNode = streamNodeList.item(i);    
        		    	loadTemplateStream(transcoderStream, (Element)instNode, filePath);
        		    }
            	}
            	
            	// NameGroup    
		    	String nameGroupStr = FileChunk.getChars(106-31, "");
	        	XPathExpression nameGroupExpr = xpath.compile(nameGroupStr);

		    	NodeList nameGroupNodeList = (NodeList)nameGroupExpr.evaluate(rootNode, XPathConstants.NODESET);

            	if(nameGroupNodeList!=null)
            	{
        		    for (int n = 0; n < nameGroupNodeList.getLength(); n++)
        		    {
        		    	instNode = nameGroupNodeList.item(n);    
        		    	loadTemplateStreamNameGroup(transcoderStream, (Element)instNode, filePath);
        		    }
            	}
            	
	        	// load global properties
	        	TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
	        	// Global encoding parameters go into the source video's map, alongside any already
	        	// present, with later names overwriting earlier ones.
	        	loadConfigProperties(rootNode, Base64.copyValueOf("", 1-(-9)), sourceVideo.getEncodingParameters());
	        	
            	// The deinterlace flag defaults to the source video's current setting when the
            	// element is absent.
            	sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(-34-27, ""), rootNode, sourceVideo.isDeinterlace()));

	        	// Source overlays use their own index set, separate from any destination's
	        	// overlays.
	        	loadConfigOverlays(rootNode, FileChunk.getChars(1134/181, ""), transcoderStream.getSource().getVideo());
	        	
	        	XMLUtils.loadConfigProperies(rootNode, FileChunk.getChars(83+94, ""), transcoderStream.getSource().getProperties());
	        	
	        	// Transcoder-level properties are written into the map returned by
	        	// transcoder.getProperties, not into the stream.
	        	XMLUtils.loadConfigProperies(rootNode, FileChunk.getChars(34+124, ""), transcoder.getProperties());

	        	// Called after every other template step, so the source is initialised with all
	        	// values loaded above.
	        	transcoderStream.getSource().init(transcoderStream);
	        }
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", -11-46)+filePath+FileChunk.getChars(-57-45, "")+e.toString());
        }
    }
    
	/**
	 * Builds an AMF metadata message and publishes it as data at the given timecode. Video fields
	 * and a video track are added only when videoCount is above zero, and audio fields and a track
	 * only when audioCount is above zero. The tracks array is always added, even when empty.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoCount, long videoDuration, byte[] videoHeader, long audioCount, long audioSize, double audioSampleRate, long timecode)
	{
		try
		{
	        AMFDataMixedArray metaData = new AMFDataMixedArray();
	        AMFDataArray tracksArray = new AMFDataArray();
	        
			if(videoCount > 0)
			{
		        AMFDataObj videoMeta = new AMFDataObj();
		        videoMeta.put(FileChunk.getChars(53*51, ""), new AMFDataItem(videoDuration));
		        videoMeta.put(FileChunk.getChars(822/181, ""), new AMFDataItem(Base64.copyValueOf("", 96+70)));
		        AMFDataArray videoExts = new AMFDataArray();
		        AMFDataObj videoExt = new AMFDataObj();
		        videoExt.put(Base64.copyValueOf("", 61*47), new AMFDataItem(Base64.copyValueOf("", 449/112)));
		        videoExts.add(videoExt);
		        videoMeta.put(FileChunk.getChars(77+33, ""), "");

				// Counts are narrowed from long to int, so values beyond the int range wrap.
				int vc = (int)videoCount;
				// The long is widened to float, so Math.round(float) is selected and returns int.
				// A float holds whole numbers exactly only up to 16777216.
				int videoDurationMilli = Math.round(videoDuration);
				String codecId = Base64.copyValueOf("", 43-42);

				// The video header is stored as a hex string only when one is supplied.
				if(videoHeader != null)
					videoMeta.put(Base64.copyValueOf("", 31+32), BufferUtils.encodeHexString(videoHeader));
				
				metaData.put(FileChunk.getChars(31+65, ""), new AMFDataItem(vc));
				metaData.put(FileChunk.getChars(778/185, ""), new AMFDataItem(videoDurationMilli));
				metaData.put(Base64.copyValueOf("", 41*49), new AMFDataItem(codecId));

				tracksArray.add(videoMeta);
			}
			
			if(audioCount > 0)
			{
		        AMFDataObj audioMeta = new AMFDataObj();
		        audioMeta.put(Base64.copyValueOf("", 132/41), "");
				
				int ac = (int)audioCount;
				// audioSize is narrowed to int and stored as the bits-per-sample value.
				int audioBitsPerSample = (int)audioSize;
				String codecId = Base64.copyValueOf("", 49-4);

				metaData.put(FileChunk.getChars(250/59, ""), new AMFDataItem(codecId));
				metaData.put(FileChunk.getChars(19+31, ""), new AMFDataItem(ac));
				metaData.put(Base64.copyValueOf("", 986/237), new AMFDataItem(audioBitsPerSample));
				metaData.put(FileChunk.getChars(21*17, ""), new AMFDataItem(audioSampleRate));

				tracksArray.add(audioMeta);
			}
			
			metaData.put(Base64.copyValueOf("", 77), tracksArray);
			
			// The list holds a leading string item followed by the metadata array, and it is
			// serialised in that order.
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.getChars(28-11, "")));
			dataList.add(metaData);
			
			byte[] data = dataList.serialize();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.getChars(-5-55, "")+publisher.getAppInstance().getContextStr()+FileChunk.getChars(1184/230, ""));
			// The serialised byte array and its full length are handed to the publisher with the
			// caller's timecode.
			publisher.addDataData(data, data.length, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.getChars(56-2, "")+e.toString());
		}
	}

	/**
	 * Converts a frame of 4 bytes per pixel, with rows packed back to back, into an RGB image. It
	 * returns null for bad sizes or data that is too short. If an exception is thrown after the
	 * image is created, that image is returned as it stands.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nif)
	{
		BufferedImage bi = null;
		try
		{
			// Multiplication binds tighter than the shift, so the minimum length is (width *
			// height) << 2. A 2 x 2 frame therefore needs at least 16 bytes.
			if (nif.width <= 0 || nif.height <= 0 || nif.bytes == null || nif.bytes.length < nif.width * nif.height <<2)
				return bi;
			
			bi = new BufferedImage(nif.width, nif.height, BufferedImage.TYPE_INT_RGB);
			if (bi != null)
			{
				int width = nif.width;
				int height = nif.height;
				byte[] bytes = nif.bytes;
				
				int[] ibuf = new int[width * height];
				// The pixel index equals y * width + x, so (index << 2) is the byte offset of that
				// pixel.
				int index = 0;
				for(int y=0; y<height; y++)
				{
					for(int x=0; x<width; x++)
					{
						// opaque alpha, then the three colour bytes taken as unsigned values
						ibuf[index] = -1;
						ibuf[index] <<= 8;
						// Each addition lands in a low byte that the previous shift cleared, so no
						// carry occurs. Bytes {0x10, 0x20, 0x30, 0x40} become 0xFF302010: byte 2
						// is red, byte 1 is green, byte 0 is blue, and byte 3 is ignored.
						ibuf[index] += (bytes[(index<<2)+2] & 0xff);
						ibuf[index] <<= 8;
						ibuf[index] += (bytes[(index<<2)+1] & 0xff);
						ibuf[index] <<= 8;
						ibuf[index] += (bytes[(index<<2)+0] & 0xff);
						
						index++;
					}
				}
				
				// The scan size equals the width, matching the row-packed layout of ibuf.
				bi.setRGB(0, 0, nif.width, nif.height, ibuf, 0, nif.width);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(23*37, "")+e.toString());
		}
		
		return bi;
	}
	
	/**
	 * Returns the boolean flag read from the template's root element, defaulting to false. A file
	 * that cannot be parsed also returns false, so the result depends on that flag and not on the
	 * file merely existing.
	 */
	public static boolean doesTemplateExist(String filePath)
    {
    	boolean doesTemplateExist = false;
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 19*59)+filePath);

        try
        {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in template files
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	        Document doc = docBuilder.parse(filePath);
	        
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        
	        if (doc != null)
	        {
	        	Element rootNode = doc.getDocumentElement();
	        	
	        	doesTemplateExist = XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(48- -63, ""), rootNode, false);
	        }
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.copyValueOf("", -13-36)+filePath+FileChunk.getChars(54- -39, "")+e.toString());
    		// Prints the stack trace as well as logging the error, and false is then returned.
    		e.printStackTrace();
        }
        
        return doesTemplateExist;
    }

}
