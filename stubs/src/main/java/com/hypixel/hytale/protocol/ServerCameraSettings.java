// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.protocol;

import org.joml.Vector3f;

/** The camera the server forces on a client. */
public final class ServerCameraSettings {
    public boolean isFirstPerson, displayCursor, displayReticle, skipCharacterPhysics;
    public Vector3f movementMultiplier;
    public float rotationLerpSpeed, positionLerpSpeed;
    public AttachedToType attachedToType;
    public PositionType positionType;
    public Position position;
    public RotationType rotationType;
    public Direction rotation;
    public MouseInputType mouseInputType;
    public MouseInputTargetType mouseInputTargetType;
}
