// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSteerVehicle); not the real library.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

public class WrapperPlayClientSteerVehicle {

    private final float forward;
    private final float sideways;
    private final boolean jump;
    private final boolean unmount;

    // Fields in wire order: sideways, forward, jump, unmount.
    public WrapperPlayClientSteerVehicle(PacketReceiveEvent event) {
        // Values come from event fields by index here, unlike PacketEvents, which decodes them
        // from the packet buffer.
        this.sideways = (Float) event.getField(0);
        this.forward = (Float) event.getField(1);
        this.jump = (Boolean) event.getField(2);
        this.unmount = (Boolean) event.getField(3);
    }

    public float getForward() {
        return forward;
    }

    public float getSideways() {
        return sideways;
    }

    public boolean isJump() {
        return jump;
    }

    public boolean isUnmount() {
        return unmount;
    }
}
