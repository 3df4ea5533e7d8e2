// Stub: a plain stand-in for a library over the remote-control API of Android 4.0 to 4.3, which no
// package registry serves and these machines lack. MusicV14 alone uses it.
package com.woodblockwithoutco.remotemetadataprovider.enums;

public enum MediaCommand {
    NEXT, PLAY_PAUSE, PREVIOUS
}
