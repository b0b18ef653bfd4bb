package com.zenlara.login;

import com.google.gson.JsonObject;

import com.zenlara.car.AccountZENLARAClient;

/**
 * One reply of the API: its code, and its data as text.
 */
final class BSPHPAPIResult {
    /** The reply's code as text, null when it has none. */
    final String code;
    private final String message;

    BSPHPAPIResult(JsonObject r) {
        code = r.has("code") && !r.get("code").isJsonNull() ? r.get("code").getAsString() : null;
        message = AccountZENLARAClient.msg(r.get("data"));
    }

    String message() {
        return message;
    }
}
