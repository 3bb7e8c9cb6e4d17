package com.cyreno.spider;

import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Board view for ten tableaus and eight foundations. It picks automatic moves, builds hints and
 * sends finished suit runs to the foundations, and it registers itself as the listener for card
 * animations.
 */
public class MWView extends View implements AnimationListener {
    private Tableau ts = null;

    private Stack<Move> undos;
    public boolean useNewAnimationsAndSounds;

    private Tableau[] tableaus;
    private Foundation[] foundations;

    private Handler handler;

    /**
     * One entry per tableau, indexed like tableaus.
     */
    private int[] topCard = new int[10];

    /**
     * Moves cg out of tableau source to the best place and returns true on success. Targets are
     * tried in three rounds: a tableau ending one rank higher in the same suit, then one rank
     * higher in another suit, then the first empty tableau. Every scan starts at source + 1 and
     * wraps modulo 10, so source is never a target and ties go to the tableau nearest after it.
     * Returns false for a null or empty group, or for a group that is not a single-suit descending
     * run.
     */
    private boolean findBestMove(CardGroup cg, int source) {
        if (cg == null || cg.size() == 0) {
            return false;
        }

        // the group can only be moved if its cards form one descending run of
        // one suit
        int prevSuit = cg.getFirst().getSuit();
        int prevRank = cg.getFirst().getRank();

        int tsIndex;
        int groupSize = 0;
        int emptyCards = 0;
        int numOfGroups = 0;

        // Try To Find, in this order:
        // 1- a tableau ending in the same suit, one rank higher
        // 2- a tableau ending in another suit, one rank higher
        // 3- an empty tableau

        // check to see where we can place this cardgroup
        int bestConstructingRunIndex = source;
        // Sentinels: every candidate has a run of at least 1, so the first match always replaces
        // them.
        int bestConstructingRunSize = 0;
        int bestConstructingRunEmptyCards = 6;
        int bestConstructingRunGroups = 105;

        int bestNonDescendingIndex = source;
        // 14 is above any run length, so the first other-suit match always replaces these values.
        int bestNonDescendingSize = 14;
        int bestNonDescendingEmptyCards = 0;
        int bestNonDescendingGroups = 0;

        boolean stackRunOnly = false;

        ArrayList<int[]> podiumPlaces = new ArrayList<int[]>();

        // check to see if all of the cardgroup objects fit together correctly
        for (int i = 1; i < cg.size(); i++) {
            int s;
            int r;
            s = ((Card) cg.getCards().get(i)).getSuit();
            r = ((Card) cg.getCards().get(i)).getRank();
            if (s == prevSuit) {
                if (r != prevRank - 1) {
                    // it's not a valid stack!
                    return false;
                }
            } else {
                return false;
            }
            prevSuit = s;
            prevRank = r;
        }

        // find the best match for running
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {
            if (tableaus[tsIndex].size() != 0) {
                // same suit, one rank higher
                if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1
                        && tableaus[tsIndex].getLastCard().getSuit() == cg.getFirst().getSuit()) {
                    // at least one card fits onto this stack. try adding 'em!
                    groupSize = 1;
                    emptyCards = 0;
                    numOfGroups = 1;

                    // buildup the cardgroups
                    prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                    prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                    stackRunOnly = false;

                    // Scores a target by walking up from its last card. groupSize counts the
                    // unbroken face-up same-suit run ending at the last card. numOfGroups is 1
                    // plus each break among the face-up cards above that run, and emptyCards
                    // counts the face-down cards. Example, from top to bottom: two face-down
                    // cards, 9 of spades, 8 of hearts, 7 of hearts gives groupSize 2, numOfGroups
                    // 2 and emptyCards 2.
                    for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                        int s;
                        int r;
                        s = tableaus[tsIndex].get(t).getSuit();
                        r = tableaus[tsIndex].get(t).getRank();
                        // Once stackRunOnly is set, the run is closed and later cards only feed
                        // numOfGroups and emptyCards.
                        if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                            groupSize++;
                            prevSuit = s;
                            prevRank = r;
                        } else {
                            stackRunOnly = true;
                            // past the top run: count further groups among the
                            // face-up cards and the face-down cards
                            if (tableaus[tsIndex].get(t).getShowFront()) {
                                if (s != prevSuit || r != prevRank + 1) {
                                    numOfGroups++;
                                }
                                prevSuit = s;
                                prevRank = r;
                            } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                emptyCards++;
                            }
                        }
                    }
                    // just pick the tableaus[tsIndex] with the longest
                    // ordered index!
                    int[] entry = new int[4];
                    entry[0] = tsIndex;
                    entry[1] = groupSize;
                    entry[2] = emptyCards;
                    entry[3] = numOfGroups;
                    podiumPlaces.add(entry);

