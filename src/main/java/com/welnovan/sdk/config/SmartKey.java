/*
 * Drives a Bluetooth LE smart key through a single command characteristic. Public calls queue read
 * or write requests, each keyed by an action string. The onValueRead, onValueWrite and
 * onValueNotify callbacks route each completion by that string to a handler, which decodes the
 * bytes and reports through onResponse. Setting secure mode is a chain of two writes: the
 * encryption key, then the encrypted pairing key. Authentication is a state machine in
 * doAuthentication: it starts with a mode read, and each later read, write or notify result
 * re-enters it until a final status is reported. A SecurityManager, created lazily, holds the keys
 * used by secure mode, authentication and encrypted button data.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.logging.BlkiLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Welnovan SmartKey implementation<br/>
 * <p>
 * This class provides access to the Smart Key special features:
 * mode handling, authentication and button.
 */
public final class SmartKey extends Welnovan
{
    /**
     * Returned by getModeFromData for null data, data of the wrong length or an unknown byte
     * pattern; getResponseMode turns it into an InvalidDataFormatOrRange error.
     */
    public final static int SETTING_MODE_ERROR = -1;

    /**
     * Only these five three-byte patterns are recognised by getModeFromData; any other pattern
     * yields SETTING_MODE_ERROR.
     */
    public final static int SETTING_MODE_OFF = 0;             // data 00 00 00
    public final static int SETTING_MODE_CONVENIENCE = 1;     // data 01 00 00
    public final static int SETTING_MODE_PAIRING = 2;         // data 00 01 00
    public final static int SETTING_MODE_SECURE_PREPARED = 3; // data 00 00 01
    public final static int SETTING_MODE_SECURE = 4;          // data 00 01 01

    /**
     * Action keys are the command prefix plus a command-number suffix, and the onValue* switches
     * match these exact strings, so every key must stay distinct.
     */
    private final static String ACTION_COMMANDSET_SMARTKEY = "0000ef01";
    private final static String ACTION_SMARTKEY_SET_COMMON = ACTION_COMMANDSET_SMARTKEY + "-01";
    private final static String ACTION_SMARTKEY_SET_TIME_SYNC = ACTION_COMMANDSET_SMARTKEY + "-03";
    private final static String ACTION_SMARTKEY_SET_ENCRYPTED_PAIRING_KEY = ACTION_COMMANDSET_SMARTKEY + "-07";

    // special handling of action needed to ensure for resetting the security manager!!!
    final static String ACTION_SMARTKEY_SET_CONVENIENCE_MODE = ACTION_SMARTKEY_SET_COMMON + "-01";
    /**
     * onValueWrite matches only the common key, so onWriteCommon works out from the written byte
     * whether this reset or the convenience command was meant.
     */
    final static String ACTION_SMARTKEY_RESET_MODE = ACTION_SMARTKEY_SET_COMMON + "-ff";

    /**
     * Used both by readMode and as the first request of the authentication sequence; onReadMode
     * tells the two apart by the active queue group.
     */
    final static String ACTION_SMARTKEY_GET_MODE = ACTION_COMMANDSET_SMARTKEY + "-02";
    final static String ACTION_SMARTKEY_AUTHENTICATE = ACTION_COMMANDSET_SMARTKEY + "-04";
    final static String ACTION_SMARTKEY_SET_SECURE_MODE = ACTION_COMMANDSET_SMARTKEY + "-05";
    final static String ACTION_SMARTKEY_SET_PAIRING_MODE = ACTION_COMMANDSET_SMARTKEY + "-06";
    final static String ACTION_SMARTKEY_SET_BUTTON = ACTION_COMMANDSET_SMARTKEY + "-08";

    private final static String SETTING_SMARTKEY_COMMON_CONVENIENCE_MODE = "01";
    private final static String SETTING_SMARTKEY_COMMON_RESET = "ff";
    /**
     * Internal code meaning that a follow-up request was queued and authentication is not
     * finished; onReadAuthentication then reports nothing.
     */
    private final static byte STATUS_WAIT_FOR_RESPONSE = (byte) 0xFE;

    /**
     * Created on first use from the device address; it stays null if construction throws, so the
     * next getSecurityManager call tries again.
     */
    private SecurityManager mSecurityManager = null;

