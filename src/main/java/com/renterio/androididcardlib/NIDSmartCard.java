/*
 * Reads holder data from a smart card through an iCardUsbReader. init connects to the card, keeps
 * its ATR as hex text, selects an applet and reads a four-character version that decides which
 * offsets the getters use. getHolderProfile and getHolderPhoto fetch bytes with readBlock, which
 * splits each read into READ BINARY and GET RESPONSE exchanges of at most 250 bytes. init must
 * succeed before either getter, because both call methods on appletVersion. close powers the card
 * off through the reader.
 */
package com.renterio.androididcardlib;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NIDSmartCard {

	private iCardUsbReader	reader;
	/**
	 * Is 0 after a successful init, -2001 when the reader or card is not ready, -2002 when no ATR
	 * came back, -2003 when applet selection fails and -2004 when the version read fails.
	 */
	private int				lastError;
	/**
	 * Status word of the latest READ BINARY that got a reply; a failed exchange leaves it
	 * unchanged.
	 */
	private short			lastSW;
	private String			atrString;
	/**
	 * Only "0002" and "0003" are recognised by the getters; any other value makes them return
	 * null.
	 */
	private String			appletVersion;

	public NIDSmartCard()
	{
		reader = null;
		lastError = 0;
		lastSW = 0;
		atrString = null;
		appletVersion = null;
	}
	public int getLastError()
	{
		return lastError;
	}
	public String getCardAtrString()
	{
		return atrString;
	}
	public boolean	init(iCardUsbReader usbReader)
	{
		// Set first so that every early return below leaves -2001 unless it sets another code.
		lastError = -2001;
		
		this.reader = usbReader;
		if(this.reader == null)
		{
			return false;
		}
		
		boolean status;

		status = this.reader.getReaderStatus();
		if(status == false)
		{
			return false;
		}
		
		status = this.reader.getCardStatus();
		if(status == false)
		{
			return false;
		}
		
		byte[] atr = new byte[32];
		int atrlen;

		atrlen = this.reader.cardConnect(atr);
		if(atrlen == 0)
		{
			lastError = -2002;
			return false;
		}
		
        // Each ATR byte becomes two hex digits and a space, so bytes 3B 67 00 give "3B 67 00 "
        // with a trailing space.
        atrString = "";
        for(int i=0; i<atrlen; i++) {
            atrString += String.format("%02X ", atr[i]);            
        }
        
        // Selection must answer with a 61xx status word; any other word, including -1 from a
        // failed exchange, aborts.
        short sw = this.selectApplet();
        if ((sw & 0xFF00) != 0x6100) 
        {
			lastError = -2003;
        	return false;
        }
        
        byte[] block = new byte[16];
        
        status = readBlock((byte)0, 0, 4, block);
        if(status == false)
        {
			lastError = -2004;
        	return false;
        }
        try {
			appletVersion = new String(block, 0, 4, "TIS620");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		lastError = 0;
  	
     	return true;
	}
	public void close()
	{
		if(this.reader != null)
			this.reader.cardDisconnect();
	}
	/**
	 * Builds one '|'-separated record from two blocks whose offsets depend on the version,
	 * starting with "22" or "23". Returns null if either read fails or the version is unknown,
	 * since status then stays false.
	 */
	public String	getHolderProfile()
	{
		boolean status = false;
		byte[]	profileS0 = new byte[400];
		byte[]	profileS1 = new byte[160];
		String nodeNo = null;
		
		if(appletVersion.equals("0002"))
		{
			// Version 0002 reads only 150 of the 160 bytes, so the last 10 stay spaces and are
			// removed by trim.
			for(int i=0; i<160; i++)
			{
				profileS1[i] = 0x20;
			}
			status = readBlock((byte)1, 0, 377, profileS0);
			status = status && readBlock((byte)0, 4, 150, profileS1);
			nodeNo = "22";
		}
		if(appletVersion.equals("0003"))
		{
			status = readBlock((byte)0, 0, 377, profileS0);
			status = status && readBlock((byte)0, 0x1579, 160, profileS1);
			nodeNo = "23";
		}
		if(status == false)
			return null;

		String output = nodeNo + "|";

		// CID
		output += bytes2String(profileS0, 4, 13) + "|";
		// NameT
		String nameStr = bytes2String(profileS0, 17, 100);
		// Convert '#' to '|'
		nameStr = nameStr.replace('#', '|');
		output += nameStr;
		// NameE
		nameStr = bytes2String(profileS0, 117, 100);
		// Convert '#' to '|'
		nameStr = nameStr.replace('#', '|');
		output += nameStr;
		// DOB
		String dateStr = bytes2String(profileS0, 217, 9);
		// The 9-byte field splits into 8 characters and 1; the trimmed text must still be 9
		// characters long, otherwise substring throws.
		output += dateStr.substring(0, 8) + "|";
		output += dateStr.substring(8, 9) + "|";
		// ADDRESS
		String addrStr = bytes2String(profileS0, 246, 100);
		output += addrStr + "|";
		// Date of Issue
		String issueStr = bytes2String(profileS0, 359, 16);
		output += issueStr.substring(0, 8) + "|";
		output += issueStr.substring(8, 16) + "|";
		String otherInfoStr = bytes2String(profileS1, 0, 160);
		otherInfoStr = otherInfoStr.replace('#', '|');

		// Adds an empty field after the first one: the loop stops at the first '|', so "A|B"
		// becomes "A||B". Without any '|', i reaches the length and "AB" becomes "AB|".
		if(appletVersion.equals("0002") == true)
		{
		    // insert an extra separator after the first field
		    StringBuilder sb = new StringBuilder(otherInfoStr);
		    int i=0, count=0;
		    for(i = 0; i<sb.length(); i++) {
		    	if(sb.charAt(i) == '|')
		    		count++;
		        if(count == 1) break;
		    }
		    
		    sb = sb.insert(i, '|');
		    otherInfoStr = sb.toString();
		}

		output += otherInfoStr;

		return output;
	}
	/**
	 * Fills a 5120-byte array: version 0002 reads 5116 bytes from offset 381, version 0003 reads
	 * 5118 from offset 379, and the remaining tail stays zero. Returns null on a failed read or an
	 * unknown version.
	 */
	public byte[]	getHolderPhoto()
	{
		boolean status = false;
		byte[]	photo = new byte[5120];
		
		if(appletVersion.equals("0002"))
		{
			status = readBlock((byte)1, 381, 5116, photo);
			if(status == true)
				return photo;
		}
		if(appletVersion.equals("0003"))
		{
			status = readBlock((byte)0, 379, 5118, photo);
			if(status == true)
				return photo;
		}
		return null;
	}
	/**
	 * Decodes len bytes from offset as TIS620 and trims, which drops leading and trailing
	 * characters up to and including space. Returns null if the charset is unavailable.
	 */
	private String	bytes2String(byte[] input, int offset, int len)
	{
		byte[] byteIn = new byte[len];
		System.arraycopy(input, offset, byteIn, 0, len);
		String st = null;
		try {
			st = new String(byteIn, "TIS620");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(st != null)
		{
			st = st.trim();
		}
        return st;
	}
	/**
	 * Sends GET RESPONSE for size bytes; on status 9000 it copies the reply without its last two
	 * bytes into response at pos. Returns -1 when there is no reply.
	 */
	private short	getResponse(byte[] response, int pos, int size)
	{
		byte[] apdu = {0x00, (byte)0xC0, 0x00, 0x00, 0x40};
		byte[] resp = new byte[512];
		int reslen = 0;
		
		// Le is a single byte, so a size of 250 is sent as 0xFA; callers keep size at 250 or less.
		apdu[4] = (byte)(size & 0xFF);
		
		reslen = this.reader.exchangeAPDU(apdu, 5, resp);
		if(reslen <= 0)
			return -1;
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.BIG_ENDIAN);
		// The status word is the last two reply bytes, big-endian; 90 00 gives 0x9000, which is
		// negative as a short, hence the cast in the comparison.
		bb.put(resp[reslen-2]);
		bb.put(resp[reslen-1]);
		short sw = bb.getShort(0);
		if(sw == (short)0x9000)
		{
			System.arraycopy(resp, 0, response, pos, reslen-2);			
		}
		return sw;
	}
	private short	selectApplet()
	{
		byte[] resp = new byte[32];
		byte[] apdu = {0x00, (byte)0xA4, 0x04, 0x00, 0x08, (byte)0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
		int reslen = 0;

		reslen = this.reader.exchangeAPDU(apdu, 13, resp);
		if(reslen <= 0)
			return -1;
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.BIG_ENDIAN);
		// The status word comes from the first two bytes, which form the whole reply when the card
		// answers with a status word alone.
		bb.put(resp[0]);
		bb.put(resp[1]);
		return bb.getShort(0);
	}
	private short	readBinary(byte sfi, int ofst, int size)
	{
		byte[] apdu = {	(byte)0x80, (byte)0xB0, 0x00, 0x00,
									0x02, 0x00, 0x40
								};
		byte[] resp = new byte[512];
		int reslen = 0;
		
		// The offset goes into P1 and P2 big-endian, so 0x1579 gives P1 0x15 and P2 0x79.
		apdu[2] = (byte)((ofst >>> 8) & 0xFF);
		apdu[3] = (byte)(ofst & 0xFF);	
		apdu[6] = (byte)(size & 0xFF);

		reslen = this.reader.exchangeAPDU(apdu, 7, resp);
		if(reslen > 0)
		{
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(resp[0]);
			bb.put(resp[1]);
			lastSW = bb.getShort(0);
		}
		else
		{
			return -1;
		}
		
		return lastSW;
	}
	/**
	 * Example: size 377 from offset 0 reads 250 bytes at offset 0, then 127 at offset 250, stored
	 * at data positions 0 and 250. Each chunk needs 61xx from READ BINARY, then 9000 from GET
	 * RESPONSE; anything else returns false, leaving data partly filled.
	 */
	private boolean	readBlock(byte sfi, int ofst, int size, byte[] data)
	{
		short sw;
		int next;
		int offset = ofst;
		int bufpos = 0;
		int remain = size;
		
		// read in chunks of at most 250 bytes
		while(remain > 0)
		{
			next = remain;
			if(next > 250)
				next = 250;
			
			sw = readBinary(sfi, offset, next);
			if((sw & 0xFF00) != 0x6100)
				return false;
			sw = getResponse(data, bufpos, next);
				
			if(sw != (short)0x9000)
			{
				return false;
			}
			offset += next;
			bufpos += next;
			remain -= next;
		}
		return true;
	}
}
