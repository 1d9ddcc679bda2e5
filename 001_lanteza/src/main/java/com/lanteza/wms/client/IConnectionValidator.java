package com.lanteza.wms.client;

public interface IConnectionValidator
{
}
