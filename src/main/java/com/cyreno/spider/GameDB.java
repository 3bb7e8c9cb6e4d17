package com.cyreno.spider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Keeps one saved game and its undo list in two SQLite tables. Each save replaces the previous
 * rows.
 */
public class GameDB
{
    // debugging
    final private static String TAG = "GameDB";

    // database identifiers
    private static final String DATABASE_NAME = "gamedb";
	private static final String DATABASE_TABLE_SG = "savegame";
	private static final String DATABASE_TABLE_UD = "undo";
    /**
     * Raising this number runs onUpgrade, which drops both tables and all saved data.
     */
    private static final int DATABASE_VERSION = 1;

    // database creation strings
    private static final String DATABASE_CREATE_SG =
            "create table " + DATABASE_TABLE_SG + " (" +
            "cardindex integer primary key, " +
            "suit integer not null, " +
            "rank integer not null, " +
            "dupenum integer not null, " +
            "stackindex integer not null, " +
            "cardindexinstack integer not null, " +
            "showfront integer not null" +
            ");";
    private static final String DATABASE_CREATE_UD =
            "create table " + DATABASE_TABLE_UD + " (" +
            "idx integer primary key, " +
            "fromstack integer not null, " +
            "tostack integer not null, " +
            "cnt integer not null" +
            ");";
    
	// context of current application
    private final Context context;  
    
	// class that opens, creates, upgrades database
    private DatabaseHelper DBHelper;
    
	// actual database
	private SQLiteDatabase db;

