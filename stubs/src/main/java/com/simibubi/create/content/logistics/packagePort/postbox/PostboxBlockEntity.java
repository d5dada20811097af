// Stand-in for Create: com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity.
package com.simibubi.create.content.logistics.packagePort.postbox;

public class PostboxBlockEntity {
}
