// Stand-in replacement for the app's backend, written from the app's callers: an in-memory server
// answering the tags the app posts to http://localhost:8080/<tag>. SMS and payments are stand-ins too.
package com.fenmetia.taphao.server;

import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer extends NanoHTTPD {
    static final Map<String, Integer> PRICES = Map.of("DAILY", 75, "WEEKLY", 500, "MONTHLY", 1500);
    static final Map<String, Integer> DAYS = Map.of("DAILY", 1, "WEEKLY", 7, "MONTHLY", 30);
    // request field -> product key
    static final String[][] FIELDS = {{"product_name", "product_name"}, {"description", "description"}, {"size", "size"},
            {"category", "category"}, {"availability", "availability"}, {"per", "per"}, {"product_price", "product_price"},
            {"contact", "contact"}, {"address", "location"}, {"lon", "lon"}, {"longitude", "lon"}, {"lat", "lat"},
            {"latitude", "lat"}, {"status", "house_status"}};

    public final JSONObject data;                                          // stubs/server/data.json
    public final File photoDir;                                            // uploaded photos, served at /photos/<name>
    public final Map<String, JSONObject> clients = new LinkedHashMap<>();  // client_id -> client (verified, balance, timeout in ms)
    public final Map<String, String> codes = new HashMap<>();              // client_id -> last one-time code
    public final Map<String, JSONObject> products = new LinkedHashMap<>(); // product_id -> product with photos[]
    public final Map<String, JSONObject> books = new LinkedHashMap<>();
    public final Map<String, List<String>> interests = new HashMap<>();    // client -> interests
    public final Map<String, Set<String>> purchases = new HashMap<>(), libraries = new HashMap<>(); // client -> book ids
    public final List<JSONObject> actions = new ArrayList<>(), reviews = new ArrayList<>(), subscriptions = new ArrayList<>(),
            notifications = new ArrayList<>(), feedback = new ArrayList<>(), topups = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();                // the tag of every request served, in order
    int next = 100;
    final Random random = new Random();

    public StubServer(int port) throws Exception {
        super(port);
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        for (JSONObject o : objects(data.getJSONArray("clients"))) clients.put(o.getString("client_id"), o);
        for (JSONObject o : objects(data.getJSONArray("products"))) products.put(o.getString("product_id"), o);
        for (JSONObject o : objects(data.getJSONArray("books"))) books.put(o.getString("product_id"), o);
        photoDir = Files.createTempDirectory("stub-photos").toFile();
    }

    /** The last one-time code "sent by SMS" to this client. */
    public synchronized String code(String clientId) {
        return codes.get(clientId);
    }

    /** Credits an e-wallet: for tests only, the app has no way to do this. */
    public synchronized void credit(String clientId, int amount) throws JSONException {
        JSONObject c = clients.get(clientId);
        c.put("balance", c.getInt("balance") + amount);
    }

    @Override
    public synchronized Response serve(IHTTPSession s) {
        String tag = s.getUri().substring(1);
        requests.add(tag);
        try {
            if (tag.startsWith("photos/")) {
                File f = new File(photoDir, tag.substring(7));
                if (!f.isFile()) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No such photo");
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new FileInputStream(f), f.length());
            }
            Map<String, String> files = new HashMap<>(), q = new HashMap<>();
            Map<String, File> up = new HashMap<>();
            s.parseBody(files);
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) q.put(e.getKey(), e.getValue().get(0));
            // multipart parts with a Content-Type land in temp files (an empty part has the path ""): text fields have no file name
            for (Map.Entry<String, String> e : files.entrySet()) {
                if (q.get(e.getKey()) == null)
                    q.put(e.getKey(), e.getValue().isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(e.getValue())), StandardCharsets.UTF_8));
                else up.put(e.getKey(), new File(e.getValue()));
            }
            JSONObject r = answer(tag, q, up);
            System.out.println("StubServer " + tag + " " + q.keySet() + " -> " + r.getString("status") + ": " + r.getString("message"));
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", r.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    JSONObject answer(String tag, Map<String, String> q, Map<String, File> up) throws Exception {
        String cid = q.getOrDefault("client_id", g(q, "client"));
        JSONObject c = clients.get(cid), r = reply("SUCC", "Done");
        JSONObject pr = products.get(q.getOrDefault("product_id", g(q, "product")));
        JSONObject b = books.get(q.getOrDefault("product_id", q.getOrDefault("product", g(q, "article"))));
        JSONArray a = new JSONArray();
        switch (tag) {
            case "register":
                for (JSONObject o : clients.values())
                    if (o.getBoolean("verified") && o.getString("phone").equals(g(q, "phone")))
                        return reply("ERR", "This phone number is already registered: log in instead").put("client_id", "");
                c = new JSONObject().put("client_id", id()).put("county", "").put("dob", "").put("gender", "").put("photo", "")
                        .put("verified", false).put("balance", 0).put("timeout", 0L);
                for (String k : new String[]{"full_name", "email", "phone", "password", "country", "agent_code"}) c.put(k, g(q, k));
                clients.put(c.getString("client_id"), c);
                sms(c);
                return reply("SUCC", "Registered: enter the code sent to " + c.getString("phone")).put("client_id", c.getString("client_id"));
            case "otp":
                if (c == null || !g(q, "otp").equals(codes.get(cid))) return reply("ERR", "Wrong verification code").put("client_name", "");
                c.put("verified", true);
                return reply("SUCC", "Your account is verified").put("client_name", c.getString("full_name"));
            case "otp_reset":
                if (c == null) return reply("ERR", "Unknown client").put("client_name", "");
                r.put("client_name", c.getString("full_name"));
                if (c.getBoolean("verified")) return r.put("message", "Your account is already verified").put("action", "redirect");
                sms(c);
                return r.put("message", "A new code was sent to " + c.getString("phone"));
            case "login":
                String phone = g(q, "phone").replaceAll("\\s+", "");
                if (!phone.startsWith("0")) phone = "0" + phone;
                for (JSONObject o : clients.values())
                    if (o.getBoolean("verified") && o.getString("phone").equals(phone) && o.getString("password").equals(g(q, "password")))
                        return reply("SUCC", "Welcome back").put("client_id", o.getString("client_id")).put("client_name", o.getString("full_name"));
                return reply("ERR", "Wrong phone number or PIN").put("client_id", "").put("client_name", "");
            case "get_ping":
            case "get_profile":
                if (c == null) return reply("ERR", "Unknown client");
                long end = c.getLong("timeout");
                r.put("account_balance", String.valueOf(c.getInt("balance")))
                        .put("timeout", end > System.currentTimeMillis() ? date(end) : "Not subscribed");
                if (tag.equals("get_ping")) return r;
                for (String k : new String[]{"full_name", "email", "phone", "password", "county", "dob", "gender", "photo"}) r.put(k, c.getString(k));
                return r.put("account_status", c.getBoolean("verified") ? "VERIFIED" : "NOT VERIFIED");
            case "update_profile":
                if (c == null) return reply("ERR", "Unknown client");
                for (String k : new String[]{"full_name", "email", "phone", "password", "dob", "county", "gender"})
                    if (q.containsKey(k)) c.put(k, q.get(k));
                if (q.containsKey("photo")) c.put("photo", photo(Base64.getMimeDecoder().decode(q.get("photo")), "profile").getString("photo"));
                note(cid, "PROFILE", cid, "Profile updated", "Your profile details were saved");
                return reply("SUCC", "Your profile was updated");
            case "subscription":
                Integer price = PRICES.get(g(q, "subscription"));
                if (c == null || price == null) return reply("ERR", "Unknown client or package");
                if (!pay(c, price)) return reply("ERR", "Your e-wallet balance (KES " + c.getInt("balance") + ") is below KES " + price + ": top up first");
                c.put("timeout", Math.max(System.currentTimeMillis(), c.getLong("timeout")) + DAYS.get(g(q, "subscription")) * 86400000L);
                subscriptions.add(new JSONObject().put("client", cid).put("subscription", g(q, "subscription")).put("amount", price).put("time", now()));
                return reply("SUCC", "Subscribed until " + date(c.getLong("timeout")));
            case "topup":
                topups.add(new JSONObject().put("client", cid).put("amount", g(q, "amount")).put("time", now()).put("status", "UNPAID"));
                return reply("ERR", "Payment not made: no payment service is connected, so your e-wallet was not credited");
            case "feedback":
                feedback.add(new JSONObject().put("client", cid).put("message", g(q, "message")).put("time", now()));
                return reply("SUCC", "Thank you for your feedback");
            case "house_categories":
                return r.put("data", data.getJSONArray("house_categories"));
            case "add_product":
                if (c == null) return reply("ERR", "Unknown client");
                pr = new JSONObject().put("product_id", id()).put("client", cid).put("time", now()).put("views", 0).put("photos", new JSONArray());
                for (String[] f : FIELDS) pr.put(f[1], "");
                products.put(pr.getString("product_id"), pr);
                note(cid, "PRODUCT", pr.getString("product_id"), "Product uploaded", g(q, "product_name") + " is now listed");
                // then stored like an edit
            case "edit_product":
                if (pr == null) return reply("ERR", "No such product");
                for (String[] f : FIELDS) if (q.containsKey(f[0])) pr.put(f[1], q.get(f[0]));
                // nanohttpd appends a running number to the name of every file part after the first: photos[2] may come as photos[2]1
                for (String k : new TreeSet<>(up.keySet()))
                    if (k.startsWith("photos["))
                        pr.getJSONArray("photos").put(photo(Files.readAllBytes(up.get(k).toPath()), g(q, "photo_tag" + k.substring(6, k.indexOf(']') + 1))));
                return reply("SUCC", "Product saved").put("product_id", pr.getString("product_id"));
            case "delete_product":
                if (pr == null) return reply("ERR", "No such product");
                products.remove(pr.getString("product_id"));
                return reply("SUCC", "Product deleted");
            case "get_product":
                if (pr == null) return reply("ERR", "No such product");
                JSONObject seller = clients.get(pr.getString("client"));
                return new JSONObject(pr.toString()).put("status", "SUCC").put("message", "Product found")
                        .put("seller_name", seller.getString("full_name"))
                        .put("seller_contact", pr.getString("contact").isEmpty() ? seller.getString("phone") : pr.getString("contact"))
                        .put("product_price", price(pr)).put("product_price_edit", pr.getString("product_price"))
                        .put("views", String.valueOf(pr.getInt("views"))).put("photo", cover(pr));
            case "add_views":
            case "product_action":
            case "add_kb_view":
                if (tag.equals("add_views") && pr != null) pr.put("views", pr.getInt("views") + 1);
                actions.add(new JSONObject().put("product", q.getOrDefault("product", g(q, "article"))).put("client", cid)
                        .put("action", tag.equals("product_action") ? g(q, "action") : tag.equals("add_views") ? "VIEW" : "KB_VIEW"));
                return r;
            case "edit_photo":
            case "delete_photo":
                for (JSONObject o : products.values()) {
                    JSONArray ph = o.getJSONArray("photos");
                    for (int i = 0; i < ph.length(); i++)
                        if (ph.getJSONObject(i).getString("photo_id").equals(g(q, "photo_id"))) {
                            if (tag.equals("edit_photo")) ph.getJSONObject(i).put("pic_name", g(q, "photo_name"));
                            else {
                                ph.remove(i);
                                new File(photoDir, g(q, "photo_id") + ".jpg").delete();
                            }
                            return reply("SUCC", tag.equals("edit_photo") ? "Photo renamed" : "Photo deleted");
                        }
                }
                return reply("ERR", "No such photo");
            case "get_products":
            case "get_products_suggested":
            case "get_kibanda_products":
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject o : products.values())
                    if ((!q.containsKey("client_id") || o.getString("client").equals(cid)) && named(o, q)
                            && (pr == null || o != pr && o.getString("client").equals(pr.getString("client"))))
                        l.add(0, row(o));
                return r.put("data", new JSONArray(l.subList(0, q.containsKey("limit") ? Math.min(l.size(), Integer.parseInt(q.get("limit"))) : l.size())));
            case "get_reviews":
                for (JSONObject o : reviews)
                    if (pr != null && o.getString("product").equals(pr.getString("product_id"))) a.put(new JSONObject(o.toString()));
                return r.put("data", a);
            case "rate_product":
                if (pr == null) return reply("ERR", "No such product");
                reviews.add(0, new JSONObject().put("product", pr.getString("product_id")).put("client", cid)
                        .put("rating", g(q, "rating")).put("comment", g(q, "comment")).put("time", now()));
                return reply("SUCC", "Thank you for your review");
            case "get_interests":
                for (String i : interests.getOrDefault(cid, List.of())) a.put(new JSONObject().put("interest", i));
                return r.put("data", data.getJSONArray("interests")).put("client_data", a);
            case "save_interests":
                List<String> mine = new ArrayList<>();
                for (String k : new TreeSet<>(q.keySet())) if (k.startsWith("interests[")) mine.add(q.get(k));
                interests.put(cid, mine);
                return reply("SUCC", "Your interests were saved");
            case "get_kb_categories":
                for (JSONObject k : objects(data.getJSONArray("kb_categories"))) {
                    int n = 0;
                    for (JSONObject o : books.values()) if (o.getString("category").equals(k.getString("name"))) n++;
                    a.put(new JSONObject(k.toString()).put("ebooks", String.valueOf(n)));
                }
                return r.put("data", a);
            case "get_kb":
            case "get_my_library":
                for (JSONObject o : books.values())
                    if ((tag.equals("get_kb") ? !q.containsKey("cat_id") || o.getString("category").equals(q.get("cat_id"))
                            : libraries.getOrDefault(cid, Set.of()).contains(o.getString("product_id"))) && named(o, q)) {
                        JSONObject row = new JSONObject(o.toString()).put("product_price", o.getInt("price") > 0 ? "KES " + o.getInt("price") : "FREE");
                        row.remove("body");
                        a.put(row);
                    }
                return r.put("data", a);
            case "get_kbs":
                if (b == null) return reply("ERR", "No such book");
                if (b.getInt("price") > 0 && !purchases.getOrDefault(cid, Set.of()).contains(b.getString("product_id")))
                    return reply("PURCHASE", "This book is for sale")
                            .put("prompt", "Buy \"" + b.getString("product_name") + "\" for KES " + b.getInt("price") + " from your e-wallet?");
                return r.put("photo", b.getString("photo")).put("product_name", b.getString("product_name")).put("body", b.getString("body"));
            case "buy_book":
                if (b == null || c == null) return reply("ERR", "Unknown book or client");
                if (purchases.getOrDefault(cid, Set.of()).contains(b.getString("product_id"))) return reply("SUCC", "You already own this book");
                if (!pay(c, b.getInt("price")))
                    return reply("ERR", "Your e-wallet balance (KES " + c.getInt("balance") + ") is below KES " + b.getInt("price") + ": top up first");
                purchases.computeIfAbsent(cid, k -> new LinkedHashSet<>()).add(b.getString("product_id"));
                libraries.computeIfAbsent(cid, k -> new LinkedHashSet<>()).add(b.getString("product_id"));
                note(cid, "KB", b.getString("product_id"), "Book bought", b.getString("product_name") + " is in your library");
                return reply("SUCC", "You bought " + b.getString("product_name"));
            case "add_library":
                if (b == null) return reply("ERR", "No such book");
                if (b.getInt("price") > 0 && !purchases.getOrDefault(cid, Set.of()).contains(b.getString("product_id")))
                    return reply("ERR", "Buy this book first");
                libraries.computeIfAbsent(cid, k -> new LinkedHashSet<>()).add(b.getString("product_id"));
                return reply("SUCC", b.getString("product_name") + " is in your library");
            case "get_nots":
                int last = Integer.parseInt(q.getOrDefault("lastid", "0")), count = 0;
                JSONObject n = null;
                for (JSONObject o : notifications)
                    if (o.getString("client").equals(cid) && o.getInt("id") > last) {
                        n = o;
                        count++;
                    }
                if (n != null) r = new JSONObject(n.toString()).put("status", "SUCC").put("message", "New notifications").put("lastid", n.getString("id"));
                else r.put("message", "No new notifications").put("lastid", String.valueOf(last));
                return r.put("counts", String.valueOf(count));
            default:
                return reply("ERR", "Unknown request " + tag);
        }
    }

    static JSONObject reply(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static String g(Map<String, String> q, String k) {
        return q.getOrDefault(k, "");
    }

    static boolean named(JSONObject o, Map<String, String> q) throws JSONException {
        return o.getString("product_name").toLowerCase().contains(g(q, "search").toLowerCase());
    }

    static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static String cover(JSONObject pr) throws JSONException {
        JSONArray ph = pr.getJSONArray("photos");
        return ph.length() == 0 ? "" : ph.getJSONObject(0).getString("photo");
    }

    static String price(JSONObject pr) throws JSONException {
        return "KES " + pr.getString("product_price") + (pr.getString("per").isEmpty() ? "" : " per " + pr.getString("per"));
    }

    String id() {
        return String.valueOf(next++);
    }

    JSONObject row(JSONObject pr) throws JSONException {
        float sum = 0, n = 0;
        for (JSONObject o : reviews)
            if (o.getString("product").equals(pr.getString("product_id"))) {
                sum += Float.parseFloat(o.getString("rating"));
                n++;
            }
        JSONObject r = new JSONObject().put("photo", cover(pr)).put("product_price", price(pr)).put("rating", String.valueOf(n == 0 ? 0 : sum / n));
        for (String k : new String[]{"product_id", "product_name", "category", "location", "time"}) r.put(k, pr.getString(k));
        return r;
    }

    JSONObject photo(byte[] bytes, String name) throws Exception {
        String id = id();
        Files.write(new File(photoDir, id + ".jpg").toPath(), bytes);
        return new JSONObject().put("photo", "photos/" + id + ".jpg").put("photo_id", id).put("pic_name", name);
    }

    boolean pay(JSONObject c, int amount) throws JSONException {
        if (c.getInt("balance") < amount) return false;
        c.put("balance", c.getInt("balance") - amount);
        return true;
    }

    void sms(JSONObject c) throws JSONException {
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(c.getString("client_id"), code);
        System.out.println("SMS (stand-in) to " + c.getString("phone") + ": your code is " + code);
    }

    void note(String client, String category, String external, String header, String body) throws JSONException {
        notifications.add(new JSONObject().put("id", id()).put("client", client).put("category", category)
                .put("external_id", external).put("header", header).put("body", body));
    }
}
