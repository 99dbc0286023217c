/*
 * Keeps the destination, the current location and the device heading as fields. Each setter and
 * each sensor event stores its value and calls invalidate, and onDraw then reads all three through
 * getNeedleAngle. The orientation listener lives only between attach and detach, so while the view
 * is off screen the heading keeps its last value, which is 0 before any event.
 */
package com.galrino.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial with a needle from its centre toward the destination. The needle is the bearing from the
 * current location, turned by the device's heading while the view is attached; without an
 * orientation sensor the top of the view is north.
 */
public class CompassView extends View implements SensorEventListener {

	private final Paint mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location mDestination;
	private Location mCurrentLocation;
	/** Degrees clockwise from north that the top of the device points to. */
	private float mHeading;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDialPaint.setColor(Color.DKGRAY);
		mDialPaint.setStyle(Paint.Style.STROKE);
		mDialPaint.setStrokeWidth(4);
		mNeedlePaint.setColor(Color.RED);
		mNeedlePaint.setStrokeWidth(12);
	}

	public void setDestination(Location destination) {
		mDestination = destination;
		invalidate();
	}

	public void setCurrentLocation(Location currentLocation) {
		mCurrentLocation = currentLocation;
		invalidate();
	}

	/** Degrees clockwise from the top of the view to the destination; 0 until both are known. */
	public float getNeedleAngle() {
		if (mDestination == null || mCurrentLocation == null) {
			return 0;
		}
		// Location.bearingTo gives degrees east of true north, from -180 to 180, and the heading
		// is subtracted without wrapping. A destination due west (-90) with the device facing 45
		// gives -135. A result below -180 still draws correctly, because the canvas can rotate by
		// any angle.
		return mCurrentLocation.bearingTo(mDestination) - mHeading;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (orientation != null) {
			sm.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For TYPE_ORIENTATION the first value is the azimuth in degrees.
		mHeading = event.values[0];
		invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Ninety percent of the shorter half-side keeps the stroke inside the view: a 200 by 300
		// view gives a radius of 90.
		float radius = Math.min(cx, cy) * 0.9f;
		canvas.drawCircle(cx, cy, radius, mDialPaint);
		canvas.save();
		// The needle is drawn pointing straight up and the canvas is turned about the centre. The
		// canvas is then restored so that later drawing is not rotated.
		canvas.rotate(getNeedleAngle(), cx, cy);
		canvas.drawLine(cx, cy, cx, cy - radius, mNeedlePaint);
		canvas.restore();
	}
}
