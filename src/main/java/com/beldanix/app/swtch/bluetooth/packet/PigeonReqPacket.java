package com.beldanix.app.swtch.bluetooth.packet;

import android.util.Log;

/**
 * The request frame is the length byte, the command, 17 data bytes and a checksum, 20 bytes in
 * all. Every field starts at NORMAL_HEX, so any byte never set goes out as 0xFF.
 */
public class PigeonReqPacket extends PigeonPacket
{
	public static final int Header = 0xA0;				
		
	/**
	 * This hides PigeonPacket.ML with the same value. It is sent as the first byte, 0x11, and
	 * counts the 17 data bytes.
	 */
	public static final int ML = 17;    //Message Header ~ Messageclassparam + Command + data 길이
	
	private int command = NORMAL_HEX;	// 명령 
	private int byte_1st = NORMAL_HEX;
	private int byte_2st = NORMAL_HEX;
	private int byte_3st = NORMAL_HEX;
	private int byte_4st = NORMAL_HEX;
	private int byte_5st = NORMAL_HEX;
	private int byte_6st = NORMAL_HEX;
	private int byte_7st = NORMAL_HEX;
	private int byte_8st = NORMAL_HEX;
	private int byte_9st = NORMAL_HEX;
	private int byte_10st = NORMAL_HEX;
	private int byte_11st = NORMAL_HEX;
	private int byte_12st = NORMAL_HEX;
	private int byte_13st = NORMAL_HEX;
	private int byte_14st = NORMAL_HEX;
	private int byte_15st = NORMAL_HEX;
	private int byte_16st = NORMAL_HEX;
	private int byte_17st = NORMAL_HEX;
	
	/**
	 * 체크섬을 계산하여 sb 뒤에 붙인다
	 * 
	 * @param sb
	 */
	private void getCheckSum(StringBuilder sb) {
		int checksum = 0;
		int octet;
		String sOctet;
		// The builder must hold only whole hex pairs. Each pair adds its value to the sum.
		for (int i = 0; i < sb.length(); i+=2) {
			sOctet = sb.substring(i, i+2);
			octet = Integer.parseInt(sOctet, 16);
			checksum += octet;
		}
		// Only the low 8 bits of the sum are kept. Example: 0x11 + 0x01 + 17 × 0xFF = 0x1101, so
		// "01" is appended.
		sb.append(String.format("%02X", Integer.parseInt(Integer.toHexString(checksum), 16) & 0xFF));
	}
	
	
	/**
	 * Hex값으로 변환
	 * 
	 * @param value
	 * @return
	 */
	private String toHex(int value) {
		// Output is lowercase and padded to two digits. Only the low byte is kept, so a negative
		// byte such as -1 gives "ff" and every field stays two digits wide.
		String string = Integer.toHexString(NORMAL_HEX);
		
		try {
			string = Integer.toHexString(value & 0xFF);

			if ( string.length() < 2 )
				string = "0" + string;
		} catch ( Exception e ) {
			string = Integer.toHexString(NORMAL_HEX);
		}

		return string;
	}
	
	
	/**
	 * @return the Byte_10st
	 */
	public int getByte_10st() {
		return byte_10st;
	}


	/**
	 * @return the byte_11st
	 */
	public int getByte_11st() {
		return byte_11st;
	}


	/**
	 * @return the byte_12st
	 */
	public int getByte_12st() {
		return byte_12st;
	}


	/**
	 * @return the byte_13st
	 */
	public int getByte_13st() {
		return byte_13st;
	}


	/**
	 * @return the byte_14st
	 */
	public int getByte_14st() {
		return byte_14st;
	}


	/**
	 * @return the byte_15st
	 */
	public int getByte_15st() {
		return byte_15st;
	}


	/**
	 * @return the byte_16st
	 */
	public int getByte_16st() {
		return byte_16st;
	}


	/**
	 * @return the byte_17st
	 */
	public int getByte_17st() {
		return byte_17st;
	}


	/**
	 * @return the byte_1st
	 */
	public int getByte_1st() {
		return byte_1st;
	}


	/**
	 * @return the byte_2st
	 */
	public int getByte_2st() {
		return byte_2st;
	}


	/**
	 * @return the byte_3st
	 */
	public int getByte_3st() {
		return byte_3st;
	}


	/**
	 * @return the byte_4st
	 */
	public int getByte_4st() {
		return byte_4st;
	}


	/**
	 * @return the byte_5st
	 */
	public int getByte_5st() {
		return byte_5st;
	}


	/**
	 * @return the byte_6st
	 */
	public int getByte_6st() {
		return byte_6st;
	}


