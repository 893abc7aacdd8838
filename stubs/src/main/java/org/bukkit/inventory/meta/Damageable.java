// Stand-in for the Bukkit API (org.bukkit.inventory.meta.Damageable); not the real server.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);
}
