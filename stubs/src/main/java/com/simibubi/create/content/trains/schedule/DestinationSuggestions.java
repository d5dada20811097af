// Stand-in for Create: com.simibubi.create.content.trains.schedule.DestinationSuggestions.
package com.simibubi.create.content.trains.schedule;

public class DestinationSuggestions {
}
