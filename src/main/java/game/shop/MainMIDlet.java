package game.shop;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MainMIDlet - the program's start: the core, its canvas and the shop screen of the Shop-Type
 * application property (0 shop, 1 item list, 5 pet challenge), and the frame loop. When the
 * screen closes, the MIDlet ends.
 */
public final class MainMIDlet extends MIDlet implements Runnable {
    static MainMIDlet instance;
    MD136Core core;
    private volatile boolean destroyed;

    protected void startApp() {
        // startApp runs again after a pause; the core is only built once.
        if (core != null) {
            return; // resumed
        }
        instance = this;
        core = new MD136Core();
        String type = getAppProperty("Shop-Type");
        // With no property the screen is shop 0; a value that is not a number throws
        // NumberFormatException.
        core.shopType = type == null ? 0 : Byte.parseByte(type.trim());
        core.screen = new ShopMenu(core);
        Display.getDisplay(this).setCurrent(core.ui);
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
    }

    /** The frame loop: 20 frames a second while the screen is open; the MIDlet ends when it closes. */
    public void run() {
        // destroyed is volatile, so this loop sees a destroyApp made on another thread.
        while ((core.screen != null) && !destroyed) {
            core.tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Only when the screen closed; after destroyApp nothing more is reported.
        if (!destroyed) {
            notifyDestroyed();
        }
    }
}
