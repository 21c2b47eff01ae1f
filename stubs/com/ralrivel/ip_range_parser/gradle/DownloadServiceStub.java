/*
 * Stand-in for the IP2Location download service, a commercial server that can't be reached from
 * here. A small HTTP server on this machine: for a GET of /download?token=...&file=<code> it zips
 * the files of <dataFolder>/<code>/ and sends that zip; an unknown code gets 404, a missing or
 * empty token 403. Start it with
 *     java stubs/com/ralrivel/ip_range_parser/gradle/DownloadServiceStub.java <dataFolder> <port>
 */
package com.ralrivel.ip_range_parser.gradle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadServiceStub {

    /**
     * Starts the server and leaves it running
     *
     * @param args data folder and port
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.printf("Serving %s at http://localhost:%d/download%n", args[0], server.getAddress().getPort());
    }

    /**
     * Starts the server on the loopback address
     *
     * @param dataFolder folder holding one folder of files per database code
     * @param port port to listen on, 0 for any free one
     * @return the running server
     */
    public static HttpServer start(Path dataFolder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/download", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            String token = query.get("token"), code = query.get("file");
            Path folder = code == null || code.isEmpty() ? null : dataFolder.resolve(code);
            byte[] body = new byte[0];
            int status;
            if (token == null || token.isEmpty()) {
                status = 403;
            } else if (folder == null || !Files.isDirectory(folder)) {
                status = 404;
            } else {
                status = 200;
                body = zip(folder);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.filter(Files::isRegularFile).sorted().toList();
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
