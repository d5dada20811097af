// Stand-in for Create: com.simibubi.create.foundation.blockEntity.SmartBlockEntity.
package com.simibubi.create.foundation.blockEntity;

public class SmartBlockEntity {
}
