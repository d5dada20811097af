/*
 * Wraps one fuel grade so it can be encoded as a record.
 */
package com.rallarel.loconautics.content.boiler;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A fuel grade wrapped as a codec-backed record. */
public record FuelGradeEntry(FuelGrade grade) {
    /**
     * Encodes as an object whose "grade" field holds the grade's lowercase name.
     */
    public static final Codec<FuelGradeEntry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
        FuelGrade.CODEC.fieldOf("grade").forGetter(FuelGradeEntry::grade)
    ).apply(inst, FuelGradeEntry::new));
}
