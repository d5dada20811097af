// Stand-in for Create: com.simibubi.create.infrastructure.config.CTrains.
package com.simibubi.create.infrastructure.config;

public class CTrains {
}
