/* Stand-in for the app's server, which cannot be had: see the class comment. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the app's server, which cannot be had. A small JDK HTTP server on a loopback port
 * that answers every method the app posts (BusinessHandler.callMapp) with figures computed from
 * its own data file of accounts by MDN (accounts.json beside this file), and keeps in memory what
 * orders, point exchanges, added points and profile updates change. A wrong MDN, a bad sign or an
 * unknown method gets an error code and message.
 *
 * The data file is the file named by the system property mapp.data, default
 * stubs/server/accounts.json (relative to the project's root).
 * Run: java server.MappServer [port]; point the setting mapp.general.server.addr at
 * http://127.0.0.1:PORT/mapp.
 */
public class MappServer implements HttpHandler
{
    static final long SUCCESS = 0, AUTH_FAILED = 800001, UNKNOWN = 9999, PARAM = 9000, SIGN = 9001;
    static final long MB = 1024 * 1024;

    /** Each method and the request field that names the account. */
    static final Map<String, String> ID_KEYS = new HashMap<String, String>();

    static
    {
        for (String pair : ("correctData=userId queryAcctStat=userId queryCarrierPoints=userId"
                + " trafficHistory=userId order=appUserId pointsExchange=mdn trafficReports=mdn"
                + " getConfig=uid updateUserAttr=uid addPoints=uid eraserInfo=uid").split(" "))
            ID_KEYS.put(pair.split("=")[0], pair.split("=")[1]);
    }

    private static HttpServer server;
    private JsonObject data;
    private int orderCount;

