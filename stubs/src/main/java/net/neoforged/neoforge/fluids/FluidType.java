// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidType.
package net.neoforged.neoforge.fluids;

/** The physical properties shared by a fluid's source and flowing forms. */
public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final int lightLevel;
    private final int density;

    public FluidType(Properties properties) {
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getLightLevel(FluidStack stack) {
        return getLightLevel();
    }

    /** A fluid lighter than air (density at most 0) rises and fills containers from the top. */
    public boolean isLighterThanAir() {
        return density <= 0;
    }

    public static final class Properties {
        private int lightLevel = 0;
        private int density = 1000;
        /**
         * Temperature, viscosity, swimming, drowning and boating are kept only in Properties here;
         * FluidType never reads them and has none of NeoForge's getters for them.
         */
        private int temperature = 300;
        private int viscosity = 1000;
        private boolean canSwim = true;
        private boolean canDrown = true;
        private boolean supportsBoating = false;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }
    }
}
