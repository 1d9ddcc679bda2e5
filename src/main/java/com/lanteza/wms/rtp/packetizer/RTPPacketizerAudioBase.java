/*
 * Base class for audio packetizers; its constructor only replaces the inherited baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
        baseType = FileChunk.getChars(51 + 19, "'2,");
	}
}
