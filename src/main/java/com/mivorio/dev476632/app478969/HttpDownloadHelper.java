package com.mivorio.dev476632.app478969;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HttpURLConnection helpers used by FileDownloader.
 */
final class HttpDownloadHelper {

    private static final int READ_BUFFER_SIZE = 16384;

    interface ProgressCallback {
        /**
         * The largest number of bytes copied between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true when the download is to be cancelled.
         */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloadHelper() {
    }

    /**
     * Opens a connected GET request. A status of 400 or more throws an IOException such as
     * "HTTP 404".
     */
    static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status);
        }
        return connection;
    }

    /**
     * True when the response's media type (the content type before any ';') is one of types,
     * ignoring case.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int paramsStart = contentType.indexOf(';');
        String mediaType = (paramsStart >= 0 ? contentType.substring(0, paramsStart) : contentType).trim();
        for (String type : types) {
            if (mediaType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file and disconnects. The file is deleted when the callback
     * cancels the download or the copy fails, so no partial file is left to pass for a complete
     * one.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        callback.setTotalBytes(connection.getContentLength());
        // Read after setTotalBytes, since the interval may depend on the total
        int reportInterval = Math.max(1, callback.getBufferSize());
        boolean keepFile = false;
        try {
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int sinceReport = 0;
                int read;
                // Never read past the next report point, so reports are at most reportInterval apart
                while ((read = in.read(buffer, 0, Math.min(buffer.length, reportInterval - sinceReport))) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    sinceReport += read;
                    if (sinceReport >= reportInterval) {
                        sinceReport = 0;
                        if (callback.reportProgress(progressBytes)) {
                            return;
                        }
                    }
                }
            }
            keepFile = !callback.reportProgress(progressBytes);
        } finally {
            connection.disconnect();
            if (!keepFile) {
                file.delete();
            }
        }
    }
}
