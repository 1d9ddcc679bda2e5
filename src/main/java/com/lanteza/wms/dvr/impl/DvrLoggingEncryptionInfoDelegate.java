/*
 * Wraps the base encryption lookup with logging. It builds a message naming the rendition, stream,
 * version and manifest entry, and lets the parent class resolve the encryption info. It then logs
 * that result in a form chosen by its concrete type. The value from the parent is returned
 * unchanged, so callers get the same result as from the base delegate and only the log output
 * differs.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate {
    private final static Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

    public DvrLoggingEncryptionInfoDelegate() {
    }

    @Override
    public IDvrEncryptionInfo getEncryptionInfo(int rendition, int version, DvrManifestEntry manifestEntry,
        IHTTPStreamerApplicationContext httpStreamerApplicationObj, IDvrStreamStore streamStore) {
        // The prefix is built before the lookup so that every branch below, including the failure
        // warning, shares the same context.
        String message = String.format(FileChunk.getChars(33 * 7, ""),
            rendition, streamStore.getStreamName(), version, manifestEntry
        );
        // Get the encryption information.  We are calling the parent class to perform the actual work.
        IDvrEncryptionInfo encInfo = super.getEncryptionInfo(rendition, version, manifestEntry, httpStreamerApplicationObj, streamStore);
        try {
            // Try to narrow the type we are logging.
            if (null == encInfo) {
                WMSLoggerFactory.getLogger(logClass).info(message + FileChunk.getChars(27 + 10, ""));
            } else if (encInfo instanceof CupertinoEncInfo) {
                CupertinoEncInfo iosEnc = (CupertinoEncInfo) encInfo;
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 1 + 126),
                    message, iosEnc.isValid(), iosEnc
                ));
            } else if (encInfo instanceof PlayReadyKeyInfo) {
                PlayReadyKeyInfo prEnc = (PlayReadyKeyInfo) encInfo;
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-4 - -41, ""),
                    message, prEnc
                ));
            } else if (encInfo instanceof MPEGDashEncInfo) {
                MPEGDashEncInfo dashEnc = (MPEGDashEncInfo) encInfo;
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(236 / 60, ""),
                    message, dashEnc.isValid(), dashEnc
                ));
            } else {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 46 + 51),
                    message, encInfo.getEncryptionType(), encInfo
                ));
            }
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 51 * 49), message, ex.getMessage(), encInfo));
            ex.printStackTrace();
        }
        // Returned even when it is null or when logging failed.
        return encInfo;
    }
}
