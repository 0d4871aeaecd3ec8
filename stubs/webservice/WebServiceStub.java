// Stand-in for the app's web service at Constant's URLs, not the real server: SelectWhere and ExecuteQuery
// of bbq.asmx on an in-memory H2 database (schema in customer.sql), the SOAP UploadImage of WebService.asmx
// into a temporary folder, and that folder's files under upload/main/. It listens on 127.0.0.1 at a free
// port and start() points the JVM's http.proxyHost / http.proxyPort at it, so the app's URLs reach it as
// they are, as the absolute request URIs a proxy receives.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStub {
	private static final Pattern UPLOAD = Pattern.compile(
			"<fileName>(.*?)</fileName>\\s*<image>(.*?)</image>", Pattern.DOTALL);

	private interface Answer {
		byte[] answer(HttpExchange exchange) throws Exception;
	}

	private final Connection db;
	private final File uploads;
	private final HttpServer server;

	public static WebServiceStub start() throws Exception {
		return new WebServiceStub();
	}

	private WebServiceStub() throws Exception {
		Class.forName("org.h2.Driver");
		db = DriverManager.getConnection("jdbc:h2:mem:");
		try (InputStream schema = getClass().getResourceAsStream("customer.sql")) {
			db.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
		}
		uploads = Files.createTempDirectory("upload-main").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/bbq.asmx/SelectWhere", this::selectWhere);
		serve("/bbq.asmx/ExecuteQuery", exchange -> {
			Map<String, List<String>> query = query(exchange);
			return xml("<int>" + execute(query.get("sqlString").get(0),
					query.getOrDefault("values", new ArrayList<>()).toArray(new String[0])) + "</int>");
		});
		serve("/WebService.asmx", this::uploadImage);
		serve("/upload/main/", exchange -> {
			File file = new File(uploads, exchange.getRequestURI().getPath().substring("/upload/main/".length()));
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Runs sql with its ? bound to values in order; the number of rows changed. */
	public synchronized int execute(String sql, String... values) throws SQLException {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			return statement.executeUpdate();
		}
	}

	public void stop() throws SQLException {
		server.stop(0);
		db.close();
	}

	private synchronized byte[] selectWhere(HttpExchange exchange) throws SQLException {
		Map<String, List<String>> q = query(exchange);
		String sql = "select " + q.get("items").get(0) + " from " + q.get("tableName").get(0) + " where "
				+ q.get("col").get(0) + " " + q.get("op").get(0) + " ?";
		StringBuilder xml = new StringBuilder("<NewDataSet>");
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			statement.setString(1, q.get("values").get(0));
			ResultSet rows = statement.executeQuery();
			while (rows.next()) {
				xml.append("<Table>");
				for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
					String column = rows.getMetaData().getColumnLabel(i).toLowerCase();
					String value = rows.getString(i);
					if (value != null) {
						xml.append('<').append(column).append('>').append(escape(value))
								.append("</").append(column).append('>');
					}
				}
				xml.append("</Table>");
			}
		}
		return xml(xml.append("</NewDataSet>").toString());
	}

	private byte[] uploadImage(HttpExchange exchange) throws Exception {
		Matcher request = UPLOAD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!request.find()) {
			throw new IllegalArgumentException("not an UploadImage request");
		}
		Files.write(new File(uploads, request.group(1)).toPath(), Base64.getMimeDecoder().decode(request.group(2)));
		return xml("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<UploadImageResponse xmlns=\"http://tempuri.org/\"><UploadImageResult>true</UploadImageResult>"
				+ "</UploadImageResponse></soap:Body></soap:Envelope>");
	}

	/** Answers with what the handler gives: 404 for null, 500 with the error when it throws. */
	private void serve(String path, Answer answer) {
		server.createContext(path, exchange -> {
			int status = 200;
			byte[] body;
			try {
				body = answer.answer(exchange);
				if (body == null) {
					status = 404;
					body = new byte[0];
				}
			} catch (Exception e) {
				status = 500;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private static Map<String, List<String>> query(HttpExchange exchange) {
		Map<String, List<String>> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.computeIfAbsent(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static byte[] xml(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
