// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatBlock.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatBlock {
}
