/*
 * Keeps one editable curve for a chart and turns touches on a View into edits of that curve's
 * values. The x positions live in xValues and are built by refreshGraph. Each y is worked out on
 * demand in getY from adjustmentValues, which is the caller's own array, edited in place.
 * touchEvent sorts each touch into first touch, tap, drag or end, and picks a zone. It passes the
 * deltas to changeValueForGraph, which clamps them through changeValue, rebuilds x where break
 * points depend on the values, and sends a Number array to observers. Expo and gains values are
 * stored divided by 100 and are scaled back to percent only while that message is built.
 */
package org.brinodex.programmer.extraclass;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Contains map of x and y value.
 *
 */
public class GraphDataSource {
    /**
     * Graph kinds: each one sets its own clamp bounds in the constructor, its x layout in
     * refreshGraph and its y formula in getY.
     */
    public static final int GRAPH_TRAVEL = 0;
    public static final int GRAPH_DR = 1;
    public static final int GRAPH_EXPO = 2;
    public static final int GRAPH_GAINS = 3;
    public static final int GRAPH_BALANCE = 4;

    /**
     * Gesture kinds; the chosen one is always the first element of the message sent to observers.
     */
    public static final int GESTURE_FIRST_TOUCH = 0;
    public static final int GESTURE_TAP = 1;
    public static final int GESTURE_DRAG = 2;
    public static final int GESTURE_END = 3;

    /**
     * Values for moveZone, which changeValueForGraph reads for the travel, DR and expo graphs;
     * MOVE_NO matches none of its cases, so with it a drag changes nothing.
     */
    public static final int MOVE_NO = 3;
    public static final int MOVE_LEFT = 1;
    public static final int MOVE_RIGHT = 0;
    public static final int MOVE_BOTH = 2;

    /**
     * Drag axes kept in moveDirection; 0 means no axis has been chosen yet in the current gesture.
     */
    public static final int MOVE_VERTICAL = 1;
    public static final int MOVE_HORIZONTAL = 2;

    /**
     * Zones for the non-balance graphs, taken from the x position at ACTION_DOWN; on the gains
     * graph they decide which value a vertical drag edits.
     */
    public static final int ZONE_LEFT = 0;
    public static final int ZONE_RIGHT = 2;
    public static final int ZONE_CENTER = 1;

    public static final int ZONE_0 = 0;  //for balance setting
    public static final int ZONE_1 = 1;  //for balance setting
    public static final int ZONE_2 = 2;  //for balance setting
    public static final int ZONE_3 = 3;  //for balance setting
    public static final int ZONE_4 = 4;  //for balance setting
    public static final int ZONE_5 = 5;  //for balance setting
    public static final int ZONE_6 = 6;  //for balance setting


    /**
     * When equal to 254: the DR bound drops to 100, negative expo values are drawn as a straight
     * line, and centre drags on the gains graph edit index 0 instead of 1.
     */
    public int receiverType;

    /**
     * Plotted x positions, rebuilt by refreshGraph; getY reads them to compute each y.
     */
    public Number[] xValues;
    public ArrayList<Number> yValues = new ArrayList<Number>();

    public int graphType;
    public boolean reversed;
    
    /**
     * Set to MOVE_BOTH by the constructor, so a drag moves both sides of travel, DR and expo
     * curves unless a caller changes it.
     */
    public int moveZone;

    public String tag;

    private static final int EXPO_NUMBER_HIGH = 50;
	
	/**
	 * Every message goes through this, so observers are told about each edit, including
	 * zero-change first touches.
	 */
	private MyObservable notifier = new MyObservable();
	
