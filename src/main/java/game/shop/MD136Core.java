package game.shop;

import java.util.Random;
import java.util.Vector;

/**
 * MD136Core - the game core: the state the screens share and the screen the canvas shows.
 */
final class MD136Core {
    MD136Canvas ui;
    BaseMenu screen;
    MessageManager messages;
    byte shopType;
    int dirtyFlags;
    Vector battleLog = new Vector(); // pairs of (text, int[] {step, pet hp, monster hp})
    Inventory inventory;
    Pet pet;
    String[] strings;
    int[] ticks = new int[1];
    int challengeWins;
    int flags; // progress flags, one bit each
    Random randomizer = new Random();

    /** Loads the text, the data tables and the starting state; needs the emulator's device. */
    MD136Core() {
        // The canvas comes first, because Inventory and Pet read its text blocks.
        ui = new MD136Canvas(this);
        strings = MD136Canvas.readBlocks("/strings.txt");
        inventory = new Inventory(ui);
        pet = new Pet(ui.textBlocks[29]);
    }

    void setFlag(int n, boolean on) {
        if (on) {
            // n must be 0..31 for the bit to fall inside the int.
            flags |= 1 << n;
        } else {
            flags &= ~(1 << n);
        }
    }

    /** 0 .. n - 1. */
    int random(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
        return randomizer.nextInt(n);
    }

    /** One frame: counts ticks[0] and moves every battle-log row one playback step on. */
    void tick() {
        ticks[0]++;
        // Rows sit at odd indexes; each starts at step 0 when added.
        for (int i = 1; i < battleLog.size(); i += 2) {
            ((int[]) battleLog.elementAt(i))[0]++;
        }
        ui.repaint();
    }

    /** The weapon refine multiplier of a level: 1, 3, 6, 10 ... */
    static int refineBonus(int level) {
        // Triangular numbers: level 4 gives 4 * 5 / 2 = 10.
        return level * (level + 1) / 2;
    }
}
