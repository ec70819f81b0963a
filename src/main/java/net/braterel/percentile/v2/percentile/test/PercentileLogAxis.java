/*
 * Replaces the horizontal ticks of a JFreeChart logarithmic axis with a fixed list of labelled
 * values, printed without decimals, plus one unlabelled minor tick past the last value.
 */
package net.braterel.percentile.v2.percentile.test;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.TickType;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class PercentileLogAxis extends LogAxis {

    private static final long    serialVersionUID = 6330430265220775549L;

    /**
     * Positions of the major ticks, used as they are whatever the data range.
     */
    private double[] tickValues = {
        0, 4, 8, 12, 24, 36, 48, 60
    };

    public PercentileLogAxis(String label) {
        super(label);

        setNumberFormatOverride(new DecimalFormat("0"));
    }

    @Override
    protected List<NumberTick> refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {

        List<NumberTick> ticks = new ArrayList<NumberTick>();

        Font tickLabelFont = getTickLabelFont();
        g2.setFont(tickLabelFont);

        TextAnchor textAnchor;
        // Labels sit above an axis drawn at the top and below it on any other edge.
        if (edge == RectangleEdge.TOP) {
            textAnchor = TextAnchor.BOTTOM_CENTER;
        }
        else {
            textAnchor = TextAnchor.TOP_CENTER;
        }

        if (isAutoTickUnitSelection()) {
            // Auto tick selection still runs, as in the base axis, although the tick positions
            // below come only from tickValues.
            selectAutoTickUnit(g2, dataArea, edge);
        }

        double value = 0.0;
        for (int j = 0; j < tickValues.length; j++) {
            value = tickValues[j];
            ticks.add(new NumberTick(TickType.MAJOR, value, createTickLabel(value), textAnchor, TextAnchor.CENTER, 0.0));
        }
        // After the loop, value holds the last entry, 60, so this adds an unlabelled minor tick at
        // 65.
        ticks.add(new NumberTick(TickType.MINOR, value + 5, "", textAnchor, TextAnchor.CENTER, 0.0));

        return ticks;

    }

}
