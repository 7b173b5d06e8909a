package com.torvinor.module.passport.platform;

import com.landaren.platform.account.sdk.bean.Account;
import com.landaren.platform.account.sdk.callback.ILoginCallback;

import java.util.List;

/**
 * The passport module as the SDK's own account layer sees it: the stored accounts, the logged-in
 * one and the move of the older accounts into the passport store.
 */
public interface IPassportPlatformModuleInternal {
    boolean isEnabled();

    String passportAppId();

    Account getCurrentAccount();

    /** The latest account, TapTap accounts only when appendTapTap. */
    Account firstAccount(boolean appendTapTap);

    List<Account> accounts(boolean appendTapTap);

    void updateToken(String aid, String token);

    boolean getLoginStatus();

    void setLoginStatus(boolean status);

    void deleteAccountByAid(String aid, boolean clearWeb);

    void refreshAccount(ILoginCallback callback);

    void clearLoggedAccount();

    /** Stores the older accounts (a JSON array) as game-token accounts; loginStatus: the latest is logged in. */
    void updateAccounts(String json, boolean loginStatus);

    boolean getAccountsTransferStatus();

    void setAccountsTransferStatus(boolean status);
}
