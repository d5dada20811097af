/*
 * Adds a "spawn" branch to a command tree that either gives the calling player a relocator item
 * holding cart structures or places a boiler structure read from the game folder. For the default
 * cart, the structure comes from TrainStructures and is copied once per count through
 * withKnuckleEnds. That copy is lengthened along z, and stone and knuckle blocks are appended at
 * both ends using paletteIndex and blockAt. The copies are then packed into a relocator with their
 * consist length. Each executor refuses a source that is not a player and returns 0 on failure and
 * 1 on success.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.content.relocator.RelocatorItemData;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.spawn.TrainStructures;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.loading.FMLPaths;

public final class SpawnCartCommand {

	/**
	 * upper bound of the count argument, so brigadier rejects anything outside 1 to 64 before give
	 * runs
	 */
	private static final int MAX_CARTS = 64;

	// blocks added at each end of a cart: a stone and, beyond it, a knuckle
	private static final int END_DEPTH = 2;

	private SpawnCartCommand() {}

	public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
		root.then(Commands.literal("spawn")
				// hands back the default cart in a relocator so it can be placed on track by hand
				.executes(ctx -> give(ctx.getSource(), 1))
				// a rake of several carts in one relocator, same default cart, same ends at each
				.then(Commands.argument("count", IntegerArgumentType.integer(1, MAX_CARTS))
						.executes(ctx -> give(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count"))))
				.then(Commands.literal("boiler")
						.executes(ctx -> placeBoiler(ctx.getSource())))
				// the boiler as a cart in a relocator, to be put down on a track by hand
				.then(Commands.literal("boilercart")
						.executes(ctx -> giveBoilerCart(ctx.getSource()))));
	}

	/**
	 * works on a copy, so the structure handed in is left unchanged and each call returns a
	 * separate tag that the relocator can hold
	 */
	private static CompoundTag withKnuckleEnds(CompoundTag base) {
		CompoundTag tag = base.copy();
		// index 2 of size is the z extent, grown by two ends, for example a length of 5 becomes 9
		ListTag size = tag.getList("size", Tag.TAG_INT);
		int length = size.getInt(2);
		size.set(2, IntTag.valueOf(length + END_DEPTH * 2));

		// everything steps out by END_DEPTH so the cart stays at the same spot in the strip
		ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
		// shifting every block's z by END_DEPTH frees z 0 and 1 for the front end, so a block at z
		// 0 moves to z 2
		for (int i = 0; i < blocks.size(); i++) {
			ListTag pos = blocks.getCompound(i).getList("pos", Tag.TAG_INT);
			pos.set(2, IntTag.valueOf(pos.getInt(2) + END_DEPTH));
		}

		ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
		// each index is looked up or appended once, so the cart's own palette entries keep their
		// numbers
		int stone = paletteIndex(palette, Blocks.STONE.defaultBlockState());
		BlockState knuckle = LoconauticsRegistries.KNUCKLE.get().defaultBlockState();
		int northKnuckle = paletteIndex(palette, knuckle.setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
		int southKnuckle = paletteIndex(palette, knuckle.setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));

		// with length 5, last is 8: stone at 7 and knuckle at 8, stone at 1 and knuckle at 0, and
		// the cart itself fills 2 to 6
		int last = length + END_DEPTH * 2 - 1;
		// a stone next to the cart at either end, the outermost block a knuckle facing away from it
		blocks.add(blockAt(last - 1, stone));
		blocks.add(blockAt(last, southKnuckle));
		blocks.add(blockAt(1, stone));
		blocks.add(blockAt(0, northKnuckle));

		// putting the lists back matters when a key was absent, because getList then returns a new
		// empty list that is not stored in the tag
		tag.put("palette", palette);
		tag.put("blocks", blocks);
		return tag;
	}

	/**
	 * compares the serialized state by tag equality, returns the first match, and appends the
	 * entry when nothing matches so the returned index is always valid
	 */
	private static int paletteIndex(ListTag palette, BlockState state) {
		CompoundTag entry = NbtUtils.writeBlockState(state);
		int found = palette.indexOf(entry);
		if (found >= 0) return found;
		palette.add(entry);
		return palette.size() - 1;
	}

	/**
	 * every added block sits at x 0, y 0, so the ends sit at x 0, y 0 along the strip and only z
	 * varies
	 */
	private static CompoundTag blockAt(int z, int paletteIndex) {
		CompoundTag block = new CompoundTag();
		ListTag pos = new ListTag();
		pos.add(IntTag.valueOf(0));
		pos.add(IntTag.valueOf(0));
		pos.add(IntTag.valueOf(z));
		block.put("pos", pos);
		block.putInt("state", paletteIndex);
		return block;
	}

	// reads boiler.nbt from the game's schematics folder, places it on the ground in front of
	// the player and randomizes the frequencies of the blocks aboard
	private static int placeBoiler(CommandSourceStack source) {
		// a console or command block source has no position or facing to work from
		if (!(source.getEntity() instanceof ServerPlayer player)) {
			source.sendFailure(Component.literal("only a player has a front to place the boiler in"));
			return 0;
		}
		// resolves to the schematics folder under the game directory, not inside the mod jar
		Path file = FMLPaths.GAMEDIR.get().resolve("schematics").resolve("boiler.nbt");
		if (!Files.isRegularFile(file)) {
			source.sendFailure(Component.literal("no boiler.nbt in the schematics folder"));
			return 0;
		}
		ServerLevel level = source.getLevel();
		StructureTemplate template = new StructureTemplate();
		try {
			// the file is read as gzip-compressed NBT with no size limit, and a read error ends
			// the command with its message
			template.load(level.holderLookup(Registries.BLOCK), NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
		} catch (IOException e) {
			source.sendFailure(Component.literal("could not read boiler.nbt, " + e.getMessage()));
			return 0;
		}
		Vec3i size = template.getSize();
		// the step ahead grows with the larger horizontal size, for example a 7 by 5 template
		// gives 2 + 7/2 = 5 blocks ahead
		BlockPos front = player.blockPosition().relative(player.getDirection(), 2 + Math.max(size.getX(), size.getZ()) / 2);
		// integer halves centre the template on front, for 7 by 5 the origin moves 3 back in x and
		// 2 back in z
		BlockPos origin = front.offset(-size.getX() / 2, 0, -size.getZ() / 2);
		StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(true);
		template.placeInWorld(level, origin, origin, settings, level.random, Block.UPDATE_ALL);
		// runs after placement with the same settings and origin, so it sees the blocks that were
		// just put down
		TrainStructures.randomizeFrequencies(level, template, settings, origin);
		source.sendSuccess(() -> Component.literal("boiler placed in front of you").withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	// hands the player the boiler cart structure from the mod jar in a relocator
	private static int giveBoilerCart(CommandSourceStack source) {
		if (!(source.getEntity() instanceof ServerPlayer player)) {
			source.sendFailure(Component.literal("only a player can be handed a cart"));
			return 0;
		}
		ServerLevel level = source.getLevel();
		CompoundTag structure = TrainStructures.boilerCart(level);
		if (structure == null) {
			source.sendFailure(Component.literal("the boiler cart structure is missing from the mod jar"));
			return 0;
		}
		// a single, immutable entry, since the boiler cart gets no added ends
		List<CompoundTag> carts = List.of(structure);
		ItemStack relocator = RelocatorItemData.forStored(UUID.randomUUID(), "Boiler Cart", carts,
				TrainStructures.consistLength(level, carts));
		// add returns false when the inventory has no room, and the item is dropped instead so it
		// is not lost
		if (!player.getInventory().add(relocator)) player.drop(relocator, false);
		source.sendSuccess(() -> Component.literal("boiler cart in hand, right click a track to put it down")
				.withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	private static int give(CommandSourceStack source, int count) {
		if (!(source.getEntity() instanceof ServerPlayer player)) {
			source.sendFailure(Component.literal("only a player can be handed a cart"));
			return 0;
		}
		ServerLevel level = source.getLevel();
		CompoundTag structure = TrainStructures.defaultCart(level);
		if (structure == null) {
			source.sendFailure(Component.literal("the default cart structure is missing from the mod jar"));
			return 0;
		}
		// the same default cart once per count, each with its own ends
		List<CompoundTag> carts = new ArrayList<>();
		// withKnuckleEnds is called per cart, so no two carts in the rake share a tag
		for (int i = 0; i < count; i++) carts.add(withKnuckleEnds(structure));
		ItemStack relocator = RelocatorItemData.forStored(UUID.randomUUID(), count == 1 ? "Test Cart" : "Test Rake",
				carts, TrainStructures.consistLength(level, carts));
		if (!player.getInventory().add(relocator)) player.drop(relocator, false);
		source.sendSuccess(() -> Component.literal(count + " test cart" + (count == 1 ? "" : "s")
				+ " in hand, right click a track to put " + (count == 1 ? "it" : "them") + " down")
				.withStyle(ChatFormatting.GREEN), false);
		// succeeds with 1 whatever the count, not with the number of carts
		return 1;
	}
}
