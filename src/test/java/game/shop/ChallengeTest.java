package game.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Challenges: 0 Slime (speed 10, money), 1 Goblin (25, equipment), 2 Wolf (70, orb), 3 Golem (book), 4 Wraith (special), 5 Dragon, 6 Titan. */
public class ChallengeTest {
    private static final int DOWN = -2, OK = -5, BACK = -7, ANY = 49;

    /** Fights challenge row from the top of the list, as a user picks it. */
    private static Vector fight(int row) throws InterruptedException {
        MD136Core core = MainMIDlet.instance.core;
        while (core.screen != null && ((ShopMenu) core.screen).cursor != row) {
            Phone.press(DOWN);
        }
        Phone.press(OK);
        return core.battleLog;
    }

    /** Who acted, row by row, before the two closing rows: P the pet, M the monster. */
    private static String actors(Vector log) {
        StringBuffer who = new StringBuffer();
        for (int i = 0; i < log.size() - 4; i += 2) {
            String row = (String) log.elementAt(i);
            if (row.startsWith("Pixy")) {
                who.append('P');
            } else if (row.indexOf("onster") >= 0) {
                who.append('M');
            }
        }
        return who.toString();
    }

    private static int count(Vector log, String row) {
        int n = 0;
        for (int i = 0; i < log.size(); i += 2) {
            if (row.equals(log.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void listScrollsAndNeedsTheFee() throws Exception {
        MD136Core core = Phone.start(5);
        ShopMenu shop = (ShopMenu) core.screen;
        assertEquals(5, shop.mode);
        Phone.repeat(DOWN, 6);
        assertEquals(6, shop.cursor);
        Phone.press(DOWN);
        assertEquals(0, shop.cursor);
        core.inventory.money = 10;
        Phone.press(OK);
        assertEquals(core.strings[85], core.messages.text);
        assertEquals(5, shop.mode);
        assertEquals(10, core.inventory.money);
        assertEquals(0, core.battleLog.size());
    }

    @Test
    public void fightPlaysBackRowByRowUntilSkipped() throws Exception {
        MD136Core core = Phone.start(5);
        ShopMenu shop = (ShopMenu) core.screen;
        Vector log = fight(0);
        assertEquals(6, shop.mode);
        assertEquals(1450, core.inventory.money);
        int[] first = (int[]) log.elementAt(1);
        Phone.frames(core, 12);
        assertTrue(first[0] >= 12);
        assertTrue(((int[]) log.elementAt(log.size() - 1))[0] < (log.size() / 2 - 1) * 10);
        Phone.press(BACK);
        for (int i = 1; i < log.size(); i += 2) {
            assertTrue(((int[]) log.elementAt(i))[0] >= 100000);
        }
        assertEquals(5, shop.mode);
        assertTrue(core.messages.text.startsWith("Successful challenge to getMoney"));
        assertTrue(core.inventory.money >= 1450 + 240 && core.inventory.money <= 1450 + 360);
    }

    @Test
    public void keyAtTheEndSettlesWinsAndLosses() throws Exception {
        MD136Core core = Phone.start(5);
        ShopMenu shop = (ShopMenu) core.screen;
        Vector log = fight(0);
        Phone.frames(core, log.size() * 5 + 2);
        Phone.press(ANY);
        assertEquals(5, shop.mode);
        assertEquals(1, core.challengeWins);
        assertTrue((core.flags & (1 << 25)) != 0);
        assertTrue(core.messages.text.startsWith("Successful challenge to get"));
        Phone.press(ANY);
        log = fight(6); // the Titan wins
        Phone.frames(core, log.size() * 5 + 2);
        Phone.press(ANY);
        assertEquals("Challenge fails, continue efforts", core.messages.text);
        assertEquals(1, core.challengeWins);
        assertEquals(0, core.flags & (1 << 26));
        Phone.press(ANY);
        core.pet.attributes[10] = 5000; // now the pet wins the last row
        core.pet.stats[1] = 30000;
        fight(6);
        Phone.press(BACK);
        assertEquals(2, core.challengeWins);
        assertTrue((core.flags & (1 << 26)) != 0);
    }

    @Test
    public void fasterSideActsFirstAndTwiceAtMoreThanDoubleSpeed() throws Exception {
        MD136Core core = Phone.start(5);
        core.pet.critRate = -100; // plain hits of 60, 50 and 45: no row ends in the first round
        for (int k = 12; k < 18; k++) {
            core.inventory.skills[k][1] = 0;
        }
        assertTrue(actors(fight(0)).startsWith("PPM") || actors(core.battleLog).equals("PP"));
        Phone.press(BACK, ANY);
        assertTrue(actors(fight(1)).startsWith("PMP"));
        Phone.press(BACK, ANY);
        assertTrue(actors(fight(2)).startsWith("MMP"));
    }

    @Test
    public void hasteAndDodgeBoostFireOnceEach() throws Exception {
        MD136Core core = Phone.start(5);
        core.pet.stats[1] = 30000; // a long fight with the Dragon, who has all four skills
        Vector log = fight(5);
        assertEquals(1, count(log, "Monster use acceleration"));
        assertEquals(1, count(log, "Using smart monster"));
        assertTrue(count(log, "Monster use of therapeutic") > 1);
    }

    @Test
    public void eachRewardKindReachesTheInventory() throws Exception {
        MD136Core core = Phone.start(5);
        Inventory bag = core.inventory;
        core.pet.attributes[10] = 5000; // one hit wins
        fight(0);
        int money = bag.money;
        Phone.press(BACK, ANY);
        assertTrue(bag.money >= money + 240 && bag.money <= money + 360);
        int pieces = bag.pieces.size();
        fight(1);
        Phone.press(BACK, ANY);
        assertEquals(pieces + 1, bag.pieces.size());
        assertEquals(0, ((short[]) bag.pieces.lastElement())[0]);
        int orbs = bag.stackItems[bag.orbBase][2] + bag.stackItems[bag.orbBase + 1][2]; // class 11 and 12
        fight(2);
        Phone.press(BACK, ANY);
        int got = bag.stackItems[bag.orbBase][2] + bag.stackItems[bag.orbBase + 1][2] - orbs;
        assertTrue(got >= 1 && got <= 3);
        fight(3);
        Phone.press(BACK, ANY);
        assertTrue(bag.stackItems[4][2] >= 3 && bag.stackItems[4][2] <= 5);
        fight(4);
        Phone.press(BACK, ANY);
        assertTrue(bag.specialItems[1][2] >= 1 && bag.specialItems[1][2] <= 3);
        assertEquals(5, core.challengeWins);
    }
}
