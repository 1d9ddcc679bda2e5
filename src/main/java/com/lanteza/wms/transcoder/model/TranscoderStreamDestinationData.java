/*
 * Holds the data track settings of a destination: it keeps only the back-reference to that
 * destination and formats itself as fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination dest)
	{
		this.destination = dest;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("",325));
		return sb.toString();
	}
}
