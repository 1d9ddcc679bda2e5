package com.lanteza.wms.mediareader.h264;

public interface IQTDataDataToAMF
{
}
