/*
 * Builds a FrameLayout placement (width, height, and left and top margin in pixels) for each
 * control-surface overlay, all as fixed fractions of the screen size passed in. The constructor
 * picks one table once. Width not above height gives the portrait table. Otherwise a display
 * density of exactly 2.0 gives the XHDPI landscape table, and any other density the general
 * landscape table. setPortPositions and setNarrowLandPositions let a caller swap in the portrait
 * or narrow-landscape table later. Every table method assigns brand-new LayoutParams objects to
 * the fields, so code that kept an earlier object keeps the earlier placement.
 */
package org.brinodex.programmer.models;

import android.util.Log;
import android.widget.FrameLayout.LayoutParams;

import org.brinodex.programmer.activities.AS3XManager;

public class ServoPositions {

	/**
	 * Each overlay is one LayoutParams whose width and height size the box and whose left and top
	 * margins offset it. The table methods reassign these public fields, so read them again after
	 * any set call.
	 */
	public LayoutParams rightElevator;
	public LayoutParams leftElevator;
	public LayoutParams leftElevon;
	public LayoutParams rightElevon;
	public LayoutParams leftAileron;
	public LayoutParams rightAileron;
	public LayoutParams outterLeftAileron;
	public LayoutParams innerLeftAileron;
	public LayoutParams innerRightAileron;
	public LayoutParams outterRightAileron;
	public LayoutParams leftRudder;
	public LayoutParams rightRudder;
	public LayoutParams elevator;
	public LayoutParams vTailRight;
	public LayoutParams vTailLeft;
	public LayoutParams throttle;
	/**
	 * Tag for the Log.v line that each table method writes.
	 */
	private String TAG = ServoPositions.class.getSimpleName();

	/**
	 * Both arguments are pixel sizes and are compared directly, so equal width and height count as
	 * portrait and take initPortPostions.
	 */
	public ServoPositions(int screenwidth, int screenheigth) {

		if (screenwidth > screenheigth) {
			// Only a density of exactly 2.0 selects the XHDPI table; any other value, such as 1.5
			// or 3.0, falls through to initlandScappositions.
			if( AS3XManager.mContext.getResources().getDisplayMetrics().density == 2.0){
				initLandPositions_XHDPI(screenwidth, screenheigth);
			}
			else
				initlandScappositions(screenwidth, screenheigth);
		} else
			initPortPostions(screenwidth, screenheigth);
	}

