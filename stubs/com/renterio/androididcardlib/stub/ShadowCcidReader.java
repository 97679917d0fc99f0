/*
 * Stand-in for the USB CCID smart-card reader, a device that is not rebuilt. This Robolectric shadow
 * of the reader's UsbDeviceConnection answers each CCID message sent on bulk OUT with a reply on
 * bulk IN, and queues a NotifySlotChange message for the interrupt endpoint when a card goes in or
 * out. Register it, with ShadowInterruptRequest, through @Config(shadows = ...).
 */
package com.renterio.androididcardlib.stub;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowCcidReader extends ShadowUsbDeviceConnection {
	private static IdCard card;
	private static boolean powered;
	private static byte[] reply;
	private static BlockingQueue<byte[]> interrupts = new LinkedBlockingQueue<>();

	/**
	 * Plugs a new reader into usbManager with the card inserted (null for an empty slot), and returns
	 * its device: interface 0 of class 0x0B with bulk OUT, bulk IN and interrupt IN endpoints.
	 */
	public static UsbDevice plugIn(UsbManager usbManager, IdCard inserted)
	{
		interrupts = new LinkedBlockingQueue<>();
		reply = null;
		card = null;
		powered = false;
		if (inserted != null)
			insert(inserted);

		UsbInterface intf = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
		UsbConfiguration config = new UsbConfiguration(1, "CCID", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
				"Stand-in", "CCID reader", "1.0", new UsbConfiguration[] {config}, "1",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** Puts card in the slot, unpowered, and queues NotifySlotChange: present and changed. */
	public static void insert(IdCard newCard)
	{
		card = newCard;
		powered = false;
		interrupts.add(new byte[] {0x50, 0x03});
	}

	/** Empties the slot and queues NotifySlotChange: absent and changed. */
	public static void remove()
	{
		card = null;
		powered = false;
		interrupts.add(new byte[] {0x50, 0x02});
	}

	/** Waits for the next interrupt message, in the order they were queued. */
	static byte[] nextInterrupt() throws InterruptedException
	{
		return interrupts.take();
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force)
	{
		// Grants every claim and ignores force, whereas the real UsbDeviceConnection asks the
		// system and may return false.
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			reply = answer(buffer);
			return length;
		}
		// With no reply pending, an IN read fails at once with -1. The real connection waits up to
		// timeout, which this shadow ignores.
		if (reply == null)
			return -1;
		int len = Math.min(length, reply.length);
		System.arraycopy(reply, 0, buffer, 0, len);
		reply = null;
		return len;
	}

	private static byte[] answer(byte[] command)
	{
		switch (command[0]) {
		case 0x65: // GetSlotStatus
			return message(0x81, new byte[0]);
		case 0x62: // IccPowerOn
			powered = card != null;
			return message(0x80, powered ? card.atr : new byte[0]);
		case 0x63: // IccPowerOff
			powered = false;
			return message(0x81, new byte[0]);
		case 0x6F: // XfrBlock: an absent or unpowered card answers nothing
			int len = (command[1] & 0xFF) | (command[2] & 0xFF) << 8
					| (command[3] & 0xFF) << 16 | (command[4] & 0xFF) << 24;
			byte[] apdu = Arrays.copyOfRange(command, 10, 10 + len);
			return message(0x80, powered ? card.transmit(apdu) : new byte[0]);
		default:
			return null;
		}
	}

	/** A reply: type, little-endian data length, slot status in byte 7, data from byte 10. */
	private static byte[] message(int type, byte[] data)
	{
		byte[] msg = new byte[10 + data.length];
		msg[0] = (byte) type;
		for (int i = 0; i < 4; i++)
			msg[1 + i] = (byte) (data.length >>> (8 * i));
		// Bytes 5 and 6 stay 0, whereas a CCID reader echoes the command's slot and sequence
		// number there.
		msg[7] = (byte) (card == null ? 2 : powered ? 0 : 1);
		System.arraycopy(data, 0, msg, 10, data.length);
		return msg;
	}
}
