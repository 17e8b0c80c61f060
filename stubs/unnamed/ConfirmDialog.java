/*
 * STAND-IN for the phone's pay-per-feature billing service, which cannot be had here. It shows no
 * payment screen and always answers unpaid; only a test's own call to answerPaid(true) makes it
 * answer paid.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ConfirmDialog {
    private static boolean paid;

    private ConfirmDialog() {
    }

    /** For tests only: what purchase answers from now on. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /** Asks to buy the feature described by text; true when it was paid. */
    public static boolean purchase(MIDlet midlet, Displayable back, String text, String serviceId, String price, String featureId, String part, int timeout) {
        return paid;
    }

    /** Notes a bought feature. */
    public static void record(String featureId, int status) {
        System.out.println(new StringBuffer("ConfirmDialog: feature ").append(featureId).append(" recorded, status ").append(status).toString());
    }
}
