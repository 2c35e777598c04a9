/*
 * Draws a speedometer: a square dial centered in the view with a colored rim, ticks labelled 0 to
 * 180 over a 270-degree arc, the speed as digits with its unit, a needle with a glowing hub, and
 * an optional warning icon. onSizeChanged passes the view size to fitDial, which sets dialSize, ox
 * and oy for every draw method. The setters only store values or change paints and never call
 * invalidate, so a change shows on the next redraw the caller asks for.
 */
package com.solvorix.mobile.simplehud.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.solvorix.mobile.simplehud.R;

public class SpeedoView extends View {
	/**
	 * Steps in the needle hub glow: drawNeedle draws fade+1 circles and divides by fade, so it
	 * must stay above zero.
	 */
	protected int fade=20;
	/**
	 * Top-left corner of the square dial inside the view, set by fitDial along with oy.
	 */
	protected int ox;
	protected int oy;
	protected int height;
	protected int width;	
	protected Paint mTickPaint;
	protected Paint mNeedlePaint;
	protected Paint mNeedlePaint2;
	protected Paint mSmallTickPaint;
	protected Paint mSmallTickPaint2;
	protected Paint mMediumTickPaint;
	protected Paint mBlack;
	private Drawable mCustomImage;	
	protected int dialSize;
	/**
	 * Not clamped: 240 turns the needle a full circle, back to the 0 mark.
	 */
	protected double speed=0;
	protected String unit = "kmh";
	protected boolean isMirrored = false;
	protected boolean warning = false;

	/**
	 * Angle of the 0 mark in degrees. Points sit at center minus (cos, sin) times a radius, so -90
	 * is the bottom, and larger angles run through left and top to the right at start+270.
	 */
	protected double start=-90;

	// constructors
	public SpeedoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	protected void init() {
		
		mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTickPaint.setColor(Color.WHITE);
		mTickPaint.setStrokeWidth(10);
		mTickPaint.setTextSize(50);

		mSmallTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSmallTickPaint.setColor(Color.rgb(80, 80, 80));
		mSmallTickPaint.setStrokeWidth(6);
		mSmallTickPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSmallTickPaint2.setColor(Color.rgb(40, 40, 40));
		mSmallTickPaint2.setStrokeWidth(6);

		mMediumTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMediumTickPaint.setColor(Color.rgb(180, 180, 180));
		mMediumTickPaint.setStrokeWidth(8);

		mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNeedlePaint.setColor(Color.rgb(255, 0, 0));
		mNeedlePaint.setStrokeWidth(6);
		mNeedlePaint.setTextSize(128);
		
		mNeedlePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNeedlePaint2.setColor(Color.rgb(255, 0, 0));
		mNeedlePaint2.setStrokeWidth(6);
		mNeedlePaint2.setTextSize(32);

		mBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBlack.setColor(Color.BLACK);

		// Only do this once!
		height = getHeight();
		// These read 0 in the constructor, as the view has no size yet; onSizeChanged sets the
		// real values and calls fitDial again.
		width = getWidth();
		fitDial();
		Resources res = getResources();
		mCustomImage = res.getDrawable(R.drawable.warning_icon);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Flips vertically about the view center, so every later draw is upside down; the warning
		// icon then lands at the bottom-left.
		if(isMirrored){
			canvas.scale(1, -1,  width / 2, height / 2);
		}
		
		// Painted in order, each over the last: background, rim and ticks, digits, needle, warning
		// icon.
		canvas.drawRect(0, 0, width, height, mBlack);
		drawTicks(canvas, mTickPaint, mSmallTickPaint, mMediumTickPaint);
		drawSpeed(canvas);
		drawNeedle(canvas, mNeedlePaint);
		drawWarning(canvas);
	}
	
	protected void drawWarning(Canvas canvas){
		if(warning){
			// Fixed 256-pixel square at the top-left, not scaled with the dial.
			mCustomImage.setBounds(new Rect(0, 0, 256, 256));
			mCustomImage.draw(canvas);
		}
	}

