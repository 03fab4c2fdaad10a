/*
 * Holds one deal with its win statistics and signature bytes, and converts it between three
 * formats: a fixed 138-byte binary record read by fromByteArray, an XML element with attributes
 * and a Base64 signature body, and an Android Parcel. The alternate high score is derived lazily
 * from the best time and move counts when no value is stored. updateDealStats overwrites the
 * best-result fields from a GetDealRecord.
 */
package com.quabetra.spider.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.quabetra.spider.game.Deck;
import com.quabetra.spider.server.GetDealRecord;

import java.nio.ByteBuffer;

import org.xml.sax.Attributes;

public class WinningDeal extends Deck implements Parcelable {
	public short version;

	private int dealid;
	private int wins;
	private int losses;
	private int winsWithUndo;
	private int highestWinningScore;
	private int fewestWinningMoves;
	private int shortestWinningTime;
	private int difficulty;
	private int highestWinningAltScore = 0;

	/**
	 * Layout read here: a short at 0, the deal id at 2, 104 signature bytes at 6 through 109, then
	 * seven ints at 110 through 134, ending at byte 138. ByteBuffer's default big-endian order
	 * applies. The alternate score is set to 0 so it is derived on first request.
	 */
	public static WinningDeal fromByteArray(byte[] data) {
		WinningDeal d = new WinningDeal();
		ByteBuffer bb = ByteBuffer.wrap(data);
		d.version = bb.getShort(0);
		d.dealid = bb.getInt(2);
		d.wins = bb.getInt(110);
		d.losses = bb.getInt(114);
		d.winsWithUndo = bb.getInt(118);
		d.highestWinningScore = bb.getInt(122);
		d.fewestWinningMoves = bb.getInt(126);
		d.shortestWinningTime = bb.getInt(130);
		d.difficulty = bb.getInt(134);
		d.highestWinningAltScore = 0;
		// Copies into the inherited mSignature array in place, so that array must hold at least
		// 104 bytes.
		for (int i = 0; i < 104; ++i) {
			d.mSignature[i] = data[i + 6];
		}
		return d;
	}

	private WinningDeal() {
	}

	/**
	 * Reads the attributes written by toXmlElement as ints and narrows version to a short.
	 */
	public WinningDeal(Attributes attributes) {
		version = (short) GameItem.getInt(attributes, "version");
		dealid = GameItem.getInt(attributes, "dealid");
		wins = GameItem.getInt(attributes, "wins");
		losses = GameItem.getInt(attributes, "losses");
		winsWithUndo = GameItem.getInt(attributes, "winsWithUndo");
		highestWinningScore = GameItem.getInt(attributes, "highestWinningScore");
		fewestWinningMoves = GameItem.getInt(attributes, "fewestWinningMoves");
		shortestWinningTime = GameItem.getInt(attributes, "shortestWinningTime");
		difficulty = GameItem.getInt(attributes, "difficulty");
		highestWinningAltScore = GameItem.getInt(attributes, "highestWinningAltScore");
	}

	/**
	 * Uses the attribute names that the Attributes constructor reads back; the signature becomes
	 * the element's Base64 text.
	 */
	@Override
	public String toXmlElement() {
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append("winningdeal");
		sb.append(" ");
		sb.append("version");
		sb.append("=\"");
		sb.append(version);
		sb.append("\"");
		sb.append(" ");
		sb.append("dealid");
		sb.append("=\"");
		sb.append(dealid);
		sb.append("\"");
		sb.append(" ");
		sb.append("wins");
		sb.append("=\"");
		sb.append(wins);
		sb.append("\"");
		sb.append(" ");
		sb.append("losses");
		sb.append("=\"");
		sb.append(losses);
		sb.append("\"");
		sb.append(" ");
		sb.append("winsWithUndo");
		sb.append("=\"");
		sb.append(winsWithUndo);
		sb.append("\"");
		sb.append(" ");
		sb.append("highestWinningScore");
		sb.append("=\"");
		sb.append(highestWinningScore);
		sb.append("\"");
		sb.append(" ");
		sb.append("fewestWinningMoves");
		sb.append("=\"");
		sb.append(fewestWinningMoves);
		sb.append("\"");
		sb.append(" ");
		sb.append("shortestWinningTime");
		sb.append("=\"");
		sb.append(shortestWinningTime);
		sb.append("\"");
		sb.append(" ");
		sb.append("difficulty");
		sb.append("=\"");
		sb.append(difficulty);
		sb.append("\"");
		sb.append(" ");
		sb.append("highestWinningAltScore");
		sb.append("=\"");
		sb.append(highestWinningAltScore);
		sb.append("\"");
		sb.append(">");
		sb.append(Base64.encodeToString(mSignature, Base64.DEFAULT));
		sb.append("</");
		sb.append("winningdeal");
		sb.append(">");
		return sb.toString();
	}

