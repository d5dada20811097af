// Stand-in for Create: com.simibubi.create.foundation.render.AllInstanceTypes.
package com.simibubi.create.foundation.render;

public class AllInstanceTypes {
}
