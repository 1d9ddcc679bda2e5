package com.lanteza.wms.application;

public interface IApplicationNotify
{
}
