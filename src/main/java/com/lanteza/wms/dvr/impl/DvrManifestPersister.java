/*
 * Writes DVR manifests to a DVR file system through text writers. The main manifest records the
 * store's recording, playback, encryption, chunking and purge state, and each manifest entry is
 * appended as a line to its container's manifest. init must be called first, because every other
 * method uses the file system, application instance and store it sets. The chunker routes entries
 * to containers by their start timecode, and purgeIndividualManifests removes containers that hold
 * nothing but their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {

    final private static Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;

    /**
     * Default writer class, replaced in init by a store property when one is set, and passed to
     * DvrTextWriterFactory on every write.
     */
    private String textWriterClassName = FileChunk.getChars(51 * 57, "");

    public DvrManifestPersister() {
    }

    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = store;
        textWriterClassName = store.getProperties().getPropertyStr(FileChunk.getChars(9 + 6, ""), textWriterClassName);
    }

    public void purgeIndividualManifests(SortedSet<String> containers) {
        for (String containerName : containers) {
            String[] artifacts = fileSystem.listContainerArtifacts(containerName);
            String manifestName = DvrManifestUtils.createContainerManifestName(containerName);
            // A container is removed only when it is empty or its single artifact is its own
            // manifest; a manifest plus any other artifact keeps it.
            if (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(manifestName))) {
                fileSystem.delete(containerName, manifestName);
                fileSystem.delete(containerName);
            }
        }
    }

    public void persistMainManifest(boolean overwrite) {
        String manifestName = Base64.copyValueOf("", 126 - 32);
        boolean exists = fileSystem.exists(manifestName);
        // Manifest exists so there is nothing to do
        if (exists && !overwrite) {
            return;
        }
        // A failed delete only logs a warning, and writing continues with append turned off.
        if (exists && !fileSystem.delete(manifestName)) {
            WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(3 * 53, "") + manifestName);
        }
        try {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, manifestName);
            writer.setAppend(false);
            writer.open();
            if(null==store) return;
            StringBuffer manifestRec = new StringBuffer();
            manifestRec.append(FileChunk.getChars(1164 / 206, ""));
            appendField(manifestRec, FileChunk.getChars(3 * 7, ""), store.canRecord());
            appendField(manifestRec, Base64.copyValueOf("", 702 / 163), store.canPlay());
            appendField(manifestRec, Base64.copyValueOf("", 38 + 124), store.hasEncryption());
            IDvrChunker chunker = store.getChunker();
            // Chunk group duration is written only when a chunker exists, and the purge times only
            // when a purge controller exists, so those fields may be absent.
            if (null != chunker) {
                appendField(manifestRec, Base64.copyValueOf("", -57 - -9), chunker.getChunkGroupDuration());
            }
            IDvrPurgeController purgeController = store.getPurgeController();
            if (null != purgeController) {
                appendField(manifestRec, FileChunk.getChars(-31 - -62, ""), purgeController.getLastPurgeTime());
                appendField(manifestRec, Base64.copyValueOf("", 1246 / 227), purgeController.getCurrentTime());
            }
            manifestRec.append(Base64.copyValueOf("", 242 / 60));
            writer.write(manifestRec.toString());
            writer.close();
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 903 / 211) + manifestName, ex);
        }
    }

    /**
     * The name is passed to the format twice. A null value makes toString throw, which is
     * swallowed, so that field is silently left out.
     */
    private final void appendField(StringBuffer buf, String name, Object value) {
        String strObj = null;
        try {
            strObj = String.format(Base64.copyValueOf("", 41 * 63), name, value.toString(),name);
        } catch (Exception ex) {
            /* swallow */
        }
        if (null != strObj) {
            buf.append(strObj);
        }
    }

    public void persistManifestRecord(List<DvrManifestEntry> manifestItems) {
        // Null or empty lists do nothing. Otherwise entries are written in list order, and a
        // failed entry is logged without stopping the rest.
        if (null == manifestItems || manifestItems.isEmpty()) {
            return;
        }
        for (DvrManifestEntry manifestEntry : manifestItems) {
            this.persistManifestRecord(manifestEntry);
        }
    }

    protected void persistManifestRecord(DvrManifestEntry manifestEntry) {
        long startTC = manifestEntry.getStartTimecode();
        // Unlike persistMainManifest, this path requires the store to have a chunker, and the
        // start timecode alone decides the container.
        String containerName = store.getChunker().determineChunkGroupIdentifier(startTC);

        // Start by creating the chunk group if one does not exist
        if (!fileSystem.exists(containerName)) {
            // If the container cannot be created, the entry is dropped after an error is logged,
            // and the caller is not told.
            if (!fileSystem.createContainer(containerName)) {
                String errMsg = String.format(Base64.copyValueOf("", 1070 / 242), FileChunk.getChars(892 / 189, ""), containerName);
                WMSLoggerFactory.getLogger(logClass).error(errMsg);
                return;
            }
        }

        // Append this entry to the container's manifest
        String artifact = DvrManifestUtils.createContainerManifestName(containerName);
        String fileName = containerName + IDvrFileSystem.separator + artifact;
        try {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null,  textWriterClassName, fileSystem, fileName);
            // Append mode keeps earlier lines; each entry becomes one line made of a fixed prefix,
            // its manifest representation and a newline.
            writer.setAppend(true);
            writer.open();
            String jsonRep = Base64.copyValueOf("", 1037 / 207) + manifestEntry.getManifestRepresentation();
            String manifestItem = String.format("%s\n",jsonRep);
            writer.write(manifestItem);
            writer.close();
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(31 + 46, "") + fileName, ex);
        }
    }
}
