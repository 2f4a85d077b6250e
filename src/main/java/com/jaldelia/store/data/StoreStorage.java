/*
 * Moves store data between store.yml and memory. loadAll parses the file into StoreData and
 * replaces every bad or missing value with a default; it moves an unreadable file aside instead of
 * failing. saveAll builds a new YAML document from the given listings and accounts and swaps it in
 * through a temporary file. Every number is stored as a string, and the private helpers parse it
 * back with fallbacks.
 */
package com.jaldelia.store.data;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.util.AmountUtil;
import com.jaldelia.store.util.ItemSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * store.yml 的读写层。
 * <p>文件结构：</p>
 * <pre>
 * next-id: '10'
 * credits:
 *   &lt;uuid&gt;:
 *     player-ID: 玩家名
 *     balance: '50'
 * '0':
 *   player-ID: 发布者名字
 *   player-UUID: &lt;uuid&gt;
 *   item-id: '01'
 *   ItemStack-name: DIAMOND_SWORD
 *   ItemStack-data: 序列化后的物品数据
 *   quantity: '1'
 *   Credits: '25'
 *   Mode: SELL
 *   Collected: '0'
 * </pre>
 */
public class StoreStorage {

    /**
     * Lives in the plugin's data folder.
     */
    private static final String FILE_NAME = "store.yml";

    /**
     * next-id and credits are the reserved top-level keys; every other all-digit top-level key is
     * a listing slot.
     */
    private static final String KEY_NEXT_ID = "next-id";
    private static final String KEY_CREDITS = "credits";

    private static final String FIELD_PLAYER_ID = "player-ID";
    private static final String FIELD_PLAYER_UUID = "player-UUID";
    private static final String FIELD_ITEM_ID = "item-id";
    private static final String FIELD_ITEM_NAME = "ItemStack-name";
    private static final String FIELD_ITEM_DATA = "ItemStack-data";
    private static final String FIELD_QUANTITY = "quantity";
    private static final String FIELD_CREDITS = "Credits";
    private static final String FIELD_MODE = "Mode";
    private static final String FIELD_COLLECTED = "Collected";
    private static final String FIELD_BALANCE = "balance";

    private final StorePlugin plugin;
    private final File file;

    public StoreStorage(StorePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
    }

    /**
     * 从磁盘加载所有商店条目与积分账户。
     */
    public StoreData loadAll() {
        List<StoreListing> listings = new ArrayList<>();
        // LinkedHashMap keeps the accounts in the order the file lists them.
        Map<UUID, CreditsAccount> credits = new LinkedHashMap<>();
        // Missing or unreadable files give empty data with next id 1; an unreadable one is kept aside.
        int nextId = 1;

        // A missing file means empty data with next id 1.
        if (!file.exists()) {
            return new StoreData(listings, credits, nextId);
        }

        YamlConfiguration config = new YamlConfiguration();
        try {
            // Any exception counts as unreadable, including YAML syntax errors.
            config.load(file);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "无法读取 " + FILE_NAME + "：" + ex.getMessage(), ex);
            // The unreadable file is moved aside, so saving the empty data cannot overwrite it.
            File broken = new File(file.getParentFile(), FILE_NAME + ".broken-" + System.currentTimeMillis());
            try {
                // The timestamp suffix gives a new name each millisecond; if the move fails, the
                // error is logged and the file stays where it is.
                Files.move(file.toPath(), broken.toPath());
                plugin.getLogger().severe("已将无法读取的 " + FILE_NAME + " 移至 " + broken.getName() + "，修复后可改回原名。");
            } catch (IOException moveEx) {
                plugin.getLogger().log(Level.SEVERE, "无法移走 " + FILE_NAME + "：" + moveEx.getMessage(), moveEx);
            }
            return new StoreData(listings, credits, nextId);
        }

