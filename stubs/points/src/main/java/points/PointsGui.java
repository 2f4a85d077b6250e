/*
 * Stand-in for the Points plug-in's GUI: shows the player's Points balance as a message.
 */
package points;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PointsGui {
    private final PointsManager pointsManager;

    public PointsGui(PointsManager pointsManager) {
        this.pointsManager = pointsManager;
    }

    public void open(Player player) {
        player.sendMessage(Component.text("Points 积分：" + pointsManager.getPoints(player.getUniqueId())));
    }
}