    /**
     * Logs the exception and returns null if construction fails, so every caller must null-check
     * the result; writeModeSecure, for example, then broadcasts a write-not-available error.
     */
    private SecurityManager getSecurityManager()
    {
        if (null == mSecurityManager)
        {
            try
            {
                mSecurityManager = new SecurityManager(mBluetoothDeviceAddress);
            }
            catch (Exception e)
            {
                BlkiLog.error("getSecurityManager.error: " + e.getMessage());
            }
        }
        return mSecurityManager;
    }

    SmartKey(final Context context, final BluetoothDevice btDevice)
    {
        super(context, btDevice);
    }

    /**
     * Accepts only devices whose type is SMART_KEY.
     */
    @Override
    final protected boolean isTypeValid()
    {
        return getType().equals(WelnovanType.SMART_KEY);
    }

    /**
     * Adds the smart key service profile to the base profiles so that its command characteristic
     * is also handled.
     */
    @Override
    protected List<AbstractProfile> getSupportedProfiles()
    {
        List<AbstractProfile> profiles = super.getSupportedProfiles();
        profiles.add(new SmartKeyProfile());
        return profiles;
    }

    /**
     * The KEY entry is added before the base call so that it is already in the list when the base
     * connection handling runs.
     */
    @Override
    final void onConnectionEstablished()
    {
        BlkiLog.debug("onConnectionEstablished");
        mCommandSetsToRegister.add(CommandSet.CommandSetType.KEY);
        super.onConnectionEstablished();
    }

    /**
     * KEY is read under the command prefix key; onValueRead routes that completion to
     * onReadCommandSet, and all other types go to the base class.
     */
    @Override
    void readCommandSet(final CommandSet.CommandSetType cmdSetType)
    {
        switch (cmdSetType)
        {
            case KEY:
                readCommandSet(ACTION_COMMANDSET_SMARTKEY);
                break;
            default:
                super.readCommandSet(cmdSetType);
        }
    }

    /**
     * Button notifications are decoded as reads (write flag false), so they yield a fresh Boolean
     * item; all other actions go to the base class.
     */
    @Override
    protected WelnovanDataItem<?> getNotification(WelnovanAction action, byte[] data) throws ResponseException
    {
        switch (action)
        {
            case SmartKeyReadButton:
                return getResponseButton(false, data);
            default:
                return super.getNotification(action, data);
        }
    }

    /**
     * isWriteResponse comes from the action itself, so the button read and button write share
     * getResponseButton but take different branches there; unmatched actions fall through to the
     * base class.
     */
    @Override
    protected WelnovanDataItem<?> getResponse(WelnovanAction action, byte[] data) throws ResponseException
    {
        BlkiLog.debug("getResponse: " + action.toString());
        boolean isWriteResponse = action.isWriteAction();
        switch (action)
        {
            case SmartKeyReadButton:
            case SmartKeyWriteButton:
                return getResponseButton(isWriteResponse, data);
            case SmartKeyReadMode:
                return getResponseMode(isWriteResponse, data);
        }
        return super.getResponse(action, data);
    }

    // region MODE

    public void readMode(final ResponseListener listener)
    {
        // No queue group is passed here, so onReadMode reports the result as SmartKeyReadMode
        // instead of feeding it to authentication.
        BlkiLog.debug("readMode");
        doRequest(ACTION_SMARTKEY_GET_MODE, null, RequestQueueItem.RQIType.READ_BPP, listener);
    }

    /**
     * The mode read serves both readMode and the start of authentication, and the active queue
     * group decides which path the data takes.
     */
    private void onReadMode(final byte[] data, final byte status)
    {
        BlkiLog.debug("onReadSmartKeyMode: status=" + status);

        // mode was read as part of the authentication sequence
        if (mActiveQueueGroup != null && mActiveQueueGroup.equals(ACTION_SMARTKEY_AUTHENTICATE))
        {
            // command 0xFF followed by the mode
            byte[] authenticationData = new byte[2];
            authenticationData[0] = (byte) 0xFF;
            // A mode that fails to decode is SETTING_MODE_ERROR (-1), which becomes 0xFF as a byte
            // and which doAuthentication rejects as an unsupported mode; for example, 00 01 00
            // gives 2, which leads to the challenge read.
            authenticationData[1] = (byte) getModeFromData(data);
            // onReadAuthentication runs the next step only on success with data, so a failed mode
            // read ends authentication with that status.
            onReadAuthentication(authenticationData, status);
        }
        else
        {
            onResponse(WelnovanAction.SmartKeyReadMode, data, status);
        }
    }

