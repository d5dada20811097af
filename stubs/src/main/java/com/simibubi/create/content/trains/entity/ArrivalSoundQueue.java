// Stand-in for Create: com.simibubi.create.content.trains.entity.ArrivalSoundQueue.
package com.simibubi.create.content.trains.entity;

public class ArrivalSoundQueue {
}
