/*
 * Drives a CCID-class USB smart-card reader through Android's USB host API. init opens the device
 * and sorts the endpoints of interface 0 into bulk-in, bulk-out and interrupt. Each card operation
 * sends a message with a 10-byte header through sendCmd on bulk-out and reads one reply through
 * receiveData on bulk-in; both hold the object's monitor during the transfer. exchangeAPDU places
 * an APDU after the header and returns the reply's payload, which starts at byte 10. run, from
 * Runnable, watches the interrupt endpoint and logs changes in byte 1 of its packets.
 */
package com.renterio.androididcardlib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;

public class iCardUsbReader implements Runnable {
	private static final String TAG = "AndroidIdCardLib";
	
	private UsbManager			mUsbManager;
	private UsbDevice			mDevice;
	private UsbDeviceConnection mConnection;
	/**
	 * Used only by run.
	 */
	private UsbEndpoint			mEndpointIntr;
	private UsbEndpoint			mEndpointIn;
	private UsbEndpoint			mEndpointOut;	
	private int					lastError;

	/**
	 * A null device clears the connection but leaves mDevice. When opening fails, close runs. If
	 * several bulk endpoints share a direction, the last one found is kept, and the interface is
	 * claimed once an interrupt endpoint is seen.
	 */
	private void	setDevice(UsbDevice device)
    {
        if (device == null) {
            mConnection = null;
            return;
        }
        int devClass = device.getDeviceClass();

		switch (devClass) {

		default:
            mDevice = device;
            if (device != null) {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection != null) 
                {
                	Log.d(TAG,  "open SUCCESS");
                    mConnection = connection;
    				UsbInterface intf = device.getInterface(0);
                    for (int i = 0; i < intf.getEndpointCount(); i ++) 
                    {
        				UsbEndpoint ep = intf.getEndpoint(i);
                        switch (ep.getType()) {
							case UsbConstants.USB_ENDPOINT_XFER_BULK:
		        				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
		        					mEndpointIn = ep;
		        				else
		        					mEndpointOut = ep;
		        				break;
							case UsbConstants.USB_ENDPOINT_XFER_INT:
		        				mEndpointIntr = ep;
		        				connection.claimInterface(intf, true);
								break;
                        }
                    }
                }
                else
                {
                	Log.d(TAG,  "open FAIL");
                    close();                
                }
                
            }
            break;
        }
    }	
	/**
	 * Matches endpoints by identity across all interfaces of mDevice; returns null when none
	 * matches.
	 */
	private UsbInterface	getUsbInterface(UsbEndpoint ep)
	{
		for(int i = 0; i < mDevice.getInterfaceCount(); i ++)
		{
			UsbInterface    intf = mDevice.getInterface(i);
			for(int j = 0; j < intf.getEndpointCount(); j ++)
				if (intf.getEndpoint(j) == ep)
					return intf;
		}
		return null;
	}
	/**
	 * Returns 0 when the device, endpoint or connection is missing, the claim fails or the
	 * transfer yields no bytes, so a bulkTransfer error of -1 also becomes 0. Waits at most 500
	 * ms.
	 */
	private int receiveData(byte[] buffer) {
		if (mDevice == null) return 0;
		
		if (mEndpointIn == null)	return 0;
		
        synchronized (this) 
        {
            if (mConnection == null) return 0;
            
            UsbInterface intf = getUsbInterface(mEndpointIn);
            if(mConnection.claimInterface(intf, true))
            {
                int len = mConnection.bulkTransfer(mEndpointIn, buffer, buffer.length, 500);
                if(len > 0)
                {
                    return len;
                }
            }
        }
        return 0;
    }    
	/**
	 * A timeout of 0 lets bulkTransfer wait without limit, and the number of bytes sent is not
	 * checked.
	 */
	public void sendCmd(byte[] buffer) {
        synchronized (this) 
        {
            if (mConnection == null) return;
            if (mEndpointOut == null)
                return;

            UsbInterface intf = getUsbInterface(mEndpointOut);
            if(mConnection.claimInterface(intf, true))
            {
                mConnection.bulkTransfer(mEndpointOut, buffer, buffer.length, 0);
            }
        }
    }	
	/**
	 * Returns true even when the device could not be opened; getReaderStatus reports whether a
	 * connection exists.
	 */
	public boolean init(UsbManager usbManager, UsbDevice usbDevice)
	{
		this.mUsbManager = usbManager;
		this.setDevice(usbDevice);
		lastError = 0;
		return true;
	}
	public void	close()
	{
		if(mConnection != null)
		{
			mConnection.close();
			mConnection = null;
		}
	}
	public int	getLastError()
	{
		return lastError;
	}
	public boolean	getReaderStatus()
	{
		if(this.mConnection != null)
			return true;
		else
			return false;
	}
	public boolean	getCardStatus()
	{
		// The reply buffer holds one maximum-size packet of the bulk-in endpoint.
		byte[] cmdGetSlot = new byte[10];
		cmdGetSlot[0] = 0x65;
		
		byte[] resp = new byte[mEndpointIn.getMaxPacketSize()];
		sendCmd(cmdGetSlot);
		if(receiveData(resp) == 0)
			return false;
		
        // Byte 7 of the slot status reply holds the card state in its low two bits. A present card
        // counts as ready whether active or inactive. No reply counts as no card.
        if((resp[7]&CCID_ICC_STATUS_MASK)==CCID_ICC_PRESENT_ACTIVE)
        {
            return true;
        }
        else if((resp[7]&CCID_ICC_STATUS_MASK)==CCID_ICC_PRESENT_INACTIVE)
        {
            return true;
        }
        else if((resp[7]&CCID_ICC_STATUS_MASK)==CCID_ICC_ABSENT)
        {
            return false;
        }
        return false;
	}
	/**
	 * A reply starting with 0x80 carries the ATR length in byte 1 and the ATR from byte 10. The
	 * length is capped by atr and by the packet room: with a 64-byte packet and a 32-byte atr,
	 * length 20 copies 20 and length 40 copies 32. A missing reply leaves resp zeroed and returns
	 * 0.
	 */
	public int	cardConnect(byte[] atr)
	{
		int reslen = 0;

		byte[] cmdPower = new byte[10];
		cmdPower[0] = 0x62;
		
		byte[] resp = new byte[mEndpointIn.getMaxPacketSize()];
		sendCmd(cmdPower);
		receiveData(resp);
		
        if (resp[0]==(byte)0x80)
        {
           reslen = resp[1];
           reslen = Math.min(reslen, Math.min(atr.length, resp.length - 10));
           for (int i = 0; i < reslen; i ++)
        	   atr[i] = resp[10+i];        		   
        }
		return reslen;
	}
	/**
	 * The reply is read and then discarded.
	 */
	public void	cardDisconnect()
	{
		byte[] cmdPowerOff = new byte[10];
		cmdPowerOff[0] = 0x63;
		
		byte[] resp = new byte[mEndpointIn.getMaxPacketSize()];
		sendCmd(cmdPowerOff);
		receiveData(resp);		
	}
	public int	exchangeAPDU(byte[] apdu, int apdulen, byte[] resp)
	{
		byte[] cmdApdu = new byte[10+apdulen];		

		cmdApdu[0] = 0x6F;
		cmdApdu[1] = (byte)(apdulen & 0xFF);
		// Length goes into bytes 1-4 little-endian: a 13-byte APDU gives 0D 00 00 00.
		cmdApdu[2] = (byte)((apdulen >>> 8) & 0xFF);
		cmdApdu[3] = (byte)((apdulen >>> 16) & 0xFF);
		cmdApdu[4] = (byte)((apdulen >>> 24) & 0xFF);
		cmdApdu[5] = 0;
		cmdApdu[6] = 0;
		cmdApdu[7] = 0;
		cmdApdu[8] = 0;
		cmdApdu[9] = 0;
		
		System.arraycopy(apdu, 0, cmdApdu, 10, apdulen);
		
		sendCmd(cmdApdu);
		int reslen = 0;
		byte[] response = new byte[512];
		receiveData(response);
        if (response[0]==(byte)0x80)
        {
            // Byte 1 is read unsigned and capped by resp and by the 502 payload bytes in the
            // buffer; a status-only reply 61 80 copies 2 bytes and returns 2. A reply not starting
            // with 0x80 returns 0.
            reslen = response[1] & 0xFF;
            reslen = Math.min(reslen, Math.min(resp.length, response.length - 10));
        	System.arraycopy(response, 10, resp, 0, reslen);            
        }		
		return reslen;		
	}
    /**
     * Values of the two-bit card-state field tested in getCardStatus; a state of 3 matches none of
     * them and counts as not ready.
     */
    public static final byte CCID_ICC_PRESENT_ACTIVE = 0;
    public static final byte CCID_ICC_PRESENT_INACTIVE = 1;
    public static final byte CCID_ICC_ABSENT = 2;
    public static final byte CCID_ICC_STATUS_MASK = 3;	
    
	/**
	 * Loops until interrupted while there is no connection, as after close. While there is no
	 * connection it sleeps 100 ms between passes instead of waiting on the request.
	 */
	public void run() 
	{
	    UsbRequest request = new UsbRequest();
	    request.initialize(mConnection, mEndpointIntr);

	    // Starts at -1, so the first packet is logged unless its byte 1 is 0xFF.
	    byte status = -1;

	    // start the main loop	        
        ByteBuffer buffer = ByteBuffer.allocate(mEndpointIntr.getMaxPacketSize());
        while (true) 
        {
        	// queue a request on the interrupt endpoint
	        request.queue(buffer, mEndpointIntr.getMaxPacketSize());
	        // A request is queued on every pass, even while there is no connection.
	        if(mConnection != null)
	        {
	            // wait for status event
	            if (mConnection.requestWait() == request)
	            {
	                byte newStatus = buffer.get(1);
	                
	                if (newStatus != status) 
	                {
	                    Log.d(TAG, "got status " + newStatus);
	                    status = newStatus;
	                }
	            }
	        }
	        else
	        {
	        	try {
					Thread.sleep(100);
				} catch (InterruptedException e) { return; }
	        }
        }
	}
}
