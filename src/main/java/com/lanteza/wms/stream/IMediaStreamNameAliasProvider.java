/*
 * Resolves play aliases and stream aliases into names for a given application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasName);

	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasName);
}
