/*
 * Checks that encrypting with a five-byte content key returns null from the CBC and CTR chunk
 * methods and from the CTR stream method. The helper builds a key info, starts the encryptor and
 * encrypts 32 bytes.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayReadyEncryptorTest
{
	private static byte[] encryptWithBadKey(int algorithmId, boolean ctrStream)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(algorithmId);
		keyInfo.setContentKey(new byte[5]);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		encryptor.startEncrypt();
		byte[] data = new byte[32];
		// Bytes run 1 to 32, so none is zero.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i + 1);
		return ctrStream ? encryptor.encryptChunkCTRChunk(data, 0, data.length) : encryptor.encryptChunk(data, 0, data.length);
	}

	// a key the cipher refuses gives no output, so no clear or blank bytes pass as ciphertext
	@Test
	public void failedEncryptionGivesNoOutput()
	{
		assertNull(encryptWithBadKey(PlayReadyKeyInfo.ALGORITHMID_CBC, false));
		assertNull(encryptWithBadKey(PlayReadyKeyInfo.ALGORITHMID_CTR, false));
		assertNull(encryptWithBadKey(PlayReadyKeyInfo.ALGORITHMID_CTR, true));
	}
}
