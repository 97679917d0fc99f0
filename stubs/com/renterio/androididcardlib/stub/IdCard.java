/*
 * Stand-in for the smart card in the stand-in reader (ShadowCcidReader): an ATR, one applet's AID
 * and one data file. It answers SELECT by AID, the read that NIDSmartCard sends and GET RESPONSE,
 * all computed from the file and the command.
 */
package com.renterio.androididcardlib.stub;

import java.util.Arrays;

public class IdCard {
	final byte[] atr;
	private final byte[] aid;
	private final byte[] file;
	private byte[] kept = new byte[0];

	public IdCard(byte[] atr, byte[] aid, byte[] file)
	{
		this.atr = atr;
		this.aid = aid;
		this.file = file;
	}

	byte[] transmit(byte[] apdu)
	{
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF;
		if (cla == 0x00 && ins == 0xA4 && apdu[2] == 0x04) {
			// SELECT by AID: 00 A4 04 00 Lc AID; the AID is kept as the reply's data
			if (!Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]), aid))
				return new byte[] {0x6A, (byte) 0x82};
			kept = aid.clone();
			return new byte[] {0x61, (byte) kept.length};
		}
		if (cla == 0x80 && ins == 0xB0) {
			// read: 80 B0 P1 P2 02 00 Le, with the offset in P1-P2
			int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF), le = apdu[6] & 0xFF;
			if (offset + le > file.length)
				return new byte[] {0x6B, 0x00};
			kept = Arrays.copyOfRange(file, offset, offset + le);
			return new byte[] {0x61, (byte) le};
		}
		if (cla == 0x00 && ins == 0xC0) {
			// GET RESPONSE: 00 C0 00 00 Le
			byte[] out = Arrays.copyOf(kept, kept.length + 2);
			out[kept.length] = (byte) 0x90;
			kept = new byte[0];
			return out;
		}
		return new byte[] {0x6D, 0x00};
	}
}
