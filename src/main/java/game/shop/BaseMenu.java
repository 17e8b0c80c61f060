package game.shop;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * BaseMenu - a screen of the game: its cursor and dialog state, the item lists it shows and the
 * bag they come from.
 *
 * Item record (items[i]): [0] id in its table (for orbs the stack id, table index + orbBase),
 * [1] kind (0 equipment, 1 book, 2 orb, 3 special), [2] count owned, [3] type, [4] enchant,
 * [5]..[7] gem in each hole, [8] refine level, [9] excellent, [10] icon frame.
 * Lists and bag pieces hold the same fields less type and icon, which come from the item's table:
 * id|kind|count|enchant|gem1|gem2|gem3|refine|excellent.
 */
abstract class BaseMenu {
    /** Item kind to the kind Inventory.addItem takes: equipment, book, orb, special. */
    private static final byte[] BAG_KINDS = { 0, 6, 5, 7 };

    /**
     * Record layout: [0] id, [1] kind (0 equipment, 1 book, 2 orb, 3 special), [2] count, [3]
     * type, [4] enchant, [5]..[7] gems, [8] refine, [9] excellent, [10] icon frame.
     */
    MD136Core core;
    MD136Canvas ui;
    byte[] layout = new byte[3];
    byte mode;
    short cursor;
    byte quantity;
    byte dialogState;
    byte panel = 10;
    short itemCount;
    short[][] items;

    BaseMenu(MD136Core core) {
        this.core = core;
    }

    abstract void onKey(int key);

    abstract void paint(Graphics g);

    /**
     * Fills items with list 1 (the shop's stock), 2 (the bag) or 3 (the item list). n is not used
     * by these lists.
     */
    final void loadItems(int list, int n) {
        Inventory bag = core.inventory;
        Vector entries = new Vector();
        if (list == 2) {
            for (int i = 0; i < bag.pieces.size(); i++) {
                entries.addElement(bag.pieces.elementAt(i));
            }
            for (int i = 0; i < bag.stackItems.length; i++) {
                if (bag.stackItems[i][2] > 0) {
                    // Stack ids below orbBase are books and the rest are orbs. The record keeps
                    // the stack id, orbBase included.
                    entries.addElement(new short[] { (short) i, (short) (i < bag.orbBase ? 1 : 2), bag.stackItems[i][2] });
                }
            }
            for (int i = 0; i < bag.specialItems.length; i++) {
                if (bag.specialItems[i][2] > 0) {
                    entries.addElement(new short[] { (short) i, 3, bag.specialItems[i][2] });
                }
            }
        } else {
            short[][] source = list == 1 ? ui.stock : ui.itemList;
            for (int i = 0; i < source.length; i++) {
                entries.addElement(source[i]);
            }
        }
        items = new short[entries.size()][];
        for (int i = 0; i < items.length; i++) {
            short[] entry = (short[]) entries.elementAt(i);
            short[] r = new short[11];
            for (int k = 0; k < entry.length; k++) {
                // List and bag rows have no type field, so fields 0..2 keep their place and the
                // rest move up one past slot 3. For example, a row's enchant at [3] lands in r[4]
                // and its excellent at [8] in r[9].
                r[k < 3 ? k : k + 1] = entry[k];
            }
            // Type and icon come from the item's table, not the row, so they are filled after the
            // copy.
            r[3] = (short) tableField(r, 1);
            r[10] = (short) tableField(r, 2);
            items[i] = r;
        }
    }

    /** The number of cells of the bag's grid. */
    final short countItems(int bag) {
        return core.inventory.bagCells;
    }

    /** The full price of a record: its table's field priceField. */
    final int itemPrice(short[] record, int priceField) {
        return tableField(record, priceField);
    }

    /** Puts count units of the record in the bag; false when the bag has no room for them. */
    final boolean addToBag(short[] r, int count) {
        Inventory bag = core.inventory;
        if (r[1] == 0) {
            // Equipment always goes in as one new piece with count 1, whatever count is.
            return bag.addPiece(new short[] { r[0], 0, 1, r[4], r[5], r[6], r[7], r[8], r[9] });
        }
        // Orb records hold the stack id, but addItem kind 5 takes the table index. For example,
        // with orbBase 10, stack 13 goes in as orb 3.
        return bag.addItem(r[1] == 2 ? r[0] - bag.orbBase : r[0], BAG_KINDS[r[1]], count, false);
    }

