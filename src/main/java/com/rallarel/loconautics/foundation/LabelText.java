package com.rallarel.loconautics.foundation;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Bridge between the two ways a label can spell colour: {@code &} codes in raw text and
 * styled components.
 *
 * <p>{@link #parse} is the input side. It turns a plain name such as {@code &3North}
 * into a coloured component.
 *
 * <p>{@link #toRaw} is the output side. It writes each segment's colour and styles back
 * as the equivalent {@code &} codes, so a coloured label survives a round trip through
 * raw text instead of flattening to one colour.
 */
public final class LabelText
{
	private LabelText()
	{
	}

	/** Turns a {@code &}-code name into a coloured component, leaving plain names alone. */
	public static Component parse(Component name)
	{
		// A component that already has a style or siblings is returned as it is, even if its text
		// contains codes, so styled labels are never parsed twice.
		boolean alreadyStyled = !name.getStyle().isEmpty() || !name.getSiblings().isEmpty();
		String raw = name.getString();
		if (alreadyStyled || (raw.indexOf('&') < 0 && raw.indexOf('§') < 0))
		{
			return name;
		}
		MutableComponent out = Component.empty();
		Style style = Style.EMPTY;
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < raw.length(); i++)
		{
			char c = raw.charAt(i);
			// Both '&' and '§' start a code. A marker at the end of the text, or one followed by
			// an unknown code letter, stays as literal text.
			ChatFormatting format =
					(c == '&' || c == '§') && i + 1 < raw.length()
							? ChatFormatting.getByCode(raw.charAt(i + 1))
							: null;
			if (format != null)
			{
				// Flush the text gathered under the old style first. Back-to-back codes therefore
				// produce no empty segments.
				if (!run.isEmpty())
				{
					out.append(Component.literal(run.toString()).withStyle(style));
				}
				run.setLength(0);
				// Reset drops every format. Any other code is applied on top of the current style.
				style = format == ChatFormatting.RESET ? Style.EMPTY : style.applyFormat(format);
				// Skip the code letter that was just consumed.
				i++;
			}
			else
			{
				run.append(c);
			}
		}
		if (!run.isEmpty())
		{
			out.append(Component.literal(run.toString()).withStyle(style));
		}
		return out;
	}

	/** Renders a label as raw text, writing each segment's styles as {@code &} codes. */
	public static String toRaw(Component label)
	{
		StringBuilder raw = new StringBuilder();
		// This is a one-element array so the visitor lambda can replace the previous style.
		Style[] previous = {Style.EMPTY};
		label.visit((style, text) ->
		{
			// Empty segments write no codes and do not become the baseline for the next segment.
			if (text.isEmpty())
			{
				return Optional.empty();
			}
			appendStyleChange(raw, previous[0], style);
			raw.append(text);
			previous[0] = style;
			return Optional.empty();
		}, Style.EMPTY);
		return raw.toString();
	}

	/**
	 * Writes the {@code &} codes that move from one style to the next. A {@code &x} code
	 * cannot drop a colour or a bold, italic, underline, strike, or obfuscated flag on its
	 * own, so when a style loses one the reset code restores the defaults and the new
	 * style is written in full.
	 */
	private static void appendStyleChange(StringBuilder raw, Style from, Style to)
	{
		boolean dropped =
				(from.getColor() != null && to.getColor() == null)
						|| (from.isBold() && !to.isBold())
						|| (from.isItalic() && !to.isItalic())
						|| (from.isUnderlined() && !to.isUnderlined())
						|| (from.isStrikethrough() && !to.isStrikethrough())
						|| (from.isObfuscated() && !to.isObfuscated());
		if (dropped)
		{
			raw.append('&').append(ChatFormatting.RESET.getChar());
			// After a reset the baseline is empty, so the colour and every flag of the new style
			// are written again.
			from = Style.EMPTY;
		}
		TextColor color = to.getColor();
		if (color != null && !color.equals(from.getColor()))
		{
			// Only a colour equal to one of the named formatting colours gets a code. Any other
			// RGB value writes no colour code.
			for (ChatFormatting format : ChatFormatting.values())
			{
				if (format.isColor() && format.getColor() == color.getValue())
				{
					raw.append('&').append(format.getChar());
					break;
				}
			}
		}
		if (to.isBold() && !from.isBold())
		{
			raw.append('&').append(ChatFormatting.BOLD.getChar());
		}
		if (to.isItalic() && !from.isItalic())
		{
			raw.append('&').append(ChatFormatting.ITALIC.getChar());
		}
		if (to.isUnderlined() && !from.isUnderlined())
		{
			raw.append('&').append(ChatFormatting.UNDERLINE.getChar());
		}
		if (to.isStrikethrough() && !from.isStrikethrough())
		{
			raw.append('&').append(ChatFormatting.STRIKETHROUGH.getChar());
		}
		if (to.isObfuscated() && !from.isObfuscated())
		{
			raw.append('&').append(ChatFormatting.OBFUSCATED.getChar());
		}
	}
}
