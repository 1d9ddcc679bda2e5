/*
 * Abstract base for video packetizers; its constructor only sets the inherited baseType field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerVideoBase  extends RTPPacketizerBase 
{
	public RTPPacketizerVideoBase()
	{
		baseType = FileChunk.getChars(843 / 190, "");
	}	
	
}