	/**
	 * @return the byte_7st
	 */
	public int getByte_7st() {
		return byte_7st;
	}


	/**
	 * @return the byte_8st
	 */
	public int getByte_8st() {
		return byte_8st;
	}


	/**
	 * @return the byte_9st
	 */
	public int getByte_9st() {
		return byte_9st;
	}


	/**
	 * @return the command
	 */
	public int getCommand() {
		return command;
	}


	/**
	 * Request 패킷 생성
	 * @return
	 */
	public byte[] reqPacket() {
		StringBuilder sbCommand = new StringBuilder();
		// The order of appends fixes the byte order on the wire. The checksum covers the length,
		// the command and all 17 data bytes.
		sbCommand.append(toHex(ML));
		sbCommand.append(toHex(command));
		sbCommand.append(toHex(byte_1st));
		sbCommand.append(toHex(byte_2st));
		sbCommand.append(toHex(byte_3st));
		sbCommand.append(toHex(byte_4st));
		sbCommand.append(toHex(byte_5st));
		sbCommand.append(toHex(byte_6st));
		sbCommand.append(toHex(byte_7st));
		sbCommand.append(toHex(byte_8st));
		sbCommand.append(toHex(byte_9st));
		sbCommand.append(toHex(byte_10st));
		sbCommand.append(toHex(byte_11st));
		sbCommand.append(toHex(byte_12st));
		sbCommand.append(toHex(byte_13st));
		sbCommand.append(toHex(byte_14st));
		sbCommand.append(toHex(byte_15st));
		sbCommand.append(toHex(byte_16st));
		sbCommand.append(toHex(byte_17st));
		
		
		
		String _length = toHex(ML);
		String _command = toHex(command);
		String _byte_1st = toHex(byte_1st);
		String _byte_2st = toHex(byte_2st);
		String _byte_3st = toHex(byte_3st);
		String _byte_4st = toHex(byte_4st);
		String _byte_5st = toHex(byte_5st);
		String _byte_6st = toHex(byte_6st);
		String _byte_7st = toHex(byte_7st);
		String _byte_8st = toHex(byte_8st);
		String _byte_9st = toHex(byte_9st);
		String _byte_10st = toHex(byte_10st);
		String _byte_11st = toHex(byte_11st);
		String _byte_12st = toHex(byte_12st);
		String _byte_13st = toHex(byte_13st);
		String _byte_14st = toHex(byte_14st);
		String _byte_15st = toHex(byte_15st);
		String _byte_16st = toHex(byte_16st);
		String _byte_17st = toHex(byte_17st);
		

		// This overload only returns the checksum, for the log line. It leaves sbCommand
		// unchanged.
		String _checksum = getCheckSum(sbCommand, false);
		
		
		Log.d("my setting setting", _length +"/"+_command+"/"+_byte_1st+"/"+_byte_2st+"/"+_byte_3st+"/"+_byte_4st+"/"+_byte_5st+"/"+_byte_6st+"/"+_byte_7st+"/"+_byte_8st+"/"+_byte_9st+"/"+_byte_10st+"/"+_byte_11st+"/"+_byte_12st+"/"+_byte_13st+"/"+_byte_14st+"/"+_byte_15st+"/"+_byte_16st+"/"+_byte_17st+"/"+ _checksum);
		// This must come after every append, because it sums whatever sbCommand holds at this
		// point.
		getCheckSum(sbCommand);
		
		System.out.println("ble:출발로그" + sbCommand.toString());

		int len = 0;
		// 20 = 1 length + 1 command + 17 data + 1 checksum. If sbCommand holds more than 40
		// characters, writing past index 19 throws. The catch then returns only the bytes written
		// so far.
		byte buffer[] = new byte[20]; // 길이 + 명령 + 데이터 17 + 체크섬

		try {
		for(int i = 0; i < sbCommand.length(); i+=2)
        {
            String tempcrc = sbCommand.substring(i, i+2);
            // "ff" parses to 255 and casts to -1, so values above 0x7F are stored as negative
            // bytes.
            buffer[len] = (byte) Integer.parseInt(tempcrc,16);
            len++;
        }
		} catch (Exception ignored) {

		}
		
		return buffer; 
	}
	
	
	/**
	 * @param Byte_10st the Byte_10st to set
	 */
	public void setByte_10st(int Byte_10st) {
		this.byte_10st = Byte_10st;
	}


	/**
	 * @param byte_11st the byte_11st to set
	 */
	public void setByte_11st(int byte_11st) {
		this.byte_11st = byte_11st;
	}


