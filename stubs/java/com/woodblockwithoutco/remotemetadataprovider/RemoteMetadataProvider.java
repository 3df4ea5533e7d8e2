// Stub: a plain stand-in for a library over the remote-control API of Android 4.0 to 4.3, which no
// package registry serves and these machines lack. MusicV14 alone uses it.
package com.woodblockwithoutco.remotemetadataprovider;

import com.woodblockwithoutco.remotemetadataprovider.enums.MediaCommand;

/**
 * No player reports to it and no command reaches one.
 */
public class RemoteMetadataProvider {

    public void acquireRemoteControls() {
    }

    public void dropRemoteControls(boolean destroy) {
    }

    public boolean sendMediaCommand(MediaCommand command) {
        return false;
    }

    public void sendBroadcastMediaCommand(MediaCommand command) {
    }
}
