// Stand-in for Create: com.simibubi.create.content.decoration.copycat.CopycatModel.
package com.simibubi.create.content.decoration.copycat;

public class CopycatModel {
}
