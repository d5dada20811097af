// Stand-in for Sable: dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester.HarvesterTicker.
package dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester;

public class HarvesterTicker {
}
