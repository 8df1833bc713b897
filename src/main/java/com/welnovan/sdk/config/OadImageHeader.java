/*
 * Parses and checks the binary header at the start of a firmware image. The constructor only
 * stores the bytes and allocates the fixed-size arrays. validateImage then reads the fields in
 * order through a running index and rejects the image on a short buffer, a mismatched
 * identification prefix, a security segment type other than 0x03 or mismatched signer info. Parsed
 * values stay in package-visible fields that OadImage reads to build its notify header and version
 * string, and printHeader logs them with the signer info and key masked.
 */
package com.welnovan.sdk.config;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.Arrays;
import java.util.Locale;

class OadImageHeader {

    /**
     * validateImageInformationId compares only the first six of these eight bytes.
     */
    private static final byte[] IMAGE_INFORMATION_ID_WELNOVAN = new byte[]{'b', 'l', 'u', 'k', 'i', 'i', '4', '0'};
    /**
     * These are the expected signer info bytes; validateSecuritySignerInfo compares only the first
     * six of them.
     */
    private static final byte[] IMAGE_SECURITY_SIGNERINFO_WELNOVAN = Util.stringToHexData("0F70FD9E00593A81");

    byte[] rawData;

    byte[] TIOADEoadImageIdentificationValue;//8 bytes
    long TIOADEoadImageCRC32;
    byte TIOADEoadBIMVersion;
    byte TIOADEoadImageHeaderVersion;
    int TIOADEoadImageWirelessTechnology;
    byte[] TIOADEoadImageInformation;//4 bytes
    long TIOADEoadImageValidation;
    long TIOADEoadImageLength;
    long TIOADEoadProgramEntryAddress;
    byte[] TIOADEoadImageSoftwareVersion;//4 bytes
    long TIOADEoadImageEndAddress;
    int TIOADEoadImageHeaderLength;
    int TIOADEoadReserved;

    int TIOADSecuritySegmentType;
    int TIOADSecuritySegmentWirelessTechnology;
    int TIOADSecuritySegmentVerificationStatus;
    int TIOADSecuritySegmentLength;
    byte TIOADSecuritySegmentVersion;
    int TIOADSecuritySegmentTimestamp;
    byte[] TIOADSecuritySegmentSignerInfo;
    byte[] TIOADSecuritySegmentPublicKey;


    /**
     * Parsing waits until validateImage runs. Until then the arrays hold zeros, the scalar fields
     * are zero and the signer info and public key are null.
     */
    OadImageHeader(byte[] data) {
        this.rawData = data;

        TIOADEoadImageIdentificationValue = new byte[8];
        TIOADEoadImageInformation = new byte[4];
        TIOADEoadImageSoftwareVersion = new byte[4];
    }

