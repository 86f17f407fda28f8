/*
 * Base for the Bluetooth request and response packet classes. It holds the command letters, the
 * header bytes, the result codes and the 0xFF filler value, plus helpers that turn bytes or text
 * into hex digit strings and back. It keeps no per-object state, so subclasses only read its
 * constants and call its converters while building or parsing a frame.
 */
package com.beldanix.app.swtch.bluetooth.packet;

import androidx.annotation.NonNull;

import java.math.BigInteger;

/**
 * BLE 통신 패킷 Class (데이터를 정해진 Packet형식으로 변환한다)
 */
public class PigeonPacket {

    // 폰 ==> 기기 Packet
    protected static final int ML = 17;          // Package 길이 Length byte
     // Package 명령 Command byte
    public static final String  Command_Pumping = "1";          // 명령 Command byte : 펌핑
    public static final String  Command_Off = "2";          // 명령 Command byte : 끄기
    public static final String  Command_Button = "3";          // 명령 Command byte : 버튼
    public static final String  Command_My_Setting  = "4";          // 명령 Command byte :마이 셋팅값
    protected static final int Request_Header = 0xAA;           // 요청 Header
    protected static final int Response_Header = 0x55;          // 응답 Header

    public static final int RESULT_OK = 0;
    public static final int RESULT_LENGTH = 1;
    public static final int RESULT_HEADER = 2;
    public static final int RESULT_COMMAND = 3;
    public static final int RESULT_CHECKSUM = 4;
    /**
     * Filler value: every PigeonReqPacket field starts at 0xFF, so a byte that is never set is
     * sent as FF.
     */
    public static final int NORMAL_HEX = 0xFF;

    // 기기 ==> 폰 Packet
    public static final String Command_Mode     = "A";  //모드값
    public static final String Command_battery     = "B";  //건전지 상태
    public static final String Command_run_time     = "C";  //동작시간

    @NonNull
    public static byte[] bytesFromHexString(@NonNull String string) {
        // The count rounds down, so an odd trailing character is ignored. Example: "0AFF" gives
        // {0x0A, -1}, because 255 cast to byte wraps to -1.
        int length = string.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            String byteString = string.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(byteString, 16);
        }
        return bytes;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @NonNull
    public static String hexString(@NonNull byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int index = 0; index < data.length; index++) {
            // The mask undoes sign extension, so -1 becomes 255 and indexes the table as 'F','F'
            // instead of a negative index; output is uppercase, two digits per byte.
            int value = data[index] & 0xFF;
            hexChars[index * 2] = hexArray[value >>> 4];
            hexChars[index * 2 + 1] = hexArray[value & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 아스키문자열 => HEX문자열
     */
    protected static String toHex(String str) {
        String str_new = "";
        try {
            // Signum 1 makes BigInteger read the UTF-8 bytes as one unsigned number, and %x prints
            // it lowercase without padding, so "AB" gives "4142"; any exception leaves the result
            // empty.
            str_new = String.format("%x", new BigInteger(1, str.getBytes("UTF-8")));
        } catch (Exception e) {

        }

        return str_new;
    }

    /**
     * 아스키문자열 => HEX문자열
     */
    protected String asciiToHex(String str) {
        char[] chars = str.toCharArray();

        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Each char becomes its code in hex with no padding, so "A1" gives "4131", but a char
            // below 0x10 yields a single digit.
            hex.append(Integer.toHexString((int) chars[i]));
        }

        return hex.toString();
    }


    /**
     * HEX문자열 => 아스키문자열
     */
    protected String hexToASCII(String hex) {
        StringBuilder output = new StringBuilder("");
        // Each pair of hex digits becomes one char, so "4142" gives "AB"; odd-length input makes
        // the final substring throw.
        for (int i = 0; i < hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

}
