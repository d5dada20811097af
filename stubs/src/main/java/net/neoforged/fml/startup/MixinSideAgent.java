// Stand-in for NeoForge: the side its loader tells Mixin, CLIENT when the start has --client, else SERVER.
package net.neoforged.fml.startup;

import java.util.Collection;
import java.util.List;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** Says the side from the command line the JVM was started with, so client mixins apply only with --client. */
public final class MixinSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return MixinAgent.client() ? MixinEnvironment.Side.CLIENT.name() : MixinEnvironment.Side.SERVER.name();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}
