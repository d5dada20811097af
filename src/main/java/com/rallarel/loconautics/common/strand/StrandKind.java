package com.rallarel.loconautics.common.strand;

/**
 * The kinds of strand, each with its own client-side strand store.
 */
public enum StrandKind {
	STEEL_CABLE, SCREW_LINK, HOSE_LINK, WINCH_HOSE;

	/**
	 * Each constant owns a single store, so every caller of a kind sees the same strands.
	 */
	private final ClientStrands clientStrands = new ClientStrands();

	public ClientStrands clientStrands() {
		return clientStrands;
	}
}
