/*
 * Holds the key side of a mutual challenge-response with one device. The device key is created or
 * loaded first, and three keys are derived from it by encrypting fixed 16-byte blocks; each
 * 16-byte message is then encrypted or decrypted with one of these keys. createMasterChallenge
 * must run before validateMasterChallengeResponse and getPlainButtonData, because both need the
 * random bytes it stores. setPairingKey must run before getEncryptedPairingKey. All encryption
 * goes through the shared KeyChain.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGattCharacteristic;

import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Derives per-device keys from one 16-byte encryption key, which is kept encrypted in the key
 * chain preferences. Each derived key is computed on first use and then cached in its field.
 */
class SecurityManager {

    /**
     * The constructor adds the device address as a suffix, giving one stored key per device, e.g.
     * PREF_SMARTKEY_ENCRYPTIONKEY.AABBCCDDEEFF.
     */
    private static final String PREF_SMARTKEY_ENCRYPTIONKEY = "PREF_SMARTKEY_ENCRYPTIONKEY";

    private static final int SMARTKEY_ENCRYPTIONKEY_LEN = 16;
    /**
     * Largest allowed gap, in seconds, between the time the device puts in its response and the
     * phone's own UTC seconds.
     */
    private static final int TIMESYNC_TOLERANCE_SECONDS = 3;
    private final String mDeviceAddress;
    private final KeyChain mKeyChain;

    private String mPrefSmartKeyEncryptionKey;
    private byte[] mEncrytionKey = null;
    private byte[] mKMaster = null;
    private byte[] mKSlave = null;
    private byte[] mKTime = null;
    private byte[] mKButton = null;

    /**
     * -1 marks the pairing key as unset, and getEncryptedPairingKey returns null while it stays
     * -1.
     */
    private int mPairingKey = -1;
    /**
     * The 12 random bytes of the latest master challenge. They are needed both to check the
     * device's reply and to derive kButton.
     */
    private byte[] mMasterRandomBytes = null;

    SecurityManager(String deviceAddress) throws Exception {
        // remove all ':' from device address
        mDeviceAddress = deviceAddress.replace(":", "");
        // The controller singleton must already hold a config data manager, since the key chain is
        // fetched from it here.
        mKeyChain = WelnovanController.getInstance().getConfigDataManager().getKeyChain();
        mPrefSmartKeyEncryptionKey = PREF_SMARTKEY_ENCRYPTIONKEY + "." + mDeviceAddress;
    }

    /**
     * Removes only the stored entry. A key and derived keys already cached in this object stay in
     * use until they are replaced.
     */
    void resetKeys() {
        mKeyChain.getPreferences().edit().remove(mPrefSmartKeyEncryptionKey).commit();
    }

    void setPairingKey(int pairingKey) {
        this.mPairingKey = pairingKey;
    }

    /**
     * Replaces the in-memory key and stores it encrypted as hex. Derived keys cached earlier are
     * cleared and recomputed on next use.
     */
    byte[] createEncryptionKey() {
        // A fresh 16-byte key makes every cached derived key stale, so all four are dropped.
        mEncrytionKey = Util.getRandomBytes(SMARTKEY_ENCRYPTIONKEY_LEN);
        mKMaster = null;
        mKSlave = null;
        mKTime = null;
        mKButton = null;

        // The key is stored encrypted with the key chain's own key and hex-encoded, because
        // preferences hold strings. commit writes synchronously before the key is returned.
        byte[] encrypted = mKeyChain.encryptBytes(mEncrytionKey);
        mKeyChain.getPreferences().edit().putString(mPrefSmartKeyEncryptionKey, Util.dataToHexString(encrypted)).commit();

        return mEncrytionKey;
    }

    /**
     * Returns the cached key, or else decrypts the stored hex entry. The result is null when no
     * key was created for this address or resetKeys removed it.
     */
    private byte[] getEncryptionKey() {
        if (mEncrytionKey == null) {
            String encryptedEncryptionKeyHex = mKeyChain.getPreferences().getString(mPrefSmartKeyEncryptionKey, null);
            if (encryptedEncryptionKeyHex != null) {
                mEncrytionKey = mKeyChain.decryptBytes(Util.stringToHexData(encryptedEncryptionKeyHex));
            }
        }
        return mEncrytionKey;
    }

    /**
     * Builds the device key and the three challenge keys up front and stops at the first failure.
     * kButton is left out because it also needs a master challenge.
     */
    boolean prepareAuthenticationKeys() {
        if (getEncryptionKey() == null) {
            return false;
        }
        if (getKMaster() == null) {
            return false;
        }
        if (getKSlave() == null) {
            return false;
        }
        if (getKTime() == null) {
            return false;
        }
        return true;
    }

