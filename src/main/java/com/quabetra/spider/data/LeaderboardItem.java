/*
 * Wraps one leaderboard entry's JSON object; its getters return userId, userName, value, rank or
 * date, or null or 0 when the key is missing.
 */
package com.quabetra.spider.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardItem 
{
	private JSONObject json;
	
	public LeaderboardItem(JSONObject json) 
	{
		super();
		this.json = json;
	}

	public String getUserId() throws JSONException
	{
		if (json.has("userId"))
		{
			return json.getString("userId");
		}
		else
		{
			return null;
		}
	}
	
	public String getUserName() throws JSONException
	{
		if (json.has("userName"))
		{
			return json.getString("userName");
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * getInt throws JSONException if value is present but not numeric.
	 */
	public int getValue() throws JSONException
	{
		if (json.has("value"))
		{
			return json.getInt("value");
		}
		else
		{
			return 0;
		}
	}
	
	public int getRank() throws JSONException
	{
		if (json.has("rank"))
		{
			return json.getInt("rank");
		}
		else
		{
			return 0;
		}
	}
	
	public int getDate() throws JSONException
	{
		if (json.has("date"))
		{
			return json.getInt("date");
		}
		else
		{
			return 0;
		}
	}
}
