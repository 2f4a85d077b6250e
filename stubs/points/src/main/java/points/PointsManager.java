/*
 * Stand-in for the Points plug-in's balance keeper: a balance per UUID, rounded to 2 decimals and
 * written to points.yml in its data folder on every change.
 */
package points;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public class PointsManager {
    private final File file;
    private final Logger logger;
    private final YamlConfiguration data;

    public PointsManager(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    public double getPoints(UUID uuid) {
        return data.getDouble(uuid + ".points", 0D);
    }

    public double addPoints(UUID uuid, String playerName, double amount) {
        return setPoints(uuid, playerName, getPoints(uuid) + amount);
    }

    public double setPoints(UUID uuid, String playerName, double amount) {
        double value = Math.max(0D, Math.round(amount * 100D) / 100D);
        if (playerName != null) {
            data.set(uuid + ".name", playerName);
        }
        data.set(uuid + ".points", value);
        save();
        return value;
    }

    /** A short balance is refused with no change. */
    public boolean removePoints(UUID uuid, double amount) {
        double balance = getPoints(uuid);
        if (amount < 0 || balance < amount) {
            return false;
        }
        setPoints(uuid, null, balance - amount);
        return true;
    }

    private void save() {
        try {
            file.getParentFile().mkdirs();
            data.save(file);
        } catch (IOException ex) {
            logger.severe("无法保存 points.yml：" + ex.getMessage());
        }
    }
}