        // Read as a string: "abc" falls back to 1, and "0" or "-4" are raised to 1.
        nextId = Math.max(1, parseInt(config.getString(KEY_NEXT_ID, "1"), 1));

        ConfigurationSection creditsSection = config.getConfigurationSection(KEY_CREDITS);
        if (creditsSection != null) {
            // Keys that are not UUIDs are skipped; a missing name becomes "" and a missing or bad
            // balance becomes 0 through parseDouble.
            for (String key : creditsSection.getKeys(false)) {
                UUID uuid = parseUuid(key);
                if (uuid == null) {
                    plugin.getLogger().warning(FILE_NAME + " 的 " + KEY_CREDITS + " 节点中存在无效的 UUID 键，已跳过：" + key);
                    continue;
                }
                String base = KEY_CREDITS + "." + key;
                String playerName = config.getString(base + "." + FIELD_PLAYER_ID, "");
                double balance = parseDouble(config.getString(base + "." + FIELD_BALANCE, "0"), 0.0D);
                credits.put(uuid, new CreditsAccount(uuid, playerName, balance));
            }
        }

        int maxId = 0;
        // Only top-level keys are visited; isNumeric filters out next-id and credits.
        for (String key : config.getKeys(false)) {
            if (!isNumeric(key)) {
                continue;
            }
            // parseInt gives -1 for digit strings too large for int, such as "99999999999", and
            // those keys are skipped.
            int slot = parseInt(key, -1);
            if (slot < 0) {
                continue;
            }
            // A numeric key holding a plain value instead of a section is skipped.
            ConfigurationSection section = config.getConfigurationSection(key);
            if (section == null) {
                continue;
            }

            String ownerName = section.getString(FIELD_PLAYER_ID, "");
            UUID ownerUuid = parseUuid(section.getString(FIELD_PLAYER_UUID, ""));
            // The default id is slot + 1 padded to two digits: slot 0 → "01", slot 9 → "10".
            String itemId = section.getString(FIELD_ITEM_ID, String.format("%02d", slot + 1));
            // Used only when the UUID is absent or invalid and a name exists;
            // getOfflinePlayerIfCached consults only players the server has cached and returns
            // null otherwise.
            if (ownerUuid == null && !ownerName.isBlank()) {
                ownerUuid = resolveUuidByName(ownerName);
                if (ownerUuid != null) {
                    plugin.getLogger().info("商品 " + itemId + " 缺少 player-UUID，已按发布者名字补全：" + ownerUuid);
                } else {
                    plugin.getLogger().warning("商品 " + itemId + " 缺少 player-UUID 且无法按名字解析发布者，"
                            + "该商品将无法交易。");
                }
            }
            String itemName = section.getString(FIELD_ITEM_NAME, "Unknown");
            int quantity = parseInt(section.getString(FIELD_QUANTITY, "1"), 1);
            double price = parseDouble(section.getString(FIELD_CREDITS, "0"), 0.0D);
            StoreListing.Mode mode = StoreListing.Mode.parse(section.getString(FIELD_MODE, "SELL"));
            int collected = parseInt(section.getString(FIELD_COLLECTED, "0"), 0);

            // When deserialize yields null, the item is rebuilt from the stored name as a
            // single-item stack of that material; DIAMOND_SWORD gives one plain diamond sword, and
            // an unknown name gives STONE.
            ItemStack itemStack = ItemSerializer.deserialize(section.getString(FIELD_ITEM_DATA, ""));
            if (itemStack == null) {
                Material material = Material.matchMaterial(itemName);
                itemStack = material == null ? new ItemStack(Material.STONE) : new ItemStack(material);
            }

            listings.add(new StoreListing(slot, itemId, ownerUuid, ownerName, itemStack, itemName, mode, quantity, price,
                    collected));

            // Item ids that are not numbers count as 0; with ids "01" and "07", maxId ends at 7.
            maxId = Math.max(maxId, parseInt(itemId, 0));
        }

