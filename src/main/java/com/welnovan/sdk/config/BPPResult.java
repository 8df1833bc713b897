package com.welnovan.sdk.config;

/**
 * The result code byte of a response frame.
 */
class BPPResult {
	final WelnovanProfileProtocol.BPPResultCodes code;

	BPPResult(byte resultCode) {
		code = WelnovanProfileProtocol.BPPResultCodes.getEnumResultCode(resultCode);
	}

	@Override
	public String toString() {
		return code.name();
	}
}
