// Stand-in for Minecraft: net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.jetbrains.annotations.Nullable;

/** A player: a living entity with an inventory, abilities, item cooldowns and an open menu. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private boolean shiftKeyDown;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.uuid = gameProfile.getId();
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
            case BODY -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Only stores the stack; Minecraft also checks the stack and runs the equip hook that
        // plays sounds.
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
            case BODY -> {
            }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        // Always right; Minecraft takes the player's chosen main arm from synced data.
        return HumanoidArm.RIGHT;
    }

    @Override
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isLocalPlayer() {
        return false;
    }

    public boolean isScoping() {
        return false;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Position, face and stack are ignored. When building is barred, Minecraft still allows a
        // stack whose can-place-on rule matches the block behind the face.
        return abilities.mayBuild;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    /** Whether the block lies within the player's reach (plus extra) from the eyes; a sub-level's block where it stands in the world. */
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        // Measured to the block's centre, whereas Minecraft measures to the nearest point of its
        // cube, so reach here is up to about 0.87 blocks shorter.
        return Sable.HELPER.distanceSquaredWithSubLevels(level(), getEyePosition(), Vec3.atCenterOf(pos)) < range * range;
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /** Whether the box lies within the player's reach of entities (plus extra) from the eyes; a box in a plot is met there by the eyes' world point. */
    public boolean canInteractWithEntity(AABB box, double extra) {
        Vec3 eye = Sable.HELPER.projectOutOfSubLevel(level(), getEyePosition());
        SubLevel sub = Sable.HELPER.getContaining(level(), box.getCenter());
        if (sub != null) eye = sub.logicalPose().transformPositionInverse(eye);
        double dx = Math.max(Math.max(box.minX() - eye.x, eye.x - box.maxX()), 0);
        double dy = Math.max(Math.max(box.minY() - eye.y, eye.y - box.maxY()), 0);
        double dz = Math.max(Math.max(box.minZ() - eye.z, eye.z - box.maxZ()), 0);
        double range = entityInteractionRange() + extra;
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /**
     * The player uses a hand on the entity: NeoForge's entity-interact event (a cancelled one answers
     * with its result), then the entity's own interaction, then the held item's use on a living entity;
     * a stack used up leaves the hand empty.
     */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // Minecraft's spectators still open the menu of an entity that provides one; here they
        // only pass.
        if (isSpectator()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = getItemInHand(hand);
        InteractionResult own = entity.interact(this, hand);
        if (own.consumesAction()) return own;
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            // Unlike in Minecraft, creative players use the held stack itself rather than a copy,
            // so it can be used up.
            InteractionResult used = stack.interactLivingEntity(this, living, hand);
            if (used.consumesAction()) {
                if (stack.isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    /** Bare-handed breaking speed; tools are not modelled. */
    public float getDestroySpeed(BlockState state) {
        return 1.0F;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        // The held item is not checked; Minecraft also allows drops when the selected stack is the
        // correct tool.
        return !state.requiresCorrectToolForDrops();
    }

    /** The block the player looks at within the distance. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    /**
     * Opens the menu and writes its extra data for this player's client, which builds its own menu of the same type
     * from that data and opens its screen, as the open-screen payload does; with no such client in this process the data goes nowhere.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        OptionalInt id = openMenu(provider);
        if (id.isPresent()) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraData.accept(buffer);
            Player client = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.getInstance().player : null;
            if (client != null && client != this && client.getUUID().equals(getUUID())) {
                MenuScreens.create(containerMenu.getType(), Minecraft.getInstance(), id.getAsInt(), provider.getDisplayName(), buffer);
            }
        }
        return id;
    }

    /** Throws the stack into the level in front of the player. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // includeThrowerName is ignored; Minecraft records the player as thrower when it is true.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        // Moves straight along the look at 0.3; Minecraft adds about 0.1 upward and a small random
        // spread.
        entity.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(entity);
        return entity;
    }
}
