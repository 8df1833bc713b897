/*
 * Holds a firmware image's bytes and slices them into numbered blocks for transfer. The
 * constructor wraps the bytes in an OadImageHeader whose fields are filled only by validate(), so
 * getHeaderForImageNotify and getVersion give meaningful output only after a successful
 * validate(). setBlockSize must run before getBlockCount or getBlockDataForTransfer, because they
 * use the block count and last-block size it computes.
 */
package com.welnovan.sdk.config;

import com.welnovan.sdk.logging.BlkiLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

class OadImage {

    private byte[] mRawData;
    private OadImageHeader mImageHeader;
    private int mBlockCount;
    private int mLastBlockSize;
    private int mBlockSize;

    OadImage(byte[] rawData) {
        this.mRawData = rawData;
        this.mImageHeader = new OadImageHeader(rawData);
    }


    /**
     * The first four bytes of each block carry its number, so the payload is blockSize - 4 and
     * must be positive. Example: 1000 raw bytes with blockSize 244 give a payload of 240 and 4
     * full blocks with 40 bytes left over, so the count becomes 5 with a 40-byte last block. With
     * 960 raw bytes nothing is left over, so the count stays 4 and the last block is a full 240.
     */
    void setBlockSize(int blockSize) {
        this.mBlockSize = blockSize;

        mBlockCount = mRawData.length / (mBlockSize - 4);//32 bits for block number
        mLastBlockSize = mRawData.length - (mBlockSize - 4) * mBlockCount;

        if (mLastBlockSize > 0)
            mBlockCount++;
        else
            mLastBlockSize = mBlockSize - 4;

        BlkiLog.debug("setBlockSize: raw=%d, mBlockSize=%d, mBlockCount=%d, mLastBlockSize=%d", mRawData.length, mBlockSize, mBlockCount, mLastBlockSize);
    }

    boolean validate() {
        return mImageHeader.validateImage();
    }

    public byte[] getRawImageData() {
        return mRawData;
    }

    public byte[] getHeaderForImageNotify() {

        // The 22 bytes are 8 identification bytes, the BIM version, the header version, 4
        // information bytes, 4 image-length bytes and 4 software-version bytes.
        byte[] imageId = new byte[22];


        //the number of octets in the array has to be equal or larger than the required number of octets
        int position = 0;
        //copy OadImageInformationId
        System.arraycopy(mImageHeader.TIOADEoadImageIdentificationValue, 0, imageId, position, mImageHeader.TIOADEoadImageIdentificationValue.length);
        position += mImageHeader.TIOADEoadImageIdentificationValue.length;
        //copy BIMVersion
        imageId[position++] = mImageHeader.TIOADEoadBIMVersion;
        imageId[position++] = mImageHeader.TIOADEoadImageHeaderVersion;

        //copy the info
        System.arraycopy(mImageHeader.TIOADEoadImageInformation, 0, imageId, position, mImageHeader.TIOADEoadImageInformation.length);
        position += mImageHeader.TIOADEoadImageInformation.length;

        //OadImageLength - 4
        for (int i = 0, shift = 0; i < 4; i++, shift += 8) {
            imageId[position++] = (byte) (mImageHeader.TIOADEoadImageLength >> shift & 0XFF);
        }

        //copy Version
        System.arraycopy(mImageHeader.TIOADEoadImageSoftwareVersion, 0, imageId, position, mImageHeader.TIOADEoadImageSoftwareVersion.length);
        position += mImageHeader.TIOADEoadImageSoftwareVersion.length;

        BlkiLog.debug("getHeaderForImageNotify: data=%s", Util.dataToHexString(imageId));
        return imageId;
    }

    /**
     * In the example above, block 4 starts at offset 960 and, being the last, yields 4 number
     * bytes plus 40 payload bytes. blockNumber must lie in the range 0 to getBlockCount() - 1.
     */
    byte[] getBlockDataForTransfer(int blockNumber) {
        int blockSize = mBlockSize - 4;

        int pos = blockNumber * blockSize;
        if (blockNumber == mBlockCount - 1) {
            //this is last transfer block, send only relevant part.
            blockSize = mLastBlockSize;
        }

        ByteBuffer buffer = ByteBuffer.wrap(new byte[blockSize + 4]);//32 bits for block number
        //little endian: least significant byte first
        for (int i = 0, shift = 0; i < 4; i++, shift += 8) {
            buffer.put((byte) (blockNumber >> shift & 0X00FF));
        }
        buffer.put(Arrays.copyOfRange(mRawData, pos, pos + blockSize));
        byte[] data = buffer.array();

        BlkiLog.debug("getBlockDataForTransfer: bytes=%s", Util.dataToHexString(data));
        return data;
    }

    int getBlockCount() {
        return mBlockCount;
    }

    /**
     * The format "%03d.%03d" prints the first two converted bytes as three-digit decimals, so
     * values 1 and 2 give "001.002". Returns null if the version array is null or is not four
     * bytes long.
     */
    String getVersion() {
        byte[] ver = mImageHeader.TIOADEoadImageSoftwareVersion;
        if (ver != null && ver.length == 4) {

            String swVerStr = String.format("%c%c%c%c", ver[0] & 0xFF, ver[1] & 0xFF, ver[2] & 0xFF, ver[3] & 0xFF);
            byte[] result = Util.stringToHexData(swVerStr);

            String version = String.format(Locale.ROOT, "%03d.%03d", result[0] & 0xFF, result[1] & 0xFF);

            BlkiLog.debug("getVersion: %s", version);
            return version;

        } else {
            BlkiLog.error("getVersion: version not defined");
            return null;
        }
    }
}
