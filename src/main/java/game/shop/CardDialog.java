package game.shop;

/**
 * CardDialog - presents the discount card once it is bought, over the shop until a key.
 */
final class CardDialog {
    private final MD136Core core;

    CardDialog(MD136Core core) {
        this.core = core;
    }

    void open() {
        // Style 2 is the box MessageManager draws; the next key closes it.
        MessageManager.of(core).show("Discount card: from now on everything in the shop costs half.", null, 2);
    }
}
