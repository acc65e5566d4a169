/*
 * Runs an embedded Jetty HTTP server that answers every request with the same HTML page and passes
 * each request's full URI to registered listeners. The constructor sets up a connector and a
 * catch-all handler, and startServer must run before getPort reports the bound port. Listeners are
 * added with addListener and called in registration order for each request.
 */
package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.oauth2.sdk.ParseException;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.flywaydb.core.internal.util.ClassUtils;
import org.flywaydb.core.internal.util.FileUtils;

public class WebServer {
    /**
     * Read once at class load and reused for every response, whatever path is requested.
     */
    private static final String RESPONSE_HTML = FileUtils.readAsStringFallbackToResource(ClassUtils.getInstallDir(WebServer.class), "assets/serverResponse.html");
    private final Server server;
    private URI responseURI;
    private final List<WebServerListener> listeners = new ArrayList<>();
    private ServerConnector connector;
    @Getter
    private int port;

    public void startServer() throws Exception {
        server.start();
        // Read after start, because the connector's bound port is only known once the server is
        // running.
        port = connector.getLocalPort();
    }

    public void stopServer() throws Exception {
        server.stop();
    }

    public void addListener(WebServerListener listener) {
        listeners.add(listener);
    }

    void notifyListeners(URI response) throws ParseException {
        for (WebServerListener listener: listeners) {
            listener.responseHappened(response);
        }
    }

    public WebServer() {
        server = new Server();
        connector = new ServerConnector(server);
        server.addConnector(connector);
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                response.setStatus(200);
                response.getHeaders().put("Content-Type", "text/html; charset=utf-8");
                byte[] content = RESPONSE_HTML.getBytes(StandardCharsets.UTF_8);
                // The page is written as the final content before listeners run, so the browser
                // gets it even if the URI or a listener fails.
                response.write(true, ByteBuffer.wrap(content), callback);
                // Failures converting the URI or thrown by a listener are swallowed, leaving the
                // response unaffected, though later listeners are skipped.
                try {
                    responseURI = request.getHttpURI().toURI();
                    notifyListeners(responseURI);
                } catch (Exception e) {
                    // ignored
                }
                return true;
            }
        });
    }
}
