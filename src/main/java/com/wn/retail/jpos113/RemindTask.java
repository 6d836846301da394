package com.wn.retail.jpos113;

import java.util.TimerTask;

import jpos.JposConst;

/**
 * Timer task that stops the scale's pending read with a timeout error.
 */
// toDo: make internal class to WnScaleMettler
class RemindTask extends TimerTask {

    WNScaleMettler timerScale = null;

    public RemindTask(WNScaleMettler absScale) {
        timerScale = absScale;
    }

    public void run() {
        if (WNScaleMettler.debugTime) System.out.println("RemindTask: ends now");

        // Runs on the Timer thread: stops the pending read first, then records JPOS_E_TIMEOUT as
        // its read error.
        WNScaleMettler.requestStop();
        WNScaleMettler.setReadError(JposConst.JPOS_E_TIMEOUT);

    }

}
