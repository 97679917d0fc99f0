package com.renterio.androididcardlib;

import static com.renterio.androididcardlib.iCardUsbReaderTest.AID;
import static com.renterio.androididcardlib.iCardUsbReaderTest.ATR;
import static com.renterio.androididcardlib.iCardUsbReaderTest.SELECT;
import static com.renterio.androididcardlib.iCardUsbReaderTest.plugIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renterio.androididcardlib.stub.IdCard;
import com.renterio.androididcardlib.stub.ShadowCcidReader;
import com.renterio.androididcardlib.stub.ShadowInterruptRequest;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCcidReader.class, ShadowInterruptRequest.class})
public class NIDSmartCardTest {
	// TIS-620 gives each Thai character one byte, so NAME_T.length() is also its byte length in
	// the file. The padding expected for applet 0002 in holderProfile relies on this.
	private static final String NAME_T = "นาย#สมมติ##ตัวอย่าง";

	/** A card file laid out as NIDSmartCard reads it, its photo bytes 379-5496 counting up. */
	private static byte[] cardFile(String version)
	{
		byte[] file = new byte[5657];
		Arrays.fill(file, (byte) ' ');
		put(file, 0, version);
		put(file, 4, "1100700000001");
		put(file, 17, NAME_T);
		put(file, 117, "Mr.#Sommut##Tuayang");
		put(file, 217, "253001011");
		put(file, 246, "1 ถนนตัวอย่าง");
		put(file, 359, "2560010125700101");
		// Each photo byte is the low byte of its own offset, so offset 379 holds 123. Reading the
		// photo from a shifted offset therefore changes the compared bytes.
		for (int i = 379; i < 5497; i++)
			file[i] = (byte) i;
		put(file, 5497, "สำนักงาน#0001");
		return file;
	}

	private static void put(byte[] file, int offset, String text)
	{
		byte[] bytes = text.getBytes(Charset.forName("TIS620"));
		System.arraycopy(bytes, 0, file, offset, bytes.length);
	}

	private static NIDSmartCard open(String version)
	{
		NIDSmartCard card = new NIDSmartCard();
		assertTrue(card.init(plugIn(new IdCard(ATR, AID, cardFile(version)))));
		return card;
	}

	@Test
	public void openCard()
	{
		NIDSmartCard card = open("0003");
		assertEquals(0, card.getLastError());
		// Each ATR byte comes out as two upper-case hex digits and a space, including after the
		// last byte.
		assertEquals("3B 67 00 00 01 02 03 04 05 90 00 ", card.getCardAtrString());
	}

	@Test
	public void holderProfile()
	{
		String fields = "1100700000001|นาย|สมมติ||ตัวอย่างMr.|Sommut||Tuayang25300101|1|1 ถนนตัวอย่าง|25600101|25700101|";
		assertEquals("23|" + fields + "สำนักงาน|0001", open("0003").getHolderProfile());
		// applet 0002 reads its other info from offset 4, and doubles its first separator
		assertEquals("22|" + fields + "1100700000001นาย||สมมติ||ตัวอย่าง" + " ".repeat(100 - NAME_T.length())
				+ "Mr.|Sommut||Tuayang", open("0002").getHolderProfile());
		// a file too short for the first block: that read fails while the second succeeds
		NIDSmartCard card = new NIDSmartCard();
		assertTrue(card.init(plugIn(new IdCard(ATR, AID, Arrays.copyOf(cardFile("0002"), 200)))));
		assertNull(card.getHolderProfile());
	}

	@Test
	public void holderPhoto()
	{
		// getHolderPhoto gives 5120 bytes. For 0003 these are the 5118 file bytes 379 to 5496 plus
		// two zeros from Arrays.copyOf. For 0002, which starts two bytes later at 381, they are
		// 5116 bytes plus four zeros.
		assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(cardFile("0003"), 379, 5497), 5120),
				open("0003").getHolderPhoto());
		assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(cardFile("0002"), 381, 5497), 5120),
				open("0002").getHolderPhoto());
	}

	@Test
	public void closeReleasesCard()
	{
		iCardUsbReader reader = plugIn(new IdCard(ATR, AID, cardFile("0003")));
		NIDSmartCard card = new NIDSmartCard();
		assertTrue(card.init(reader));
		card.close();
		assertEquals(0, reader.exchangeAPDU(SELECT, SELECT.length, new byte[32]));
	}

	@Test
	public void initFailures()
	{
		NIDSmartCard card = new NIDSmartCard();
		assertFalse(card.init(null));
		assertEquals(-2001, card.getLastError());
		// An empty slot fails with the same -2001 as a null reader.
		assertFalse(card.init(plugIn(null)));
		assertEquals(-2001, card.getLastError());
		// -2002 comes from an empty ATR, -2003 from an AID that does not match the SELECT, and
		// -2004 from a two-byte file too short for the read init makes.
		assertFalse(card.init(plugIn(new IdCard(new byte[0], AID, cardFile("0003")))));
		assertEquals(-2002, card.getLastError());
		assertFalse(card.init(plugIn(new IdCard(ATR, new byte[] {0x01, 0x02}, cardFile("0003")))));
		assertEquals(-2003, card.getLastError());
		assertFalse(card.init(plugIn(new IdCard(ATR, AID, new byte[2]))));
		assertEquals(-2004, card.getLastError());
	}

	@Test
	public void unknownAppletVersion()
	{
		// Version 0001 passes init but is neither 0002 nor 0003, so the profile and the photo both
		// come back null.
		NIDSmartCard card = open("0001");
		assertNull(card.getHolderProfile());
		assertNull(card.getHolderPhoto());
	}
}
