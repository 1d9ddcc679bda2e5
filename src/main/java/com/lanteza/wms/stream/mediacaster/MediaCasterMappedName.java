/*
 * A plain holder that carries a play request's name, pre-mapping name, extension, query string,
 * start, length and transition.
 */
package com.lanteza.wms.stream.mediacaster;

// a play request after its stream name has been mapped to the media caster name
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	public double playLen = -1.0;
	public int playTransition = 0;
}
