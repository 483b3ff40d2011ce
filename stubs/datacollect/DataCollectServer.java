// Replacement for the data-collect server (not to be had here): an HTTP server on loopback that
// decodes each posted DataCollectMessage.Request, prints its events and answers Response error 1.
package datacollect;

import com.brivibex.library.analytics.DataCollectMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class DataCollectServer {
    private final HttpServer server;
    private final List<String> events = new ArrayList<>();

    public DataCollectServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            DataCollectMessage.Request request = DataCollectMessage.Request.parseFrom(exchange.getRequestBody());
            System.out.println("data-collect: app=" + request.getAppId() + " device=" + request.getDeviceId()
                    + " version=" + request.getVersion());
            for (DataCollectMessage.Log log : request.getLogsList()) {
                System.out.println("data-collect:   " + log.getData());
                synchronized (events) {
                    events.add(log.getData());
                }
            }
            byte[] answer = DataCollectMessage.Response.newBuilder().setError(1).build().toByteArray();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The data of every event received so far, in order. */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
