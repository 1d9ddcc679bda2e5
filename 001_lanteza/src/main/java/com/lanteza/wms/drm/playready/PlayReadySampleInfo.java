package com.lanteza.wms.drm.playready;

public class PlayReadySampleInfo
{
}
