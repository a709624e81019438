/*
 * Part of the camera stand-in (see CameraStandIn): one camera of the camera file, with its
 * settings as state. The file's keys camera.<n>.<key> become this camera's settings; a handler
 * that "sets" something stores it here, and a later "get" reads it back, for as long as the
 * stand-in runs.
 */
package camera;

import java.util.HashMap;
import java.util.Map;

final class Camera {

    /**
     * The two protocol series of the app's device SDK. A DID that starts with CO or DO belongs to
     * the OV series (P2PDev picks P2PDevOVSeriesOpt by the same prefixes); every other DID to the
     * base series (P2PDevBaseOpt).
     */
    enum Series { BASE, OV }

    final String did;
    final Series series;
    private final Map<String, String> settings = new HashMap<>();
    private byte[] picture;

    Camera(String did, Map<String, String> settings) {
        this.did = did;
        this.series = did.startsWith("CO") || did.startsWith("DO") ? Series.OV : Series.BASE;
        this.settings.putAll(settings);
    }

    synchronized String get(String key) {
        String value = settings.get(key);
        return value == null ? "" : value;
    }

    synchronized void set(String key, String value) {
        settings.put(key, value);
    }

    /** A number setting; 0 when it is not set. */
    int getInt(String key) {
        String value = get(key);
        return value.isEmpty() ? 0 : Integer.decode(value.trim());
    }

    /** One H.264 I-frame of this camera's picture, made once. */
    synchronized byte[] picture() {
        if (picture == null) {
            picture = Pictures.iFrame(getInt("width"), getInt("height"), getInt("pictureColor"));
        }
        return picture;
    }
}
