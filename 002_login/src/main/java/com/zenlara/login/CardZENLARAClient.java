/*
 * Sends every card request through a single AccountZENLARAClient and wraps each reply in a
 * BSPHPAPIResult. Card-only calls go out as named API calls with their pairs, while calls the two
 * clients share reuse the account client's own methods. All of them pass through run, which first
 * opens a session when none exists and turns a failed request into an IOException.
 */
package com.zenlara.login;

import com.google.gson.JsonObject;

import com.zenlara.car.AccountZENLARAClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Function;

/**
 * Card client of the ZENLARA web API. It speaks through AccountZENLARAClient's call, so both
 * clients share one protocol, one server and, for the calls they both make, one API name.
 */
final class CardZENLARAClient {
    /**
     * The one account client whose session id all of these calls share.
     */
    private final AccountZENLARAClient account = new AccountZENLARAClient();

    /** A code for this machine, the same from run to run. */
    static String machineCode() {
        // Built from four system properties joined with |. nameUUIDFromBytes hashes them into a
        // name-based UUID, so the code stays the same as long as the user, home folder, OS and
        // architecture do.
        String seed = System.getProperty("user.name") + "|" + System.getProperty("user.home") + "|"
                + System.getProperty("os.name") + "|" + System.getProperty("os.arch");
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    /** Opens a session first where there is none; a failed request throws. */
    private BSPHPAPIResult run(Function<AccountZENLARAClient, JsonObject> c) throws IOException {
        // A failed bootstrap is not reported: the call then goes without a session id, and the
        // next call tries to open a session again.
        if (account.sessl() == null) {
            account.bootstrap();
        }
        JsonObject r = c.apply(account);
        // Only a failed request counts as an error here; a refusing reply still becomes a result
        // carrying its code.
        if (r == null) {
            throw new IOException("\u8bf7\u6c42\u5931\u8d25");
        }
        return new BSPHPAPIResult(r);
    }

    private BSPHPAPIResult call(String api, String... kv) throws IOException {
        // kv must alternate names and values, as form requires.
        return run(a -> a.call(api, AccountZENLARAClient.form(kv)));
    }

    BSPHPAPIResult login(String card, String pwd) throws IOException {
        // The machine code is sent as the key field.
        return call("login.ic", "card", card, "pwd", pwd, "key", machineCode());
    }

    BSPHPAPIResult getDateIC() throws IOException {
        return call("getdate.ic");
    }

    BSPHPAPIResult getLoginInfo() throws IOException {
        return call("loginstatus.ic");
    }

    BSPHPAPIResult heartbeat() throws IOException {
        // Shared calls go through the account client's own method, so both clients send the same
        // api name.
        return run(AccountZENLARAClient::heartbeat);
    }

    BSPHPAPIResult getNotice() throws IOException {
        return call("gg.in");
    }

    BSPHPAPIResult getServerDate() throws IOException {
        return run(AccountZENLARAClient::getServerDate);
    }

    BSPHPAPIResult getVersion() throws IOException {
        return call("v.in");
    }

    BSPHPAPIResult getSoftInfo() throws IOException {
        return call("softinfo.in");
    }

    BSPHPAPIResult getPresetURL() throws IOException {
        return run(AccountZENLARAClient::getPresetURL);
    }

    BSPHPAPIResult getWebURL() throws IOException {
        return run(AccountZENLARAClient::getWebURL);
    }

    BSPHPAPIResult getAppCustom(String name) throws IOException {
        return run(a -> a.getAppCustom(name));
    }

    BSPHPAPIResult getGlobalInfo() throws IOException {
        return run(AccountZENLARAClient::getGlobalInfo);
    }

    BSPHPAPIResult getLogicA() throws IOException {
        return run(AccountZENLARAClient::getLogicA);
    }

    BSPHPAPIResult getLogicB() throws IOException {
        return run(AccountZENLARAClient::getLogicB);
    }

    BSPHPAPIResult queryCard(String card) throws IOException {
        return call("query.ic", "card", card);
    }

    BSPHPAPIResult getCardInfo(String card, String pwd, String info) throws IOException {
        return call("cardinfo.ic", "card", card, "pwd", pwd, "info", info);
    }

    BSPHPAPIResult bindCard(String key, String card, String pwd) throws IOException {
        return call("bind.ic", "key", key, "card", card, "pwd", pwd);
    }

    BSPHPAPIResult unbindCard(String card, String pwd) throws IOException {
        return call("unbind.ic", "card", card, "pwd", pwd);
    }

    BSPHPAPIResult logout() throws IOException {
        return run(AccountZENLARAClient::logout);
    }
}
