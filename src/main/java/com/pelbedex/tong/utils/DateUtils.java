package com.pelbedex.tong.utils;

import java.util.Date;

public class DateUtils {
    /**
     * Whole minutes from now to the arrival, rounded, such as "3分钟".
     */
    public static String subWithMinutes(Date arrival, Date now) {
        return Math.round((arrival.getTime() - now.getTime()) / 60000.0) + "分钟";
    }
}
