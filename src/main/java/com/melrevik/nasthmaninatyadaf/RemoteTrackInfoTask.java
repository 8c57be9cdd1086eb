package com.melrevik.nasthmaninatyadaf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tag at the start of a remote file, downloading only the tag's bytes. A fetch
 * error gives a null result.
 */
final class RemoteTrackInfoTask extends MetadataTask<String> {

    RemoteTrackInfoTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = openHttp(new URL(urls[0]));
            try (InputStream in = connection.getInputStream()) {
                return TrackMetadata.readId3(in);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
