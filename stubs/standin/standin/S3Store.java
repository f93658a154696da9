package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in S3 store: a plain HTTP server on the data file's host and "ports.s3" that answers the
 * path-style GET of the S3 SDK for the motion captures: bucket "s3.bucket", keys
 * <owner lowercased>/<camera id>/<capture>.jpg for every motion record in the data file. Each
 * object is a small JPEG made once with ffmpeg and kept in java.io.tmpdir/standin-s3. Requests
 * must carry the data file's "s3.access" key; unknown keys get 404 NoSuchKey.
 */
public class S3Store {
	private static final Pattern ACCESS_KEY = Pattern.compile("(?:Credential=|^AWS )([^/:,\\s]+)");
	private final String host, bucket, access;
	private final int port;
	private final Set<String> keys = new HashSet<String>();
	private final File dir = new File(System.getProperty("java.io.tmpdir"), "standin-s3");

	public S3Store(JSONObject data) {
		host = data.optString("host");
		port = data.optJSONObject("ports").optInt("s3");
		bucket = data.optJSONObject("s3").optString("bucket");
		access = data.optJSONObject("s3").optString("access");
		JSONArray cameras = data.optJSONArray("cameras");
		for (int i = 0; i < cameras.length(); i++) {
			JSONObject cam = cameras.optJSONObject(i);
			JSONArray motion = cam.optJSONArray("motion");
			for (int j = 0; motion != null && j < motion.length(); j++) {
				keys.add(cam.optString("owner").toLowerCase() + "/" + cam.optString("id") + "/" + motion.optJSONObject(j).optString("capture") + ".jpg");
			}
		}
	}

	public void start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			String prefix = "/" + bucket + "/";
			String key = path.startsWith(prefix) ? path.substring(prefix.length()) : null;
			Matcher m = ACCESS_KEY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			if (!m.find() || !m.group(1).equals(access)) {
				error(ex, 403, "InvalidAccessKeyId");
			} else if (!"GET".equals(ex.getRequestMethod())) {
				error(ex, 405, "MethodNotAllowed");
			} else if (!keys.contains(key)) {
				error(ex, 404, "NoSuchKey");
			} else {
				byte[] body = Files.readAllBytes(object(key).toPath());
				StringBuilder etag = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
					etag.append(String.format("%02x", b));
				}
				ex.getResponseHeaders().add("Content-Type", "image/jpeg");
				ex.getResponseHeaders().add("ETag", "\"" + etag + "\"");
				send(ex, 200, body);
			}
		} catch (Exception e) {
			error(ex, 500, "InternalError");
		}
	}

	/** The object's file, made with ffmpeg on first use: a 160x120 picture of one colour per key. */
	private synchronized File object(String key) throws Exception {
		File f = new File(dir, key);
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			File tmp = new File(f.getPath() + ".tmp.jpg");
			String color = String.format("0x%06x", key.hashCode() & 0xffffff);
			Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=" + color + ":s=160x120",
					"-frames:v", "1", tmp.getPath()).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0 || !tmp.renameTo(f)) {
				throw new IOException("ffmpeg failed for " + key);
			}
		}
		return f;
	}

	private void error(HttpExchange ex, int status, String code) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "application/xml");
		send(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
				+ "</Message><Resource>" + ex.getRequestURI().getRawPath() + "</Resource></Error>").getBytes("UTF-8"));
	}

	private void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		ex.close();
	}
}
