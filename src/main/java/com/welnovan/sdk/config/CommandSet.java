/*
 * Turns a device's raw capability bitmask into a set of shared Command constants and answers
 * whether a WelnovanAction may be sent. The same bit means different commands in different groups:
 * 0x01 is DELAYED_DISCONNECT when the mask is decoded as BLUETOOTH but SYSTEM_COMMAND when decoded
 * as WELNOVAN. For that reason the constructor decodes one mask under one CommandSetType, and
 * merge folds in the masks of other sets, each decoded under that set's own type. checkAction maps
 * an action to a single Command through getCommandFromAction and tests whether the decoded set
 * contains it, so answers reflect only the masks added so far.
 */
package com.welnovan.sdk.config;

import com.welnovan.sdk.common.WelnovanType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Decodes a device's capability bitmask into a set of Command flags and answers whether a given
 * WelnovanAction is supported.
 */
class CommandSet {

    // Universal
    private static final Command UNKNOWN = Command.from(0x00, "UNKNOWN");
    /**
     * The constructor adds UNIVERSAL to every set, so actions mapped to it (battery level, RSSI)
     * always pass. UNKNOWN has value 0, so it can never pass the nonzero AND test in add and is
     * never a member; any action mapped to it is always refused.
     */
    private static final Command UNIVERSAL = Command.from(0x800000000000L, "UNIVERSAL");

    // CommandSet - Features
    static final Command HAS_EVENT_FEATURE = Command.from(0x100000000L, "HAS_EVENT_FEATURE");
    /**
     * Feature flags occupy bits 32 to 34, above every other group, and are decoded only from a
     * FEATURE mask. getCommandFromAction consults them to gate the energy save, SmartBeacon secure
     * mode and event beacon actions.
     */
    static final Command HAS_SECURE_FEATURE = Command.from(0x200000000L, "HAS_SECURE_FEATURE");
    static final Command HAS_ENERGYSAVE_FEATURE = Command.from(0x400000000L, "HAS_ENERGYSAVE_FEATURE");

    // CommandSet - BLUETOOTH
    private static final Command DELAYED_DISCONNECT = Command.from(0x01, "DELAYED_DISCONNECT");
    /**
     * These single-bit flags stand for these commands only when a mask is decoded as BLUETOOTH.
     */
    private static final Command INITIAL_ADVERTISING_INTERVAL = Command.from(0x02, "INITIAL_ADVERTISING_INTERVAL");
    private static final Command DELAYED_ADVERTISING_INTERVAL = Command.from(0x04, "DELAYED_ADVERTISING_INTERVAL");
    private static final Command ADVERTISING_UPDATE_DELAY = Command.from(0x08, "ADVERTISING_UPDATE_DELAY");
    private static final Command ADVERTISING_CHANNELS = Command.from(0x10, "ADVERTISING_CHANNELS");
    private static final Command DELAYED_CONNECTION_PARAMETER = Command.from(0x20, "DELAYED_CONNECTION_PARAMETER");
    private static final Command CONNECTION_PARAMETER_DELAY = Command.from(0x40, "CONNECTION_PARAMETER_DELAY");
    private static final Command CURRENT_CONNECTION_PARAMETER = Command.from(0x80, "CURRENT_CONNECTION_PARAMETER");
    private static final Command TXPOWER = Command.from(0x200, "TXPOWER");
    private static final Command LIMITED_ADVERTISING = Command.from(0x400, "LIMITED_ADVERTISING");

    // CommandSet - WELNOVAN
    private static final Command SYSTEM_COMMAND = Command.from(0x01, "SYSTEM_COMMAND");
    /**
     * These reuse the low bit values of the Bluetooth group and are read only from a WELNOVAN
     * mask.
     */
    private static final Command STATE_COUNTER = Command.from(0x02, "STATE_COUNTER");
    private static final Command RTC = Command.from(0x04, "RTC");
    private static final Command LED = Command.from(0x08, "LED");
    private static final Command IBEACON_ADVERTISING = Command.from(0x10, "IBEACON_ADVERTISING");
    private static final Command EDDYSTONE_UID = Command.from(0x20, "EDDYSTONE_UID");
    private static final Command SMARTBEACON = Command.from(0x40, "SMARTBEACON");
    private static final Command SECURE_CONNECT = Command.from(0x100, "SECURE_CONNECT");
    private static final Command SMARTBEACON_SECURE = Command.from(0x200, "SMARTBEACON_SECURE");
    private static final Command EVENT_BEACON = Command.from(0x400, "EVENT_BEACON");
    private static final Command BATTERY_TYPE = Command.from(0x800, "BATTERY_TYPE");
    private static final Command ENERGY_SAVE = Command.from(0x1000, "ENERGY_SAVE");
    private static final Command SMARTBEACON_FRAMES = Command.from(0x2000, "SMARTBEACON_FRAMES");