	protected void drawNeedle(Canvas canvas, Paint p) {
		// 1.5 degrees per unit, matching labels 20 apart every 30 degrees: speed 60 gives -90+90 =
		// 0, the left side.
		double rad = Math.toRadians(
				 (start)+speed*3d/2d);
		double radius=(dialSize/2)*0.93d;
		double iradius = 0;
		// With iradius 0 the start point is the dial center; the tip lies radius away along the
		// angle.
		double onArchX = radius - (Math.cos(rad)*iradius);
		double onArchY = radius - (Math.sin(rad)*iradius);

		double innerTickX = radius - (Math.cos(rad)*radius);
		double innerTickY = radius - (Math.sin(rad)*radius);

		double fromX = ox+(dialSize/2)-radius+onArchX;
		double fromY = oy+(dialSize/2)-radius+onArchY;
		double toX = ox+(dialSize/2)-radius+innerTickX;
		double toY = oy+(dialSize/2)-radius+innerTickY;

		Paint p2 = new Paint(p);
		int intColor=p.getColor();
		int r = Color.red(intColor);
		int g = Color.green(intColor);
		int b = Color.blue(intColor);
		int al = Color.alpha(intColor);
		int rgb=0;
		// Filled circles from radius 60 down to 40, largest first, each overdrawing the inside of
		// the last: with fade 20, i=20 gets none of the color and i=0 all of it, so the ring goes
		// from dark outside to the needle color. Alpha is kept.
		for(int i=fade;i>=0;i--){
			rgb=al;
			rgb=(rgb<<8)+r*(fade-i)/fade;
			rgb=(rgb<<8)+g*(fade-i)/fade;
			rgb=(rgb<<8)+b*(fade-i)/fade;
			
			p2.setColor(rgb);
			canvas.drawCircle((float)fromX, (float)fromY, (i+40), p2);
		}
		
		// Four lines from points 5 pixels either side of the center meet at one tip, making a
		// tapered needle.
		canvas.drawLine((float)fromX+5f, (float)fromY, (float)toX, (float)toY, p);
		canvas.drawLine((float)fromX-5f, (float)fromY, (float)toX, (float)toY, p);
		canvas.drawLine((float)fromX, (float)fromY+5f, (float)toX, (float)toY, p);
		canvas.drawLine((float)fromX, (float)fromY-5f, (float)toX, (float)toY, p);

		// second arm
		
		rad = Math.toRadians(
				 (start)+speed*3d/2d+180);
		// Short black stroke 35 to 50 pixels out on the side opposite the needle, marking the glow
		// ring there.
		radius=50d;
		iradius = 35;
		onArchX = radius - (Math.cos(rad)*iradius);
		onArchY = radius - (Math.sin(rad)*iradius);

		innerTickX = radius - (Math.cos(rad)*radius);
		innerTickY = radius - (Math.sin(rad)*radius);

		fromX = ox+(dialSize/2)-radius+onArchX;
		fromY = oy+(dialSize/2)-radius+onArchY;
		toX = ox+(dialSize/2)-radius+innerTickX;
		toY = oy+(dialSize/2)-radius+innerTickY;

		Paint black = new Paint(mBlack);
		black.setStrokeWidth(6);
		canvas.drawLine((float)fromX+5f, (float)fromY, (float)toX, (float)toY, black);
		canvas.drawLine((float)fromX-5f, (float)fromY, (float)toX, (float)toY, black);
		canvas.drawLine((float)fromX, (float)fromY+5f, (float)toX, (float)toY, black);
		canvas.drawLine((float)fromX, (float)fromY-5f, (float)toX, (float)toY, black);
		
		// second shadow
		rad = Math.toRadians(
				 (start)+speed*3d/2d);
		// Thinner stripe in 80% of each color channel (255 becomes 204), ending at 90% of the half
		// dial so it sits inside the main needle.
		radius=(dialSize/2)*0.9d;
		iradius = 0;
		onArchX = radius - (Math.cos(rad)*iradius);
		onArchY = radius - (Math.sin(rad)*iradius);

		innerTickX = radius - (Math.cos(rad)*radius);
		innerTickY = radius - (Math.sin(rad)*radius);

		fromX = ox+(dialSize/2)-radius+onArchX;
		fromY = oy+(dialSize/2)-radius+onArchY;
		toX = ox+(dialSize/2)-radius+innerTickX;
		toY = oy+(dialSize/2)-radius+innerTickY;

		Paint p3 = new Paint(p);
		p3.setStrokeWidth(3);
		intColor=p.getColor();
		r = Color.red(intColor);
		g = Color.green(intColor);
		b = Color.blue(intColor);
		al = Color.alpha(intColor);
		rgb=al;
		rgb=(rgb<<8)+r*(80)/100;
		rgb=(rgb<<8)+g*(80)/100;
		rgb=(rgb<<8)+b*(80)/100;
		p3.setColor(rgb);
		canvas.drawLine((float)fromX+3f, (float)fromY, (float)toX, (float)toY, p3);
		canvas.drawLine((float)fromX-3f, (float)fromY, (float)toX, (float)toY, p3);
		canvas.drawLine((float)fromX, (float)fromY+3f, (float)toX, (float)toY, p3);
		canvas.drawLine((float)fromX, (float)fromY-3f, (float)toX, (float)toY, p3);
		
		// fromX and fromY are still the center, so this black disk covers the hub and leaves the
		// glow ring from 40 to 60 showing.
		canvas.drawCircle((float) fromX, (float) fromY, 40, mBlack);
	
	}
	
