// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

public interface Query<ECS> {
    boolean test(Archetype<ECS> archetype);
}
