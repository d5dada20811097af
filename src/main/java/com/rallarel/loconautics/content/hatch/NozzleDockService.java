/*
 * Keeps one shared set of hose nozzle block entities, which are added and removed through register
 * and unregister. The set is concurrent, so it can change while being read, and all() returns that
 * same live set rather than a copy.
 */
package com.rallarel.loconautics.content.hatch;

import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NozzleDockService {

    private static final Set<HoseNozzleBlockEntity> NOZZLES = ConcurrentHashMap.newKeySet();

    private NozzleDockService() {
    }

    public static void register(HoseNozzleBlockEntity nozzle) {
        NOZZLES.add(nozzle);
    }

    public static void unregister(HoseNozzleBlockEntity nozzle) {
        NOZZLES.remove(nozzle);
    }

    public static Set<HoseNozzleBlockEntity> all() {
        return NOZZLES;
    }
}
