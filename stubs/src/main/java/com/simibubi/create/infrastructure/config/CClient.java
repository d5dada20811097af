// Stand-in for Create: com.simibubi.create.infrastructure.config.CClient.
package com.simibubi.create.infrastructure.config;

public class CClient {
    public enum TrainMapTheme {
        RED, GREY, WHITE
    }
}
