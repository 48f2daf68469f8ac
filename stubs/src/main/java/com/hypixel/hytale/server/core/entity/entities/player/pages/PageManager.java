// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page one player sees, kept the way the client keeps it: a flat map of elements by
 * selector. Documents come from the asset packs (Common/UI/Custom); every "#Id" they hold
 * becomes an element, under "selector[i] " when appended as the i-th child of selector.
 */
public final class PageManager {
    private static final Map<String, String> DOCUMENTS = new ConcurrentHashMap<>();
    private static final Pattern ID = Pattern.compile("#(\\w+)");

    private InteractiveCustomUIPage<?> page;
    private final Map<String, Map<String, Object>> elements = new TreeMap<>();
    private final Map<String, Integer> children = new HashMap<>();
    private final Map<String, Map<String, String>> bindings = new TreeMap<>();

    /** A page document of a loaded asset pack, by its path below Common/UI/Custom. */
    public static void addDocument(String path, String text) { DOCUMENTS.put(path, text); }

    public static void clearDocuments() { DOCUMENTS.clear(); }

    /** Builds the page and shows it in place of any other. */
    public synchronized void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, cmd, events, store);
        this.page = null;
        reset();
        apply(cmd, events);
        this.page = page;
    }

    public synchronized InteractiveCustomUIPage<?> getPage() { return page; }

    synchronized void update(InteractiveCustomUIPage<?> from, UICommandBuilder cmd, UIEventBuilder events, boolean clear) {
        if (page != from) return;
        if (clear) reset();
        apply(cmd, events);
    }

    synchronized void close(InteractiveCustomUIPage<?> from) {
        if (page != from) return;
        page = null;
        reset();
    }

    /** The player uses an element: its bound data goes to the page. */
    public void click(Ref<EntityStore> ref, Store<EntityStore> store, String selector) {
        InteractiveCustomUIPage<?> shown;
        Map<String, String> data;
        synchronized (this) {
            shown = page;
            if (shown == null) throw new IllegalStateException("no page is open");
            data = bindings.get(selector);
            if (data == null) throw new IllegalArgumentException("nothing to click at " + selector);
            if (Boolean.FALSE.equals(elements.get(selector).get("Visible"))) throw new IllegalArgumentException(selector + " is hidden");
        }
        shown.receive(ref, store, data);
    }

    /** The player closes the page (escape key). */
    public void dismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        InteractiveCustomUIPage<?> shown;
        synchronized (this) {
            shown = page;
            page = null;
            reset();
        }
        if (shown != null) shown.onDismiss(ref, store);
    }

    /** One line per element that has properties or a binding. */
    public synchronized List<String> describe() {
        List<String> out = new ArrayList<>();
        elements.forEach((selector, props) -> {
            Map<String, String> data = bindings.get(selector);
            if (props.isEmpty() && data == null) return;
            out.add(selector + (props.isEmpty() ? "" : " " + props) + (data == null ? "" : " -> " + data));
        });
        return out;
    }

    private void reset() {
        elements.clear();
        children.clear();
        bindings.clear();
    }

    private void apply(UICommandBuilder cmd, UIEventBuilder events) {
        for (UICommandBuilder.Command c : cmd.getCommands()) {
            String selector = c.selector();
            switch (c.kind()) {
                case "append" -> {
                    String text = DOCUMENTS.get((String) c.value());
                    if (text == null) throw new IllegalArgumentException("no UI document " + c.value());
                    String prefix = "";
                    if (selector != null) {
                        require(selector);
                        prefix = selector + "[" + (children.merge(selector, 1, Integer::sum) - 1) + "] ";
                    }
                    Matcher m = ID.matcher(text);
                    while (m.find()) elements.put(prefix + "#" + m.group(1), new TreeMap<>());
                }
                case "set" -> {
                    int dot = selector.lastIndexOf('.');
                    String element = selector.substring(0, dot);
                    require(element);
                    elements.get(element).put(selector.substring(dot + 1), c.value());
                }
                default -> {
                    require(selector);
                    String prefix = selector + "[";
                    elements.keySet().removeIf(k -> k.startsWith(prefix));
                    bindings.keySet().removeIf(k -> k.startsWith(prefix));
                    children.remove(selector);
                }
            }
        }
        for (UIEventBuilder.Binding b : events.getBindings()) {
            require(b.selector());
            bindings.put(b.selector(), b.data().values());
        }
    }

    private void require(String selector) {
        if (!elements.containsKey(selector)) throw new IllegalArgumentException("no element " + selector + " on the page");
    }
}
