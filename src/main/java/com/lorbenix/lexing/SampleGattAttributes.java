/*
 * Constant UUID strings, each a 16-bit short UUID expanded onto the Bluetooth Base UUID, for
 * finding the band's GATT service, characteristics and notification descriptor.
 */
package com.lorbenix.lexing;

/**
 * 手环透传服务、发送与接收特征值及通知描述符的UUID（小写，与UUID.toString()一致）
 */
public class SampleGattAttributes {
	public static final String TOUCHUAN_DEVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String TOUCHUAN_SEND = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String TOUCHUAN_RECEIVE = "0000fff2-0000-1000-8000-00805f9b34fb";
	/**
	 * Under Bluetooth LE, a characteristic only sends notifications once a client writes the
	 * enable value to this descriptor.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
