/*
 * Keeps one player's cumulative game statistics and moves them between three forms: live per-game
 * updates, XML attributes and JSON. update folds each finished game into totals, averages,
 * extremes and streaks, and then queues a GameListCache write; reset and fromJSON queue that write
 * only when useRM is true. The Attributes constructor reads back exactly the attribute names that
 * toXML writes. toJSON and fromJSON use different key names, such as totalGameTime for
 * totalTimePlayedAll, and fromJSON recomputes averages, percentWon and gamesLost instead of
 * reading them.
 */
package com.quabetra.spider.data;

import com.quabetra.spider.Debugging;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class GameStats
{
	private static final String TAG = "GameStats";

	/**
	 * The cur* fields record only the most recent game passed to update; reset, toXML, toJSON and
	 * both loaders never touch them.
	 */
	public int curMoves; // not really game stat
	public int curScore; 
	public int curDealpoints;
	public int curTime;
	public int gamesPlayed; // statName: totalGamesPlayed
	public int gamesWon;
	public int gamesLost;
	public int percentWon;
	public int winsWithoutUndo;
	public int totalTimePlayedAll;  // total time spent playing all played games - statName: totalGameTime
	public int totalTimePlayedWins; // total time spent playing winning games - statName: totalWinTime
	public int averageGameTime;
	public int averageWinTime;
	public int shortestWinTime; // statName: shortestWinTime
	public int longestWinTime;  
	public int fewestWinningMoves;
	public int mostWinningMoves;
	public int currentStreak;
	public int curStreakType; // currentStreakDirection - from 0(no win/loss) to 1 (loss) 2(win)
	public int longestWinStreak;
	public int longestLossStreak;
	/**
	 * Sum of every score passed to update; averageGameScore is this divided by gamesPlayed, and
	 * higestRunningScore and lowestRunningScore track its peak and trough after each game.
	 */
	public int currentRunningScore;
	public int higestRunningScore;
	public int lowestRunningScore;
	public int averageGameScore;
	public int bestGameScore;
	/**
	 * The dealpoint fields mirror the score fields one for one and travel in the JSON under the
	 * alt* keys.
	 */
	public int currentRunningDealpoints;
	public int higestRunningDealpoints;
	public int lowestRunningDealpoints;
	public int averageGameDealpoints;
	public int bestGameDealpoints;

	public GameStats() 
	{
	}
	
	/**
	 * Zeroes every cumulative statistic but leaves the cur* values, and only when useRM is true
	 * hands RunnableHelper a Runnable that calls GameListCache.getInstance().write().
	 */
	public void reset(boolean useRM)
	{
		gamesPlayed = 0;
		gamesWon = 0;
		gamesLost = 0;
		percentWon = 0;
		winsWithoutUndo = 0;
		totalTimePlayedAll = 0;
		totalTimePlayedWins = 0;
		averageGameTime = 0;
		
		averageWinTime = 0;
		shortestWinTime = 0;
		longestWinTime = 0;
		fewestWinningMoves = 0;
		mostWinningMoves = 0;
		currentStreak = 0;
		curStreakType = 0;
		longestWinStreak = 0;
		longestLossStreak = 0;
		currentRunningScore = 0;
		higestRunningScore = 0;
		lowestRunningScore = 0;
		averageGameScore = 0;
		bestGameScore = 0;
		
		currentRunningDealpoints = 0;
		higestRunningDealpoints = 0;
		lowestRunningDealpoints = 0;
		averageGameDealpoints = 0;
		bestGameDealpoints = 0;
		
		if (useRM)
		{
			com.quabetra.spider.helper.RunnableHelper.getInstance().pushRequest(new Runnable() {
				public void run() 
				{
					GameListCache.getInstance().write();
				}
			});
		}
	}
	
	/**
	 * Folds one finished game into the totals; gamesPlayed is incremented before the divisions
	 * below, so they never divide by zero.
	 */
	public void update(int moves, int time, int score, int dealpoints, boolean won, boolean usedUndo)
	{
		Debugging.d(TAG, "update() moves=" + moves + ", time=" + time + ", score=" + score + ", dealpoints=" + dealpoints + ", won=" + won);
		curMoves = moves;
		curScore = score;
		curDealpoints = dealpoints;
		curTime = time;
		
		gamesPlayed++;
		totalTimePlayedAll += time;
		currentRunningScore += score;
		currentRunningDealpoints += dealpoints;
		
		// Integer division truncates: a total of 250 over 3 games gives an average of 83.
		averageGameTime = totalTimePlayedAll / gamesPlayed;
		averageGameScore = currentRunningScore / gamesPlayed;
		averageGameDealpoints = currentRunningDealpoints / gamesPlayed;
		
		bestGameScore = score > bestGameScore ? score : bestGameScore;
		bestGameDealpoints = dealpoints > bestGameDealpoints ? dealpoints : bestGameDealpoints;
		
		if (won)
		{
			gamesWon++;
			totalTimePlayedWins += time;
			averageWinTime = totalTimePlayedWins / gamesWon;
			if (!usedUndo)
			{
				winsWithoutUndo++;
			}
			// Direction 2 means wins: a win after a win extends the streak, while a win after a
			// loss or with no history (0) restarts it at 1.
			if (curStreakType == 2)
			{
				currentStreak++;				
			}
			else
			{
				currentStreak = 1;
			}
			longestWinStreak = currentStreak > longestWinStreak ? currentStreak : longestWinStreak;
			curStreakType = 2;
			// Zero marks that no win is recorded yet, so the first win seeds each extreme; for
			// example, shortestWinTime 0 followed by wins of 120 and 90 gives 120, then 90.
			if (shortestWinTime > 0)
			{
				shortestWinTime = time < shortestWinTime ? time : shortestWinTime;				
			}
			else
			{
				shortestWinTime = time;
			}
			if (longestWinTime > 0)
			{
				longestWinTime = time > longestWinTime ? time : longestWinTime;
			}
			else
			{
				longestWinTime = time;
			}
			if (fewestWinningMoves > 0)
			{
				fewestWinningMoves = moves < fewestWinningMoves ? moves : fewestWinningMoves;
			}
			else
			{
				fewestWinningMoves = moves;
			}
			if (mostWinningMoves > 0)
			{
				mostWinningMoves = moves > mostWinningMoves ? moves : mostWinningMoves;
			}
			else
			{
				mostWinningMoves = moves;
			}

		}
		else
		{
			gamesLost++;
			// Direction 1 means losses: a loss after a loss extends the streak, and any other
			// previous direction restarts it at 1.
			if (curStreakType == 1)
			{
				currentStreak++;				
			}
			else
			{
				currentStreak = 1;
			}
			longestLossStreak = currentStreak > longestLossStreak ? currentStreak : longestLossStreak;
			curStreakType = 1;
		}
		// The float division avoids integer division giving 0, and the cast then truncates: 3 wins
		// in 7 games is 42.857, stored as 42.
		percentWon = (int)((gamesWon / (float)gamesPlayed) * 100);
		
		// These extremes compare the new running total, not this game's score; lowestRunningScore
		// starts at 0, so it only moves once the total goes below zero.
		higestRunningScore = currentRunningScore > higestRunningScore ? currentRunningScore : higestRunningScore;
		lowestRunningScore = currentRunningScore < lowestRunningScore ? currentRunningScore : lowestRunningScore;
		
		higestRunningDealpoints = currentRunningDealpoints > higestRunningDealpoints ? currentRunningDealpoints : higestRunningDealpoints;
		lowestRunningDealpoints = currentRunningDealpoints < lowestRunningDealpoints ? currentRunningDealpoints : lowestRunningDealpoints;
		

		// Every update queues the GameListCache write, whereas reset and fromJSON queue it only
		// when useRM is true.
		com.quabetra.spider.helper.RunnableHelper.getInstance().pushRequest(new Runnable() {
			public void run() 
			{
				GameListCache.getInstance().write();
			}
		});		
	}
	
	/**
	 * Rebuilds the statistics from the attributes of a gameStats element as written by toXML,
	 * reading every key through GameItem.getInt; the cur* fields stay at 0.
	 */
	public GameStats(Attributes a)
	{
		gamesPlayed = GameItem.getInt(a, "gamesPlayed");
		gamesWon = GameItem.getInt(a, "gamesWon");
		gamesLost = GameItem.getInt(a, "gamesLost");
		percentWon = GameItem.getInt(a, "percentWon");
		winsWithoutUndo = GameItem.getInt(a, "winsWithoutUndo");
		totalTimePlayedAll = GameItem.getInt(a, "totalTimePlayedAll");
		totalTimePlayedWins = GameItem.getInt(a, "totalTimePlayedWins");
		averageGameTime = GameItem.getInt(a, "averageGameTime");
		
		averageWinTime = GameItem.getInt(a, "averageWinTime");
		shortestWinTime = GameItem.getInt(a, "shortestWinTime");
		longestWinTime = GameItem.getInt(a, "longestWinTime");
		fewestWinningMoves = GameItem.getInt(a, "fewestWinningMoves");
		mostWinningMoves = GameItem.getInt(a, "mostWinningMoves");
		currentStreak = GameItem.getInt(a, "currentStreak");
		curStreakType = GameItem.getInt(a, "curStreakType");
		longestWinStreak = GameItem.getInt(a, "longestWinStreak");
		longestLossStreak = GameItem.getInt(a, "longestLossStreak");
		currentRunningScore = GameItem.getInt(a, "currentRunningScore");
		higestRunningScore = GameItem.getInt(a, "higestRunningScore");
		lowestRunningScore = GameItem.getInt(a, "lowestRunningScore");
		averageGameScore = GameItem.getInt(a, "averageGameScore");
		bestGameScore = GameItem.getInt(a, "bestGameScore");
		
		currentRunningDealpoints = GameItem.getInt(a, "currentRunningDealpoints");
		higestRunningDealpoints = GameItem.getInt(a, "higestRunningDealpoints");
		lowestRunningDealpoints = GameItem.getInt(a, "lowestRunningDealpoints");
		averageGameDealpoints = GameItem.getInt(a, "averageGameDealpoints");
		bestGameDealpoints = GameItem.getInt(a, "bestGameDealpoints");
	}
	
	/**
	 * Builds a self-closing gameStats element with one attribute per cumulative field; the
	 * attribute names must stay in step with the Attributes constructor.
	 */
	public String toXML()
	{
		String s = "<gameStats ";
		s += " gamesPlayed=\"" + gamesPlayed + "\"";
		s += " gamesWon=\"" + gamesWon + "\"";
		s += " gamesLost=\"" + gamesLost + "\"";
		s += " percentWon=\"" + percentWon + "\"";
		s += " winsWithoutUndo=\"" + winsWithoutUndo + "\"";
		s += " totalTimePlayedAll =\"" + totalTimePlayedAll + "\"";
		s += " totalTimePlayedWins =\"" + totalTimePlayedWins + "\"";
		s += " averageGameTime=\"" + averageGameTime + "\"";
		
		s += " averageWinTime=\"" + averageWinTime + "\"";
		s += " shortestWinTime=\"" + shortestWinTime + "\"";
		s += " longestWinTime=\"" + longestWinTime + "\"";
		s += " fewestWinningMoves=\"" + fewestWinningMoves + "\"";
		s += " mostWinningMoves=\"" + mostWinningMoves + "\"";
		s += " currentStreak=\"" + currentStreak + "\"";
		s += " curStreakType=\"" + curStreakType + "\"";
		s += " longestWinStreak=\"" + longestWinStreak + "\"";
		s += " longestLossStreak=\"" + longestLossStreak + "\"";
		s += " currentRunningScore=\"" + currentRunningScore + "\"";
		s += " higestRunningScore=\"" + higestRunningScore + "\"";
		s += " lowestRunningScore=\"" + lowestRunningScore + "\"";
		s += " averageGameScore=\"" + averageGameScore + "\"";
		s += " bestGameScore=\"" + bestGameScore + "\"";
		
		s += " currentRunningDealpoints=\"" + currentRunningDealpoints + "\"";
		s += " higestRunningDealpoints=\"" + higestRunningDealpoints + "\"";
		s += " lowestRunningDealpoints=\"" + lowestRunningDealpoints + "\"";
		s += " averageGameDealpoints=\"" + averageGameDealpoints + "\"";
		s += " bestGameDealpoints=\"" + bestGameDealpoints + "\"";

		s += " />";
		return s;
	}
	
	/**
	 * Builds the JSON by hand with keys that differ from the field names; the averages, percentWon
	 * and gamesLost are left out and fromJSON derives them, and altScoreNumGames repeats
	 * gamesPlayed.
	 */
	public String toJSON(int gameId)
	{
		return "{\"gameId\":" + gameId + ",\"totalGameTime\":" + totalTimePlayedAll + ",\"totalWinTime\":" + totalTimePlayedWins + ",\"totalWinsWithoutUndo\":" + winsWithoutUndo + ",\"totalGamesPlayed\":" + gamesPlayed + ",\"totalWins\":" + gamesWon + ",\"longestWinTime\":" + longestWinTime + ",\"longestWinStreak\":" + longestWinStreak + ",\"longestLossStreak\":" + longestLossStreak +",\"currentStreak\":" + currentStreak + ",\"currentStreakDirection\":" + curStreakType + ",\"fewestWinMoves\":" + fewestWinningMoves + ",\"shortestWinTime\":" + shortestWinTime + ",\"mostWinMoves\":" + mostWinningMoves + ",\"bestGameScore\":" + bestGameScore + ",\"currentRunningScore\":" + currentRunningScore + ",\"highestRunningScore\":" + higestRunningScore + ",\"lowestRunningScore\":" + lowestRunningScore + ",\"altScoreNumGames\":" + gamesPlayed + ",\"altBestScore\":" + bestGameDealpoints + ",\"altRunningScore\":" + currentRunningDealpoints + ",\"altHighRunningScore\":" + higestRunningDealpoints + ",\"altLowRunningScore\":" + lowestRunningDealpoints + "}";
	}
	
	/**
	 * Loads the keys that toJSON writes; getInt throws JSONException on a missing or non-numeric
	 * key, and fields already assigned before that point keep their new values.
	 */
	public void fromJSON(JSONObject json, boolean useRM) throws JSONException
	{
		totalTimePlayedAll = json.getInt("totalGameTime");
		totalTimePlayedWins = json.getInt("totalWinTime");
		winsWithoutUndo = json.getInt("totalWinsWithoutUndo");
		gamesPlayed = json.getInt("totalGamesPlayed");
		gamesWon = json.getInt("totalWins");
		// gamesLost is derived rather than read: 10 games played and 4 won gives 6.
		gamesLost = gamesPlayed - gamesWon;
		longestWinTime = json.getInt("longestWinTime");
		longestWinStreak = json.getInt("longestWinStreak");
		longestLossStreak = json.getInt("longestLossStreak");
		currentStreak = json.getInt("currentStreak");
		curStreakType = json.getInt("currentStreakDirection");
		fewestWinningMoves = json.getInt("fewestWinMoves");
		shortestWinTime = json.getInt("shortestWinTime");
		mostWinningMoves = json.getInt("mostWinMoves");
		bestGameScore = json.getInt("bestGameScore");
		currentRunningScore = json.getInt("currentRunningScore");
		higestRunningScore = json.getInt("highestRunningScore");
		lowestRunningScore = json.getInt("lowestRunningScore");
			
		bestGameDealpoints = json.getInt("altBestScore");
		currentRunningDealpoints = json.getInt("altRunningScore");
		higestRunningDealpoints = json.getInt("altHighRunningScore");
		lowestRunningDealpoints = json.getInt("altLowRunningScore");
			
		// The guards skip the divisions when there are no games or no wins, which leaves the
		// previous averages and percentWon in place.
		if (gamesPlayed > 0)
		{
			averageGameScore = currentRunningScore / gamesPlayed;
			averageGameDealpoints = currentRunningDealpoints / gamesPlayed;
			averageGameTime = totalTimePlayedAll / gamesPlayed;
			percentWon = (int)((gamesWon / (float)gamesPlayed) * 100);
		}
			
			
		if (gamesWon > 0)
		{
			averageWinTime = totalTimePlayedWins / gamesWon;
		}

		if (useRM) 
		{
			com.quabetra.spider.helper.RunnableHelper.getInstance().pushRequest(new Runnable() {
				public void run() 
				{
					GameListCache.getInstance().write();
				}
			});
		}
	}
}
