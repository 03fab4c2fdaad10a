/*
 * A read-only view over one leaderboard JSON object, giving its id, names, update time and the
 * player's rank, value and date for today, this week and all time. Each getter checks has() first
 * and returns 0 or null when the key is absent. If a key is present but its value cannot be
 * converted, getInt throws JSONException.
 */
package com.quabetra.spider.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard 
{
	/**
	 * The object is held by reference as given, so later changes to it show through the getters.
	 */
	private JSONObject json;
	
	public Leaderboard(JSONObject json) 
	{
		super();
		this.json = json;
	}

	/**
	 * Returns 0 when lbId is absent, so a missing id cannot be told apart from a real id of 0.
	 */
	public int getId() throws JSONException
	{
		if (json.has("lbId"))
		{
			return json.getInt("lbId");
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * The string getters return null, not an empty string, when the key is missing.
	 */
	public String getTableName() throws JSONException
	{
		if (json.has("lbTableName"))
		{
			return json.getString("lbTableName");
		}
		else
		{
			return null;
		}		
	}
	
	public String getName() throws JSONException
	{
		if (json.has("lbName"))
		{
			return json.getString("lbName");
		}
		else
		{
			return null;
		}		
	}
	
	public int getUpdatedAt() throws JSONException
	{
		if (json.has("lbUpdatedAt"))
		{
			return json.getInt("lbUpdatedAt");
		}
		else
		{
			return 0;
		}		
	}
	
	public int getTodayRank() throws JSONException
	{
		if (json.has("todayRank"))
		{
			return json.getInt("todayRank");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getTodayValue() throws JSONException
	{
		if (json.has("todayValue"))
		{
			return json.getInt("todayValue");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getTodayDate() throws JSONException
	{
		if (json.has("todayDate"))
		{
			return json.getInt("todayDate");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getThisWeekRank() throws JSONException
	{
		if (json.has("thisWeekRank"))
		{
			return json.getInt("thisWeekRank");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getThisWeekValue() throws JSONException
	{
		if (json.has("thisWeekValue"))
		{
			return json.getInt("thisWeekValue");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getThisWeekDate() throws JSONException
	{
		if (json.has("thisWeekDate"))
		{
			return json.getInt("thisWeekDate");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getAllTimeRank() throws JSONException
	{
		if (json.has("allTimeRank"))
		{
			return json.getInt("allTimeRank");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getAllTimeValue() throws JSONException
	{
		if (json.has("allTimeValue"))
		{
			return json.getInt("allTimeValue");
		}
		else
		{
			return 0;
		}				
	}
	
	public int getAllTimeDate() throws JSONException
	{
		if (json.has("allTimeDate"))
		{
			return json.getInt("allTimeDate");
		}
		else
		{
			return 0;
		}				
	}
}