	/**
	 * Anchors the digits 60% of the half dial straight below the center, 30 pixels right of it,
	 * with the unit at +80, +80 from that point; the speed is truncated to whole units.
	 */
	protected void drawSpeed(Canvas canvas) {
		// TODO: make adjustable, also as arc

		double rad = Math.toRadians(
				 (start));
		double radius=(dialSize/2)*0.6d;

		double innerTickX = radius - (Math.cos(rad)*radius);
		double innerTickY = radius - (Math.sin(rad)*radius);

		double toX = ox+(dialSize/2)-radius+innerTickX;
		double toY = oy+(dialSize/2)-radius+innerTickY;

		canvas.drawText(""+(int)speed, (float)toX+30, (float)toY, mNeedlePaint);

		canvas.drawText(unit, (float)toX+80, (float)toY+80, mNeedlePaint2);
	}
	
	protected void drawTicks(Canvas canvas, Paint bold, Paint small, Paint medium) {
		// Rim width fd is the 3% left outside the tick radius, rounded down: a 1000-pixel dial
		// gives 500-485 = 15.
		double radius=(dialSize/2)*0.97d;
		int fd = (int)((dialSize/2)-radius);
		
		canvas.drawCircle(ox+dialSize/2, oy+dialSize/2, dialSize/2, small);
		
		Paint p4 = new Paint(mNeedlePaint);
		int intColor=mNeedlePaint.getColor();
		int r = Color.red(intColor);
		int g = Color.green(intColor);
		int b = Color.blue(intColor);
		int al = Color.alpha(intColor);
		int rgb=0;
		// Circles shrink one pixel per step from the dial edge with color scaled by i/fd, so the
		// rim fades from the full needle color at the edge to near black inside; if fd is 0 the
		// loop is skipped and the gray circle above stays.
		for(int i=fd;i>0;i--){
			rgb=al;
			rgb=(rgb<<8)+(fd-(fd-i))*r/fd;
			rgb=(rgb<<8)+(fd-(fd-i))*g/fd;
			rgb=(rgb<<8)+(fd-(fd-i))*b/fd;
			
			p4.setColor(rgb);
			canvas.drawCircle(ox+dialSize/2, oy+dialSize/2, dialSize/2-(fd-i), p4);
		}
		
		canvas.drawCircle(ox+dialSize/2, oy+dialSize/2, dialSize/2-fd, mBlack);
		drawBoldTicks(canvas, bold);
		drawSmallTicks(canvas, small);
		drawMediumTicks(canvas, medium);
		drawNumbers(canvas, bold);
	}

	protected void drawBoldTicks(Canvas canvas, Paint p) {
		double radius=(dialSize/2)*0.97d;
		double iradius = radius*0.9d;

		// Start to start+270 in 30-degree steps, as the bound of 280 stops after start+270: 10
		// ticks, each 10% of the radius long.
		for (double i = start; i < start+280; i = i + 30) {
			double rad = Math.toRadians(i);
			double onArchX = radius - (Math.cos(rad)*iradius);
			double onArchY = radius - (Math.sin(rad)*iradius);

			double innerTickX = radius - (Math.cos(rad)*radius);
			double innerTickY = radius - (Math.sin(rad)*radius);

			double fromX = ox+(dialSize/2)-radius+onArchX;
			double fromY = oy+(dialSize/2)-radius+onArchY;
			double toX = ox+(dialSize/2)-radius+innerTickX;
			double toY = oy+(dialSize/2)-radius+innerTickY;

			canvas.drawLine((float)fromX, (float)fromY, (float)toX, (float)toY, p);
		}
	}

