package game.shop;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless on the 240x320 phone and presses its keys as the phone does. */
final class Phone {
    private Phone() {
    }

    /** A new run of the game, as from a JAD whose Shop-Type is shopType. */
    static MD136Core start(int shopType) throws Exception {
        File jad = File.createTempFile("shop", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("Shop-Type: " + shopType + "\n");
        }
        MainMIDlet old = MainMIDlet.instance;
        Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", jad.getPath(), "game.shop.MainMIDlet" });
        assertNotSame(old, MainMIDlet.instance);
        settle();
        return MainMIDlet.instance.core;
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess().keyPressed(key);
        }
        settle();
    }

    static void repeat(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits for frames of the frame loop, then for the event thread to paint. */
    static void frames(MD136Core core, int frames) throws InterruptedException {
        int end = core.ticks[0] + frames;
        long deadline = System.currentTimeMillis() + 20000;
        while (core.ticks[0] < end) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        settle();
    }

    /** Waits until the emulator's event thread has handled all that was queued. */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MainMIDlet.instance).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
