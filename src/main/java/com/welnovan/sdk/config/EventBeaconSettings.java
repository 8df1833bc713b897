/*
 * Holds event-beacon configuration and converts it to and from an 85-byte block. setBytes parses a
 * block field by field at fixed offsets and then runs validate. getBytes runs validate first and
 * writes the same layout back only when validate returns zero, so both directions depend on
 * validate's ranges. validate reports every failing field at once as a sum of distinct
 * power-of-two codes. setDefaultValues fills in values that pass validate, and equals compares
 * every field.
 */
package com.welnovan.sdk.config;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * EventBeaconSettings model
 */
public final class EventBeaconSettings
{
    private UUID iBeaconUuid;
    private int iBeaconMajor;
    private int iBeaconMinor;
    private short iBeaconMeasuredPower;
    private int iBeaconMinorAlternation;
    private String eddystoneNamespace;
    private String eddystoneInstance;
    private String eddystoneUrl;
    private int advertisingInterval;
    private int advertisingType;
    private int trigger;
    private boolean primaryAdvertisingDisabled;
    private int eventDuration;
    private int timerInterval;
    private int selectedFrames;

    /**
     * Each code is a separate bit, so validate can report several at once and a caller can test
     * one with a mask; for example, major 70000 together with trigger 9 yields 2 + 1024 = 1026.
     */
    public static final int VALIDATION_OK = 0;
    public static final int VALIDATION_ERROR_IBEACON_UUID = 1;
    public static final int VALIDATION_ERROR_IBEACON_MAJOR = 2;
    public static final int VALIDATION_ERROR_IBEACON_MINOR = 4;
    public static final int VALIDATION_ERROR_IBEACON_MEASURED_POWER = 8;
    public static final int VALIDATION_ERROR_IBEACON_MINOR_ALTERNATION = 16;
    public static final int VALIDATION_ERROR_IBEACON_EDDYSTONE_NAMESPACE = 32;
    public static final int VALIDATION_ERROR_IBEACON_EDDYSTONE_INSTANCE = 64;
    public static final int VALIDATION_ERROR_IBEACON_EDDYSTONE_URL = 128;
    public static final int VALIDATION_ERROR_ADVERTISING_INTERVAL = 256;
    public static final int VALIDATION_ERROR_ADVERTISING_TYPE = 512;
    public static final int VALIDATION_ERROR_TRIGGER = 1024;
    public static final int VALIDATION_ERROR_DURATION = 2048;
    public static final int VALIDATION_ERROR_TIMER_INTERVAL = 4096;
    public static final int VALIDATION_ERROR_FRAMES = 8192;

    /**
     * Leaves every field at its Java default (null UUID and strings, zero numbers), so validate
     * fails until values are set, for instance through setDefaultValues.
     */
    public EventBeaconSettings()
    {

    }

    /**
     * The boolean from setBytes is dropped here, so a failed or rejected parse is not reported by
     * this constructor.
     */
    EventBeaconSettings(byte[] bytes)
    {
        setBytes(bytes);
    }

    /**
     * These values pass every check in validate: the namespace has 20 hex characters and the
     * instance 12, 300 lies inside 100..10000, and 18 & 0x37 is 18, not zero.
     */
    public void setDefaultValues()
    {
        iBeaconUuid = UUID.fromString("626c756b-6969-2e63-6f6d-6576656e7473");
        iBeaconMajor = 1;
        iBeaconMinor = 1;
        iBeaconMeasuredPower = -57;
        iBeaconMinorAlternation = 0;
        eddystoneNamespace = "626c756b69696576656e";
        eddystoneInstance = "747300010001";
        eddystoneUrl = "https://www.welnovan.com";
        advertisingInterval = 300;
        advertisingType = 2;
        trigger = 0;
        primaryAdvertisingDisabled = false;
        eventDuration = 5;
        timerInterval = 60;
        selectedFrames = 18;
    }

