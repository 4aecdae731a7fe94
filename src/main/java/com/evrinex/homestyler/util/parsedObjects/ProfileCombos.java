/*
 * Holds five ordered string-to-string maps of profile choices (styles, professions, gender, tools
 * and user types) plus an error code and message. Each map starts empty and can be replaced
 * through its setter; getHashByType picks one of them by a short type name.
 */
package com.evrinex.homestyler.util.parsedObjects;

import java.util.LinkedHashMap;

public class ProfileCombos
{
	/**
	 * LinkedHashMap keeps insertion order, so entries come back in the order they were added.
	 */
	private LinkedHashMap<String, String> styles = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> prof = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> gender = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> tools = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> utype = new LinkedHashMap<String, String>();
	
	public String er;
	public String erMessage;
	
	public ProfileCombos()
	{
	}
	
	public LinkedHashMap<String, String> getStyles()
	{
		return styles;
	}
	
	public void setStyles(LinkedHashMap<String, String> styles)
	{
		this.styles = styles;
	}
	
	public LinkedHashMap<String, String> getProfessions()
	{
		return prof;
	}

	public void setProfessions(LinkedHashMap<String, String> prof)
	{
		this.prof = prof;
	}
	
	public LinkedHashMap<String, String> getGender()
	{
		return gender;
	}
	
	public void setGender(LinkedHashMap<String, String> gender)
	{
		this.gender = gender;
	}
	
	public LinkedHashMap<String, String> getTools()
	{
		return tools;
	}

	public void setTools(LinkedHashMap<String, String> tools)
	{
		this.tools = tools;
	}

	
	
	public LinkedHashMap<String, String> getUserTypes()
	{
		return utype;
	}
	
	public void setUserTypes(LinkedHashMap<String, String> utype)
	{
		this.utype = utype;
	}
	
	public String getEr()
	{
		return er;
	}
	
	public void setEr(String er)
	{
		this.er = er;
	}
	
	
	public String getErMessage()
	{
		return erMessage;
	}
	
	public void setErMessage(String erMessage)
	{
		this.erMessage = erMessage;
	}
	
	/**
	 * Returns the live map for "gender", "prof", "styles", "tools" or "utype", so caller edits
	 * change this object; any other name, including null, gets a new empty map whose changes are
	 * lost. E.g. "prof" gives the professions map, while "professions" gives an empty one.
	 */
	public LinkedHashMap<String, String> getHashByType(String type) {
		LinkedHashMap<String, String> outputMap;
		
		if ("gender".equals(type))
			outputMap = gender;
		else if ("prof".equals(type))
			outputMap = prof;
		else if ("styles".equals(type))
			outputMap = styles;
		else if ("tools".equals(type))
			outputMap = tools;
		else if ("utype".equals(type))
			outputMap = utype;
		else
			outputMap = new LinkedHashMap<String, String>();
		
		return outputMap;
	}
}