    /**
     * Fields are read through the running index idx in a fixed order, so adding or resizing a
     * field shifts every later offset. On any failure the method returns false at once; fields
     * read up to that point keep their parsed values and the rest stay unchanged.
     */
    boolean validateImage() {
        BlkiLog.debug("validateImage");

        //core header (44 bytes) plus security segment up to the end of the public key (129 bytes)
        if (rawData == null || rawData.length < 129) {
            BlkiLog.error("validateImage: invalid rawData");
            return false;
        }

        // Once 129 bytes are guaranteed, every read below stays in bounds. The core header uses
        // offsets 0 to 43, the segment type is at 44, the signer info spans 57 to 64 and the
        // 64-byte public key ends at offset 128.
        int idx = 0;

        //TIOADEoadImageIdentificationValue: 8 bytes
        System.arraycopy(rawData, idx, TIOADEoadImageIdentificationValue, 0, TIOADEoadImageIdentificationValue.length);
        idx += TIOADEoadImageIdentificationValue.length;
        // The identification is checked before any other field is read, so an image of the wrong
        // kind is rejected without parsing the rest.
        if (!validateImageInformationId()) {
            BlkiLog.error("validateImage: invalid rawData");
            return false;
        }

        //TIOADEoadImageCRC32: 4 bytes
        TIOADEoadImageCRC32 = Util.unsignedBytesToLong(rawData[idx++], rawData[idx++], rawData[idx++], rawData[idx++]);
        TIOADEoadBIMVersion = rawData[idx++];
        TIOADEoadImageHeaderVersion = rawData[idx++];
        TIOADEoadImageWirelessTechnology = Util.unsignedBytesToInt(rawData[idx++], rawData[idx++]);
        System.arraycopy(rawData, idx, TIOADEoadImageInformation, 0, TIOADEoadImageInformation.length);
        idx += TIOADEoadImageInformation.length;

        //TIOADEoadImageValidation: 32 bit
        TIOADEoadImageValidation = Util.unsignedBytesToLong(rawData[idx++], rawData[idx++], rawData[idx++], rawData[idx++]);
        //TIOADEoadImageLength: 32 bit
        TIOADEoadImageLength = Util.unsignedBytesToLong(rawData[idx++], rawData[idx++], rawData[idx++], rawData[idx++]);
        TIOADEoadProgramEntryAddress = Util.unsignedBytesToLong(rawData[idx++], rawData[idx++], rawData[idx++], rawData[idx++]);
        System.arraycopy(rawData, idx, TIOADEoadImageSoftwareVersion, 0, TIOADEoadImageSoftwareVersion.length);
        idx += TIOADEoadImageSoftwareVersion.length;

        TIOADEoadImageEndAddress = Util.unsignedBytesToLong(rawData[idx++], rawData[idx++], rawData[idx++], rawData[idx++]);
        TIOADEoadImageHeaderLength = Util.unsignedBytesToInt(rawData[idx++], rawData[idx++]);
        TIOADEoadReserved = Util.unsignedBytesToInt(rawData[idx++], rawData[idx++]);

        TIOADSecuritySegmentType = rawData[idx++];
        // Parsing stops at this point unless the byte at offset 44 equals 0x03.
        if (TIOADSecuritySegmentType != 0x03) {
            BlkiLog.error("validateImage: security segment missing");
            return false;
        }

        TIOADSecuritySegmentWirelessTechnology = Util.unsignedBytesToInt(rawData[idx++], rawData[idx++]);
        TIOADSecuritySegmentVerificationStatus = rawData[idx++];

        //EoadSecuritySegmentLength: 32 bit
        TIOADSecuritySegmentLength = Util.unsignedBytesToInt(rawData[idx++], rawData[idx++], rawData[idx++], rawData[idx++]);
        TIOADSecuritySegmentVersion = rawData[idx++];
        //EoadSecuritySegmentTimestamp: 32 bit
        TIOADSecuritySegmentTimestamp = Util.unsignedBytesToInt(rawData[idx++], rawData[idx++], rawData[idx++], rawData[idx++]);

        // The signer info must match the expected prefix before the public key that follows it is
        // copied.
        TIOADSecuritySegmentSignerInfo = Arrays.copyOfRange(rawData, idx, idx + 8);
        idx += 8;
        if (!validateSecuritySignerInfo()) {
            BlkiLog.error("validateImage: invalid signer info");
            return false;
        }

        // idx is not advanced after the key because no field follows it.
        TIOADSecuritySegmentPublicKey = Arrays.copyOfRange(rawData, idx, idx + 64);

        printHeader();
        return true;
    }

    /**
     * Compares bytes 0 to 5 of the parsed identification value; bytes 6 and 7 are free to differ.
     */
    boolean validateImageInformationId() {
        for (int i = 0; i < 6; i++) {
            if (TIOADEoadImageIdentificationValue[i] != IMAGE_INFORMATION_ID_WELNOVAN[i]) return false;
        }
        return true;
    }

    /**
     * Compares bytes 0 to 5 of the parsed signer info and does not check the last two bytes. It
     * must run after the signer info has been copied, because that field is null before then.
     */
    boolean validateSecuritySignerInfo() {
        for (int i = 0; i < 6; i++) {
            if (TIOADSecuritySegmentSignerInfo[i] != IMAGE_SECURITY_SIGNERINFO_WELNOVAN[i]) return false;
        }
        return true;
    }