    public int validate()
    {
        // Starts at zero and adds one code per failing check; each check runs at most once and the
        // codes are distinct bits, so the sum equals a bitwise OR.
        int validation = VALIDATION_OK;

        if (iBeaconUuid == null)
            validation += VALIDATION_ERROR_IBEACON_UUID;
        if (iBeaconMajor < 0 || iBeaconMajor > 65535)
            validation += VALIDATION_ERROR_IBEACON_MAJOR;
        if (iBeaconMinor < 0 || iBeaconMinor > 65535)
            validation += VALIDATION_ERROR_IBEACON_MINOR;
        // Accepts exactly the range of one signed byte, which is what getBytes writes at offset
        // 20; the default -57 passes.
        if (iBeaconMeasuredPower > 127 || iBeaconMeasuredPower < -128)
            validation += VALIDATION_ERROR_IBEACON_MEASURED_POWER;
        if (iBeaconMinorAlternation < 0 || iBeaconMinorAlternation > 255)
            validation += VALIDATION_ERROR_IBEACON_MINOR_ALTERNATION;

        // Namespace and instance must be hex strings the helper accepts for lengths 20 and 12;
        // getBytes turns them into the 10- and 6-byte fields at offsets 21 and 31.
        if (eddystoneNamespace == null || !Util.isValidHexString(eddystoneNamespace, 20))
            validation += VALIDATION_ERROR_IBEACON_EDDYSTONE_NAMESPACE;
        if (eddystoneInstance == null || !Util.isValidHexString(eddystoneInstance, 12))
            validation += VALIDATION_ERROR_IBEACON_EDDYSTONE_INSTANCE;
        // A URL counts as valid only when the encoder returns non-null bytes; getBytes calls the
        // same encoder to produce the URL field.
        if (eddystoneUrl == null || Util.eddystoneURLToBytes(eddystoneUrl) == null)
            validation += VALIDATION_ERROR_IBEACON_EDDYSTONE_URL;

        if (advertisingInterval < 100 || advertisingInterval > 10000)
            validation += VALIDATION_ERROR_ADVERTISING_INTERVAL;
        // Type 1 is rejected, and setBytes can produce it because it masks byte 58 with 3, giving
        // 0 to 3.
        if (advertisingType != 0 &&
            advertisingType != 2 &&
            advertisingType != 3)
            validation += VALIDATION_ERROR_ADVERTISING_TYPE;

        // setBytes copies byte 62 as a signed value, so a stored byte above 127 becomes negative
        // and fails this check.
        if (trigger < 0 || trigger > 7)
            validation += VALIDATION_ERROR_TRIGGER;
        if (eventDuration < 1 || eventDuration > 42940)
            validation += VALIDATION_ERROR_DURATION;
        if (timerInterval < 1 || timerInterval > 42940)
            validation += VALIDATION_ERROR_TIMER_INTERVAL;

        // 0x37 is binary 110111, so a value whose only set bit is bit 3, such as 8, gives 8 & 0x37
        // = 0 and is rejected, while 18 (bits 1 and 4) passes.
        if ((selectedFrames & 0x37) == 0)
            validation += VALIDATION_ERROR_FRAMES;

        return validation;
    }

