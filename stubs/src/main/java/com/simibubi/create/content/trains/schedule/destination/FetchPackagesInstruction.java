// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.FetchPackagesInstruction.
package com.simibubi.create.content.trains.schedule.destination;

public class FetchPackagesInstruction {
}
