/*
 * Builds outgoing protocol frames: read and write stamp a UTC timestamp and a read/write type, and
 * dataRepresentation packs command, type and payload into one byte array for a characteristic
 * write.
 */
package com.welnovan.sdk.config;

class BPPRequest extends BPPItem {
	BPPRequest(BPPCommand _cmd, BPPCommandType _type, String _timestamp, byte[] _data) {
		cmd = _cmd;
		type = _type;
		timestamp = _timestamp;
		data = _data;
	}

	static BPPRequest read(BPPCommand cmd) {
		final byte _type = WelnovanProfileProtocol.BPPReadWrite.BPPRead.getRw();
		final String _timestamp = WelnovanProfileProtocol.getUTCTimestamp();
		final byte[] data = null;
		return new BPPRequest(cmd, new BPPCommandType(_type), _timestamp, data);
	}

	static BPPRequest write(byte[] data, BPPCommand cmd, boolean response) {
		final byte _type_wr = WelnovanProfileProtocol.BPPReadWrite.BPPWriteWithResponse.getRw();
		final byte _type_wr_no_res = WelnovanProfileProtocol.BPPReadWrite.BPPWriteWithoutResponse.getRw();
		final String _timestamp = WelnovanProfileProtocol.getUTCTimestamp();
		// The flag only chooses the type byte; timestamp and data are the same either way.
		if (response)
			return new BPPRequest(cmd, new BPPCommandType(_type_wr),
								  _timestamp,
								  data);
		else
			return new BPPRequest(cmd, new BPPCommandType(_type_wr_no_res),
								  _timestamp,
								  data);
	}

	byte[] dataRepresentation() {
		int i;
		byte cmdValue = cmd.getValue();
		byte typeValue = type.rw.getRw();
		// One header byte plus the payload: null data gives a one-byte frame, two data bytes give
		// three.
		int length = (data != null ? data.length : 0) + 1;
		byte[] result_data = new byte[length];
		for (i = 0; i < length; i++) {
			if (i == 0) {
				// The command and the read/write type share this byte, so their set bits are
				// merged by OR.
				result_data[i] = (byte) (cmdValue | typeValue);
			} else {
				result_data[i] = data[i - 1];
			}
		}

		return result_data;
	}
}