    @Override
    public boolean equals(Object eventBeaconSettings)
    {
        // A null argument fails instanceof, so equals(null) returns false without a separate null
        // check.
        if (!(eventBeaconSettings instanceof EventBeaconSettings))
            return false;

        EventBeaconSettings input = (EventBeaconSettings) eventBeaconSettings;

        // Null-safe UUID comparison: two nulls match, one null against a UUID does not.
        if (iBeaconUuid == null)
        {
            if (input.iBeaconUuid != null)
                return false;
        }
        else if (!iBeaconUuid.equals(input.iBeaconUuid))
            return false;

        if (iBeaconMajor != input.iBeaconMajor)
            return false;
        if (iBeaconMinor != input.iBeaconMinor)
            return false;
        if (iBeaconMeasuredPower != input.iBeaconMeasuredPower)
            return false;
        if (iBeaconMinorAlternation != input.iBeaconMinorAlternation)
            return false;

        // Namespace and instance are compared with flag true and the URL with flag false, so the
        // three strings are not compared under one rule.
        if (!Util.isEqualString(eddystoneNamespace, input.eddystoneNamespace, true))
            return false;
        if (!Util.isEqualString(eddystoneInstance, input.eddystoneInstance, true))
            return false;
        if (!Util.isEqualString(eddystoneUrl, input.eddystoneUrl, false))
            return false;

        if (advertisingInterval != input.advertisingInterval)
            return false;
        if (advertisingType != input.advertisingType)
            return false;

        if (trigger != input.trigger)
            return false;
        if (eventDuration != input.eventDuration)
            return false;
        if (timerInterval != input.timerInterval)
            return false;

        if (primaryAdvertisingDisabled != input.primaryAdvertisingDisabled)
            return false;

        return selectedFrames == input.selectedFrames;
    }

    @Override
    public int hashCode()
    {
        // The Eddystone strings are left out so the hash agrees with how equals compares them.
        return Arrays.hashCode(new Object[] { iBeaconUuid, iBeaconMajor, iBeaconMinor,
            iBeaconMeasuredPower, iBeaconMinorAlternation, advertisingInterval, advertisingType,
            trigger, eventDuration, timerInterval, primaryAdvertisingDisabled, selectedFrames });
    }

    /**
     * Set settings from bytes.
     * @param bytes the eventBeacon settings in bytes
     * @return true if the bytes could be read and the resulting settings are valid
     */
    public boolean setBytes(byte[] bytes)
    {
        // Any exception while reading, such as an index past the end of a short array or a null
        // array, makes the method return false; fields assigned before that point keep their new
        // values.
        try {
            // iBeaconUuid (16 bytes)
            String uuidString = Util.hexStringToUUIDString(Util.dataToHexString(Arrays.copyOfRange(bytes, 0, 16)));
            iBeaconUuid = UUID.fromString(uuidString);


            // iBeaconMajor (2 bytes)
            iBeaconMajor = Util.unsignedBytesToInt(bytes[17], bytes[16]);

            // iBeaconMinor (2 bytes)
            iBeaconMinor = Util.unsignedBytesToInt(bytes[19], bytes[18]);

            // iBeaconPower (1 byte)
            iBeaconMeasuredPower = Util.getIntValue(33, bytes, 20).shortValue();

            // eddystone namespace (10 bytes)
            eddystoneNamespace = Util.dataToHexString(Arrays.copyOfRange(bytes, 21, 31));

            // eddystone instance (6 bytes)
            eddystoneInstance = Util.dataToHexString(Arrays.copyOfRange(bytes, 31, 37));

            // eddystoneUrl (18 bytes)
            byte[] eddystoneUrlBytes = Arrays.copyOfRange(bytes, 37, 55);
            // Byte 55 holds how many of the 18 URL bytes are in use, read unsigned; getBytes
            // writes that count after the zero padding.
            int eddystoneUrlLength = bytes[55] & 0xFF;
            // The decoder gets the whole 18-byte slice plus the count from byte 55.
            eddystoneUrl = Util.bytesToEddystoneURL(eddystoneUrlBytes, eddystoneUrlLength);

            // advertisingInterval (2 bytes)
            advertisingInterval = Util.getIntValue(18, bytes, 56);

            // advertisingType (2 bytes)
            advertisingType = bytes[58] & 3;
            // 1 empty byte
            // 2 bytes for primary advertising disabled
            primaryAdvertisingDisabled = (bytes[60] & 1) == 1;
            // 1 empty byte

            // trigger (2 bytes)
            trigger = bytes[62];

            // 1 empty byte
            // eventDuration (2 bytes)
            eventDuration = Util.getIntValue(18, bytes, 64);

            // timerInterval (2 bytes)
            timerInterval = Util.getIntValue(18, bytes, 66);

            // iBeaconMinorAlternation (2 bytes)
            if ((bytes[68] & 1) == 1)
                iBeaconMinorAlternation = bytes[69] & 0xFF;
            else
                iBeaconMinorAlternation = 0;

            // selectedFrames (1 byte)
            selectedFrames = bytes[70] & 0xFF;

            // there are still 14 bytes remaining which are unused and zero'd
        } catch (Exception e) { return false; }

        // Parsed values are kept even when this returns false, so the object can end up holding
        // fields that validate rejects, and getBytes then returns null.
        return (validate() == VALIDATION_OK);
    }