    /**
     * The block is the address bytes followed by key bytes 0-9, encrypted with the device key. 10
     * key bytes leave 6 of the 16, so the address must yield at most 6 bytes or the put overflows.
     */
    private byte[] getKMaster() {
        if (getEncryptionKey() == null) {
            BlkiLog.error("getKMaster: encryptionKey is not valid");
            return null;
        }
        if (mKMaster == null) {
            ByteBuffer b = ByteBuffer.wrap(new byte[16]);
            b.put(Util.stringToHexData(mDeviceAddress));
            b.put(Arrays.copyOfRange(getEncryptionKey(), 0, 10));
            mKMaster = encrypt(b.array());
        }
        return mKMaster;
    }

    /**
     * Uses the same parts as kMaster in reverse order, with key bytes 0-9 first, so the two keys
     * differ although they are built from the same inputs.
     */
    private byte[] getKSlave() {
        if (getEncryptionKey() == null) {
            BlkiLog.error("getKSlave: encryptionKey is not valid");
            return null;
        }
        if (mKSlave == null) {
            ByteBuffer b = ByteBuffer.wrap(new byte[16]);
            b.put(Arrays.copyOfRange(getEncryptionKey(), 0, 10));
            b.put(Util.stringToHexData(mDeviceAddress));
            mKSlave = encrypt(b.array());
        }
        return mKSlave;
    }

    /**
     * No key bytes go into this block, only 10 zeros and then the address, but encrypting it with
     * the device key still ties kTime to that key.
     */
    private byte[] getKTime() {
        if (getEncryptionKey() == null) {
            BlkiLog.error("getKTime: encryptionKey is not valid");
            return null;
        }
        if (mKTime == null) {
            ByteBuffer b = ByteBuffer.wrap(new byte[16]);
            b.put(Util.fillByteArrayWithZeroBytes(null, 10));
            b.put(Util.stringToHexData(mDeviceAddress));
            mKTime = encrypt(b.array());
        }
        return mKTime;
    }

    /**
     * Needs the random bytes from createMasterChallenge: 12 random bytes plus 4 zeros make 16. It
     * is cached until a later challenge replaces the random bytes.
     */
    private byte[] getKButton() {
        if (mMasterRandomBytes == null) {
            BlkiLog.error("getKButton: master random bytes are not set");
            return null;
        }
        if (mKButton == null) {
            ByteBuffer b = ByteBuffer.wrap(new byte[16]);
            b.put(mMasterRandomBytes);
            b.put(Util.fillByteArrayWithZeroBytes(null, 4));
            mKButton = encrypt(b.array());
        }
        return mKButton;
    }

