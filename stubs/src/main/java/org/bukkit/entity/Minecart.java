// Stand-in for the Bukkit API (org.bukkit.entity.Minecart); not the real server.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface Minecart extends Vehicle {

    double getMaxSpeed();

    void setMaxSpeed(double speed);

    BlockData getDisplayBlockData();

    void setDisplayBlockData(BlockData blockData);
}
