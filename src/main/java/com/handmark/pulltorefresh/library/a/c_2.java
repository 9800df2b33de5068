/*
 * Spins an image as feedback, either in step with the pull or continuously. The constructor sets
 * matrix scaling on view b and builds a 720-degree, 1200 ms rotation that repeats without end.
 * a(Drawable) stores the pivot used by the pull rotation in a(float). b() starts the spin, and d()
 * clears it and resets the matrix to identity.
 */
package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * refresh loading used rotate principle for animation
 */
public class c_2 extends b_2 {
    private final Animation f;
    private final Matrix g;
    private float h;
    private float i;
    /**
     * Comes from the ptrRotateDrawableWhilePulling attribute and defaults to true; it chooses
     * which formula a(float) uses.
     */
    private final boolean j;

    public c_2(Context context, com.handmark.pulltorefresh.library.d.b_2 mode,
               com.handmark.pulltorefresh.library.d.g scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);

        j = attrs.getBoolean(
                com.handmark.pulltorefresh.library.e.e_2.PullToRefresh_ptrRotateDrawableWhilePulling, true);

        b.setScaleType(ImageView.ScaleType.MATRIX);
        g = new Matrix();
        b.setImageMatrix(g);

        f = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        f.setInterpolator(a);
        f.setDuration(1200);
        f.setRepeatCount(Animation.INFINITE);
        f.setRepeatMode(Animation.RESTART);
    }

    private void i() {
        // Resets the shared matrix to identity so the pull rotation is dropped as well as the
        // animation.
        if (null != g) {
            g.reset();
            b.setImageMatrix(g);
        }
    }

    @Override
    protected void a() {
    }

    @Override
    protected void a(float pullScrollValue) {
        // With j true, a pull of 0.5 gives 45 degrees. With j false, pulls up to 0.5 give 0, 0.75
        // gives 90, and 1.0 or more is held at 180.
        float angle = j ? 90 * pullScrollValue : Math.max(0, Math.min(180, pullScrollValue * 360 - 180));
        // Pivot (h, i) is set by a(Drawable); until a drawable is passed it stays at (0, 0).
        g.setRotate(angle, h, i);
        b.setImageMatrix(g);
    }

    @Override
    public void a(Drawable imageDrawable) {
        if (imageDrawable != null) {
            // Rounds the half size, for example a width of 25 gives 12.5 and so a pivot x of 13.
            h = Math.round(imageDrawable.getIntrinsicWidth() / 2f);
            i = Math.round(imageDrawable.getIntrinsicHeight() / 2f);
        }
    }

    @Override
    protected void b() {
        // Repeats until d() clears it.
        b.startAnimation(f);
    }

    @Override
    protected void c() {
    }

    @Override
    protected void d() {
        b.clearAnimation();
        i();
    }

    @Override
    protected int getDefaultDrawableResId() {
        return com.handmark.pulltorefresh.library.e.a_2.default_ptr_rotate;
    }

}
