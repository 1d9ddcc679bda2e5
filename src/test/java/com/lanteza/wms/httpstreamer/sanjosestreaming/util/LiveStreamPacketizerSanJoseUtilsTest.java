package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public class LiveStreamPacketizerSanJoseUtilsTest
{
	// a key file whose key is not 32 hex characters leaves no key bytes: the chunk keeps none of its clear blocks
	@Test
	public void failedEncryptionKeepsNoClearBlocks()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(3);
		chunk.addBlock(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 0, 8);

		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("0123", null, "http://localhost/key"));

		assertTrue(chunk.getBlockList().isEmpty());
	}
}
