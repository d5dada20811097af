// Stand-in for Create: com.simibubi.create.content.trains.bogey.AbstractBogeyBlock.
package com.simibubi.create.content.trains.bogey;

public class AbstractBogeyBlock<T> {
}
