package com.cyrelor.base.core.util;

import java.util.Map;

/**
 * Defines logic for determining the best render images to get for a given viewport. Evaluates
 *  image resolutions for aspect and size matching
 */

public class BestSizeFinder {

    // Calculates a score for each size of this bundle asset in order to return the image with the
    //  size best fitting depending on the device's resolution
    public static String findBestSize(Map<String, String> renderSizeUrlByRenderSize, double ratio, double targetWidth) {
        // If no render sizes, return null
        if (renderSizeUrlByRenderSize == null) return null;

        // Every score is above 0, because the distance term is always positive. So any non-empty
        // map returns a URL, and an empty map returns null.
        double bestScore = 0;

        // Determine likely render orientation based on image aspect ratio
        int ratioOrientation = (targetWidth < (targetWidth / ratio)) ? 1 : 0;

        // ratio is width / height, and targetWidth / ratio is the target height. ratioOrientation
        // is 1 (portrait) exactly when ratio < 1.
        String bestRenderSize = null;

        for (Map.Entry<String, String> renderSizeUrlEntry : renderSizeUrlByRenderSize.entrySet()) {
            // Computing score for this specific size
            String[] sizeDimensions = renderSizeUrlEntry.getKey().split("x");
            // Keys must look like "768x1024". A key without "x" or with non-numeric parts throws.
            double sizeWidth = Float.parseFloat(sizeDimensions[0]);
            double sizeHeight = Float.parseFloat(sizeDimensions[1]);
            double distance = Math.abs(targetWidth - sizeWidth);

            // Determine orientation
            int particularRenderOrientation = (sizeWidth < sizeHeight) ? 1 : 0;

            // Aspect ratio match weighs most, then orientation, then size
            double score = 0;
            // Example: ratio 0.75 and target width 768. "768x1024" scores 100 + 10 + 1 + 1 = 112,
            // while "1536x2048" scores 111 + 1/769 ≈ 111.001. So the exact width wins among sizes
            // with the same aspect.
            score += (Math.abs(sizeWidth/sizeHeight - ratio) < 0.03) ? 100 : 0;
            score += (ratioOrientation == particularRenderOrientation) ? 10 : 0;
            score += (sizeWidth >= targetWidth) ? 1 : 0;
            score += (distance == 0) ? 1 : 1/(distance + 1);

            // Keep the best scoring render size
            if (bestScore < score){
                bestScore = score;
                bestRenderSize = renderSizeUrlEntry.getValue();
            }
        }
        return bestRenderSize;
    }
}
