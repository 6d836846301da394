package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.HashMap;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/**
 * Device Communication Access Layer for USB devices connected via HID class.
 * 
 */
public class USBHIDCommDeviceEKC extends IRetailDevice {
    /** SVN revision and date for version/revision reporting */
    public static final String SVN_REVISION = "$Revision: 637 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2009-02-27 13:46:00#$";

    private static final byte[] ENABLE_KEYLOCK = new byte[] { 0x11, 0x00, 0x01 };

    private static final byte[] DISABLE_KEYLOCK = new byte[] { 0x12, 0x00, 0x00 };

    private static final byte[] GET_CURRENT_KEY = new byte[] { 0x13, 0x00, 0x00 };

    /**
     * Maps a device description to the Handle shared by all instances with that description. It is
     * accessed under its own lock and entries are never removed; a Handle is replaced only once all
     * of its openers have closed it.
     */
    private static HashMap map = new HashMap();

    private boolean isClaimed = false;

    private boolean isEnabled = false;

    private boolean isOpened = false;

    /**
     * Nothing changes these two flags. Handle reads them from the instance that created it, so all
     * instances sharing a Handle use that first instance's settings.
     */
    private boolean confInvertedKey = true;

    private boolean confDeliverAsIs = false;

    private Handle handle = null;

    private WNLogger logger = null;

    /**
     * Sequence number within one Handle, 1 for the first opener. It is used only to tag trace
     * lines.
     */
    private int myId = 1;

    /**
     * Instantiate a USB communication access layer for the keyboard combined with an EKC.
     */
    public USBHIDCommDeviceEKC(String logicalDeviceName, OSServiceConfiguration configuration)
            throws JposException {
        this.logger = WNLibLoggerFactory.getLogger(USBHIDCommDeviceEKC.class.getName());

        // A new device object is built every time, but only one per description is kept in the
        // Handle while any instance has it open. Later ones serve only to read the description.
        final IRetailDevice tmpDevice = new USBHIDCommDevice(logicalDeviceName, configuration);

        // devices sharing the same description (index 1) share one handle
        final String ID = tmpDevice.getDescription(1);
        synchronized (map) {
            if (!map.containsKey(ID) || ((Handle) map.get(ID)).openedRef == 0) {
                map.put(ID, new Handle(tmpDevice));
            }
            handle = (Handle) map.get(ID);
            handle.open();
            myId = handle.getIncrementedCounter();
        }
        this.isOpened = true;
    }

    public void addEventListener(DCALEventListener listener) throws JposException {
        handle.addEventListener(listener);
    }

    public void removeEventListener(DCALEventListener listener) {
        handle.removeEventListener(listener);
    }

    public void claim() throws JposException {
        this.claim(0);
    }

    public void claim(int timeout) throws JposException {
        trace("claim called " + handle.getReferenceString());
        try {
            // The per-instance flag makes repeated claim calls add at most one claim reference to
            // the shared Handle. enable works the same way.
            if (!isClaimed) {
                handle.claim(timeout);
                isClaimed = true;
            }
        } catch (JposException je) {
            trace("claim throws Exception " + handle.getReferenceString() + ": " + je.getMessage());
            throw je;
        }

        trace("claim returns " + handle.getReferenceString());
    }

    public void close() throws JposException {
        trace("close called " + handle.getReferenceString());
        try {
            // This instance drops its enabled and claimed references first. The Handle closes the
            // device only for the last opener.
            if (isEnabled) {
                disable();
            }
            if (isClaimed) {
                release();
            }
            handle.close();
            isOpened = false;
        } catch (JposException je) {
            trace("close throws Exception " + handle.getReferenceString() + ": " + je.getMessage());
            throw je;
        }

        trace("close returns " + handle.getReferenceString());
    }

    public void enable() throws JposException {
        trace("enable called " + handle.getReferenceString());
        try {
            if (!isEnabled) {
                handle.enable();
                isEnabled = true;
            }
        } catch (JposException je) {
            trace("enable throws Exception " + handle.getReferenceString() + ": " + je.getMessage());
            throw je;
        }

        trace("enable returns " + handle.getReferenceString());
    }

    public void disable() throws JposException {
        trace("disable called " + handle.getReferenceString());
        try {
            if (isEnabled) {
                handle.disable();
                isEnabled = false;
            }
        } catch (JposException je) {
            trace("disable throws Exception " + handle.getReferenceString() + ": " + je.getMessage());
            throw je;
        }

        trace("disable returns " + handle.getReferenceString());
    }

    public void flush(int timeout) throws JposException {
        handle.getDevice().flush(timeout);
    }

    public String getDescription(int idx) {
        return handle.getDevice().getDescription(idx);
    }

    public OSServiceConfiguration getOSServiceConfiguration() {
        return handle.getDevice().getOSServiceConfiguration();
    }

