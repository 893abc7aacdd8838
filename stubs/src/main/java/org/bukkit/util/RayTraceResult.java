// Stand-in for the Bukkit API (org.bukkit.util.RayTraceResult); not the real server.
package org.bukkit.util;

import java.util.Objects;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public final class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        if (hitPosition == null) {
            throw new IllegalArgumentException("Hit position is null!");
        }
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this(hitPosition, hitBlock, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity, BlockFace hitBlockFace) {
        this(hitPosition, null, hitBlockFace, hitEntity);
    }

    /**
     * There is no getHitPosition or getHitBlockFace here, although Bukkit's class has both. The
     * stored position and face show only through equals, hashCode and toString.
     */
    public Block getHitBlock() {
        return hitBlock;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RayTraceResult other)) {
            return false;
        }
        return hitPosition.equals(other.hitPosition) && Objects.equals(hitBlock, other.hitBlock)
                && Objects.equals(hitBlockFace, other.hitBlockFace) && Objects.equals(hitEntity, other.hitEntity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hitPosition, hitBlock, hitBlockFace, hitEntity);
    }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace="
                + hitBlockFace + ", hitEntity=" + hitEntity + "]";
    }
}
