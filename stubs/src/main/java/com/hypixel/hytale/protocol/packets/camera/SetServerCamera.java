// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.protocol.packets.camera;

import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ServerCameraSettings;

/** Forces a camera on the client; null settings hand the camera back. */
public record SetServerCamera(ClientCameraView view, boolean isLocked, ServerCameraSettings settings) implements Packet {
    @Override public String toString() {
        if (settings == null || settings.position == null || settings.rotation == null) return "camera reset";
        return String.format(java.util.Locale.ROOT, "camera at (%.2f, %.2f, %.2f) yaw %.1f pitch %.1f",
            settings.position.x, settings.position.y, settings.position.z,
            Math.toDegrees(settings.rotation.yaw), Math.toDegrees(settings.rotation.pitch));
    }
}
