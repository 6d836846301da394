package com.wn.retail.jpos113;

import java.util.Vector;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/**  
 * Class WNScaleMettlerEventThread implements a thread for sending asynchronous events to the
 * application. The thread waits while no event can be sent and is woken up when new events
 * have been put into it.
 * <p>
 * This class is used only internally by the service class.
 */
class WNScaleMettlerEventThread extends Thread {

	/** The related scale service that is to be notified **/
	WNScaleMettler eventScale;

	/**
	 * Checked only at the top of the loop, so a thread blocked in wait() sees it only after a
	 * notify or an interrupt.
	 */
	public boolean shouldFinish = false;

	/**
	 * FIFO queue: added at the end, taken from index 0. It is touched only inside methods
	 * synchronized on this thread object.
	 */
	Vector Events = new Vector();

	/**
	 * Constructs an event thread for a scale service.
	 * 
	 * @param scale
	 *            scale service that is to be notified in case of events that are put into
	 *            the thread
	 */
	WNScaleMettlerEventThread(final WNScaleMettler scale) {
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
		if (WNScaleMettler.debug || WNScaleMettler.debugIntern) {
			System.out.println("WNScaleEventThread: putEvent()");
		}
		// Wakes run(), which waits on this same object's monitor.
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
		if (WNScaleMettler.debug || WNScaleMettler.debugIntern) {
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
	 * Returns the oldest event that may be sent now; data events are held while data events
	 * are disabled.
	 * 
	 * @param remove
	 *            true if the returned event is to be removed from the queue
	 * @return Oldest event that may be sent now, else null
	 */
	private synchronized JposEvent findDeliverableEvent(final boolean remove) {
		for (int i = 0; i < Events.size(); i++) {
			JposEvent e = (JposEvent) Events.elementAt(i);
			if (!(e instanceof DataEvent) || eventScale.dataEventEnabled) {
				if (remove) {
					Events.removeElementAt(i);
				}
				return e;
			}
		}
		return null;
	}

	/**
	 * Sends events to the application until the thread is told to finish.
	 */
	public void run() {
		if (WNScaleMettler.debug || WNScaleMettler.debugIntern) {
			System.out.println("WNScaleEventThread: starts now");
		}
		while (true && !shouldFinish) {
			boolean AllowToSend = false;
			// While events are frozen or the device is disabled, events stay queued and the thread
			// waits. Delivery resumes only on the next notify, which putEvent sends.
			AllowToSend = (eventScale.freezeEvents != true) && (eventScale.deviceEnabled == true);
			if (AllowToSend) {
				JposEvent e = findDeliverableEvent(true);
				if (e != null) {
					// A data event clears dataEventEnabled, and with autoDisable also
					// deviceEnabled, before it is fired. After one data event under autoDisable,
					// the next pass therefore finds the device disabled and waits.
					if (e instanceof DataEvent) {
						eventScale.dataEventEnabled = false;
						if (eventScale.autoDisable) {
							eventScale.deviceEnabled = false;
						}
						if (WNScaleMettler.debugIntern) {
							System.out.println("WNScaleEventThread: fire DataEvent");
						}
						eventScale.callbacks.fireDataEvent((DataEvent) e);
					} else if (e instanceof DirectIOEvent) {
						eventScale.callbacks.fireDirectIOEvent((DirectIOEvent) e);
					} else if (e instanceof ErrorEvent) {
						if (eventScale.useCIMAdapter && (eventScale.jcim != null)) {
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
					// Skips the wait so the queue drains one event after another while sending
					// stays allowed.
					continue;
				}
			}
			// nothing could be sent: wait until notified
			synchronized (this) {
				try {
					if (!AllowToSend || (findDeliverableEvent(false) == null)) {
						wait();
					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread once the loop condition is checked again.
					shouldFinish = true;
				}
			}
			if (WNScaleMettler.debug || WNScaleMettler.debugIntern) {
				System.out.println("WNScaleEventThread: wait came back");
			}
		}
		if (WNScaleMettler.debug || WNScaleMettler.debugIntern) {
			System.out.println("WNScaleEventThread: ends now");
		}
	}
}
