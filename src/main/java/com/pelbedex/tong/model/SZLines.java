package com.pelbedex.tong.model;

/**
 * One line found by name, as the launcher lists it. A line that carries an id of the arrival-time
 * gateway is served by that gateway.
 */
public class SZLines {
    private String name;
    private String lineId;
    private String lineNo;
    private String endSn;
    private boolean cheLaile;
    private String lineIdFromChelaile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public void setLineNo(String lineNo) {
        this.lineNo = lineNo;
    }

    public void setEndSn(String endSn) {
        this.endSn = endSn;
    }

    public boolean isCheLaile() {
        return cheLaile;
    }

    public void setCheLaile(boolean cheLaile) {
        this.cheLaile = cheLaile;
    }

    public String getLineIdFromChelaile() {
        return lineIdFromChelaile;
    }

    public void setLineIdFromChelaile(String lineIdFromChelaile) {
        this.lineIdFromChelaile = lineIdFromChelaile;
    }
}
