// Stand-in for NeoForge: net.neoforged.neoforge.client.model.data.ModelData.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
    public static class Builder {
    }
}
