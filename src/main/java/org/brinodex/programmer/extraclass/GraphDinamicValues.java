/*
 * Adapts one series of a GraphDataSource to androidplot's XYSeries by forwarding size, getX and
 * getY with a fixed series index. Nothing is cached, so each draw reads whatever the source holds
 * at that moment.
 */
package org.brinodex.programmer.extraclass;

import com.androidplot.xy.XYSeries;

/**
 * Plot series that reads its points from a GraphDataSource each time the plot is drawn.
 */
public class GraphDinamicValues implements XYSeries {
    private GraphDataSource data;
    private int seriesIndex;
    private String title;

    public GraphDinamicValues(GraphDataSource data, int seriesIndex, String title) {
        this.data = data;
        this.seriesIndex = seriesIndex;
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int size() {
        // The count is asked for on every call, so it can grow or shrink between draws.
        return data.getItemCount(seriesIndex);
    }

    @Override
    public Number getX(int index) {
        return data.getX(seriesIndex, index);
    }

    @Override
    public Number getY(int index) {
        return data.getY(seriesIndex, index);
    }
}
