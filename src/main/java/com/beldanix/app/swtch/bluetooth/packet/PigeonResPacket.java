/*
 * Parses a received Bluetooth frame by first rewriting its bytes as hex text, two characters per
 * byte, then slicing that text at fixed offsets. Each accessor reads a two-character field through
 * getByteString and also stores it in the matching public field, so those fields stay null until
 * their accessor has run. Offsets count hex characters, so packet byte k starts at character 2k:
 * the length is byte 0, the header is byte 1, and byte_Nst is byte N+1.
 */
package com.beldanix.app.swtch.bluetooth.packet;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class PigeonResPacket extends PigeonPacket
{
	private byte[] resPacket = null;
	private String resData = null;
	
	/**
	 * Filled only by getMessageLength; the other public String fields are likewise filled only by
	 * their own accessors.
	 */
	public String messageLength = null;
	
	public String header = null;
	public String command = null;
	
	public String byte_1st = null;
	public String byte_2st = null;
	public String byte_3st = null;
	public String byte_4st = null;
	public String byte_5st = null;
	public String byte_6st = null;
	public String byte_7st = null;
	public String byte_8st = null;
	public String byte_9st = null;
	public String byte_10st = null;
	public String byte_11st = null;
	public String byte_12st = null;
	public String byte_13st = null;
	public String byte_14st = null;
	public String byte_15st = null;
	public String byte_16st = null;
	public String byte_17st = null;

	/**
	 * Constructor
	 * 
	 * @param resPacket
	 */
	public PigeonResPacket ( byte[] resPacket )
	{
		super ();
		
		try
		{
			// BigInteger reads the bytes as an unsigned number, and the width keeps leading
			// zeros, so every byte gives two lowercase hex characters. An empty or null array
			// leaves resPacket null.
			this.resPacket = String.format( "%0" + resPacket.length * 2 + "x", new BigInteger( 1, resPacket ) ).getBytes();
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Offset 22 is packet byte 11, one past the field number, as with every byte_Nst accessor.
	 */
	public String byte_10st() 
	{
		byte_10st = getByteString( 22,2 );
		return byte_10st;
	}
	
	public String byte_11st() 
	{
		byte_11st = getByteString( 24,2 );
		return byte_11st;
	}
	
	public String byte_12st() 
	{
		byte_12st = getByteString( 26,2 );
		return byte_12st;
	}
	
	public String byte_13st() 
	{
		byte_13st = getByteString( 28,2 );
		return byte_13st;
	}
	
	public String byte_14st() 
	{
		byte_14st = getByteString( 30,2 );
		return byte_14st;
	}
	
	public String byte_15st() 
	{
		byte_15st = getByteString( 32,2 );
		return byte_15st;
	}
	
	public String byte_16st() 
	{
		byte_16st = getByteString( 34,2 );
		return byte_16st;
	}
	
	public String byte_17st() 
	{
		byte_17st = getByteString( 36,2 );
		return byte_17st;
	}
	
	/**
	 * Example: for the frame 11 55 0A ..., the text is "11550a...", so this returns "0a" and
	 * getHeader returns "55".
	 */
	public String byte_1st() 
	{
		byte_1st = getByteString( 4,2 );
		return byte_1st;
	}
	
	public String byte_2st() 
	{
		byte_2st = getByteString( 6,2 );
		return byte_2st;
	}
	
	public String byte_3st() 
	{
		byte_3st = getByteString( 8,2 );
		return byte_3st;
	}
	
	public String byte_4st() 
	{
		byte_4st = getByteString( 10,2 );
		return byte_4st;
	}
	
	public String byte_5st() 
	{
		byte_5st = getByteString( 12,2 );
		return byte_5st;
	}
	
	public String byte_6st() 
	{
		byte_6st = getByteString( 14,2 );
		return byte_6st;
	}
	
	public String byte_7st() 
	{
		byte_7st = getByteString( 16,2 );
		return byte_7st;
	}
	
	public String byte_8st() 
	{
		byte_8st = getByteString( 18,2 );
		return byte_8st;
	}
	
	public String byte_9st() 
	{
		byte_9st = getByteString( 20,2 );
		return byte_9st;
	}
	
	/**
	 * Reads the same position as byte_17st and overwrites that same field.
	 */
	public String byte_end2() 
	{
		byte_17st = getByteString( 36,2 );
		return byte_17st;
	}
	
	
	/**
	 * Text String 변환 
	 * 
	 * @param offset
	 * @param length
	 * @return
	 */
	public String getByteString( int offset, int length ) {
		String string = null;
		
		try {
			// Offset and length count hex characters, not packet bytes. If the constructor failed,
			// resPacket is null, and this call throws into the catch below, so null is returned
			// here as well.
			string = new String(resPacket, offset, length, "UTF-8");
		} catch ( Exception e ) {
			// A field past the end of the packet is absent.
			string = null;
		}
		
		return string;
	}
	
	
	/**
	 * Header 정보 Parsing하여 가져오기
	 * 
	 * @return
	 */
	public String getHeader() {
		// Reads packet byte 1, the second pair of hex characters.
		header = getByteString(2, 2);
		return header;
	}
	
	/**
	 * Message Length 정보를 Parsing으로 가져오기
	 * 
	 * @return
	 */
	public String getMessageLength() {
		// Reads packet byte 0, the first pair of hex characters.
		messageLength = getByteString(0, 2);
		return messageLength;
	}
	
	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns the whole frame as lowercase hex text, two characters per byte.
		try {
			return new String(resPacket, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}


}
