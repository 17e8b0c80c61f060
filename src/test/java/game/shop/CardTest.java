/*
 * Checks the discount card on key 0: with no paid answer nothing changes, and with one
 * paidFlags[0] becomes 1 and prices halve.
 */
package game.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.ConfirmDialog;

public class CardTest {
    private static final int DOWN = -2, RIGHT = -4, OK = -5, CARD = 48, ANY = 49;

    @Test
    public void unpaidCardChangesNothing() throws Exception {
        MD136Core core = Phone.start(0);
        Phone.press(OK, CARD);
        assertEquals(0, core.ui.paidFlags[0]);
        assertNull(core.messages);
        Phone.press(OK); // Iron Sword at full price
        assertEquals(1200, core.inventory.money);
    }

    @Test
    public void paidCardHalvesPrices() throws Exception {
        // Reset in the finally block so later tests start with no paid answer.
        ConfirmDialog.answerPaid(true);
        try {
            MD136Core core = Phone.start(0);
            Phone.press(OK, CARD);
            assertEquals(1, core.ui.paidFlags[0]);
            assertNotNull(core.messages.text); // the card dialog
            Phone.press(ANY, OK); // Iron Sword, 300
            // Half of 300: 1500 - 150 = 1350.
            assertEquals(1350, core.inventory.money);
            Phone.press(ANY, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK, OK); // Pet Whistle, 125: 62
            // 125 / 2 rounds down to 62: 1350 - 62 = 1288.
            assertEquals(1288, core.inventory.money);
            Phone.press(ANY, CARD);
            // A second press only reports the card as already bought.
            assertEquals("Has purchased a discount card", core.messages.text);
        } finally {
            ConfirmDialog.answerPaid(false);
        }
    }
}
