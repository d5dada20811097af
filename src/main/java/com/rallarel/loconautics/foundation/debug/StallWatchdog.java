package com.rallarel.loconautics.foundation.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.portal.PortalTrace;

import java.util.StringJoiner;

/**
 * Finds the tick that does not return.
 *
 * <p>A server that freezes produces nothing on its own tick thread. Finding where it is
 * stuck needs a second thread that samples the server thread's stack while a tick runs
 * too long.
 *
 * <p>The watcher thread is only started once portal tracing is on, and it only samples
 * while tracing stays on.
 */
public final class StallWatchdog
{
	private static final long POLL_MS = 100;
	private static final long FIRST_DUMP_MS = 400;
	private static final long SECOND_DUMP_MS = 1500;
	private static final int FRAMES = 30;

	/**
	 * These fields are written on the server thread and read on the watcher thread, hence
	 * volatile.
	 */
	private static volatile long lastTickNanos;
	private static volatile long tickCount;
	private static volatile Thread serverThread;
	private static Thread watcher;

	private StallWatchdog()
	{
	}

	/** Marks a tick done; starts the watcher on the first call with tracing on. */
	public static void onServerTick()
	{
		serverThread = Thread.currentThread();
		lastTickNanos = System.nanoTime();
		tickCount++;
		// Once created, the watcher is never replaced. Turning tracing off only pauses its
		// sampling.
		if (watcher == null && PortalTrace.on())
		{
			watcher = new Thread(StallWatchdog::watch, "loconautics stall watchdog");
			// A daemon thread does not keep the JVM running at shutdown.
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	private static void watch()
	{
		long dumpedTick = -1;
		int dumps = 0;
		while (true)
		{
			try
			{
				Thread.sleep(POLL_MS);
			}
			catch (InterruptedException ignored)
			{
				// Interrupting the watcher ends it for good.
				return;
			}
			Thread target = serverThread;
			if (target == null || !PortalTrace.on())
			{
				continue;
			}
			long tick = tickCount;
			// When a new tick completes, the dump count resets, so each stalled tick gets its own
			// samples.
			if (tick != dumpedTick)
			{
				dumpedTick = tick;
				dumps = 0;
			}
			// This measures the time since the last completed tick. For example, a gap of
			// 450,000,000 ns is 450 ms, which is past the first threshold.
			long stallMs = (System.nanoTime() - lastTickNanos) / 1_000_000L;
			// The first sample is taken at 400 ms and the second at 1500 ms. Nothing more is
			// sampled until the tick count moves.
			boolean due = dumps == 0 ? stallMs >= FIRST_DUMP_MS
					: dumps == 1 && stallMs >= SECOND_DUMP_MS;
			if (!due)
			{
				continue;
			}
			// At most two samples per stalled tick; comparing them tells a loop that
			// keeps moving from one that stays put.
			dumps++;
			// Each frame goes on its own "at" line, capped at 30 frames.
			StringJoiner trace = new StringJoiner("\n    at ", "\n    at ", "");
			StackTraceElement[] frames = target.getStackTrace();
			for (int i = 0; i < Math.min(FRAMES, frames.length); i++)
			{
				trace.add(frames[i].toString());
			}
			LoconauticsConstants.LOGGER.warn(
					"[stall] server thread stuck {}ms in tick {}, stack:{}",
					stallMs, tick, trace
			);
		}
	}
}