    /**
     * Not cached: each call encrypts the current UTC seconds, as a 4-byte UINT32 followed by 12
     * zero bytes, under kTime. The result therefore changes every second.
     */
    byte[] getTimeSyncData() {
        if (getKTime() == null) {
            BlkiLog.error("getTimeSyncData: kTime is not valid");
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(new byte[16]);
        b.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT32, (int)Util.getUTCSeconds()));
        b.put(Util.fillByteArrayWithZeroBytes(null, 12));
        return encrypt(b.array(), getKTime());
    }

    /**
     * Decrypts the device's challenge with kSlave and requires bytes 0-3 to be all zero and bytes
     * 4-15 not all zero. The answer is the current UTC seconds followed by those 12 bytes,
     * encrypted with kMaster.
     */
    byte[] getSlaveChallengeResponse(byte[] encryptedSlaveChallenge) {
        if (getKMaster() == null) {
            BlkiLog.error("getSlaveChallengeResponse: kMaster is not valid");
            return null;
        }
        if (getKSlave() == null) {
            BlkiLog.error("validateSlaveChallenge: kSlave is not valid");
            return null;
        }
        byte[] challenge = decrypt(encryptedSlaveChallenge, getKSlave());
        if (challenge == null) {
            BlkiLog.error("getSlaveChallengeResponse: slave challenge cannot be decrypted");
            return null;
        }

        BlkiLog.debug("getSlaveChallengeResponse: decrypt challenge: " + Util.dataToHexString(encryptedSlaveChallenge) + " => " + Util.dataToHexString(challenge));

        if (!Util.isZeroByteArray(Arrays.copyOfRange(challenge, 0, 4))) {
            BlkiLog.error("getSlaveChallengeResponse: invalid challenge format");
            return null;
        }
        if (Util.isZeroByteArray(Arrays.copyOfRange(challenge, 4, 16))) {
            BlkiLog.error("getSlaveChallengeResponse: invalid challenge format");
            return null;
        }

        ByteBuffer b = ByteBuffer.wrap(new byte[16]);
        b.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT32, (int)Util.getUTCSeconds()));
        b.put(Arrays.copyOfRange(challenge, 4, 16));
        return encrypt(b.array(), getKMaster());
    }

    byte[] createMasterChallenge() {
        if (getKMaster() == null) {
            BlkiLog.error("createMasterChallenge: kMaster is not valid");
            return null;
        }
        // New random bytes change kButton's input, so the cached kButton is dropped and rebuilt on
        // next use.
        mMasterRandomBytes = Util.getRandomBytes(12);
        mKButton = null;
        ByteBuffer b = ByteBuffer.wrap(new byte[16]);
        b.put(Util.fillByteArrayWithZeroBytes(null, 4));
        b.put(mMasterRandomBytes);
        BlkiLog.debug("createMasterChallenge: random bytes created");
        return encrypt(b.array(), getKMaster());
    }

    /**
     * Decrypts with kSlave and checks bytes 4-15 against the stored random bytes, then reads bytes
     * 0-3 as the device's time. Example: device time 1000 and phone time 1002 differ by 2 and
     * pass, while 1004 differs by 4, above the tolerance of 3, and fails. The random bytes are
     * kept afterwards because getKButton needs them.
     */
    boolean validateMasterChallengeResponse(byte[] encrypedSlaveChallengeResponse) {
        if (mMasterRandomBytes == null) {
            BlkiLog.error("validateMasterChallengeResponse: master random bytes are not set");
            return false;
        }
        if (getKSlave() == null) {
            BlkiLog.error("validateMasterChallengeResponse: kSlave is not valid");
            return false;
        }
        byte[] slaveChallangeResponse = decrypt(encrypedSlaveChallengeResponse, getKSlave());
        if (slaveChallangeResponse == null) {
            BlkiLog.error("validateMasterChallengeResponse: slave response cannot be decrypted");
            return false;
        }
        BlkiLog.debug("validateMasterChallengeResponse: encrypted response: " + Util.dataToHexString(encrypedSlaveChallengeResponse));

        if (!Arrays.equals(mMasterRandomBytes, Arrays.copyOfRange(slaveChallangeResponse, 4, 16))) {
            BlkiLog.error("validateMasterChallengeResponse: invalid random bytes");
            return false;
        }

        if (Math.abs(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, Arrays.copyOfRange(slaveChallangeResponse, 0, 4)) - (int)Util.getUTCSeconds()) > TIMESYNC_TOLERANCE_SECONDS) {
            BlkiLog.error("validateMasterChallengeResponse: time sync is not valid");
            return false;
        }

        return true;
    }

    /**
     * The block is 12 zero bytes followed by the pairing key as a 4-byte UINT32, encrypted
     * directly with the device key rather than a derived one.
     */
    byte[] getEncryptedPairingKey() {
        if (mPairingKey == -1) {
            BlkiLog.error("getEncryptedPairingKey: pairingkey is not set");
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(new byte[16]);
        b.put(Util.fillByteArrayWithZeroBytes(null, 12));
        b.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT32, mPairingKey));
        return encrypt(b.array());
    }

    /**
     * Works only after createMasterChallenge, since kButton is derived from the random bytes it
     * stores.
     */
    byte[] getPlainButtonData(byte[] encryptedButtonData) {
        if (getKButton() == null) {
            BlkiLog.error("getPlainButtonData: kButton is not valid");
            return null;
        }
        return decrypt(encryptedButtonData, getKButton());
    }

    /**
     * The one-argument forms use the device key itself, and the two-argument forms take one of the
     * derived keys.
     */
    private byte[] encrypt(byte[] plain) {
        BlkiLog.debug("encrypt with encKey");
        return mKeyChain.encryptBytes(plain, getEncryptionKey());
    }

    private byte[] encrypt(byte[] plain, byte[] defineKey) {
        BlkiLog.debug("encrypt with defined key: plain=" + Util.dataToHexString(plain));
        return mKeyChain.encryptBytes(plain, defineKey);
    }

    private byte[] decrypt(byte[] encrypted) {
        BlkiLog.debug("decrypt with encKey: enc=" + Util.dataToHexString(encrypted));
        return mKeyChain.decryptBytes(encrypted, getEncryptionKey());
    }

    private byte[] decrypt(byte[] encrypted, byte[] defineKey) {
        BlkiLog.debug("decrypt with defined Key: enc=" + Util.dataToHexString(encrypted));
        return mKeyChain.decryptBytes(encrypted, defineKey);
    }

}
