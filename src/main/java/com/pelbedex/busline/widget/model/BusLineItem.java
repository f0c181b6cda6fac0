package com.pelbedex.busline.widget.model;

/**
 * One station of the strip drawn by BusLineView.
 */
public class BusLineItem {
    public String name;
    public String runLineId;
    public String stationId;
    public int stationNum;
    public boolean isCurrentPosition;
    /** -1: no bus; 0: a bus at the station; any other value: a bus arriving at it. */
    public int busPosition = -1;
    /** The road from this station to the next, in segments. */
    public RoadState[] trafficState;

    /**
     * A segment of the road, from start to start + ratio (fractions of the way); state 0 is free,
     * 1 slow, 2 jammed.
     */
    public static class RoadState {
        public int idx;
        public float start;
        public float ratio;
        public int state;
    }
}
