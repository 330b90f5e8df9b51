/*
 * Encodes and decodes the chat datagram: a 43-byte header (flag byte, protocol byte, five
 * big-endian longs, content-type byte) followed by the payload text. Incoming packets go through
 * parse, which reads the header fields back out of the buffer. Outgoing messages come from the
 * obtain factories or buildConfirm, which fill the fields through private constructors and mostly
 * take the sender from the shared static myFrom. getBytes then writes the fields in the same order
 * parse reads them. myFrom and myToken are shared by every instance and must be set before
 * outgoing messages are built; retries, confirmed and sendAt are never put on the wire.
 */
package fellow.gochat.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

public class UDPMsg {
    static final String TAG = "MSG";

    /**
     * Flag fields hold the masked bit, not 0 or 1: direction is 0x00 or 0x04, sys 0x00 or 0x02,
     * lost 0x00 or 0x01, so the is* checks compare against those values. This initializer runs for
     * every constructor, so built messages carry 0x08 under the 0xf8 mask.
     */
    public byte protocalVersion = PROTOCAL_VER; // pos 0,  5 bits

    public byte directionFlag;      // pos 0,  1 bit
    public byte sysFlag;            // pos 0,  1 bit
    public byte lostFlag;           // pos 0,  1 bit
  /**
   * Sender id, bytes 2 to 9 of the header.
   */
  public  long from;
    public    long cid, sid,      // cid at pos 18, sid at pos 26, 8 bytes each, as signed long
  confirmedSid;
  public  byte ctype;              // pos 42, 1 bytes, bit pos 1-7
  public byte groupFlag;           // pos 42, 1 bytes, bit pos 0
  public String payload;           // pos 43, ...
  public String extra;

  /**
   * Local send bookkeeping that getBytes never writes; the building constructors reset it.
   */
  public short retries;
  public boolean confirmed;
  public long sendAt;

  /**
   * Shared by all instances; obtainHeartbeat puts it at the start of the payload.
   */
  public static String myToken;

  /**
   * Sender id for messages built by the private constructors that take no from argument; parse
   * reads from off the wire instead.
   */
  public static long myFrom;

  public static Gson gson = new GsonBuilder().create();

  /**
   * Reads the fixed header straight from the packet buffer; only len bounds the payload, because
   * the buffer may be longer than the datagram. A len below 43 makes the String constructor throw,
   * which parse turns into null.
   */
  private UDPMsg(byte[] bytes, int len) { //TODO: improve exception handling
        int pos = 0;

        // A first byte of 0x0A splits into version 0x08, direction 0x00, sys 0x02 and lost 0x00.
        this.protocalVersion = (byte) (bytes[pos] & PROTOCAL_MASK);

        this.directionFlag = (byte) (bytes[pos] & DIRECTION_MASK);
        this.sysFlag = (byte) (bytes[pos] & SYS_MASK);
        this.lostFlag = (byte) (bytes[pos] & LOST_MASK);
        // Byte 42 packs the group bit (0x80) with a seven-bit content type; with sign extension on
        // both sides, byte 0x81 still gives groupFlag 0x80 and ctype 0x01.
        this.groupFlag = (byte) (bytes[42] & CT_GROUP_MSG_MASK);
        this.protocal = bytes[1];
        this.from = bytesToLong(Arrays.copyOfRange(bytes, 2, 10));
        this.to = bytesToLong(Arrays.copyOfRange(bytes, 10, 18));
        this.cid = bytesToLong(Arrays.copyOfRange(bytes, 18, 26));
        this.sid = bytesToLong(Arrays.copyOfRange(bytes, 26, 34));
        this.seq = bytesToLong(Arrays.copyOfRange(bytes, 34, 42));
        this.ctype = (byte) (bytes[42] & ~CT_GROUP_MSG_MASK);
        // Decoded with the platform default charset, the same one getBytes uses to encode.
        this.payload = new String(bytes, 43, len-43);
    }

