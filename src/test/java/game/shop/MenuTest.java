package game.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {
    private static final int UP = -1, DOWN = -2, RIGHT = -4, OK = -5, BACK = -7;

    @Test
    public void mainMenuMovesAndLeaveClosesTheShop() throws Exception {
        MD136Core core = Phone.start(0);
        ShopMenu shop = (ShopMenu) core.screen;
        assertEquals(0, shop.mode);
        Phone.press(DOWN);
        assertEquals(1, shop.cursor);
        Phone.press(DOWN, DOWN);
        assertEquals(0, shop.cursor);
        Phone.press(UP);
        assertEquals(2, shop.cursor);
        Phone.press(OK);
        assertNull(core.screen);
    }

    @Test
    public void secondMenuLeavesWithTheSoftKey() throws Exception {
        MD136Core core = Phone.start(1);
        ShopMenu shop = (ShopMenu) core.screen;
        assertEquals(1, shop.mode);
        Phone.press(DOWN);
        assertEquals(1, shop.cursor);
        Phone.press(DOWN, BACK);
        assertNull(core.screen);
    }

    @Test
    public void messageBoxTakesTheNextKey() throws Exception {
        MD136Core core = Phone.start(0);
        ShopMenu shop = (ShopMenu) core.screen;
        Phone.press(OK, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK); // Dragon Plate costs more than there is
        assertEquals(core.strings[85], core.messages.text);
        Phone.press(DOWN);
        assertNull(core.messages.text);
        assertEquals(5, shop.cursor);
    }
}