    /**
     * Constructor - takes the context to allow the database to 
     * be opened/created.
     * @param ctx the context.
     */
    public GameDB(Context ctx) 
    {
        context = ctx;        
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Opens the database for writing; db is null if that fails
     */
    public void open() throws SQLException 
    {
        // On failure db stays null, and the other methods then find no database and do nothing or
        // return null.
        try
        {
            db = DBHelper.getWritableDatabase();
        }
        catch (Throwable t)
        {
        	Log.e(TAG, "Exception", t);
            db = null;
        }
    }
    
    /**
     * Closes the database
     */
    public void close() 
    {
        try
        {
        	DBHelper.close();
        }
        catch (Throwable t)
        {
        }
    }    
    
    /**
     * Starts a transaction.
     * @return true if begin transaction succeeded.
     */
    public boolean beginTransaction()
    {
    	boolean retVal = false;
    	
    	// Returns false when there is no database or when beginning the transaction throws.
    	if (db != null)
    	{
    		try
    		{
				db.beginTransaction();
				retVal = true;
			} 
    		catch (Throwable t)
    		{
			}
    	}
    	return (retVal);
    }
    
    /**
     * Ends the transaction.
     */
    public void endTransaction()
    {
    	if (db != null)
    	{
    		try
    		{
	    		// Always marks the transaction successful, so everything written since
	    		// beginTransaction is committed. Errors here are swallowed.
	    		db.setTransactionSuccessful();
	    		db.endTransaction();
			} 
    		catch (Throwable t)
    		{
			}
    	}
    }
    
    /**
     * Saves the game in a db.  Any previous data is deleted.
     * @param cardList the array list of card information
     */
    public void saveGame(ArrayList<SaveGameCard> cardList)
    {
    	// Old rows are deleted first; otherwise cardindex, the primary key, would clash with rows
    	// from the earlier save.
    	deleteSaveGame();
    	
    	try
    	{
			for (SaveGameCard c : cardList) 
			{
	            ContentValues initialValues = new ContentValues();
	            initialValues.put("cardindex", c.cardIndex);
	            initialValues.put("suit", c.suit);
	            initialValues.put("rank", c.rank);
	            initialValues.put("dupenum", c.dupeNum);
	            initialValues.put("stackindex", c.stackIndex);
	            initialValues.put("cardindexinstack", c.cardIndexInStack);
	            initialValues.put("showfront", c.showFront);
	            // With no database this throws on the first card, which is caught and logged, so
	            // nothing is saved.
	            db.insert(DATABASE_TABLE_SG, null, initialValues);
			}
		} 
    	catch (Throwable t) 
    	{
        	Log.e("saveGame", "Exception", t);
		}
    }
    
    /**
     * Gets the card indexes for a particular stack
     * @param stack the stack's index to be searched for
     * @return an array of all the card indexes found in the stack
     */
    public int[] getCardIndexesForStack(int stack)
    {
    	Cursor c;
    	int[] idxs = null;
    	
    	if (db != null)
    	{
    		// Returns null both when there is no database and when no card is in that stack.
    		// Indexes come back in cardindexinstack order.
    		c = db.rawQuery("select cardindex from " + DATABASE_TABLE_SG + " where stackindex=" + stack + " order by cardindexinstack asc", null);
    		if (!c.moveToFirst())
    		{
    			c.close();
    		}
    		else
    		{
    			int cnt = c.getCount();
    			idxs = new int[cnt];

    			for (int i = 0; i < cnt; i++)
    			{
    				idxs[i] = c.getInt(0);

    				if (!c.moveToNext())
    					break;
    			}
    			c.close();
    		}
    	}
    	
    	return (idxs);
    }

    /**
     * Loads a save game
     * @return an array list of the card information found, null if there is no database or an error occurred
     */
    public ArrayList<SaveGameCard> loadGame()
    {
    	Cursor c;
    	ArrayList<SaveGameCard> cardList;
    	
    	if (db == null)
    	{
    		return (null);
    	}
    	
        try
        {
	        // At most 52 + 52 = 104 rows are read; any further rows are ignored.
	        cardList = new ArrayList<SaveGameCard>(52 + 52);
	
			c = db.rawQuery("select cardindex,suit,rank,dupenum,stackindex,cardindexinstack,showfront from " + DATABASE_TABLE_SG + " order by cardindex asc", null);
			// An empty table yields an empty list, not null.
			if (!c.moveToFirst())
			{
				c.close();
			}
			else
			{
				for (int i = 0; i < 52 + 52; i++)
				{
					SaveGameCard info = new SaveGameCard(c.getInt(0), 
								                         c.getInt(1), 
								                         c.getInt(2), 
								                         c.getInt(3), 
								                         c.getInt(4), 
								                         c.getInt(5), 
								                         c.getInt(6));
					cardList.add(info);
					if (!c.moveToNext())
						break;
				}
				c.close();
			}
	        return (cardList);
        }
        catch (Throwable t)
        {
        	Log.e("loadGame", "Exception", t);
        	return (null);
        }
    }
    
    /**
     * Saves the array list of undos to be loaded later.
     * @param undo the array list of undos
     */
    public void saveUndos(ArrayList<Move> undo)
    {
    	deleteUndos();
    	
    	try
    	{
	    	// idx starts at 1 and rises with list order, so loadUndos, which sorts by idx, gets
	    	// the moves back in the same order.
	    	int idx = 1;
			for (Move m : undo) 
			{
	            ContentValues initialValues = new ContentValues();
	            initialValues.put("idx", idx);
	            initialValues.put("fromstack", m.fromStack);
	            initialValues.put("tostack", m.toStack);
	            initialValues.put("cnt", m.count);
	            db.insert(DATABASE_TABLE_UD, null, initialValues);
	            idx++;
			}
    	}
    	catch (Throwable t)
    	{
        	Log.e("saveUndos", "Exception", t);
    	}
    }

    /**
     * Loads the array list of undos
     * @return an array list of undos found, null if there is no database or an error occurred
     */
    public ArrayList<Move> loadUndos()
    {
    	Cursor c;
    	ArrayList<Move> undo;
	
    	if (db == null)
    	{
    		undo = null;
    	}
    	else
    	{
	        try
	    	{
	    		undo = new ArrayList<Move>();
	    		
				c = db.rawQuery("select fromstack,tostack,cnt from " + DATABASE_TABLE_UD + " order by idx asc", null);
				// An empty table yields an empty list; null means there is no database or an error
				// occurred.
				if (!c.moveToFirst())
				{
					c.close();
				}
				else
				{
					do
					{
						Move m = new Move(c.getInt(0), c.getInt(1), c.getInt(2));
						undo.add(m);
					} while (c.moveToNext());
					c.close();
				}
	    	}
	    	catch (Throwable t)
	    	{
	        	Log.e("loadUndos", "Exception", t);
	    		undo = null;
	    	}
    	}
	
    	return (undo);
    }

    /**
     * Deletes all rows of the saved game table.
     */
    public void deleteSaveGame()
    {
    	if (db != null)
    	{
    		try 
    		{
				db.execSQL("DELETE FROM " + DATABASE_TABLE_SG);
			} 
    		catch (Throwable t) 
    		{
	        	Log.e("deleteSaveGame", "Exception", t);
			}
    	}
    }
    
    /**
     * Deletes all rows of the undo table.
     */
    public void deleteUndos()
    {
    	if (db != null)
    	{
    		try 
    		{
    			db.execSQL("DELETE FROM " + DATABASE_TABLE_UD);
			} 
    		catch (Throwable t) 
    		{
	        	Log.e("deleteUndos", "Exception", t);
			}
    	}
    }
    
    /**
     * 
     * Database helper class responsible for creating the database.
     * 
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	/**
    	 * Constructor - Create the database using the database name, null cursor factory and the version #
    	 * @param context the context.
    	 */
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * If database has not yet been created, create it now.
         * @param db the database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	// Creates both tables. onUpgrade reuses this after dropping them.
        	if (db != null)
        	{
	            db.execSQL(DATABASE_CREATE_SG);
	            db.execSQL(DATABASE_CREATE_UD);
        	}
        }

        /**
         * Called when the database needs to be upgraded.
         * @param db the database.
         * @param oldVersion the old version number.
         * @param newVersion the new version number.

         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
	        // drop the old tables and recreate them; all old data is lost
	    	Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	                   + newVersion + ", which will destroy all old data");

	    	if (db != null)
	    	{
	    		// IF EXISTS lets the drop succeed even when a table is missing.
	    		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SG);
	    		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_UD);
	            onCreate(db);
	    	}
        }
    }
}
