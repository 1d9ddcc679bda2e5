package com.lanteza.wms.media.mp4.fragment;

public interface IMP4MediaPacket
{
}