    /**
     * Returns null instead of throwing when the datagram cannot be decoded, so callers must check
     * for null.
     */
    public static UDPMsg parse(DatagramPacket packet) {
        Timber.d("udp packet length: " + packet.getLength());
        UDPMsg msg = null;
        try {
            msg = new UDPMsg(packet.getData(), packet.getLength());
        }catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Writes the fields in the order the parsing constructor reads them, giving 43 header bytes
     * plus the payload; payload must be non-null, and buildConfirm passes an empty string.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

      // write(int) keeps only the low byte, so the or-ed flags land in byte 0; an init request
      // gives 0x08 | 0x00 | 0x02 | 0x00 = 0x0A.
      bos.write((byte) (protocalVersion | directionFlag | sysFlag | lostFlag));
        bos.write(protocal);
        // The try is needed because write(byte[]) declares IOException, while write(int) above
        // does not.
        try {
            // longToBytes is big-endian, so a from of 1 becomes 00 00 00 00 00 00 00 01.
            bos.write(longToBytes(from));
            bos.write(longToBytes(to));
            bos.write(longToBytes(cid));
            bos.write(longToBytes(sid));
            // No building constructor sets seq, so it is 0 here unless assigned after
            // construction.
            bos.write(longToBytes(seq));
            bos.write((byte) (ctype | groupFlag));
            bos.write(payload.getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Takes the sender explicitly and is used by buildConfirm; groupFlag is not a parameter and
     * stays 0.
     */
    private UDPMsg(byte directionFlag,
                   byte sysFlag,
                   byte lostFlag,
                   byte protocal,
                   long from,
                   long to,
                   long cid,
                   long sid,
                   byte ctype,
                   String payload) {

      this.directionFlag = directionFlag;
        this.sysFlag = sysFlag;
        this.lostFlag = lostFlag;
        this.protocal = protocal;
        this.from = from;
        this.to = to;
        this.cid = cid;
        this.sid = sid;
        this.ctype = ctype;
        this.payload = payload;

        this.confirmed = false;
        this.sendAt = 0;
        this.retries = 0;
  }

  /**
   * Sender comes from myFrom; it is the only building constructor that sets groupFlag and is used
   * by obtainTextData.
   */
  private UDPMsg(byte directionFlag,
                 byte sysFlag,
                 byte lostFlag,
                 byte protocal,
                 long to,
                 long cid,
                 long sid,
                 byte groupFlag,
                 byte ctype,
                 String payload) {

        this.directionFlag = directionFlag;
    this.sysFlag = sysFlag;
    this.lostFlag = lostFlag;
        this.protocal = protocal;
        this.from = UDPMsg.myFrom;
        this.to = to;
        this.cid = cid;
        this.sid = sid;

        this.groupFlag = groupFlag;

        this.ctype = ctype;
        this.payload = payload;

        this.confirmed = false;
        this.sendAt = 0;
        this.retries = 0;
    }


  /**
   * Same as the previous constructor without groupFlag, and with sid fixed at 0.
   */
  private UDPMsg(byte directionFlag,
                 byte sysFlag,
                 byte lostFlag,
                 byte protocal,
                 long to,
                 long cid,
                 byte ctype,
                 String payload) {


    this.directionFlag = directionFlag;
    this.sysFlag = sysFlag;
    this.lostFlag = lostFlag;
    this.protocal = protocal;
    this.from = UDPMsg.myFrom;
    this.to = to;
    this.cid = cid;
    this.sid = 0;
    this.ctype = ctype;
    this.payload = payload;

    this.confirmed = false;
    this.sendAt = 0;
    this.retries = 0;
  }

  /**
   * cid is the current wall-clock time in milliseconds and sid is 0; obtainInit and
   * obtainHeartbeat use it with to set to 0.
   */
  private UDPMsg(byte directionFlag,
                 byte sysFlag,
                 byte lostFlag,
                 byte protocal,
                 long to,
                 byte ctype,
                 String payload) {


    this.directionFlag = directionFlag;
    this.sysFlag = sysFlag;
    this.lostFlag = lostFlag;
    this.protocal = protocal;
    this.from = UDPMsg.myFrom;
    this.to = to;
    this.cid = System.currentTimeMillis();
    this.sid = 0;
    this.ctype = ctype;
    this.payload = payload;

    this.confirmed = false;
    this.sendAt = 0;
    this.retries = 0;
  }

  /**
   * Init request: system and fresh flags, protocol 0x10, addressed to 0, with the token as the
   * whole payload.
   */
  public static UDPMsg obtainInit(String token) {
    return new UDPMsg(REQUEST_MSG,
        SYS_MSG, FRESH_MSG,
        PT_INIT_REQ,
        0L, CT_TEXT_01, token);
  }

  /**
   * Copies recipient, cid, sid and body from the Message; groupFlag is or-ed into byte 42, so it
   * is 0x80 for a group and 0 otherwise, as User.getGroupFlag returns.
   */
  public static UDPMsg obtainTextData(Message msg, byte groupFlag) {
      return new UDPMsg(REQUEST_MSG,
              DATA_MSG, FRESH_MSG,
              PT_DATA_REQ,
              msg.toId, msg.cid, msg.sid, groupFlag, CT_TEXT_01, msg.body);
  }


  /**
   * The payload is myToken, a colon and confirmedSid, so confirmedSid 15 gives a payload ending in
   * ":15"; String.format writes "null" if myToken is unset.
   */
  public static UDPMsg obtainHeartbeat(long confirmedSid) {
    return new UDPMsg(REQUEST_MSG,
        SYS_MSG, FRESH_MSG,
        PT_KEEP_REQ, 0L, CT_TEXT_01,
        String.format("%s:%s", UDPMsg.myToken, confirmedSid));
  }

  /**
   * Keeps this message's protocol, sys and lost flags, cid, sid and ctype, but sends from myFrom
   * back to this message's sender with an empty payload.
   */
  public UDPMsg buildConfirm() {
    return new UDPMsg(RESPONSE_MSG,
        sysFlag, lostFlag, this.protocal,
        UDPMsg.myFrom, this.from, this.cid, this.sid, this.ctype, "");
  }





    public boolean isResponse() {
        return this.directionFlag == RESPONSE_MSG;
    }

    public boolean isSys() {
        return this.sysFlag == SYS_MSG;
    }

    /**
     * Anything without the 0x02 bit counts as data.
     */
    public boolean isData() { return this.sysFlag != SYS_MSG; }

    public boolean isGroup() {
        return this.groupFlag == CT_GROUP_MSG_MASK;
    }

    /**
     * LOST_MASK has the same value as LOST_OR_DUP_MSG, 0x01.
     */
    public boolean isLostSet() {
        return this.lostFlag == LOST_MASK;

    }

    public boolean isHeartbeat() {
        return false;
    }

  public class MsgFormatException extends Exception {

  }

  /**
   * Big-endian, the ByteBuffer default, matching bytesToLong.
   */
  public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Callers here always pass exactly 8 bytes; more would overflow the 8-byte buffer. getLong(0)
     * reads by absolute index, so the flip does not change the result.
     */
    public static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(bytes);
        buffer.flip();//flip为之前的数组准备好读写操作。
        return buffer.getLong(0);
    }

    @Override
    public String toString() {
        String result = "";

        result += String.format("VER:%02x\n", this.protocalVersion);

        result += String.format("directionFlag:%02x\n", this.directionFlag);
        result += String.format("sysFlag:%02x\n", this.sysFlag);
        result += String.format("lostFlag:%02x\n", this.lostFlag);

      result += String.format("protocal:%02x\n", this.protocal);
        result += String.format("from:%s\n", from);
        result += String.format("to:%s\n", to);
        result += String.format("cid:%s\n", cid);
        result += String.format("sid:%s\n", sid);
        result += String.format("ctype:%02x\n", this.ctype);
        result += String.format("payload:%s", this.payload);

        return result;
    }

    public String toShortString() {
        return String.format("pt:%02x - cid:%s - sid:%s - seq:%s - from:%s - to:%s - %s", protocal, cid, sid, seq, from, to, payload);
    }

    /**
     * Hex of the first 35 encoded bytes, space-separated, followed by the payload text.
     */
    public String toHexString() {
        byte[] bytes = this.getBytes();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 7 + 28; i++) {
            builder.append(String.format("%02x ", bytes[i]));
        }
        return String.format("%s --- %s", builder.toString(), this.payload);
    }

  /**
   * Request and response codes share values, e.g. 0x40 is both PT_DATA_REQ and PT_DATA_RES_OK, so
   * only the direction flag tells them apart.
   */
  public byte protocal;  // pos 1, 1 byte

  public long to;        // pos 10, 8 bytes, signed long
  public long seq;          // pos 34, 8 bytes


    public static final int MAX_RETRY = 2;
    public final static byte CT_TEXT_01 = 0x01;
    public final static byte CT_IMAGE_02 = 0x02;
    public final static byte CT_VOICE_03 = 0x03;
    public final static byte CT_VEDIO_04 = 0x04;
    public final static byte CT_GIFT_05 = 0x05;
    public final static byte CT_CURRENT_06 = 0x06; //内部币
    public final static byte CT_RICH_TEXT_07 = 0x07;
    public final static byte CT_ANIMATION_08 = 0x08;
    public  final static byte CT_JSON_09 = 0x09;
    public final static byte CT_DIST_RED_10 = 0x0A;
    public final static byte CT_UNSEAL_RED_11 = 0x0B;

    /**
     * Each flag value already sits in its bit position within byte 0, so the values can be or-ed
     * together directly.
     */
    public final static byte DATA_MSG = 0x00;
    public final static byte SYS_MSG = 0x02;
    public final static byte REQUEST_MSG = 0x00;
    public final static byte RESPONSE_MSG = 0x04;

    public final static byte LOST_OR_DUP_MSG = 0x01;
    public final static byte FRESH_MSG = 0x00;

    /**
     * Group bit of byte 42; as a Java byte it is negative (-128).
     */
    public final static byte CT_GROUP_MSG_MASK = (byte) 0x80;

    public final static byte PT_INIT_REQ = 0x10;
    public final static byte PT_DATA_REQ = 0x40;
    public final static byte PT_KEEP_REQ = 0x20;
    public final static byte PT_INIT_RES_OK = 0x10;
    public final static byte PT_INIT_RES_ERR = 0x11;
    public final static byte PT_NEED_INIT = 0x13;

    public final static byte PT_INIT_RES_REDIRECT = 0x12;

    public final static byte PT_DATA_RES_OK = 0x40;
    public final static byte PT_KEEP_RES_OK = 0x20;
    public final static byte PT_KEEP_TOKEN_ERR = 0x21;
    public final static byte PT_INIT_TOKEN_ERR = 0x14;

    public final static byte PT_MIGRATE = 0x30;


    /**
     * Byte 0 layout: version in the top five bits, then the direction, sys and lost bits.
     */
    public final static byte PROTOCAL_MASK = (byte) 0xf8;
    public final static byte DIRECTION_MASK = (byte) 0x04;
    public final static byte SYS_MASK = (byte) 0x02;
    public final static byte LOST_MASK =(byte) 0x01;
    public final static byte PROTOCAL_VER = (byte) 0x08;
}
