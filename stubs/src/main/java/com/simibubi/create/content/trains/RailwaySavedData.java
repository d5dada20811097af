// Stand-in for Create: com.simibubi.create.content.trains.RailwaySavedData.
package com.simibubi.create.content.trains;

public class RailwaySavedData {
}
