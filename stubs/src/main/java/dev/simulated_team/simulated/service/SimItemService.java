// Stand-in for Simulated: dev.simulated_team.simulated.service.SimItemService.
package dev.simulated_team.simulated.service;

public class SimItemService {
}
