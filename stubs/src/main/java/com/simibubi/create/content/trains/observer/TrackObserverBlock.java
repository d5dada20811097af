// Stand-in for Create: com.simibubi.create.content.trains.observer.TrackObserverBlock.
package com.simibubi.create.content.trains.observer;

public class TrackObserverBlock {
}
