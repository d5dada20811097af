// Stand-in for Ponder: net.createmod.ponder.api.element.InputElementBuilder.
package net.createmod.ponder.api.element;

public class InputElementBuilder {
}
