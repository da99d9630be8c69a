/*
 * Rewrites the stream's uri to the status page on the same server and hands it to
 * ShoutcastInfoLoader, whose callback gets the parsed status line.
 */
package com.miletia.pianosound;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's status: asks the stream's server (same scheme, host and port) for its
 * Shoutcast /7.html status line.
 */
public class StreamInfoLoader extends ShoutcastInfoLoader {

    public StreamInfoLoader(Callback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUris) {
        try {
            URL stream = new URL(streamUris[0]);
            // The stream's path is dropped; a port of -1, which means none was given, makes the
            // new URL use the scheme's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            return super.doInBackground(statusPage.toString());
        } catch (MalformedURLException e) {
            return TrackMetadata.empty();
        }
    }
}
