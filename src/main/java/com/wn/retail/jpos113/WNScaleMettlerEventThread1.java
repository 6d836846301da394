package com.wn.retail.jpos113;

import java.util.Vector;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/**  
 * Class WNScaleMettlerEventThread1 implements a thread for sending asynchronous events to the
 * application. The thread waits while no event can be sent and is woken up when new events
 * have been put into it.
 * <p>
 * This class is used only internally by the service class.
 */
class WNScaleMettlerEventThread1 extends Thread {

	/** The related scale service that is to be notified **/
	WNScaleMettler1 eventScale;

	/**
	 * Volatile so that a stop request set by another thread is seen by the loop.
	 */
	public volatile boolean shouldFinish = false;

	Vector Events = new Vector();

	/**
	 * Constructs an event thread for a scale service.
	 * 
	 * @param scale
	 *            scale service that is to be notified in case of events that are put into
	 *            the thread
	 */
	WNScaleMettlerEventThread1(final WNScaleMettler1 scale) {
		eventScale = scale;
	}

	/**
	 * Removes all outstanding events.
	 */
	public synchronized void clearAll() {
		Events.removeAllElements();
	}

	/**
	 * Adds an event to the list of outstanding events that are to be sent.
	 * 
	 * @param e
	 *            Event that is to be sent
	 */
	public synchronized void putEvent(final JposEvent e) {
		Events.addElement(e);
		if (WNScaleMettler1.debug || WNScaleMettler1.debugIntern) {
			System.out.println("WNScaleEventThread: putEvent()");
		}
		notify();
	}

	/**
	 * Removes and returns the oldest of all outstanding events if such an event exists.
	 * 
	 * @return Oldest outstanding event, else null
	 */
	public synchronized JposEvent getEvent() {
		if (Events.isEmpty()) {
			return null;
		}
		JposEvent e = (JposEvent) Events.firstElement();
		Events.removeElementAt(0);
		if (WNScaleMettler1.debug || WNScaleMettler1.debugIntern) {
			System.out.println("WNScaleEventThread: getEvent()");
		}
		return e;
	}

	/**
	 * Returnes the number of pending events.
	 * 
	 * @return Number of events that are pending
	 */
	public synchronized int getNumberOfEvents() {
		return Events.size();
	}

	/**
	 * Sends events to the application until the thread is told to finish.
	 */
	public void run() {
		try {
			if (WNScaleMettler1.debug || WNScaleMettler1.debugIntern) {
				System.out.println("WNScaleEventThread: starts now");
			}
			while (true && !shouldFinish) {
				boolean AllowToSend = false;
				// Unlike the other event thread, this also requires dataEventEnabled, so error,
				// status and DirectIO events are held back too while data events are disabled.
				AllowToSend = (eventScale.freezeEvents != true)
						&& (eventScale.deviceEnabled == true)
						&& eventScale.dataEventEnabled == true;
				if (AllowToSend) {
					JposEvent e = getEvent();
					if (e != null) {
						if (e instanceof DataEvent) {
							if (WNScaleMettler1.debugIntern) {
								System.out.println("WNScaleEventThread: fire DataEvent");
							}
							// Only a DataEvent clears dataEventEnabled and, with autoDisable,
							// deviceEnabled. Other event types leave both flags unchanged.
							eventScale.dataEventEnabled = false;
							if (eventScale.autoDisable) {
								eventScale.deviceEnabled = false;
							}
							eventScale.callbacks.fireDataEvent((DataEvent) e);
						} else if (e instanceof DirectIOEvent) {
							eventScale.callbacks.fireDirectIOEvent((DirectIOEvent) e);
						} else if (e instanceof ErrorEvent) {
							if (eventScale.getCIMData && (eventScale.jcim != null)) {
								final ErrorEvent tmpEvent = (ErrorEvent) e;
								// 2: monitoring entry of type "event"
								eventScale.jcim.addMonitoringEntry(
										2,
										tmpEvent.getErrorCode(), tmpEvent.getErrorCodeExtended(),
										"ErrorEvent fired", "");
							}
							eventScale.callbacks.fireErrorEvent((ErrorEvent) e);
						} else if (e instanceof OutputCompleteEvent) {
							eventScale.callbacks.fireOutputCompleteEvent((OutputCompleteEvent) e);
						} else if (e instanceof StatusUpdateEvent) {
							eventScale.callbacks.fireStatusUpdateEvent((StatusUpdateEvent) e);
						}
						continue;
					}
				}
				// nothing could be sent: optionally delay, then wait until notified
				if (WNScaleMettler1.eventThreadFinalizationDelay > 0) {
					try {
						Thread.sleep(WNScaleMettler1.eventThreadFinalizationDelay);
					} catch (final InterruptedException e) {
					}
				}
				synchronized (this) {
					// Checked under the monitor so the thread does not wait once a stop was
					// requested or a sendable event was queued before this block. An interrupt
					// during wait is swallowed, so it stops the thread only if shouldFinish is
					// set as well.
					if (!shouldFinish && !(AllowToSend && !Events.isEmpty())) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
				}
				if (WNScaleMettler1.debug || WNScaleMettler1.debugIntern) {
					System.out.println("WNScaleEventThread: wait came back");
				}
			}
		} catch (final Throwable t) {
			// Any Throwable, including one thrown by an application callback, ends the thread
			// after logging. Events still queued are then not delivered.
			eventScale.logger.error("EXCEPTION: EventThread terminated unexpectedly: " + t);
			t.printStackTrace();
		}
		eventScale.logger.trace("WNScaleEventThread: ends now!");
	}
}
