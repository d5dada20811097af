package com.rallarel.loconautics.common.grab;

public interface GrabbableActor extends GrabTarget { }
