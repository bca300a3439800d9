package app.util;

import android.content.Context;


import java.util.UUID;

/**
 * Class for generating unique device ID.
 */
class DeviceId {

    private UUID uuid;

    /**
     * Creates the UUID once and stores it under "device_id" in preferences; later instances read
     * it back. The class lock serializes the read-then-write of the stored id across threads.
     */
    DeviceId(Context context) {

        if (uuid == null) {
            synchronized (DeviceId.class) {
                if (uuid == null) {
                    // Check if the unique ID has been computed in the previous attempts.
                    final String uniqueIdString = PreferenceStore.getInstance().getString("device_id", null);

                    if (uniqueIdString != null) {
                        // fromString throws IllegalArgumentException if the stored value is
                        // malformed.
                        uuid = UUID.fromString(uniqueIdString);
                    } else {
                        try {
                            uuid = UUID.randomUUID();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Write the value out to the prefs file
                        PreferenceStore.getInstance().putString("device_id", uuid.toString());
                    }
                }
            }
        }
    }

    private UUID getUuid() {
        return uuid;
    }

    /**
     * Only a hash of the UUID is exposed, never the UUID itself.
     */
    String getHashedId() {
        return HashUtil.hash(this.getUuid().toString());
    }

}
