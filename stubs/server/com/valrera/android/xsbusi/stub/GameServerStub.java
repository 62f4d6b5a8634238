// Stand-in for the game's server: a plain loopback HTTP server on the JDK's com.sun.net.httpserver,
// answering from game-server.json beside it and keeping one user's balance, claims and item
// residues in memory. Tests and the example start it in-process.
package com.valrera.android.xsbusi.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GameServerStub {
    private final JSONObject settings;
    private final HttpServer server;
    private final Map<Integer, Integer> residues = new HashMap<>();
    private BigDecimal balance = BigDecimal.ZERO;
    private boolean newUserDrawn;

    /**
     * Starts the server on loopback; port 0 takes a free one.
     */
    public GameServerStub(int port) throws IOException {
        try (InputStream in = GameServerStub.class.getResourceAsStream("game-server.json")) {
            settings = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (JSONObject item : items()) {
            residues.put(item.getInteger("id"), item.getInteger("residue"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String action = exchange.getRequestURI().getPath().substring(1);
                JSONObject params = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                String answer = answer(action, params == null ? new JSONObject() : params);
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The address to give XSBusi.init. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The init config served; a test may change it before XSBusi.init. */
    public JSONObject initConfig() {
        return settings.getJSONObject("initConfig");
    }

    private Iterable<JSONObject> items() {
        return settings.getJSONArray("withdrawItems").toJavaList(JSONObject.class);
    }

    private synchronized String answer(String action, JSONObject params) {
        switch (action) {
            case "oscard/init/config":
                return frame(0, "ok", initConfig());
            case "oscard/newer/draw":
                if (newUserDrawn) {
                    return frame(1, "already drawn", null);
                }
                newUserDrawn = true;
                return reward(settings.getString("newUserAmount"), 0);
            case "oscard/gt/single/reward":
                String amount = settings.getString(params.getIntValue("rewardType") == 1 ? "packetAdAmount" : "packetAmount");
                return reward(amount, params.getIntValue("gateNumber"));
            case "oscard/sp/reportSpecialGateCount":
                return frame(0, "ok", null);
            case "oscard/unitExplain/v1":
                JSONArray list = new JSONArray();
                for (JSONObject item : items()) {
                    JSONObject current = new JSONObject(item);
                    current.put("residue", residues.get(item.getInteger("id")));
                    list.add(current);
                }
                JSONObject explain = new JSONObject();
                explain.put("withdrawConfigs", list);
                explain.put("titleCountConfig", settings.getString("titleCountConfig"));
                JSONObject data = new JSONObject();
                data.put("dfdrExplainV2", explain);
                return frame(0, "ok", data);
            case "overs/withdraw":
                return withdraw(params.getIntValue("n"));
            default:
                return null;
        }
    }

    private String reward(String amount, int level) {
        balance = balance.add(new BigDecimal(amount));
        JSONObject data = new JSONObject();
        data.put("amount", amount);
        data.put("balance", balance.toPlainString());
        data.put("level", level);
        return frame(0, "ok", data);
    }

    private String withdraw(int id) {
        for (JSONObject item : items()) {
            if (item.getIntValue("id") != id) {
                continue;
            }
            boolean limited = item.getIntValue("type") == 1;
            if (limited && residues.get(id) <= 0) {
                return frame(100018, "already withdrawn", null);
            }
            BigDecimal cost = new BigDecimal(item.getString("balance"));
            if (balance.compareTo(cost) < 0) {
                return frame(100019, "balance too low", null);
            }
            balance = balance.subtract(cost);
            if (limited) {
                residues.put(id, residues.get(id) - 1);
            }
            return frame(0, "withdrawal of " + cost.toPlainString() + " accepted", null);
        }
        return frame(1, "no such item", null);
    }

    private static String frame(int code, String msg, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data == null ? new JSONObject() : data);
        return answer.toJSONString();
    }
}
