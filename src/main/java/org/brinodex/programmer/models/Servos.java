package org.brinodex.programmer.models;

import android.widget.FrameLayout.LayoutParams;

import java.io.Serializable;

/**
 * Describes one servo: a display name, its overlay placement, the output channel, the surface and
 * a button tag. LayoutParams does not implement Serializable, so the placement is transient and a
 * deserialised servo has none.
 */
public class Servos implements Serializable{

	/**
	 * Wing-type codes run from 0 to 8. Tail-type codes below also start at 0, so the two sets
	 * overlap in value. An int alone does not say which set it belongs to.
	 */
	public static final int ACRO_WINGTYPE_STANDARD = 0;
	public static final int ACRO_WINGTYPE_DUAL_AIL = 1;
	public static final int ACRO_WINGTYPE_FLAPERON = 2;
	public static final int ACRO_WINGTYPE_1_AIL_1_FLAP = 3;
	public static final int ACRO_WINGTYPE_1_AIL_2_FLAP = 4;
	public static final int ACRO_WINGTYPE_2_AIL_1_FLAP = 5;
	public static final int ACRO_WINGTYPE_2_AIL_2_FLAP = 6;
	public static final int ACRO_WINGTYPE_ELEVON = 7;
	public static final int ACRO_WINGTYPE_FOUR_AIL = 8;
	public static final int ACRO_TAILTYPE_NORMAL = 0;
	public static final int ACRO_TAILTYPE_DUAL_ELE = 1;
	public static final int ACRO_TAILTYPE_DUAL_RUD = 2;
	public static final int ACRO_TAILTYPE_DUAL_RUD_ELE = 3;
	public static final int ACRO_TAILTYPE_V_TAIL_A = 4;
	public static final int ACRO_TAILTYPE_NORUDDER = 5;
	public static final int ACRO_TAILTYPE_RUDDER = 6;
	public static final int ACRO_TAILTYPE_DUALRUDDER = 7;
	public String name;
	public transient LayoutParams positionInAirplane;
	public int channelOuput;
	public int surface;
	public int buttonTag;


	/**
	 * Stores the arguments as given, with no copy or null check. The btnEnum argument is kept in
	 * buttonTag.
	 */
	public Servos(String name, LayoutParams position, int channelOuput,
			int surface, int btnEnum) {
		this.positionInAirplane = position;
		this.name = name;
		this.channelOuput = channelOuput;
		this.surface = surface;
		this.buttonTag = btnEnum;
	}

}
