// Stub: a plain stand-in for a library over the remote-control API of Android 4.0 to 4.3, which no
// package registry serves and these machines lack. MusicV14 alone uses it.
package com.woodblockwithoutco.remotemetadataprovider.factory;

import android.content.Context;

import com.woodblockwithoutco.remotemetadataprovider.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnControlFeaturesChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnMediaPlayerDisconnectedListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.listeners.OnPlaybackStateChangeListener;

public class RemoteMetadataProviderFactory {

    public RemoteMetadataProviderFactory(Context context) {
    }

    public RemoteMetadataProviderFactory setArtworkDimensions(int width, int height) {
        return this;
    }

    /**
     * The stub drops every listener and build() gives a provider that no player reports to, so
     * none is ever called, whereas the library passes player events to them.
     */
    public RemoteMetadataProviderFactory setOnArtworkChangeListener(OnArtworkChangeListener listener) {
        return this;
    }

    public RemoteMetadataProviderFactory setOnControlFeaturesChangeListener(OnControlFeaturesChangeListener listener) {
        return this;
    }

    public RemoteMetadataProviderFactory setOnMediaPlayerDisconnectedListener(OnMediaPlayerDisconnectedListener listener) {
        return this;
    }

    public RemoteMetadataProviderFactory setOnMetadataChangeListener(OnMetadataChangeListener listener) {
        return this;
    }

    public RemoteMetadataProviderFactory setOnPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
        return this;
    }

    public RemoteMetadataProvider build() {
        return new RemoteMetadataProvider();
    }
}
