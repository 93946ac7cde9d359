/*
 * Runs the app outside a test suite. Each non-blank line becomes one blocking AndroidHost.call, so
 * calls run in file order and each waits for its reply before the next line is read. The host is
 * closed once, after the last reply.
 */
package com.example.vpn_mobile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start (not a test): launches MainActivity under Robolectric, sends each call of the
 * file named by -Dcalls (one {"method": ..., "arguments": {...}} a line) on vpn_client/vpn as the
 * Dart UI does, and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // A missing -Dcalls property makes Paths.get throw a NullPointerException, so the run
        // fails before any call is sent.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            // Each line must be one whole JSON object; getString throws when the method key is
            // missing.
            JSONObject call = new JSONObject(line);
            // opt gives null when arguments is absent, and dart() passes that through, so the call
            // carries null arguments.
            List<Object> reply = host.call(call.getString("method"), dart(call.opt("arguments")));
            // The reply is [success, value] or [error, code, message, details]; any other shape,
            // such as [notImplemented], prints as not implemented.
            String text = reply.get(0).equals("success") ? "success " + reply.get(1)
                    : reply.get(0).equals("error") ? "error " + reply.get(1) + ": " + reply.get(2) + " (details: " + reply.get(3) + ")"
                    : "not implemented";
            System.out.println(call.getString("method") + " -> " + text);
        }
        host.close();
    }

    /** JSON as Flutter's codec hands it to the platform side: maps, lists, numbers, strings, null. */
    private static Object dart(Object json) throws Exception {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            // Recurses, so nested objects and arrays become HashMaps and ArrayLists at every
            // depth.
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dart(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(dart(((JSONArray) json).get(i)));
            return list;
        }
        // A JSON null (JSONObject.NULL) becomes Java null; numbers and strings pass through as
        // org.json parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
