/*
 * Plain mutable holder for one radar's display settings, keyed by its tessera id, with a readable
 * site name and the sweep arm's speed, transparency and tint.
 */
package com.belronor.android.framework.radar;

import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;

public class RadarAttributes {
	/**
	 * RadarTesseraID
	 */
	public String tesseraId;
	/**
	 * RadarName, human readable
	 */
	public String site;
	public SweepArmSpeed sweepArmSpeed;
	public float sweepArmTransparency;
	public int sweepArmTint;
	
	public RadarAttributes(String tesseraId, String site, SweepArmSpeed arm, float transparency, int tint) {
		this.tesseraId = tesseraId;
		this.site = site;
		this.sweepArmSpeed = arm;
		this.sweepArmTransparency = transparency;
		this.sweepArmTint = tint;
	}
}
