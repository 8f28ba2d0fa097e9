/*
 * Sets a WebView's initial zoom percentage from the screen density in dpi.
 */
package ru.mellalix.feedcat.web;

import android.webkit.WebView;

class WebViewScaler {
    /**
     * Listed densities use fixed percentages. Any other value is divided by 7.68 and rounded: 160
     * dpi gives round(20.83) = 21. The result is passed to setInitialScale.
     */
    static void setScaleForDensity(int density, WebView surface) {
        int scale;
        switch (density) {
            case 240:
                scale = 31;
                break;
            case 320:
                scale = 41;
                break;
            case 480:
                scale = 68;
                break;
            case 720:
                scale = 90;
                break;
            case 768:
                scale = 100;
                break;
            case 1080:
                scale = 143;
                break;
            case 1440:
                scale = 195;
                break;
            default:
                scale = (int) Math.round(density / 7.68);
                break;
        }

        surface.setInitialScale(scale);
    }
}
