package game.shop;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MessageManager - the message box of a core, drawn over the screen until a key closes it.
 */
final class MessageManager {
    private final MD136Core core;
    String text; // the message showing, or null

    private MessageManager(MD136Core core) {
        this.core = core;
    }

    static MessageManager of(MD136Core core) {
        // One box per core, made on first use; until then core.messages stays null, which the
        // canvas checks.
        if (core.messages == null) {
            core.messages = new MessageManager(core);
        }
        return core.messages;
    }

    /** Shows text until the next key. The screen passes no icon and style 2, the one box drawn here. */
    void show(String text, Image icon, int style) {
        this.text = text;
    }

    /** Closes the box; false when none was showing. */
    boolean close() {
        boolean showing = text != null;
        text = null;
        return showing;
    }

    void paint(Graphics g) {
        if (text == null) {
            return;
        }
        MD136Canvas ui = core.ui;
        // 60 leaves the box's 20 px inset plus 10 px of padding on each side.
        String[] lines = ui.wrapText(text, TextUtil.screenWidth - 60, false, 0, true);
        // Padding of 10 px above and below. For example, 3 lines at 13 px give a box 59 px high.
        int h = lines.length * ui.lineHeight + 20;
        int y = (TextUtil.screenHeight - h) / 2;
        ui.drawFrame(g, 20, y, TextUtil.screenWidth - 40, h, 16771517, 16, 16, 1, 5, 3);
        for (int i = 0; i < lines.length; i++) {
            TextUtil.drawOutlinedText(lines[i], TextUtil.screenWidth / 2, y + 10 + i * ui.lineHeight, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
