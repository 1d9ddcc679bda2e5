package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
	}
}
