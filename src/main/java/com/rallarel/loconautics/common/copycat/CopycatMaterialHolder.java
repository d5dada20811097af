package com.rallarel.loconautics.common.copycat;

/**
 * What {@link CopycatBlockLogic} asks of a block entity: hand over the
 * material store it keeps.
 */
public interface CopycatMaterialHolder {

    /**
     * Every material read and write by CopycatBlockLogic goes through the store returned here.
     */
    CopycatMaterialStore copycat();

}
