/*
 * Drives the shop with simulated key presses and checks money, bag contents and dialog state after
 * each purchase; every test starts from Phone.start with 1500 money.
 */
package game.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BuyTest {
    /**
     * Key codes as the canvas gets them: negative codes for the arrows, OK and back, and 49 as any
     * key, which only closes the message box while one shows.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7, ANY = 49;

    @Test
    public void buyingAPieceTakesItsPriceOrRefuses() throws Exception {
        MD136Core core = Phone.start(0);
        Phone.press(OK);
        int pieces = core.inventory.pieces.size();
        Phone.press(OK); // Iron Sword, 300
        // 1500 - 300 = 1200.
        assertEquals(1200, core.inventory.money);
        assertEquals(pieces + 1, core.inventory.pieces.size());
        assertEquals("Purchased SuccessfullyIron Sword", core.messages.text);
        Phone.press(ANY);
        Phone.repeat(RIGHT, 5); // Dragon Plate, 2500
        Phone.press(OK);
        // Dragon Plate's 2500 is more than the 1200 left, so string 85 shows and money and pieces
        // stay as they were.
        assertEquals(core.strings[85], core.messages.text);
        assertEquals(1200, core.inventory.money);
        assertEquals(pieces + 1, core.inventory.pieces.size());
    }

    @Test
    public void stacksAreBoughtThroughTheQuantityDialog() throws Exception {
        MD136Core core = Phone.start(0);
        ShopMenu shop = (ShopMenu) core.screen;
        Phone.press(OK);
        Phone.repeat(RIGHT, 10); // Frost Enchant, 200, none owned
        Phone.press(OK);
        assertEquals(1, shop.dialogState);
        // The quantity starts at 0 and holds units less one: three RIGHTs and a LEFT leave 2, so 3
        // units are bought and 1500 - 3 * 200 = 900.
        Phone.press(RIGHT, RIGHT, RIGHT, LEFT);
        Phone.press(OK);
        assertEquals(900, core.inventory.money);
        assertEquals(3, core.inventory.stackItems[3][2]);
        assertEquals(0, shop.dialogState);
        Phone.press(ANY, LEFT, LEFT); // Refining Stone, 99 owned
        Phone.press(OK);
        // A stack holds at most 99, so a full one is refused without opening the dialog.
        assertEquals(core.strings[40] + "Can not buy", core.messages.text);
        assertEquals(0, shop.dialogState);
        Phone.press(ANY);
        Phone.repeat(RIGHT, 3); // Ruby, 150, 2 owned: up to 97 units
        Phone.press(OK, LEFT);
        // LEFT from 0 wraps to the top value 96, that is 97 units, the room left above 2.
        assertEquals(96, shop.quantity);
        Phone.press(OK); // 97 * 150 > 900
        // 97 * 150 = 14550 is more than 900, so the buy fails and the Ruby stack stays at 2.
        assertEquals(core.strings[85], core.messages.text);
        assertEquals(900, core.inventory.money);
        assertEquals(2, core.inventory.stackItems[4][2]);
        Phone.press(ANY, OK, BACK);
        assertEquals(0, shop.dialogState);
        assertEquals(2, shop.mode);
    }

    @Test
    public void gridCursorCrossesCellsAndPages() throws Exception {
        MD136Core core = Phone.start(0);
        ShopMenu shop = (ShopMenu) core.screen;
        Phone.press(OK);
        assertEquals(21, shop.itemCount);
        // 21 items in 7 columns make 3 rows: two DOWNs reach 14, and a third stays because 14 is
        // on the last row.
        Phone.press(DOWN, DOWN);
        assertEquals(14, shop.cursor);
        Phone.press(DOWN);
        assertEquals(14, shop.cursor);
        Phone.repeat(RIGHT, 7);
        // Each RIGHT steps one cell and stops at the last index, 20.
        assertEquals(20, shop.cursor);
        Phone.press(UP, LEFT);
        // UP goes back a row to 13, LEFT one cell to 12.
        assertEquals(12, shop.cursor);
        Phone.press(BACK);
        assertEquals(0, shop.mode);
        assertEquals(0, shop.cursor);
    }

    @Test
    public void itemListIsOnlyViewed() throws Exception {
        MD136Core core = Phone.start(1);
        ShopMenu shop = (ShopMenu) core.screen;
        Phone.press(OK);
        assertEquals(4, shop.mode);
        assertEquals(core.ui.itemList.length, shop.itemCount);
        Phone.press(RIGHT, OK);
        // OK only moves on here: no money is taken and no message box is made.
        assertEquals(1, shop.cursor);
        assertEquals(1500, core.inventory.money);
        assertNull(core.messages);
        Phone.press(BACK);
        assertEquals(1, shop.mode);
    }

    @Test
    public void aFullBagLeavesTheMoney() throws Exception {
        MD136Core core = Phone.start(0);
        ShopMenu shop = (ShopMenu) core.screen;
        core.inventory.bagCells = 9; // the starting bag fills 9 cells
        int pieces = core.inventory.pieces.size();
        Phone.press(OK, OK);
        // With every cell used, addPiece refuses the sword and no money is taken.
        assertEquals(1500, core.inventory.money);
        assertEquals(pieces, core.inventory.pieces.size());
        Phone.repeat(RIGHT, 10); // Frost Enchant would need a new cell
        Phone.press(OK, OK);
        assertEquals(1500, core.inventory.money);
        // Frost Enchant is at 0, so addItem needs a free cell, refuses, and the quantity dialog
        // stays open.
        assertEquals(0, core.inventory.stackItems[3][2]);
        assertEquals(1, shop.dialogState);
    }
}
