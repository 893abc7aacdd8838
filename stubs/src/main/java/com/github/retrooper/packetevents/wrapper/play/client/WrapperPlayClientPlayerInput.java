// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput); not the real library.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

public class WrapperPlayClientPlayerInput {

    private final boolean forward;
    private final boolean backward;
    private final boolean left;
    private final boolean right;
    private final boolean jump;
    private final boolean shift;

    // Fields in wire order: forward, backward, left, right, jump, shift.
    public WrapperPlayClientPlayerInput(PacketReceiveEvent event) {
        // A missing field or a non-Boolean value throws here; the real wrapper decodes the flags
        // from the packet's bytes instead.
        this.forward = (Boolean) event.getField(0);
        this.backward = (Boolean) event.getField(1);
        this.left = (Boolean) event.getField(2);
        this.right = (Boolean) event.getField(3);
        this.jump = (Boolean) event.getField(4);
        this.shift = (Boolean) event.getField(5);
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isBackward() {
        return backward;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }

    public boolean isJump() {
        return jump;
    }

    public boolean isShift() {
        return shift;
    }
}
