package game.shop;

import java.util.Vector;

/**
 * Inventory - the player's money, bag and skills. The bag has bagCells cells: one for each
 * equipment piece and one for each stack, which holds at most 99.
 */
final class Inventory {
    int money;
    short bagCells;
    short orbBase;     // stack id of the first orb: books come first
    short enchantBase; // bookTable index of enchant 1
    short gemBase;     // bookTable index of gem 1
    short[][] stackItems;   // [stack id][2] the count
    short[][] specialItems; // [special id][2] the count
    short[][] skills;       // [slot][1] > 0: owned
    Vector pieces = new Vector(); // equipment: id|kind|count|enchant|gem1|gem2|gem3|refine|excellent

    /** The starting state: blocks 27 (money|bagCells|enchantBase|gemBase, then skill levels) and 28 (the bag). */
    Inventory(MD136Canvas ui) {
        short[][] start = MD136Canvas.numbers(ui.textBlocks[27], 0);
        money = start[0][0];
        bagCells = start[0][1];
        enchantBase = start[0][2];
        gemBase = start[0][3];
        // A table holds two entries per record, text and fields, so half its size is the record
        // count. Books take stack ids 0 to orbBase - 1.
        orbBase = (short) (ui.bookTable.size() / 2);
        // Stack ids run through the books first, then the orbs.
        stackItems = new short[orbBase + ui.orbTable.size() / 2][3];
        specialItems = new short[ui.specialTable.size() / 2][3];
        skills = new short[start[1].length][2];
        for (int i = 0; i < skills.length; i++) {
            skills[i][1] = start[1][i];
        }
        short[][] bag = MD136Canvas.numbers(ui.textBlocks[28], 9);
        for (int i = 0; i < bag.length; i++) {
            // Kind 0 rows are equipment pieces; kind 3 rows set a special's count; other rows set
            // a stack's count by stack id.
            if (bag[i][1] == 0) {
                pieces.addElement(bag[i]);
            } else {
                (bag[i][1] == 3 ? specialItems : stackItems)[bag[i][0]][2] = bag[i][2];
            }
        }
    }

    /**
     * Adds to the bag: kind 0 a piece of equipment id, 4 id money, 5 orb id (table index), 6 book
     * id, 7 special id, count units each up to 99. False when there is no free cell for it. quiet
     * is not used here.
     */
    boolean addItem(int id, int kind, int count, boolean quiet) {
        if (kind == 4) {
            money += id;
            return true;
        }
        if (kind == 0) {
            return addPiece(new short[] { (short) id, 0, 1, 0, 0, 0, 0, 0, 0 });
        }
        short[] stack = kind == 7 ? specialItems[id] : stackItems[kind == 5 ? id + orbBase : id];
        // Only a new stack needs a free cell; adding to a stack that already holds units never
        // fails.
        if ((stack[2] == 0) && (usedCells() >= bagCells)) {
            return false;
        }
        // The count is capped, so units over 99 are dropped. For example, 95 + 10 leaves 99.
        stack[2] = (short) Math.min(99, stack[2] + count);
        return true;
    }

    boolean addPiece(short[] piece) {
        if (usedCells() >= bagCells) {
            return false;
        }
        pieces.addElement(piece);
        return true;
    }

    private int usedCells() {
        // Each piece and each non-empty stack or special takes one cell.
        int used = pieces.size();
        for (int i = 0; i < stackItems.length; i++) {
            if (stackItems[i][2] > 0) {
                used++;
            }
        }
        for (int i = 0; i < specialItems.length; i++) {
            if (specialItems[i][2] > 0) {
                used++;
            }
        }
        return used;
    }
}
