/*
 * Autopilot modes, stored on carts by their enum name and read back with valueOf.
 */
package com.cysaro.freecarts.autopilot;

public enum AutopilotMode {
    FOLLOW_OWNER,
    GO_TO_DEPOT
}
