/*
 * Starts both stand-in servers on loopback: ImServer (the app's IM server) and HttpServer (its
 * file, photo, update, froyo, web-app and pay paths), sharing one set of users.
 * Arguments: [imPort [httpPort [version [apk]]]], defaults 9090, 9091, 4.8.2 and no apk.
 */
package com.elvara.stubs;

import java.io.File;

public class StandIns {

	public static void main(String[] args) throws Exception {
		int imPort = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9091;
		String version = args.length > 2 ? args[2] : "4.8.2";
		File apk = args.length > 3 ? new File(args[3]) : null;
		ImServer im = new ImServer(imPort);
		im.start();
		HttpServer http = new HttpServer(httpPort, version, apk, im);
		http.start();
		im.httpAddress = "127.0.0.1:" + http.getPort();
		System.out.println("IM stand-in on 127.0.0.1:" + im.getPort());
		System.out.println("HTTP stand-in on 127.0.0.1:" + http.getPort());
		Thread.currentThread().join();
	}
}
