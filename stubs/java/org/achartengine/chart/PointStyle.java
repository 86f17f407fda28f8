// Plain stand-in for the charting library's PointStyle, with the called members only.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE,
    SQUARE
}
