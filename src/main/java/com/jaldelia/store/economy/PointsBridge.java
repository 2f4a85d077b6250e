/*
 * Connects the store to a separately installed Points plugin through reflection, so the store
 * needs no compile-time link to it. Detection finds the plugin through Bukkit, resolves its
 * manager object and caches Method handles for reading, adding, setting and removing points, plus
 * an optional GUI opener. Each public operation first calls isAvailable, then invokes the cached
 * handle and converts the untyped result. When Points is absent or a call fails, the operation
 * falls back to 0, false or no action.
 */
package com.jaldelia.store.economy;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridges the optional {@code Points} plugin when it is installed.
 */
public class PointsBridge {

    private static final String PLUGIN_NAME = "Points";

    private final Logger logger;
    /**
     * Only a successful tryDetect sets this to true, and the shown code never resets it. It is
     * volatile so a read from another thread sees the latest value.
     */
    private volatile boolean available;
    /**
     * Limits the bridging-failure warning to the first failed attempt, since isAvailable can retry
     * detection on every call.
     */
    private boolean warnedOnce;
    /**
     * Snapshot of the constructor's detection result, compared later by
     * becameAvailableAfterStartup.
     */
    private final boolean pointsAvailableAtStartup;

    private Object pointsPlugin;
    private Object pointsManager;
    private Method getPointsMethod;
    private Method addPointsMethod;
    private Method setPointsMethod;
    private Method removePointsMethod;
    private Object pointsGui;
    private Method guiOpenMethod;

    public PointsBridge(Logger logger) {
        this.logger = logger;
        this.available = tryDetect();
        this.pointsAvailableAtStartup = available;
    }

    /**
     * Returns false without logging when the plugin is missing or disabled. If a required lookup
     * fails part way, available stays false, so every operation's isAvailable guard keeps the
     * half-filled fields from being used.
     */
    public boolean tryDetect() {
        if (available) {
            return true;
        }
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        try {
            Class<?> pointsClass = plugin.getClass();
            Object candidate = plugin;
            try {
                // When a static getInstance exists and returns non-null, that object replaces the
                // Bukkit plugin as the receiver for later calls; invoke(null) is the reflective
                // form for a static call.
                Method getInstance = pointsClass.getMethod("getInstance");
                Object resolved = getInstance.invoke(null);
                if (resolved != null) {
                    candidate = resolved;
                }
            } catch (NoSuchMethodException ignored) {
            }
            pointsPlugin = candidate;

            Method getPointsManager = pointsClass.getMethod("getPointsManager");
            pointsManager = getPointsManager.invoke(pointsPlugin);
            if (pointsManager == null) {
                return false;
            }

            Class<?> managerClass = pointsManager.getClass();
            getPointsMethod = managerClass.getMethod("getPoints", UUID.class);
            addPointsMethod = managerClass.getMethod("addPoints", UUID.class, String.class, double.class);
            setPointsMethod = managerClass.getMethod("setPoints", UUID.class, String.class, double.class);
            // If any of these four signatures is missing, NoSuchMethodException drops control to
            // the warning branch and the bridge stays unavailable.
            removePointsMethod = managerClass.getMethod("removePoints", UUID.class, double.class);

            // The GUI is optional: a reflective failure here only clears the GUI fields and does
            // not stop the economy bridge from being enabled.
            try {
                Method getGui = pointsClass.getMethod("getGui");
                pointsGui = getGui.invoke(pointsPlugin);
                if (pointsGui != null) {
                    guiOpenMethod = pointsGui.getClass().getMethod("open", Player.class);
                }
            } catch (ReflectiveOperationException ignored) {
                pointsGui = null;
                guiOpenMethod = null;
            }

            available = true;
            logger.info("检测到 Points 插件，商店积分(Credits)将与其保持完全镜像同步。");
            return true;
        } catch (ReflectiveOperationException ex) {
            if (!warnedOnce) {
                warnedOnce = true;
                logger.log(Level.WARNING, "检测到 Points 插件但无法桥接其经济 API，将使用内置经济："
                        + ex.getMessage());
            }
            return false;
        }
    }

    public boolean isAvailable() {
        // While the bridge is unavailable, every call repeats the plugin lookup, so a Points
        // plugin enabled later is picked up on first use.
        return available || tryDetect();
    }

    /**
     * True only when detection failed in the constructor but succeeded on a later retry.
     */
    public boolean becameAvailableAfterStartup() {
        return !pointsAvailableAtStartup && available;
    }

    public double getPoints(UUID uuid) {
        if (!isAvailable()) {
            return 0D;
        }
        try {
            Object result = getPointsMethod.invoke(pointsManager, uuid);
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (ReflectiveOperationException ex) {
            logger.log(Level.WARNING, "读取 Points 积分失败：" + ex.getMessage());
            return 0D;
        }
    }

    public double addPoints(UUID uuid, String playerName, double amount) {
        if (!isAvailable()) {
            return 0D;
        }
        try {
            Object result = addPointsMethod.invoke(pointsManager, uuid, playerName, amount);
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (ReflectiveOperationException ex) {
            logger.log(Level.WARNING, "增加 Points 积分失败：" + ex.getMessage());
            return 0D;
        }
    }

    public double setPoints(UUID uuid, String playerName, double amount) {
        if (!isAvailable()) {
            return 0D;
        }
        try {
            Object result = setPointsMethod.invoke(pointsManager, uuid, playerName, amount);
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (ReflectiveOperationException ex) {
            logger.log(Level.WARNING, "设置 Points 积分失败：" + ex.getMessage());
            return 0D;
        }
    }

    public boolean removePoints(UUID uuid, double amount) {
        if (!isAvailable()) {
            return false;
        }
        try {
            Object result = removePointsMethod.invoke(pointsManager, uuid, amount);
            // Only a Boolean true counts as success; null or any other type yields false.
            return result instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException ex) {
            logger.log(Level.WARNING, "扣除 Points 积分失败：" + ex.getMessage());
            return false;
        }
    }

    public boolean openGui(Player player) {
        if (!isAvailable() || pointsGui == null || guiOpenMethod == null) {
            return false;
        }
        try {
            guiOpenMethod.invoke(pointsGui, player);
            return true;
        } catch (ReflectiveOperationException ex) {
            logger.log(Level.WARNING, "打开 Points 界面失败：" + ex.getMessage());
            return false;
        }
    }
}