	protected void drawNumbers(Canvas canvas, Paint p) {
		double radius=(dialSize/2)*0.8d;
		float ooX=0f;
		float ooY=16f;
		
		for (double i = start; i < start+280; i = i+30) {

			double rad = Math.toRadians(i);
			double innerTickX = radius - (Math.cos(rad)*radius);
			double innerTickY = radius - (Math.sin(rad)*radius);

			double toX = ox+(dialSize/2)-radius+innerTickX;
			double toY = oy+(dialSize/2)-radius+innerTickY;

			// Degrees past start times 2/3: 30 gives 20, 270 gives 180.
			int sp = (((int)(i-start))/3)*2;
			// Three-digit labels move left by label minus 100 and lower; the offset then stays for
			// the larger labels after it, so 180 moves 80 left.
			if(sp>99){
				ooX=-(sp-100);
				ooY=22f;
			}
			
			canvas.drawText(sp+"", (float)toX+ooX, (float)toY+ooY, p);
		}
	}

	protected void drawSmallTicks(Canvas canvas, Paint p) {
		double radius=(dialSize/2)*0.97d;
		double iradius = radius*0.95d;

		// Halfway between the 15-degree marks, start+7.5 to start+262.5: 18 ticks.
		for (double i = start+7.5d; i < start+270; i = i + 15) {
			double rad = Math.toRadians(i);
			double onArchX = radius - (Math.cos(rad)*iradius);
			double onArchY = radius - (Math.sin(rad)*iradius);

			double innerTickX = radius - (Math.cos(rad)*radius);
			double innerTickY = radius - (Math.sin(rad)*radius);

			double fromX = ox+(dialSize/2)-radius+onArchX;
			double fromY = oy+(dialSize/2)-radius+onArchY;
			double toX = ox+(dialSize/2)-radius+innerTickX;
			double toY = oy+(dialSize/2)-radius+innerTickY;

			canvas.drawLine((float)fromX, (float)fromY, (float)toX, (float)toY, p);
		}
	}

	protected void drawMediumTicks(Canvas canvas, Paint p) {
		double radius=(dialSize/2)*0.97d;
		double iradius = radius*0.94d;

		for (double i = start+15d; i < start+270; i = i + 30) {
			double rad = Math.toRadians(i);
			double onArchX = radius - (Math.cos(rad)*iradius);
			double onArchY = radius - (Math.sin(rad)*iradius);

			double innerTickX = radius - (Math.cos(rad)*radius);
			double innerTickY = radius - (Math.sin(rad)*radius);

			double fromX = ox+(dialSize/2)-radius+onArchX;
			double fromY = oy+(dialSize/2)-radius+onArchY;
			double toX = ox+(dialSize/2)-radius+innerTickX;
			double toY = oy+(dialSize/2)-radius+innerTickY;

			canvas.drawLine((float)fromX, (float)fromY, (float)toX, (float)toY, p);
		}

	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		width = xNew;
		height = yNew;
		fitDial();
	}

	// fit the square dial into the view, centered
	protected void fitDial(){
		// 1080 by 1920 gives dialSize 1080, ox 0, oy 960-540 = 420.
		if(width > height){
			dialSize = height;
			ox=width/2-height/2;
			oy=0;
		}else{
			dialSize = width;
			ox=0;
			oy=height/2-width/2;
		}
	}
	
	public void setSpeed(double speed){
		this.speed=speed;
	}
	
	public void setTypeface(Typeface tf){
		mNeedlePaint.setTypeface(tf);
		mNeedlePaint2.setTypeface(tf);
		mTickPaint.setTypeface(tf);
	}
	
	/**
	 * Tints the needle, hub glow, rim and speed text; the tick and label paints keep their colors.
	 */
	public void setColor(int c){
		mNeedlePaint.setColor(c);
		mNeedlePaint2.setColor(c);
	}
	
	public void setWarning(boolean w){
		warning = w;
	}
	
	public void setMirrored(boolean m){
		isMirrored = m;
	}
	
	public void setUnit(String u){
		unit = u;
	}
}
