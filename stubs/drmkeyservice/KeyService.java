// Stands in for the outside DRM key service that ModuleDRMEZDRM asks for its content key (through
// EZDRMUtils.keyRequest): an HTTP server on 127.0.0.1 that takes a form-encoded POST of username and password and,
// for the user it was started with, answers 200 with a fresh random key, one "name=value" line a value: contentKey
// (BASE64), keyId (HEX), keyChecksum (BASE64: the first 8 bytes of the key id encrypted with the key, AES-ECB) and
// licenseURL; any other user or password gets 403. It serves no licences.
//   java -cp target/classes drmkeyservice.KeyService USER PASSWORD [PORT]
package drmkeyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KeyService implements HttpHandler
{
	private final String username;
	private final String password;
	private final SecureRandom random = new SecureRandom();
	private HttpServer server = null;

	public KeyService(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	// binds 127.0.0.1 (port 0: one chosen now) and returns the service URL
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/key", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/key";
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		for (String param : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int pos = param.indexOf('=');
			if (pos > 0)
				params.put(param.substring(0, pos), URLDecoder.decode(param.substring(pos + 1), StandardCharsets.UTF_8));
		}

		byte[] answer = new byte[0];
		int status = 403;
		if (exchange.getRequestMethod().equals("POST") && username.equals(params.get("username")) && password.equals(params.get("password")))
		{
			byte[] keyId = new byte[16];
			byte[] contentKey = new byte[16];
			random.nextBytes(keyId);
			random.nextBytes(contentKey);
			byte[] checksum = new byte[8];
			try
			{
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
				System.arraycopy(cipher.doFinal(keyId), 0, checksum, 0, checksum.length);
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
			String licenseURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/licence";
			answer = ("contentKey=" + Base64.getEncoder().encodeToString(contentKey) + "\n"
				+ "keyId=" + HexFormat.of().withUpperCase().formatHex(keyId) + "\n"
				+ "keyChecksum=" + Base64.getEncoder().encodeToString(checksum) + "\n"
				+ "licenseURL=" + licenseURL + "\n").getBytes(StandardCharsets.UTF_8);
			status = 200;
		}

		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		KeyService service = new KeyService(args[0], args[1]);
		System.out.println(service.start(args.length > 2 ? Integer.parseInt(args[2]) : 0));
	}
}
