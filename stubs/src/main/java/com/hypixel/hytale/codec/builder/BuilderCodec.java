// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Builds an object from keyed text values, the way page events arrive from the client. */
public final class BuilderCodec<T> {
    private final Supplier<T> constructor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, List<Field<T, ?>> fields) {
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    public T decode(Map<String, String> values) {
        T out = constructor.get();
        for (Field<T, ?> f : fields) f.read(out, values);
        return out;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter) {
        void read(T target, Map<String, String> values) {
            String text = values.get(codec.key());
            if (text == null) {
                if (codec.required()) throw new IllegalArgumentException("missing key " + codec.key());
                return;
            }
            setter.accept(target, codec.codec().decode(text));
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> constructor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> constructor) { this.constructor = constructor; }

        /**
         * The getter is ignored here, since this stub only decodes, while the server's
         * BuilderCodec also uses each field's getter to encode objects.
         */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(constructor, List.copyOf(fields)); }
    }

    public static final class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> parent, Field<T, F> field) {
            this.parent = parent;
            this.field = field;
        }

        public Builder<T> add() {
            parent.fields.add(field);
            return parent;
        }
    }
}