	@Override
	public boolean isWinningDeal() {
		return true;
	}

	@Override
	public boolean isMatchDeal() {
		return false;
	}

	@Override
	public int getDealId() {
		return dealid;
	}

	@Override
	public int getFewestWinningMoves() {
		return fewestWinningMoves;
	}

	@Override
	public int getShortestWinningTime() {
		return shortestWinningTime;
	}

	@Override
	public int getHighestWinningScore() {
		return highestWinningScore;
	}

	@Override
	public int getHighestWinningAltScore() {
		// A stored 0 means no value, so one is derived and cached. For example, a shortest time of
		// 250 and fewest moves of 100 give 520 + 100 + 250 = 870. If updateDealStats later stores
		// a 0, it is derived again on the next call.
		if (highestWinningAltScore == 0) {
			highestWinningAltScore = 520 + getTimeBonus() + getMovesBonus();
		}
		return highestWinningAltScore;
	}

	@Override
	public void updateDealStats(GetDealRecord record) {
		// Only the four best-result fields change; wins, losses, difficulty and the signature keep
		// their values.
		highestWinningScore = record.mHighestWinningScore;
		highestWinningAltScore = record.mHighestWinningAltScore;
		fewestWinningMoves = record.mFewestWinningMoves;
		shortestWinningTime = record.mShortestWinningTime;
	}

	private int getTimeBonus() {
		// Uses integer division, so a time of 300 gives 83. The > 0 check prevents division by
		// zero, and an unknown time adds no bonus.
		return shortestWinningTime > 0 ? 25000 / shortestWinningTime : 0;
	}

	private int getMovesBonus() {
		// Same rule as the time bonus; for example, 120 moves give 208.
		return fewestWinningMoves > 0 ? 25000 / fewestWinningMoves : 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("version");
		sb.append("=");
		sb.append(version);
		sb.append(", ");
		sb.append("dealid");
		sb.append("=");
		sb.append(dealid);
		sb.append(", ");
		sb.append("wins");
		sb.append("=");
		sb.append(wins);
		sb.append(", ");
		sb.append("losses");
		sb.append("=");
		sb.append(losses);
		sb.append(", ");
		sb.append("winsWithUndo");
		sb.append("=");
		sb.append(winsWithUndo);
		sb.append(", ");
		sb.append("highestWinningScore");
		sb.append("=");
		sb.append(highestWinningScore);
		sb.append(", ");
		sb.append("fewestWinningMoves");
		sb.append("=");
		sb.append(fewestWinningMoves);
		sb.append(", ");
		sb.append("shortestWinningTime");
		sb.append("=");
		sb.append(shortestWinningTime);
		sb.append(", ");
		sb.append("difficulty");
		sb.append("=");
		sb.append(difficulty);
		sb.append(", ");
		sb.append("highestWinningAltScore");
		sb.append("=");
		sb.append(highestWinningAltScore);
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Fields must be written in the order the Parcel constructor reads them. version is
		// widened to an int here and cast back to a short on read.
		p.writeInt(version);
		p.writeInt(dealid);
		p.writeInt(wins);
		p.writeInt(losses);
		p.writeInt(winsWithUndo);
		p.writeInt(highestWinningScore);
		p.writeInt(fewestWinningMoves);
		p.writeInt(shortestWinningTime);
		p.writeInt(difficulty);
		p.writeInt(highestWinningAltScore);
		p.writeByteArray(mSignature);
	}

	public WinningDeal(Parcel p) {
		version = (short) p.readInt();
		dealid = p.readInt();
		wins = p.readInt();
		losses = p.readInt();
		winsWithUndo = p.readInt();
		highestWinningScore = p.readInt();
		fewestWinningMoves = p.readInt();
		shortestWinningTime = p.readInt();
		difficulty = p.readInt();
		highestWinningAltScore = p.readInt();
		// Fills the existing signature array instead of allocating a new one, so its length must
		// equal the length written.
		p.readByteArray(mSignature);
	}

	public static final Parcelable.Creator<WinningDeal> CREATOR = new Parcelable.Creator<WinningDeal>() {
		@Override
		public WinningDeal createFromParcel(Parcel p) {
			return new WinningDeal(p);
		}

		@Override
		public WinningDeal[] newArray(int size) {
			return new WinningDeal[size];
		}
	};

	@Override
	protected String TAG() {
		return "WinningDeal";
	}
}
