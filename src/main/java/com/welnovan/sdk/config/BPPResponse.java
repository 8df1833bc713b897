/*
 * Parses a notification payload: byte 0 holds command and read/write type, byte 1 the result, and
 * later bytes the data; getDescription renders these for logging.
 */
package com.welnovan.sdk.config;

import java.util.Arrays;
import java.util.UUID;

class BPPResponse extends BPPItem {
	String description;
	BPPResult result = null;

	byte[] rawData;

	BPPResponse(UUID service, UUID characteristic, byte[] aData) {
		rawData = aData;

        // Returns before parsing, so only rawData is assigned for fewer than two bytes.
        if (rawData == null || rawData.length < 2) {
            return;
        }

        int command = rawData[0] & 0xff;

		// Parses only first bytes 0x01 to 0xDF or exactly 0xFF; 0x00 and 0xE0 to 0xFE skip
		// parsing.
		if ((command > 0 && command < 0xe0) || rawData[0] == (byte) 0xff) {
			cmd = new BPPCommand(service, characteristic, rawData[0]);
			result = new BPPResult(rawData[1]);
			// Clearing the low six bits keeps the top two, e.g. 0xC5 becomes 0xC0.
			type = new BPPCommandType((byte) (rawData[0] & ~0x3f));
			if (rawData.length > 2) {
                data = Arrays.copyOfRange(rawData, 2, rawData.length);
			} else {
				data = null;
			}
		}
	}

	/**
	 * Rebuilds the text on every call, overwriting the description field.
	 */
	String getDescription() {
		description = "BPPResponse -> CMD: ";
		if (cmd != null) {
			description += String.format("%02x", (cmd.getValue() & 0xff));
		}
		if (result != null) {
			description += " Result: " + String.format("%02x", (result.code.getResultcode() & 0xff)) + " (" + result.toString() + ")";
		}
		if (type != null) {
			description += " Type: " + String.format("%02x", (type.rw.getRw() & 0xff)) + " (" + type.toString() + ")";
		}
		if (data != null) {
			description += " Data: " + Util.dataToHexString(data);
		}
		if (rawData != null) {
			description += " RawData: " + Util.dataToHexString(rawData);
		}
		return description;
	}
}
