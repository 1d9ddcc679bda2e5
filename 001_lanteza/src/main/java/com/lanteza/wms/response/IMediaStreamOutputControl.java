package com.lanteza.wms.response;

public interface IMediaStreamOutputControl
{
}
