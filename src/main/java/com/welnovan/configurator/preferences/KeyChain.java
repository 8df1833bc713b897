/*
 * Encrypts and decrypts short strings with a 32-byte AES key that Preferences holds only in
 * wrapped form. The constructor obtains the key through getEncryptionKey, which first makes sure
 * an RSA key pair exists under a fixed alias in the AndroidKeyStore. It then unwraps the stored
 * key with the private key, or it generates a random key, wraps it with the public key and stores
 * the hex result. Ciphertext is exchanged as hex strings, and reset deletes both the key pair and
 * the stored key.
 */
package com.welnovan.configurator.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.welnovan.configurator.util.HexUtil;
import com.welnovan.sdk.logging.BlkiLog;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

class KeyChain {
    private static final int CERTIFICATE_VALIDITY_DURATION_YEARS = 20;
    private final static String KEYSTORE_ALIAS = "com.welnovan.keystore";
    /**
     * Serves both as the AES key length (32 bytes) and as the length that plain text is
     * zero-filled to before encryption.
     */
    private static final int ENCRYPTIONKEY_LEN = 32;

    private final Context context;
    private final Preferences preferences;
    private Cipher mEncryptCipher;
    private Cipher mDecryptCipher;
    private KeyStore mKeyStore;

    /**
     * On any failure both ciphers stay null; encryptString and decryptString then return null.
     */
    KeyChain(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
        byte[] key = null;

        try {
            key = getEncryptionKey();
            if (key != null) {
                Key secretKey = new SecretKeySpec(key, "AES");
                // NoPadding accepts only whole 16-byte AES blocks, which is why encryptString
                // zero-fills its input to ENCRYPTIONKEY_LEN first.
                mEncryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
                mEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                mDecryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
                mDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            }
        } catch (Exception e) {
            BlkiLog.error("KeyChain.init.error", e);
            mEncryptCipher = null;
            mDecryptCipher = null;
        }
    }

    void reset() {
        removeKeyInKeystoreIfNeeded();
        // With both the key pair and the wrapped key gone, the next KeyChain constructed creates a
        // new pair and a new AES key, and strings encrypted before then no longer decrypt to their
        // plain text.
        preferences.setLoginEncryptionKey(null);
    }

    /**
     * Null or empty input is returned unchanged; failure gives null, so no plain text is stored.
     */
    public String encryptString(String plain) {
        String result = plain;
        // Example: "abc" becomes 3 UTF-8 bytes, is zero-filled to 32, is encrypted to 32 bytes and
        // is returned through HexUtil.bytesToString.
        if (plain != null && !plain.isEmpty()) {
            try {
                // plainFilled is a byte array filled with '0' bytes up to a length of ENCRYPTIONKEY_LEN
                byte[] plainFilled = HexUtil.fillByteArrayWithZeroBytes(plain.getBytes("UTF-8"), ENCRYPTIONKEY_LEN);
                result = HexUtil.bytesToString(mEncryptCipher.doFinal(plainFilled));
            } catch (Exception e) {
                BlkiLog.error("encryptString.error", e);
                result = null;
            }
        } else {
            BlkiLog.debug("encryptString: plain is empty");
        }
        return result;
    }

    public String decryptString(String encrypted) {
        String result = encrypted;
        if (encrypted != null && !encrypted.isEmpty()) {
            try {
                // decryptedFilled is a byte array filled with '0' bytes up to a length of ENCRYPTIONKEY_LEN
                byte[] decryptedFilled = mDecryptCipher.doFinal(HexUtil.stringToBytes(encrypted));
                byte[] decrypted;
                // remove all '0' bytes from filled array
                decrypted = HexUtil.removeZeroBytes(decryptedFilled);
                result = new String(decrypted, 0, decrypted.length, "UTF-8");
                // Plain text made only of filler decodes to an empty string and is reported as
                // null, the same as a failure.
                if (result.isEmpty()) {
                    result = null;
                }
            } catch (Exception e) {
                BlkiLog.error("decryptString.error", e);
                result = null;
            }
        } else {
            BlkiLog.debug("decryptString: encrypted is empty");
        }
        return result;
    }


    /**
     * createKeyInKeystoreIfNeeded must run first because it loads mKeyStore, which both helpers
     * below read. A missing or undecryptable stored key falls through to a new random key, which
     * replaces the stored one.
     */
    private byte[] getEncryptionKey() {
        if (!createKeyInKeystoreIfNeeded()) {
            return null;
        }

        byte[] key = getExistingEncryptionKey();
        if (key != null) {
            return key;
        }

        return createNewEncryptionKey();
    }

