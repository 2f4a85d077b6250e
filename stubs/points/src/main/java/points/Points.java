/*
 * Stand-in for the optional Points plug-in: only the members Store's PointsBridge calls by
 * reflection (getInstance, getPointsManager, getGui).
 */
package points;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public final class Points extends JavaPlugin {
    private static Points instance;

    private PointsManager pointsManager;
    private PointsGui gui;

    public static Points getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        pointsManager = new PointsManager(new File(getDataFolder(), "points.yml"), getLogger());
        gui = new PointsGui(pointsManager);
        instance = this;
    }

    public PointsManager getPointsManager() {
        return pointsManager;
    }

    public PointsGui getGui() {
        return gui;
    }
}