    public static synchronized int start(int port) throws Exception
    {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new MappServer(load()));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop()
    {
        if (null != server)
            server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception
    {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in on http://127.0.0.1:" + port + "/mapp");
    }

    private static JsonObject load() throws Exception
    {
        InputStream in = new FileInputStream(System.getProperty("mapp.data", "stubs/server/accounts.json"));
        try
        {
            return JsonParser.parseString(new String(read(in), "UTF-8")).getAsJsonObject();
        }
        finally
        {
            in.close();
        }
    }

    MappServer(JsonObject data)
    {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange)
    {
        try
        {
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (null == raw ? "" : raw).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String body = new String(read(exchange.getRequestBody()), "UTF-8");
            String method = String.valueOf(query.get("method"));
            JsonObject reply;
            if (!sign(query, body).equals(query.get("sign")))
                reply = error(SIGN, "签名错误");
            else
            {
                try
                {
                    reply = answer(method, JsonParser.parseString(body).getAsJsonObject());
                }
                catch (RuntimeException e)
                {
                    reply = error(PARAM, "参数错误");
                }
            }
            reply.addProperty("interfaceName", method);
            byte[] out = reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** The sign BusinessHandler sends: MD5 hex of appId, version, method, timestamp, uuId and body. */
    static String sign(Map<String, String> q, String body) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest((q.get("appId") + q.get("version")
                + q.get("method") + q.get("timestamp") + q.get("uuId") + body).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    JsonObject answer(String method, JsonObject req)
    {
        if ("uploadSmsLogs".equals(method))
            return req.has("logs") ? ok() : error(PARAM, "没有日志");
        if ("productPackages".equals(method))
        {
            JsonObject r = ok();
            r.add("productPackageList", data.get("packages"));
            r.add("versionDate", data.get("versionDate"));
            return r;
        }
        String idKey = ID_KEYS.get(method);
        if (null == idKey)
            return error(UNKNOWN, "不支持的接口: " + method);
        JsonObject acc = account(req, idKey);
        if (null == acc)
            return error(PARAM, "号码不存在");
        Calendar now = Calendar.getInstance();
        int month = month(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        JsonObject r = ok();
        if ("correctData".equals(method))
        {
            Usage u = usage(acc, month);
            r.add("dataList", array(u.item()));
            r.addProperty("dataAmount", u.amount);
            r.addProperty("dataUsed", u.used);
            r.addProperty("dataExceeded", u.exceeded());
        }
        else if ("queryAcctStat".equals(method))
        {
            Usage u = usage(acc, month);
            JsonObject plan = acc.getAsJsonObject("plan");
            JsonArray bill = new JsonArray();
            bill.add(fee(1, "套餐费", num(plan, "fee"), array(fee(0, str(plan, "name"),
                    num(plan, "fee"), null))));
            bill.add(fee(2, "流量费", u.gprsFee(), u.gprsFeeItems()));
            long total = num(plan, "fee") + u.gprsFee();
            for (JsonElement e : acc.getAsJsonArray("otherFees"))
            {
                JsonObject item = e.getAsJsonObject();
                bill.add(fee(3, str(item, "itemName"), num(item, "fee"),
                        item.getAsJsonArray("detail")));
                total += num(item, "fee");
            }
            r.add("billFeeList", bill);
            r.addProperty("fee", total);
            r.addProperty("gprsFee", u.gprsFee());
            r.addProperty("overage", num(acc, "deposit") - total);
        }
        else if ("queryCarrierPoints".equals(method))
            r.add("points", acc.get("carrierPoints"));
        else if ("trafficHistory".equals(method))
        {
            JsonArray list = new JsonArray();
            int from = parseMonth(req, "startTime"), to = Math.min(parseMonth(req, "endTime"), month);
            for (int m = Math.max(from, to - 23); m <= to; m++)
            {
                Usage u = usage(acc, m);
                JsonObject mu = new JsonObject();
                mu.addProperty("month", m % 12 + 1);
                mu.addProperty("total", u.amount);
                mu.addProperty("used", u.used);
                list.add(mu);
            }
            r.add("trafficList", list);
        }
        else if ("trafficReports".equals(method))
        {
            String ym = str(req, "month");
            Usage u = usage(acc, month(Integer.parseInt(ym.substring(0, 4)),
                    Integer.parseInt(ym.substring(4))));
            JsonObject info = new JsonObject();
            info.addProperty("amount", u.amount);
            info.addProperty("used", u.used);
            info.addProperty("remain", Math.max(0, u.amount - u.used));
            info.addProperty("exceeded", u.exceeded());
            info.add("detailList", u.item().get("detail"));
            JsonObject fees = new JsonObject();
            fees.addProperty("exceededFee", u.overFee());
            JsonArray items = array(fee(0, str(u.plan, "name"), num(u.plan, "fee"), null));
            for (JsonObject p : u.products)
                items.add(fee(0, str(p, "productName"), num(p, "fee"), null));
            fees.add("feeItemList", items);
            r.add("trafficInfo", info);
            r.add("feeInfo", fees);
            r.addProperty("month", ym);
        }
        else if ("order".equals(method) || "pointsExchange".equals(method))
        {
            boolean points = "pointsExchange".equals(method);
            String target = points ? str(req.getAsJsonObject("params"), "promoid")
                    : str(req, "productId");
            JsonObject product = product(target, points);
            if (null == product)
                return error(PARAM, "产品不存在");
            if (!points && 1 != num(req, "carrierAuth"))
                return error(AUTH_FAILED, "请先绑定手机号码");
            long left = num(acc, "carrierPoints") - (points ? num(product, "points") : 0);
            if (left < 0)
                return error(PARAM, "积分不足");
            acc.addProperty("carrierPoints", left);
            JsonObject order = new JsonObject();
            order.addProperty("productId", str(product, "productId"));
            order.addProperty("month", month);
            acc.getAsJsonArray("orders").add(order);
            Usage u = usage(acc, month);
            r.addProperty("orderId", String.format("%s%tY%<tm%<td%04d", points ? "JF" : "DG", now,
                    ++orderCount));
            r.addProperty("orderContent", String.format("已%s%s，本月套餐流量共%dM%s",
                    points ? "兑换" : "订购",
                    str(product, "productName"), u.amount / MB, points ? "，剩余积分" + left : ""));
        }
        else if ("getConfig".equals(method))
        {
            JsonObject list = acc.getAsJsonObject("profile").deepCopy();
            if (list.has("portrait"))
            {
                r.add("portrait", list.remove("portrait"));
                list.addProperty("user.icon", "1");
            }
            r.add("configList", list);
        }
        else if ("updateUserAttr".equals(method))
        {
            JsonObject profile = acc.getAsJsonObject("profile");
            if (req.has("attribute"))
                for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("attribute").entrySet())
                    profile.add(e.getKey(), e.getValue());
            if (req.has("portrait"))
                profile.add("portrait", req.get("portrait"));
        }
        else if ("addPoints".equals(method))
        {
            acc.addProperty("points", num(acc, "points") + num(req, "points"));
            r.add("points", acc.get("points"));
        }
        else
        {
            JsonObject params = new JsonObject();
            params.addProperty("points", str(acc, "carrierPoints"));
            params.addProperty("exceeded", String.valueOf(usage(acc, month).exceeded()));
            r.add("params", params);
        }
        return r;
    }

    /** Months are counted as year * 12 + month - 1, so "2026-00" is December 2025. */
    static int month(int year, int month)
    {
        return year * 12 + month - 1;
    }

    static int parseMonth(JsonObject req, String key)
    {
        String[] ym = req.get(key).getAsString().split("-");
        return month(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]));
    }

    JsonObject account(JsonObject req, String key)
    {
        String id = req.has(key) && !req.get(key).isJsonNull() ? req.get(key).getAsString() : "";
        JsonObject accounts = data.getAsJsonObject("accounts");
        for (Map.Entry<String, JsonElement> e : accounts.entrySet())
        {
            if (e.getKey().equals(id) || str(e.getValue().getAsJsonObject(), "uid").equals(id))
                return e.getValue().getAsJsonObject();
        }
        return null;
    }

    JsonObject product(String target, boolean points)
    {
        for (JsonElement p : data.getAsJsonArray("packages"))
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("productList"))
            {
                JsonObject product = e.getAsJsonObject();
                if (null == target || !target.equals(str(product, "targetNum")))
                    continue;
                if (points == (6 == num(product, "productType")) && 1 == num(product, "orderChannel"))
                    return product;
            }
        return null;
    }

    /** One month of an account: its plan and products, the volume and the use, in bytes. */
    Usage usage(JsonObject acc, int month)
    {
        Usage u = new Usage();
        u.plan = acc.getAsJsonObject("plan");
        u.amount = num(u.plan, "volumeMB") * MB;
        for (JsonElement e : acc.getAsJsonArray("orders"))
        {
            JsonObject order = e.getAsJsonObject();
            if (num(order, "month") == month)
            {
                JsonObject p = productById(str(order, "productId"));
                u.products.add(p);
                u.amount += num(p, "volumeMB") * MB;
            }
        }
        Calendar now = Calendar.getInstance();
        double mb = 0;
        if (month == month(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1))
        {
            JsonArray days = acc.getAsJsonArray("days");
            for (int d = 0; d < now.get(Calendar.DAY_OF_MONTH) && d < days.size(); d++)
                mb += days.get(d).getAsDouble();
        }
        else
            mb = acc.getAsJsonArray("months").get(month % 12).getAsDouble();
        u.used = (long) (mb * MB);
        return u;
    }

    JsonObject productById(String id)
    {
        for (JsonElement p : data.getAsJsonArray("packages"))
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("productList"))
                if (id.equals(str(e.getAsJsonObject(), "productId")))
                    return e.getAsJsonObject();
        return null;
    }