	int mode = NONE;
    static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;
    static final int TWO_FINGERS_DRAG = 2;
    float lastScrolling;
    float lastZooming;
    float distBetweenFingers;
    /**
     * Assigned, not copied, from the array passed in, so the caller sees each edit; expo and gains
     * hold percent / 100, the other graphs hold whole units.
     */
    public float[] adjustmentValues;
    /**
     * Per-index clamp bounds sized like the constructor's array; gains writes index 2 and balance
     * index 6, so those arrays need at least 3 and 7 entries.
     */
    private int[] maxValue;
    private int[] minValue;
    /**
     * Start of the gesture: used for the 5% drag threshold and for deciding whether a tap raises
     * or lowers.
     */
    PointF firstFinger;
    /**
     * Position at the previous move; each drag delta is measured from it, not from the start.
     */
    PointF lastPoint;
    int zone = 0;
    int moveDirection = 0;
    boolean isDrag = false;
	
    /**
     * Centre (h, k) and radius of the expo arcs: the Pos set serves index 0 and the left half, the
     * Neg set index 1 and the right half; changeValue writes them and getY reads them.
     */
    public double expo_kPosValue;
    public double expo_hPosValue;
    public double expo_radiusPosValue;
    public double expo_kNegValue;
    public double expo_hNegValue;
    public double expo_radiusNegValue;

    /**
     * Expo and gains run each raw percent through changeValue, so the array ends up holding
     * fractions; gains does this before refreshGraph because its x layout reads index 2 as a
     * fraction.
     */
    public GraphDataSource(int type, float[] adjustValues, boolean isReversed, String tag) {
        this.tag = tag;
        graphType = type;
        reversed = isReversed;
        maxValue = new int[adjustValues.length];
        minValue = new int[adjustValues.length];
        moveZone = MOVE_BOTH;
        switch (graphType)
        {
            case GRAPH_TRAVEL :
                maxValue[0] = 150;
                maxValue[1] = 150;
                minValue[0] = 0;
                minValue[1] = 0;
                // Travel and DR values are kept as given here; they are clamped only on the first
                // edit.
                refreshGraph(adjustValues);
                break;
            case GRAPH_DR :
            	maxValue[0] = 125;
            	maxValue[1] = 125;
            	minValue[0] = 0;
            	minValue[1] = 0;
            	refreshGraph(adjustValues);
            	break;
            case GRAPH_EXPO :
                maxValue[0] = 100;
                maxValue[1] = 100;
                minValue[0] = -100;
                minValue[1] = -100;
                refreshGraph(adjustValues);
                changeValue(0, adjustValues[0]);
                if (receiverType != 254)
                	changeValue(1, adjustValues[1]);
                break;
            case GRAPH_GAINS :
                maxValue[0] = 100;
                maxValue[1] = 100;
                maxValue[2] = 100;
                minValue[0] = 0;
                minValue[1] = 0;
                minValue[2] = -100;
                adjustmentValues = adjustValues;
                changeValue(0, adjustValues[0]);
                changeValue(1, adjustValues[1]);
                changeValue(2, adjustValues[2]);
                refreshGraph(adjustValues);
                break;
            case GRAPH_BALANCE :
                maxValue[0] = 74;
                minValue[0] = -74;
                maxValue[1] = 74;
                minValue[1] = -74;
                maxValue[2] = 74;
                minValue[2] = -74;
                maxValue[3] = 74;
                minValue[3] = -74;
                maxValue[4] = 74;
                minValue[4] = -74;
                maxValue[5] = 74;
                minValue[5] = -74;
                maxValue[6] = 74;
                minValue[6] = -74;                
                refreshGraph(adjustValues);
                break;
        }
    }
    
