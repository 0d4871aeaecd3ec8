/*
 * Holds app-wide constants: web service endpoints, a key string, and the switch BleService checks
 * before forwarding connection changes to Unity.
 */
package com.lorbenix.lexing;

public class Constant {
	public static final String URL_IP_SELECT = "http://www.app-service.example/bbq.asmx/SelectWhere?tableName=customer&items=*&col=name&op==&values="; // 输入账号与获取密码
	public static final String URL_IP_EXECUTE = "http://www.app-service.example/bbq.asmx/ExecuteQuery?sqlString="; // 更新密码
	public static final String UPLOAD_URL = "http://www.app-service.example/WebService.asmx"; // 头像上传接口
	public static final String DOWNLOAD_URL = "http://www.app-service.example/upload/main/"; // 获取服务器图片头部
	public static final String KEY = "YOUR_KEY_HERE"; // 密码密钥加密

	/**
	 * Nothing in this class changes it, so Unity messages are sent on each connection change.
	 */
	private static boolean isUnity = true;
	
	public static boolean getEnviroment(){
		return isUnity;
	}
}
