package game.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The starting bag: +3 Iron Sword, Iron Sword, Chain Mail with gems, Jade Ring, then stacks from Healing Syrup (5). */
public class SellTest {
    private static final int DOWN = -2, RIGHT = -4, OK = -5, ANY = 49;

    @Test
    public void sellingAPieceRemovesThatPieceOnly() throws Exception {
        MD136Core core = Phone.start(0);
        ShopMenu shop = (ShopMenu) core.screen;
        Phone.press(DOWN, OK);
        assertEquals(3, shop.mode);
        assertEquals(21, shop.itemCount);
        Phone.press(OK); // the +3 Iron Sword, 300
        assertEquals(1530, core.inventory.money);
        assertEquals(core.strings[86] + "30", core.messages.text);
        assertTrue((core.flags & (1 << 2)) != 0 && (core.flags & (1 << 3)) != 0);
        assertEquals(3, core.inventory.pieces.size());
        short[] sword = (short[]) core.inventory.pieces.elementAt(0);
        assertEquals(0, sword[0]);
        assertEquals(0, sword[7]);
        assertEquals(0, shop.items[0][8]); // the grid shows the bag without it
    }

    @Test
    public void stacksAreSoldThroughTheQuantityDialog() throws Exception {
        MD136Core core = Phone.start(0);
        ShopMenu shop = (ShopMenu) core.screen;
        Phone.press(DOWN, OK, RIGHT, RIGHT, RIGHT, RIGHT); // Healing Syrup, 30, 5 owned
        int cells = shop.items.length;
        Phone.press(OK);
        assertEquals(2, shop.dialogState);
        Phone.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT); // wraps from 5 units back to 1
        assertEquals(0, shop.quantity);
        Phone.press(RIGHT, RIGHT);
        Phone.press(OK); // 3 units, 3 each
        assertEquals(1509, core.inventory.money);
        assertEquals(2, core.inventory.stackItems[0][2]);
        Phone.press(ANY, OK, RIGHT);
        Phone.press(OK); // the other 2: sold out
        assertEquals(1515, core.inventory.money);
        assertEquals(0, core.inventory.stackItems[0][2]);
        assertEquals(cells - 1, shop.items.length);
    }

    @Test
    public void saleMoneyStopsAt999999() throws Exception {
        MD136Core core = Phone.start(0);
        core.inventory.money = 999990;
        Phone.press(DOWN, OK, OK);
        assertEquals(999999, core.inventory.money);
    }
}
