// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction.
package com.simibubi.create.content.trains.schedule.destination;

public class DeliverPackagesInstruction {
}