    /**
     * Clamps value into the zone's bounds and stores it; e.g. an expo value of 150 becomes 100 and
     * is stored as 1.0, while a travel value of 80.7 is stored as 80.
     */
    private void changeValue(int zone, float value) {
    	switch (graphType) {
    	case GRAPH_TRAVEL :
    	case GRAPH_BALANCE :
    		adjustmentValues[zone] = (int)Math.max(minValue[zone], Math.min(maxValue[zone], value));
    		break;
    	case GRAPH_DR :
    		// The DR bound is reset on every edit, so a change to receiverType takes effect on the
    		// next change.
    		if (receiverType == 254) {
    			maxValue[0] = 100;
    			maxValue[1] = 100;
    		}
    		else {
    			maxValue[0] = 125;
    			maxValue[1] = 125;
    		}
    		adjustmentValues[zone] = (int)Math.max(minValue[zone], Math.min(maxValue[zone], value));
    		break;
    	case GRAPH_GAINS :
    		adjustmentValues[zone] = Math.max(minValue[zone], Math.min(maxValue[zone], value))/100f;
    		break;
    	case GRAPH_EXPO :
    		adjustmentValues[zone] = Math.max(minValue[zone], Math.min(maxValue[zone], value))/100f;

            // curve is a circle arc through the end points; its height sets the radius
            if (zone == 0)  {
                // Radius from chord length and arc height by the sagitta relation r = h/2 +
                // d²/(8h); a larger stored fraction gives a taller arc and a smaller radius.
                double height = adjustmentValues[zone] * 29.2893218813452;
                double distance = 141.4213562;
                expo_radiusPosValue = (height / 2.0) + ((distance * distance) / (8 * height));
                // Smaller root of 2h² − 200h + 10000 − r² = 0, which puts the centre on the line h
                // + k = 100 at distance r from both (0, 0) and (100, 100).
                expo_hPosValue = (200 - Math.sqrt((200 * 200) - 8 * ((100 * 100) - (expo_radiusPosValue * expo_radiusPosValue)))) / 4;
                expo_kPosValue = 100 - expo_hPosValue;
            }
            if (zone == 1) {
                double height = adjustmentValues[zone] * 29.2893218813452;
                double distance = 141.4213562;
                expo_radiusNegValue = (height / 2.0) + ((distance * distance) / (8 * height));
                expo_hNegValue = (200 - Math.sqrt((200 * 200) - 8 * ((100 * 100) - (expo_radiusNegValue * expo_radiusNegValue)))) / 4;
                expo_kNegValue = 100 - expo_hNegValue;
            }
            break;
    }

    }
    
    /**
     * Rebuilds xValues from the current values; passing null keeps the stored array, which
     * changeValueForGraph relies on.
     */
    public void refreshGraph(float[] adjustValues) {
    	if (adjustValues != null)
    		adjustmentValues = adjustValues;
        switch (graphType) {
        case GRAPH_EXPO :
            xValues  = null;
            // 51 points from -1 to 1 in steps of 0.04; index 25 is x = 0, where getY switches from
            // the left arc to the right one.
            xValues = new Number[EXPO_NUMBER_HIGH + 1];
            double intervalEx = 2d / EXPO_NUMBER_HIGH;
            for (int i = 0; i <= EXPO_NUMBER_HIGH; i++)
                xValues[i] = -1d + i * intervalEx;
            break;
        case GRAPH_GAINS :
            xValues = null;
            // Break point from the fraction in index 2; e.g. 0.5 gives 1/(1−0.5) = 2, which is
            // over 1 and becomes 0.5; −0.3 gives 0.7.
            double stick = adjustmentValues[2];
            float startValue;
            if (stick > 0)
                startValue = (float)(1 / (1 - stick));
            else 
                startValue = (float)(1 + stick);
            // A nonzero middle value keeps the break point outside the ±0.05 band; a zero result
            // is nudged to 0.001.
            if (adjustmentValues[1] != 0 && startValue < 0.050001)
                startValue = 0.050001f;
            if (startValue > 1)
                startValue = 0.5f;
            if (startValue == 0)
                startValue = 0.001f;
            // Midway point between the break point and the band; e.g. 0.7 gives (0.7+0.051)/2 =
            // 0.3755.
            float endValue = (float) ((startValue + 0.051) / 2);
            // Symmetric layout: the ends, the two break points, and pairs of points just inside
            // and outside ±0.05, so the flat middle section in getY is drawn as a near-vertical
            // step.
            xValues = new Number[] {-1,
						            -1f * startValue,
						            -1f * endValue,
						            -0.050001,
						            -0.049999,
						            0,
						            0.049999,
						            0.050001,
						            endValue,
						            startValue,
						            1};
            break;
        case GRAPH_TRAVEL :
        case GRAPH_DR :
            // x where slope plus offset reaches ±150; e.g. offset 50 and right slope 125 give
            // (150−50)·100/125 = 80, so x is {-100, 0, 80, 100}.
            int bendPoint = 0;
            if (adjustmentValues[2] > 0 && adjustmentValues[1] != 0)
        	bendPoint = (int)((150-adjustmentValues[2])*100 / adjustmentValues[1]);
            else if (adjustmentValues[2] < 0 && adjustmentValues[0] != 0)
        	bendPoint = (int)((-150-adjustmentValues[2])*100 / adjustmentValues[0]);    		

            // Only a bend strictly inside the plot adds a point; otherwise the line is straight on
            // both sides of 0.
            if (bendPoint > 0 && bendPoint < 100)
        	xValues = new Number[] {-100,
        				0,
        				bendPoint,
        				100};
            else if (bendPoint < 0 && bendPoint > -100)
        	xValues = new Number[] {-100,
                    bendPoint,
                    0,
                    100};
            else
            xValues = new Number[] {-100,
				                    0,
				                    100};
            break;
        case GRAPH_BALANCE :
        	xValues = null;
        	xValues = new Number[7];
        	// Seven points from −100 to 100 in steps of about 33.3, one for each balance value.
        	double intervalBal = 2d / 6d;
            for (int i = 0; i <= 6; i++)
                xValues[i] = (-1d + i * intervalBal) * 100;
        	break;
        }
    }
    
