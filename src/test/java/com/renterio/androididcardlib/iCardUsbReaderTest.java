package com.renterio.androididcardlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbManager;

import com.renterio.androididcardlib.stub.IdCard;
import com.renterio.androididcardlib.stub.ShadowCcidReader;
import com.renterio.androididcardlib.stub.ShadowInterruptRequest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCcidReader.class, ShadowInterruptRequest.class})
public class iCardUsbReaderTest {
	static final byte[] ATR = {0x3B, 0x67, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0x90, 0x00};
	static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
	static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};

	/** Plugs the stand-in reader in with card (null: empty slot) and opens it as an app does. */
	static iCardUsbReader plugIn(IdCard card)
	{
		UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		ShadowCcidReader.plugIn(usbManager, card);
		iCardUsbReader reader = new iCardUsbReader();
		reader.init(usbManager, usbManager.getDeviceList().values().iterator().next());
		return reader;
	}

	@Test
	public void openAndClose()
	{
		iCardUsbReader reader = plugIn(null);
		assertTrue(reader.getReaderStatus());
		reader.close();
		assertFalse(reader.getReaderStatus());
		reader = plugIn(null);
		// Passing nulls to init leaves an already open reader reporting not ready.
		reader.init(null, null);
		assertFalse(reader.getReaderStatus());
	}

	@Test
	public void cardPresence()
	{
		iCardUsbReader reader = plugIn(new IdCard(ATR, AID, new byte[0]));
		assertTrue(reader.getCardStatus());
		reader.cardConnect(new byte[32]);
		// Powering the card on keeps it reported present; only remove clears it.
		assertTrue(reader.getCardStatus());
		ShadowCcidReader.remove();
		assertFalse(reader.getCardStatus());
	}

	@Test
	public void powerOnAndOff()
	{
		iCardUsbReader reader = plugIn(new IdCard(ATR, AID, new byte[0]));
		byte[] atr = new byte[32];
		// cardConnect returns the ATR length, 11 here, and copies the ATR to the front of the
		// buffer.
		assertEquals(ATR.length, reader.cardConnect(atr));
		assertArrayEquals(ATR, Arrays.copyOf(atr, ATR.length));
		reader.cardDisconnect();
		assertEquals(0, reader.exchangeAPDU(SELECT, SELECT.length, new byte[32]));
	}

	@Test
	public void exchangeApdu()
	{
		iCardUsbReader reader = plugIn(new IdCard(ATR, AID, new byte[0]));
		reader.cardConnect(new byte[32]);
		byte[] resp = new byte[32];
		assertEquals(2, reader.exchangeAPDU(SELECT, SELECT.length, resp));
		// 61 08 means the card holds 8 response bytes, the AID length, for a GET RESPONSE to
		// fetch.
		assertArrayEquals(new byte[] {0x61, 0x08}, Arrays.copyOf(resp, 2));
	}

	@Test
	public void watcherLogsEachSlotChange() throws Exception
	{
		IdCard card = new IdCard(ATR, AID, new byte[0]);
		iCardUsbReader reader = plugIn(card);
		Thread watcher = new Thread(reader);
		watcher.setDaemon(true);
		watcher.start();
		// insert and remove queue NotifySlotChange messages whose second byte, 3 or 2, is the
		// status the watcher logs.
		ShadowCcidReader.insert(card);
		ShadowCcidReader.remove();
		List<String> seen = List.of();
		// Polls the log every 20 ms, at most 100 times, since the watcher logs from its own
		// thread.
		for (int i = 0; i < 100 && seen.size() < 2; i++) {
			Thread.sleep(20);
			seen = ShadowLog.getLogsForTag("AndroidIdCardLib").stream().map(log -> log.msg)
					.filter(msg -> msg.startsWith("got status")).collect(Collectors.toList());
		}
		assertEquals(List.of("got status 3", "got status 2"), seen);
	}
}
