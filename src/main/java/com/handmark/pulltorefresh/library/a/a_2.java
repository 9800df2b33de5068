/*
 * Flips an image half a turn and back while the pull changes state, and swaps it with a second
 * view around the refreshing phase. The constructor builds two 150 ms rotations: f turns from 0 to
 * ±180 and g_4 turns from there back to 0, both keeping their end angle. c() starts f, and a()
 * starts g_4 only while f is still the view's animation, so the return flip needs a prior c(). b()
 * and d() clear the animation and toggle visibility between views b and c. a(Drawable) squares the
 * image view and rotates the drawable to suit the pull mode and scroll direction.
 */
package com.handmark.pulltorefresh.library.a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 使用翻转原理实现的动画.
 * Refresh loading used Flip principle for animation
 */
@SuppressLint("ViewConstructor")
public class a_2 extends b_2 {

    private final Animation f;
    private final Animation g_4;

    public a_2(Context context, com.handmark.pulltorefresh.library.d.b_2 mode,
               com.handmark.pulltorefresh.library.d.g scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);

        // PULL_FROM_START flips counter-clockwise (-180); every other mode flips clockwise (+180).
        int rotateAngle = mode == com.handmark.pulltorefresh.library.d.b_2.PULL_FROM_START ? -180 : 180;

        f = new RotateAnimation(0, rotateAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        f.setInterpolator(a);
        f.setDuration(150);
        // Fill-after keeps the view at the end angle once the 150 ms run is over, so it stays
        // flipped until another animation or clearAnimation.
        f.setFillAfter(true);

        // Runs the same arc backwards, so it starts exactly where f left the view.
        g_4 = new RotateAnimation(rotateAngle, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        g_4.setInterpolator(a);
        g_4.setDuration(150);
        g_4.setFillAfter(true);
    }


    /**
     * Returns the rotation of the loading drawable for the current mode and orientation.
     */
    private float getDrawableRotationAngle() {
        // Examples: PULL_FROM_END gives 90 when horizontal and 180 otherwise; PULL_FROM_START
        // gives 270 when horizontal and 0 otherwise; any other mode gives 0.
        float angle = 0f;
        switch (d_3) {
            case PULL_FROM_END:
                if (e_3 == com.handmark.pulltorefresh.library.d.g.HORIZONTAL) {
                    angle = 90f;
                } else {
                    angle = 180f;
                }
                break;
            case PULL_FROM_START:
                if (e_3 == com.handmark.pulltorefresh.library.d.g.HORIZONTAL) {
                    angle = 270f;
                } else {
                    angle = 0f;
                }
                break;
            default:
                break;
        }

        return angle;
    }

    @Override
    protected void a() {
        // Only start reverse if
        // we're currently flipped
        if (f == b.getAnimation()) {
            b.startAnimation(g_4);
        }
    }

    /**
     * Pull progress does not move this image; only the state changes flip it.
     */
    @Override
    protected void a(float pullScrollValue) {
    }

    @Override
    protected void a(Drawable imageDrawable) {
        // A null drawable leaves the layout and matrix as they were.
        if (null != imageDrawable) {
            final int dHeight = imageDrawable.getIntrinsicHeight();
            final int dWidth = imageDrawable.getIntrinsicWidth();

            /**
             * We need to set the width/height of the ImageView so that it is
             * square with each side the size of the largest drawable dimension.
             */
            final ViewGroup.LayoutParams lp = b.getLayoutParams();
            // Example: a 40x24 drawable makes the view 40x40, moves the image by (0, 8), and then
            // rotates it about (20, 20).
            int max = Math.max(dWidth, dHeight);
            lp.height = max;
            lp.width = max;
            // The layout params were changed in place, so a new layout pass is needed to apply the
            // new size.
            b.requestLayout();
            // MATRIX scale type is needed for setImageMatrix to take effect.
            b.setScaleType(ImageView.ScaleType.MATRIX);
            Matrix matrix = new Matrix();
            matrix.postTranslate((lp.width - dWidth) / 2f, (lp.height - dHeight) / 2f);
            // The drawable is centred first, so rotating about the square's centre turns it in
            // place instead of moving it off-centre.
            matrix.postRotate(getDrawableRotationAngle(), lp.width / 2f, lp.height / 2f);
            b.setImageMatrix(matrix);
        }
    }

    @Override
    protected void b() {
        // Clearing drops any fill-after flip, so the image is unrotated when it is shown again.
        b.clearAnimation();
        b.setVisibility(View.INVISIBLE);
        c.setVisibility(View.VISIBLE);
    }

    @Override
    protected void c() {
        b.startAnimation(f);
    }

    @Override
    protected void d() {
        b.clearAnimation();
        c.setVisibility(View.GONE);
        b.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getDefaultDrawableResId() {
        return com.handmark.pulltorefresh.library.e.a_2.default_ptr_flip;
    }

}