    /**
     * The same x positions serve every series, so series is not used.
     */
    public int  getItemCount(int series) {
        return xValues.length;
    }

    public Number getX(int series, int index) {
        if (index >= xValues.length)
        {
            throw new IllegalArgumentException();
        }
        // Logs once per pass over the points, when the first one is read.
        if (index == 0) //for debug
        	Log.i("GRAPH REFRESH", tag + "  " + series);
        return xValues[index];
    }

    /**
     * Computes y for one x point from the current values; no y is cached.
     */
    public Number getY(int series, int index) {
        if (index >= xValues.length)
        {
            throw new IllegalArgumentException();
        }
        double y = 0;
        switch (graphType)
        {
            case GRAPH_TRAVEL :
            case GRAPH_DR :
                // Index 0 is the slope for negative x and index 1 for x ≥ 0, both in percent, with
                // the result truncated to an int.
                if (xValues[index].intValue() < 0)
                    y = (int)(adjustmentValues[0]*xValues[index].intValue() / 100f);
                else
                    y = (int)(adjustmentValues[1]*xValues[index].intValue() / 100f);

                // Caps y so that y plus the index-2 offset stays within ±150; e.g. x 100, slope
                // 125 and offset 50 give 125, which is cut to 100.
                if(adjustmentValues[2]+y > 150)
                	y =(int) (150-adjustmentValues[2]);
                else if (-y-adjustmentValues[2] > 150)
                	y =(int) (-150-adjustmentValues[2]);
                if (reversed)
                	y *= -1;
                break;
            case GRAPH_EXPO :
                // Left half: x is mirrored into 0..100 so the same arc shape as the right half
                // applies, and the result is mirrored back by dividing by −100.
                if (index < 25) {
	                y = -xValues[index].doubleValue()*100;

	                // A positive value takes the lower arc and a negative one the upper arc, with
	                // h and k swapped; zero leaves y = x.
	                if (adjustmentValues[0] > 0)
	          	        y = -Math.sqrt(expo_radiusPosValue*expo_radiusPosValue - (y-expo_hPosValue)*(y-expo_hPosValue))+expo_kPosValue;
	                else if (adjustmentValues[0] < 0 && receiverType != 254)
	          	        y = Math.sqrt(expo_radiusPosValue*expo_radiusPosValue - (y-expo_kPosValue)*(y-expo_kPosValue))+expo_hPosValue;

	                y = y / -100;
                }
                else {
                    y = xValues[index].doubleValue()*100;
                    if (adjustmentValues[1] > 0)
          	            y = -Math.sqrt(expo_radiusNegValue*expo_radiusNegValue - (y-expo_hNegValue)*(y-expo_hNegValue))+expo_kNegValue;
                    else if (adjustmentValues[1] < 0 && receiverType != 254)
          	            y = Math.sqrt(expo_radiusNegValue*expo_radiusNegValue - (y-expo_kNegValue)*(y-expo_kNegValue))+expo_hNegValue;

                    y = y / 100;
                }
                break;
            // Low (index 0) is the height at x = 0, high (index 2) sets the falloff, and a nonzero
            // middle value (index 1) gives a flat band near 0.
            case GRAPH_GAINS :
                double high = adjustmentValues[2];
                double low = adjustmentValues[0];
                double x = xValues[index].doubleValue();
                double half = 1*low;         
                if (adjustmentValues[1] == 0) {
                    if (high > 0) 
                        y = half - Math.abs(x) * (1 - high) * half;
                    else 
                        y = -(half / (1 + high)) * Math.abs(x) + half;
                }
                else if (x > -0.05 && x < 0.05) {
                    // Inside the ±0.05 band the curve is flat at the middle fraction.
                    y = adjustmentValues[1];
                }
                else
                {
                    if (x < 0) {
                        if (high > 0) 
                            y = half + (1-high)*low*x;
                        else
                            y = half/(1+high)*x + half;
                    }
                    else 
                    {
                        if (high > 0)
                            y = half - (1-high)*low*x;
                        else
                            y = -(half / (1 + high)) * x + half;
                    }
                }
                // Gains output never goes below 0.
                if (y <= 0)
                {
                    y = 0;
                }
                break;
            case GRAPH_BALANCE :
            	// Each of the seven x points shows its own stored value directly.
            	y = adjustmentValues[index];
            	break;
        }
        return y;
    }
    
