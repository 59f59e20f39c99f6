/*
 * Stand-in for the licence server (MRC-Server) and the phone upgrade service (Glu-AP-URL), which
 * can't be had here: a small HTTP server on 127.0.0.1. Every licence request is refused ('1') and
 * every upgrade request answers unpaid ('1'). Started beside the emulator by the README's start
 * command:  java -cp target/classes LicenseServer [port]
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// '1' refuses the licence and answers the upgrade unpaid
		Refusal refusal = new Refusal();
		server.createContext("/mrc", refusal);
		server.createContext("/ap", refusal);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}

	/** A six-byte reply whose first character is '1'. */
	static class Refusal implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			byte[] body = "100000".getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
