package com.garnerix.djpongpongremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick periodically on the main thread between start() and stop() (the screens blink the
 * current time with it while paused).
 */
public class BlinkController implements Runnable
{
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		// Removing a pending run first keeps a second start() from running two tick chains, which
		// would tick twice per interval.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	public void stop()
	{
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		tick.run();
		// Each run schedules the next, so the tick repeats every 500 ms until stop() removes the
		// pending run.
		handler.postDelayed(this,INTERVAL_MILLIS);
	}
}