    /**
     * java.util.Observable skips notification unless it has been marked changed, so marking it
     * here makes every call reach the observers.
     */
    class MyObservable extends Observable {
        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    }

    public void addObserver(Observer observer) {
        notifier.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        notifier.deleteObserver(observer);
    }

    /**
     * Always returns true, so the view keeps receiving the whole gesture; lengths are measured as
     * fractions of the view's measured size.
     */
    public boolean touchEvent(View view, MotionEvent motionEvent) {
		PointF curr;
	    int viewSizeX = view.getMeasuredWidth();
	    int viewSizeY = view.getMeasuredHeight();
	    float change0, change2;
	    int type;
        curr = new PointF(motionEvent.getX(), motionEvent.getY());
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	isDrag = false;
            	firstFinger = new PointF(motionEvent.getX(), motionEvent.getY());
            	lastPoint = new PointF(motionEvent.getX(), motionEvent.getY());
            	mode = ONE_FINGER_DRAG; 
            	moveDirection = 0;
            	type = GESTURE_FIRST_TOUCH;
            	if (graphType == GRAPH_BALANCE) {
            		// Seven bands of about 14% of the width each, matching the seven balance
            		// points.
            		if (motionEvent.getX() / viewSizeX * 100 < 14)
            			zone = ZONE_0;
            		else if (motionEvent.getX() / viewSizeX * 100 < 28)
            			zone = ZONE_1;
            		else if (motionEvent.getX() / viewSizeX * 100 < 42)
            			zone = ZONE_2;
            		else if (motionEvent.getX() / viewSizeX * 100 < 57)
            			zone = ZONE_3;
            		else if (motionEvent.getX() / viewSizeX * 100 < 71)
            			zone = ZONE_4;
            		else if (motionEvent.getX() / viewSizeX * 100 < 85)
            			zone = ZONE_5;
            		else
            			zone = ZONE_6;
            	}
            	else {
            		if (motionEvent.getX() / viewSizeX * 100 < (graphType == GRAPH_GAINS ? 35 : 35))
                        zone = ZONE_LEFT;
                    else if (motionEvent.getX() / viewSizeX * 100 > (graphType == GRAPH_GAINS ? 65 : 65))
                        zone = ZONE_RIGHT;
                    else
                        zone = ZONE_CENTER;
            	}
            	// Zero deltas: values only pass through clamping, but observers learn that a
            	// gesture started and in which zone.
            	change0 = 0;
            	change2 = 0;
                changeValueForGraph(change0, change2, type);
                debugInfo("ONE FINGER X= " + firstFinger.x / viewSizeX + " Y = " + firstFinger.y / viewSizeY);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                debugInfo("ACTION_POINTER_DOWN X= " + motionEvent.getX() / viewSizeX + " Y = " + motionEvent.getY() / viewSizeY);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            	type = GESTURE_END;
            	change0 = 0;
            	change2 = 0;
                // A release with no drag is a tap: a start in the lower half (y grows downward)
                // gives +1, which changeValueForGraph subtracts, so the value drops by 1; the
                // upper half raises it.
                if (!isDrag) {
                	if (firstFinger.y / viewSizeY > 0.5) {
	                	change0 = 1;
	                	}
	                else {
	                	change0 = -1;
	                	}
                	// On the gains graph a left-zone tap edits index 2 instead, and because that
                	// delta is added, a lower-half tap raises it.
                	if (graphType == GRAPH_GAINS) {
                		if (zone == ZONE_CENTER || zone == ZONE_RIGHT)
                			moveDirection = MOVE_VERTICAL;
                		else {
                			moveDirection = MOVE_HORIZONTAL;
                			change2 = change0;
	                		change0 = 0; 
	                	}
                		}
                }
                changeValueForGraph(change0, change2, type);
                debugInfo("RELEASED FINGER X= " + motionEvent.getX() / viewSizeX + " Y = " + motionEvent.getY() / viewSizeY);
                break;

            case MotionEvent.ACTION_MOVE:
            	type = GESTURE_DRAG;
            	float distY = curr.y - lastPoint.y;
            	float distX = curr.x - lastPoint.x;
            	// The axis is locked once the finger has moved more than 5% of the width (checked
            	// first) or 5% of the height away from the start.
            	if (moveDirection == 0) {
            		if (Math.abs(firstFinger.x - curr.x)/viewSizeX*100 > 5) {
            			moveDirection = MOVE_HORIZONTAL;
            			isDrag = true;
            		}
            		else if (Math.abs(firstFinger.y - curr.y)/viewSizeY*100 > 5) {
	                	moveDirection = MOVE_VERTICAL;
	                	isDrag = true;
	                } 
            	}
                if (isDrag) {
                	// Pixel deltas scaled to value units: vertical by the index-0 range,
                	// horizontal by the index-2 range; e.g. a 4 px move on a 1000 px view with
                	// range 200 gives 0.8.
                	change0 = distY / viewSizeY * (maxValue[0] - minValue[0]);
                	change2 = distX / viewSizeX * (maxValue[2] - minValue[2]);

                    // Steps between 0.5 and 1 in size are raised to 1, so the 0.8 above becomes 1;
                    // smaller steps stay as fractions.
                    if (change0 < 1 && change0 > 0.5)
                		change0 = 1;
                    else if (change0 < -0.5 && change0 > -1)
                    	change0 = -1; 
                    debugInfo("MOVED FINGER INCREMENT= " + change0 + " X= " + motionEvent.getX()/viewSizeX + " Y = " + motionEvent.getY()/viewSizeY);
                    changeValueForGraph(change0, change2, type);
                }
	            lastPoint = curr;
                break;

        }

