package com.draritra.toolboxchile.wifidesign.utils;

/**
 * Least-squares line through the points (x[i], y[i]).
 */
public class LinearRegression {

    private final double slope;

    public LinearRegression(double[] x, double[] y) {
        int n = Math.min(x.length, y.length);
        double meanX = 0, meanY = 0;
        for (int i = 0; i < n; i++) {
            meanX += x[i];
            meanY += y[i];
        }
        meanX /= n;
        meanY /= n;
        double sxy = 0, sxx = 0;
        for (int i = 0; i < n; i++) {
            sxy += (x[i] - meanX) * (y[i] - meanY);
            sxx += (x[i] - meanX) * (x[i] - meanX);
        }
        // All x equal (or fewer than two points): no trend, slope 0.
        slope = sxx == 0 ? 0 : sxy / sxx;
    }

    public double slope() {
        return slope;
    }
}
