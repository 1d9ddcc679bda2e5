package com.lanteza.wms.drm.module.buydrm;

public class BuyDRMStreamNameMapFiles
{
}
