// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleSoundInstance.
package com.simibubi.create.content.decoration.steamWhistle;

import com.simibubi.create.AllSoundEvents;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A whistle's looping tone, pitched by its size, lasting while its whistle keeps it alive. */
public class WhistleSoundInstance extends AbstractTickableSoundInstance {
    private int keepAlive;

    public WhistleSoundInstance(WhistleBlock.WhistleSize size, BlockPos pos) {
        super(AllSoundEvents.STEAM.getMainEvent(), SoundSource.BLOCKS, RandomSource.create());
        looping = true;
        // In this stub pitch depends only on size (SMALL 2, MEDIUM 1.5, LARGE 1), while Create's
        // pitch also changes with the whistle's extensions.
        pitch = 2f - size.ordinal() * .5f;
        x = pos.getX() + .5;
        y = pos.getY() + .5;
        z = pos.getZ() + .5;
    }

    public void keepAlive() {
        keepAlive = 2;
    }

    public void fadeOut() {
        keepAlive = 0;
    }

    /** Each tick the tone sounds at full volume while its whistle keeps it alive, and stops once it does not. */
    @Override
    public void tick() {
        if (keepAlive-- <= 0) {
            stop();
            return;
        }
        volume = 1;
    }
}
