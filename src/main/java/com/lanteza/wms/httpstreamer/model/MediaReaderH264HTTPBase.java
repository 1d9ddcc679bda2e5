/*
 * Decrypts PlayReady-protected audio and video samples in place for HTTP streaming, building on
 * the H.264 media reader. decryptPlayReady walks a list of crypto holders, looks up each sample's
 * IV and subsample layout in the matching track of the moov atom, and decrypts that holder's
 * buffer range. The two protected flags decide which track types are decrypted.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Cleared after the first missing-key warning, so that warning is logged at most once.
	 */
	protected boolean playReadyReportKeyMissing = true;

	protected void decryptPlayReady(List<? extends IHTTPCryptoHolder> holderList)
	{
		QTAtommoov moovAtom = container.getMoovAtom(); 
		QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
				
		// With no keys, every buffer is left unchanged.
		if (playReadyDecryptorKeys.size() <= 0)
		{
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(Base64.copyValueOf("", 705 / 156) + stream.getContextStr() + Base64.copyValueOf("", 227 / 41));
			playReadyReportKeyMissing = false;
			
			return;
		}

		// Only the first key in the map's iteration order is used, for every sample.
		PlayReadyKeyInfo kInfo = (PlayReadyKeyInfo)playReadyDecryptorKeys.values().iterator().next();
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.initDecrypt(kInfo);

		for (IHTTPCryptoHolder holder : holderList)
		{
			int packetType = holder.getPacketType();
			long sample = holder.getSample();
			// A negative sample index has no sample info, so the holder is skipped.
			if (sample < 0)
				continue;
			
			byte[] buffer = holder.getBuffer();
			int packetSize = holder.getSize();
			int packetOffset = holder.getOffset();
			// FLV tag type 8 is audio; type 9 below is video.
			if (packetType == 8)
			{
				if (isPlayReadyEncryptedAudio && audioTrak != null)
				{
					PlayReadySampleInfo sInfo = audioTrak.getPlayReadySampleInfo(metaFileStream, sample);
					if (sInfo != null && sInfo.iv != null)
					{
						// Each sample is decrypted with its own IV. Samples without info or an IV
						// stay as they are.
						encryptor.startDecrypt(sInfo.iv);
						encryptor.decryptChunk(buffer, packetOffset, packetSize, sInfo.subSample);
						encryptor.stopDecrypt();
					}
				}
			}
			else if (packetType == 9)
			{
				if (isPlayReadyEncryptedVideo && videoTrak != null)
				{
					PlayReadySampleInfo sInfo = videoTrak.getPlayReadySampleInfo(metaFileStream, sample);
					if (sInfo != null && sInfo.iv != null)
					{
						encryptor.startDecrypt(sInfo.iv);
						encryptor.decryptChunk(buffer, packetOffset, packetSize, sInfo.subSample);
						encryptor.stopDecrypt();
					}
				}
			}
		}
	}

}
