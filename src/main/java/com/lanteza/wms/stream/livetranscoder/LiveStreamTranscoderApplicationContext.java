/*
 * Holds one application's live transcoder settings: the application instance it was built for,
 * plus a template name, a template directory and a profile directory.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * The three strings start empty rather than null, so reads return a string until a setter
	 * stores something else.
	 */
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getTemplateName()
	{
		return this.templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return this.templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return this.profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
