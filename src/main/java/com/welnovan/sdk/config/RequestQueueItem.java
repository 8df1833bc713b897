/*
 * Holds one queued GATT request: the target service and characteristic, an action string, a
 * payload, a request kind and a group id. The constructor sets all of them and the package-private
 * getters read them back. The nested enum names the request kinds and maps a BPP read or write
 * mode onto one of them.
 */
package com.welnovan.sdk.config;

import java.util.UUID;

class RequestQueueItem {
    enum RQIType {
        READ_BPP, WRITE_BPP, NOTIFY_BPP,
        READ_CHARACTERISTIC, WRITE_CHARACTERISTIC,
        ENABLE_NOTIFICATION,
        READ_RSSI,
        REQUEST_MTU, REQUEST_CONNECTION_PRIORITY,
        OAD,
        UNKNOWN;

        /**
         * Both write modes, with and without response, give WRITE_BPP. A mode with no case here
         * falls through to UNKNOWN, and a null mode throws NullPointerException at the switch.
         */
        static RQIType fromBPPReadWrite(WelnovanProfileProtocol.BPPReadWrite readwrite) {
            switch (readwrite) {
                case BPPRead:
                    return READ_BPP;
                case BPPWriteWithResponse:
                case BPPWriteWithoutResponse:
                    return RQIType.WRITE_BPP;
                case BPPNotify:
                    return NOTIFY_BPP;
            }
            return UNKNOWN;
        }
    }

    UUID service;
    UUID characteristic;
    String action;
    byte[] data;
    RQIType type;
    String groupId;

    RequestQueueItem(UUID service, UUID characteristic, String action, byte[] data,
                     RQIType type,
                     String groupId) {
        this.service = service;
        this.characteristic = characteristic;
        this.action = action;
        this.data = data;
        this.type = type;
        this.groupId = groupId;
    }

    UUID getService() {
        return service;
    }

    UUID getCharacteristic() {
        return characteristic;
    }

    String getAction() {
        return action;
    }

    byte[] getData() {
        return data;
    }

    RQIType getType() {
        return type;
    }

    String getGroupId() {
        return groupId;
    }
}