        // Sorted by slot because the keys come back in file order.
        listings.sort((a, b) -> Integer.compare(a.getSlot(), b.getSlot()));
        // The larger of the stored next-id and maxId + 1 wins: next-id 3 with an item "07" gives
        // 8.
        return new StoreData(listings, credits, Math.max(nextId, maxId + 1));
    }

    /**
     * 将店铺条目与积分账户写入磁盘。
     */
    public void saveAll(Collection<StoreListing> listings, Collection<CreditsAccount> credits,
                        int nextItemId) {
        // A new document is built on each save, so anything no longer in the given collections
        // disappears from the file.
        YamlConfiguration config = new YamlConfiguration();

        // Numbers are written as strings, which loadAll reads back through getString.
        config.set(KEY_NEXT_ID, String.valueOf(nextItemId));

        for (CreditsAccount account : credits) {
            String base = KEY_CREDITS + "." + account.getUuid();
            // A null name is left out, and loadAll then reads it as "".
            if (account.getPlayerName() != null) {
                config.set(base + "." + FIELD_PLAYER_ID, account.getPlayerName());
            }
            config.set(base + "." + FIELD_BALANCE, AmountUtil.format(account.getCredits()));
        }

        for (StoreListing listing : listings) {
            // The slot becomes the section key; two listings with the same slot write into one
            // section, and the later values win.
            String base = String.valueOf(listing.getSlot());

            if (listing.getOwnerName() != null) {
                config.set(base + "." + FIELD_PLAYER_ID, listing.getOwnerName());
            }
            if (listing.getOwnerUuid() != null) {
                config.set(base + "." + FIELD_PLAYER_UUID, listing.getOwnerUuid().toString());
            }
            config.set(base + "." + FIELD_ITEM_ID, listing.getItemId());
            config.set(base + "." + FIELD_ITEM_NAME, listing.getItemStackName());
            // The name is written next to the serialized data so that loadAll can rebuild the item
            // from it if the data cannot be restored.
            config.set(base + "." + FIELD_ITEM_DATA, ItemSerializer.serialize(listing.getItemStack()));
            config.set(base + "." + FIELD_QUANTITY, String.valueOf(listing.getQuantity()));
            config.set(base + "." + FIELD_CREDITS, AmountUtil.format(listing.getCredits()));
            config.set(base + "." + FIELD_MODE, listing.getMode().name());
            config.set(base + "." + FIELD_COLLECTED, String.valueOf(listing.getCollected()));
        }

        File folder = plugin.getDataFolder();
        // A failure here is only logged, and the save below is still attempted.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("无法创建插件数据目录：" + folder.getAbsolutePath());
        }
        // store.yml is replaced only after the temporary file was written completely; on an
        // IOException the old file stays and the temporary file is deleted.
        File tempFile = new File(folder, FILE_NAME + ".tmp");
        try {
            config.save(tempFile);
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "无法保存 " + FILE_NAME + "：" + ex.getMessage(), ex);
            if (tempFile.exists() && !tempFile.delete()) {
                plugin.getLogger().warning("无法删除临时文件：" + tempFile.getAbsolutePath());
            }
        }
    }

    /**
     * Returns true only for non-empty strings made entirely of digits: "12" is true, while "-1",
     * "1a" and "" are false.
     */
    private boolean isNumeric(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null, blank or malformed input gives null; surrounding spaces are trimmed first.
     */
    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private UUID resolveUuidByName(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return null;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(playerName.trim());
        return offline == null ? null : offline.getUniqueId();
    }

    /**
     * The input is trimmed; null, non-numbers and values outside the int range give the fallback.
     */
    private int parseInt(String raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Non-numbers and NaN or infinite values give the fallback; any other value is rounded by
     * AmountUtil.round and raised to at least 0, so "-5" → 0.
     */
    private double parseDouble(String raw, double fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? Math.max(0D, AmountUtil.round(value)) : fallback;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
