/*
 * Decodes BLE packets in which head names the packet family ("81" current, "90" history, "E0",
 * "B0") and bs[0] names the command. Multi-byte fields are read as unsigned little-endian 16-bit
 * values. Decoded numbers are joined with "|" into the returned string. Current and history
 * results are also pushed to Unity's "Main Camera" object when Constant.getEnviroment() is true.
 * An unmatched head or command returns an empty string.
 */
package com.lorbenix.lexing.helper;

import com.lorbenix.lexing.Constant;
import com.unity3d.player.UnityPlayer;

public class InfoHandler {
	/**
	 * 解析接收的数据
	*/
	public static String getInfoFromBle(String head,byte[] bs){
		final String current = "81";
		final String history = "90";
		final String guide = "E0";
		final String info = "B0";
		// bs must hold at least the command byte, since reading bs[0] throws on an empty array.
		byte command = bs[0];
		String result = "";
		if (current.equals(head)) {
			switch (command) {
			// The cast is needed because a Java byte is signed: 0x81 is 129 as an int, and only
			// its byte value -127 can match command.
			case (byte) 0x81:
				// Pairs start at index 1, so {0x81, 0x2C, 0x01, 0x0A, 0x00} gives "300|10|". The
				// growing string is sent to Unity after each pair.
				for (int i = 1; i < bs.length; i = i + 2) {
					byte[] ss = new byte[2];
					ss[0] = bs[i];
					ss[1] = bs[i+1];
					String str = byte2Int2String(ss);
					result = result + str + "|";
					if(Constant.getEnviroment()){
						UnityPlayer.UnitySendMessage("Main Camera", "returnCurrentData", result);
					}
				}
				break;

			}
		} else if (history.equals(head)) {
			
			switch (command) {
			case (byte) 0x80:
				// Masking with 255 reads the byte as unsigned, so (byte) 0xFF gives 255 rather
				// than -1.
				int k2 = bs[1] & 255;
				int k3 = bs[2] & 255;
				result = result + k2 + "|";
				result = result + k3;
				System.out.println("我发送的是空数据"+result);
				if(Constant.getEnviroment()){
					UnityPlayer.UnitySendMessage("Main Camera", "returnHistoryNull", "0");
				}
				// 数据库没有历史数据，直接返回
				break;
			case (byte) 0x81:
				// 今天历史数据的开始，也就是返回今天的具体数据往后一条一条的看...
				int year = (bs[2] & 255) << 8 | bs[1] & 255;
				result = result + year + "|";
				int month = bs[3] & 255;
				result = result + month + "|";
				// 日
				int day = bs[4] & 255;
				result = result + day + "|";
				// 时
				int hour = bs[5] & 255;
				result = result + hour + "|";
				// 分
				int minute = bs[6] & 255;
				result = result + minute + "|";
				// 秒
				int second = bs[7] & 255;
				result = result + second + "|";
				// 总条目数
				int total = (bs[9] & 255) << 8 | bs[8] & 255;
				result = result + total;
				System.out.println("我发送的是起始的数据"+result);
				if(Constant.getEnviroment()){
					UnityPlayer.UnitySendMessage("Main Camera", "returnHistoryStart", String.valueOf(total));
				}
				//发送历史数据总条目数
				break;
			case (byte) 0x82:
				// 发送一条一条具体记录的数据
				int b1 = (bs[2] & 255) << 8 | bs[1] & 255;
				// 步	数
				int b2 = (bs[4] & 255) << 8 | bs[3] & 255;
				// 卡	路路
				int b3 = (bs[6] & 255) << 8 | bs[5] & 255;
				// 距	离
				int b4 = (bs[8] & 255) << 8 | bs[7] & 255;
				// 睡	眠
				int b5 = (bs[10] & 255) << 8 | bs[9] & 255;
				// Each record carries five 16-bit little-endian fields in bytes 1 to 10, sent to
				// Unity as one "|"-joined line.
				result = result + b1 + "|";
				result = result + b2 + "|";
				result = result + b3 + "|";
				result = result + b4 + "|";
				result = result + b5;
				System.out.println("我发送的是当前的历史数据"+result);
				if(Constant.getEnviroment()){
					UnityPlayer.UnitySendMessage("Main Camera", "returnHistoryTime", result);
				}
				break;
			case (byte) 0x83:
				// 发送结束符
				int end1 = bs[1] & 255;
				int end2 = bs[2] & 255;
				result = result + end1 + "|";
				result = result + end2;
				System.out.println("我发送的是结束的数据"+result);
				if(Constant.getEnviroment()){
					UnityPlayer.UnitySendMessage("Main Camera", "returnHistoryEnd", "0");
				}
				break;
			}
		} else if (guide.equals(head)) {
			switch (command) {
			case (byte) 0x81:
				// 运动的时长
				@SuppressWarnings("unused")
				int duration = bs[1] & 255;
				break;
			}

		} else if (info.equals(head)) {
			switch (command) {
			case (byte) 0x81:
				// 身高 、 体重 、 性别 、 年龄 、 测量单位
				int height = bs[2] << 8 | bs[1] & 255;
				int weight = bs[4] << 8 | bs[3] & 255;
				int gender = bs[5] & 255;
				int age = bs[6] & 255;
				int unit = bs[7] & 255;
				
				System.out.println("解析出来的数据为:"+"身高:"+height+",体重:"+weight+",性别:"+gender+",年龄:"+age+",测量单位"+unit);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Combines the unsigned bytes, low byte first, so {0x2C, 0x01} gives "300" and an empty
	 * array gives "0".
	 */
	public static String byte2Int2String(byte[] b){
		int result = 0;
		for (int i = 0; i < b.length; i++) {  
			result = result | ((b[i] & 255) << (8 * i));  
		}
		return String.valueOf(result);
	}
}
