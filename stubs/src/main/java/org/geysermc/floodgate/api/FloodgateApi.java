// Stand-in for the Floodgate API (org.geysermc.floodgate.api.FloodgateApi); not the real plug-in.
package org.geysermc.floodgate.api;

import java.util.UUID;

import standin.StandInServer;

public interface FloodgateApi {

    boolean isFloodgatePlayer(UUID uuid);

    // Floodgate players are the ones the stand-in server joined as Bedrock.
    static FloodgateApi getInstance() {
        return uuid -> StandInServer.get().isBedrock(uuid);
    }
}