                    // Same suit: prefer the longest run, then fewer groups, then fewer face-down
                    // cards.
                    if (groupSize > bestConstructingRunSize) {
                        bestConstructingRunSize = groupSize;
                        bestConstructingRunIndex = tsIndex;
                        bestConstructingRunEmptyCards = emptyCards;
                        bestConstructingRunGroups = numOfGroups;
                    } else if (groupSize == bestConstructingRunSize && numOfGroups < bestConstructingRunGroups) {
                        bestConstructingRunSize = groupSize;
                        bestConstructingRunIndex = tsIndex;
                        bestConstructingRunEmptyCards = emptyCards;
                        bestConstructingRunGroups = numOfGroups;
                    } else if (groupSize == bestConstructingRunSize && numOfGroups == bestConstructingRunGroups
                            && emptyCards < bestConstructingRunEmptyCards) {
                        bestConstructingRunSize = groupSize;
                        bestConstructingRunIndex = tsIndex;
                        bestConstructingRunEmptyCards = emptyCards;
                        bestConstructingRunGroups = numOfGroups;
                    }
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }

        podiumPlaces.remove(new int[] { bestConstructingRunIndex, bestConstructingRunSize, bestConstructingRunEmptyCards, bestConstructingRunGroups });

        // If the chosen target refuses the group, the other recorded targets are tried below.
        if (bestConstructingRunIndex != source) {
            // movetocardgroup
            if (tableaus[bestConstructingRunIndex].add(cg, true)) {
                // A move is counted only when add accepts the group.
                incMoves();
                return true;
            }
        }
        // check the podium
        if (podiumPlaces.size() > 0) {
            // Each round picks the best remaining entry by the same order and tries to add the
            // group there.
            while (podiumPlaces.size() > 0) {

                bestConstructingRunIndex = podiumPlaces.get(0)[0];
                bestConstructingRunSize = podiumPlaces.get(0)[1];
                bestConstructingRunEmptyCards = podiumPlaces.get(0)[2];
                bestConstructingRunGroups = podiumPlaces.get(0)[3];

                for (int i = 1; i < podiumPlaces.size(); i++) {
                    if (podiumPlaces.get(i)[1] > bestConstructingRunSize) {
                        bestConstructingRunIndex = podiumPlaces.get(i)[0];
                        bestConstructingRunSize = podiumPlaces.get(i)[1];
                        bestConstructingRunEmptyCards = podiumPlaces.get(i)[2];
                        bestConstructingRunGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestConstructingRunSize && podiumPlaces.get(i)[3] < bestConstructingRunGroups) {
                        bestConstructingRunIndex = podiumPlaces.get(i)[0];
                        bestConstructingRunSize = podiumPlaces.get(i)[1];
                        bestConstructingRunEmptyCards = podiumPlaces.get(i)[2];
                        bestConstructingRunGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestConstructingRunSize && podiumPlaces.get(i)[3] == bestConstructingRunGroups
                            && podiumPlaces.get(i)[2] < bestConstructingRunEmptyCards) {
                        bestConstructingRunIndex = podiumPlaces.get(i)[0];
                        bestConstructingRunSize = podiumPlaces.get(i)[1];
                        bestConstructingRunEmptyCards = podiumPlaces.get(i)[2];
                        bestConstructingRunGroups = podiumPlaces.get(i)[3];
                    }

                }
                podiumPlaces.remove(new int[] { bestConstructingRunIndex, bestConstructingRunSize, bestConstructingRunEmptyCards,
                        bestConstructingRunGroups });
                if (tableaus[bestConstructingRunIndex].add(cg, true)) {
                    incMoves();
                    return true;
                }
            }
        }
        podiumPlaces.clear();

        // now check for best place ending in another suit
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {

            if (tableaus[tsIndex].size() != 0) {
                // another suit, one rank higher
                if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1
                        && tableaus[tsIndex].getLastCard().getSuit() != cg.getFirst().getSuit()) {
                    // at least one card fits onto this stack. try adding 'em!
                    groupSize = 1;
                    emptyCards = 0;
                    numOfGroups = 1;
                    // buildup the cardgroups
                    prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                    prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                    stackRunOnly = false;

                    for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                        int s;
                        int r;
                        s = tableaus[tsIndex].get(t).getSuit();
                        r = tableaus[tsIndex].get(t).getRank();
                        if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                            groupSize++;
                            prevSuit = s;
                            prevRank = r;
                        } else {
                            stackRunOnly = true;
                            // past the top run: count further groups among the
                            // face-up cards and the face-down cards
                            if (tableaus[tsIndex].get(t).getShowFront()) {
                                if (s != prevSuit || r != prevRank + 1) {
                                    numOfGroups++;
                                }
                                prevSuit = s;
                                prevRank = r;
                            } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                emptyCards++;
                            }
                        }
                    }
                    // pick the tableaus[tsIndex] with the shortest
                    // ordered index
                    int[] entry = new int[4];
                    entry[0] = tsIndex;
                    entry[1] = groupSize;
                    entry[2] = emptyCards;
                    entry[3] = numOfGroups;
                    podiumPlaces.add(entry);

                    // Another suit reverses the order: prefer the shortest run, then more groups,
                    // then more face-down cards.
                    if (groupSize < bestNonDescendingSize) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups > bestNonDescendingGroups) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups == bestNonDescendingGroups
                            && emptyCards > bestNonDescendingEmptyCards) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                    }
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }

        podiumPlaces.remove(new int[] { bestNonDescendingIndex, bestNonDescendingSize, bestNonDescendingEmptyCards, bestNonDescendingGroups });

        if (bestNonDescendingIndex != source) {
            // movetocardgroup
            if (tableaus[bestNonDescendingIndex].add(cg, true)) {
                incMoves();
                return true;
            }
        }
        // check the podium
        if (podiumPlaces.size() > 0) {
            while (podiumPlaces.size() > 0) {

                bestNonDescendingIndex = podiumPlaces.get(0)[0];
                bestNonDescendingSize = podiumPlaces.get(0)[1];
                bestNonDescendingEmptyCards = podiumPlaces.get(0)[2];
                bestNonDescendingGroups = podiumPlaces.get(0)[3];

                for (int i = 1; i < podiumPlaces.size(); i++) {

                    if (podiumPlaces.get(i)[1] < bestNonDescendingSize) {
                        bestNonDescendingIndex = podiumPlaces.get(i)[0];
                        bestNonDescendingSize = podiumPlaces.get(i)[1];
                        bestNonDescendingEmptyCards = podiumPlaces.get(i)[2];
                        bestNonDescendingGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestNonDescendingSize && podiumPlaces.get(i)[3] < bestNonDescendingGroups) {
                        bestNonDescendingIndex = podiumPlaces.get(i)[0];
                        bestNonDescendingSize = podiumPlaces.get(i)[1];
                        bestNonDescendingEmptyCards = podiumPlaces.get(i)[2];
                        bestNonDescendingGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestNonDescendingSize && podiumPlaces.get(i)[3] == bestNonDescendingGroups
                            && podiumPlaces.get(i)[2] > bestNonDescendingEmptyCards) {
                        bestNonDescendingIndex = podiumPlaces.get(i)[0];
                        bestNonDescendingSize = podiumPlaces.get(i)[1];
                        bestNonDescendingEmptyCards = podiumPlaces.get(i)[2];
                        bestNonDescendingGroups = podiumPlaces.get(i)[3];
                    }
                }
                podiumPlaces.remove(new int[] { bestNonDescendingIndex, bestNonDescendingSize, bestNonDescendingEmptyCards });

                if (tableaus[bestNonDescendingIndex].add(cg, true)) {
                    incMoves();
                    return true;
                }
            }
        }
        podiumPlaces.clear();

        // Last resort: the first empty tableau after source, in wrap order.
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {
            // Find Any Empty Stack, Just Add Movable Group to it
            if (tableaus[tsIndex].size() == 0) {
                if (tableaus[tsIndex].add(cg, true)) {
                    incMoves();
                    return true;
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }

        // failed.
        return false;
    }

    /**
     * Adds hints for moving cg out of tableau source and moves nothing. Same-suit targets come
     * first, with the best one flagged and the rest unflagged, then other-suit targets are handled
     * the same way. c may be null.
     */
    private void findBestHintMoves(CardGroup cg, Card c, int source) {
        if (cg == null || cg.size() == 0) {
            return;
        }

        ArrayList<int[]> podiumPlaces = new ArrayList<int[]>();
        int[] hintIndex = null;

        // the group can only be hinted if its cards form one descending run of
        // one suit
        int prevSuit = cg.getFirst().getSuit();
        int prevRank = cg.getFirst().getRank();

        int tsIndex;
        int groupSize = 0;
        int emptyCards = 0;
        int numOfGroups = 0;

        // check to see where we can place this cardgroup
        int bestConstructingRunIndex = source;
        int bestConstructingRunSize = 0;
        int bestConstructingRunEmptyCards = 6;
        int bestConstructingRunGroups = 105;

        boolean stackRunOnly = false;

        // check to see if all of the cardgroup objects fit together correctly
        for (int i = 1; i < cg.size(); i++) {
            int s;
            int r;
            s = ((Card) cg.getCards().get(i)).getSuit();
            r = ((Card) cg.getCards().get(i)).getRank();
            if (s == prevSuit && r == prevRank - 1) {
                prevSuit = s;
                prevRank = r;
            } else {
                return;
            }
        }

        // find the best match for running
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {
            if (tableaus[tsIndex].size() != 0) {
                if (tableaus[tsIndex].getLastCard().getSuit() == cg.getFirst().getSuit()) {

                    // Check for Move To King Of Tableau
                    if (topCard[tsIndex] == 13 && cg.getLast().getRank() == 1) {
                        // Check to make sure the group won't overflow the size
                        // of the stack
                        // If not, just add a hint move from the current
                        // tableau to the king
                        if (cg.getFirst().getRank() >= tableaus[tsIndex].getLastCard().getRank() - 1) {
                            CardGroup newCg = new CardGroup();
                            // track the new cards that are getting moved to the
                            // other stack separately
                            for (int i = cg.size() - (tableaus[tsIndex].getLastCard().getRank() - 1); i < cg.size(); i++) {
                                newCg.add((Card) cg.getCards().get(i));
                            }
                            addHintMove(newCg, tableaus[source], tableaus[tsIndex], true, true);
                        }
                    } else if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1) {
                        // check to move normally
                        // at least one card fits onto this stack. try adding
                        // 'em!
                        groupSize = 1;
                        emptyCards = 0;
                        numOfGroups = 1;

                        // buildup the cardgroups
                        prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                        prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                        stackRunOnly = false;

                        // check to determine if the cards on that stack are in
                        // order. gives us a quality score
                        for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                            int s;
                            int r;
                            s = tableaus[tsIndex].get(t).getSuit();
                            r = tableaus[tsIndex].get(t).getRank();
                            if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                                groupSize++;
                                prevSuit = s;
                                prevRank = r;
                            } else {
                                stackRunOnly = true;
                                // past the top run: count further groups among
                                // the face-up cards and the face-down cards
                                if (tableaus[tsIndex].get(t).getShowFront()) {
                                    if (s != prevSuit || r != prevRank + 1) {
                                        numOfGroups++;
                                    }
                                    prevSuit = s;
                                    prevRank = r;
                                } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                    emptyCards++;
                                }
                            }
                        }
                        // just pick the tableaus[tsIndex] with the longest
                        // ordered index!
                        int[] entry = new int[4];
                        entry[0] = tsIndex;
                        entry[1] = groupSize;
                        entry[2] = emptyCards;
                        entry[3] = numOfGroups;
                        podiumPlaces.add(entry);

                        // hintIndex follows the same winner as the bestConstructingRun values,
                        // because the first candidate always beats the sentinels.
                        if (hintIndex == null) {
                            hintIndex = entry;
                        }
                        if (groupSize > bestConstructingRunSize) {
                            bestConstructingRunSize = groupSize;
                            bestConstructingRunIndex = tsIndex;
                            bestConstructingRunEmptyCards = emptyCards;
                            bestConstructingRunGroups = numOfGroups;
                            hintIndex = entry;
                        } else if (groupSize == bestConstructingRunSize && numOfGroups < bestConstructingRunGroups) {
                            bestConstructingRunSize = groupSize;
                            bestConstructingRunIndex = tsIndex;
                            bestConstructingRunEmptyCards = emptyCards;
                            bestConstructingRunGroups = numOfGroups;
                            hintIndex = entry;
                        } else if (groupSize == bestConstructingRunSize && numOfGroups == bestConstructingRunGroups
                                && emptyCards < bestConstructingRunEmptyCards) {
                            bestConstructingRunSize = groupSize;
                            bestConstructingRunIndex = tsIndex;
                            bestConstructingRunEmptyCards = emptyCards;
                            bestConstructingRunGroups = numOfGroups;
                            hintIndex = entry;
                        }
                    }
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }
        // the best same-suit entry is hinted on its own
        if (podiumPlaces.size() > 0) {
            // ArrayList.remove matches arrays by identity. hintIndex is an element of the list, so
            // exactly that entry is removed and is not hinted a second time below.
            podiumPlaces.remove(hintIndex);
        }

        // hint the best same-suit target if valid
        if (bestConstructingRunIndex != source) {
            // Only the best target is hinted with the flag set.
            addHintMove(cg, tableaus[source], tableaus[bestConstructingRunIndex], true, false);
        }

        // hint the other same-suit targets
        for (int[] entry : podiumPlaces) {
            int extra = entry[0];
            if (extra != source) {
                addHintMove(cg, tableaus[source], tableaus[extra], false, false);
            }
        }
        podiumPlaces.clear();

        // now check for best place ending in another suit, wrapping around
        int bestNonDescendingIndex = source;
        int bestNonDescendingSize = 14;
        int bestNonDescendingEmptyCards = 0;
        int bestNonDescendingGroups = 0;
        hintIndex = null;

        // A null c lets other-suit hints through at once.
        boolean isLastCardTested = false;
        if (c == null) {
            isLastCardTested = true;
        }

        for (tsIndex = (source + 1) % 10; tsIndex != source; tsIndex = (tsIndex + 1) % 10) {
            if (tableaus[tsIndex].size() != 0) {

                // c never changes inside this loop, so the outcome is settled at the first
                // non-empty tableau. When c is face-up and one rank above the group's first card,
                // no other-suit target is hinted at all.
                if (!isLastCardTested) {
                    // while c is a face-up card one rank above the group,
                    // other-suit targets are not hinted
                    if (!(c.getRank() == cg.getFirst().getRank() + 1 && c.getShowFront())) {
                        isLastCardTested = true;
                    }
                }

                // another suit, one rank higher
                if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1
                        && tableaus[tsIndex].getLastCard().getSuit() != cg.getFirst().getSuit() && isLastCardTested) {
                    // at least one card fits onto this stack. try adding 'em!
                    groupSize = 1;
                    emptyCards = 0;
                    numOfGroups = 1;

                    // buildup the cardgroups
                    prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                    prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                    stackRunOnly = false;

                    for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                        int s;
                        int r;
                        s = tableaus[tsIndex].get(t).getSuit();
                        r = tableaus[tsIndex].get(t).getRank();
                        if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                            groupSize++;
                            prevSuit = s;
                            prevRank = r;
                        } else {
                            stackRunOnly = true;
                            // past the top run: count further groups among the
                            // face-up cards and the face-down cards
                            if (tableaus[tsIndex].get(t).getShowFront()) {
                                if (s != prevSuit || r != prevRank + 1) {
                                    numOfGroups++;
                                }
                                prevSuit = s;
                                prevRank = r;
                            } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                emptyCards++;
                            }
                        }
                    }
                    // pick the tableaus[tsIndex] with the shortest
                    // ordered index
                    int[] entry = new int[4];
                    entry[0] = tsIndex;
                    entry[1] = groupSize;
                    entry[2] = emptyCards;
                    entry[3] = numOfGroups;
                    podiumPlaces.add(entry);

                    if (hintIndex == null) {
                        hintIndex = entry;
                    }

                    if (groupSize < bestNonDescendingSize) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                        hintIndex = entry;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups > bestNonDescendingGroups) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                        hintIndex = entry;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups == bestNonDescendingGroups
                            && emptyCards > bestNonDescendingEmptyCards) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                        hintIndex = entry;
                    }
                }
            }
        }
        // the best other-suit entry is hinted on its own
        if (podiumPlaces.size() > 0) {
            // Removes the winning other-suit entry by identity, as for the same-suit list.
            podiumPlaces.remove(hintIndex);
        }

        if (bestNonDescendingIndex != source) {
            addExtraHintMove(cg, tableaus[source], tableaus[bestNonDescendingIndex], true);
        }

        // hint the other other-suit targets
        for (int[] entry : podiumPlaces) {
            int extra = entry[0];
            if (extra != source) {
                addExtraHintMove(cg, tableaus[source], tableaus[extra], false);
            }
        }
        podiumPlaces.clear();
    }

    /**
     * Sends every tableau whose last 13 cards form a face-up run of one suit, with the ace last
     * and the king 13th from the end, to the first empty foundation, one run per pass. Each pass
     * resumes after the tableau just used, and the loop stops once no run is found from t_index
     * on. A run found while all eight foundations are occupied stays in place.
     */
    private void checkForFoundMoves() {
        int t_index = 0;
        while (t_index < 10) {
            Tableau ts = null;

            for (int i = t_index; i < 10; i++) {
                int size = tableaus[i].size();
                if (size < 13) {
                    continue;
                }
                int suit = tableaus[i].get(size - 1).getSuit();
                boolean success = true;
                // j counts from the end: size - 1 must hold the ace (rank 1) and size - 13 the
                // king.
                for (int j = 1; j < 14; j++) {
                    Card tc = tableaus[i].get(size - j);
                    if (tc.getRank() != j || tc.getSuit() != suit || !tc.getShowFront()) {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    ts = tableaus[i];
                    t_index = i + 1;
                    break;
                }
            }

            // if no tableau found, abort
            if (ts == null) {
                // Ends the outer loop after this pass.
                t_index = 10;
            }

            // look for open foundation
            Foundation fs = null;
            for (int i = 0; i < 8; i++) {
                if (foundations[i].size() == 0) {
                    fs = foundations[i];
                    break;
                }
            }

            // nothing to move this round
            if (ts == null || fs == null) {
                // checkGameOver still runs on a pass that moves nothing.
                checkGameOver();
                continue;
            }

            // move cards to the foundation
            int tsSize = ts.size() - 13;
            boolean flipCard;
            // The size > 13 guard keeps size - 14 a valid index; a tableau of exactly 13 cards has
            // nothing above the run to flip.
            if (ts.size() > 13 && !ts.get(ts.size() - 14).getShowFront()) {
                flipCard = true;
            } else {
                flipCard = false;
            }
            // fs is assigned more than once, so the runnable below cannot capture it; this copy is
            // never reassigned.
            Foundation fsToMoveTo = fs;
            for (int i = 0; i < 13; i++) {
                final Card c = ts.get(tsSize);
                ts.remove(c, 1210L);
                c.bringToFront();
                if (useNewAnimationsAndSounds) {
                    fsToMoveTo.add(c);
                    // Created on first use. The no-argument Handler binds to the looper of the
                    // calling thread.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    final MWView view = this;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            c.curveToLocation(view, fsToMoveTo.x, fsToMoveTo.y, 500L);
                        }
                    }, (13 - i) * 30 + 250);
                } else {
                    fsToMoveTo.animateAdd(c, false);
                }
                c.notifyWhenAnimateFinish(this);
            }

            // handle undo
            if (flipCard) {
                undos.pop(); // remove flip move
            }
            Move move = new Move(ts.getIndex(), fs.getIndex(), 13);
            undos.push(move);
            if (flipCard) {
                Move flipMove = new Move(ts.getIndex(), ts.getIndex(), 1);
                undos.push(flipMove);
            }

            ts.repaint();
            // Raises the foundation's cards in index order, so each is drawn above the one before.
            for (int i = 0; i < 13; i++) {
                fs.get(i).bringToFront();
            }

            if (!useNewAnimationsAndSounds) {
                fs.getFirstCard().bringToFront();
            }

            playFoundationSound();
            Score.completeFoundation();

            checkGameOver();
        }
    }

    /* Returns whether some tableau ends in a complete king-to-ace run of one suit */
    private boolean checkForFoundMovesNoAction() {
        // Uses the same run test as checkForFoundMoves but moves nothing and leaves undos and the
        // score alone.
        Tableau ts = null;
        for (int i = 0; i < 10; i++) {
            int size = tableaus[i].size();
            if (size < 13) {
                continue;
            }
            int suit = tableaus[i].get(size - 1).getSuit();
            boolean success = true;
            for (int j = 1; j < 14; j++) {
                Card tc = tableaus[i].get(size - j);
                if (tc.getRank() != j || tc.getSuit() != suit || !tc.getShowFront()) {
                    success = false;
                    break;
                }
            }
            if (success) {
                ts = tableaus[i];
                break;
            }
        }

        if (ts != null) {
            return true;
        } else {
            return false;
        }
    }

}
