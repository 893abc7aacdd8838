// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.packettype.PacketType); not the real library.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            ANIMATION,
            PLAYER_INPUT,
            STEER_VEHICLE
        }
    }
}
