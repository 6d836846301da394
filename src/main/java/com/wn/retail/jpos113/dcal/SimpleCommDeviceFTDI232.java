package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.usb.WNPOSUSB;

import java.util.BitSet;

import jpos.JposConst;
import jpos.JposException;

/**
 * FTDI USB-to-serial chip support for COM emulation on USB.
 * Tailored for the FT232 chip.
 */
public class SimpleCommDeviceFTDI232 extends SharedCommDevice implements Runnable
{
  public static final String SVN_REVISION = "$Revision: 637 $";
  public static final String SVN_DATE = "$LastChangedDate:: 2009-02-27 13:46:00#$";


//  ----------------------------------------------------------------------------------------------------------
  volatile WNPOSUSB USB = null;
  private byte[] writeBuffer = new byte[1024];
  private int enableRef = 0;



  protected int translateBits(int b) { return 0; }
  protected int translateStopBits(String sb) { return 0; }
  protected int translateParity(String p) { return 0; }
  protected int translateFlowControl(String fl) { return 0; }
  protected void enableFlowControl( boolean flag) {  }

  /** Standard constructor.
   */
  public SimpleCommDeviceFTDI232(String param, OSServiceConfiguration regEntries)throws JposException 
  {
    super(param + ", forUSB", regEntries);
  // read optional parameter "readInterval" and convert to integer
    try
    {
      // A missing parameter gives 200. A non-integer leaves the field at its initializer value of
      // 200.
      String readIntervalTime = regEntries.getValue("readInterval");
      readInterval = readIntervalTime == null ? 200 : Integer.parseInt( readIntervalTime);
    }
    // If value from readInterval parameter is not an integer (maybe an empty String), then NumberFormatException is thrown
    catch (NumberFormatException e)
    {
      // Do nothing, readInterval will remain the default 200
    }
    if (debug) System.out.println("SimpleCommDeviceFTDI232: readInterval = "+readInterval); 
  }

  /** Closes the device.
   */
  public void close() throws JposException
  {
    if (debug) System.out.println("SimpleCommDeviceFTDI232.close() called, openRef=" + getOpenRef() + ".");
    if ( isOpened() == false)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceFTDI232: for port "+ getPortNameCOM() +"is closed.");
    }

    // For a non-shared device, close disables and releases first. Their errors are ignored so that
    // the close still goes ahead.
    if ( isShared == false && isEnabled() == true)
    {
      try { disable(); } catch (JposException je) {};
    }

    if ( isShared == false && isClaimed() == true)
    {
      try { release(); } catch (JposException je) {};
    }

