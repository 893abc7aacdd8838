// Stand-in for the Geyser API (org.geysermc.geyser.api.GeyserApi); not the real plug-in.
package org.geysermc.geyser.api;

import java.util.UUID;

import standin.StandInServer;

public interface GeyserApi {

    boolean isBedrockPlayer(UUID uuid);

    // Bedrock players are the ones the stand-in server joined as Bedrock.
    static GeyserApi api() {
        return uuid -> StandInServer.get().isBedrock(uuid);
    }
}
