package com.welnovan.sdk.config;

/**
 * The read/write type held in the top two bits of a frame's command byte.
 */
class BPPCommandType {
	final WelnovanProfileProtocol.BPPReadWrite rw;

	BPPCommandType(byte rwBits) {
		rw = WelnovanProfileProtocol.BPPReadWrite.getEnumRw(rwBits);
	}

	@Override
	public String toString() {
		return rw.name();
	}
}
