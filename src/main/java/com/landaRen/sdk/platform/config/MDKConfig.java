package com.landaRen.sdk.platform.config;

import android.app.Activity;

import com.landaRen.sdk.platform.entity.Account;
import com.landaren.combo.info.SDKInfo;
import com.torvinor.framework.base.SDKConfig;
import com.torvinor.module.platform.data.GameData;
import com.torvinor.module.platform.data.SDKData;

import java.util.Locale;

/**
 * The legacy platform's view of the SDK state: the game's Activity, its app key and game key, the
 * role it reported, the device, the login style and the font of the caller's language.
 */
public class MDKConfig {
    private static final MDKConfig INSTANCE = new MDKConfig();

    /** The game's keys from the SDK info, region and role from the role the game reported. */
    public static class GameConfig {
        public String getAppKey() {
            return SDKInfo.INSTANCE.getEnvInfo().getAppKey();
        }

        public String getGameKey() {
            return SDKInfo.INSTANCE.gameBiz();
        }

        public String getRegion() {
            return gameData().getServerId();
        }

        public String getRoleId() {
            return gameData().getRoleId();
        }

        public String getDeviceId() {
            return SDKInfo.INSTANCE.deviceId();
        }

        private static GameData gameData() {
            return SDKData.getInstance().getGameData();
        }
    }

    /** isNormal: the login offers phone login first; otherwise account login. */
    public static class InitConfig {
        private boolean normal = true;

        public boolean isNormal() {
            return normal;
        }

        public void setNormal(boolean normal) {
            this.normal = normal;
        }
    }

    private final GameConfig gameConfig = new GameConfig();
    private final InitConfig initConfig = new InitConfig();
    private volatile Account currentAccount;

    public static MDKConfig getInstance() {
        return INSTANCE;
    }

    /** The game's Activity, null before the first one is created. */
    public Activity getActivity() {
        SDKConfig config = SDKConfig.Companion.getInstance();
        return config.activityInit() ? config.getActivity() : null;
    }

    public GameConfig getGameConfig() {
        return gameConfig;
    }

    public InitConfig getInitConfig() {
        return initConfig;
    }

    /** The account logged in through the MDK screens, null before a login and after a logout. */
    public Account getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(Account account) {
        currentAccount = account;
    }

    /** The font file of the caller's language, e.g. zh-cn.ttf. */
    public String getFontsPath() {
        return SDKInfo.INSTANCE.getCallerInfo().getLanguage().toLowerCase(Locale.ROOT) + ".ttf";
    }
}
