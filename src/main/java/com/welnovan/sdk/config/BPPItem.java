package com.welnovan.sdk.config;

/**
 * The parts of a profile protocol frame shared by requests and responses.
 */
abstract class BPPItem {
	BPPCommand cmd;
	BPPCommandType type;
	String timestamp;
	byte[] data;
}
