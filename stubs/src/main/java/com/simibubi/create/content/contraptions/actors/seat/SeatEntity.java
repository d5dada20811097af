// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatEntity.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatEntity {
}
