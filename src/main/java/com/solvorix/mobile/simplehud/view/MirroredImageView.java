package com.solvorix.mobile.simplehud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MirroredImageView extends ImageView{
	private boolean isMirrored = false;
	
	public MirroredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override 
    protected void onDraw(Canvas canvas) { 
    	// Translating by the height and then scaling y by -1 maps y to height - y. This flips the
    	// image top to bottom within its own bounds.
    	if(isMirrored){
	        canvas.translate(0, getHeight()); //move the canvas to the bottom
	        canvas.scale(1, -1); //use the scale method from the canvas class
    	}
        //then call your superclass's onDraw method with the modified canvas... 
        super.onDraw(canvas); 
    }

	public boolean isMirrored() {
		return isMirrored;
	}

	/**
	 * Does not invalidate, so the change shows on the next draw.
	 */
	public void setMirrored(boolean isMirrored) {
		this.isMirrored = isMirrored;
	}
	
}
