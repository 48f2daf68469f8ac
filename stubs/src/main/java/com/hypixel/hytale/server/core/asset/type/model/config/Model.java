// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.asset.type.model.config;

/** A model an entity is drawn with. */
public record Model(String modelId, float scale) {
    public static final class ModelReference {
        public static final ModelReference DEFAULT_PLAYER_MODEL = new ModelReference(0.9f);

        private float scale;

        private ModelReference(float scale) { this.scale = scale; }
    }
}
