/*
 * Renderer for the spray entity. It draws no model of its own, points at the default white texture
 * and passes rendering straight to the base renderer.
 */
package com.rallarel.loconautics.content.hose.spray.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * 喷射体没有自己的模型, 只走基类渲染.
 */
public class HoseSprayEntityRenderer extends EntityRenderer<HoseSprayEntity> {
    public HoseSprayEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(HoseSprayEntity entity) {
        // A vanilla texture path, returned because the base class requires one.
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }

    @Override
    public void render(HoseSprayEntity entity, float yaw, float partialTicks, PoseStack ps, MultiBufferSource buffer, int light) {
        // Nothing is added here; every call is passed to the base renderer unchanged.
        super.render(entity, yaw, partialTicks, ps, buffer, light);
    }
}