        return true;
    }
    
    private static void debugInfo(String str) {
        Log.w("GRAPH", "" + str);
    }
    
    /**
     * Applies a gesture delta to the values picked by the graph type, zone and axis, then tells
     * the observers.
     */
    private void changeValueForGraph (float change0, float change2, int type) {
    	if (graphType == GRAPH_EXPO) {
            switch (moveZone)
            {
                case MOVE_RIGHT:
                    // Expo fractions are scaled to percent before the delta is subtracted, because
                    // changeValue divides by 100 again; moving the finger down lowers the value.
                    changeValue(1, adjustmentValues[1]*100 - change0);
                    break;
                case MOVE_LEFT:
                    changeValue(0, adjustmentValues[0]*100 - change0);
                    break;
                case MOVE_BOTH:
                    changeValue(0, adjustmentValues[0]*100 - change0);
                    changeValue(1, adjustmentValues[1]*100 - change0);
                    break;
            }
        }
    	else if (graphType == GRAPH_BALANCE) {
    		// Only the value under the touched band changes.
    		changeValue(zone, adjustmentValues[zone] - change0);
    	}
        else if (graphType == GRAPH_GAINS) {
        	// Vertical drags edit index 0 from either side zone and index 1 from the centre;
        	// horizontal drags add change2 to index 2.
        	if (moveDirection == MOVE_VERTICAL) {
        		switch (zone) {
        		case (ZONE_LEFT) :
        		case (ZONE_RIGHT) :
        			changeValue(0, adjustmentValues[0]*100 - change0);
        			break;
        		case (ZONE_CENTER) :
        			 if (receiverType != 254)
        				 changeValue(1, adjustmentValues[1]*100 - change0);
        			 else
        				 changeValue(0, adjustmentValues[0]*100 - change0);
        			break;
        		}
        	}
        	else if (moveDirection == MOVE_HORIZONTAL) {
        		changeValue(2, adjustmentValues[2]*100 + change2);
        	}
        }
    	else {
	        switch (moveZone)
	        {
	            case MOVE_RIGHT:
	                changeValue(1, adjustmentValues[1] - change0);
	                break;
	            case MOVE_LEFT:
	            	changeValue(0, adjustmentValues[0] - change0);
	                break;
	            case MOVE_BOTH:
	            	changeValue(0, adjustmentValues[0] - change0);
	            	changeValue(1, adjustmentValues[1] - change0);
	                break;
	        }
    	}
        // These layouts depend on the values, so x is rebuilt after each edit.
        if (graphType == GRAPH_TRAVEL || graphType == GRAPH_DR || graphType == GRAPH_GAINS)
        	refreshGraph(null);
        
        // Fractions are turned back into percent only so the message carries whole numbers; the
        // division below restores them.
        if (graphType == GRAPH_EXPO) {
        	adjustmentValues[0] *= 100;
        	adjustmentValues[1] *= 100;
        }
        else if (graphType == GRAPH_GAINS) {
        	adjustmentValues[0] *= 100;
        	adjustmentValues[1] *= 100;
        	adjustmentValues[2] *= 100;
        }
        if (graphType == GRAPH_BALANCE) {
        	// Balance message: gesture type, zone, that zone's value and the value at index 2.
        	Number[] numbers = {type, zone, adjustmentValues[zone], adjustmentValues[2]};
        	notifier.notifyObservers(numbers);
        }
        else {
	        // Message: gesture type, then indexes 0 to 2 rounded to whole numbers.
	        Number[] numbers = {type, Math.round(adjustmentValues[0]), Math.round(adjustmentValues[1]), Math.round(adjustmentValues[2])};
	        if (graphType == GRAPH_EXPO) {
	        	adjustmentValues[0] /= 100;
	        	adjustmentValues[1] /= 100;
	        }
	        else if (graphType == GRAPH_GAINS) {
	        	adjustmentValues[0] /= 100;
	        	adjustmentValues[1] /= 100;
	        	adjustmentValues[2] /= 100;
	        }
	    	notifier.notifyObservers(numbers);
        }
    }
}
