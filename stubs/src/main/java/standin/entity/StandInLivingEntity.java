// Stand-in host: in-memory implementation of org.bukkit.entity.LivingEntity.
package standin.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import standin.StandInServer;
import standin.inventory.StandInEntityEquipment;
import standin.world.StandInWorld;

/** Health, potion effects (counted down in server ticks), equipment, leash and AI flag. */
public abstract class StandInLivingEntity extends StandInEntity implements LivingEntity {

    private double health;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<PotionEffectType, Long> effectStart = new LinkedHashMap<>();
    private final EntityEquipment equipment = new StandInEntityEquipment();
    private Entity leashHolder;
    private boolean ai = true;

    protected StandInLivingEntity(StandInWorld world, Location location, UUID uuid, double maxHealth) {
        super(world, location, uuid);
        this.health = maxHealth;
    }

    protected StandInLivingEntity(StandInWorld world, Location location, double maxHealth) {
        this(world, location, UUID.randomUUID(), maxHealth);
    }

    /** Whether damage reaches this entity (not for invulnerable ones, nor players in creative or spectator). */
    protected boolean takesDamage() {
        if (isInvulnerable()) {
            return false;
        }
        if (this instanceof HumanEntity human) {
            return human.getGameMode() != GameMode.CREATIVE && human.getGameMode() != GameMode.SPECTATOR;
        }
        return true;
    }

    /** Beyond 3 blocks a fall costs ceil(distance - 3) health, through a cancellable EntityDamageEvent (FALL). */
    @Override
    protected void causeFallDamage(float distance) {
        super.causeFallDamage(distance);
        if (distance <= 3 || !takesDamage()) {
            return;
        }
        EntityDamageEvent event = new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FALL,
                Math.ceil(distance - 3));
        callEvent(event);
        if (!event.isCancelled()) {
            damage(event.getDamage());
        }
    }

    public double getEyeHeight() {
        return height() * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        Location loc = getLocation();
        loc.setY(loc.getY() + getEyeHeight());
        return loc;
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        return world.rayTraceBlocks(eye, eye.getDirection(), maxDistance);
    }

    /**
     * Lowers health directly and, at 0, removes any entity that is not a player, without firing an
     * EntityDamageEvent or a death event, unlike the server.
     */
    public void damage(double amount) {
        if (isDead() || !takesDamage()) {
            return;
        }
        health = Math.max(0, health - amount);
        if (health == 0 && !(this instanceof HumanEntity)) {
            remove();
        }
    }

    @Override
    public double getHealth() {
        return health;
    }

    /**
     * Always overwrites any effect of the same type and returns true, whereas the server keeps an
     * existing stronger effect.
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        effectStart.put(effect.getType(), StandInServer.get().currentTick());
        return true;
    }

    /** The effect with its remaining duration; null once it has run out. */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        PotionEffect effect = effects.get(type);
        if (effect == null || effect.isInfinite()) {
            return effect;
        }
        long elapsed = StandInServer.get().currentTick() - effectStart.get(type);
        int remaining = (int) (effect.getDuration() - elapsed);
        if (remaining <= 0) {
            removePotionEffect(type);
            return null;
        }
        return new PotionEffect(type, remaining, effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(),
                effect.hasIcon());
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return getPotionEffect(type) != null;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        effectStart.remove(type);
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public boolean setLeashHolder(Entity holder) {
        if (isDead()) {
            return false;
        }
        leashHolder = holder;
        return true;
    }

    /**
     * The flag is only stored and nothing here reads it, whereas on the server false stops the
     * mob's own movement and goals.
     */
    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }
}
