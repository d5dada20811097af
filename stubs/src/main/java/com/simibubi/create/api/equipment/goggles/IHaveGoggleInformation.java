// Stand-in for Create: com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation.
package com.simibubi.create.api.equipment.goggles;

public interface IHaveGoggleInformation {
}
