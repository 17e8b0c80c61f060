package game.shop;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * TextUtil - text and cursor helpers, and the screen size (set by the canvas as it paints).
 */
final class TextUtil {
    static int screenWidth;
    static int screenHeight;

    private TextUtil() {
    }

    /** The parts of text between separators, empty ones included. */
    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Empty parts are kept: "" gives one empty part, and "a|" gives "a" and "".
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, i));
            start = i + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The cursor over count entries after key, wrapping around: axis 2 moves with up and down (and
     * 2, 8), axis 5 with left and right (and 4, 6). Other keys leave it.
     */
    static int moveCursor(int cursor, int count, int key, int axis) {
        if ((key == (axis == 2 ? -1 : -3)) || (key == (axis == 2 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM4))) {
            // Adding count keeps the modulo from going negative. For example, from 0 of 5 the
            // cursor goes to 4. count must not be 0.
            return (cursor + count - 1) % count;
        }
        if ((key == (axis == 2 ? -2 : -4)) || (key == (axis == 2 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM6))) {
            return (cursor + 1) % count;
        }
        return cursor;
    }

    /**
     * The number in field of the table's record; with text not null, text[0] is also the record's
     * text. The screen passes 0 and false for offset and raw, which are not used.
     */
    static int readField(Vector table, int record, int field, int offset, String[] text, boolean raw) {
        if (text != null) {
            // Record r's text is at 2r and its fields at 2r + 1.
            text[0] = (String) table.elementAt(record << 1);
        }
        return ((short[]) table.elementAt((record << 1) + 1))[field];
    }

    static void drawOutlinedText(String text, int x, int y, Graphics g, int colour, int outlineColour, int anchor) {
        // Four copies shifted one pixel each way make the outline, and the text is drawn on top.
        g.setColor(outlineColour);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}
