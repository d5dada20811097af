// Stand-in for DataFixerUpper: the primitive codecs (booleans, numbers, strings) behind Codec's constants.
package com.mojang.serialization;

import java.util.function.Function;

final class PrimitiveCodec {
    interface Writer<A> { <T> T write(DynamicOps<T> ops, A value); }
    interface Reader<A> { <T> DataResult<A> read(DynamicOps<T> ops, T input); }

    private PrimitiveCodec() {
    }

    static <A> Codec<A> of(String name, Writer<A> writer, Reader<A> reader) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return DataResult.success(writer.write(ops, input)); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return reader.read(ops, input); }
            @Override public String toString() { return name; }
        };
    }

    static <A extends Number> Codec<A> number(String name, Writer<A> writer, Function<Number, A> convert) {
        return of(name, writer, new Reader<>() {
            @Override public <T> DataResult<A> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(convert); }
        });
    }
}
