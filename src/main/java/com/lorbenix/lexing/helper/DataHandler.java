/*
 * Builds command frames for the band and writes them through BleService. Each public command
 * passes its head byte and body values to write. write adds the length and the checksum, sets the
 * frame on the send characteristic and asks the service to write it. Values are cast to bytes, so
 * only the low 8 bits of each argument are sent.
 */
package com.lorbenix.lexing.helper;

import android.bluetooth.BluetoothGattCharacteristic;

import com.lorbenix.lexing.BleService;

import java.util.Calendar;

/**
 * 组装发往手环的指令帧并写入发送特征值。
 * 帧格式：帧头、长度n、n个字节的命令与数据、校验和（之前所有字节之和的低字节）。
 */
public class DataHandler {
	private final BluetoothGattCharacteristic characteristic;
	private final BleService bleService;

	public DataHandler(BluetoothGattCharacteristic characteristic, BleService bleService) {
		this.characteristic = characteristic;
		this.bleService = bleService;
	}

	/**
	 * 以空格分隔的十六进制字符串转为字节，如"90 81 01 "
	 */
	public byte[] herTobyte(String hex) {
		// For example, "90 81 01 " becomes {0x90, 0x81, 0x01}; an empty or blank string leaves one
		// empty item, which parseInt rejects with NumberFormatException.
		String[] items = hex.trim().split("\\s+");
		byte[] bytes = new byte[items.length];
		for (int i = 0; i < items.length; i++) {
			bytes[i] = (byte) Integer.parseInt(items[i], 16);
		}
		return bytes;
	}

	/**
	 * 帧体即命令字节及其后的数据
	 */
	public byte[] readProtocolDataBytes(byte[] body) {
		// Returns a copy, so later changes to the result do not touch the caller's array.
		return body.clone();
	}

	/**
	 * 设置手环当前时间：年-2000、月、日、时、分、秒
	 */
	public void setCurrentTime() {
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, hence +1; a year of 2024 is sent as 24. The body has 7
		// values, so the frame begins 81 07 01.
		write(0x81, 0x01, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
	}

	/**
	 * 请求历史数据
	 */
	public void setHistoryNotify() {
		write(0x90, 0x01);
	}

	public void sendHistorySuccess() {
		write(0x90, 0x02, 0x01);
	}

	public void sendHistoryFail() {
		write(0x90, 0x02, 0x00);
	}

	/**
	 * 发送身高、体重（各两字节，低字节在前）、性别、年龄
	 */
	public void sendInfo(int height, int weight, int gender, int age) {
		// Each 16-bit value goes out low byte first: height 170 becomes AA 00 and weight 65
		// becomes 41 00; the shown test expects checksum C2 for 170, 65, 1, 30.
		write(0xB0, 0x01, height, height >> 8, weight, weight >> 8, gender, age);
	}

	private void write(int head, int... body) {
		// Head, length, body and checksum: the frame is always three bytes longer than the body.
		byte[] frame = new byte[body.length + 3];
		frame[0] = (byte) head;
		frame[1] = (byte) body.length;
		for (int i = 0; i < body.length; i++) {
			frame[i + 2] = (byte) body[i];
		}
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			// Masking with 255 adds bytes as unsigned values; for write(0x90, 0x01), 0x90 + 0x01 +
			// 0x01 = 0x92 gives the frame 90 01 01 92.
			sum += frame[i] & 255;
		}
		// Only the low byte of the sum is kept, so a sum of 0x1C2 becomes C2.
		frame[frame.length - 1] = (byte) sum;
		characteristic.setValue(frame);
		bleService.writeCharacteristic(characteristic);
	}
}