    // CommandSet - SENSOR
    private static final Command TEMPERATURE = Command.from(0x04, "TEMPERATURE");

    // CommandSet - KEY
    private static final Command COMMON = Command.from(0x01, "COMMON");
    private static final Command MODE = Command.from(0x02, "MODE");
    /**
     * AUTHENTICATION (0x0C) and SECURE_MODE (0x50) span two bits each. Because add only tests for
     * a nonzero AND, either bit alone is enough. For example, a KEY mask of 0x04 yields
     * AUTHENTICATION, and a KEY mask of 0x10 yields SECURE_MODE.
     */
    private static final Command AUTHENTICATION = Command.from(0x0C, "AUTHENTICATION");
    private static final Command PAIRING_MODE = Command.from(0x20, "PAIRING_MODE");
    private static final Command SECURE_MODE = Command.from(0x50, "SECURE_MODE");
    private static final Command BUTTON = Command.from(0x80, "BUTTON");

    /**
     * Selects which decoder add uses for a mask. MULTISET marks a set that has been merged; it has
     * no decoder, so a mask passed to add with this type contributes nothing.
     */
    enum CommandSetType {
        MULTISET,
        FEATURE,
        BLUETOOTH,
        WELNOVAN,
        SENSOR,
        KEY
    }

    /**
     * Holds the decoded commands. Command does not override equals or hashCode, so membership is
     * by identity with the static constants above.
     */
    private final Set<Command> mCommands = new HashSet<>();
    /**
     * Keeps the mask given to the constructor. merge never changes it, so after merging it still
     * holds only the original mask.
     */
    private final long mCommandSet;
    private CommandSetType mCommandSetType;
    private final WelnovanType mWelnovanType;

    /**
     * Decodes the mask under the given type, then adds UNIVERSAL, so the set is never empty.
     */
    CommandSet(CommandSetType commandSetType, long commandSet, WelnovanType welnovanType) {
        mCommandSet = commandSet;
        mCommandSetType = commandSetType;
        mWelnovanType = welnovanType;
        add(commandSetType, commandSet);
        mCommands.add(UNIVERSAL);
    }

    /**
     * Decodes each other set's own raw mask under that set's reported type into this set. A set
     * that was itself merged reports MULTISET, so none of its bits are added, and commands it
     * picked up from earlier merges are not copied either.
     */
    void merge(CommandSet... commandSets) {
        for (CommandSet set: commandSets) {
            add(set.getCommandSetType(), set.getRawSet());
        }
        // Set after the loop, so each argument is still decoded under its own type. From here on
        // this set reports MULTISET to any later merge.
        setCommandSetType(CommandSetType.MULTISET);
    }

    /**
     * For example, a WELNOVAN set built from 0x0805 holds SYSTEM_COMMAND (0x01), RTC (0x04),
     * BATTERY_TYPE (0x800) and UNIVERSAL. SyncRTC therefore returns true and WriteLEDMode returns
     * false.
     */
    boolean checkAction(WelnovanAction action) {
        Command command = getCommandFromAction(action);
        return mCommands.contains(command);
    }

    private boolean checkFeature(Command feature) {
        return mCommands.contains(feature);
    }

    // region ADDs
    private void addCommandSetFeatures(long commandSet) {
        add(HAS_EVENT_FEATURE, commandSet);
        add(HAS_SECURE_FEATURE, commandSet);
        add(HAS_ENERGYSAVE_FEATURE, commandSet);
    }

    private void addCommandSetBluetooth(long commandSet) {
        add(DELAYED_DISCONNECT, commandSet);
        add(INITIAL_ADVERTISING_INTERVAL, commandSet);
        add(DELAYED_ADVERTISING_INTERVAL, commandSet);
        add(ADVERTISING_UPDATE_DELAY, commandSet);
        add(ADVERTISING_CHANNELS, commandSet);
        add(DELAYED_CONNECTION_PARAMETER, commandSet);
        add(CONNECTION_PARAMETER_DELAY, commandSet);
        add(CURRENT_CONNECTION_PARAMETER, commandSet);
        add(TXPOWER, commandSet);
        add(LIMITED_ADVERTISING, commandSet);
    }

