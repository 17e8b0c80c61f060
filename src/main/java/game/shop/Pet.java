package game.shop;

/**
 * Pet - the pet's stats, from the pet block of /text.txt: a line each of stats, attributes and
 * rates, then the crit rate.
 */
final class Pet {
    short[] stats;      // [1] HP
    short[] attributes;
    short[] rates;
    int critRate;

    Pet(String block) {
        short[][] rows = MD136Canvas.numbers(block, 0);
        stats = rows[0];
        attributes = rows[1];
        rates = rows[2];
        // The crit rate is the first number of the fourth line, so the block needs at least four
        // lines.
        critRate = rows[3][0];
    }
}
