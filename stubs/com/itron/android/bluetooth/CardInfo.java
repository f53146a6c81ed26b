package com.itron.android.bluetooth;

/**
 * Stand-in for the itron BLE card-reader SDK's card record, as {@link BleController#readCard}
 * returns it. Nothing is encrypted: the stand-in holds no keys.
 */
public class CardInfo {
    /** 0 for a magnetic stripe, 1 for a chip. */
    public int cardType;
    public String pan;
    /** YYMM for a stripe, YYMMDD for a chip. */
    public String expiryDate;
    /** Track 2 as PAN=YYMM and the service code. */
    public String track2;
    /** The chip's PAN sequence number (field 23), "" for a stripe. */
    public String panSequence;
    /** The chip's TLV data, hex (field 55), "" for a stripe. */
    public String icData;
    /** The random number the reader drew for this read, hex. */
    public String random;
}