    private void addCommandSetWelnovan(long commandSet) {
        add(SYSTEM_COMMAND, commandSet);
        add(STATE_COUNTER, commandSet);
        add(RTC, commandSet);
        add(LED, commandSet);
        add(IBEACON_ADVERTISING, commandSet);
        add(EDDYSTONE_UID, commandSet);
        add(SMARTBEACON, commandSet);
        add(SECURE_CONNECT, commandSet);
        add(SMARTBEACON_SECURE, commandSet);
        add(EVENT_BEACON, commandSet);
        add(BATTERY_TYPE, commandSet);
        add(ENERGY_SAVE, commandSet);
        add(SMARTBEACON_FRAMES, commandSet);
    }

    private void addCommandSetSensor(long commandSet) {
        add(TEMPERATURE, commandSet);
    }

    private void addCommandSetKey(long commandSet) {
        add(COMMON, commandSet);
        add(MODE, commandSet);
        add(AUTHENTICATION, commandSet);
        add(PAIRING_MODE, commandSet);
        add(SECURE_MODE, commandSet);
        add(BUTTON, commandSet);
    }

    /**
     * Dispatches on the type. MULTISET matches no case and decodes nothing.
     */
    private void add(CommandSetType type, long commandSet) {
        switch (type) {
            case FEATURE:
                addCommandSetFeatures(commandSet);
                break;
            case BLUETOOTH:
                addCommandSetBluetooth(commandSet);
                break;
            case WELNOVAN:
                addCommandSetWelnovan(commandSet);
                break;
            case SENSOR:
                addCommandSetSensor(commandSet);
                break;
            case KEY:
                addCommandSetKey(commandSet);
                break;
        }
    }

    /**
     * Adds the command when any of its bits is set in the mask. Calling it twice for the same
     * command has no extra effect because mCommands is a set.
     */
    private void add(Command command, long commandSet) {
        if((commandSet & command.value) != 0)
            mCommands.add(command);
    }
    // endregion

    // region GETTER & SETTER
    private long getRawSet() {
        return mCommandSet;
    }

    private CommandSetType getCommandSetType() {
        return mCommandSetType;
    }

    private void setCommandSetType(CommandSetType type) {
        mCommandSetType = type;
    }

