package cn.selnorex.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work that the app hands to worker threads, running the main looper meanwhile. */
public final class Wait {
	private Wait() {
	}

	/** Runs what is due on the main looper until the condition holds; fails after ten seconds. */
	public static void until(String what, BooleanSupplier condition) {
		until(what, 10, condition);
	}

	public static void until(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
