package com.velnonia.simplevibrolibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Thin wrapper around the system vibrator.
 */
public class SimpleVibro
{
    // Vibrator
    private Vibrator _vibrator = null;

    public SimpleVibro(Activity activity) throws Exception
    {
        if(activity == null)
        {
            throw new Exception("Activity must be not null!");
        }

        _vibrator = (Vibrator)activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    ///////////////////////////////////////////////////////////////////////////
    //          Vibro Methods
    ///////////////////////////////////////////////////////////////////////////

    // Does not check if the vibrator exists or if it is in working condition
    public void Cancel()
    {
        _vibrator.cancel();
    }

    // Will return true if Amplitude Control is supported
    public boolean HasAmplitudeControl()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return _vibrator.hasAmplitudeControl();
        return false;
    }

    // Will return true if the vibro exists
    public boolean HasVibro()
    {
        return _vibrator.hasVibrator();
    }

    // Below API 26 the amplitude is ignored
    public void OneShot(long durationMs, int amplitude)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            _vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amplitude));
        else
            _vibrator.vibrate(durationMs);
    }

    // Plays the pattern once; below API 26 the amplitudes are ignored
    public void Sequence(long[] timings, int[] amplitudes)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            _vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        else
            _vibrator.vibrate(timings, -1);
    }

}
