/*
 * Parses the web service's XML replies with a pull parser. readRows turns a SelectWhere reply into
 * one map per Table element. readCustomer builds the select URL for one account and keeps the
 * first row. readText returns one element's text, which the execute and upload calls use to read
 * their results. Each reader closes the stream it is given, including on errors.
 */
package com.lorbenix.lexing.helper;

import android.util.Xml;

import com.lorbenix.lexing.Constant;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用XmlPullParser读取Web服务的XML应答
 */
public class XmlHelper {

	/**
	 * SelectWhere的应答：每个Table元素一行，其子元素名为列名
	 */
	public static List<Map<String, String>> readRows(InputStream in)
			throws IOException, XmlPullParserException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			XmlPullParser parser = newParser(in);
			Map<String, String> row = null;
			// Tags before the first Table are skipped because row is still null; after that, every
			// start tag that is not Table is stored in the most recent row.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("Table".equals(parser.getName())) {
					row = new HashMap<String, String>();
					rows.add(row);
				} else if (row != null) {
					// nextText leaves the parser on the element's end tag, so the loop resumes
					// after it; a child that contains elements makes nextText throw.
					row.put(parser.getName(), parser.nextText());
				}
			}
		} finally {
			in.close();
		}
		return rows;
	}

	/**
	 * 用SelectWhere按账号查询customer表，返回该行，没有时为null
	 */
	public static Map<String, String> readCustomer(String name)
			throws IOException, XmlPullParserException {
		// The encoded account name is appended straight to URL_IP_SELECT, so the constant must end
		// where the name belongs.
		List<Map<String, String>> rows = readRows(new URL(
				Constant.URL_IP_SELECT + URLEncoder.encode(name, "UTF-8")).openStream());
		// Only the first row is used; extra rows with the same name are ignored.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * 第一个名为tag的元素的文本，没有时为null
	 */
	public static String readText(InputStream in, String tag)
			throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = newParser(in);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// The first match wins, wherever it sits in the document.
				if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
					return parser.nextText();
				}
			}
			return null;
		} finally {
			in.close();
		}
	}

	private static XmlPullParser newParser(InputStream in) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		return parser;
	}
}
