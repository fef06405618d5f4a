// Stand-in for Amazon S3: the bucket calls the SDK makes, over HTTPS on
// 127.0.0.1:443 with a certificate made by keytool at build time (target/standin-s3.p12). A HEAD
// tells a bucket's region, a PUT signed with credentials that RenbedorServer's
// GetAmazonCredentials issued stores an object (its ETag is the MD5 of the body), and a GET serves
// it back. The store's images (the stand-in's data file names them) are served from stubs/standin/.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class S3Server {

	static void start() throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
		server.createContext("/", exchange -> handle(RenbedorServer.data, exchange));
		server.start();
	}

	/** TLS with the certificate made at build time, which names S3's hosts and the back-end's. */
	static SSLContext ssl() throws IOException {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("target/standin-s3.p12")) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void handle(RenbedorServer data, HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath().substring(1);
		// virtual-hosted (bucket.s3...amazonaws.com/key) or path style (s3.amazonaws.com/bucket/key)
		String object = host.startsWith("s3.") ? path : host.substring(0, host.indexOf(".s3")) + "/" + path;
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] reply = new byte[0];
		synchronized (data) {
			Map<String, byte[]> files = data.files;
			switch (exchange.getRequestMethod()) {
			case "HEAD":
				// Every bucket is reported in us-east-1, and a HEAD on a bucket never gives 404,
				// unlike S3, which answers with the bucket's real region or 404.
				exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
				if (object.contains("/") && !object.endsWith("/") && stored(files, object) == null)
					status = 404;
				break;
			case "PUT": {
				String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
				boolean known = false;
				for (String key : data.awsKeys)
					known |= auth.contains("Credential=" + key + "/") || auth.contains("AWS " + key + ":");
				if (!known) {
					status = 403;
					reply = "<Error><Code>InvalidAccessKeyId</Code><Message>The AWS Access Key Id you provided does not exist in our records.</Message></Error>"
							.getBytes(StandardCharsets.UTF_8);
					break;
				}
				if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256")))
					body = unchunk(body);
				files.put(object, body);
				exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
				break;
			}
			case "GET":
				reply = stored(files, object);
				data.downloads++;
				if (reply == null) {
					status = 404;
					reply = "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8);
				}
				break;
			default:
				status = 405;
			}
		}
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : reply.length == 0 ? -1 : reply.length);
		if (!head && reply.length > 0)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		exchange.close();
	}

	/** An object stored by a PUT, else one of the store's images, by its file name. */
	private static byte[] stored(Map<String, byte[]> files, String object) throws IOException {
		if (files.containsKey(object))
			return files.get(object);
		String name = object.substring(object.lastIndexOf('/') + 1);
		java.nio.file.Path image = Paths.get("stubs/standin", name);
		return name.endsWith(".png") && Files.exists(image) ? Files.readAllBytes(image) : null;
	}

	/** The payload of an aws-chunked body: each chunk is "size;chunk-signature=...\r\n" data "\r\n". */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int at = 0;
		while (at < body.length) {
			int eol = at;
			while (body[eol] != '\r')
				eol++;
			String header = new String(body, at, eol - at, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0], 16);
			out.write(body, eol + 2, size);
			at = eol + 2 + size + 2;
			if (size == 0)
				break;
		}
		return out.toByteArray();
	}

	static String md5(byte[] body) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(body))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
