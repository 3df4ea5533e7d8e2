/*
 * KitKat and later backend that reads and controls playback through a RemoteController tied to
 * MusicListenerService. onAttach first verifies notification-listener access, then binds the
 * service; onServiceConnected makes this object the service's listener and registers a
 * RemoteController on it. Each incoming event marks that state has arrived, so a later attach
 * while still connected calls poll and replays the stored state at once. cleanup releases the
 * binding, service and controller and runs both on destroy and on service disconnect.
 */
package com.cydanix.lyricwiki.music;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteController;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;

import com.cydanix.lyricwiki.misc.NotificationAccessException;

/**
 * {@link com.cydanix.lyricwiki.music.MusicBase MusicBase} subclass
 * used by MusicHandler on APIs 19 and above. See description of
 * {@link com.cydanix.lyricwiki.music.MusicListenerService MusicListenerService}
 * for details. Base requirement for this class to work is that a user
 * must allow LyricWiki app to get notification broadcasts from the system
 * as a notification listener. If the user didn't allow that, this class
 * throws a {@link com.cydanix.lyricwiki.misc.NotificationAccessException NotificationAccessException}
 * to the LyricWiki music handler
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
final
class MusicV19 extends MusicBase implements ServiceConnection {

    private
    Intent mIntent;

    private
    RemoteController mRemoteController;

    private
    MusicListenerService mMusicListenerService;

    private
    boolean mIsBound;

    /**
     * Set by any incoming event; until then poll would only replay the default empty state, so
     * onAttach skips it.
     */
    private
    boolean mHasMetadataBeenReceived;

    MusicV19(final int artworkWidth, final int artworkHeight) {
        super(artworkWidth, artworkHeight);
    }

    /**
     * Checks if the app is allowed to be a notification listener
     * @throws NotificationAccessException
     */
    private
    void checkIfNotificationAccessIsAllowed() throws NotificationAccessException {
        final Context context = getContext();
        // The secure setting lists enabled listener components; a substring match on the package
        // name is used, and a missing setting counts as no access.
        final String notificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        final String packageName = context.getPackageName();
        if (notificationListeners == null || !notificationListeners.contains(packageName)) {
            throw new NotificationAccessException();
        }
    }

    /**
     * Each step is guarded and nulls its field, so running cleanup twice, from
     * onServiceDisconnected and then onDestroy, repeats no release.
     */
    private
    void cleanup() {
        final Context context = getContext();
        if (mIntent != null) {
            context.stopService(mIntent);
            mIntent = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException.
        if (mIsBound) {
            context.unbindService(this);
            mIsBound = false;
        }

        if (mMusicListenerService != null) {
            mMusicListenerService.stopSelf();
            mMusicListenerService = null;
        }

        if (mRemoteController != null) {
            final AudioManager audioManager = getAudioManager();
            audioManager.unregisterRemoteController(mRemoteController);
            mRemoteController = null;
        }
    }

    @Override
    protected
    void next() {
        sendMediaKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    /*
    * Binds to the notification listener Service if it isn't
    * connected yet, otherwise resends the already received
    * music state
    */
    @Override
    protected
    void onAttach() throws NotificationAccessException {
        checkIfNotificationAccessIsAllowed();

        // A non-null service means a connection already exists, so no new bind is made; the replay
        // only happens once some event has arrived.
        if (mMusicListenerService == null) {
            final Context context = getContext();
            final Intent intent = new Intent(context, MusicListenerService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so the connection forms only while the system keeps
            // the service running as a notification listener; mIsBound records whether bindService
            // succeeded, which cleanup relies on before unbinding.
            mIsBound = context.bindService(intent, this, 0);
        } else if (mHasMetadataBeenReceived) {
            poll();
        }
    }

    @Override
    protected
    void onDestroy() {
        cleanup();
    }

    @Override
    public
    void onArtworkChanged(final Bitmap artwork) {
        // Each override sets the flag before passing on to MusicBase, which stores the value and
        // forwards it.
        mHasMetadataBeenReceived = true;

        super.onArtworkChanged(artwork);
    }

    @Override
    public
    void onControlFeaturesChanged(final boolean allowsPrevious, final boolean allowsNext) {
        mHasMetadataBeenReceived = true;

        super.onControlFeaturesChanged(allowsPrevious, allowsNext);
    }

    @Override
    public
    void onMetadataChanged(final String album, final String artist, final String track) {
        mHasMetadataBeenReceived = true;

        super.onMetadataChanged(album, artist, track);
    }

    @Override
    public
    void onMusicPaused() {
        mHasMetadataBeenReceived = true;

        super.onMusicPaused();
    }

    @Override
    public
    void onMusicPlayed() {
        mHasMetadataBeenReceived = true;

        super.onMusicPlayed();
    }

    @Override
    public
    void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        // The cast holds because MusicListenerService returns an MLSBinder for any bind whose
        // action is not the notification listener interface, and this intent carries no action.
        final MusicListenerService.MLSBinder mlsBinder = (MusicListenerService.MLSBinder) iBinder;
        mMusicListenerService = mlsBinder.getMusicListenerService();
        mMusicListenerService.setOnMusicEventListener(this);

        final Context context = getContext();
        // The service is the controller's update listener, so callbacks land in
        // MusicListenerService, which forwards them to this object.
        mRemoteController = new RemoteController(context, mMusicListenerService);
        // Artwork is requested at the constructor's size, 480 by 480 from MusicHandler.
        mRemoteController.setArtworkConfiguration(getArtworkWidth(), getArtworkHeight());

        final AudioManager audioManager = getAudioManager();
        audioManager.registerRemoteController(mRemoteController);
    }

    @Override
    public
    void onServiceDisconnected(final ComponentName componentName) {
        cleanup();
    }

    @Override
    protected
    void playAndPause() {
        sendMediaKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Override
    protected
    void previous() {
        sendMediaKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    private
    void sendMediaKeyEvent(final int keyEvent) throws IllegalArgumentException {
        // A media button is sent as a down event followed by an up event, like a physical key
        // press.
        final KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent);
        mRemoteController.sendMediaKeyEvent(keyDown);

        final KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, keyEvent);
        mRemoteController.sendMediaKeyEvent(keyUp);
    }
}