    /**
     * Maps each action to the one command whose presence permits it. Read and write variants
     * usually share a command. Actions not listed fall to UNKNOWN and are always refused.
     */
    private Command getCommandFromAction(WelnovanAction action) {
        switch(action) {
            case ReadBatteryLevel:
            case ReadRssi:
                return UNIVERSAL;

            case ReadSecureConnect:
            case WriteSecureConnect:
                return SECURE_CONNECT;

            case ReadDelayedDisconnect:
            case WriteDelayedDisconnect:
                return DELAYED_DISCONNECT;

            case ReadConnectionParameterDelay:
            case WriteConnectionParameterDelay:
                return CONNECTION_PARAMETER_DELAY;

            case ReadCurrentConnectionParameter:
            case WriteCurrentConnectionParameter:
                return CURRENT_CONNECTION_PARAMETER;

            case ReadDelayedConnectionParameter:
            case WriteDelayedConnectionParameter:
                return DELAYED_CONNECTION_PARAMETER;

            case ReadAdvertisingChannels:
            case WriteAdvertisingChannels:
                return ADVERTISING_CHANNELS;

            case ReadInitialAdvertisingInterval:
            case WriteInitialAdvertisingInterval:
                return INITIAL_ADVERTISING_INTERVAL;

            case ReadDelayedAdvertisingInterval:
            case WriteDelayedAdvertisingInterval:
                return DELAYED_ADVERTISING_INTERVAL;

            case ReadAdvertisingUpdateDelay:
            case WriteAdvertisingUpdateDelay:
                return ADVERTISING_UPDATE_DELAY;

            case ReadLimitedAdvertising:
            case WriteLimitedAdvertising:
                return LIMITED_ADVERTISING;

            case ReadTxPower:
            case WriteTxPower:
                return TXPOWER;

            case SystemReset:
                return SYSTEM_COMMAND;

            case ReadStateCounter:
            case ResetStateCounter:
                return STATE_COUNTER;

            case ReadRTC:
            case SyncRTC:
                return RTC;

            case WriteLEDMode:
                return LED;

            case WriteSecureKey:
                return SECURE_CONNECT;

            case WriteBatteryType:
            case ReadBatteryType:
                return BATTERY_TYPE;

            case WriteEnergySaveSettings:
            case ReadEnergySaveSettings:
                // Needs two things: the feature flag, which comes from a FEATURE mask, and the
                // ENERGY_SAVE bit of a WELNOVAN mask. A WELNOVAN set alone therefore refuses these
                // actions until a FEATURE set is merged in.
                return checkFeature(HAS_ENERGYSAVE_FEATURE) ? ENERGY_SAVE : UNKNOWN;

            case InitiatePairing:
                // Allowed only when the device type is SMART_KEY and the set also holds
                // SYSTEM_COMMAND. Every other device type gets UNKNOWN.
                return mWelnovanType == WelnovanType.SMART_KEY ? SYSTEM_COMMAND: UNKNOWN;

            case ReadTemperature:
            case WriteTemperature:
                return TEMPERATURE;

            case SmartBeaconReadSettings:
            case SmartBeaconWriteSettings:
                return SMARTBEACON;
            case SmartBeaconReadFrames:
            case SmartBeaconWriteFrames:
                return SMARTBEACON_FRAMES;
            case SmartBeaconReadSecureMode:
            case SmartBeaconWriteSecureMode:
                // Like energy save, this needs the secure feature flag from a FEATURE mask in
                // addition to the WELNOVAN SMARTBEACON_SECURE bit.
                return checkFeature(HAS_SECURE_FEATURE) ? SMARTBEACON_SECURE : UNKNOWN;
            case SmartBeaconReadEddystoneTxPowerMode:
            case SmartBeaconWriteEddystoneTxPowerMode:
                return SMARTBEACON;
            case SmartBeaconReadEddystoneUID:
            case SmartBeaconWriteEddystoneUID:
                return EDDYSTONE_UID;
            case SmartBeaconReadEddystoneUrl:
            case SmartBeaconWriteEddystoneUrl:
                return SMARTBEACON;
            case SmartBeaconReadEddystoneLockState:
                return SMARTBEACON;
            case SmartBeaconWriteEddystoneLock:
                return SMARTBEACON;
            case SmartBeaconWriteEddystoneUnlock:
                return SMARTBEACON;
            case SmartBeaconResetEddystone:
                return SMARTBEACON;
            case SmartBeaconReadIBeaconAdvertisement:
            case SmartBeaconWriteIBeaconAdvertisement:
                return IBEACON_ADVERTISING;
            case SmartBeaconReadEventBeaconSettings:
            case SmartBeaconWriteEventBeaconSettings:
                // Event beacon settings likewise need the event feature flag and the EVENT_BEACON
                // bit.
                return checkFeature(HAS_EVENT_FEATURE) ? EVENT_BEACON : UNKNOWN;

            case SmartKeyResetMode:
            case SmartKeyWriteModeConvenience:
                return COMMON;
            case SmartKeyReadMode:
                return MODE;
            case SmartKeyWriteModePairing:
                return PAIRING_MODE;
            case SmartKeyWriteModeSecure:
                return SECURE_MODE;
            case SmartKeyInitiateAuthentication:
                return AUTHENTICATION;
            case SmartKeyReadButton:
            case SmartKeyWriteButton:
                return BUTTON;

            default:
                return CommandSet.UNKNOWN;
        }
    }
    // endregion

    @Override
    public String toString() {
        // Lists the command names inside braces, one per line, with commas between them. The order
        // follows HashSet iteration, so it is not fixed.
        StringBuilder sb = new StringBuilder();
        Iterator<Command> it = mCommands.iterator();
        if (! it.hasNext())
            return "{}";
        sb.append("{\n");
        for (;;) {
            sb.append(it.next().name);
            if (! it.hasNext())
                return sb.append('}').toString();
            sb.append(",");
            sb.append("\n");
        }
    }

    /**
     * Pairs a bit mask with a display name. Two Commands with the same value are still distinct
     * set members, so only the static instances above can match in checkAction.
     */
    static class Command {
        long value;
        String name;

        private Command(long value, String name) {
            this.value = value;
            this.name = name;
        }

        static Command from(long value, String name) {return new Command(value, name);}
    }
}