    // The USB handle is closed only for the last open reference.
    if (getOpenRef() == 1)
    {
      if ( USB != null && USB.isOpened() == true)
      {
        USB.close();
      }
    }
    removeRef();
  }

  /** Equivalent to Claim(0).
   */
  public void claim() throws JposException { this.claim( 0); }
  /** Opens and initializes the device.
   */
  public void claim(int timeout) throws JposException
  {		
    int ret = 0;

    if (debug) System.out.println("SimpleCommDeviceFTDI232.claim(" + timeout + ") called.");

    if ( isOpened() == false)
	{
	  throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceFTDI232: for port "+ getPortNameCOM() +"is closed.");
    }

    // not shared and already claimed: nothing to do
    if ( isShared == false && isClaimed() == true)
    {
      if (debug) System.out.println("SimpleCommDeviceFTDI232.claim() - isShared...");
      return;
    }

    if ( isClaimed() == false)
    {
      if ( timeout == 0 ) timeout = 1;

      //open the USB interface with the parameters given
      USB = new WNPOSUSB();
      if (getUSBVendorID() >= 0 && getUSBProductID() >= 0) 
      {
        if (debug) System.out.println( "SimpleCommDeviceFTDI232.claim():  opening WNPOSUSB"
          + " vid=" + getUSBVendorID()
          + ", pid=" + getUSBProductID()
          + ", usbif=" + getUSBInterfaceNo() 
          );
        USB.setDeviceParams2(getUSBVendorID(), getUSBProductID(), getUSBInterfaceNo(), getUSBInstanceNo());
      }
      else
      {
        if (debug) System.out.println( "SimpleCommDeviceFTDI232.claim(): just opening WNPOSUSB with instance number");
        USB.setDeviceParams(0, getUSBInstanceNo());
      }

      // Negative means an error, with -10 meaning not connected. 1 means already claimed here. 2
      // means claimed by another application and maps to TIMEOUT.
      ret = USB.isClaimed();
      if (ret < 0)
      {
        if (ret == -10) throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, "error SimpleCommDeviceFTDI232 1: device not connected, cannot open physically port " + this.getPortNameCOM());
        else throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, "error SimpleCommDeviceFTDI232 1: cannot open physically port " + this.getPortNameCOM());
      }
      if (ret == 1) throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, "error SimpleCommDeviceFTDI232 1: already claimed, port " + this.getPortNameCOM());
      if (ret == 2) throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, "error SimpleCommDeviceFTDI232 1: already claimed by another application, port " + this.getPortNameCOM());

      ret = USB.open();
      if (ret < 0)
      {
        if (ret == -10) throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, "error SimpleCommDeviceFTDI232: device not connected, cannot open physically port " + this.getPortNameCOM());
        else throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, "error SimpleCommDeviceFTDI232: cannot open physically port " + this.getPortNameCOM());
      }
      if (debug) System.out.println( "SimpleCommDeviceFTDI232 claim(): USB.open() returns " + ret);
      
      ret = this.initializeFTDIChip();
      if (ret < 0)
      {
        USB.close();
        if (ret == -10) throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, "error SimpleCommDeviceFTDI232.initializeFTDIChip(): device not connected, cannot open physically port " + this.getPortNameCOM());
        else throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, "error SimpleCommDeviceFTDI232.initializeFTDIChip(): cannot open physically port " + this.getPortNameCOM());
      }
      if (debug) System.out.println( "SimpleCommDeviceFTDI232 claim(): initializeFTDIChip() returns " + ret);
      
      // flush() throws NOTCLAIMED while the claim count is 0, so the count is raised for its
      // duration. It is lowered again so that the single increment at the end counts this claim
      // once.
      incrementClaimRef();			// do before any sleep/flush
            
      // flush input buffers
      try
      {
        flush(1000);	// wait at most <milliseconds>
      }
      catch (JposException je)
      {
        USB.close();
        throw je;
      }
      finally
      {
        decrementClaimRef();
      }


      if (this.getAsyncThread() == true)
      {
        if (debug) System.out.println("SimpleCommDeviceFTDI232.claim(): starting async thread");

        // The new or still-running thread parks at its next wait point until enable() clears this
        // flag.
        letAsyncThreadWait = true;
        if (debug) System.out.println("SimpleCommDeviceFTDI232.claim(): letAsyncThreadWait=" + letAsyncThreadWait);

        finishAsyncThread = false;
        // The thread is started only once. run() clears asyncThreadWasStarted when it exits, so a
        // claim after a full release starts a new thread.
        if ( asyncThreadWasStarted == false)
        {
          asyncThread = new Thread(this);   // the async listener
          asyncThread.setName("SimpleCommDeviceFTDI232");
          asyncThread.start();
          asyncThreadWasStarted = true;
        }
      }
    }
    incrementClaimRef();
  }

  /**
   * release the Thread which was started in claim(timeout)
   */
  public void release() throws JposException
  {
    if (debug) System.out.println("SimpleCommDeviceFTDI232.release() called.");

    if ( isOpened() == false)
	{
	  throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceFTDI232: for port "+ getPortNameCOM() +" is closed.");
	}

    if ( isClaimed() == false)
	{
	  throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceFTDI232: for port "+ getPortNameCOM() +" is not claimed.");
	}

    if ( isShared == false && isEnabled() == true)
    {
      try { disable(); } catch (JposException je) {};
    }

    // If we were the master thread which actually talked with the USB port --> close it (don't care if not open)
    if (getClaimRef() == 1)
    {
      if (debug) System.out.println("SimpleCommDeviceFTDI232.release() : closing USB port.");
      
      USB.close();

      if (asyncThreadWasStarted)
      {
        if (debug) System.out.println("SimpleCommDeviceFTDI232.release() : stopping async thread.");
        // This is set before the waiting thread is woken, so the checks after both wait points in
        // run() see it and leave the loop. join() then blocks until run() has cleared USB and
        // asyncThreadWasStarted.
        finishAsyncThread = true;		// don't read more data from device

        synchronized ( this)
        {
          letAsyncThreadWait = false;		        // break the pending wait()
          notify();
        }
        try
        {
          if (debug) System.out.println("SimpleCommDeviceFTDI232.release() : AsyncThread.join().");
          asyncThread.join();   // wait for the async thread to exit its run() method
          if (debug) System.out.println("SimpleCommDeviceFTDI232.release() : AsyncThread.join() returned.");
        }
        catch ( InterruptedException e) {}
        asyncThread = null;
      }
    }

    // The claim check above guarantees this is at least 1 here.
    if (getClaimRef() > 0)
    {
      decrementClaimRef();
    }
  }

  /** Notifies driver to process input events.
   */
  public void enable() throws JposException
  {
    if (debug) System.out.println("SimpleCommDeviceFTDI232.enable() called, enableRef=" + enableRef);
    checkOpenClaimEnable( false);
    if ( isShared == false && isEnabled() == true)
    {
      return;
    }
    // Only the first enable wakes the thread. Nested enables just count.
    if (enableRef == 0 && this.getAsyncThread() == true)
    {
      if (debug) System.out.println("SimpleCommDeviceFTDI232.enable(): letAsyncThreadWait=false");
      // The end index is exclusive, so this sets bits 5 and 6 only. Before the first async enable
      // the mask is empty.
      lineStatusMask.set(5,7);
      if (debug) System.out.println("SimpleCommDeviceFTDI232.enable(): lineStatusMask is " + lineStatusMask.toString());
      synchronized ( this)
      {
        letAsyncThreadWait = false;		// break the pending wait()
        notify();
      }
    }
    enableRef++;
  }

  /** Notifies driver to not process input events.
   */
  public void disable() throws JposException
  {
    if (debug) System.out.println("SimpleCommDeviceFTDI232.disable() called, enableRef=" + enableRef);
    checkOpenClaimEnable( false);
    if ( isShared == false && isEnabled() == false)
    {
      return;
    }
    if ( enableRef == 0) return;
    // Only the last disable parks the thread, and it does so at its next wait point, so the block
    // currently being read is still delivered.
    if ( enableRef == 1 && this.getAsyncThread() == true)
    {
      // this will cause the Async thread to wait in run()
      letAsyncThreadWait = true;
    }
    if ( enableRef > 0) enableRef--;
  }

