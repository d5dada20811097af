// Stand-in for Create: com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity.
package com.simibubi.create.content.trains.bogey;

public class AbstractBogeyBlockEntity {
}
