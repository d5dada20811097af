// Stand-in for Create: com.simibubi.create.content.trains.entity.Navigation.
package com.simibubi.create.content.trains.entity;

public class Navigation {
}