    /**
     * Bytes must match exactly: 00 01 01 gives SETTING_MODE_SECURE (4), while 01 01 00 matches no
     * pattern and gives SETTING_MODE_ERROR. Null data returns the error without a log line.
     */
    private int getModeFromData(final byte[] data)
    {
        int mode = SETTING_MODE_ERROR;
        if (data != null)
        {
            BlkiLog.debug("getModeFromData: data=" + Util.dataToHexString(data));
            if (data.length != 3)
            {
                BlkiLog.error("getModeFromData: data has invalid length: must be 3 but is " + data.length);
            }
            else if (data[0] == (byte) 0x00 && data[1] == (byte) 0x00 && data[2] == (byte) 0x00)
            {
                mode = SETTING_MODE_OFF;
            }
            else if (data[0] == (byte) 0x01 && data[1] == (byte) 0x00 && data[2] == (byte) 0x00)
            {
                mode = SETTING_MODE_CONVENIENCE;
            }
            else if (data[0] == (byte) 0x00 && data[1] == (byte) 0x01 && data[2] == (byte) 0x00)
            {
                mode = SETTING_MODE_PAIRING;
            }
            else if (data[0] == (byte) 0x00 && data[1] == (byte) 0x00 && data[2] == (byte) 0x01)
            {
                mode = SETTING_MODE_SECURE_PREPARED;
            }
            else if (data[0] == (byte) 0x00 && data[1] == (byte) 0x01 && data[2] == (byte) 0x01)
            {
                mode = SETTING_MODE_SECURE;
            }
            else
            {
                BlkiLog.error("getModeFromData: invalid config state data");
            }
        }
        return mode;
    }

    /**
     * Throws rather than storing when decoding fails; on success the value goes into the shared
     * key-mode item held by getWelnovanData.
     */
    private WelnovanDataItem<?> getResponseMode(final boolean isWriteResponse, final byte[] data) throws ResponseException
    {
        BlkiLog.debug("getResponseMode: data=" + Util.dataToHexString(data));
        final int modeValue = getModeFromData(data);
        if (modeValue == SETTING_MODE_ERROR)
        {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }

        WelnovanDataItem<Integer> welnovanDataItem = getWelnovanData().getKeyMode();
        welnovanDataItem.setDeviceValue(modeValue, isWriteResponse);
        return welnovanDataItem;
    }


