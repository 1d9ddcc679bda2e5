package com.lanteza.wms.transcoder.model;

public abstract class TranscoderStreamDestinationBase
{
}