    private byte[] getExistingEncryptionKey() {
        String encryptedKeyHex = preferences.getLoginEncryptionKey();
        BlkiLog.error("getEncryptionKey.encryptedKey=%s", encryptedKeyHex);
        if (encryptedKeyHex != null) {
            try {
                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Only the keystore's private key can unwrap the value written by
                // createNewEncryptionKey; any failure returns null, so a new key is created.
                inputCipher.init(Cipher.DECRYPT_MODE, mKeyStore.getKey(KEYSTORE_ALIAS, null));
                return inputCipher.doFinal(HexUtil.stringToBytes(encryptedKeyHex));
            } catch (Exception e) {
                BlkiLog.error("getExistingEncryptionKey.error", e);
            }
        }
        return null;
    }

    @SuppressLint("TrulyRandom")
    private byte[] createNewEncryptionKey() {
        try {
            byte[] decryptedByteKey = HexUtil.getRandomBytes(ENCRYPTIONKEY_LEN);
            // Wrapping needs only the public key from the alias's certificate; PKCS1 padding here
            // matches the padding allowed for the key pair on API 23 and up.
            RSAPublicKey publicKey = (RSAPublicKey) mKeyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Stored before it is returned, so later instances find and unwrap the same AES key.
            preferences.setLoginEncryptionKey(HexUtil.bytesToString(cipher.doFinal(decryptedByteKey)));
            return decryptedByteKey;
        } catch (Exception e) {
            BlkiLog.error("createNewEncryptionKey.error", e);
        }
        return null;
    }

    private boolean createKeyInKeystoreIfNeeded() {
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded with null parameters before its aliases can be
            // queried.
            mKeyStore.load(null);

            // An existing pair is kept, so the wrapped key in Preferences stays readable across
            // restarts.
            if (mKeyStore.containsAlias(KEYSTORE_ALIAS)) {
                BlkiLog.debug("createKeyInKeystoreIfNeeded: keystore contains already alias: %s", KEYSTORE_ALIAS);
            } else {
                BlkiLog.debug("createKeyInKeystoreIfNeeded: create new alias: %s", KEYSTORE_ALIAS);
                Calendar notBefore = Calendar.getInstance();
                Calendar notAfter = Calendar.getInstance();
                // Example: a pair created now gets a certificate valid from now until the same
                // date 20 years later.
                notAfter.add(Calendar.YEAR, CERTIFICATE_VALIDITY_DURATION_YEARS);

                AlgorithmParameterSpec spec;
                if (Build.VERSION.SDK_INT >= 23) {
                    // KeyGenParameterSpec: api level 23 or higher required
                    spec = new KeyGenParameterSpec.Builder(
                            KEYSTORE_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSubject(new X500Principal("CN=welnovan.com, O=Android Authority"))
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setCertificateNotBefore(notBefore.getTime())
                            .setCertificateNotAfter(notAfter.getTime())
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build();

                } else {
                    // KeyPairGeneratorSpec.Builder: can be used prior to api level 23
                    spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(KEYSTORE_ALIAS)
                            .setSubject(new X500Principal("CN=welnovan.com, O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(notBefore.getTime())
                            .setEndDate(notAfter.getTime())
                            .build();
                }

                // Generating with the AndroidKeyStore provider stores the new pair under
                // KEYSTORE_ALIAS, so the returned KeyPair is not needed.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();
            }
            return true;
        } catch (Exception e) {
            BlkiLog.error("createKeyInKeystoreIfNeeded.error", e);
        }
        return false;
    }

    private void removeKeyInKeystoreIfNeeded() {
        try {
            // mKeyStore is null only if KeyStore.getInstance failed in the constructor; in that
            // case nothing is removed.
            if (mKeyStore != null && mKeyStore.containsAlias(KEYSTORE_ALIAS)) {
                BlkiLog.debug("removeKeyInKeystoreIfNeeded: remove alias: %s", KEYSTORE_ALIAS);
                mKeyStore.deleteEntry(KEYSTORE_ALIAS);
            } else {
                BlkiLog.debug("removeKeyInKeystoreIfNeeded: keystore contains no alias: %s", KEYSTORE_ALIAS);
            }
        } catch (Exception e) {
            BlkiLog.error("removeKeyInKeystoreIfNeeded.error: %s", e);
        }
    }
}
