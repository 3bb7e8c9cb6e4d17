/*
 * Keeps the 104 card views of a two-deck Spider game, lays them out with 1 to 4 suits, and either
 * shuffles them or arranges them from an encoded deal that comes with a stored solution and score
 * lists. The constructor restores a saved winner deal from Spider.settings and scores.dat and
 * otherwise shuffles; save() writes that state back only while the changed flag is set. Fetched
 * deals arrive in WinDeal objects, winDeal for regular deals and dailyDeal for the daily
 * challenge, and are polled through getAWinner or getLoadedDailyChallenge, which both apply them
 * through loadDealData and decodeDeck. After solutionReady, getNextMove replays the solution three
 * characters per move, and reportWinner merges finished scores into the leaderboards.
 */
package com.cyreno.spider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Deck {
	/**
	 * Preference keys; save() writes PlayingAWinner on every save, and the other keys only while a
	 * winner deal is being played.
	 */
	public static final String GID        = "GID";
	public static final String DATE       = "DeckDate";
	public static final String NUMSUITS   = "NumSuits";
   public static final String PLAYINGAWINNER = "PlayingAWinner";
   private static final String DECK     = "Deck";
   private static final String SOLUTION = "Solution";
   private static final String MAX_NUM_SCORES = "MaxNumScores";

   private ImageManager imageManager;
	/**
	 * Array order is the deal order; shuffling and decoding swap references, so a Card keeps its
	 * suit, rank and dupeNum while its index changes (remakeDeck is the exception).
	 */
	private Card[] cards;
   /**
    * Set by any change to winner state or card order that must be persisted; save() does nothing
    * while it is false and clears it only after a successful commit.
    */
   private boolean changed;
   public boolean playingAWinner;
   private String gid;
   private DailyChallengeArchive.DailyDate date;
   private String deck;
   private String solution;
   /**
    * Read position in solution, advanced by three per move in getNextMove and reset to 0 by
    * solutionReady and loadDealData.
    */
   private int solIdx;
   /**
    * Capacity of each leaderboard, used by addToScores to trim and by doesScoreRankOnLeaderboard
    * to decide whether a list still has room.
    */
   private int maxNumScores;
   public WinDealScore currentScore;
   public boolean currentScoreFirstPlay;
   /**
    * While unresDealChanged is true, reportWinner records the current score but leaves the
    * leaderboards untouched; only loadDealData resets it.
    */
   public boolean unresDeal;
   public boolean unresDealChanged;
   /**
    * winDeal is the pending regular deal polled by getAWinner; dailyDeal is the pending daily
    * challenge, set to null once consumed by getLoadedDailyChallenge.
    */
   private WinDeal winDeal;
   private WinDeal dailyDeal;
   private Spider activity;
   private String packageName;

   /**
    * Leaderboards for the current winner deal, best entry first: firstPlays and bestScores in
    * WinDealScore natural order, fewestMoves in moves-comparator order.
    */
   private ArrayList<WinDealScore> firstPlays = new ArrayList<WinDealScore>();
   private ArrayList<WinDealScore> bestScores = new ArrayList<WinDealScore>();
   private ArrayList<WinDealScore> fewestMoves = new ArrayList<WinDealScore>();
   
   /**
    * Builds every card for numSuits, then keeps winner mode only when gid, deck and solution were
    * all saved and the deck decodes; otherwise it shuffles. scores.dat is read only for a restored
    * winner.
    */
   public Deck(Context context, ImageManager im, int numSuits, Spider activity) {
      // Tell it what deck to make and create an array holding card objects
      super();
      this.unresDeal = MWView.unresDeal;  // initialize first time so that loading data does not wipe it out
      this.imageManager = im;
      this.activity = activity;

      // 104 cards make two 52-card decks; every loop and index formula in this class relies on
      // that fixed length.
      cards = new Card[104];
      try {
          packageName = activity.getPackageName();
      }
      catch (Throwable t) { }

      // For each card create a rank/suit/dupeNum and set up the image view
      for (int l = 0; l < 104; l++) {
         // Each block of 13 indices is one suit run, cycling through numSuits suits, and dupeNum
         // counts how often the whole suit set has repeated, so each rank/suit/dupeNum triple is
         // unique. For example, numSuits 2 and l 40 give suit (3 % 2) + 1 = 2, rank 40 % 13 + 1 =
         // 2, dupeNum 40 / 26 = 1.
         int suit    = (l / 13) % numSuits + 1;  // make numSuits into diamonds etc..
         int rank    = (l % 13) + 1;             // 1..13
         int dupeNum = l / (numSuits * 13);

         cards[l] = new Card(context, suit, rank, dupeNum, imageManager.getCardW(Spider.landscape), imageManager.getCardH(Spider.landscape));
         cards[l].setFront(imageManager.getCardFront(suit, rank));
         cards[l].setBack(imageManager.getCardBack(Spider.landscape));
      }

      changed = false;   // wait until after we load data from winner so we don't save defaults
      playingAWinner = Spider.settings.getBoolean(PLAYINGAWINNER, false);
      if (playingAWinner == true) {
         gid      = Spider.settings.getString(GID, null);
         date     = DailyChallengeArchive.DailyDate.parseFromString(Spider.settings.getString(DATE, null));
         deck     = Spider.settings.getString(DECK, null);
         solution = Spider.settings.getString(SOLUTION, null);
         // Without a stored value the limit is 25 for a daily challenge (date present) and 10
         // otherwise.
         maxNumScores = Spider.settings.getInt(MAX_NUM_SCORES, (date != null ? 25 : 10));

         // turn on winner only if we read good deck and solution
         if (gid == null || deck == null || solution == null) {
            // setPlayingAWinner(false) also sets changed and clears date, so the dropped winner
            // state is written on the next save even though changed was just cleared.
            setPlayingAWinner(false);
         }
         else {
            // A deck that fails to decode also drops winner mode; the cards may already be partly
            // rearranged, which the shuffle below then replaces.
            if (decodeDeck(deck) == false) {
               setPlayingAWinner(false);
            }
         }
         if (playingAWinner == true) {
            loadScores();
         }
      }
      if (playingAWinner == false) {
         // shuffle marks changed too, so the next save records PlayingAWinner as false.
         shuffle();
      }
      winDeal = new WinDeal(MWView.numSuits);  // init
   }

   /**
    * Re-labels the existing Card objects in place with the constructor's formula, so each index
    * gets the identity it would have in a fresh deck and any earlier shuffled or decoded order is
    * lost; images and sizes are refreshed to match.
    */
   public void remakeDeck(Context context, int newSuitNum) {
      for (int l = 0; l < 104; l++) {
         // to support multiple suit (special feature) we change the suit
         int suit    = (l / 13) % newSuitNum + 1;  // make numSuits into diamonds etc..
         int rank    = (l % 13) + 1;
         int dupeNum = l / (newSuitNum * 13);

         cards[l].setSuit(suit);
         cards[l].setRank(rank);
         cards[l].setDupeNum(dupeNum);
         cards[l].setFront(imageManager.getCardFront(suit, rank));
         cards[l].setBack(imageManager.getCardBack(Spider.landscape));
         cards[l].refreshCardSize(imageManager);
      }
   }

   public void resizeDeck() {
      for (int i=0; i<104; i++) {
         cards[i].refreshCardSize(imageManager);
      }
   }
   
   public void changeCardBack(ImageManager im) {
      // use the correct back size/color
      int l = 0;
      // The 8 by 13 nested loop visits all 104 cards in index order, taking the back image from
      // the imageManager field.
      for (int i=1; i<9; i++) {
         for (int k=1; k<14; k++) {
            cards[l++].setBack(imageManager.getCardBack(Spider.landscape));
         }
      }
   }

   public void save() {
      if (changed == true) {
         try {
            Spider.refreshSettings();

            SharedPreferences.Editor editor = Spider.settings.edit();
            editor.putBoolean(PLAYINGAWINNER, playingAWinner);
            if (playingAWinner == true) {
               editor.putString(GID, gid);
               editor.putString(DATE, (date != null ? date.toParsableString() : null));
               editor.putString(DECK, deck);
               editor.putString(SOLUTION, solution);
               editor.putInt(MAX_NUM_SCORES, maxNumScores);

               // saveScores wraps any failure in a RuntimeException; the catch below absorbs it
               // before commit, so no preference is written and changed stays true for the next
               // attempt.
               saveScores();
            }
            editor.commit();
            changed = false;   // save it
         }
         catch (Throwable t) { }
      }
   }

   public ArrayList<WinDealScore> getFirstPlays() {
      return firstPlays;
   }

   public ArrayList<WinDealScore> getBestScores() {
      return bestScores;
   }
   
   public ArrayList<WinDealScore> getFewestMoveScores() {
       return fewestMoves;
   }

   /**
    * Index 0 is the best entry because the list is kept sorted; an empty or null list gives 0.
    */
   public int getBestScore() {
      return (bestScores != null && bestScores.size() > 0) ? bestScores.get(0).score : 0;
   }

   /**
    * Scans every entry for the smallest playTime rather than taking index 0, since the list is
    * ordered by score; 99999 means there are no entries.
    */
   public int getBestTime() {
      int bestTime = 99999;

      if (bestScores != null) {
         for (WinDealScore wds : bestScores) {
            if (wds.playTime < bestTime) {
               bestTime = wds.playTime;
            }
         }
      }
      return bestTime;
   }
   
   /**
    * fewestMoves is sorted by moves, so index 0 holds the fewest; 9999 means there are no entries.
    */
   public int getBestMoves() {
       return (fewestMoves != null && fewestMoves.size() > 0) ? fewestMoves.get(0).moves : 9999;
   }

   public void stack(int x, int y) {
      for (Card c: cards) {
         c.setShowFront(false);
         c.setLocation(x, y);
         c.setVisibility(View.VISIBLE);
      }

      // Order them so the 1st card is on top
      for (int i = cards.length-1; i >= 0; i--) {
         // Raising cards from the last index down leaves cards[0], raised last, on top of the
         // pile.
         cards[i].bringToFront();
      }
   }

   public void hide() {
      for (int i = 0; i < cards.length; i++) {
         cards[i].setShowFront(false);
         cards[i].setVisibility(View.INVISIBLE);
         cards[i].invalidate();
      }
   }

   public void show() {
      for (int i = 0; i < cards.length; i++) {
         cards[i].setVisibility(View.VISIBLE);
         cards[i].invalidate();
      }
   }

   public void shuffle() {
      // Shuffle the deck by swapping positions in the card array.
      // This does not physically move the cards (they stay in their "stacked"
      // locations), only their order in the array changes.
      int last = cards.length-1;
      Random rand = new Random();

      // this will force the winner info to be dumped if there is one
      setPlayingAWinner(false);
      // Clearing currentScore keeps a result from the previous deal from being compared against
      // later results in reportWinner.
      currentScore = null;

      // nextInt(last+1) returns 0..last, so a card may stay where it is. The loop ends at
      // last == 0.
      while (last > 0) {
         int swap = rand.nextInt(last+1);
         
         // Save position
         Card tmp = cards[swap];
         cards[swap] = cards[last];
         cards[last] = tmp;
         last--;
      }
      changed = true;
   }

   public Card[] getCards() {
      return cards;
   }

   /**
    * Rebuilds a saved layout: each entry's card is found by rank, suit and dupeNum, swapped into
    * sgc.cardIndex and turned face up when showFront is 1. Each lookup searches the current array,
    * so cards displaced by earlier swaps are still found, and entries naming distinct cards and
    * indices leave placed cards undisturbed. Returns false at the first card it cannot find,
    * keeping the swaps already made.
    */
   public boolean orderCards(ArrayList<SaveGameCard> scards) {
      for (SaveGameCard sgc : scards) {
         int idx = findCardIndex(sgc.rank, sgc.suit, sgc.dupeNum);
         if (idx == -1) return false;
         if (idx != sgc.cardIndex) {
            Card tmp = cards[idx];

            if (sgc.showFront == 1) {
               tmp.setShowFront(true);
            }
            else {
               tmp.setShowFront(false);
            }
            cards[idx] = cards[sgc.cardIndex];
            cards[sgc.cardIndex] = tmp;
         }
         else {
            if (sgc.showFront == 1) {
               cards[idx].setShowFront(true);
            }
            else {
               cards[idx].setShowFront(false);
            }
         }
      }
      return true;
   }

   /**
    * Linear search returning the first index holding that identity, or -1.
    */
   private int findCardIndex(int rank, int suit, int dupeNum) {
      for (int i = 0; i < 104; i++) {
         if (cards[i].getRank() == rank && cards[i].getSuit() == suit && cards[i].getDupeNum() == dupeNum) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Same search returning the Card itself, or null when none matches.
    */
   private Card findCard(int rank, int suit, int dupeNum) {
      for (int i = 0; i < 104; i++) {
         if (cards[i].getRank() == rank && cards[i].getSuit() == suit && cards[i].getDupeNum() == dupeNum) {
            return cards[i];
         }
      }
      return null;
   }

   /**
    * Compares references, so it finds the slot of that exact Card object; -1 if it is not in the
    * array.
    */
   private int findIndexFromCard(Card card) {
      for (int i = 0; i < 104; i++) {
         if (cards[i] == card) return i;
      }
      return -1;
   }

   /**
    * Produces 104 characters, one per card in array order, carrying only the rank: digits 1 to 9
    * (ace is "1") and T, J, Q, K for 10 to 13; suit and dupeNum are not written.
    */
   public String encodeDeck() {
      StringBuilder sb = new StringBuilder(104);

      for (int i = 0; i < 104; i++) {
         // one rank character per card
         Card c = cards[i];
         
         switch (c.getRank()) {
            case 10 : sb.append("T"); break;
            case 11 : sb.append("J"); break;
            case 12 : sb.append("Q"); break;
            case 13 : sb.append("K"); break;
            default : sb.append(String.format("%d", c.getRank())); break;
         }
      }
      return sb.toString();
   }

   /**
    * Reads three characters per card, rank, suit and dupeNum, so edeck must hold at least 312
    * characters; a shorter string makes charAt throw. For each position j the matching card is
    * found and swapped into j. An unknown character or missing card returns false, possibly with
    * the array partly rearranged.
    */
   public boolean decodeDeck(String edeck) {
      int ei = 0;  // encoded deck String index (3 chars at a time)
      
      for (int j = 0; j < 104; j++) {
         int rank = 0;
         switch (edeck.charAt(ei)) {
            case 'T' : rank = 10; break;
            case 'J' : rank = 11; break;
            case 'Q' : rank = 12; break;
            case 'K' : rank = 13; break;
            case '1' : rank = 1; break;
            case '2' : rank = 2; break;
            case '3' : rank = 3; break;
            case '4' : rank = 4; break;
            case '5' : rank = 5; break;
            case '6' : rank = 6; break;
            case '7' : rank = 7; break;
            case '8' : rank = 8; break;
            case '9' : rank = 9; break;
            default  : Log.d("Deck", "corrupted rank"); return false;
         }
         ei++;
         int suit = 0;
         // getSuitNum reads the current cards, whose suits swapping never changes, so it gives the
         // same answer throughout the loop; in a 3-suit deck "K10" yields rank 13, suit 3, dupeNum
         // 0.
         switch (edeck.charAt(ei)) {
            case '1' : suit = (getSuitNum() == 3 ? 3 : 1); break;  // with 3 suits, suits 1 and 3 are swapped
            case '2' : suit = 2; break;
            case '3' : suit = (getSuitNum() == 3 ? 1 : 3); break;
            case '4' : suit = 4; break;
            default  : Log.d("Deck", "corrupted suit"); return false;
         }
         ei++;
         int dupeNum = 0;
         // Accepts 0 to 7, the range a one-suit deck produces (104 / 13 = 8 copies).
         switch (edeck.charAt(ei)) {
            case '0' : dupeNum = 0; break;
            case '1' : dupeNum = 1; break;
            case '2' : dupeNum = 2; break;
            case '3' : dupeNum = 3; break;
            case '4' : dupeNum = 4; break;
            case '5' : dupeNum = 5; break;
            case '6' : dupeNum = 6; break;
            case '7' : dupeNum = 7; break;
            default  : Log.d("Deck", "corrupted dupeNum"); return false;
         }
         ei++;
         Card c = findCard(rank, suit, dupeNum);
         if (c == null) { 
            Log.d("Deck", "cannot find rank="+rank+" suit="+suit+" dupeNum= "+dupeNum);
            return false;
         }
         
         int ci = findIndexFromCard(c);
         if (ci < 0) { 
            Log.d("Deck", "cannot find index from card");
            return false;
         }
         // The card that was at j moves into c's old slot; when earlier triples were distinct that
         // slot is at or after j, so positions already filled stay put.
         cards[ci]  = cards[j];
         cards[j] = c;
      }

      // Mirror the last 50 cards (rows 0-2 against rows 4-2, columns 0-9 against 9-0),
      // which reverses their order
      for (int stock = 0; stock < 3; stock++) {
         for (int ci = 0; ci < 10; ci++) {
            if (stock > 1 && ci > 4) continue;     // middle row: only swap half of it
            // Each pair of indices sums to 157, which reverses indices 54 to 103; stock 0, ci 0
            // swaps 103 with 54, and stock 2 stops after ci 4, whose pair is 79 and 78, so the
            // middle row is not swapped back.
            int index1 = 103-stock*10-ci;          // original destination
            int index2 = 103-(4-stock)*10-(9-ci);  // swapped destination
            Card tempCard = cards[index1];         // save destination1 card
            cards[index1] = cards[index2];
            cards[index2] = tempCard;
         }
      }
      return true;
   }

   /**
    * Returns the highest suit number on any card, at least 1, stopping early at 4; with the
    * constructor's layout this equals numSuits, e.g. 3 for a 3-suit deck.
    */
   public int getSuitNum() {
      int max = 1;

      for (int i = 0; i < 104; i++) {
         if (max < cards[i].getSuit()) {
            max = cards[i].getSuit();
         }
         if (max == 4) break;
      }
      return max;
   }

   private void saveScores() {
      // store the score lists and the current score
      // we know it's a winner so we have valid scores
      FileOutputStream fos = null;
      try {
         // The write order must match loadScores: bestScores, firstPlays, fewestMoves,
         // currentScore, then the first-play flag. Mode 0 (private) replaces any existing file,
         // and failures are logged and rethrown.
         fos = activity.openFileOutput("scores.dat", 0);
         ObjectOutputStream out = new ObjectOutputStream(fos);
         out.writeObject(bestScores);
         out.writeObject(firstPlays);
         out.writeObject(fewestMoves);
         out.writeObject(currentScore);
         out.writeBoolean(currentScoreFirstPlay);
         out.close();
      } 
      catch (Throwable t) {
         Log.d("Deck", "Exception:", t);
         throw new RuntimeException(t);
      }
      finally {
         if (fos != null) {
            try { fos.close(); } catch (Throwable t) { }
         }
      }
   }
   
   private void loadScores() {
      // read the score lists and the current score
      // this is after we load a stored deck so we have them handy
      FileInputStream fis = null;
      try {
         fis = activity.openFileInput("scores.dat");
         ObjectInputStream in = new ObjectInputStream(fis);
         
         // The fields are nulled first so the catch blocks can tell which lists were actually read
         // and recreate only the missing ones; bestScores keeps its previous list when its own
         // read fails.
         firstPlays = null;
         fewestMoves = null;
         currentScore = null;
         currentScoreFirstPlay = false;
         
         bestScores = (ArrayList<WinDealScore>)in.readObject();
         try {
             firstPlays = (ArrayList<WinDealScore>)in.readObject();
             fewestMoves = (ArrayList<WinDealScore>)in.readObject();
             currentScore = (WinDealScore)in.readObject();
             currentScoreFirstPlay = in.readBoolean();
         }
         catch (Throwable t) {   // old version of scores file - create the missing lists
             if (firstPlays == null) {
                firstPlays = new ArrayList<WinDealScore>();
             }
             if (fewestMoves == null) {
                 // A file holding only bestScores gets a fewestMoves board rebuilt from those
                 // entries and re-sorted by moves.
                 fewestMoves = new ArrayList<WinDealScore>();
                 fewestMoves.addAll(bestScores);
                 Collections.sort(fewestMoves, WinDealScore.getMovesComparator());
             }
         }
         in.close();
      } 
      catch (Throwable t) {
         Log.d("Deck", "Exception:", t);
         // Covers a missing or unreadable file: lists still null become empty and currentScore
         // stays null; if opening failed before the fields were nulled, they keep their previous
         // lists.
         if (firstPlays == null) {
            firstPlays = new ArrayList<WinDealScore>();
         }
         if (fewestMoves == null) {
            fewestMoves = new ArrayList<WinDealScore>();
         }
      }
      finally {
         if (fis != null) {
            try { fis.close(); } catch (Throwable t) { }
         }
      }
   }

   public void setPlayingAWinner(boolean b) {
      // Every call marks changed so the new flag is saved.
      playingAWinner = b;
      changed = true;
      if (playingAWinner == false) {
          date = null;  // stop playing a daily challenge if playingAWinner is turned off
      }
   }

   public boolean solutionReady() {
      // Restarts playback at the first move; true when a solution exists.
      solIdx = 0;
      return (solution != null);
   }

   public boolean noMoreMoves() {
      // True when fewer than three characters remain, e.g. a 9-character solution with solIdx 7,
      // since 7 > 6.
      return (solution == null || solIdx > solution.length()-3);
   }

   /**
    * Each move is three characters, from, to and count, decoded by decodeInt; null is returned
    * when there is no solution or fewer than three characters remain.
    */
   public Move getNextMove() {
      Move m = null;

      if (solution == null) {    // return when we have no solution - this keeps
         solIdx = 0;          // us from going  x.charAt(-1) ...
         return m;
      }
      // This member function returns each move one a time for as long
      // as there a valid moves.  
      if (solIdx <= solution.length()-3) {
         int from = decodeInt(solution.charAt(solIdx++));
         int to   = decodeInt(solution.charAt(solIdx++));
         int cnt  = decodeInt(solution.charAt(solIdx++));
         m = new Move(from, to, cnt);
         // Find the type of move
         if (from >= 0 && from < 10) {
            if (to == from) {
               m.type = 0;
            }
            else {
               if (to >= 0 && to < 10) {
                  m.type = 1;
               }
               else {
                  if (to >= 10 && to < 18) {
                     m.type = 2;
                  }
                  else {
                     Log.d("Solution", "Corrupt Tableau Move");
                  }
               }
            }
         }
         else {
            if (from >= 10 && from < 18) {
               Log.d("Solution", "Corrupt Foundation Move");
            }
            else {
               if (from == 18) {
                  if (to < 10) {
                     m.type = 3;
                  }
                  else {
                     Log.d("Solution", "Corrupt Stock Move");
                  }
               }
               else {
                  Log.d("Solution", "Corrupt Deck - From Stack");
               }
            }
         }
      }
      return m;
   }

   // adds the score to the list; returns true if it is still in the list afterwards
   private boolean addToScores(ArrayList<WinDealScore> scores, WinDealScore playerScore, boolean sortByScores) {
       // Inserts playerScore at the front and then sorts; Collections.sort is stable, so the new
       // score lands ahead of equal older ones. An empty list just takes the score and returns
       // true; a null list or score returns false.
       boolean result = false;
       if ((scores != null) && (playerScore != null)) {
           if (scores.size() == 0) {
               scores.add(playerScore);
               result = true;
           }
           else {
               scores.add(0, playerScore);
               if (sortByScores) {
                   Collections.sort(scores);
               }
               else {
                   Collections.sort(scores, WinDealScore.getMovesComparator());
               }
               // keep only the first entry for this alias (or ".")
               boolean firstFlag = false;
               int i;
               // Among entries with the player's alias or ".", the second one in ranked order is
               // removed, which may be the new score itself; at most one is removed.
               for (i = 0; i < scores.size(); i++) {
                   if (scores.get(i).alias.equals(playerScore.alias) || scores.get(i).alias.equals(".")) {
                       if (firstFlag) {
                           scores.remove(i);
                           break;
                       }
                       firstFlag = true;
                   }
               }

               // remove excess scores
               if (scores.size() > maxNumScores) {
                   scores.remove(scores.size()-1);
               }
               // is this playerScore still in the list after clipping?
               result = scores.contains(playerScore);
           }
       }
       return result;
   }
   
   // returns true if submitted the best score
   public boolean reportWinner(int undos, int hints, String serial, WinDealScore playerScore, boolean restrictDeal, boolean restrictUndo, boolean firstPlay) {
      // This code stores the alias of the winner along with the GID
      // of the winning deck (if it ranks among the scores already stored
      // for this GID)
      if (playingAWinner == true) {
         // After the deal mode changed in this session the boards are left alone: only the latest
         // score is kept, and the return tells whether it would have ranked.
         if (unresDealChanged) {
             currentScore = playerScore;     // keep most recent
             currentScoreFirstPlay = firstPlay;
             changed = true;
             return doesScoreRankAnyLeaderboard(playerScore, firstPlay);   // not added but "would be"
         }
         
         boolean ret = false;
         boolean fp = false;
         if (firstPlay == true) {
             fp = addToScores(firstPlays, playerScore, true);
         }
         // addToScores comes first in the expression so bestScores is updated even when fp is
         // already true. A ranking counts only if it also beats the previous result's score on
         // this deal.
         ret = addToScores(bestScores, playerScore, true) || fp;
         ret = ret && (currentScore == null || currentScore.score < playerScore.score);
         
         // fewestMoves is offered every result; it counts when it ranks there and uses fewer moves
         // than the previous result.
         boolean moves = addToScores(this.fewestMoves, playerScore, false);
         moves = moves && (currentScore == null || currentScore.moves > playerScore.moves);
         
         // currentScore is replaced only after both comparisons above, which need the previous
         // value.
         currentScore = playerScore;     // keep most recent
         currentScoreFirstPlay = firstPlay;
         changed = true;	
         if (ret || moves) {     // if this player's score "ranks" 
             try {
                 // WinStats is created only with a serial and a package name containing "mobility"
                 // past its first character; any failure there is ignored and true is still
                 // returned.
                 if (serial!= null && packageName != null && packageName.indexOf("mobility") > 0) {
                     new WinStats(MWView.currentSuits, Integer.parseInt(gid), undos, hints, serial, playerScore, 
                                  MWView.unresDeal, firstPlay, isPlayingDailyChallenge());
                 }
             }
             catch (Throwable t) {
             }
             return true;    // display "would be"
         }
      }
      return false;
   }

    private boolean doesScoreRankOnLeaderboard(ArrayList<WinDealScore> scores, WinDealScore wds, boolean byScore) {
        // A list below maxNumScores always has room; otherwise wds must order at or before the
        // current last entry under the list's own ordering, so a tie with the last entry counts as
        // ranking.
        if (scores.size() < maxNumScores) {
            return true;
        }
        WinDealScore last = scores.get(scores.size()-1);
        boolean compare = byScore ? (wds.compareTo(last) <= 0) : (WinDealScore.getMovesComparator().compare(wds, last) <= 0);
        return compare;
    }
    
    private boolean doesScoreRankAnyLeaderboard(WinDealScore wds, boolean firstPlay) {
        // The firstPlays board is only checked for a first play.
        if (firstPlay && doesScoreRankOnLeaderboard(firstPlays, wds, true)) {
            return true;    // firstPlays board is separate for first time plays
        }
        return (doesScoreRankOnLeaderboard(bestScores, wds, true)) || 
               (doesScoreRankOnLeaderboard(fewestMoves, wds, false));
    }

	public String getGid() { return gid; }
    /**
     * Daily challenges show their date; other deals show suit count, gid and deal mode, e.g.
     * "2-1234-U" for 2 suits, gid "1234" and unresDeal set.
     */
    public String getDisplayGid() { return isPlayingDailyChallenge() ? date.toUserFriendlyString() :
                                                                       unresDeal ? getSuitNum()+"-"+gid+"-U" : getSuitNum()+"-"+gid+"-R"; }
	
	// return true if we are finished with current deck and ready for a new one
	public boolean getAWinner(boolean loadDealData) {
	   // A deal with deck and gid, built for the current suit count and deal mode, is used once it
	   // stops fetching: with loadDealData true the result is whether it loaded and winDeal is
	   // replaced; with false, true is returned and nothing changes. A matching deal still
	   // fetching returns false and is kept; any other deal is discarded for a fresh WinDeal.
	   if (winDeal != null && winDeal.getDeck() != null && winDeal.getGid() != null) {  // returning server data may be corrupt
	      if (winDeal.numOfSuits == MWView.numSuits && winDeal.getUnresDeal() == MWView.unresDeal) {
	         if (winDeal.fetching == false) {
	            if (loadDealData==true) {
	               boolean ret = loadDealData(winDeal);
	               winDeal = new WinDeal(MWView.numSuits);  // clear us for a new deck
	               return ret;
	            }
	            return true;
	         }
	         return false;
	      }
	   }
	   winDeal = new WinDeal(MWView.numSuits);  // setup for a new deal
	   return false;
	}

	private boolean isDealLoaded(WinDeal deal) {
	   // only checks that a deck is present and the request was not cancelled
	   return (deal != null && !deal.cancelRequest && deal.getDeck() != null);
	}

	private boolean loadDealData(WinDeal deal) {
	   if (isDealLoaded(deal) == true) {
	      // Decoding comes first, so a deck that fails leaves the previous gid, solution and
	      // scores in place; setPlayingAWinner(true) marks changed so save() persists the new
	      // deal, and solIdx, currentScore and unresDealChanged are reset so playback and scoring
	      // start fresh.
	      if (decodeDeck(deal.getDeck()) == true) {
	         setPlayingAWinner(true); // mark it
	         gid             = deal.getGid();
	         date            = deal.getDate();
	         deck            = deal.getDeck();
	         solution        = deal.getSolution();
	         firstPlays      = deal.getFirstPlays();
	         bestScores      = deal.getBestScores();
	         fewestMoves     = deal.getFewestMoves();
	         maxNumScores    = deal.maxNumOfScores;
	         solIdx          = 0;
	         currentScore    = null;
	         unresDealChanged= false;
	         return true;
	      }
	   }
	   return false;
	}

	public void clear() {
		// After clear the cards array is null, so any later method that touches cards throws
		// NullPointerException.
		for (int i = 0; i < cards.length; i++) {
			cards[i] = null;
		}
		cards = null;
		imageManager = null;
	}

	private int decodeInt(char c) {
	   // '0' to '9' map to 0 to 9, 'A' to 'H' to 10 to 17 and 'M' to 18; any other character is
	   // logged and returns its code minus '0', e.g. 'Z' gives 42, which getNextMove then logs as
	   // corrupt.
	   switch (c) {
	      case '0' : return 0;
	      case '1' : return 1;
	      case '2' : return 2;
	      case '3' : return 3;
	      case '4' : return 4;
	      case '5' : return 5;
	      case '6' : return 6;
	      case '7' : return 7;
	      case '8' : return 8;
	      case '9' : return 9;
	      case 'A' : return 10;
	      case 'B' : return 11;
	      case 'C' : return 12;
	      case 'D' : return 13;
	      case 'E' : return 14;
	      case 'F' : return 15;
	      case 'G' : return 16;
	      case 'H' : return 17;
	      case 'M' : return 18;	    	  
	      default  : Log.d("Deck", "invalid int decode c="+c);return c-'0';
	   }
	}

	// unresDeal can change during a session; remember that it did
	public void updateUnresDeal(boolean newUnresDeal) {
	   // Only a real change counts. A daily challenge keeps its deal and reportWinner then stops
	   // updating leaderboards; otherwise winner mode is turned off and the toolbar's winning
	   // button removed.
	   if (unresDeal != newUnresDeal) {
	      unresDealChanged = true;
	      unresDeal = newUnresDeal;
	         if (isPlayingDailyChallenge() == false) {
	             setPlayingAWinner(false);
	             MWView.toolbar.removeWinningButton();  // stop trying to use winning data
	         }
	      }
	}
	
	public void getNewWinDeal() {
	   // Discards any pending regular deal in favour of a new one for the current suit count.
	   winDeal = new WinDeal(MWView.numSuits); // setup for a new deal
	}

	public void requestDailyChallenge(DailyChallengeArchive.DailyDate dateRequested, boolean forDisplayOnly) {
	    try {
	        // A request still fetching is cancelled first so its result is never loaded; if the
	        // new WinDeal cannot be built, the failure is logged and dailyDeal keeps its old
	        // value.
	        if (isLoadingDailyChallenge()) dailyDeal.cancelRequest = true;

	        dailyDeal = new WinDeal(MWView.numSuits, 0, unresDeal, dateRequested, true, forDisplayOnly);
	    }
	    catch (Throwable  t) { 
	        Log.i("Deck", "Exception in requestDailyChallenge()\n", t);
	    }
	}
	
	public boolean isLoadingDailyChallenge() { return dailyDeal != null && dailyDeal.fetching; }

	public void stopLoadingDailyChallenge() {
	   // Also marks an already fetched deal as cancelled, so isDailyChallengeLoaded then reports
	   // false.
	   if (dailyDeal != null) dailyDeal.cancelRequest = true;
	}
	
	public boolean isDailyChallengeLoaded() { return isDealLoaded(dailyDeal); }

    public boolean getLoadedDailyChallenge() {
        // dailyDeal is dropped whether or not it loaded, so each fetched challenge is applied at
        // most once.
        boolean loadedChallenge = loadDealData(dailyDeal);
        dailyDeal=null;
        return loadedChallenge;
    }

    public boolean isPlayingDailyChallenge() {
        // date is set only from a loaded deal and cleared by setPlayingAWinner(false), so both
        // must hold.
        return playingAWinner && date != null;
    }

    public DailyChallengeArchive.DailyDate getDailyChallengeDate() { return date; }
}
