package com.vallafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopServer;

/** Base of the app's tests: the stub shop server runs once per class loader and HttpUtil points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ShopServer server;

	@BeforeClass
	public static void startShop() throws Exception {
		if (server == null) {
			server = ShopServer.start(0);
			System.setProperty("shop.baseUrl", server.baseUrl());
		}
	}

	/** Runs the main looper until the condition holds; the app's requests run on their own threads. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}
}