	/**
	 * Public method with the same fractions as initPortPostions. Calling it overwrites every
	 * overlay already built.
	 */
	public void setPortPositions(int screenwidth, int screenheigth) {
		double aspect_ratio;
		// Both operands are int, so the quotient is truncated before it is widened: 1920 and 1080
		// give 1.0. A zero divisor throws ArithmeticException here, for example width 0 when width
		// does not exceed height. The value is only logged and feeds no size or margin.
		if (screenwidth > screenheigth)
			aspect_ratio=screenwidth/screenheigth;
		else aspect_ratio= screenheigth/screenwidth;
		Log.v(TAG, "aspect_ratio " + aspect_ratio);

		// The four single-aileron boxes share one size, 0.185 of the width by 0.053 of the height.
		// leftAileron and rightAileron are about twice as wide.
		this.outterLeftAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.outterRightAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.innerLeftAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.innerRightAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.leftAileron = new LayoutParams((int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.rightAileron = new LayoutParams(
				(int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.rightElevon = new LayoutParams((int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.leftElevon = new LayoutParams(
				(int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.rightElevator = new LayoutParams(
				(int) (screenwidth * 0.171),
				(int) (screenheigth * 0.053));
		this.leftElevator = new LayoutParams(
				(int) (screenwidth * 0.171),
				(int) (screenheigth * 0.053));
		this.rightRudder = new LayoutParams(
				(int) (screenwidth * 0.048),
				(int) (screenheigth * 0.081));
		this.leftRudder = new LayoutParams(
				(int) (screenwidth * 0.048),
				(int) (screenheigth * 0.081));
		this.elevator = new LayoutParams(
				(int) (screenwidth * 0.358),
				(int) (screenheigth * 0.053));
		this.vTailRight = new LayoutParams(
				(int) (screenwidth * 0.145),
				(int) (screenheigth * 0.096));
		this.vTailLeft = new LayoutParams(
				(int) (screenwidth * 0.145),
				(int) (screenheigth * 0.096));

		// The margins have to follow the constructors because setMargins changes the objects
		// created just above. Right and bottom margins stay 0, so only left and top place each
		// box.
		this.outterLeftAileron.setMargins((int) (screenwidth * 0.048),
				(int) (screenheigth * 0.502), 0, 0);
		this.innerLeftAileron.setMargins((int) (screenwidth * 0.248),
				(int) (screenheigth * 0.502), 0, 0);
		this.innerRightAileron.setMargins((int) (screenwidth * 0.585),
				(int) (screenheigth * 0.502), 0, 0);
		this.outterRightAileron.setMargins((int) (screenwidth * 0.785),
				(int) (screenheigth * 0.502), 0, 0);
		// leftAileron starts where outterLeftAileron starts and, being 0.394 wide, ends at 0.442
		// of the width. That covers the outer box (0.048 to 0.233) and the inner box (0.248 to
		// 0.433) in one box. rightAileron does the same from 0.585 to 0.979 over the right pair.
		this.leftAileron.setMargins((int) (screenwidth * 0.048),
				(int) (screenheigth * 0.502), 0, 0);
		this.rightAileron.setMargins((int) (screenwidth * 0.585),
				(int) (screenheigth * 0.502), 0, 0);
		this.leftElevon.setMargins((int) (screenwidth * 0.055),
				(int) (screenheigth * 0.582), 0, 0);
		this.rightElevon.setMargins((int) (screenwidth * 0.575),
				(int) (screenheigth * 0.582), 0, 0);
		// A top margin of 1.1 times the height is larger than the height itself: for a 1920 px
		// height, leftElevator, rightElevator and elevator sit 2112 px down.
		this.leftElevator.setMargins((int) (screenwidth * 0.334),
				(int) (screenheigth * 1.1), 0, 0);
		this.rightElevator.setMargins((int) (screenwidth * 0.522),
				(int) (screenheigth * 1.1), 0, 0);
		this.vTailLeft.setMargins((int) (screenwidth * 0.352),
				(int) (screenheigth * 1.075), 0, 0);
		this.vTailRight.setMargins((int) (screenwidth * 0.529),
				(int) (screenheigth * 1.075), 0, 0);
		// elevator shares leftElevator's margins, and its 0.358 width runs from 0.334 to 0.692 of
		// the width. That nearly spans both split boxes: leftElevator runs to 0.505, and
		// rightElevator from 0.522 to 0.693.
		this.elevator.setMargins((int) (screenwidth * 0.334),
				(int) (screenheigth * 1.1), 0, 0);
		// The rudders are narrow, tall boxes, 0.048 by 0.081 of the screen, set far apart at 0.165
		// and 0.817 of the width.
		this.leftRudder.setMargins((int) (screenwidth * 0.165),
				(int) (screenheigth * 0.743), 0, 0);
		this.rightRudder.setMargins((int) (screenwidth * 0.817),
				(int) (screenheigth * 0.743), 0, 0);
	}

	/**
	 * Portrait table, the same fractions as setPortPositions. The two copies must be edited
	 * together to stay in sync. Sizes and margins are truncated to int, so for a 1080 px width a
	 * 0.185 fraction gives an overlay width of 199 px.
	 */
	private void initPortPostions(int screenwidth, int screenheigth) {
		double aspect_ratio;
		// As in setPortPositions, this is int division: the quotient is only logged, and a zero
		// divisor throws.
		if (screenwidth > screenheigth)
			aspect_ratio=screenwidth/screenheigth;
		else aspect_ratio= screenheigth/screenwidth;
		Log.v(TAG, "aspect_ratio " + aspect_ratio);

		this.outterLeftAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.outterRightAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.innerLeftAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.innerRightAileron = new LayoutParams((int) (screenwidth * 0.185),
				(int) (screenheigth * 0.053));
		this.leftAileron = new LayoutParams((int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.rightAileron = new LayoutParams(
				(int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.rightElevon = new LayoutParams((int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.leftElevon = new LayoutParams(
				(int) (screenwidth * 0.394),
				(int) (screenheigth * 0.053));
		this.rightElevator = new LayoutParams(
				(int) (screenwidth * 0.171),
				(int) (screenheigth * 0.053));
		this.leftElevator = new LayoutParams(
				(int) (screenwidth * 0.171),
				(int) (screenheigth * 0.053));
		this.rightRudder = new LayoutParams(
				(int) (screenwidth * 0.048),
				(int) (screenheigth * 0.081));
		this.leftRudder = new LayoutParams(
				(int) (screenwidth * 0.048),
				(int) (screenheigth * 0.081));
		this.elevator = new LayoutParams(
				(int) (screenwidth * 0.358),
				(int) (screenheigth * 0.053));
		this.vTailRight = new LayoutParams(
				(int) (screenwidth * 0.145),
				(int) (screenheigth * 0.096));
		this.vTailLeft = new LayoutParams(
				(int) (screenwidth * 0.145),
				(int) (screenheigth * 0.096));

		// Worked for 1080 by 1920: outterLeftAileron gets left 51 and top 963, since 0.048 × 1080
		// = 51.84 and 0.502 × 1920 = 963.84, both truncated.
		this.outterLeftAileron.setMargins((int) (screenwidth * 0.048),
				(int) (screenheigth * 0.502), 0, 0);
		this.innerLeftAileron.setMargins((int) (screenwidth * 0.248),
				(int) (screenheigth * 0.502), 0, 0);
		this.innerRightAileron.setMargins((int) (screenwidth * 0.585),
				(int) (screenheigth * 0.502), 0, 0);
		this.outterRightAileron.setMargins((int) (screenwidth * 0.785),
				(int) (screenheigth * 0.502), 0, 0);
		this.leftAileron.setMargins((int) (screenwidth * 0.048),
				(int) (screenheigth * 0.502), 0, 0);
		this.rightAileron.setMargins((int) (screenwidth * 0.585),
				(int) (screenheigth * 0.502), 0, 0);
		this.leftElevon.setMargins((int) (screenwidth * 0.055),
				(int) (screenheigth * 0.582), 0, 0);
		this.rightElevon.setMargins((int) (screenwidth * 0.575),
				(int) (screenheigth * 0.582), 0, 0);
		this.leftElevator.setMargins((int) (screenwidth * 0.334),
				(int) (screenheigth * 1.1), 0, 0);
		this.rightElevator.setMargins((int) (screenwidth * 0.522),
				(int) (screenheigth * 1.1), 0, 0);
		this.vTailLeft.setMargins((int) (screenwidth * 0.352),
				(int) (screenheigth * 1.075), 0, 0);
		this.vTailRight.setMargins((int) (screenwidth * 0.529),
				(int) (screenheigth * 1.075), 0, 0);
		this.elevator.setMargins((int) (screenwidth * 0.334),
				(int) (screenheigth * 1.1), 0, 0);
		this.leftRudder.setMargins((int) (screenwidth * 0.165),
				(int) (screenheigth * 0.743), 0, 0);
		this.rightRudder.setMargins((int) (screenwidth * 0.817),
				(int) (screenheigth * 0.743), 0, 0);
	}

	/**
	 * Landscape table for every density other than 2.0 when width exceeds height. Its width
	 * fractions are smaller than the portrait ones, for example 0.13 against 0.185 for a single
	 * aileron.
	 */
	private void initlandScappositions(int screenwidth, int screenheigth) {
		double aspect_ratio;
		// The casts make this division floating-point, so a zero height gives Infinity instead of
		// throwing.
		if (screenwidth > screenheigth)
			aspect_ratio=(double)screenwidth/screenheigth;
		else aspect_ratio= (double)screenheigth/screenwidth;
		// The computed ratio is then replaced by 1. Every aspect_ratio factor below therefore
		// leaves its fraction unchanged, and the log always prints 1.0.
		aspect_ratio=1;
		Log.v(TAG, "aspect_ratio " + aspect_ratio);

		// Worked for 1920 by 1080: a single aileron box is 249 by 57 px, from 0.13 × 1920 = 249.6
		// and 0.053 × 1080 = 57.24, truncated.
		this.outterLeftAileron = new LayoutParams((int) (screenwidth * 0.13),
				(int) (screenheigth * 0.053));
		this.outterRightAileron = new LayoutParams((int) (screenwidth * 0.13),
				(int) (screenheigth * 0.053));
		this.innerLeftAileron = new LayoutParams((int) (screenwidth * 0.13),
				(int) (screenheigth * 0.053));
		this.innerRightAileron = new LayoutParams((int) (screenwidth * 0.13),
				(int) (screenheigth * 0.053));
		this.leftAileron = new LayoutParams((int) (screenwidth * 0.26),
				(int) (screenheigth * 0.053));
		this.rightAileron = new LayoutParams(
				(int) (screenwidth * 0.26),
				(int) (screenheigth * 0.053));
		this.rightElevon = new LayoutParams((int) (screenwidth * 0.26),
				(int) (screenheigth * 0.053));
		this.leftElevon = new LayoutParams(
				(int) (screenwidth * 0.26),
				(int) (screenheigth * 0.053));
		this.rightElevator = new LayoutParams(
				(int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		this.leftElevator = new LayoutParams(
				(int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		// These rudders are narrower and shorter than in portrait: 0.028 by 0.072, which is 53 by
		// 77 px for 1920 by 1080.
		this.rightRudder = new LayoutParams(
				(int) (screenwidth * 0.028*aspect_ratio),
				(int) (screenheigth * 0.072*aspect_ratio));
		this.leftRudder = new LayoutParams(
				(int) (screenwidth * 0.028*aspect_ratio),
				(int) (screenheigth * 0.072*aspect_ratio));
		this.elevator = new LayoutParams(
				(int) (screenwidth * 0.23*aspect_ratio),
				(int) (screenheigth * 0.053*aspect_ratio));
		this.vTailRight = new LayoutParams(
				(int) (screenwidth * 0.09*aspect_ratio),
				(int) (screenheigth * 0.096*aspect_ratio));
		// vTailLeft is built without the aspect_ratio factor that vTailRight uses. With the ratio
		// fixed at 1, both get the same 0.09 by 0.096 size.
		this.vTailLeft = new LayoutParams(
				(int) (screenwidth * 0.09),
				(int) (screenheigth * 0.096));

		// For 1920 by 1080, outterLeftAileron lands at left 403 and top 577, from 0.21 × 1920 =
		// 403.2 and 0.535 × 1080 = 577.8.
		this.outterLeftAileron.setMargins((int) (screenwidth * 0.21*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.innerLeftAileron.setMargins((int) (screenwidth * 0.338*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.innerRightAileron.setMargins((int) (screenwidth * 0.552*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.outterRightAileron.setMargins((int) (screenwidth * 0.681*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		// leftAileron runs from 0.21 to 0.47 of the width, covering the outer (0.21 to 0.34) and
		// inner (0.338 to 0.468) left boxes. rightAileron runs from 0.555 to 0.815 against the
		// right pair's 0.552 to 0.811.
		this.leftAileron.setMargins((int) (screenwidth * 0.21*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.rightAileron.setMargins((int) (screenwidth * 0.555*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.leftElevon.setMargins((int) (screenwidth * 0.215*aspect_ratio),
				(int) (screenheigth * 0.622*aspect_ratio), 0, 0);
		this.rightElevon.setMargins((int) (screenwidth * 0.545*aspect_ratio),
				(int) (screenheigth * 0.622*aspect_ratio), 0, 0);
		this.leftElevator.setMargins((int) (screenwidth * 0.4*aspect_ratio),
				(int) (screenheigth * 1.07*aspect_ratio), 0, 0);
		this.rightElevator.setMargins((int) (screenwidth * 0.52*aspect_ratio),
				(int) (screenheigth * 1.07*aspect_ratio), 0, 0);
		this.vTailLeft.setMargins((int) (screenwidth * 0.41*aspect_ratio),
				(int) (screenheigth * 1.035*aspect_ratio), 0, 0);
		this.vTailRight.setMargins((int) (screenwidth * 0.52*aspect_ratio),
				(int) (screenheigth * 1.035*aspect_ratio), 0, 0);
		this.elevator.setMargins((int) (screenwidth * 0.395*aspect_ratio),
				(int) (screenheigth * 1.06*aspect_ratio), 0, 0);
		this.leftRudder.setMargins((int) (screenwidth * 0.14*aspect_ratio),
				(int) (screenheigth * 0.943*aspect_ratio), 0, 0);
		this.rightRudder.setMargins((int) (screenwidth * 0.827*aspect_ratio),
				(int) (screenheigth * 0.943*aspect_ratio), 0, 0);
	}

	/**
	 * Public alternate landscape table with narrower overlays than initlandScappositions. Like
	 * setPortPositions, it replaces every field.
	 */
	public void setNarrowLandPositions(int screenwidth, int screenheigth) {
		double aspect_ratio;
		if (screenwidth > screenheigth)
			aspect_ratio=(double)screenwidth/screenheigth;
		else aspect_ratio= (double)screenheigth/screenwidth;
		aspect_ratio=1;
		Log.v(TAG, "aspect_ratio " + aspect_ratio);

		// Widths here are a little over half those of initlandScappositions: 0.075 against 0.13
		// for a single aileron, and 0.15 against 0.26 for a pair.
		this.outterLeftAileron = new LayoutParams((int) (screenwidth * 0.075),
				(int) (screenheigth * 0.053));
		this.outterRightAileron = new LayoutParams((int) (screenwidth * 0.075),
				(int) (screenheigth * 0.053));
		this.innerLeftAileron = new LayoutParams((int) (screenwidth * 0.075),
				(int) (screenheigth * 0.053));
		this.innerRightAileron = new LayoutParams((int) (screenwidth * 0.075),
				(int) (screenheigth * 0.053));
		this.leftAileron = new LayoutParams((int) (screenwidth * 0.15),
				(int) (screenheigth * 0.053));
		this.rightAileron = new LayoutParams((int) (screenwidth * 0.15),
				(int) (screenheigth * 0.053));
		this.rightElevon = new LayoutParams((int) (screenwidth * 0.15),
				(int) (screenheigth * 0.053));
		this.leftElevon = new LayoutParams((int) (screenwidth * 0.15),
				(int) (screenheigth * 0.053));
		this.rightElevator = new LayoutParams(
				(int) (screenwidth * 0.075),
				(int) (screenheigth * 0.053));
		this.leftElevator = new LayoutParams(
				(int) (screenwidth * 0.075),
				(int) (screenheigth * 0.053));
		// Rudder sizes, and the rudder margins further down (0.165 and 0.817 of the width, 0.743
		// of the height), match the portrait table rather than the other landscape tables.
		this.rightRudder = new LayoutParams(
				(int) (screenwidth * 0.048*aspect_ratio),
				(int) (screenheigth * 0.081*aspect_ratio));
		this.leftRudder = new LayoutParams(
				(int) (screenwidth * 0.048*aspect_ratio),
				(int) (screenheigth * 0.081*aspect_ratio));
		this.elevator = new LayoutParams(
				(int) (screenwidth * 0.17*aspect_ratio),
				(int) (screenheigth * 0.053*aspect_ratio));
		this.vTailRight = new LayoutParams(
				(int) (screenwidth * 0.09*aspect_ratio),
				(int) (screenheigth * 0.096*aspect_ratio));
		this.vTailLeft = new LayoutParams(
				(int) (screenwidth * 0.09),
				(int) (screenheigth * 0.096));

		// The single boxes sit at 0.51 of the height while leftAileron and rightAileron sit at
		// 0.502. For 1080 px that is 550 against 542, an 8 px step.
		this.outterLeftAileron.setMargins((int) (screenwidth * 0.335*aspect_ratio),
				(int) (screenheigth * 0.51*aspect_ratio), 0, 0);
		this.innerLeftAileron.setMargins((int) (screenwidth * 0.41*aspect_ratio),
				(int) (screenheigth * 0.51*aspect_ratio), 0, 0);
		this.innerRightAileron.setMargins((int) (screenwidth * 0.535*aspect_ratio),
				(int) (screenheigth * 0.51*aspect_ratio), 0, 0);
		this.outterRightAileron.setMargins((int) (screenwidth * 0.61*aspect_ratio),
				(int) (screenheigth * 0.51*aspect_ratio), 0, 0);
		// leftAileron spans 0.33 to 0.48 of the width, just left of the outer and inner boxes'
		// 0.335 to 0.485. rightAileron spans 0.54 to 0.69 against their 0.535 to 0.685.
		this.leftAileron.setMargins((int) (screenwidth * 0.33*aspect_ratio),
				(int) (screenheigth * 0.502*aspect_ratio), 0, 0);
		this.rightAileron.setMargins((int) (screenwidth * 0.54*aspect_ratio),
				(int) (screenheigth * 0.502*aspect_ratio), 0, 0);
		this.leftElevon.setMargins((int) (screenwidth * 0.33*aspect_ratio),
				(int) (screenheigth * 0.582*aspect_ratio), 0, 0);
		this.rightElevon.setMargins((int) (screenwidth * 0.54*aspect_ratio),
				(int) (screenheigth * 0.582*aspect_ratio), 0, 0);
		this.leftElevator.setMargins((int) (screenwidth * 0.43*aspect_ratio),
				(int) (screenheigth * 1.07*aspect_ratio), 0, 0);
		this.rightElevator.setMargins((int) (screenwidth * 0.52*aspect_ratio),
				(int) (screenheigth * 1.07*aspect_ratio), 0, 0);
		this.vTailLeft.setMargins((int) (screenwidth * 0.41*aspect_ratio),
				(int) (screenheigth * 1.045*aspect_ratio), 0, 0);
		this.vTailRight.setMargins((int) (screenwidth * 0.52*aspect_ratio),
				(int) (screenheigth * 1.045*aspect_ratio), 0, 0);
		this.elevator.setMargins((int) (screenwidth * 0.427*aspect_ratio),
				(int) (screenheigth * 1.06*aspect_ratio), 0, 0);
		this.leftRudder.setMargins((int) (screenwidth * 0.165*aspect_ratio),
				(int) (screenheigth * 0.743*aspect_ratio), 0, 0);
		this.rightRudder.setMargins((int) (screenwidth * 0.817*aspect_ratio),
				(int) (screenheigth * 0.743*aspect_ratio), 0, 0);
	}
	/**
	 * Landscape table taken only when the density is exactly 2.0. Worked for 1280 by 720: a single
	 * aileron box is 128 by 38 px, from 0.1 × 1280 and 0.053 × 720 = 38.16.
	 */
	private void initLandPositions_XHDPI(int screenwidth, int screenheigth) {
		double aspect_ratio;
		if (screenwidth > screenheigth)
			aspect_ratio=(double)screenwidth/screenheigth;
		else aspect_ratio= (double)screenheigth/screenwidth;
		// As in the other landscape tables, the ratio is forced to 1. This log line names the
		// method instead of the ratio.
		aspect_ratio=1;
		Log.v(TAG, "initLandPositions_XHDPI " + aspect_ratio);

		this.outterLeftAileron = new LayoutParams((int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		this.outterRightAileron = new LayoutParams((int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		this.innerLeftAileron = new LayoutParams((int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		this.innerRightAileron = new LayoutParams((int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		this.leftAileron = new LayoutParams((int) (screenwidth * 0.2),
				(int) (screenheigth * 0.053));
		this.rightAileron = new LayoutParams((int) (screenwidth * 0.2),
				(int) (screenheigth * 0.053));
		// Elevons are 0.21 wide here, against 0.2 for the aileron pair boxes. In the other three
		// tables, elevon and aileron pair widths are equal.
		this.rightElevon = new LayoutParams((int) (screenwidth * 0.21),
				(int) (screenheigth * 0.053));
		this.leftElevon = new LayoutParams((int) (screenwidth * 0.21),
				(int) (screenheigth * 0.053));
		this.rightElevator = new LayoutParams(
				(int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		this.leftElevator = new LayoutParams(
				(int) (screenwidth * 0.1),
				(int) (screenheigth * 0.053));
		// The rudders in this table are much taller: 0.038 by 0.150, which is 48 by 108 px for
		// 1280 by 720.
		this.rightRudder = new LayoutParams(
				(int) (screenwidth * 0.038*aspect_ratio),
				(int) (screenheigth * 0.150*aspect_ratio));
		this.leftRudder = new LayoutParams(
				(int) (screenwidth * 0.038*aspect_ratio),
				(int) (screenheigth * 0.150*aspect_ratio));
		this.elevator = new LayoutParams(
				(int) (screenwidth * 0.185*aspect_ratio),
				(int) (screenheigth * 0.053*aspect_ratio));
		this.vTailRight = new LayoutParams(
				(int) (screenwidth * 0.075*aspect_ratio),
				(int) (screenheigth * 0.120*aspect_ratio));
		// With the ratio at 1, this matches vTailRight: 96 by 86 px for 1280 by 720.
		this.vTailLeft = new LayoutParams(
				(int) (screenwidth * 0.075),
				(int) (screenheigth * 0.120));

		// Here the outer and inner left boxes abut exactly, 0.28 to 0.38 and 0.38 to 0.48, and
		// leftAileron spans the same 0.28 to 0.48. On the right, the pair covers 0.542 to 0.742
		// and rightAileron 0.545 to 0.745.
		this.outterLeftAileron.setMargins((int) (screenwidth * 0.28*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.innerLeftAileron.setMargins((int) (screenwidth * 0.380*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.innerRightAileron.setMargins((int) (screenwidth * 0.542*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.outterRightAileron.setMargins((int) (screenwidth * 0.642*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.leftAileron.setMargins((int) (screenwidth * 0.28*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.rightAileron.setMargins((int) (screenwidth * 0.545*aspect_ratio),
				(int) (screenheigth * 0.535*aspect_ratio), 0, 0);
		this.leftElevon.setMargins((int) (screenwidth * 0.275*aspect_ratio),
				(int) (screenheigth * 0.622*aspect_ratio), 0, 0);
		this.rightElevon.setMargins((int) (screenwidth * 0.537*aspect_ratio),
				(int) (screenheigth * 0.622*aspect_ratio), 0, 0);
		this.leftElevator.setMargins((int) (screenwidth * 0.4*aspect_ratio),
				(int) (screenheigth * 1.07*aspect_ratio), 0, 0);
		this.rightElevator.setMargins((int) (screenwidth * 0.52*aspect_ratio),
				(int) (screenheigth * 1.07*aspect_ratio), 0, 0);
		this.vTailLeft.setMargins((int) (screenwidth * 0.43*aspect_ratio),
				(int) (screenheigth * 1.035*aspect_ratio), 0, 0);
		this.vTailRight.setMargins((int) (screenwidth * 0.515*aspect_ratio),
				(int) (screenheigth * 1.035*aspect_ratio), 0, 0);
		this.elevator.setMargins((int) (screenwidth * 0.42*aspect_ratio),
				(int) (screenheigth * 1.06*aspect_ratio), 0, 0);
		// The rudder margins equal those of initlandScappositions. With a 0.150 height, the box
		// runs from 0.943 to 1.093 of the height: for 720 px, top 678 and bottom 786.
		this.leftRudder.setMargins((int) (screenwidth * 0.14*aspect_ratio),
				(int) (screenheigth * 0.943*aspect_ratio), 0, 0);
		this.rightRudder.setMargins((int) (screenwidth * 0.827*aspect_ratio),
				(int) (screenheigth * 0.943*aspect_ratio), 0, 0);
	}
}
