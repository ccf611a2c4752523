/*
 * Runs one POST of a JSON body to the configured URL on a new thread and turns the reply into
 * results. Instances come only from the Builder, which supplies the configuration. The completion
 * is called from that background thread, not from the caller's thread.
 */
package com.ralnevio.documentreader.api.internal.service;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.listener.NetworkInterceptorListener;
import com.ralnevio.documentreader.api.params.OnlineProcessingConfig;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a processing request to the configured service and reports its results to the
 * completion: action 0 with the results, or 4 with the error (the capture screen's codes).
 */
public class NetworkService {
    private final OnlineProcessingConfig config;

    private NetworkService(OnlineProcessingConfig config) {
        this.config = config;
    }

    public void performRequest(String body, IDocumentReaderCompletion completion) {
        // Every call starts its own thread and the method returns at once, before any network work
        // begins.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(config.getUrl()).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The interceptor runs after the method and default headers are set, so it can
                // override them. It runs before the body is written because HttpURLConnection
                // rejects header changes once the connection has started.
                NetworkInterceptorListener listener = config.getNetworkInterceptorListener() != null
                        ? config.getNetworkInterceptorListener().get() : null;
                if (listener != null) {
                    listener.onPrepareRequest(connection);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // getInputStream throws for HTTP error statuses such as 404, so those responses
                // reach the catch and are reported as action 4.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream. The > 0 test also ends the loop on a
                    // zero-length read.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        reply.write(buffer, 0, n);
                    }
                }
                // The whole reply is buffered in memory and decoded as UTF-8 before it is parsed
                // into results.
                completion.onCompleted(0, DocumentReaderResults.fromJson(reply.toString("UTF-8")), null);
            } catch (Exception e) {
                RegulaLog.e(e);
                // Any failure is reported with the exception as its cause: a bad URL, a connection
                // error, an error status or a failure while parsing.
                completion.onCompleted(4, null, new DocumentReaderException(e));
            }
        }).start();
    }

    public static class Builder {
        private final OnlineProcessingConfig config;

        public Builder(OnlineProcessingConfig config) {
            this.config = config;
        }

        public NetworkService build() {
            return new NetworkService(config);
        }
    }
}
