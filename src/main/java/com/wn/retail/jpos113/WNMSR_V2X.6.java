package com.wn.retail.jpos113;

import com.wn.retail.jpos113.dcal.DCALEventListener;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.MSRService113;

public class WNMSR_V2X extends ADSBase0113dMSR
		implements MSRService113, MSRConst, JposConst, DCALEventListener
{

	/**
	 * Holds one swipe. The slots are indexed by track minus one, and the fields below trackStatus
	 * are not written in this method.
	 */
	class MCard // data and status of a read card
	{
		int[] trackStatus = new int[3];
		String[] track = new String[3];
		int data;
		boolean error;
		int errorCode;
		int errorCodeEx;
		int errorLocus;
		int errorResponse;

		/**
		 * Tracks start as "" rather than null, so a track that is never read or set stays empty.
		 */
		public MCard()
		{
			for (int i = 0; i < track.length; i++)
			{
				track[i] = "";
			}
		}
	}

	// commands for ISO mag stripe reading
	private static final byte[] GET_MAG_ISO_T1 = new byte[]{0x02, 0x00, 0x04, 0x43, 0x36, 0x70, 0x31}; // track 1 data ISO
	private static final byte[] GET_MAG_ISO_T2 = new byte[]{0x02, 0x00, 0x04, 0x43, 0x36, 0x70, 0x32}; // track 2 data ISO
	private static final byte[] GET_MAG_ISO_T3 = new byte[]{0x02, 0x00, 0x04, 0x43, 0x36, 0x70, 0x33}; // track 3 data ISO
	private static final byte[] GET_MAG_ISO_T1_T2_T3 = new byte[]{0x02, 0x00, 0x04, 0x43, 0x36, 0x70, 0x37}; // all tracks data ISO
	private static final byte[] GET_MAG_ISO_T1_T2 = new byte[]{0x02, 0x00, 0x04, 0x43, 0x36, 0x70, 0x34}; // track 1+2 data ISO
	private static final byte[] GET_MAG_ISO_T1_T3 = new byte[]{0x02, 0x00, 0x04, 0x43, 0x36, 0x70, 0x35}; // track 1+3 data ISO
	private static final byte[] GET_MAG_ISO_T2_T3 = new byte[]{0x02, 0x00, 0x04, 0x43, 0x36, 0x70, 0x36}; // track 2+3 data ISO
	
	// ********************************************************
	// internal methods (data reader implementation)
	// ********************************************************

	/*************************************************/
	/* Card data handler                     */
	/*************************************************/

	protected int tracksToRead;

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true" (case
	 * ignored). It is read once, when the class loads.
	 */
	static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.MSRV2X_Intern");

	/**
	 * Read the track data from device.
	 * @param mc card object receiving the track data and status
	 * @return the device response message
	 * @throws JposException
	 */
	private MSRV2XMessage readTracksData(MCard mc) throws JposException
	{
		// Sends one read command chosen by tracksToRead and fills only the MCard slots for the
		// tracks asked for. The other slots keep their values. Index 0 is track 1, 1 is track 2
		// and 2 is track 3. Returns the last device message, which is positive, negative or empty.
		MSRV2XMessage resultMessage = new MSRV2XMessage();
		String RDT = ""; // command response

		trace_User_Method("readTracksData(...): started");
		// Any tracksToRead value not matched below, including the all-tracks constant, falls to
		// the default case and reads all three tracks.
		switch (tracksToRead)
		{
			case MSRConst.MSR_TR_1: // get track 1 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1, "getTrack1");
				if (resultMessage.isEmpty()) // read/send failed
				{
					// The status is set before the trace-and-throw call, so the card records the
					// failure even if that call throws.
					mc.trackStatus[0] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack1 error (read returned null)"));
				}
				else if (resultMessage.isPositive()) // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (debugIntern)
					{
						System.out.println("readTracksData(...): getTrack1 response Data = " + RDT);
					}
						
					// Single-track positive layout: char 0 is the track id, chars 1-2 are the
					// error code, chars 3-5 are a three-digit length, and data starts at char 6.
					// This assumes the response data is not empty, since charAt(0) on an empty
					// string throws.
					if (RDT.charAt(0) == '1') // track 1 data
					{ 
						if (RDT.substring(1, 3).equals("00"))
						{ // error level 0
							if (!RDT.substring(3, 6).equals("000"))
							{ // data exists, read data
								// The parsed length is only printed. The track data is taken as
								// everything from char 6 to the end.
								int trackLength = Integer.parseInt(RDT.substring(3, 6)); // get track 1 length
								if (debugIntern)
								{
									System.out.println("readTracksData(...): track1 length = " + trackLength);
								}
								mc.trackStatus[0] = JPOS_SUCCESS;               
								mc.track[0] = new String(RDT.substring(6)); // get track 1 data
							}
							else // no mag data
							{
								// In the track-1-only read, no data counts as success with an
								// empty track. The other cases below store 201 instead and log an
								// exception trace.
								mc.trackStatus[0] = JPOS_SUCCESS;
								mc.track[0] = "";                               // no mag stripe data
								if (debugIntern)
								{
									System.out.println("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(3, 6));
								}
							}
						}
						else
						{
							// A nonzero error code is mapped through getTrackErrorType. The track
							// is cleared only when the mapped type is 0; otherwise the track
							// string is left as it was.
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							else // magnetic data error
							{
								trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)));
							}
						}
					}
					else // not track 1 data
					{
						mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
						trace_User_Exception("readTracksData(...): getTrack1 error (should get only track1 !! But got " + RDT.charAt(0) + " !)");
					}
				}
				else // command error (E character response)
				{
					// A negative response carries its code in RES, not in the response data, so it
					// is mapped from getRES().
					mc.trackStatus[0] =  getTrackErrorType(resultMessage.getRES());
					if (mc.trackStatus[0] == 0)
					{
						mc.track[0] = "";
					}                   
					trace_User_Exception("readTracksData(...): getTrack1 error (negative response) --> "+ resultMessage.getRES() + " : " + resultMessage.getRESTranslated());
				}
				break;
								
			case MSRConst.MSR_TR_2: // get track 2 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T2, "getTrack2");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[1] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack2 error (read returned null)"));
				}
				else if (resultMessage.isPositive()) // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (debugIntern)
					{
						System.out.println("readTracksData(...): getTrack2 response Data = " + RDT);
					}
					
					if (RDT.charAt(0) == '2') // track 2 data
					{ 
						if (RDT.substring(1, 3).equals("00"))
						{ // error level 0
							if (!RDT.substring(3, 6).equals("000"))
							{ // data exists, read data
								int trackLength = Integer.parseInt(RDT.substring(3, 6)); // get track 2 length
								if(debugIntern)
								{
									System.out.println("readTracksData(...): track2 length = " + trackLength);
								}
								mc.trackStatus[1] = JPOS_SUCCESS;                
								mc.track[1] = new String(RDT.substring(6)); // get track 2 data
							}
							else // no mag data
							{
								// Unlike the track-1-only read, no data on track 2 gives status
								// 201 and leaves the track string unchanged.
								mc.trackStatus[1] = 201;
								trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(3, 6));
							}
						}
						else
						{
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(1, 3));
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							else // magnetic data error
							{
								trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
							}
						}
					}
					else // not track 2 data
					{
						mc.trackStatus[1] =JPOS_E_FAILURE;                  // unexpected result
						trace_User_Exception("readTracksData(...): getTrack2 error (should get only track2 !! But got " + RDT.charAt(0) + " !)");
					}
				}
				else // command error (E character response)
				{
					mc.trackStatus[1] = getTrackErrorType(resultMessage.getRES());
					if (mc.trackStatus[1] == 0)
					{
						mc.track[1] = "";
					}
					trace_User_Exception("readTracksData(...): getTrack2 error (negative response) --> " + resultMessage.getRES() + " : " + resultMessage.getRESTranslated());
				}
				break;
								
			case MSRConst.MSR_TR_1_2: // get tracks 1 and 2 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1_T2, "getTracks1_2");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[0] = JPOS_E_FAILURE;
					mc.trackStatus[1] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks1_2 error (read returned null)"));
				}
				else // check result
				{
					// The response data is read before the positive check because the negative
					// branch also parses its error codes.
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						int track1Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks1_2 response Data = " + RDT);
						}
						// Two-track layout: char 0 is the id, chars 1-2 and 3-4 are the error
						// codes of the first and second track, chars 5-7 and 8-10 are their
						// lengths, and data starts at 11. Example: "4000000300" + "2ABC12" gives
						// track 1 = chars 11-13 "ABC" and track 2 = chars 14-15 "12".
						if (RDT.charAt(0) == '4') // tracks 1 and 2 data
						{ 
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(5, 8).equals("000"))
								{ // 1st track (1) data exists, read data
									// track1Length stays 0 when track 1 has an error or no data,
									// so track 2 is then read starting at char 11.
									track1Length = Integer.parseInt(RDT.substring(5, 8));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track1 length = " + track1Length);
									}
									mc.trackStatus[0] = JPOS_SUCCESS;
									mc.track[0] = new String(RDT.substring(11, 11 + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[0] = 201;
									trace_User_Exception("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(5, 8));
								}
							}
							else
							{
								mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[0] == 0)
								{
									mc.track[0] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							// The second track's error code is checked on its own; one track
							// failing does not stop the other from being parsed.
							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(8, 11).equals("000"))
								{ // 2nd track (2) data exists, read data
									int track2Length = Integer.parseInt(RDT.substring(8, 11));
									if (debugIntern)
									{
										System.out.println("readTracksData(...): track2 length = " + track2Length);
									}
									mc.trackStatus[1] = JPOS_SUCCESS;
									// Track 2 starts right after track 1's data, so its window
									// depends on track1Length set above.
									mc.track[1] = new String(RDT.substring(11 + track1Length, 11 + track2Length + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[1] = 201;
									trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(8, 11));
								}
							}
							else
							{
								mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[1] == 0)
								{
									mc.track[1] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}
						}
						else // not tracks 1 and 2 data
						{
							mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[1] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2 error (should get only tracks 1 and 2 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else
					{ // command error (E character response)
						// A negative response with at least 5 chars carries the two error codes at
						// the same offsets as a positive one, chars 1-2 and 3-4.
						if (RDT.length() >= 5)
						{ // received both track 1 and track 2 error codes
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks1_2 error (negative response) -->\n     #1: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #2: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)));
						}
						else
						{ // unspecified command error
							// A shorter negative response has no per-track codes, so both tracks
							// are marked as failed.
							mc.trackStatus[0] = JPOS_E_FAILURE;
							mc.trackStatus[1] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
									
			case MSRConst.MSR_TR_3: // get track 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T3, "getTrack3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack3 error (read returned null)"));
				}
				else if (resultMessage.isPositive()) // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (debugIntern)
					{
						System.out.println("readTracksData(...): getTrack3 response Data = " + RDT);
					}
					if (RDT.charAt(0) == '3') // track 3 data
					{ 
						if (RDT.substring(1, 3).equals("00"))
						{ // error level 0
							if (!RDT.substring(3, 6).equals("000"))
							{ // data exists, read data
								int trackLength = Integer.parseInt(RDT.substring(3, 6)); // get track 3 length
								if (debugIntern)
								{
									System.out.println("readTracksData(...): track3 length = " + trackLength);
								}
								mc.trackStatus[2] = JPOS_SUCCESS;               
								mc.track[2] = new String(RDT.substring(6)); // get track 3 data
							}
							else // no mag data
							{
								mc.trackStatus[2] = 201;
								trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(3, 6));
							}
						}
						else
						{
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(1, 3));
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							else // magnetic data error
							{
								trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
							}
						}
					}
					else // not track 3 data 
					{
						mc.trackStatus[2] = JPOS_E_FAILURE;                 // unexpected result
						trace_User_Exception("readTracksData(...): getTrack3 error (should get only track3 !! But got " + RDT.charAt(0) + " !)");
					}
				}
				else // command error (E character response)
				{
					mc.trackStatus[2] = getTrackErrorType(resultMessage.getRES());
					if (mc.trackStatus[2] == 0)
					{
						mc.track[2] = "";
					}
					trace_User_Exception("readTracksData(...): getTrack3 error (negative response) --> " + resultMessage.getRES() + ": " + resultMessage.getRESTranslated());
				}
				break;
								
			case MSRConst.MSR_TR_1_3: // get tracks 1 and 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1_T3, "getTracks1_3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[0] = JPOS_E_FAILURE;
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks1_3 error (read returned null)"));
				}
				else // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						int track1Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks1_3 response Data = " + RDT);
						}							
						// Same layout as tracks 1+2 with id '5': the second length field, chars
						// 8-10, and the second data window belong to track 3.
						if (RDT.charAt(0) == '5') // tracks 1 and 3 data
						{ 
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(5, 8).equals("000"))
								{ // 1st track (1) data exists, read data
									track1Length = Integer.parseInt(RDT.substring(5, 8));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track1 length = " + track1Length);
									}
									mc.trackStatus[0] = JPOS_SUCCESS;
									mc.track[0] = new String(RDT.substring(11, 11 + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[0] = 201;
									trace_User_Exception("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(5, 8));
								}
							}
							else
							{
								mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[0] == 0)
								{
									mc.track[0] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(8, 11).equals("000"))
								{ // 2nd track (3) data exists, read data
									int track3Length = Integer.parseInt(RDT.substring(8, 11));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track3 length = " + track3Length);
									}
									mc.trackStatus[2] = JPOS_SUCCESS;
									// Track 3 begins at 11 + track1Length; track1Length is 0 if
									// track 1 gave no data.
									mc.track[2] = new String(RDT.substring(11 + track1Length, 11 + track3Length + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[2] = 201;
									trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(8, 11));
								}
							}
							else
							{
								mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[2] == 0)
								{
									mc.track[2] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}
						}
						else // not tracks 1 and 3 data
						{
							mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_3 error (should get only tracks 1 and 3 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else // command error (E character response)
					{ 
						if (RDT.length() >= 5)
						{ // received both track 1 and track 3 error codes
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks1_3 error (negative response) -->\n     #1: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #3: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)));
						}
						else
						{ // unspecified command error
							mc.trackStatus[0] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_3 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
									
			case MSRConst.MSR_TR_2_3: // get tracks 2 and 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T2_T3, "getTracks2_3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[1] = JPOS_E_FAILURE;
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks2_3 error (read returned null)"));
				}
				else // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						int track2Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks2_3 response Data = " + RDT);
						}
						// Same layout with id '6': the first fields are track 2 and the second are
						// track 3.
						if (RDT.charAt(0) == '6') // tracks 2 and 3 data
						{ 
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(5, 8).equals("000"))
								{ // 1st track (2) data exists, read data
									track2Length = Integer.parseInt(RDT.substring(5, 8));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track2 length = " + track2Length);
									}
									mc.trackStatus[1] = JPOS_SUCCESS;
									mc.track[1] = new String(RDT.substring(11, 11 + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[1] = 201;
									trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(5, 8));
								}
							}
							else
							{
								mc.trackStatus[1] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[1] == 0)
								{
									mc.track[1] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(8, 11).equals("000"))
								{ // 2nd track (3) data exists, read data
									int track3Length = Integer.parseInt(RDT.substring(8, 11));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track3 length = " + track3Length);
									}
									mc.trackStatus[2] = JPOS_SUCCESS;
									// Track 3 begins at 11 + track2Length; track2Length is 0 if
									// track 2 gave no data.
									mc.track[2] = new String(RDT.substring(11 + track2Length, 11 + track3Length + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[2] = 201;
									trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(8, 11));
								}
							}
							else
							{
								mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[2] == 0)
								{
									mc.track[2] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}
						}
						else // not tracks 2 and 3 data
						{
							mc.trackStatus[1] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks2_3 error (should get only tracks 2 and 3 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else // command error (E character response)
					{
						if (RDT.length() >= 5)
						{ // received both track 2 and track 3 error codes
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks2_3 error (negative response) -->\n     #2: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #3: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)));
						}
						else
						{ // unspecified command error
							mc.trackStatus[1] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks2_3 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
									
			default: // get track 1, 2 and 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1_T2_T3, "getTracks1_2_3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[0] = JPOS_E_FAILURE;
					mc.trackStatus[1] = JPOS_E_FAILURE;
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks1_2_3 error (read returned null)"));
				}
				else // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						// Both stay 0 when their track has no data, so later tracks shift left by
						// nothing.
						int track1Length = 0;
						int track2Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks1_2_3 response Data = " + RDT);
						}
						// Three-track layout: char 0 is the id '7', then three error codes at 1-2,
						// 3-4 and 5-6, three lengths at 7-9, 10-12 and 13-15, and data from 16.
						// Example: lengths "003","002","001" with data "ABC12X" give "ABC" at
						// 16-18, "12" at 19-20 and "X" at 21.
						if (RDT.charAt(0) == '7') // track 1, 2 and 3 data
						{
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(7, 10).equals("000"))
								{ // 1st track (1) data exists, read data
									track1Length = Integer.parseInt(RDT.substring(7, 10));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track1 length = " + track1Length);
									}
									mc.trackStatus[0] = JPOS_SUCCESS;
									mc.track[0] = new String(RDT.substring(16, 16 + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[0] = 201;
									trace_User_Exception("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(7, 10));
								}
							}
							else
							{
								mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[0] == 0)
								{
									mc.track[0] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(10, 13).equals("000"))
								{ // 2nd track (2) data exists, read data
									track2Length = Integer.parseInt(RDT.substring(10, 13));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track2 length = " + track2Length);
									}
									mc.trackStatus[1] = JPOS_SUCCESS;
									mc.track[1] = new String(RDT.substring(16 + track1Length, 16 + track1Length + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[1] = 201;
									trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(10, 13));
								}
							}
							else
							{
								mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[1] == 0)
								{
									mc.track[1] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}

							if (RDT.substring(5, 7).equals("00"))
							{ // error level 0
								if (!RDT.substring(13, 16).equals("000"))
								{ // 3rd track (3) data exists, read data
									int trackLength = Integer.parseInt(RDT.substring(13, 16));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track3 length = " + trackLength);
									}
									mc.trackStatus[2] = JPOS_SUCCESS;
									// The end offset adds all three lengths. The start adds only
									// the two earlier ones.
									mc.track[2] = new String(RDT.substring(16 + track1Length + track2Length, 16 + trackLength + track1Length + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[2] = 201;
									trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(13, 16));
								}
							}
							else
							{
								mc.trackStatus[2] = getTrackErrorType(RDT.substring(5, 7));
								if (mc.trackStatus[2] == 0)
								{
									mc.track[2] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(5, 7) + ": " + getErrorDescription(RDT.substring(5, 7)));
								}
							}

						}
						else // not tracks 1, 2 and 3 data
						{
							mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[1] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2_3 error (should get only tracks 1, 2 and 3 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else // command error (E character response)
					{
						// All three error codes need at least 7 chars. A shorter negative response
						// marks every track as failed.
						if (RDT.length() >= 7)
						{ // received track 1, 2 and 3 error codes
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(5, 7));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks1_2_3 error (negative response) -->\n     #1: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #2: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)) + "\n     #3: " + RDT.substring(5, 7) + " : " + getErrorDescription(RDT.substring(5, 7)));
						}
						else
						{ // unspecified command error    
							mc.trackStatus[0] = JPOS_E_FAILURE;
							mc.trackStatus[1] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2_3 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
		}
		trace_User_Method("readTracksData(...): finished");
		
		// resultMessage always holds the sendCommand result here, because every case, including
		// the default, reassigns it.
		return resultMessage;
	}
	
}