public boolean isEnabled()
  {
    return (enableRef > 0) ? true : false;
  }

  /** Writes bytes to the device in chunks of the write buffer size.
   *  @throws JposException if the data cannot be written
   */
  public boolean write(byte[] data,int offset, int bytes, int timeout) throws JposException
  {
    int ret = 0;
    checkOpenClaimEnable( true);
    int offs = 0;
    // Full 1024-byte chunks are sent only while more than one chunk remains, so the last piece is
    // always sent by the tail write. For example, 2500 bytes go out as 1024, 1024 and then 452.
    // 1024 bytes go out as one tail write. 0 bytes give one zero-length write.
    while ( offs + writeBuffer.length < bytes)   // write full chunks, the rest follows below
    {
      System.arraycopy(data, offset+offs, writeBuffer, 0, writeBuffer.length);
      ret = USB.write( writeBuffer, writeBuffer.length, timeout);
      if (ret < 0) break;
      offs += writeBuffer.length;
    }
    if (ret >= 0) 
    {
      System.arraycopy(data, offset+offs, writeBuffer, 0, bytes - offs);
      ret = USB.write( writeBuffer, bytes - offs, timeout);
    }
    if (ret < 0)
    {
      if (ret == -10) throw new JposException(JposConst.JPOS_E_FAILURE, ret, "error SimpleCommDeviceFTDI232: device not connected, cannot write to physically port " + this.getPortNameCOM());
      else throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, "error SimpleCommDeviceFTDI232: cannot write to physically port " + this.getPortNameCOM());
    }
    return true;
  }

  /** Reads bytes from the device.
   *  @return Returns the number of bytes read from the device
   *  @throws JposException if the data cannot be read
   */
  public int read(byte[] buffer,int offset, int maxBytes, int timeout) throws JposException
  {
    int ret = 0;
    checkOpenClaimEnable( true);
    // While the async thread runs it consumes all device input, so direct reads are refused.
    if (asyncThreadWasStarted) throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceFTDI232: PROGRAMMING ERROR: read() called for port "+ getPortNameCOM() +" although async thread is running");
    // USB.read() fills the buffer from index 0, so a nonzero offset is rejected.
    if (offset != 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceFTDI232: PROGRAMMING ERROR: read() offset!=0 !!! called for port "+ getPortNameCOM() +" although async thread is running");

    ret = USB.read( buffer, maxBytes, timeout);
    if (ret < 0)
    {
      if (ret == -10) throw new JposException(JposConst.JPOS_E_FAILURE, ret, "error SimpleCommDeviceFTDI232: device not connected, cannot read from physically port " + this.getPortNameCOM());
      else throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, "error SimpleCommDeviceFTDI232: cannot read from physically port " + this.getPortNameCOM());
    }
    // the first two bytes of each block contain status bytes from the FTDI chip
    if (ret >= 2)
    {
      System.arraycopy(buffer, 2, buffer, 0, ret - 2);
      ret -= 2;
    }
    return  ret;
  }

  /** Performs a port read and a port write at once. This version reads the device buffer after the write method.<br>
   *  @return Returns the number of bytes read from the device
   *  @throws JposException if writing or reading fails
   */
  public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout) throws JposException
  {
    int ret = 0;
    checkOpenClaimEnable( true);
    if (asyncThreadWasStarted) throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceFTDI232: PROGRAMMING ERROR: readWrite() called for port "+ getPortNameCOM() +" although async thread is running");
    if (dataOffset != 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceFTDI232: PROGRAMMING ERROR: writeRead() dataOffset!=0 !!! called for port "+ getPortNameCOM() +" although async thread is running");
    if (bufferOffset != 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceFTDI232: PROGRAMMING ERROR: writeRead() bufferOffset!=0 !!! called for port "+ getPortNameCOM() +" although async thread is running");

    try
    {
      if ( write(data, dataOffset, bytes, timeout) == false)
      {
        throw new JposException(JposConst.JPOS_E_FAILURE, "SimpleCommDeviceFTDI232: readWrite() cannot write data on port " + getPortNameCOM());
      }
      ret = read(buffer, bufferOffset, maxBytes, timeout);
    }
    catch( JposException je)
    {
      // Any write or read failure clears sharedFlag before the exception is passed on.
      sharedFlag = 0;
      throw je;
    }
    return ret;
  }

  /** Methode clears the internal buffers.<br>
   *  @throws JposException if the port cannot be flushed
   */
  public void flush(int timeout) throws JposException
  {
    boolean IsToBeEnabled = false;

    if (debug) System.out.println("SimpleCommDeviceFTDI232.flush(" + timeout + ") called");

    if (getOpenRef() == 0)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceFTDI232: flush() for port " + getPortNameCOM() + " is closed.");
    }
    if (getClaimRef() == 0)
    {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDeviceFTDI232: flush()  for port " + getPortNameCOM() + " is not claimed.");
    }

    masterThreadIsInFlush = true;
    if (debug) System.out.println("SimpleCommDeviceFTDI232.flush():masterThreadIsInFlush =true");

    try
    {
      this.clearError();

      // Reset both ports and clear all I/O buffers
      for( int i = 0; i < 2; i++)
      {
        int ret = USB.usbGenericSendRequest(64, FTDI_RESET, 0, 0, 0, 5000, inputData);
        if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Sending the reset command for SIOA returns : "+ret);
        if (ret < 0)
        {
          if (ret == -10) throw new JposException(JposConst.JPOS_E_FAILURE, ret, "error SimpleCommDeviceFTDI232: device not connected, cannot flush physically port " + this.getPortNameCOM());
          else throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, "error SimpleCommDeviceFTDI232: cannot flush physically port " + this.getPortNameCOM());
        }
        try { Thread.sleep(50);	} catch (InterruptedException e) {}

        ret = USB.usbGenericSendRequest(64, FTDI_RESET, 0, 2, 0, 5000, inputData);
        if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Sending the reset command for SIOB returns : "+ret);
        if (ret < 0)
        {
          if (ret == -10) throw new JposException(JposConst.JPOS_E_FAILURE, ret, "error SimpleCommDeviceFTDI232: device not connected, cannot flush physically port " + this.getPortNameCOM());
          else throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, "error SimpleCommDeviceFTDI232: cannot flush physically port " + this.getPortNameCOM());
        }
        try { Thread.sleep(50);	}	catch (InterruptedException e) {}
      }


      // enable temporarily so the input can be drained
      if ( this.isEnabled() == false)       
      {
        IsToBeEnabled = true;
        try { this.enable(); } catch (JposException je) { };
      }

      if (asyncThreadWasStarted == false)	    // ----------------------------- sync port I/O --------------------------------
      {
        // flush input buffer by reading until a block holds only the two status bytes
        {
          int readData = 0;
          do
          {
            readData = USB.read( this.inputData, this.inputData.length, 1000);
            if (readData < 0)
            {
              if (readData == -10) throw new JposException(JposConst.JPOS_E_FAILURE, readData, "error SimpleCommDeviceFTDI232: device not connected, cannot flush physically port " + this.getPortNameCOM());
              else throw new JposException(JposConst.JPOS_E_TIMEOUT, readData, "error SimpleCommDeviceFTDI232: cannot flush physically port " + this.getPortNameCOM());
            }
          } while (readData != 2);
        }
      }
      else					          // --------------------------  async port I/O  -----------------------------------
      {
        synchronized (this.syncMasterThreadIsInFlush)
        {
          // The wait ends when run() sees a read with no data, or after timeout ms. A timeout is not
          // reported as an error.
          try { this.syncMasterThreadIsInFlush.wait( timeout); } catch(Exception e) {}
        }
      }
    }
    finally
    {
      if (IsToBeEnabled)
      {
        try { this.disable(); } catch (JposException je) { };
      }
      masterThreadIsInFlush = false;
      if (debug) System.out.println("SimpleCommDeviceFTDI232.flush():masterThreadIsInFlush =false");
    }
  }

  /** Returns a description and status of the driver/ esp. USB related entries.
   */
  public String getDescription( int idx)
  {
    if (idx == 0)
    {
      StringBuffer pp = new StringBuffer( this.getPortNameCOM());
      if ( USB != null && USB.isOpened() == true)
      {
        String s0;
        pp.append( ",0=" + (s0 = USB.getStringDescriptor(0, 0)));
        int langId = 0;
        // attempt to get language ID from s0
        int x0 = s0 == null ? -1 : s0.indexOf( ":");
        // A language ID is taken only when the text has two colons. The part after the second
        // colon, up to the next space, is parsed with a default of 0. With one colon or none, the
        // ID stays 0.
        if (x0 > 0)    // "String descriptor 0, langid 0000: 04090000\n"
        {
          s0 = s0.substring( x0 + 1);
          x0 = s0.indexOf( ":");
          if (x0 > 0)    // "String descriptor 0, langid 0000: 04090000\n"
          {
            s0 = s0.substring( x0 + 1);
            x0 = s0.indexOf( ' ');
            if (x0 > 0) s0 = s0.substring( 0, x0);
            langId = WNPOSUSB.string2Int( s0, 0);
          }
        }

        pp.append( ",1=" + USB.getStringDescriptor(1, langId));
        pp.append( ",2=" + USB.getStringDescriptor(2, langId));
        pp.append( ",x80=" + USB.getStringDescriptor(128, langId));
        pp.append( ",x81=" + USB.getStringDescriptor(129, langId));
        pp.append( ",vpid=" + USB.getVendorProductId());
      }
      return "entry '" + getUsesName() + "', USB port (" + pp + ")"; 
    }
    // idx 1 gives just the port name. Any other idx gives an empty string.
    if (idx == 1) return this.getPortNameCOM(); 
    return "";
  }


  //
  // --------------------------------------- end of standard public methods -------------------------------------
  //


  private void clearError()
  {
  }

  /**
   * The checks run in this order: closed, then not claimed, then, only if requested, disabled.
   */
  private void checkOpenClaimEnable( boolean QueryEnabledAlso) throws JposException
  {
    if ( getOpenRef() == 0)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceFTDI232: for port "+ getPortNameCOM() +" is closed.");
    }
    if ( getClaimRef() == 0)
    {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDeviceFTDI232: for port "+ getPortNameCOM() +" is not claimed.");
    }
    if ( QueryEnabledAlso && enableRef == 0)
    {
      throw new JposException(JposConst.JPOS_E_DISABLED, "SimpleCommDeviceFTDI232: for port "+ getPortNameCOM() +" is not enabled.");
    }
  }

  /**
   * Returns the first negative result, or 0 after all requests succeed. The order is: reset twice,
   * then latency timer, modem control, flow control, baud rate and data format. It runs on claim
   * and again when run() detects reconnection.
   */
  private int initializeFTDIChip()
  {
    int ret = 0;

    //call usb reset port for both ports to clear out all buffers
    for( int i = 0; i < 2; i++)
    {
      ret = USB.usbGenericSendRequest(64, FTDI_RESET, 0, 0, 0, 5000, inputData);
      if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Sending the reset command for SIOA returns : "+ret);
      if (ret < 0)
      {
        return ret;
      }
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
      }
    
      ret = USB.usbGenericSendRequest(64, FTDI_RESET, 0, 2, 0, 5000, inputData);
      if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Sending the reset command for SIOB returns : "+ret);
      if (ret < 0)
      {
        return ret;
      }
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
      }
    }
    
    //set the latency timer to 255
    ret = USB.usbGenericSendRequest(64, FTDI_SET_LATENCY_TIMER, 255, 0, 0, 5000, inputData);
    if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Set the latency timer to 255 ms returns : "+ret);
    if (ret < 0)
    {
      return ret;
    }
    
    //Set the modem control register of the communications port
    // enable DTR & RTS line
    ret = USB.usbGenericSendRequest(64, FTDI_MODEM_CTRL, 771, 0, 0, 5000, inputData);
    if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Set the modem control register of the communications port returns : "+ret);
    if (ret < 0)
    {
      return ret;
    }
    
    //set the flow control of the communications port
    // no handshake
    ret = USB.usbGenericSendRequest(64, FTDI_SET_FLOW_CTRL, 0, 0, 0, 5000, inputData); 
    if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Set the flow control handshaking for the communications port returns : "+ret);
    if (ret < 0)
    {
      return ret;
    }
    
    //set the baudrate of the communications port
    ret = USB.usbGenericSendRequest(64, FTDI_SET_BAUD_RATE, 16696, 0, 0, 5000, inputData);
    if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Set baudrate returns : "+ret);
    if (ret < 0)
    {
      return ret;
    }
    
    //set the data characteristics of the communications port
    // 8 bits, no parity, 1 stopbit
    ret = USB.usbGenericSendRequest(64, FTDI_SET_DATA, 8, 0, 0, 5000, inputData); 
    if (debug) System.out.println("SimpleCommDeviceFTDI232.initializeFTDIChip(): Set data characteristics of the communications port returns : "+ret);
    if (ret < 0)
    {
      return ret;
    }

    return 0;
  }
  
  private static final int FTDI_RESET = 0;
  private static final int FTDI_MODEM_CTRL = 1;
  private static final int FTDI_SET_FLOW_CTRL = 2;
  private static final int FTDI_SET_BAUD_RATE = 3;
  private static final int FTDI_SET_DATA = 4;
  private static final int FTDI_SET_LATENCY_TIMER = 9;

  private BitSet lineStatusMask = new BitSet(8);

  private int readInterval = 200;	// default if parameter readInterval not set

  private static BitSet fromByteArray(byte[] bytes) 
  {
    final BitSet bits = new BitSet();
    for (int i = 0; i < bytes.length * 8; i++) 
    {
      // Bit i comes from byte i/8 counted from the end of the array, at bit position i%8. For the
      // single status byte 0x61 this sets bits 0, 5 and 6. The AND keeps only one bit, so bit 7 of
      // a negative byte still gives 128, which is > 0.
      if ((bytes[bytes.length - i / 8 - 1] & (1 << (i % 8))) > 0)
      {
        bits.set(i);
      }
    }
    return bits;
  }
  // ------------------------------------------------------------------------------------------------------
  


  private Thread asyncThread = null;
  /**
   * This one buffer takes both the async reads and the control-request data. A read returns at
   * most 128 bytes, which is 126 payload bytes.
   */
  private volatile byte[] inputData = new byte[128];
  private volatile boolean asyncThreadWasStarted = false;
  private volatile boolean finishAsyncThread = false;
  private volatile boolean letAsyncThreadWait = false;
  private Object syncMasterThreadIsInFlush = new Object();
  private boolean masterThreadIsInFlush = false;

  /** Methode triggers "InputAvailable" events (and "Error" events) of all listeners.
   *  Implements the ReaderThread.
   */
  public void run()
  {
    boolean isOffline = false;
    String lastErrMsg = "";

    if (debug) System.out.println("SimpleCommDeviceFTDI232.run(): started.");

    // loop until the application shuts down the device
    while ( finishAsyncThread == false)
    {
      int readData = 0;
      if ( USB != null)
      {
        if ( USB.isOpened() == false)
        {
          readData = USB.open(); // we use the result as "connected" flag - negative means disconnected
          if (readData >= 0 && isOffline == true)
          {
            if (debug) System.out.println( "SimpleCommDeviceFTDI232.run(): *** online **** (readData="+ readData +")");
            if ( this.initializeFTDIChip() >= 0)
            {
              fireStatusUpdateOccurred( JposConst.JPOS_SUE_POWER_ONLINE);
              isOffline = false;
            }
          }
        }
        if ( readData >= 0) 
        {
          readData = USB.read( inputData, inputData.length, this.getReadTimeout());
        }
        else
        {
          // device not available yet: wait a while before retrying
          synchronized ( this)
          {
            try { this.wait(1000); } catch (InterruptedException iex) {}
          }
        }
      }
      else readData = 0;
      // A read of 0 or less closes the port, so the next pass reopens it. The codes -10 and -4
      // count as disconnection. Other results raise an error event only while online.
      if ( readData <= 0)
      {
        if (debug) System.out.println( "SimpleCommDeviceFTDI232.run(): readData = " + readData + " --> check if disconnected");
        if ( USB.isOpened() == true)
        {
          if (debug) System.out.println( "SimpleCommDeviceFTDI232.run(): usb is opened --> close it");
          USB.close();
        }
        else if (debug) System.out.println( "SimpleCommDeviceFTDI232.run(): usb is not opened and readData=" + readData);
        if (readData == -10 || readData == -4) // disconnection (if we know)
        {
          if(debug) System.out.println( "SimpleCommDeviceFTDI232.run(): *** offline ****");
          if ( isOffline == false) fireStatusUpdateOccurred( JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
          isOffline = true;
          try { Thread.sleep(100); } catch (InterruptedException e)	{}
        }
        // other errors are reported only while online
        else if ( isOffline == false)
        {
          fireErrorOccurred( JposConst.JPOS_E_FAILURE, readData, "native error");
        }
        readData = 0; 
        sharedFlag = 0;			// we have no data to share
      }

      // check if flush() is waiting for read() to finish
      if ( masterThreadIsInFlush == true)
      {
        if ( readData == 0)
        {
          synchronized ( syncMasterThreadIsInFlush)
          {
            syncMasterThreadIsInFlush.notify();
          }
        }
        // Don't let other applications see garbage from the interface that our application wants to flush
        readData = 0;
      }

      // check for reasons to terminate the Reader thread
      if ( finishAsyncThread) break;		// finish because we are released (port closed)
      // check if this thread is disabled. If so, let it wait
      synchronized ( this)
      {
        if ( letAsyncThreadWait)
        {
          if (debug) System.out.println("SimpleCommDeviceFTDI232.run(): 1.letAsyncThreadWait="+ letAsyncThreadWait);
          try { wait(); } catch ( InterruptedException e) {}
        }
      }
      if ( finishAsyncThread) break;
      // discard data if flush() is waiting for read() to finish
      if ( masterThreadIsInFlush)
      {
        // Don't let other applications see garbage from the interface that our application wants to flush
        readData = 0;
      }

      // Each read block starts with two status bytes from the chip, and byte 1 is the line status.
      // For example, a 66-byte read gives 64 payload bytes. A 2-byte read carries status only. A
      // value of 0 or 1 gives a negative length, so neither branch runs and lastErrMsg keeps its
      // value.
      int inputDataLen = readData - 2; // the first two bytes of each block contains status bytes from the FTDI chip
      if (inputDataLen > 0)
      {
        if (debug) System.out.println("SimpleCommDeviceFTDI232.run(): fireInputAvailable(..,inputDataLen="+inputDataLen+")");
        byte[] sendData = new byte[inputDataLen];
        byte[] lineStatusData = new byte[1];

        // copy data for fireInputAvailable
        System.arraycopy(inputData,2,sendData,0,inputDataLen);
        // copy line status byte for later processing
        System.arraycopy(inputData,1,lineStatusData,0,1);

        fireInputAvailable(sendData, inputDataLen);

        // check if receive or parity error occured, then report it in an error event.        
        BitSet lineStatusBitSet = fromByteArray(lineStatusData);
        BitSet result = (BitSet)lineStatusBitSet.clone();
        // After enable() the mask holds bits 5 and 6, so the result is empty only when the status
        // byte has exactly those two bits set. Any other difference builds a message, but only
        // bits 1, 2, 3, 4 and 7 add text. A difference in bit 0, 5 or 6 alone ends with an empty
        // message and resets lastErrMsg.
        result.xor(lineStatusMask);
        if (!result.isEmpty())
        {
          String errMsg = "";

					if (lineStatusBitSet.get(1))
          {
            errMsg = "Overrun Error";
          }
          if (lineStatusBitSet.get(2))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Parity Error";
            }
            else
            {
              errMsg += ", Parity Error";
            }
          }
          if (lineStatusBitSet.get(3))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Framing Error";
            }
            else
            {
              errMsg += ", Framing Error";
            }
          }
          if (lineStatusBitSet.get(4))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Break Interrupt";
            }
            else
            {
              errMsg += ", Break Interrupt";
            }
          }
          if (lineStatusBitSet.get(7))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Error in RCVR FIFO";
            }
            else
            {
              errMsg += " and Error in RCVR FIFO";
            }
          }

          if (errMsg.length()>0)
          {
            if (debug) System.out.println("SimpleCommDeviceFTDI232.run(): Line status errors detected: "+errMsg);
            // only fire errors for each new error message
            if (lastErrMsg.compareTo(errMsg) != 0) fireErrorOccurred( JposConst.JPOS_E_FAILURE, 0, "Line status errors detected: " + errMsg);
            lastErrMsg = errMsg;
          }
          else
          {
            lastErrMsg = "";
          }
        }
        else
        {
          lastErrMsg = "";
        }
      }
      else if (inputDataLen == 0)
      {
        // check if receive or parity error occured, then report it in an error event.
        byte[] lineStatusData = new byte[1];

        // copy line status byte for later processing
        System.arraycopy(inputData,1,lineStatusData,0,1);

        BitSet lineStatusBitSet = fromByteArray(lineStatusData);
        BitSet result = (BitSet)lineStatusBitSet.clone();
        result.xor(lineStatusMask);
        if (!result.isEmpty())
        {
          String errMsg = "";

					if (lineStatusBitSet.get(1))
          {
            errMsg = "Overrun Error";
          }
          if (lineStatusBitSet.get(2))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Parity Error";
            }
            else
            {
              errMsg += ", Parity Error";
            }
          }
          if (lineStatusBitSet.get(3))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Framing Error";
            }
            else
            {
              errMsg += ", Framing Error";
            }
          }
          if (lineStatusBitSet.get(4))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Break Interrupt";
            }
            else
            {
              errMsg += ", Break Interrupt";
            }
          }
          if (lineStatusBitSet.get(7))
          {
            if (errMsg.length() == 0)
            {
              errMsg = "Error in RCVR FIFO";
            }
            else
            {
              errMsg += " and Error in RCVR FIFO";
            }
          }

          if (errMsg.length()>0)
          {
            if (debug) System.out.println("SimpleCommDeviceFTDI232.run(): Line status errors detected: "+errMsg);
            // only fire errors for each new error message
            if (lastErrMsg.compareTo(errMsg) != 0) fireErrorOccurred( JposConst.JPOS_E_FAILURE, 0, "Line status errors detected: " + errMsg);
            lastErrMsg = errMsg;
          }
          else
          {
            lastErrMsg = "";
          }
        }
        else
        {
          lastErrMsg = "";
        }
      }


      // check if this thread is disabled. If so, let it wait
      synchronized ( this)
      {
        if ( letAsyncThreadWait)
        {
          if (debug) System.out.println("SimpleCommDeviceFTDI232.run(): 2.letAsyncThreadWait="+ letAsyncThreadWait);
          try { wait(); } catch ( InterruptedException e) {}
        }
      }
      // pause between reads
      try { Thread.sleep( this.readInterval); } catch (InterruptedException e) {};	
    } // end of async thread

    // Clearing these lets a later claim() start a new thread and lets read() and writeRead() work
    // again.
    USB = null;
    asyncThreadWasStarted = false;	// can close the port and restart the async thread
    if (debug) System.out.println("SimpleCommDeviceFTDI232.run(): ends.");
  }

}