    static class Usage
    {
        JsonObject plan;
        java.util.List<JsonObject> products = new java.util.ArrayList<JsonObject>();
        long amount, used;

        long exceeded()
        {
            return Math.max(0, used - amount);
        }

        long overFee()
        {
            return (exceeded() + MB - 1) / MB * num(plan, "overFeePerMB");
        }

        long gprsFee()
        {
            long fee = overFee();
            for (JsonObject p : products)
                fee += num(p, "fee");
            return fee;
        }

        JsonArray gprsFeeItems()
        {
            JsonArray items = array(fee(0, "套餐外流量费", overFee(), null));
            for (JsonObject p : products)
                items.add(fee(0, str(p, "productName"), num(p, "fee"), null));
            return items;
        }

        /** The basic item: the use fills the plan first, then each product in order. */
        JsonObject item()
        {
            JsonArray detail = new JsonArray();
            long left = used;
            left = volume(detail, str(plan, "name"), num(plan, "volumeMB") * MB, left);
            for (JsonObject p : products)
                left = volume(detail, str(p, "productName"), num(p, "volumeMB") * MB, left);
            JsonObject item = volumeItem(str(plan, "name"), amount, used);
            item.addProperty("status", 1);
            item.add("detail", detail);
            return item;
        }

        static long volume(JsonArray detail, String name, long amount, long left)
        {
            long used = Math.min(amount, left);
            detail.add(volumeItem(name, amount, used));
            return left - used;
        }

        static JsonObject volumeItem(String name, long amount, long used)
        {
            JsonObject item = new JsonObject();
            item.addProperty("itemName", name);
            item.addProperty("type", 0);
            item.addProperty("dataAmount", amount);
            item.addProperty("dataUsed", used);
            item.addProperty("dataRemain", Math.max(0, amount - used));
            item.addProperty("dataExceeded", Math.max(0, used - amount));
            return item;
        }
    }

    static JsonObject fee(int type, String name, long fee, JsonArray detail)
    {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("itemName", name);
        item.addProperty("fee", fee);
        if (null != detail)
            item.add("detailItemList", detail);
        return item;
    }

    /** A number field, 0 when absent. */
    static long num(JsonObject o, String key)
    {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    static String str(JsonObject o, String key)
    {
        return o.get(key).getAsString();
    }

    static JsonArray array(JsonObject item)
    {
        JsonArray a = new JsonArray();
        a.add(item);
        return a;
    }

    static JsonObject ok()
    {
        return error(SUCCESS, null);
    }

    static JsonObject error(long code, String message)
    {
        JsonObject r = new JsonObject();
        r.addProperty("errorCode", code);
        if (null != message)
            r.addProperty("errorMsg", message);
        return r;
    }

    static byte[] read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