    /**
     * Takes -delta units off a stack (type 9 and up), or the one equipment piece that matches the
     * whole record.
     */
    final void removeItem(int id, int type, int delta, int kind, int enchant, int hole1, int hole2, int hole3, int refine, int excellent) {
        Inventory bag = core.inventory;
        // delta is added as it stands, so a negative delta takes units off.
        if (type >= 9) {
            (kind == 3 ? bag.specialItems : bag.stackItems)[id][2] += delta;
            return;
        }
        for (int i = 0; i < bag.pieces.size(); i++) {
            short[] p = (short[]) bag.pieces.elementAt(i);
            // Bag pieces have no type field, so enchant is at p[3]. Only the first matching piece
            // is removed.
            if ((p[0] == id) && (p[3] == enchant) && (p[4] == hole1) && (p[5] == hole2) && (p[6] == hole3) && (p[7] == refine) && (p[8] == excellent)) {
                bag.pieces.removeElementAt(i);
                return;
            }
        }
    }

    /** The holes of the equipment id: field 3 of its table entry. */
    final byte holeCount(int id) {
        return (byte) TextUtil.readField(ui.equipTable, id, 3, 0, null, false);
    }

    /** Leaves the screen: the core has no other, so the game ends. */
    final void close() {
        core.screen = null;
    }

    /** The panel's frame; style 0 (grid) also outlines the grid from anchor 2 to anchor 3. */
    final void drawPanel(Graphics g, int panel, int style) {
        short[] topLeft = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 2);
        short[] bottomRight = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 5);
        ui.drawFrame(g, topLeft[0], topLeft[1], bottomRight[0] - topLeft[0], bottomRight[1] - topLeft[1], 16771517, 16, 16, 1, 5, 3);
        if (style == 0) {
            // Reuses bottomRight; from here it holds the grid's bottom-right anchor 3.
            bottomRight = ui.getRect(bottomRight, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 3);
            g.setColor(13669736);
            g.drawRect(topLeft[0] + 4, topLeft[1] + 4, bottomRight[0] - topLeft[0] - 8, bottomRight[1] - topLeft[1] - 8);
        }
    }

    /** The right soft key's label, bottom-left at x, y: 2 skip, else back. */
    final void drawSoftKey(Graphics g, int x, int y, int which) {
        // Resets the clip so a clip left by the screen's drawing cannot cut the label.
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        TextUtil.drawOutlinedText(which == 2 ? "Skip" : "Back", x, y, g, 5912108, 13669736, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Appends the row text with its playback step (0) and the pet's and monster's HP to the battle log. */
    final void addBattleLog(String text, int petHp, int monsterHp) {
        core.battleLog.addElement(text);
        // Text and row alternate, so tick finds the int[] rows at odd indexes.
        core.battleLog.addElement(new int[] { 0, petHp, monsterHp });
    }

    /**
     * The grid cursor after an arrow key (or 2, 4, 6, 8): left and right step through the cells,
     * up and down move a row, staying within rows and 0..last.
     */
    static int moveGridCursor(int cursor, int rows, int columns, int last, int key) {
        switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                // Up only moves from the second row on.
                if (cursor >= columns) {
                    cursor -= columns;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // Not on the last row; the min lands a short last row's cell on last. For example,
                // with 7 columns and last 20, from 14 it stays and from 13 it goes to 20.
                if (cursor / columns < rows - 1) {
                    cursor = Math.min(cursor + columns, last);
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (cursor > 0) {
                    cursor--;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (cursor < last) {
                    cursor++;
                }
                break;
        }
        return cursor;
    }

    private int tableField(short[] r, int field) {
        Vector table = r[1] == 0 ? ui.equipTable : r[1] == 1 ? ui.bookTable : r[1] == 2 ? ui.orbTable : ui.specialTable;
        // Orbs are looked up by table index, which is the stack id less orbBase.
        return TextUtil.readField(table, r[1] == 2 ? r[0] - core.inventory.orbBase : r[0], field, 0, null, false);
    }
}
