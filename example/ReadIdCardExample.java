/*
 * The README's example: what a host app does to read a Thai ID card, run under Robolectric with
 * the stand-in reader from stubs/ holding the card file given as -Dcard=PATH.
 */
package com.renterio.androididcardlib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renterio.androididcardlib.stub.IdCard;
import com.renterio.androididcardlib.stub.ShadowCcidReader;
import com.renterio.androididcardlib.stub.ShadowInterruptRequest;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The watcher waits in ShadowInterruptRequest.queue for the next slot change and never ends by
 * itself. As a daemon it lets the JVM exit once the test returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCcidReader.class, ShadowInterruptRequest.class})
public class ReadIdCardExample {
	private static final byte[] ATR = {0x3B, 0x67, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x90, 0x00};
	private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};

	@Test
	public void readIdCard() throws Exception
	{
		ShadowLog.stream = System.out;
		UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		// Without -Dcard, System.getProperty gives null, and Paths.get throws NullPointerException
		// before any reader is plugged in.
		byte[] file = Files.readAllBytes(Paths.get(System.getProperty("card")));
		ShadowCcidReader.plugIn(usbManager, new IdCard(ATR, AID, file));

		// ShadowCcidReader.plugIn registered this reader with the shadow UsbManager, so the first
		// device listed is taken to be it.
		UsbDevice device = usbManager.getDeviceList().values().iterator().next();
		iCardUsbReader reader = new iCardUsbReader();
		reader.init(usbManager, device);
		Thread watcher = new Thread(reader);
		watcher.setDaemon(true);
		watcher.start();

		NIDSmartCard card = new NIDSmartCard();
		if (card.init(reader)) {
			System.out.println("ATR: " + card.getCardAtrString());
			System.out.println("Profile: " + card.getHolderProfile());
			Files.write(Paths.get("target/photo.jpg"), card.getHolderPhoto());
			System.out.println("Photo: target/photo.jpg");
		} else {
			// Per NIDSmartCardTest, the error is -2001 for no reader or an empty slot, -2002 for
			// an empty ATR, -2003 when the AID is not selected and -2004 when the file is too
			// short.
			System.out.println("init failed: " + card.getLastError());
		}
		card.close();
		reader.close();
	}
}
