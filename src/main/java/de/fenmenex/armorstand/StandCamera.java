package de.fenmenex.armorstand;

import com.hypixel.hytale.protocol.AttachedToType;
import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.MouseInputTargetType;
import com.hypixel.hytale.protocol.MouseInputType;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.PositionType;
import com.hypixel.hytale.protocol.RotationType;
import com.hypixel.hytale.protocol.ServerCameraSettings;
import com.hypixel.hytale.protocol.packets.camera.SetServerCamera;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import org.joml.Vector3f;

/**
 * The server camera used while you look at a stand ({@code SetServerCamera}):
 * a fixed view aimed AT the stand block with the player's movement frozen.
 * The {@link StandPage} panel is shown on top of it.
 */
final class StandCamera {

    /** Standing eye height the look is aimed from. */
    private static final double EYE_HEIGHT = 1.6;

    /**
     * Yaw offset added to the dead-on aim so the stand is viewed slightly
     * from the player's left. +0.30 rad ~ 17 deg.
     */
    private static final float AIM_LEFT_RAD = 0.30f;

    private StandCamera() {}

    /**
     * Point a forced first-person view from the given camera position at the stand.
     */
    static void focus(PlayerRef playerRef, double camX, double camY, double camZ, FenmenexArmorStand.StandData s) {
        try {
            if (playerRef == null || s == null) return;
            double targetX = s.bx + 0.5;
            double targetY = s.by + 1.1; // roughly face height of the stand
            double targetZ = s.bz + 0.5;
            double dx = targetX - camX;
            double dy = targetY - camY;
            double dz = targetZ - camZ;
            double horizontal = Math.hypot(dx, dz);
            // The distance is clamped to at least 0.05 so pitch stays defined when the camera is
            // right above or below the target.
            if (horizontal < 0.05) horizontal = 0.05;

            // Dead-on yaw points AT the block; the small AIM_LEFT_RAD offset
            // makes it look from the player's own left.
            float deadOnYaw = (float) Math.atan2(-dx, -dz);
            float yaw = deadOnYaw + AIM_LEFT_RAD;
            // Positive dy means the target is higher than the camera, which gives a positive
            // pitch.
            float pitch = (float) Math.atan2(dy, horizontal);
            // normalize to [-pi, pi]
            while (yaw > Math.PI) yaw -= (float) (2 * Math.PI);
            while (yaw < -Math.PI) yaw += (float) (2 * Math.PI);

            ServerCameraSettings settings = new ServerCameraSettings();
            settings.isFirstPerson = true;
            // Cursor visible so the page panel can be clicked.
            settings.displayCursor = true;
            settings.displayReticle = false;
            // The player cannot move while the camera is active.
            settings.movementMultiplier = new Vector3f(0f, 0f, 0f);
            settings.skipCharacterPhysics = true;
            settings.rotationLerpSpeed = 0.08f;
            settings.positionLerpSpeed = 0.08f;
            settings.attachedToType = AttachedToType.None;
            settings.positionType = PositionType.Custom;
            settings.position = new Position(camX, camY, camZ);
            settings.rotationType = RotationType.Custom;
            settings.rotation = new Direction(yaw, pitch, 0f);
            settings.mouseInputType = MouseInputType.LookAtTarget;
            settings.mouseInputTargetType = MouseInputTargetType.None;
            PacketHandler handler = playerRef.getPacketHandler();
            if (handler == null) return;
            // writeNoCache is used because each camera packet is built for this one player.
            handler.writeNoCache(new SetServerCamera(ClientCameraView.Custom, false, settings));
        } catch (Throwable t) {}
    }

    /** Hand camera control back to the player. */
    static void reset(PlayerRef playerRef) {
        if (playerRef == null) return;
        try {
            PacketHandler handler = playerRef.getPacketHandler();
            // On a closed connection nothing is sent, so reset is a no-op once the player is gone.
            if (handler == null || !handler.stillActive()) return; // only to a live connection
            // Null settings send the Custom view with no camera overrides, which gives control
            // back to the player.
            handler.writeNoCache(new SetServerCamera(ClientCameraView.Custom, false, null));
        } catch (Throwable ignored) {}
    }

    /** Standing eye height used for the camera position. */
    static double eyeHeight() { return EYE_HEIGHT; }
}
