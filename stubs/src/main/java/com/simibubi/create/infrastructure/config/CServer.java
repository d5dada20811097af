// Stand-in for Create: com.simibubi.create.infrastructure.config.CServer.
package com.simibubi.create.infrastructure.config;

public class CServer {
    public final CTrains trains = new CTrains();
    public final CKinetics kinetics = new CKinetics();
    public final CEquipment equipment = new CEquipment();
    public final CFluids fluids = new CFluids();
}
