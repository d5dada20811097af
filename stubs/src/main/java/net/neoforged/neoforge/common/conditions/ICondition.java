// Stand-in for NeoForge: net.neoforged.neoforge.common.conditions.ICondition.
package net.neoforged.neoforge.common.conditions;

public interface ICondition {
}
