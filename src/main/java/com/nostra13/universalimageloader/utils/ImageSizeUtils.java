/*
 * Computes how far to shrink a bitmap while decoding: computeSampleSize and computeMinSampleSize
 * return integer subsampling factors, computeScale returns a float factor under the same
 * FIT_INSIDE or CROP rules, and computeTargetSize picks the size to aim for from a view. The only
 * shared state is the maximum edge cached at class load, which only computeMinSampleSize reads.
 */
package com.nostra13.universalimageloader.utils;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class ImageSizeUtils {
    private static ImageSize maxBitmapSize;

    static {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // The array starts at 0, so if the query writes nothing the 2048 floor applies.
        int maxBitmapDimension = Math.max(maxTextureSize[0], 2048);
        maxBitmapSize = new ImageSize(maxBitmapDimension, maxBitmapDimension);
    }

    /**
     * Target sides are divisors and must be positive. Take a 1000x800 source and a 200x200 target.
     * FIT_INSIDE halves while either side still covers the target (500x400, then 250x200), giving
     * scale 4; without powers of two it takes max(5, 4) = 5. CROP halves only while both sides
     * cover it, also giving 4; without powers of two it takes min(5, 4) = 4.
     */
    public static int computeSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOf2Scale) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        int scale = 1;
        switch (scaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    while ((srcWidth / 2 >= targetWidth) || (srcHeight / 2 >= targetHeight)) {
                        srcWidth /= 2;
                        srcHeight /= 2;
                        scale *= 2;
                    }
                } else {
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    while ((srcWidth / 2 >= targetWidth) && (srcHeight / 2 >= targetHeight)) {
                        srcWidth /= 2;
                        srcHeight /= 2;
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
                }
                break;
        }
        // Integer division gives 0 for a source smaller than the target, and the clamp makes 1 the
        // smallest result.
        if (scale < 1) {
            scale = 1;
        }
        return scale;
    }

    public static int computeMinSampleSize(ImageSize srcSize) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int targetWidth = maxBitmapSize.getWidth();
        int targetHeight = maxBitmapSize.getHeight();

        // For a 5000x1000 source under a 2048 limit, ceil(2.44) = 3 and ceil(0.49) = 1, so 3 is
        // returned.
        int widthScale = (int) Math.ceil((float) srcWidth / targetWidth);
        int heightScale = (int) Math.ceil((float) srcHeight / targetHeight);

        return Math.max(widthScale, heightScale);
    }

    public static float computeScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOf2Scale) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        float widthScale = (float) srcWidth / targetWidth;
        float heightScale = (float) srcHeight / targetHeight;

        // adjust the other side of the target so it keeps the source's aspect ratio
        if ((scaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) ||
                (scaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            // With a 1000x800 source and a 200x200 target, widthScale is 5 and heightScale is 4.
            // FIT_INSIDE keeps the width and sets the height to 800 / 5 = 160. CROP takes the else
            // branch and sets the width to 1000 / 4 = 250.
            targetHeight = (int) (srcHeight / widthScale);
        } else {
            targetWidth = (int) (srcWidth / heightScale);
        }

        float scale = 1;

        // That example yields 200 / 1000 = 0.2 and 250 / 1000 = 0.25. Without powers of two, a
        // source that is not larger on both sides stays at 1.
        if ((!powerOf2Scale && targetWidth < srcWidth && targetHeight < srcHeight) ||
                (powerOf2Scale && targetWidth != srcWidth && targetHeight != srcHeight)) {
            scale = (float) targetWidth / srcWidth;
        }

        return scale;
    }

    public static ImageSize computeTargetSize(ImageAware imageAware, ImageSize maxImageSize) {
        int width = imageAware.getWidth();
        if (width <= 0) width = maxImageSize.getWidth();

        int height = imageAware.getHeight();
        if (height <= 0) height = maxImageSize.getHeight();

        return new ImageSize(width, height);
    }

}
