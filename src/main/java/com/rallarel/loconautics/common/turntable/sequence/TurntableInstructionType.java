package com.rallarel.loconautics.common.turntable.sequence;

public enum TurntableInstructionType { TURN_ANGLE, DELAY, AWAIT, SCHEDULE, END; }