    /**
     * Get settings in bytes.
     * @return the eventBeacon settings in bytes
     */
    public byte[] getBytes()
    {
        // Returning null on any validation error means no partly filled block is produced; it also
        // ensures the UUID and the three strings are non-null before they are dereferenced below.
        if (validate() != VALIDATION_OK)
            return null;

        // Layout: UUID 0-15, major 16-17, minor 18-19, power 20, namespace 21-30, instance 31-36,
        // URL 37-54, URL count 55, interval 56-57, type 58, primary flag 60, trigger 62, duration
        // 64-65, timer 66-67, alternation flag 68 and value 69, frames 70, then 14 zero bytes to
        // reach 85.
        ByteBuffer bytes = ByteBuffer.allocate(85);

        // iBeaconUuid (16 bytes)
        bytes.putLong(iBeaconUuid.getMostSignificantBits());
        // Both 8-byte halves go out in ByteBuffer's default big-endian order, so the most
        // significant UUID byte lands at offset 0.
        bytes.putLong(iBeaconUuid.getLeastSignificantBits());

        // iBeaconMajor (2 bytes)
        bytes.put((byte) ((iBeaconMajor >> 8) & 0xFF));
        // Major and minor go high byte first: 0x1234 puts 0x12 at offset 16 and 0x34 at 17, and
        // setBytes passes these two to its helper as bytes[17], bytes[16].
        bytes.put((byte) (iBeaconMajor & 0xFF));

        // iBeaconMinor (2 bytes)
        bytes.put((byte) ((iBeaconMinor >> 8) & 0xFF));
        bytes.put((byte) (iBeaconMinor & 0xFF));

        // iBeaconPower (1 byte)
        bytes.put(Util.intToHexByteArray(33, iBeaconMeasuredPower));

        // eddystone namespace (10 bytes)
        bytes.put(Util.stringToHexData(eddystoneNamespace));

        // eddystone instance (6 bytes)
        bytes.put(Util.stringToHexData(eddystoneInstance));

        // eddystoneUrl (18 bytes)
        byte[] eddystoneUrlBytes = Util.eddystoneURLToBytes(eddystoneUrl);
        // The encoded URL is written first and padded afterwards, so its bytes always start at
        // offset 37.
        bytes.put(eddystoneUrlBytes);
        // Padding keeps the URL field at 18 bytes whatever the encoded length: a 12-byte encoding
        // gets 6 zeros, so the count byte still lands at offset 55.
        for (int i = 0; i < 18 - eddystoneUrlBytes.length; i++)
            bytes.put((byte) 0);
        // eddystoneUrl length (1 byte)
        bytes.put((byte) eddystoneUrlBytes.length);

        // advertisingInterval (2 bytes)
        bytes.put(Util.intToHexByteArray(18, advertisingInterval));

        // advertisingType (2 bytes)
        bytes.put((byte) advertisingType);
        // 1 empty byte
        bytes.put((byte) 0);

        // 2 bytes for primary advertising disabled
        bytes.put((byte) (primaryAdvertisingDisabled ? 1 : 0));
        // 1 empty byte
        bytes.put((byte) 0);

        // trigger (2 bytes)
        bytes.put((byte) trigger);
        // 1 empty byte
        bytes.put((byte) 0);

        // eventDuration (2 bytes)
        bytes.put(Util.intToHexByteArray(18, eventDuration));

        // timerInterval (2 bytes)
        bytes.put(Util.intToHexByteArray(18, timerInterval));

        // iBeaconMinorAlternation (2 bytes)
        bytes.put((byte) ((iBeaconMinorAlternation > 0) ? 1 : 0));
        // The flag at 68 is 1 only for a positive value, and setBytes reads offset 69 only when
        // that flag's low bit is set, so an alternation of 0 round-trips as 0.
        bytes.put((byte) iBeaconMinorAlternation);

        // selectedFrames (1 byte)
        bytes.put((byte) selectedFrames);

        // set remaining 14 bytes to zero (unused)
        for (int i = 0; i < 14; i++)
            bytes.put((byte) 0);

        // Returns the whole backing array; positions never written keep the zero that allocate
        // gives them.
        return bytes.array();
    }

