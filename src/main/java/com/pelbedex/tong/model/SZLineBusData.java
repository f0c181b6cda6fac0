/*
 * Gson fills these types by field name from the JSON reply, and SearchLineActivity passes the
 * result on as a single Intent extra. Each nested type is Serializable too, because Java
 * serialization of the outer object reaches every field, lists included. Some fields have no
 * setter here, such as Line.stationNum, Bus.distanceToSc and Travel.arrivalTime. Gson sets private
 * fields directly, so a parsed reply still fills them.
 */
package com.pelbedex.tong.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One line with its stations and live buses, as both gateways deliver it. The field names are the
 * arrival-time gateway's JSON keys; the whole object travels in the Intent under "line".
 */
public class SZLineBusData implements Serializable {
    /**
     * The line header: terminus names, first and last departure times, price and station count.
     */
    private Line line;
    /**
     * In travel order; each station's order is the position that Bus.order refers to.
     */
    private List<Station> stations;
    private List<Bus> buses;
    private List<OtherLine> otherlines;
    private int targetOrder;

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public List<Station> getStations() {
        return stations;
    }

    public void setStations(List<Station> stations) {
        this.stations = stations;
    }

    public List<Bus> getBuses() {
        return buses;
    }

    public void setBuses(List<Bus> buses) {
        this.buses = buses;
    }

    public List<OtherLine> getOtherlines() {
        return otherlines;
    }

    public void setOtherlines(List<OtherLine> otherlines) {
        this.otherlines = otherlines;
    }

    public void setTargetOrder(int targetOrder) {
        this.targetOrder = targetOrder;
    }

    public static class Line implements Serializable {
        private String lineId;
        private String name;
        private String startSn;
        private String endSn;
        private String firstTime;
        private String lastTime;
        private String price;
        private int stationNum;

        public String getLineId() {
            return lineId;
        }

        public void setLineId(String lineId) {
            this.lineId = lineId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStartSn() {
            return startSn;
        }

        public void setStartSn(String startSn) {
            this.startSn = startSn;
        }

        public String getEndSn() {
            return endSn;
        }

        public void setEndSn(String endSn) {
            this.endSn = endSn;
        }

        public String getFirstTime() {
            return firstTime;
        }

        public void setFirstTime(String firstTime) {
            this.firstTime = firstTime;
        }

        public String getLastTime() {
            return lastTime;
        }

        public void setLastTime(String lastTime) {
            this.lastTime = lastTime;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public int getStationNum() {
            return stationNum;
        }
    }

    /**
     * The accessors are spelled getsId and setsId after the field sId. Gson binds the JSON key to
     * the field, not to the accessor, so the spelling does not affect parsing.
     */
    public static class Station implements Serializable {
        private String sId;
        private String sn;
        private int order;
        /**
         * The run line id of the station. GatewayUtils.searchBusToStatus sends a run line id to
         * the city server together with a station id.
         */
        private String runLineId;

        public String getsId() {
            return sId;
        }

        public void setsId(String sId) {
            this.sId = sId;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getRunLineId() {
            return runLineId;
        }

        public void setRunLineId(String runLineId) {
            this.runLineId = runLineId;
        }
    }

    /**
     * Only the plate number, order, distance and travels can be read back. The position is
     * write-only here.
     */
    public static class Bus implements Serializable {
        private String busId;
        private String lat;
        private String lng;
        private String plateNumber;
        /**
         * The order of the station the bus stands at or heads for. Order 4 with distanceToSc 0
         * means the bus is at station 4. Order 3 with distanceToSc 350 means it is still 350 m
         * short of station 3.
         */
        private int order;
        /** Meters still to go to the station at order; 0 means the bus stands at it. */
        private int distanceToSc;
        /**
         * Predicted arrivals. DateUtils.subWithMinutes turns an arrival 150000 ms after now into
         * 2.5, which Math.round makes 3, giving "3分钟".
         */
        private List<Travel> travels;

        public void setBusId(String busId) {
            this.busId = busId;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public String getPlateNumber() {
            return plateNumber;
        }

        public void setPlateNumber(String plateNumber) {
            this.plateNumber = plateNumber;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getDistanceToSc() {
            return distanceToSc;
        }

        public List<Travel> getTravels() {
            return travels;
        }

        public void setTravels(List<Travel> travels) {
            this.travels = travels;
        }
    }

    /**
     * GatewayUtils.searchCheLaile registers a Date adapter, so arrivalTime is built from a JSON
     * number of epoch milliseconds.
     */
    public static class Travel implements Serializable {
        private Date arrivalTime;

        public Date getArrivalTime() {
            return arrivalTime;
        }
    }

    /**
     * Only the id of another line is kept.
     */
    public static class OtherLine implements Serializable {
        private String lineId;

        public String getLineId() {
            return lineId;
        }

        public void setLineId(String lineId) {
            this.lineId = lineId;
        }
    }
}
