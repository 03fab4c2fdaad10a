/*
 * Describes one settings entry: a description, preference name, type string, default value as text
 * and an upper bound that is 100 unless given. With type "custom", it holds an arbitrary object
 * instead.
 */
package com.quabetra.spider.data;

public class SettingItem
{
	public SettingItem(String desc, String name, String type, String defaultVal)
	{
		Desc = desc;
		Name = name;
		Type = type;
		Default = defaultVal;
	}

	public SettingItem(String desc, String name, String type, String defaultVal, int maxValue)
	{
		Desc = desc;
		Name = name;
		Type = type;
		Default = defaultVal;
		MaxValue = maxValue;
	}

	public SettingItem(Object customitem)
	{
		mCustomItem = customitem;
		Type = "custom";
	}

	public int MaxValue = 100;
	public String Desc;
	public String Name;
	public String Type;
	public String Default;
	public Object mCustomItem;
}
