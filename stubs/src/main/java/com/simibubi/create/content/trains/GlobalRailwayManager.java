// Stand-in for Create: com.simibubi.create.content.trains.GlobalRailwayManager.
package com.simibubi.create.content.trains;

public class GlobalRailwayManager {
}
