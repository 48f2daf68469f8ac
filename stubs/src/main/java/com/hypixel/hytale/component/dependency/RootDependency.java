// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<ECS> implements Dependency<ECS> {
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>()); }
}
