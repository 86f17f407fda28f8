// Plain stand-in for the charting library's BasicStroke, with the called members only.
package org.achartengine.renderer;

public final class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke();

    private BasicStroke() {
    }
}
