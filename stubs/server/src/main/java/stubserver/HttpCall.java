// Stand-in for the app's backend server (part of it): one HTTP exchange as the app's RestTemplate
// makes it, with its decoded path, its form or multipart fields and files, and the replies it reads.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

class HttpCall {

	static final Charset UTF_8 = Charset.forName("UTF-8");
	static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	static class Upload {
		String fileName;
		byte[] bytes;
	}

	final HttpExchange exchange;

	/** The two path segments after "/webservice" (or the first two elsewhere), e.g. "user/registerUser". */
	String route = "";

	/** The path segments after the route, percent-decoded with "+" kept. */
	final List<String> args = new ArrayList<String>();

	/** Form fields and multipart text parts; a form key written without "=" maps to null. */
	final Map<String, String> params = new HashMap<String, String>();

	final List<Upload> uploads = new ArrayList<Upload>();

	HttpCall(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		List<String> segments = new ArrayList<String>();
		String[] rawSegments = exchange.getRequestURI().getRawPath().split("/", -1);
		for (int i = 1; i < rawSegments.length; i++) {
			segments.add(URLDecoder.decode(rawSegments[i].replace("+", "%2B"), "UTF-8"));
		}
		int first = !segments.isEmpty() && "webservice".equals(segments.get(0)) ? 1 : 0;
		if (segments.size() >= first + 2) {
			route = segments.get(first) + "/" + segments.get(first + 1);
			args.addAll(segments.subList(first + 2, segments.size()));
		}

		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			ParseForm(new String(ReadAll(exchange.getRequestBody()), UTF_8), params);
		} else if (contentType != null && contentType.startsWith("multipart/form-data")) {
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
			if (boundary.find()) {
				parseMultipart(ReadAll(exchange.getRequestBody()), boundary.group(1));
			}
		}
	}

	String arg(int index) {
		return index < args.size() ? args.get(index) : "";
	}

	String param(String name) {
		return params.get(name);
	}

	/** The field's value, or "" when it is missing or null. */
	String paramOrEmpty(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	long longParam(String name) {
		return Long.parseLong(params.get(name).trim());
	}

	void replyText(String text) throws IOException {
		reply(200, "text/plain;charset=UTF-8", text.getBytes(UTF_8));
	}

	void replyJson(Object object) throws IOException {
		reply(200, "application/json;charset=UTF-8", MapyouServer.GSON.toJson(object).getBytes(UTF_8));
	}

	void replyBytes(byte[] bytes) throws IOException {
		reply(200, "application/octet-stream", bytes);
	}

	/** No body at all (Content-Length 0), which RestTemplate reads as a null object. */
	void replyStatus(int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
	}

	void reply(int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static void ParseForm(String body, Map<String, String> params) throws IOException {
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (pair.isEmpty()) {
				continue;
			} else if (equals < 0) {
				params.put(URLDecoder.decode(pair, "UTF-8"), null);
			} else {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
	}

	/** Parts are "--boundary CRLF headers CRLF CRLF content CRLF", closed by "--boundary--". */
	void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		int position = IndexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		if (position < 0) {
			return;
		}
		position += delimiter.length - 2;
		while (position + 2 <= body.length && !(body[position] == '-' && body[position + 1] == '-')) {
			int headersEnd = IndexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), position);
			int contentEnd = headersEnd < 0 ? -1 : IndexOf(body, delimiter, headersEnd + 4);
			if (contentEnd < 0) {
				return;
			}
			String headers = new String(body, position + 2, headersEnd - position - 2, ISO_8859_1);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, contentEnd);
			String name = HeaderValue(headers, "[;\\s]name=\"([^\"]*)\"");
			String fileName = HeaderValue(headers, "filename=\"([^\"]*)\"");
			if (fileName != null) {
				Upload upload = new Upload();
				upload.fileName = new File(fileName).getName();
				upload.bytes = content;
				uploads.add(upload);
			} else if (name != null) {
				String charset = HeaderValue(headers, "charset=([^\\s;]+)");
				params.put(name, new String(content, charset == null ? UTF_8 : Charset.forName(charset)));
			}
			position = contentEnd + delimiter.length;
		}
	}

	static String HeaderValue(String headers, String regex) {
		Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	static int IndexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
