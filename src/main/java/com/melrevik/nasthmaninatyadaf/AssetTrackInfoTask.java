package com.melrevik.nasthmaninatyadaf;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of an asset. A read error gives a null result.
 */
final class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor> {

    AssetTrackInfoTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... descriptors) {
        // Closing the stream also closes the descriptor.
        try (InputStream in = descriptors[0].createInputStream()) {
            return TrackMetadata.readId3(in);
        } catch (IOException e) {
            return null;
        }
    }
}
