/*
 * Sets up the store plugin when the server enables it and tears it down on disable, and reads its
 * settings from config.yml. onEnable creates the services in a fixed order, loads stored data,
 * then registers the command and listeners and may schedule a repeating save. onDisable cancels
 * that save, clears pending input and writes the data a final time. The other classes reach the
 * shared managers through the getters, and they read settings through the config methods, which
 * clamp their values.
 */
package com.jaldelia.store;

import com.jaldelia.store.command.StoreCommand;
import com.jaldelia.store.data.StoreStorage;
import com.jaldelia.store.economy.PointsBridge;
import com.jaldelia.store.gui.StoreGui;
import com.jaldelia.store.input.InputManager;
import com.jaldelia.store.listener.ChatInputListener;
import com.jaldelia.store.listener.CommandBlockListener;
import com.jaldelia.store.listener.PlayerJoinListener;
import com.jaldelia.store.listener.PluginHookListener;
import com.jaldelia.store.listener.StoreGuiListener;
import com.jaldelia.store.manager.CreditsManager;
import com.jaldelia.store.manager.StoreManager;
import com.jaldelia.store.manager.TradeManager;
import com.jaldelia.store.util.MessageService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 商店插件入口。负责搭建依赖图、注册命令与监听器、启动自动保存。
 */
public final class StorePlugin extends JavaPlugin {

    /**
     * These are assigned only in onEnable; onDisable checks the two it uses for null before
     * calling them.
     */
    private MessageService messages;
    private StoreStorage storage;
    private PointsBridge pointsBridge;
    private CreditsManager creditsManager;
    private StoreManager storeManager;
    private TradeManager tradeManager;
    private InputManager inputManager;
    private StoreGui gui;

    /**
     * A value of -1 means no repeating save task exists; it is set only when the interval is
     * positive and is reset on disable.
     */
    private int autoSaveTaskId = -1;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml if none exists, before any of the getters below read
        // settings.
        saveDefaultConfig();

        this.messages = new MessageService(this);
        this.storage = new StoreStorage(this);
        this.pointsBridge = new PointsBridge(getLogger());
        this.creditsManager = new CreditsManager(this, pointsBridge);
        this.storeManager = new StoreManager(this, storage, creditsManager);
        // The stored data is loaded before the credits sync and before TradeManager is built, so
        // both come after the data is in memory.
        this.storeManager.load();
        this.creditsManager.syncOnPointsAvailable();
        this.tradeManager = new TradeManager(this, storeManager, creditsManager);
        this.inputManager = new InputManager(this);
        this.gui = new StoreGui(this);

        // The command and listeners are registered only after every manager exists, because they
        // receive this plugin and reach the managers through its getters.
        registerCommand();
        registerListeners();
        startAutoSave();

        getLogger().info("Store 商店插件 " + getPluginMeta().getVersion() + " 已启用。");
    }

    @Override
    public void onDisable() {
        // The timer is cancelled before the final save, so no scheduled save follows it.
        if (autoSaveTaskId != -1) {
            getServer().getScheduler().cancelTask(autoSaveTaskId);
            autoSaveTaskId = -1;
        }
        if (inputManager != null) {
            inputManager.clearAll();
        }
        // This final save runs even when auto-save is turned off.
        if (storeManager != null) {
            storeManager.save();
        }
    }

    private void registerCommand() {
        // getCommand returns null when store is not declared in plugin.yml; the command is then
        // skipped and enabling continues.
        PluginCommand command = getCommand("store");
        if (command == null) {
            getLogger().severe("无法注册命令 store，请检查 plugin.yml！");
            return;
        }
        // One instance serves as both executor and tab completer.
        StoreCommand executor = new StoreCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new StoreGuiListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatInputListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandBlockListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PluginHookListener(this), this);
    }

    private void startAutoSave() {
        // The interval is in seconds and defaults to 300; zero or a negative value turns auto-save
        // off.
        int intervalSeconds = getAutoSaveInterval();
        if (intervalSeconds <= 0) {
            return;
        }
        // A second is 20 ticks, so 300 s gives 6000 ticks, used both as the first delay and as the
        // period; the long multiply avoids int overflow.
        long ticks = intervalSeconds * 20L;
        autoSaveTaskId = getServer().getScheduler()
                .runTaskTimer(this, storeManager::save, ticks, ticks)
                .getTaskId();
    }

    // ------------------------- 访问器 -------------------------

    public MessageService getMessages() {
        return messages;
    }

    public CreditsManager getCreditsManager() {
        return creditsManager;
    }

    public StoreManager getStoreManager() {
        return storeManager;
    }

    public TradeManager getTradeManager() {
        return tradeManager;
    }

    public InputManager getInputManager() {
        return inputManager;
    }

    public StoreGui getGui() {
        return gui;
    }

    // ------------------------- 配置项 -------------------------

    public double getStartingCredits() {
        return getConfig().getDouble("settings.starting-credits", 0.0D);
    }

    public int getItemsPerPage() {
        // Clamped to 1..CONTENT_SIZE: 0 becomes 1, and anything above CONTENT_SIZE becomes
        // CONTENT_SIZE.
        int value = getConfig().getInt("settings.items-per-page", StoreGui.CONTENT_SIZE);
        return Math.max(1, Math.min(StoreGui.CONTENT_SIZE, value));
    }

    public int getAutoSaveInterval() {
        return getConfig().getInt("settings.auto-save-interval", 300);
    }

    /**
     * @return 发布手续费比例（0–100），默认 5。
     */
    public double getPublishFeePercent() {
        return clampPercent(getConfig().getDouble("fees.publish-percent", 5.0D));
    }

    /**
     * @return 购买手续费比例（0–100），默认 5。
     */
    public double getPurchaseFeePercent() {
        return clampPercent(getConfig().getDouble("fees.purchase-percent", 5.0D));
    }

    /**
     * NaN, infinities, zero and negatives give 0, and values above 100 are capped: -3 → 0, 150 →
     * 100, 2.5 stays 2.5.
     */
    private static double clampPercent(double percent) {
        if (!Double.isFinite(percent) || percent <= 0) {
            return 0D;
        }
        return Math.min(100D, percent);
    }

    public boolean isBlockChatAndCommands() {
        return getConfig().getBoolean("settings.block-chat-and-commands", true);
    }

    public int getInputTimeout() {
        // Has a floor of 5 and defaults to 60; a configured 2 becomes 5.
        return Math.max(5, getConfig().getInt("settings.input-timeout", 60));
    }
}
