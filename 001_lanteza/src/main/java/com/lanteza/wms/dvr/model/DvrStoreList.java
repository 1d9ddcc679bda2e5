package com.lanteza.wms.dvr.model;

public class DvrStoreList
{
}
