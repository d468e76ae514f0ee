package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Google sign-in service, which can't be had here. Tokens are issued locally for
 * Google accounts on the device and kept in the platform's AccountManager; no call leaves the
 * device.
 */
public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    // Any scope string gets a random token, where the real service checks scope
                    // and consent and may throw UserRecoverableAuthException.
                    token = UUID.randomUUID().toString();
                    accountManager.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
