/*
 * start() never names the activity that follows the splash; it builds whatever the splash started.
 * It also allows one dialog besides the protocol one: after building the next activity, it polls
 * up to 100 times, 50 ms apart, for any newer dialog. show() prints the visible texts of a view
 * tree, then renders the tree into a bitmap and writes it as a PNG.
 */
package com.vallafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.LoadActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches LoadActivity as the launcher does, against the stub shop server, lets the
 * two-second splash run, agrees to the protocol and opens the main tabs, printing each screen's texts and saving a
 * screenshot of each under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(LoadActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog can be absent, e.g. when the protocol flag is already stored. The started
		// intent is then used directly.
		if (dialog != null) {
			show("protocol", dialog.getWindow().getDecorView());
			dialog.findViewById(R.id.agreeProtocolBtn).performClick();
		}
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The next activity's class is read from the intent, so the test follows wherever the
		// splash leads.
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The comparison is with the protocol dialog, so the loop stops once the main screen shows
		// a dialog of its own, or after about 5 s.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == dialog; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		show("main", main.getWindow().getDecorView());
		// A third dump is made only when a dialog newer than the protocol one appeared.
		if (ShadowDialog.getLatestDialog() != dialog) show("dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static void show(String name, View root) throws Exception {
		System.out.println("== " + name);
		printTexts(root);
		// A fixed 480×800 measure and layout gives every screenshot the same size, whatever
		// display Robolectric emulates.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launch-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// Hidden views and their whole subtree are skipped, with INVISIBLE and GONE treated alike,
		// so only text that can be on screen is printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
