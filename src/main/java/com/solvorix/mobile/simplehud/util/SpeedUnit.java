/*
 * Converts a speed in m/s to whole mph (unit 0) or km/h (unit 1, the default), keeping the last
 * speed set; unit indexes both the factor and the name arrays, so it must be 0 or 1.
 */
package com.solvorix.mobile.simplehud.util;

public class SpeedUnit {
	private float[] convert = {2.2369f,3.6f};
	private float speed=0;
	private int unit=1;
	private String[] names = {"mph","kmh"};
	
	public SpeedUnit(){
		
	}

	public SpeedUnit(int unit){
		this.unit=unit;
	}
	
	public float getSpeed() {
		return speed;
	}


	public void setSpeed(float speed) {
		this.speed = speed;
	}


	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}	
	
	public int returnInUnit(){
		// Truncates toward zero: 10 m/s in km/h gives 36.
		return (int) (speed*convert[unit]);
	}
	
	public int getSpeedInUnit(float speed){
		setSpeed(speed);
		return returnInUnit();
	}
	
	public String getName(){
		return names[unit];
	}
	
}
