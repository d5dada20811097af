package com.rallarel.loconautics.foundation.debug;

import com.rallarel.loconautics.config.DiagnosticsConfig;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * A log filter for the mod's own channel ({@code com.rallarel.loconautics}).
 *
 * While debug output is off, everything below WARN is denied there, and the
 * {@code com.rallarel.loconautics.trace} subtree is denied entirely. Turning debug
 * output on lets every event of the channel through unchanged.
 *
 * The filter is installed through the Log4j API so it reaches the live config
 * immediately.
 */
public final class DebugLogFilter extends AbstractFilter
{
	private static final String PACKAGE = "com.rallarel.loconautics";
	private static final String TRACE = "com.rallarel.loconautics.trace";

	private DebugLogFilter()
	{
	}

	public static void install()
	{
		LoggerContext context = (LoggerContext) LogManager
				.getContext(DebugLogFilter.class.getClassLoader(), false);
		Configuration config = context.getConfiguration();
		// getLoggerConfig returns the closest existing parent, which is not our logger
		// unless it has been created, so check by name and create it (additive) if needed.
		LoggerConfig own = config.getLoggerConfig(PACKAGE);
		if (!own.getName().equals(PACKAGE))
		{
			// The new logger takes the root level and is additive, so its events still reach the
			// root appenders as before.
			own = new LoggerConfig(PACKAGE, config.getRootLogger().getLevel(), true);
			config.addLogger(PACKAGE, own);
		}
		// The filter sits on the package's own LoggerConfig rather than the root, so other mods'
		// logging never passes through it.
		own.addFilter(new DebugLogFilter());
		// Pushes the changed configuration to the loggers that already exist.
		context.updateLoggers();
	}

	@Override
	public Filter.Result filter(LogEvent event)
	{
		String name = event.getLoggerName();
		// Events from loggers outside the package are left to the rest of the configuration.
		if (name == null || !name.startsWith(PACKAGE))
		{
			return Filter.Result.NEUTRAL;
		}
		// Only our channel and its descendants are muted; with debug output on they pass.
		if (DiagnosticsConfig.debugOutput())
		{
			return Filter.Result.NEUTRAL;
		}
		// The trace subtree is denied at every level, including errors.
		if (name.startsWith(TRACE))
		{
			return Filter.Result.DENY;
		}
		// WARN, ERROR and FATAL pass on to the configuration. INFO, DEBUG and TRACE are denied.
		return event.getLevel().isMoreSpecificThan(Level.WARN)
				? Filter.Result.NEUTRAL
				: Filter.Result.DENY;
	}
}
