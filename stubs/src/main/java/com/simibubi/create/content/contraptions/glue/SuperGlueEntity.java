// Stand-in for Create: com.simibubi.create.content.contraptions.glue.SuperGlueEntity.
package com.simibubi.create.content.contraptions.glue;

public class SuperGlueEntity {
}
