package velverix.connection.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request over HttpURLConnection. The request methods return the response body, or the
 * error body for an error status, and keep the status for getResponseCode.
 */
public class HttpRequester {
    private int responseCode = 0;

    public HttpRequester(Context context) {
    }

    /**
     * Sends params as the query string. headers holds extra request headers as "Name: value"
     * lines, "" for none. The body is read and returned only when readBody is true, else "".
     */
    public String get(String url, String params, String headers, boolean readBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(params.length() == 0 ? url : url + "?" + params).openConnection();
        for (String header : headers.split("\n")) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
        }
        return respond(connection, readBody);
    }

    /**
     * Sends params as the request body. The body is read and returned only when readBody is
     * true, else "".
     */
    public String post(String url, String params, boolean readBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(params.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return respond(connection, readBody);
    }

    public int getResponseCode() {
        return responseCode;
    }

    private String respond(HttpURLConnection connection, boolean readBody) throws IOException {
        try {
            responseCode = connection.getResponseCode();
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (!readBody || in == null) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
