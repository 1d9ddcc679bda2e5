/*
 * Declares an empty interface with no methods.
 */
package com.lanteza.wms.module;

public interface IModuleOnApp
{
}
