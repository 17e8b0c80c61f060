package game.shop;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * MD136Canvas - the full-screen canvas the game draws on, with the data, text, sprites and layout
 * it loads from /text.txt (blocks headed #N, see README).
 */
final class MD136Canvas extends Canvas {
    private final MD136Core core;
    String[] textBlocks;
    byte[] paidFlags = new byte[1];
    Vector equipTable;
    Vector bookTable;
    Vector orbTable;
    Vector specialTable;
    short[][] stock;
    short[][] itemList;
    short[][] layoutRects; // panel|anchor|x|y, x and y from the screen's centre
    Image[] uiSprites = new Image[18];
    Image[] iconSprites = new Image[23];
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int lineHeight = font.getHeight();

    MD136Canvas(MD136Core core) {
        this.core = core;
        setFullScreenMode(true);
        textBlocks = readBlocks("/text.txt");
        equipTable = table(textBlocks[20]);
        bookTable = table(textBlocks[21]);
        orbTable = table(textBlocks[22]);
        specialTable = table(textBlocks[23]);
        layoutRects = numbers(textBlocks[24], 4);
        stock = numbers(textBlocks[25], 9);
        itemList = numbers(textBlocks[26], 9);
        Image blank;
        try {
            // A missing image fails the constructor with a RuntimeException.
            blank = Image.createImage("/blank.png"); // the placeholder for all missing art
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < iconSprites.length; i++) {
            // iconSprites is the longer array, so one loop fills both.
            iconSprites[i] = blank;
            if (i < uiSprites.length) {
                uiSprites[i] = blank;
            }
        }
    }

    protected void paint(Graphics g) {
        // The screen size is set on every paint, before the screen draws; until the first paint it
        // is 0.
        TextUtil.screenWidth = getWidth();
        TextUtil.screenHeight = getHeight();
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        g.setFont(font);
        BaseMenu screen = core.screen;
        if (screen != null) {
            screen.paint(g);
        }
        // The message box is painted last, so it lies over the screen.
        if (core.messages != null) {
            core.messages.paint(g);
        }
    }

    /** A key closes the message box while one shows, else goes to the screen. */
    protected void keyPressed(int key) {
        BaseMenu screen = core.screen;
        // While a message shows, the key only closes it and the screen never sees it.
        if (((core.messages == null) || !core.messages.close()) && (screen != null)) {
            screen.onKey(key);
        }
    }

    /**
     * Draws frame of the image: frames are squares of the image's height, side by side; frame -1
     * is the whole image. The last argument is not used.
     */
    void drawSprite(Graphics g, Image[] sprites, int x, int y, int image, int frame, Object unused) {
        Image img = sprites[image];
        int size = img.getHeight();
        if (frame < 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The modulo wraps frames past the end back to the start. For example, a 48x16 image
            // holds 3 frames, and frame 4 starts at 64 % 48 = 16, which is frame 1.
            g.drawRegion(img, frame * size % img.getWidth(), 0, size, size, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A rounded box filled with fill inside a border of the text colour; resets the clip first. */
    void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int arcWidth, int arcHeight, int border, int unused1, int unused2) {
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        g.setColor(5912108);
        g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
        g.setColor(fill);
        // The inner box is inset by border on each side, so two borders come off each size.
        g.fillRoundRect(x + border, y + border, w - (border << 1), h - (border << 1), arcWidth, arcHeight);
    }

    /** A number, in the canvas font while the digit art is missing; the other arguments are not used. */
    void drawDigits(Graphics g, int x, int y, String digits, boolean unused1, Object unused2, int height, int width) {
        g.setColor(0);
        g.drawString(digits, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The point of anchor of panel in rects, from the centre cx, cy; into out when it is not null. */
    short[] getRect(short[] out, short[][] rects, int cx, int cy, int panel, int anchor) {
        if (out == null) {
            out = new short[2];
        }
        for (int i = 0; i < rects.length; i++) {
            // There is no break, so the last matching row wins. When none matches, out keeps what
            // it held, which is zeros for a new array.
            if ((rects[i][0] == panel) && (rects[i][1] == anchor)) {
                out[0] = (short) (cx + rects[i][2]);
                out[1] = (short) (cy + rects[i][3]);
            }
        }
        return out;
    }

    /** Breaks text into lines no wider than width, at its newlines and then at spaces. */
    String[] wrapText(String text, int width, boolean unused1, int unused2, boolean unused3) {
        Vector lines = new Vector();
        String[] paragraphs = TextUtil.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            // Because this is a do-while, an empty paragraph still gives one empty line, so blank
            // lines in the text keep their height.
            do {
                int end = rest.length();
                // end > 1 keeps at least one character per line, so a word wider than width is cut
                // and the loop still ends. Without a space past index 0, one character comes off
                // at a time.
                while ((end > 1) && (font.substringWidth(rest, 0, end) > width)) {
                    int space = rest.lastIndexOf(' ', end - 1);
                    end = space > 0 ? space : end - 1;
                }
                lines.addElement(rest.substring(0, end));
                // trim drops the space at the break, so the next line does not start with it.
                rest = rest.substring(end).trim();
            } while (rest.length() > 0);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The blocks of a text resource: lines after a line #N make block N; blank lines are skipped. */
    static String[] readBlocks(String name) {
        StringBuffer text = new StringBuffer();
        try {
            // The whole resource is read as UTF-8, one char at a time.
            InputStreamReader in = new InputStreamReader(MD136Canvas.class.getResourceAsStream(name), "UTF-8");
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        Vector blocks = new Vector();
        String[] lines = TextUtil.split(text.toString(), '\n');
        int block = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#")) {
                // Headers may come in any order; the Vector grows to fit, and blocks with no lines
                // stay null. Lines before the first header go to block 0, and a repeated header
                // appends to its block.
                block = Integer.parseInt(lines[i].substring(1).trim());
                if (blocks.size() <= block) {
                    blocks.setSize(block + 1);
                }
            } else if (lines[i].length() > 0) {
                Object old = blocks.elementAt(block);
                // The lines of one block are joined with '\n', so numbers and table split them
                // back into rows.
                blocks.setElementAt(old == null ? lines[i] : new StringBuffer(old.toString()).append('\n').append(lines[i]).toString(), block);
            }
        }
        String[] result = new String[blocks.size()];
        blocks.copyInto(result);
        return result;
    }

    /** A block of lines of numbers split at '|', each row at least size long. */
    static short[][] numbers(String block, int size) {
        String[] lines = TextUtil.split(block, '\n');
        short[][] rows = new short[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = fields(TextUtil.split(lines[i], '|'), 0, size);
        }
        return rows;
    }

    /** A data table: each line text|field0|field1... becomes the pair text, short[] fields. */
    private static Vector table(String block) {
        Vector table = new Vector();
        String[] lines = TextUtil.split(block, '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] parts = TextUtil.split(lines[i], '|');
            // The text sits at even indexes and the fields at odd ones, matching readField's
            // record << 1.
            table.addElement(parts[0]);
            table.addElement(fields(parts, 1, 0));
        }
        return table;
    }

    private static short[] fields(String[] parts, int from, int size) {
        // Short lines are padded with zeros up to size; longer lines keep every field. For
        // example, "3|1" with size 9 gives 9 shorts, starting 3, 1.
        short[] row = new short[Math.max(size, parts.length - from)];
        for (int i = from; i < parts.length; i++) {
            row[i - from] = (short) Integer.parseInt(parts[i]);
        }
        return row;
    }
}
