/*
 * Builds ExoPlayer media source factories, media items and DRM setup for video streams. A factory
 * is chosen from a MIME type, or from the content type inferred from the URI, and every factory
 * reads over HTTP through a fresh DefaultHttpDataSource. configureDrm installs one Widevine
 * session manager on a given factory, requesting the "L3" security level and using a licence URL.
 * createMediaItem turns a path into a file, asset or external-storage URI. The activity is used to
 * open assets, and streamId only labels log messages.
 */
package telvator;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.DummyExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.InputStream;

public final class MediaSourceCreator {

    public final Activity activity;
    public int streamId;

    public MediaSourceCreator(Activity activity, int streamId) {
        this.activity = activity;
        this.streamId = streamId;

        HisLog.log(1, "MediaSourceCreator initialized");

    }

    /**
     * Static, so it needs no instance. It replaces the factory's DRM session manager provider.
     */
    public static void configureDrm(MediaSourceFactory mediaSourceFactory, String licenseURL, Pair<String, String> keyRequestPropertiesData) {

        /****************************************** Force Android to use Level 3 *****************************************/

        ExoMediaDrm.Provider mediaDrmProvider = uuid -> {

            try {

                HisLog.log(1, "HISDRMManager applying L3 security level");

                FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);

                // The property is set straight after creation, before any session is opened on
                // this instance.
                mediaDrm.setPropertyString("securityLevel", "L3");

                return mediaDrm;


            } catch (UnsupportedDrmException e) {
                HisLog.log(4, "Failed to instantiate a FrameworkMediaDrm for uuid: " + uuid + ".");
            }

            return new DummyExoMediaDrm();
        };

        HttpMediaDrmCallback httpDrmCallback = new HttpMediaDrmCallback(licenseURL, new DefaultHttpDataSource.Factory());


        /********* If any key request properties are set, set them *********/

        if (keyRequestPropertiesData != null && !keyRequestPropertiesData.first.equals("") && !keyRequestPropertiesData.second.equals("")) {

            httpDrmCallback.setKeyRequestProperty(keyRequestPropertiesData.first, keyRequestPropertiesData.second);

        }

        // Multi-session is enabled, and the provider below returns this same manager for every
        // media item.
        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, mediaDrmProvider).setMultiSession(true).build(httpDrmCallback);

        DrmSessionManagerProvider drmSessionManagerProvider = mediaItem -> drmSessionManager;

        mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);

    }

    public final MediaSourceFactory createFactoryForUri(String videoURI) throws Exception {
        // Util.inferContentType works from the URI path, so "a.mpd" gives TYPE_DASH, "a.m3u8"
        // gives TYPE_HLS and "a.mp4" gives TYPE_OTHER. A type such as smooth streaming reaches the
        // default branch and throws.
        @C.ContentType int type = Util.inferContentType(Uri.parse(videoURI));
        switch (type) {
            case C.TYPE_DASH: {
                return new DashMediaSource.Factory(this::createHttpDataSource);
            }
            case C.TYPE_HLS: {
                // HlsMediaSource.Factory has more than one single-argument constructor. The cast
                // picks the DataSource.Factory one for the method reference.
                return new HlsMediaSource.Factory((DataSource.Factory) this::createHttpDataSource);
            }
            case C.TYPE_OTHER: {
                return new ProgressiveMediaSource.Factory(this::createHttpDataSource);
            }
            default: {
                throw new Exception("Invalid streaming protocol: '" + type + "'");
            }
        }
    }

    /**
     * A null mimeType throws NullPointerException from the string switch. Any MIME type other than
     * DASH or HLS falls back to inference from the URI.
     */
    public final MediaSourceFactory createMediaSourceFactory(String videoURI, String mimeType) throws Exception {
        switch (mimeType) {
            case MimeTypes.APPLICATION_MPD:
                return new DashMediaSource.Factory(this::createHttpDataSource);
            case MimeTypes.APPLICATION_M3U8:
                return new HlsMediaSource.Factory((DataSource.Factory) this::createHttpDataSource);
            default:
                return createFactoryForUri(videoURI);
        }
    }

    public final HttpDataSource createHttpDataSource() {
        // Each call builds a new factory with default settings, so data sources share no
        // configuration.
        return new DefaultHttpDataSource.Factory().createDataSource();
    }


    // Looks the stream up as a local file, then as an app asset, then on external storage.
    public final MediaItem createMediaItem(String videoURI) {
        // "!/assets/" is 9 characters, so "app.apk!/assets/clip.mp4" gives "clip.mp4". Without the
        // marker, lastIndexOf returns -1 and the cut starts at 8: "/sdcard/movie.mp4" gives
        // "movie.mp4", and an input shorter than 8 characters throws here, outside the try.
        String fileName = videoURI.substring(videoURI.lastIndexOf("!/assets/") + 9);
        Uri uri;

        try {
            File file = new File(videoURI);
            if (file.exists()) {
                uri = Uri.parse(videoURI);
            } else {
                // Opening the asset only tests that it exists, and the stream is closed at once. A
                // missing asset throws and leads to the external-storage lookup.
                InputStream is = activity.getAssets().open(fileName);
                is.close();
                uri = Uri.parse("file:///android_asset/" + fileName);
            }
        } catch (Exception e) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName);

            if (file.exists()) {
                uri = Uri.fromFile(file);
            } else {
                HisLog.log(4, "Stream " + streamId + ", INVALID FILE: " + fileName);
                // If none of the three lookups succeeds, a URI made from the message text is
                // returned instead of an exception.
                uri = Uri.parse("INVALID FILE: " + fileName);
            }
        }

        return MediaItem.fromUri(uri);
    }
}
