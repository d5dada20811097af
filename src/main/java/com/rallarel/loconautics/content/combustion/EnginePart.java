/*
 * Names the four places an engine can hold in a joined run, each serialized as its lowercase key.
 */
package com.rallarel.loconautics.content.combustion;

import net.minecraft.util.StringRepresentable;

/** One piece of a linked engine run. */
public enum EnginePart implements StringRepresentable {
	
	/**
	 * Joined on neither side; EngineRow.partOf chooses front, middle or back from joins behind and
	 * ahead.
	 */
	SINGLE("single"),
	FRONT("front"),
	MIDDLE("middle"),
	BACK("back");
	
	private final String key;
	
	private EnginePart(String key) {
		this.key = key;
	}
	
	@Override
	public String getSerializedName() {
		return key;
	}
	
}
