// Stand-in for Create: com.simibubi.create.foundation.item.render.CustomRenderedItemModel.
package com.simibubi.create.foundation.item.render;

public class CustomRenderedItemModel {
}
