// Stand-in for Create: com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer.
package com.simibubi.create.content.kinetics.deployer;

public class DeployerFakePlayer {
}