	/**
	 * @param byte_12st the byte_12st to set
	 */
	public void setByte_12st(int byte_12st) {
		this.byte_12st = byte_12st;
	}


	/**
	 * @param byte_13st the byte_13st to set
	 */
	public void setByte_13st(int byte_13st) {
		this.byte_13st = byte_13st;
	}


	/**
	 * @param byte_14st the byte_14st to set
	 */
	public void setByte_14st(int byte_14st) {
		this.byte_14st = byte_14st;
	}


	/**
	 * @param byte_15st the byte_15st to set
	 */
	public void setByte_15st(int byte_15st) {
		this.byte_15st = byte_15st;
	}


	/**
	 * @param byte_16st the byte_16st to set
	 */
	public void setByte_16st(int byte_16st) {
		this.byte_16st = byte_16st;
	}


	/**
	 * @param byte_17st the byte_17st to set
	 */
	public void setByte_17st(int byte_17st) {
		this.byte_17st = byte_17st;
	}


	/**
	 * @param byte_1st the byte_1st to set
	 */
	public void setByte_1st(int byte_1st) {
		this.byte_1st = byte_1st;
	}


	/**
	 * @param byte_2st the byte_2st to set
	 */
	public void setByte_2st(int byte_2st) {
		this.byte_2st = byte_2st;
	}


	/**
	 * @param byte_3st the byte_3st to set
	 */
	public void setByte_3st(int byte_3st) {
		this.byte_3st = byte_3st;
	}


	/**
	 * @param byte_4st the byte_4st to set
	 */
	public void setByte_4st(int byte_4st) {
		this.byte_4st = byte_4st;
	}


	/**
	 * @param byte_5st the byte_5st to set
	 */
	public void setByte_5st(int byte_5st) {
		this.byte_5st = byte_5st;
	}


	/**
	 * @param byte_6st the byte_6st to set
	 */
	public void setByte_6st(int byte_6st) {
		this.byte_6st = byte_6st;
	}


	/**
	 * @param byte_7st the byte_7st to set
	 */
	public void setByte_7st(int byte_7st) {
		this.byte_7st = byte_7st;
	}


	/**
	 * @param byte_8st the byte_8st to set
	 */
	public void setByte_8st(int byte_8st) {
		this.byte_8st = byte_8st;
	}


	/**
	 * @param byte_9st the byte_9st to set
	 */
	public void setByte_9st(int byte_9st) {
		this.byte_9st = byte_9st;
	}


	/**
	 * @param command the command to set
	 */
	public void setCommand(int command) {
		this.command = command;
	}


	/**
	 * 체크섬을 계산
	 * 
	 * @param sb
	 * @return
	 */
	private String getCheckSum(StringBuilder sb, boolean returnOnly) {
		// This computes the same sum as the one-argument form but returns it instead of appending.
		// The boolean only tells the two overloads apart.
		int checksum = 0;
		int octet;
		String sOctet;
		
		for (int i = 0; i < sb.length(); i+=2) {
			sOctet = sb.substring(i, i+2);
			octet = Integer.parseInt(sOctet, 16);
			checksum += octet;
		}
		
		return  String.format("%02X", Integer.parseInt(Integer.toHexString(checksum), 16) & 0xFF);
	}


	/**
	 * 생성자
	 * 
	 */
	public PigeonReqPacket(int byte_1st, int byte_2st, int byte_3st, int byte_4st,
			int byte_5st, int byte_6st, int byte_7st, int byte_8st,
			int byte_9st, int byte_10st, int byte_11st, int byte_12st,
			int byte_13st, int byte_14st, int byte_15st, int byte_16st,
			int byte_17st) {
		// The command is not set here, so it stays NORMAL_HEX until setCommand is called.
		super();
		this.byte_1st = byte_1st;
		this.byte_2st = byte_2st;
		this.byte_3st = byte_3st;
		this.byte_4st = byte_4st;
		this.byte_5st = byte_5st;
		this.byte_6st = byte_6st;
		this.byte_7st = byte_7st;
		this.byte_8st = byte_8st;
		this.byte_9st = byte_9st;
		this.byte_10st = byte_10st;
		this.byte_11st = byte_11st;
		this.byte_12st = byte_12st;
		this.byte_13st = byte_13st;
		this.byte_14st = byte_14st;
		this.byte_15st = byte_15st;
		this.byte_16st = byte_16st;
		this.byte_17st = byte_17st;
	}


	/**
	 * Every byte, the command included, stays at 0xFF.
	 */
	public PigeonReqPacket() {
		super();
	}


	
}
