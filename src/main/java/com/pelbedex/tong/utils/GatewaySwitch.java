package com.pelbedex.tong.utils;

import com.pelbedex.tong.model.SZLineBusData;

import java.util.List;
import java.util.UUID;

/**
 * Which gateway serves the open line, with what the city server's calls leave for each other: the
 * current line, the lines of the last search, the direction, and the uuid sent as "ak".
 */
public class GatewaySwitch {
    private static GatewaySwitch instance;
    private boolean cheLaile;
    private SZLineBusData.Line line;
    private List<SZLineBusData.Line> lineContainer;
    private int direction;
    private final String uuid = UUID.randomUUID().toString();

    private GatewaySwitch() {
    }

    public static synchronized GatewaySwitch getInstance() {
        if (instance == null) {
            instance = new GatewaySwitch();
        }
        return instance;
    }

    public boolean isCheLaile() {
        return cheLaile;
    }

    public void setCheLaile(boolean cheLaile) {
        this.cheLaile = cheLaile;
    }

    public SZLineBusData.Line getLine() {
        return line;
    }

    public void setLine(SZLineBusData.Line line) {
        this.line = line;
    }

    public void setLineContainer(List<SZLineBusData.Line> lineContainer) {
        this.lineContainer = lineContainer;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getUuid() {
        return uuid;
    }
}
