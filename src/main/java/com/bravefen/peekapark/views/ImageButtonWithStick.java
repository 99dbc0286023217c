/*
 * Image button that paints a semi-transparent black vertical bar, centered horizontally and rising
 * from the bottom edge, before the superclass draws its own content.
 */
package com.bravefen.peekapark.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonWithStick extends ImageButton{
	/**
	 * The stick's thickness and height are both fractions of the view's height, not its width.
	 */
	public final static float THICHNESS_PERCENTAGE = 0.1f;
	public final static float HEIGHT_PERCENTAGE = 0.3f;
	
	
    public ImageButtonWithStick(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ImageButtonWithStick(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImageButtonWithStick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
    }

    @Override protected void onDraw(Canvas canvas) {
		int width;
		int height;
		float sticHeight;
		float stickThichness;
		float stickStartX;
		Paint p;
		
		width = getWidth();
		height = getHeight();
		stickThichness = height * THICHNESS_PERCENTAGE;
		sticHeight = height * HEIGHT_PERCENTAGE;
		// For a 200x100 view: thickness 10, stick height 30, startX 100 - 5 = 95, so the bar spans
		// x 95..105 and y 70..100; width / 2 is integer division, so an odd width loses half a
		// pixel.
		stickStartX = width / 2 - stickThichness / 2;
		p = new Paint();
		p.setColor(getResources().getColor(android.R.color.black));
		// Alpha 180 of 255 keeps black but lets the background show through.
		p.setAlpha(180);
		
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(5);
		// Semi-transparent stick at the bottom center, drawn under the button image
		canvas.drawRect(stickStartX,
				height - sticHeight, 
				stickStartX + stickThichness,
				height,
				p);
		
		super.onDraw(canvas);

    }

}
