/*
 * Stand-in for the interrupt endpoint of the stand-in reader (ShadowCcidReader): a Robolectric
 * shadow of UsbRequest whose queue waits for the reader's next interrupt message and puts it at
 * the start of the buffer, as Android does for queue(ByteBuffer, int). Its initialize, inherited,
 * registers the request so that the connection's requestWait answers it.
 */
package com.renterio.androididcardlib.stub;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

@Implements(UsbRequest.class)
public class ShadowInterruptRequest extends ShadowUsbRequest {
	@Implementation
	protected boolean queue(ByteBuffer buffer, int length)
	{
		try {
			// Blocks the caller here, whereas Android's queue returns at once and the data arrives
			// through requestWait.
			byte[] message = ShadowCcidReader.nextInterrupt();
			buffer.put(0, message, 0, Math.min(length, message.length));
			return true;
		} catch (InterruptedException e) {
			// keep the interrupt for the caller, as a queue that does not wait would
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
