/*
 * Stand-in for the server API's SkullMeta: a player head's meta, with whose head it is.
 */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    public void setOwningPlayer(OfflinePlayer owningPlayer) {
        this.owningPlayer = owningPlayer;
    }
}
