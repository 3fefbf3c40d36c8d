/*
 * Rotates the x and y values of each sensor event in place by the display's rotation at the time
 * of the event, then passes the same event to the wrapped listener. The z value and accuracy
 * changes pass through unchanged.
 */
package com.king.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.Surface;

/**
 * Turns readings on the device's axes into readings on the screen's axes for the display's
 * current rotation, and hands them on to the listener.
 */
public class RotationCompensatedListener implements SensorEventListener {
    private final SensorEventListener mListener;
    private final Display mDisplay;

    public RotationCompensatedListener(SensorEventListener listener, Display display) {
        mListener = listener;
        mDisplay = display;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both values are read first, because each case overwrites values[0] before it needs the
        // old values.
        final float x = event.values[0];
        final float y = event.values[1];
        switch (mDisplay.getRotation()) {
            // At ROTATION_90 a reading of x=0, y=1 becomes x=-1, y=0.
            case Surface.ROTATION_90:
                event.values[0] = -y;
                event.values[1] = x;
                break;
            case Surface.ROTATION_180:
                event.values[0] = -x;
                event.values[1] = -y;
                break;
            case Surface.ROTATION_270:
                event.values[0] = y;
                event.values[1] = -x;
                break;
            // ROTATION_0 leaves the values as they were.
            default:
                break;
        }
        mListener.onSensorChanged(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        mListener.onAccuracyChanged(sensor, accuracy);
    }
}
