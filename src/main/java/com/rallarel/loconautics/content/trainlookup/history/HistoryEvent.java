package com.rallarel.loconautics.content.trainlookup.history;

/**
 * ❖ What kind of action an audit-history entry records ❖
 *
 * <p>Serialized as the enum name.
 */
public enum HistoryEvent {
    /**
     * Constant names are persisted. Renaming or removing one makes older entries unreadable, and
     * HistoryEntry.load then drops them.
     */
    FIND_VIEW, TELEPORT, RETRIEVE_FULL, RETRIEVE_CARRIAGE,
    RELOCATE_PLACE, RELOCATE_CARRIAGE, CONNECTOR_DETACH, RIDER_EJECTED, REMOVE;

    /** Case-insensitive lookup; `null` for unknown names. */
    public static HistoryEvent byName(String name) {
        for (HistoryEvent event : values()) {
            // Case is ignored, and a null name matches nothing.
            if (event.name().equalsIgnoreCase(name)) return event;
        }
        return null;
    }
}