    /**
     * Logs each parsed field at debug level, with the signer info and public key shown as
     * asterisks rather than their bytes. validateImage calls it only after every field has been
     * read.
     */
    void printHeader() {
        BlkiLog.debug("Enhanced OAD Header");
        BlkiLog.debug("Image Information : " + String.format(Locale.getDefault(), "%c,%c,%c,%c,%c,%c,%c,%c", TIOADEoadImageIdentificationValue[0], TIOADEoadImageIdentificationValue[1], TIOADEoadImageIdentificationValue[2], TIOADEoadImageIdentificationValue[3], TIOADEoadImageIdentificationValue[4], TIOADEoadImageIdentificationValue[5], TIOADEoadImageIdentificationValue[6], TIOADEoadImageIdentificationValue[7]));
        BlkiLog.debug("Image CRC32 : " + String.format("0x%08X", TIOADEoadImageCRC32));
        BlkiLog.debug("Image BIM version : " + TIOADEoadBIMVersion);
        BlkiLog.debug("Image Image Header Version : " + TIOADEoadImageHeaderVersion);
        BlkiLog.debug("Image Wireless Standard : " + TIOADEoadImageWirelessTechnology);
        BlkiLog.debug("Image Information : " + String.format(Locale.getDefault(), "%d(0x%02x),%d(0x%02x),%d(0x%02x),%d(0x%02x)", TIOADEoadImageInformation[0], TIOADEoadImageInformation[0], TIOADEoadImageInformation[1], TIOADEoadImageInformation[1], TIOADEoadImageInformation[2], TIOADEoadImageInformation[2], TIOADEoadImageInformation[3], TIOADEoadImageInformation[3]));
        BlkiLog.debug("Image Validation : " + String.format(Locale.getDefault(), "%d(0x%08X)", TIOADEoadImageValidation, TIOADEoadImageValidation));
        BlkiLog.debug("Image Length : " + String.format(Locale.getDefault(),"%d(0x%08X) Bytes", TIOADEoadImageLength, TIOADEoadImageLength));
        BlkiLog.debug("Program Entry Address : " + String.format("0x%08X", TIOADEoadProgramEntryAddress));
        BlkiLog.debug("Image Software Version : " + String.format("%c(0x%02X),%c(0x%02X),%c(0x%02X),%c(0x%02X)", TIOADEoadImageSoftwareVersion[0] & 0xFF, TIOADEoadImageSoftwareVersion[0], TIOADEoadImageSoftwareVersion[1] & 0xFF, TIOADEoadImageSoftwareVersion[1], TIOADEoadImageSoftwareVersion[2] & 0xFF, TIOADEoadImageSoftwareVersion[2], TIOADEoadImageSoftwareVersion[3] & 0xFF, TIOADEoadImageSoftwareVersion[3]));
        BlkiLog.debug("Image End Address : " + String.format("0x%08X", TIOADEoadImageEndAddress));
        BlkiLog.debug("Image Header Length : " + String.format(Locale.getDefault(),"%d(0x%08X) Bytes", TIOADEoadImageHeaderLength, TIOADEoadImageHeaderLength));
        BlkiLog.debug("Image Reserved : " + String.format(Locale.getDefault(),"%d(0x%04X)", TIOADEoadReserved, TIOADEoadReserved));
        BlkiLog.debug("Security Segment Length : " + String.format(Locale.getDefault(),"%d(0x%04X)", TIOADSecuritySegmentLength, TIOADSecuritySegmentLength));
        BlkiLog.debug("Security Segment Version : " + TIOADSecuritySegmentVersion);
        BlkiLog.debug("Security Segment Timestamp : " + TIOADSecuritySegmentTimestamp);
        BlkiLog.debug("Security Segment Signer Info : %s", "***");
        BlkiLog.debug("Security Segment Public Key : %s", "***");
    }
}
