package com.valsania.Lamborghini;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the wallpaper server, a plain static file server: serves stubs/wallpapers on
 * 127.0.0.1, and answers 404 for a file it does not have.
 */
public class WallpaperServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File("stubs/wallpapers", exchange.getRequestURI().getPath());
			if(file.isFile()){
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}else{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String rootUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.xml";
	}
}
