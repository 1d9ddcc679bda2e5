/*
 * Decides among versioned stores of a stream base name. It picks the existing store to play or
 * record into and handles an archived version given the live version numbers and its manifest. It
 * also decides whether an archived store should be deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamBaseName);
	public boolean handleArchivedStream(IDvrStreamManager manager, String streamBaseName, String versionedStreamName, SortedSet<Integer> liveVersions, DvrManifestHolder manifest);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore archivedStore);
}
