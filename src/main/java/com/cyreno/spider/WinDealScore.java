/*
 * Holds one won deal's alias, score, move count and play time, with a hand-written serial form and
 * two orderings: compareTo puts higher scores first, while getMovesComparator puts fewer moves
 * first.
 */
package com.cyreno.spider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;

public class WinDealScore implements Serializable, Comparable<WinDealScore> {

    public static Comparator<WinDealScore> getMovesComparator()
    {
    	return new Comparator<WinDealScore>()
    	{
    	    @Override
    	    public int compare(WinDealScore lhs, WinDealScore rhs)
    	    {
    	    	// Ascending by moves: 80 moves against 95 returns -1, so the shorter win sorts
    	    	// first.
    	    	return lhs.moves == rhs.moves ? 0 : (lhs.moves > rhs.moves ? 1 : -1);
    	    }
    	};
    }
    
	static final long serialVersionUID = 1;
	public String alias;
	public int score;
	public int moves;
	public int playTime;
	
	public WinDealScore()
	{}
	
	public WinDealScore(String inAlias, int inScore, int inMoves, int inPlayTime)
	{
		alias    = inAlias;
		score    = inScore;
		moves    = inMoves;
		playTime = inPlayTime;
	}
	
	/**
	 * Writes the four fields in a fixed order that readObject must read back in the same order;
	 * writeUTF throws on a null alias.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeUTF(alias);
		oos.writeInt(score);
		oos.writeInt(moves);
		oos.writeInt(playTime);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException 
	{
		alias    = ois.readUTF();
		score    = ois.readInt();
		moves    = ois.readInt();
		playTime = ois.readInt();
	}
	
	@Override
	public int compareTo(WinDealScore another) {
		// Descending by score: 500 against 300 returns -1, so 500 sorts ahead, and equal scores
		// tie whatever their moves.
		return score == another.score ? 0 : (score > another.score ? -1 : 1);
	}
	
	@Override
	public String toString()
	{
		return "WinDealScore (alias: \"" + alias + "\", score: " + score + ", moves: " + moves + ", playTime: " + playTime + ")";
	}
}