    public boolean isClaimed() {
        return isClaimed;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isOpened() {
        return this.isOpened;
    }

    public int read(byte[] data, int offset, int length, int timeout) throws JposException {
        return handle.getDevice().read(data, offset, length, timeout);
    }

    /**
     * Disables first, so this instance never holds an enabled reference without a claimed one.
     */
    public void release() throws JposException {
        if (isEnabled) {
            disable();
        }
        if (isClaimed) {
            handle.release();
            isClaimed = false;
        }
    }

    public boolean write(byte[] buffer, int offset, int length, int timeout) throws JposException {
        // special cmd to read current key
        if (buffer != null && buffer.length > 0) {
            // Only the single byte 0x05 at offset 0 is accepted; it sends the three-byte key query
            // instead. Every other buffer returns false without touching the device.
            if (((int) (buffer[0]) == 0x05) && offset == 0 && length == 1) {
                return handle.getDevice().write(GET_CURRENT_KEY, 0, GET_CURRENT_KEY.length, timeout);
            }
        }

        // return false and trace warning
        trace("WARNING: ignored unknown command: " + TraceRetailDevice.transformFromByteArray(buffer, offset, length));
        return false;
    }

    public int writeRead(byte[] writeData, int writeOffset, int writeLength, byte[] readData, int readOffset,
            int readLength, int timeout) throws JposException {
        return handle.getDevice().writeRead(writeData, writeOffset, writeLength, readData, readOffset, readLength,
                timeout);
    }

    private void trace(String msg) {
        this.logger.trace(">>%d>> %s", new Object[] { new Integer(this.myId), msg });
    }

    /**
     * Reference counts shared by all instances with one description. Only the first claim or
     * enable, and the last release or close, reach the device. Clamping keeps enabledRef <=
     * claimedRef <= openedRef.
     */
    private class Handle implements DCALEventListener {
        private IRetailDevice device = null;

        private Vector listeners = new Vector();

        private int counter = 0;

        private int openedRef = 0;

        private int claimedRef = 0;

        private int enabledRef = 0;

        // 0: device online, 2: device not online, -1: unknown
        private int localPowerState = -1;

        private boolean registeredForEvents = false;

        public Handle(IRetailDevice device) {
            this.device = device;
        }

        /**
         * Not synchronized itself; it is called only inside the constructor's lock on the map.
         */
        private int getIncrementedCounter() {
            return ++this.counter;
        }

        private synchronized String getReferenceString() {
            return "(" + this.openedRef + "," + this.claimedRef + "," + this.enabledRef + ")";
        }

        public synchronized void open() {
            this.openedRef++;
        }

        public synchronized void close() throws JposException {
            // Only the last close touches the device. Errors from disable and release are
            // swallowed so that device.close is still reached.
            if (this.openedRef == 1) {
                try {
                    if (this.enabledRef > 0) {
                        this.disable();
                    }
                } catch (JposException e) {
                }
                try {
                    if (this.claimedRef > 0) {
                        this.release();
                    }
                } catch (JposException e) {
                }
                this.device.close();
            }

            if (openedRef > 0) {
                openedRef--;
            }

            if (this.enabledRef > this.openedRef) {
                this.enabledRef = this.openedRef;
            }
            if (this.claimedRef > this.openedRef) {
                this.claimedRef = this.openedRef;
            }
        }

        public synchronized void claim(int timeout) throws JposException {
            if (this.claimedRef == 0) {
                // The flag stops the Handle from registering itself twice with the device.
                if (!this.registeredForEvents) {
                    this.device.addEventListener(this);
                }
                this.registeredForEvents = true;
                this.device.claim(timeout);
            } else {
                // A second claimer is rejected unless the device was last reported online, which
                // includes the time before any status update. The first claimer is never checked.
                if (this.localPowerState != 0) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, 0, "cannot claim device: device disconnected..");
                }
            }

            this.claimedRef++;
        }

        public synchronized void release() throws JposException {
            if (this.claimedRef == 1) {
                try {
                    if (this.enabledRef > 0) {
                        this.disable();
                    }
                } catch (JposException e) {
                }

                this.device.release();

                this.device.removeEventListener(this);
                this.registeredForEvents = false;
            }

            if (this.claimedRef > 0) {
                this.claimedRef--;
            }

            if (this.enabledRef > this.claimedRef) {
                this.enabledRef = this.claimedRef;
            }
        }

        public synchronized void enable() throws JposException {
            // If the keylock write throws or returns false, the device is disabled again and the
            // exception propagates without counting this enable.
            if (this.enabledRef == 0) {
                // we have to enable the underlying device
                this.device.enable();
                // then enable the keylock
                try {
                    if (!this.device.write(ENABLE_KEYLOCK, 0, ENABLE_KEYLOCK.length, 1000)) {
                        throw new JposException(JposConst.JPOS_E_FAILURE, "send enable command failed");
                    }
                } catch (JposException je) {
                    // restore internal state
                    try {
                        this.device.disable();
                    } catch (Exception e) {
                        // nothing to do here - just swallow the exception
                    }
                    // and pass through the exception (to inform the enabling application)
                    throw je;
                }
            }

            this.enabledRef++;
        }