    public void resetMode(final ResponseListener listener)
    {
        BlkiLog.debug("resetMode");
        // Writes the single byte 0xFF, which onWriteCommon maps back to the reset action from the
        // hex string "ff".
        doRequest(ACTION_SMARTKEY_RESET_MODE, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, 0xFF), RequestQueueItem.RQIType.WRITE_BPP, listener);
    }

    public void writeModeConvenience(final ResponseListener listener)
    {
        BlkiLog.debug("writeModeConvenience");
        // Writes the single byte 0x01, which onWriteCommon recognises through the hex string "01".
        doRequest(ACTION_SMARTKEY_SET_CONVENIENCE_MODE, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, 0x01), RequestQueueItem.RQIType.WRITE_BPP, listener);
    }

    /**
     * Null data, or a payload other than exactly 01 or ff, is logged and produces no response at
     * all, so the caller's listener is not called back.
     */
    private void onWriteCommon(final byte[] data, final byte status)
    {
        BlkiLog.debug("onWriteCommon: status=" + status);
        if (data == null)
        {
            BlkiLog.error("onWriteCommon: data=null => invalid common command");
            return;
        }

        // Lower-casing makes the match independent of the hex case that dataToHexString produces.
        final String command = Util.dataToHexString(data).toLowerCase();
        BlkiLog.debug("onWriteCommon: command=" + command);
        String action;
        switch (command)
        {
            case SETTING_SMARTKEY_COMMON_CONVENIENCE_MODE:
                action = ACTION_SMARTKEY_SET_CONVENIENCE_MODE;
                break;
            case SETTING_SMARTKEY_COMMON_RESET:
                action = ACTION_SMARTKEY_RESET_MODE;
                break;
            default:
                BlkiLog.error("onWriteCommon: invalid command");
                return;
        }

        // Both commands go on to onWriteNonEncryptedMode, which clears the stored keys on success.
        onWriteNonEncryptedMode(action, status);
    }

    public void writeModePairing(final int pairingKey, final ResponseListener listener)
    {
        BlkiLog.debug("writeModePairing: pairingKey=" + pairingKey);
        // The pairing key is sent unencrypted as a four-byte unsigned value; onValueWrite routes
        // its completion to onWriteNonEncryptedMode.
        doRequest(ACTION_SMARTKEY_SET_PAIRING_MODE, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT32, pairingKey), RequestQueueItem.RQIType.WRITE_BPP, listener);
    }

    /**
     * Keys are reset only if a manager already exists and the status is 0x00; no manager is
     * created here. The response is reported as the write action built from the action string.
     */
    private void onWriteNonEncryptedMode(final String action, final byte status)
    {
        if (status == (byte) 0x00 && mSecurityManager != null)
        {
            mSecurityManager.resetKeys();
        }
        onResponse(WelnovanAction.from(true, action), null, status);
    }

    /**
     * First write of the secure-mode chain: a new encryption key is created and written, and the
     * pairing key is stored in the manager so that onWriteEncryptionKey can later fetch its
     * encrypted form.
     */
    public void writeModeSecure(final int pairingKey, final ResponseListener listener)
    {
        if (getSecurityManager() != null)
        {
            byte[] encPairingKeyData = getSecurityManager().createEncryptionKey();
            getSecurityManager().setPairingKey(pairingKey);
            // The secure-mode action is passed as queue group, as is done again for the follow-up
            // write in onWriteEncryptionKey.
            doRequest(ACTION_SMARTKEY_SET_SECURE_MODE, encPairingKeyData, RequestQueueItem.RQIType.WRITE_BPP, ACTION_SMARTKEY_SET_SECURE_MODE, listener);
        }
        else
        {
            // security handling not supported: report error
            broadcastResponseError(ACTION_SMARTKEY_SET_SECURE_MODE, WelnovanProfileProtocol.BPPResultCodes.BPPWriteNotAvailable, RequestQueueItem.RQIType.WRITE_BPP, listener);
        }
    }

    /**
     * On success, continues the chain by writing the encrypted pairing key; no listener is passed,
     * and onWriteEncryptedPairingKey reports the final result as SmartKeyWriteModeSecure. A
     * failing status ends the chain with that status as an error.
     */
    private void onWriteEncryptionKey(final byte status)
    {
        if (status == (byte) 0x00)
        {
            if (getSecurityManager() != null)
            {
                byte[] encryptedPairingKeyData = getSecurityManager().getEncryptedPairingKey();
                BlkiLog.debug("onWriteEncryptionKey: encryptedPairingKey=" + (encryptedPairingKeyData == null ? "null" : Util.dataToHexString(encryptedPairingKeyData)));
                doRequest(ACTION_SMARTKEY_SET_ENCRYPTED_PAIRING_KEY, encryptedPairingKeyData, RequestQueueItem.RQIType.WRITE_BPP, ACTION_SMARTKEY_SET_SECURE_MODE);
                return;
            }
            else
            {
                // no security manager available: security handling not supported => report error
                onResponseError(WelnovanAction.SmartKeyWriteModeSecure, ResponseStatus.WriteNotAvailable.getStatus());
                return;
            }
        }
        onResponseError(WelnovanAction.SmartKeyWriteModeSecure, status);
    }

    /**
     * Last step of secure-mode setup: the status of the encrypted pairing key write becomes the
     * result of writeModeSecure.
     */
    private void onWriteEncryptedPairingKey(final byte status)
    {
        BlkiLog.debug("onWriteEncryptedPairingKey: status=" + status);
        onResponse(WelnovanAction.SmartKeyWriteModeSecure, null, status);
    }

    // endregion

    // region SECURE

    public void initiateAuthentication(final ResponseListener listener)
    {
        BlkiLog.debug("initiateAuthentication");
        // Null data makes doAuthentication start by reading the mode.
        doAuthentication(null, listener);
    }

    /**
     * One step of authentication: bppData is the latest device data, and its first byte selects
     * the step. The method returns STATUS_WAIT_FOR_RESPONSE when a further request was queued, or
     * else the final result code. The listener is passed on only in the first, null-data step. The
     * default is the order error, which is returned, for example, for a first byte of 0x02 once
     * keys are prepared, because no inner case handles it.
     */
    private byte doAuthentication(final byte[] bppData, final ResponseListener listener)
    {
        byte resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationOrderError.getResultcode();

        if (bppData == null)
        {
            BlkiLog.debug("doAuthentication: bppData=null => get mode");
            // The mode read carries the listener and the authenticate group; onReadMode sees that
            // group and turns the mode into the two-byte record 0xFF, mode, which comes back here.
            doRequest(ACTION_SMARTKEY_GET_MODE, null, RequestQueueItem.RQIType.READ_BPP, ACTION_SMARTKEY_AUTHENTICATE, listener);
            resultCode = STATUS_WAIT_FOR_RESPONSE;
        }
        else
        {
            BlkiLog.debug("doAuthentication: bppData=" + Util.dataToHexString(bppData));
            byte command = bppData[0];
            switch (command)
            {
                // 0xFF with a mode byte is the record built by onReadMode; a lone 0xFF comes from
                // onWriteTimeSync after the time sync write has finished.
                case (byte) 0xFF:

                    if (bppData.length == 2)
                    {
                        // mode was read before authentication: check which mode is active
                        byte mode = bppData[1];
                        switch (mode)
                        {
                            case (byte) 0x02:
                                // Pairing Mode: start authentication by reading the challenge
                                BlkiLog.debug("doAuthentication: bppData=0xFF => get challenge");
                                doRequest(ACTION_SMARTKEY_AUTHENTICATE, null, RequestQueueItem.RQIType.READ_BPP, ACTION_SMARTKEY_AUTHENTICATE);
                                resultCode = STATUS_WAIT_FOR_RESPONSE;
                                break;
                            // Mode 4 is SETTING_MODE_SECURE (bytes 00 01 01); the time sync must
                            // be written before the challenge is read.
                            case (byte) 0x04:
                                // Secure Mode: start authentication with time-sync

                                SecurityManager securityManager = getSecurityManager();
                                if (securityManager != null)
                                {
                                    byte[] timeSyncData = securityManager.getTimeSyncData();
                                    if (timeSyncData != null)
                                    {
                                        BlkiLog.debug("doAuthentication: do time sync");
                                        doRequest(ACTION_SMARTKEY_SET_TIME_SYNC, timeSyncData, RequestQueueItem.RQIType.WRITE_BPP, ACTION_SMARTKEY_AUTHENTICATE);
                                        resultCode = STATUS_WAIT_FOR_RESPONSE;
                                    }
                                    else
                                    {
                                        BlkiLog.error("doAuthentication: creating time sync data failed");
                                        resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                    }
                                }
                                else
                                {
                                    BlkiLog.error("doAuthentication: security Manager not valid for secure mode");
                                    resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                }
                                break;
                            // Any other mode, including a decoding error, ends authentication here
                            // with an error.
                            default:
                                BlkiLog.error("doAuthentication: mode not supported for authentication: " + bppData[1]);
                                resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                return resultCode;
                        }
                    }
                    else
                    {
                        BlkiLog.debug("doAuthentication: bppData=0xFF => get challenge");
                        // After the time sync, the challenge is read under the authenticate group;
                        // the result comes back to onReadAuthentication through either onValueRead
                        // or onValueNotify.
                        doRequest(ACTION_SMARTKEY_AUTHENTICATE, null, RequestQueueItem.RQIType.READ_BPP, ACTION_SMARTKEY_AUTHENTICATE);
                        resultCode = STATUS_WAIT_FOR_RESPONSE;
                    }
                    break;
                // Pairing-mode answer: 0x00 followed by 16 bytes, and success only if all 16 bytes
                // are zero; any other length or content fails.
                case (byte) 0x00:
                    if (bppData.length == 17)
                    {
                        byte[] challenge = Arrays.copyOfRange(bppData, 1, 17);
                        if (Util.isZeroByteArray(challenge))
                        {
                            BlkiLog.debug("doAuthentication: Authentication for Pairing Mode successful!");
                            resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPSuccess.getResultcode();
                        }
                        else
                        {
                            BlkiLog.error("doAuthentication: wrong challenge value => Authentication for Pairing Mode failed!");
                            resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                        }
                    }
                    else
                    {
                        BlkiLog.error("doAuthentication: wrong challenge value => Authentication for Pairing Mode failed!");
                        resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                    }
                    break;
                default:
                    // Any other first byte is taken as a secure-mode step, which first needs the
                    // manager's authentication keys to be prepared.
                    SecurityManager securityManager = getSecurityManager();
                    if (securityManager.prepareAuthenticationKeys())
                    {
                        switch (command)
                        {
                            // 0x01 carries a 16-byte slave challenge; the answer is sent as 0x02
                            // followed by the manager's response in a 17-byte buffer.
                            case (byte) 0x01:
                                if (bppData.length == 17)
                                {
                                    byte[] slaveChallenge = Arrays.copyOfRange(bppData, 1, 17);
                                    byte[] challengeResponse = securityManager.getSlaveChallengeResponse(slaveChallenge);
                                    if (challengeResponse != null)
                                    {
                                        ByteBuffer bb = ByteBuffer.wrap(new byte[17]);
                                        bb.put((byte) 0x02);
                                        bb.put(challengeResponse);

                                        BlkiLog.debug("doAuthentication: send slave challenge response");
                                        // A successful write is silent in onWriteAuthentication;
                                        // the device's next data continues the sequence.
                                        doRequest(ACTION_SMARTKEY_AUTHENTICATE, bb.array(), RequestQueueItem.RQIType.WRITE_BPP, ACTION_SMARTKEY_AUTHENTICATE);
                                        resultCode = STATUS_WAIT_FOR_RESPONSE;
                                    }
                                    else
                                    {
                                        BlkiLog.error("doAuthentication: creating slave challenge response failed");
                                        resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                    }
                                }
                                else
                                {
                                    BlkiLog.error("doAuthentication: wrong challenge length => Authentication for Pairing Mode failed!");
                                    resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                }
                                break;
                            // 0x03 asks for the master challenge, which is sent as 0x04 followed
                            // by the challenge created by the manager.
                            case (byte) 0x03:
                                byte[] masterChallenge = securityManager.createMasterChallenge();
                                if (masterChallenge != null)
                                {
                                    ByteBuffer bb = ByteBuffer.wrap(new byte[17]);
                                    bb.put((byte) 0x04);
                                    bb.put(masterChallenge);
                                    BlkiLog.debug("doAuthentication: send master challenge");
                                    doRequest(ACTION_SMARTKEY_AUTHENTICATE, bb.array(), RequestQueueItem.RQIType.WRITE_BPP, ACTION_SMARTKEY_AUTHENTICATE);
                                    resultCode = STATUS_WAIT_FOR_RESPONSE;
                                }
                                else
                                {
                                    BlkiLog.error("doAuthentication: creating master challenge failed");
                                    resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                }
                                break;
                            // 0x05 carries the device's answer to the master challenge; the
                            // sequence succeeds only if the manager validates those 16 bytes.
                            case (byte) 0x05:
                                if (bppData.length == 17)
                                {
                                    byte[] masterChallenge_response = Arrays.copyOfRange(bppData, 1, 17);
                                    if (securityManager.validateMasterChallengeResponse(masterChallenge_response))
                                    {
                                        BlkiLog.debug("doAuthentication: Authentication for Secure Mode successful!");
                                        resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPSuccess.getResultcode();
                                    }
                                    else
                                    {
                                        BlkiLog.error("doAuthentication: Authentication response for master challenge not valid!");
                                        resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                    }
                                }
                                else
                                {
                                    BlkiLog.error("doAuthentication: Authentication response for master challenge not valid!");
                                    resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                                }
                                break;
                        }
                    }
                    else
                    {
                        BlkiLog.error("doAuthentication: security Manager keys not valid for secure mode");
                        resultCode = WelnovanProfileProtocol.BPPResultCodes.BPPAuthenticationError.getResultcode();
                    }
                    break;
            }
        }

        return resultCode;
    }

    /**
     * Shared entry point for every authentication result. Success with data runs the next step,
     * and any other case reports the status directly. The mask test is true only for codes 0xFE
     * and 0xFF, and in that case nothing is reported yet.
     */
    private void onReadAuthentication(final byte[] data, final byte status)
    {
        BlkiLog.debug("onReadAuthentication: status=" + status);
        byte resultCode = status;

        if (data != null && resultCode == WelnovanProfileProtocol.BPPResultCodes.BPPSuccess.getResultcode())
        {
            BlkiLog.debug("onReadAuthentication: data=" + Util.dataToHexString(data));
            resultCode = doAuthentication(data, null);
            if ((resultCode & STATUS_WAIT_FOR_RESPONSE) == STATUS_WAIT_FOR_RESPONSE)
            {
                return;
            }
        }
        BlkiLog.debug("onReadAuthentication: authentication finished with status: " + resultCode);
        // The final code, or the failing status, is reported once as
        // SmartKeyInitiateAuthentication.
        onResponse(WelnovanAction.SmartKeyInitiateAuthentication, null, resultCode);
    }

    private void onWriteTimeSync(final byte status)
    {
        // A finished time sync re-enters the sequence as a lone 0xFF, which leads to the challenge
        // read; a failing status ends authentication with that status.
        onReadAuthentication(new byte[]{(byte) 0xFF}, status);
    }

    /**
     * Successful authentication writes report nothing, because the device's next data continues
     * the sequence; only a failing status ends authentication with an error response.
     */
    private void onWriteAuthentication(final byte status)
    {
        if (status == WelnovanProfileProtocol.BPPResultCodes.BPPSuccess.getResultcode())
        {
            return;
        }
        BlkiLog.debug("onWriteAuthentication: authentication finished with error status: " + status);
        onResponse(WelnovanAction.SmartKeyInitiateAuthentication, null, status);
    }

    // endregion

    // region BUTTON

    public void readButton(final ResponseListener listener)
    {
        BlkiLog.debug("readButton");
        // The result is decoded by the read branch of getResponseButton.
        doRequest(ACTION_SMARTKEY_SET_BUTTON, null, RequestQueueItem.RQIType.READ_BPP, listener);
    }

    /**
     * Accepts three forms: one plain byte; 16 bytes whose first 15 are zero, with the state in
     * byte 15; or 16 encrypted bytes that the manager decrypts, where plain bytes 12 to 14 must be
     * zero and byte 15 holds the state. Pressed means the state byte is 0x01, so 01 gives true and
     * 00 gives false. Any other form, and any exception such as null data, ends in
     * InvalidDataFormatOrRange.
     */
    private WelnovanDataItem<?> getResponseButton(final boolean isWriteResponse, final byte[] data) throws ResponseException
    {
        try
        {
            BlkiLog.debug("getResponseButton: data=" + Util.dataToHexString(data));
            Boolean buttonPressed = null;
            if (isWriteResponse)
            {
                // A write result is stored as an unsigned byte value in the shared key-button
                // item.
                int intValue = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, data);
                WelnovanDataItem<Integer> welnovanDataItem = getWelnovanData().getKeyButton();
                welnovanDataItem.setDeviceValue(intValue, false);
                return welnovanDataItem;
            }
            else if (data.length == 1)
            {
                buttonPressed = data[0] == (byte) 0x01;
            }
            else if (data.length == 16)
            {
                // Takes bytes 0 to 14; if all are zero, the data is taken as unencrypted.
                byte[] testData = Arrays.copyOfRange(data, 0, 15);
                if (Util.isZeroByteArray(testData))
                {
                    buttonPressed = data[15] == (byte) 0x01;
                }
                else if (getSecurityManager() != null)
                {
                    final byte[] plainData = getSecurityManager().getPlainButtonData(data);
                    BlkiLog.debug("onReadButton: plainData=" + Util.dataToHexString(plainData));
                    // A null decryption result leaves testData null, so the format check below
                    // fails and the exception is thrown at the end.
                    testData = plainData != null ? Arrays.copyOfRange(plainData, 12, 15) : null;
                    if (testData != null && Util.isZeroByteArray(testData))
                    {
                        buttonPressed = plainData[15] == (byte) 0x01;
                    }
                    else
                    {
                        BlkiLog.error("onReadButton: data has invalid format");
                    }
                }
                else
                {
                    BlkiLog.error("onReadButton: security manager is not valid");
                }
            }
            else
            {
                BlkiLog.error("onReadButton: data has invalid length: must be 1 or 16 but is " + data.length);
            }
            if (buttonPressed != null)
            {
                // Unlike the write branch, a read result is a fresh item and is not stored in
                // getWelnovanData().
                final WelnovanDataItem<Boolean> welnovanDataItem = new WelnovanDataItem<>(null, Boolean.class);
                welnovanDataItem.setDeviceValue(buttonPressed, true);
                return welnovanDataItem;
            }
        }
        catch (Exception e)
        {
            BlkiLog.error(e.toString());
        }
        throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
    }

    public void writeButton(final int value, final ResponseListener listener)
    {
        BlkiLog.debug("writeButton");
        // The value is written as one unsigned byte; the result is decoded by the write branch of
        // getResponseButton.
        doRequest(ACTION_SMARTKEY_SET_BUTTON, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, value), RequestQueueItem.RQIType.WRITE_BPP, listener);
    }

    // endregion

    @Override
    protected void onValueRead(final String queueGroup, final byte[] data, final byte status)
    {
        // The mode read always reaches onReadMode, whether it came from readMode or from
        // authentication; authenticate reads go straight to the state machine.
        BlkiLog.debug("SmartKey.onValueRead: " + queueGroup);
        switch (queueGroup)
        {
            case ACTION_COMMANDSET_SMARTKEY:
                onReadCommandSet(CommandSet.CommandSetType.KEY, data, status);
                break;
            case ACTION_SMARTKEY_GET_MODE:
                onReadMode(data, status);
                break;
            case ACTION_SMARTKEY_AUTHENTICATE:
                onReadAuthentication(data, status);
                break;
            default:
                super.onValueRead(queueGroup, data, status);
        }
    }

    @Override
    protected void onValueWrite(final String queueGroup, final byte[] data, final byte status)
    {
        // secure-mode and encrypted-pairing-key completions are the two steps of writeModeSecure,
        // and time sync and authenticate completions feed the authentication sequence.
        BlkiLog.debug("SmartKey.onValueWrite: " + queueGroup);
        switch (queueGroup)
        {
            case ACTION_SMARTKEY_SET_COMMON:
                onWriteCommon(data, status);
                break;
            case ACTION_SMARTKEY_SET_PAIRING_MODE: // no encryption here
                onWriteNonEncryptedMode(queueGroup, status);
                break;
            case ACTION_SMARTKEY_SET_SECURE_MODE:
                onWriteEncryptionKey(status);
                break;
            case ACTION_SMARTKEY_SET_ENCRYPTED_PAIRING_KEY:
                onWriteEncryptedPairingKey(status);
                break;
            case ACTION_SMARTKEY_SET_TIME_SYNC:
                onWriteTimeSync(status);
                break;
            case ACTION_SMARTKEY_AUTHENTICATE:
                onWriteAuthentication(status);
                break;
            default:
                super.onValueWrite(queueGroup, data, status);
        }
    }

    @Override
    protected void onValueNotify(String queueGroup, byte[] data, byte status)
    {
        // Authentication data may also arrive as a notification and is handled like a read; button
        // notifications are reported as SmartKeyReadButton, with two extra flags passed to
        // onResponse.
        BlkiLog.debug("SmartKey.onValueNotify: " + queueGroup);
        switch (queueGroup)
        {
            case ACTION_SMARTKEY_AUTHENTICATE:
                onReadAuthentication(data, status);
                break;
            case ACTION_SMARTKEY_SET_BUTTON:
                onResponse(WelnovanAction.SmartKeyReadButton, data, status, true, false);
                break;
            default:
                super.onValueNotify(queueGroup, data, status);
                break;
        }
    }
}
