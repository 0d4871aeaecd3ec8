/*
 * Uploads a file as a SOAP 1.1 UploadImage call. The whole file is read into memory and
 * Base64-encoded inside the envelope. It is then posted with the XML content type and the quoted
 * SOAPAction. Success needs HTTP 200 and the text "true" in UploadImageResult, which is read with
 * XmlHelper.readText.
 */
package com.lorbenix.lexing.utils;

import android.util.Base64;

import com.lorbenix.lexing.Constant;
import com.lorbenix.lexing.helper.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以SOAP 1.1的UploadImage(fileName, image)请求把头像上传到Web服务
 */
public class UploadImageUtil {
	private static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * @return 服务返回true时为true，其他任何情况为false
	 */
	public static boolean upload(File file, String name) {
		try {
			// The name is placed into the XML as given, and NO_WRAP keeps the Base64 text on a
			// single line.
			String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<UploadImage xmlns=\"" + NAMESPACE + "\"><fileName>" + name + "</fileName>"
					+ "<image>" + Base64.encodeToString(readFile(file), Base64.NO_WRAP) + "</image>"
					+ "</UploadImage></soap:Body></soap:Envelope>";
			HttpURLConnection conn = (HttpURLConnection) new URL(Constant.UPLOAD_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 identifies the operation by this header: namespace plus method name, in
			// quotes.
			conn.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "UploadImage\"");
			OutputStream out = conn.getOutputStream();
			out.write(envelope.getBytes("UTF-8"));
			out.close();
			// Only when the status is checked first is the body parsed; a non-200 answer returns
			// false without reading it.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK
					&& "true".equals(XmlHelper.readText(conn.getInputStream(), "UploadImageResult"));
		} catch (Exception e) {
			// Any failure, from reading the file to parsing the reply, ends in false.
			e.printStackTrace();
			return false;
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies 8 KB at a time until read returns -1 at end of file.
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
