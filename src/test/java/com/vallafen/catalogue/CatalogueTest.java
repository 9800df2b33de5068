/*
 * Ends each catalogue test by stopping an initialised ImageLoader and letting pending main-thread
 * work run while its screens still exist.
 */
package com.vallafen.catalogue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallafen.AppTest;

import org.junit.After;

/** AppTest, and after each test the image loads and replies still under way are let land while their screens are alive. */
public abstract class CatalogueTest extends AppTest {

	@After
	public void settle() throws InterruptedException {
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().stop();
		// Fifteen rounds of idling with 20 ms sleeps, about 300 ms in all, let late background
		// replies post and then run.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
