// Stand-in for Minecraft: net.minecraft.network.syncher.SynchedEntityData, an entity's values synced to clients (none are defined here).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    private SynchedEntityData() {
    }

    public static class Builder {
        public SynchedEntityData build() { return new SynchedEntityData(); }
    }
}