    @Override
    public String toString()
    {
        try {
            // Gson serializes the fields by reflection; if that throws, Object's
            // class-name-and-hash form is returned instead.
            return new Gson().toJson(this);
        } catch (Exception e) {
            return super.toString();
        }
    }

    public UUID getiBeaconUuid() {
        return iBeaconUuid;
    }

    /**
     * Setters store values unchecked; range checks happen only in validate and, through it, in
     * setBytes and getBytes.
     */
    public void setiBeaconUuid(UUID iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    public int getiBeaconMajor() {
        return iBeaconMajor;
    }

    public void setiBeaconMajor(int iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public int getiBeaconMinor() {
        return iBeaconMinor;
    }

    public void setiBeaconMinor(int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public int getiBeaconMinorAlternation() {
        return iBeaconMinorAlternation;
    }

    public void setiBeaconMinorAlternation(int iBeaconMinorAlternation) {
        this.iBeaconMinorAlternation = iBeaconMinorAlternation;
    }

    public short getiBeaconMeasuredPower() {
        return iBeaconMeasuredPower;
    }

    /**
     * Any short is stored here, but validate only accepts -128..127.
     */
    public void setiBeaconMeasuredPower(short iBeaconMeasuredPower) {
        this.iBeaconMeasuredPower = iBeaconMeasuredPower;
    }

    public String getEddystoneNamespace() {
        return eddystoneNamespace;
    }

    public void setEddystoneNamespace(String eddystoneNamespace) {
        this.eddystoneNamespace = eddystoneNamespace;
    }

    public String getEddystoneInstance() {
        return eddystoneInstance;
    }

    public void setEddystoneInstance(String eddystoneInstance) {
        this.eddystoneInstance = eddystoneInstance;
    }

    public String getEddystoneUrl() {
        return eddystoneUrl;
    }

    public void setEddystoneUrl(String eddystoneUrl) {
        this.eddystoneUrl = eddystoneUrl;
    }

    public int getAdvertisingInterval() {
        return advertisingInterval;
    }

    public void setAdvertisingInterval(int advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    public int getAdvertisingType() {
        return advertisingType;
    }

    public void setAdvertisingType(int advertisingType) {
        this.advertisingType = advertisingType;
    }

    public int getTrigger() {
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    public boolean isPrimaryAdvertisingDisabled() {
        return primaryAdvertisingDisabled;
    }

    public void setPrimaryAdvertisingDisabled(boolean disabled) {
        this.primaryAdvertisingDisabled = disabled;
    }

    public int getEventDuration() {
        return eventDuration;
    }

    public void setEventDuration(int eventDuration) {
        this.eventDuration = eventDuration;
    }

    public int getTimerInterval() {
        return timerInterval;
    }

    public void setTimerInterval(int timerInterval) {
        this.timerInterval = timerInterval;
    }

    public int getSelectedFrames() {
        return selectedFrames;
    }

    /**
     * Only bits 0, 1, 2, 4 and 5 count toward validation, and getBytes keeps just the low 8 bits
     * of this value.
     */
    public void setSelectedFrames(int selectedFrames) {
        this.selectedFrames = selectedFrames;
    }
}
