/*
 * Static helpers for body mass index and yearly growth rate, each with a variant formatted through
 * Format.toString.
 */
package net.braterel.percentile.v2.percentile.tools;

import java.util.Calendar;
import java.util.Date;

public class Calculator {

    public static Double getBMI(Double gewichtInKg, Double heightInCm) {
        if (gewichtInKg == null || heightInCm == null) return null;
        // A null input gives null, and a non-positive one gives 0. Otherwise the height in metres
        // is squared: 20 kg at 110 cm gives 20 / 1.21 = 16.53.
        if (heightInCm <= 0 || gewichtInKg <= 0) return 0d;
        return gewichtInKg / Math.pow(heightInCm / 100d, 2);
    }

    public static String getBMIAsText(double gewichtInKg, double heightInCm) {
        Double bmi = getBMI(gewichtInKg, heightInCm);
        if (bmi == null) return null;
        return Format.toString(bmi);
    }

    public static Double getGrowthRate(Double size, Double prevSize, Date date, Date prevDate) {
        if (size == null || prevSize == null || date == null || prevDate == null) return null;
        // A non-positive size gives 0 instead of a rate; a shrinking size gives a negative rate.
        if (size <= 0 || prevSize <= 0) return 0d;

        Calendar calTime = Calendar.getInstance();
        calTime.setTime(date);
        Calendar prevTime = Calendar.getInstance();
        prevTime.setTime(prevDate);
        // Only year and month count and days are ignored. For example, 80 → 86 cm from January to
        // July gives 6 cm in 6 months, or 12 per year. Two measurements in the same month have no
        // growth rate.
        int diffYear = calTime.get(Calendar.YEAR) - prevTime.get(Calendar.YEAR);
        int diffMonth = diffYear * 12 + calTime.get(Calendar.MONTH) - prevTime.get(Calendar.MONTH);
        if (diffMonth == 0) return null;
        double diffSize = size - prevSize;
        // If date lies before prevDate, diffMonth is negative and the sign of the rate flips with
        // it.
        double growthRate = diffSize / diffMonth * 12d;
        return growthRate;
    }

    public static String getGrowthRateAsText(Double size, Double prevSize, Date date, Date prevDate) {
        Double growthRate = getGrowthRate(size, prevSize, date, prevDate);
        if (growthRate == null) return null;
        return Format.toString(growthRate);
    }
}
