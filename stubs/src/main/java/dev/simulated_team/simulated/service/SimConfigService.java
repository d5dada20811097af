// Stand-in for Simulated: dev.simulated_team.simulated.service.SimConfigService.
package dev.simulated_team.simulated.service;

public class SimConfigService {
}
