/*
 * Pairs one protocol command byte with the service and characteristic UUIDs it targets, plus its
 * low-bit form.
 */
package com.welnovan.sdk.config;

import java.util.UUID;

class BPPCommand {
	private UUID service;
	private UUID characteristic;
	private byte  value;
	private byte  plain_cmd_value;

	BPPCommand(UUID service, UUID characteristic, byte _value) {
		this.service = service;
		this.characteristic = characteristic;
		value = _value;
		// Keeps the low four bits, e.g. 0x4A gives 0x0A; notification replies name their request
		// from this.
		plain_cmd_value = (byte) (this.value & 0xf);
	}

	byte getValue() { return value; }

	byte getPlain_cmd_value() { return plain_cmd_value; }

	UUID getService() {
		return service;
	}
	UUID getCharacteristic() {
		return characteristic;
	}
}
