package com.dorvatec.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Class to describe the displays of the device.
 * 
 */
public class DisplayAnalizer {

    /**
     * Describe each display of the device, one key=value a line.
     * 
     * @return The description of the displays.
     */
    public static String collectDisplays(Context context) {
        StringBuilder result = new StringBuilder();
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : dm.getDisplays()) {
            Point size = new Point();
            display.getRealSize(size);
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            String prefix = "display" + display.getDisplayId() + ".";
            result.append(prefix).append("id=").append(display.getDisplayId()).append("\n");
            result.append(prefix).append("name=").append(display.getName()).append("\n");
            result.append(prefix).append("width=").append(size.x).append("\n");
            result.append(prefix).append("height=").append(size.y).append("\n");
            result.append(prefix).append("densityDpi=").append(metrics.densityDpi).append("\n");
            result.append(prefix).append("refreshRate=").append(display.getRefreshRate()).append("\n");
            result.append(prefix).append("rotation=").append(display.getRotation()).append("\n");
        }
        return result.toString();
    }
}
