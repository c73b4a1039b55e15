/*
 * Keeps a product's account state in a private SharedPreferences file named after the product
 * code: a token and ticket for each account id, the current account's id, and a generated device
 * id. Users, Accounts and Devices are inner views over that one file, made fresh on each call, and
 * Users builds on Accounts.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.storage.entity.AccountInfo;
import com.netease.mpay.oversea.storage.entity.Device;
import com.netease.mpay.oversea.storage.record.Account;

import java.util.UUID;

/** The account SDK's saved state of a product: the current user, the known accounts and this device. */
public class Storage {
    private final SharedPreferences sp;

    public Storage(Context context, String productCode) {
        sp = context.getSharedPreferences("mpay_oversea_" + productCode, Context.MODE_PRIVATE);
    }

    public Users users() {
        return new Users();
    }

    public Accounts accounts() {
        return new Accounts();
    }

    public Devices devices() {
        return new Devices();
    }

    public class Users {
        public AccountInfo getCurrent() {
            String uid = sp.getString("current", null);
            // A current id with no stored token gives null.
            Account account = uid == null ? null : accounts().find(uid);
            return account == null ? null : account.toAccountInfo();
        }

        public void setCurrent(Account account) {
            // The account is stored before it is marked current, so getCurrent can find it.
            accounts().put(account);
            sp.edit().putString("current", account.id).apply();
        }
    }

    public class Accounts {
        public Account find(String id) {
            String token = sp.getString("token_" + id, null);
            // An account exists only if its token does; a missing ticket reads as empty.
            return token == null ? null : new Account(id, token, sp.getString("ticket_" + id, ""));
        }

        public void put(Account account) {
            sp.edit().putString("token_" + account.id, account.token).putString("ticket_" + account.id, account.ticket).apply();
        }
    }

    public class Devices {
        /** This device's id, made once. */
        public Device get() {
            String id = sp.getString("device", null);
            // A random UUID is saved on the first call and reused after that.
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("device", id).apply();
            }
            return new Device(id);
        }
    }
}
