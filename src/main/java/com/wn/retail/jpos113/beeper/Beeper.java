package com.wn.retail.jpos113.beeper;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Sounds a tone on the host's sound output (javax.sound). Where the machine has no audio line,
 * it traces that and waits the duration instead, so the callers' timing stays the same.
 */
public class Beeper
{
    private static final float SAMPLE_RATE = 8000f;
    private static final WNLogger logger = WNLibLoggerFactory.getLogger( Beeper.class.getName());

    /**
     * Returns when the tone has been played.
     *
     * @param duration  in milliseconds
     * @param frequency in Hertz
     */
    public static void beep( final int duration, final int frequency)
    {
        byte[] samples = new byte[(int) ( SAMPLE_RATE * Math.max( duration, 0) / 1000)];
        for( int i = 0; i < samples.length; i++)
        {
            samples[i] = (byte) ( 100 * Math.sin( 2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        AudioFormat format = new AudioFormat( SAMPLE_RATE, 8, 1, true, false);
        try
        {
            SourceDataLine line = AudioSystem.getSourceDataLine( format);
            line.open( format);
            line.start();
            line.write( samples, 0, samples.length);
            line.drain();
            line.close();
            logger.trace( "beep(duration = %d, frequency = %d) played", duration, frequency);
        }
        catch( LineUnavailableException | IllegalArgumentException | SecurityException e)
        {
            logger.trace( "beep(duration = %d, frequency = %d): no audio line (%s), waiting the duration", duration, frequency, e);
            try
            {
                Thread.sleep( Math.max( duration, 0));
            }
            catch( InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