        public synchronized void disable() throws JposException {
            // Keylock errors are ignored, but an exception from device.disable propagates before
            // the count is decremented.
            if (this.enabledRef == 1) {
                // first disable the keylock, ignoring any error
                try {
                    this.device.write(DISABLE_KEYLOCK, 0, DISABLE_KEYLOCK.length, 1000);
                } catch (JposException e) {
                }

                // disable the underlying device
                this.device.disable();
            }

            if (this.enabledRef > 0) {
                this.enabledRef--;
            }
        }

        public IRetailDevice getDevice() {
            return this.device;
        }

        public void addEventListener(DCALEventListener listener) throws JposException {
            synchronized (this.listeners) {
                this.listeners.addElement(listener);
            }
        }

        public void removeEventListener(DCALEventListener listener) {
            synchronized (this.listeners) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    if (this.listeners.elementAt(i) == listener) {
                        this.listeners.remove(i);
                        i--;
                    }
                }
            }
        }

        public void errorOccurred(int errorCode, int errorCodeExtended, String message) {
            // error events are not forwarded
        }

        public void inputAvailable(byte[] data, int length) {
            // Rejects null data, a length beyond the buffer, and zero or negative lengths.
            if (data == null || data.length < length || length <= 0) {
                // we got an invalid request - return
                return;
            }

            byte[] newData = null;
            int newLength = 0;

            // pass through everything in deliver-as-is mode
            if (confDeliverAsIs) {
                // Strips the four leading bytes; for example, length 10 forwards the 6 bytes
                // data[4..9].
                newData = new byte[length - 4];
                newLength = newData.length;
                System.arraycopy(data, 4, newData, 0, newLength);
            }

            // EKC reports that it is disabled
            else if (length == 5 && data[0] == 0x05 && data[4] == 0x2D) { // 0x2d => '-'
                // this traces a note and forwards an empty event
                trace("NOTE: EKC is currently disabled (no keys are transmitted even if there is one connected)");
            }

            // cancel key pressed / EKC returns to normal mode
            else if (length == 5 && data[0] == 0x05 && data[4] == 0x21) { // 0x21 => '!'
                // return a data key which identifies the EKC as cancel
                newData = new byte[] { 0x01, 0x01, 0x16, 0x41, 0x57, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
                newLength = newData.length;
            }

            // read out the key
            else if (length > 5 && ((int) (data[0]) & 0xFF) > 5) {
                newData = new byte[5 + length - 4 - 1];
                newLength = newData.length;

                // set the pc id to 0x01
                newData[0] = 0x01;
                // set the pc source to 0x01
                newData[1] = 0x01;
                // set the data type to 0x16
                newData[2] = 0x16;
                // set to data key for PIN
                newData[3] = 0x41; // 0x41 => 'A'
                // set to mode "write"
                newData[4] = 0x57; // 0x57 => 'W'

                // add the key data, inverted if configured
                if (confInvertedKey) {
                    for (int i = 5; i < length; i++) {
                        newData[i] = data[length - 2 - (i - 5)];
                    }
                } else {
                    for (int i = 5; i < length; i++) {
                        newData[i] = data[i];
                    }
                }
            }

            // confirm received key press
            else if (length == 4 && data[0] == 0x04) {
                // nothing to do here - an empty event is forwarded
            }

            // everything else is an unexpected input which will be traced as a warning
            else {
                trace("WARNING: ignored unexpected input: " + TraceRetailDevice.transformFromByteArray(data, 0, length));
                return;
            }

            // finally: forward the event
            synchronized (this.listeners) {
                // Listeners run while the listeners lock is held, so adding or removing a listener
                // from another thread waits until delivery ends.
                for (int i = 0; i < this.listeners.size(); i++) {
                    ((DCALEventListener) this.listeners.elementAt(i)).inputAvailable(newData, newLength);
                }
            }

            if (length >= 4 && data[0] >= 4) {
            }
        }

        public void statusUpdateOccurred(int status) {
            // store our state
            if (status == JposConst.JPOS_PS_ONLINE) {
                // The keylock is sent again after a reconnect only while some instance holds it
                // enabled. A failure is only traced.
                this.localPowerState = 0;

                // if we are enabled and have been reconnected, restore
                // our enabled state now
                if (this.enabledRef > 0) {
                    try {
                        trace("NOTICE: reenabling keylock due to previous disconnect...");
                        if (!device.write(ENABLE_KEYLOCK, 0, ENABLE_KEYLOCK.length, 1000)) {
                            throw new Exception(" write returned false");
                        }
                    } catch (Exception e) {
                        trace("WARNING: cannot reenable keylock: " + e.getMessage());
                    }
                }
            } else {
                // Any status other than online counts as not online, which blocks further claims.
                this.localPowerState = 2;
            }

            // forward the event to our listeners
            synchronized (this.listeners) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    ((DCALEventListener) this.listeners.elementAt(i)).statusUpdateOccurred(status);
                }
            }
        }
    }
}
