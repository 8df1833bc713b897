package com.welnovan.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.welnovan.sdk.logging.BlkiLog;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * manages all keys (= encryption and decrytption of secret keys). First time a {@link KeyChain} is created it generates a RSA key in the
 * android keystore and a /shared/preference key with an AES encryption key which is used to encrypt al other keys.
 */

class KeyChain {

    private static final String PREF_CONTAINER = "com.welnovan.keychain"; // name of the shared preferences
    private static final String PREF_ENCRYPTIONKEY = "PREF_ENCRYPTIONKEY"; // self generated key to encrypt al others (permanent)

    private static final String KEYSTORE_ALIAS = "com.welnovan.keystore";
    private static final int CERTIFICATE_VALIDITY_DURATION_YEARS = 20;
    private static final int ENCRYPTIONKEY_LEN = 32; // 256 Bit

    private KeyStore mKeyStore;
    private SharedPreferences mPreferences;
    private Context mContext;
    private Cipher mEncryptCipher;
    private Cipher mDecryptCipher;

    /**
     * C'tor: creates keychain (encryption key) if it not exists already.
     *
     * @param context context
     */
    KeyChain(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREF_CONTAINER, Context.MODE_PRIVATE);
        try {
            byte[] k = getEncryptionKey(); // current encryption key
            if (k != null) {
                SecretKeySpec keySpec = new SecretKeySpec(k, "AES");
                mEncryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
                mEncryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
                mDecryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
                mDecryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
            }
        } catch(Exception ex){
            BlkiLog.error("KeyChain.init.error: " + ex.getMessage());
            mEncryptCipher = null;
            mDecryptCipher = null;
        }
    }

    SharedPreferences getPreferences(){
        return mPreferences;
    }

    /**
     * encrypts bytes
     * @param plain bytes to encrypt
     * @return encrypted bytes
     */
    byte[] encryptBytes(byte[] plain, byte[] key){
        if(plain == null || plain.length == 0){
            BlkiLog.debug("encryptBytes: plain is empty");
            return plain;
        }

        if(key == null || key.length == 0){
            BlkiLog.error("encryptBytes: key is empty");
            return plain;
        }

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] padded = Util.fillByteArrayWithZeroBytes(plain, key.length);
            return c.doFinal(padded);
        } catch (Exception ex) {
            BlkiLog.error("encryptBytes.error: " + ex.getMessage());
            return plain;
        }
    }

    /**
     * encrypts bytes with own encryption key (current {@link KeyChain} uses)
     * @param plain bytes to encrypt
     * @return encrypted bytes
     */
    byte[] encryptBytes(byte[] plain){
        if(plain == null || plain.length == 0){
            BlkiLog.debug("encryptBytes: plain is empty");
            return plain;
        }
        try {
            byte[] b = Util.fillByteArrayWithZeroBytes(plain, ENCRYPTIONKEY_LEN);
            return mEncryptCipher.doFinal(b);
        } catch (Exception ex) {
            BlkiLog.error("encryptBytes.error: " + ex.getMessage());
            return plain;
        }
    }

    /**
     * encrypts a string
     * @param txt string to encrypt
     * @return encrypted string in hex format.
     */
    String encryptString(String txt){
        if(txt == null || txt.isEmpty()){
            BlkiLog.debug("encryptString: plain is empty");
            return txt;
        }
        try {
            byte[] data = encryptBytes(txt.getBytes("UTF-8"));
            return Util.dataToHexString(data);
        } catch (Exception ex) {
            BlkiLog.error("encryptString.error: " + ex.getMessage());
            return txt;
        }
    }

    /**
     * decrypt bytes
     * @param encrypted encrypted bytes to decrypt
     * @return decrypted bytes
     */
    byte[] decryptBytes(byte[] encrypted, byte[] key){
        if(encrypted == null || encrypted.length == 0){
            BlkiLog.debug("decryptBytes: encrypted is empty");
            return encrypted;
        }

        if(key == null || key.length == 0){
            BlkiLog.error("decryptBytes: key is empty");
            return encrypted;
        }

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, keySpec);

            return Util.removeZeroBytes(c.doFinal(encrypted));
        } catch (Exception e) {
            BlkiLog.error("decryptBytes.error: "+e.getMessage());
        }
        return encrypted;
    }

    /**
     * decrypt bytes with own encryption key from current {@link KeyChain}
     * @param encrypted encrypted bytes to decrypt
     * @return decrypted bytes
     */
    byte[] decryptBytes(byte[] encrypted){
        if(encrypted == null || encrypted.length == 0){
            BlkiLog.debug("decryptBytes: encrypted is empty");
            return encrypted;
        }
        try {
            return Util.removeZeroBytes(mDecryptCipher.doFinal(encrypted));
        } catch (Exception e) {
            BlkiLog.error("decryptBytes.error: "+e.getMessage());
        }
        return encrypted;
    }

    /**
     * decrypt a string from hex format
     * @param encryptedHex encrypted string to decrypt
     * @return decrypted string
     */
    String decryptString(String encryptedHex){
        if(encryptedHex == null || encryptedHex.isEmpty()){
            BlkiLog.debug("decryptString: plain is empty");
            return encryptedHex;
        }

        try {
            byte[] arr = Util.stringToHexData(encryptedHex);
            byte[] decrypted = decryptBytes(arr);
            return new String(decrypted, 0, decrypted.length, "UTF-8");
        } catch (Exception e) {
            BlkiLog.error("decryptString.error: "+e.getMessage());
            return encryptedHex;
        }
    }

    // private methods

    private byte[] getEncryptionKey() {
        try {
            createKeyInKeystoreIfNeeded();  // create RSA key in keystore if needed
            byte[] encryptionKey = null;
            String ek = mPreferences.getString(PREF_ENCRYPTIONKEY, null);
            if (ek != null) {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, mKeyStore.getKey(KEYSTORE_ALIAS, null));
                encryptionKey = c.doFinal(Util.stringToHexData(ek));
            } else {
                encryptionKey = Util.getRandomBytes(ENCRYPTIONKEY_LEN);
                RSAPublicKey publicKey = (RSAPublicKey) mKeyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                c.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] encryptedKeyBytes = c.doFinal(encryptionKey);
                mPreferences.edit().putString(PREF_ENCRYPTIONKEY, Util.dataToHexString(encryptedKeyBytes)).apply();
            }
            return encryptionKey;
        } catch (Exception e) {
            BlkiLog.error("getEncryptionKey.error: "+e);
        }
        return null;
    }

    /**
     * creates a RSA key in the android keystore if not exists yet
     */
    private void createKeyInKeystoreIfNeeded() throws Exception {
        try {
            // Create RSA Key which is locked in keystore
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            if (mKeyStore.containsAlias(KEYSTORE_ALIAS)) {
                BlkiLog.debug("createKeyInKeystoreIfNeeded: keystore contains already alias: " + KEYSTORE_ALIAS);
            } else { // generate a key pair for signing
                BlkiLog.debug("createKeyInKeystoreIfNeeded: create new alias: " + KEYSTORE_ALIAS);
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, CERTIFICATE_VALIDITY_DURATION_YEARS);
                AlgorithmParameterSpec spec;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    spec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSubject(new X500Principal("CN=welnovan.com, O=Android Authority"))
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setCertificateNotBefore(start.getTime()).setCertificateNotAfter(end.getTime())
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build();
                } else {
                    spec = new KeyPairGeneratorSpec.Builder(mContext)
                            .setAlias(KEYSTORE_ALIAS)
                            .setSubject(new X500Principal("CN=welnovan.com, O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                }

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }
        } catch (Exception ex) {
            BlkiLog.error("createKeyInKeystoreIfNeeded.error: "+ex.getMessage());
            throw ex;
        }
    }
}
