// Plain stand-in for the charting library's XYMultipleSeriesDataset, with the called members only.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(XYSeries s) {
        series.add(s);
    }

    /** Used by GraphicalView. */
    public synchronized int getSeriesCount() {
        return series.size();
    }

    /** Used by GraphicalView. */
    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
