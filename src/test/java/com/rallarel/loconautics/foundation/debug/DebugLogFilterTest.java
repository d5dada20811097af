/*
 * Checks the logging filter set up when the mod starts. The logger config that serves the mod's
 * packages must drop events below WARN from the mod's loggers. It must drop every event from the
 * trace channel, whatever its level. Events from other mods' loggers must pass through.
 */
package com.rallarel.loconautics.foundation.debug;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

/** The mod's start installs the filter on its own channel; in production (no debug output) it mutes chatter. */
class DebugLogFilterTest {

    @Test
    void ownChannelBelowWarnAndTheTraceChannelAreMuted() {
        TestServer.get();
        // false reuses the existing context rather than making one, and the filter's class loader
        // picks the context the mod configured.
        LoggerContext context = (LoggerContext) LogManager.getContext(DebugLogFilter.class.getClassLoader(), false);
        // A lookup falls back to the nearest configured ancestor, so the name check shows the
        // mod's root package has its own config, which is where the filter sits.
        LoggerConfig own = context.getConfiguration().getLoggerConfig("com.rallarel.loconautics.trainphysics");
        assertTrue(own.getName().equals("com.rallarel.loconautics"), own.getName());

        // isFiltered is true when the config's filter denies the event.
        assertTrue(own.isFiltered(event("com.rallarel.loconautics.trainphysics", Level.INFO)));
        assertFalse(own.isFiltered(event("com.rallarel.loconautics.trainphysics", Level.WARN)));
        // Even ERROR is dropped on the trace channel, so that channel is muted whatever the level.
        assertTrue(own.isFiltered(event("com.rallarel.loconautics.trace.portal", Level.ERROR)));
        assertFalse(own.isFiltered(event("com.simibubi.create", Level.DEBUG)), "other mods' events are left alone");
    }

    /**
     * Only the logger name and level are set, the fields these checks vary; the message is a
     * placeholder.
     */
    private static LogEvent event(String logger, Level level) {
        return Log4jLogEvent.newBuilder().setLoggerName(logger).setLevel(level).setMessage(new SimpleMessage("x")).build();
    }
}
