package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The owner's branches and staff, and the updates a shop sends its customers. */
final class ShopRoutes {
    /** Updates a shop may send per Pakistan day (the composer tells the merchant so). */
    static final int UPDATES_PER_DAY = 3;
    static final int MAX_UPDATE_PRODUCTS = 8;
    private static final ZoneId PAKISTAN = ZoneId.of("Asia/Karachi");

    private ShopRoutes() { }

    static void register(Router r, Store s) {
        r.route("POST", "/business/branches", (req, m) -> addBranch(s, req));
        r.route("PATCH", "/business/branches/([^/]+)", (req, m) -> changeBranch(s, req, m.group(1)));
        r.route("GET", "/business/staff", (req, m) -> {
            Store.Business b = owned(s, req);
            JsonArray out = new JsonArray();
            for (Store.User u : s.users.values()) if (isStaffOf(u, b)) out.add(staff(u, b));
            return out;
        });
        r.route("POST", "/business/staff", (req, m) -> addStaff(s, req));
        r.route("PATCH", "/business/staff/([^/]+)", (req, m) -> changeStaff(s, req, m.group(1)));
        r.route("POST", "/business/staff/([^/]+)/reset-password", (req, m) -> {
            Store.Business b = owned(s, req);
            Store.User u = member(s, b, m.group(1));
            u.password = password(req.body);
            return staff(u, b);
        });
        r.route("GET", "/business/shop-updates", (req, m) -> sentUpdates(s, req));
        r.route("POST", "/business/shop-updates/preview", (req, m) -> preview(s, req));
        r.route("POST", "/business/shop-updates/send", (req, m) -> send(s, req));
    }

    // ---- branches and staff (owner only) -----------------------------------------------------

    private static Store.Business owned(Store s, Router.Req req) {
        if (!"business_owner".equals(req.user().role)) throw new ApiError(403, "Only the shop owner manages branches and staff");
        return s.business(req.user());
    }

    private static String text(JsonObject body, String key, int min, int max, String error) {
        String value = Json.str(body, key).trim();
        if (value.length() < min || value.length() > max) throw new ApiError(400, error);
        return value;
    }

    private static void branchFields(Store.Branch br, JsonObject body) {
        br.name = text(body, "name", 2, 120, "Branch name must be 2 to 120 characters");
        br.address = text(body, "address", 0, 300, "Address must be up to 300 characters");
        br.phone = text(body, "phone", 0, 32, "Phone must be up to 32 characters");
    }

    private static Object addBranch(Store s, Router.Req req) {
        Store.Business b = owned(s, req);
        Store.Branch br = new Store.Branch();
        br.id = Store.newId();
        branchFields(br, req.body);
        b.branches.put(br.id, br);
        return new Router.Reply(201, BusinessRoutes.branch(br));
    }

    /** {"active": bool} archives or restores; otherwise name, address and phone are replaced. */
    private static Object changeBranch(Store s, Router.Req req, String id) {
        Store.Business b = owned(s, req);
        Store.Branch br = b.branch(id);
        if (req.body.has("active")) {
            boolean active = Json.bool(req.body, "active", true);
            if (!active && br.active && b.branches.values().stream().filter(x -> x.active).count() == 1) {
                throw new ApiError(409, "Keep at least one active branch");
            }
            br.active = active;
        } else {
            branchFields(br, req.body);
        }
        return BusinessRoutes.branch(br);
    }

    private static boolean isStaffOf(Store.User u, Store.Business b) {
        return b.id.equals(u.businessId) && ("cashier".equals(u.role) || "manager".equals(u.role));
    }

    private static Store.User member(Store s, Store.Business b, String id) {
        Store.User u = s.users.get(id);
        if (u == null || !isStaffOf(u, b)) throw new ApiError(404, "Staff member not found");
        return u;
    }

    static JsonObject staff(Store.User u, Store.Business b) {
        JsonArray branches = new JsonArray();
        for (String id : u.branchIds) {
            Store.Branch br = b.branches.get(id);
            if (br != null) branches.add(Json.of("id", br.id, "name", br.name, "active", br.active));
        }
        return Json.of("id", u.id, "full_name", u.fullName, "role", u.role, "active", u.active,
                "email", u.email == null || u.email.isEmpty() ? null : u.email,
                "phone", u.phone == null || u.phone.isEmpty() ? null : u.phone,
                "branches", branches, "permissions", u.permissions);
    }

    private static String password(JsonObject body) {
        String password = Json.str(body, "password");
        if (password.length() < 8 || password.length() > 128) throw new ApiError(400, "Use a password of 8 to 128 characters");
        return password;
    }

    /** Name, contacts, role, branches and permissions, checked before anything is changed. */
    private static void staffFields(Store s, Store.Business b, Store.User u, JsonObject body) {
        String name = text(body, "full_name", 2, 160, "Full name must be 2 to 160 characters");
        String email = Json.str(body, "email").trim();
        String phone = Json.str(body, "phone").trim();
        if (email.isEmpty() && phone.isEmpty()) throw new ApiError(400, "Provide an email or mobile for sign in");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Enter a valid email");
        if (!phone.isEmpty() && (phone.length() < 7 || phone.length() > 32 || Store.phoneKey(phone).length() < 7)) {
            throw new ApiError(400, "Enter a valid mobile number");
        }
        Store.User other = email.isEmpty() ? null : s.userByEmail(email);
        if (other != null && other != u) throw new ApiError(409, "Another account already uses this email");
        other = phone.isEmpty() ? null : s.userByPhone(phone);
        if (other != null && other != u) throw new ApiError(409, "Another account already uses this mobile number");
        String role = Json.str(body, "role").trim();
        if (!"cashier".equals(role) && !"manager".equals(role)) throw new ApiError(400, "role must be cashier or manager");
        List<String> branchIds = new ArrayList<>();
        for (JsonElement e : Json.arr(body, "branch_ids")) {
            Store.Branch br = b.branches.get(e.getAsString());
            if (br == null) throw new ApiError(404, "Branch not found");
            if (!br.active) throw new ApiError(409, "Branch " + br.name + " is archived");
            if (!branchIds.contains(br.id)) branchIds.add(br.id);
        }
        if (branchIds.isEmpty()) throw new ApiError(400, "Select at least one active branch");
        List<String> permissions = new ArrayList<>();
        for (JsonElement e : Json.arr(body, "permissions")) {
            if (!Store.ALL_PERMISSIONS.contains(e.getAsString())) throw new ApiError(400, "Unknown permission " + e.getAsString());
            if (!permissions.contains(e.getAsString())) permissions.add(e.getAsString());
        }
        u.fullName = name;
        u.email = email;
        u.phone = phone;
        u.role = role;
        u.branchIds = branchIds;
        u.permissions = permissions;
    }

    private static Object addStaff(Store s, Router.Req req) {
        Store.Business b = owned(s, req);
        Store.User u = new Store.User();
        String password = password(req.body);
        staffFields(s, b, u, req.body);
        u.id = Store.newId();
        u.businessId = b.id;
        u.password = password;
        s.users.put(u.id, u);
        return new Router.Reply(201, staff(u, b));
    }

    /** {"active": bool} enables or disables the login; otherwise the access is replaced. */
    private static Object changeStaff(Store s, Router.Req req, String id) {
        Store.Business b = owned(s, req);
        Store.User u = member(s, b, id);
        if (req.body.has("active")) u.active = Json.bool(req.body, "active", true);
        else staffFields(s, b, u, req.body);
        return staff(u, b);
    }

    // ---- shop updates ------------------------------------------------------------------------

    private static Store.Business manager(Store s, Router.Req req) {
        BusinessRoutes.require(req.user(), "inventory.manage");
        return s.business(req.user());
    }

    private static LocalDate pakistanDay(String createdAt) {
        return Instant.parse(createdAt).atZone(PAKISTAN).toLocalDate();
    }

    static int remainingToday(Store s, Store.Business b) {
        LocalDate today = LocalDate.now(PAKISTAN);
        int sent = 0;
        for (Store.ShopUpdate u : s.shopUpdates) {
            if (u.businessId.equals(b.id) && pakistanDay(u.createdAt).equals(today)) sent++;
        }
        return Math.max(0, UPDATES_PER_DAY - sent);
    }

    /** The customers who get this shop's updates now. */
    static List<Store.User> recipients(Store s, Store.Business b) {
        List<Store.User> out = new ArrayList<>();
        for (Store.User u : s.shopCustomerUsers(b)) if (u.active && !u.shopUpdatesOff.contains(b.id)) out.add(u);
        return out;
    }

    /** The checked update: title, message, sorted product ids and their items as they are now. */
    private record Draft(String title, String message, List<String> productIds, JsonArray items, String hash) { }

    private static Draft draft(Store.Business b, JsonObject body) {
        String title = text(body, "title", 3, 100, "Title must be 3 to 100 characters");
        String message = text(body, "message", 0, 400, "Message must be up to 400 characters");
        TreeSet<String> ids = new TreeSet<>();
        for (JsonElement e : Json.arr(body, "product_ids")) ids.add(e.getAsString());
        if (ids.isEmpty()) throw new ApiError(400, "Select at least one item");
        if (ids.size() > MAX_UPDATE_PRODUCTS) throw new ApiError(400, "Choose up to " + MAX_UPDATE_PRODUCTS + " items");
        JsonArray items = new JsonArray();
        for (String id : ids) {
            Store.Product p = b.products.get(id);
            if (p == null) throw new ApiError(404, "Product not found");
            String image = Json.str(p.details, "image_url");
            items.add(Json.of("product_id", p.id, "image_url", image.isEmpty() ? Json.str(p.details, "image") : image,
                    "name", p.name, "price", Json.money(p.salePrice), "unit", p.unit, "tax_rate", Json.rate(p.taxRate)));
        }
        String hash = sha256(Json.of("title", title, "message", message, "items", items).toString());
        return new Draft(title, message, new ArrayList<>(ids), items, hash);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 16; i++) out.append(String.format("%02x", digest[i]));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object preview(Store s, Router.Req req) {
        Store.Business b = manager(s, req);
        Draft d = draft(b, req.body);
        return Json.of("title", d.title, "message", d.message, "items", d.items,
                "recipient_count", recipients(s, b).size(), "remaining_today", remainingToday(s, b), "preview_hash", d.hash);
    }

    private static JsonObject sent(Store s, Store.Business b, Store.ShopUpdate u) {
        return Json.of("id", u.id, "title", u.title, "recipient_count", u.read.size(), "created_at", u.createdAt,
                "remaining_today", remainingToday(s, b));
    }

    /** Idempotent on client_reference; refused when the preview no longer matches or today's sends are used up. */
    private static Object send(Store s, Router.Req req) {
        Store.Business b = manager(s, req);
        String reference = Json.str(req.body, "client_reference").trim();
        if (reference.length() < 8 || reference.length() > 100) throw new ApiError(400, "client_reference must be 8 to 100 characters");
        for (Store.ShopUpdate u : s.shopUpdates) {
            if (u.businessId.equals(b.id) && reference.equals(u.clientReference)) return sent(s, b, u);
        }
        Draft d = draft(b, req.body);
        if (!d.hash.equals(Json.str(req.body, "preview_hash"))) {
            throw new ApiError(409, "The items changed since the preview. Preview the update again");
        }
        if (remainingToday(s, b) == 0) {
            throw new ApiError(429, "This shop has sent " + UPDATES_PER_DAY + " updates today. Try again tomorrow");
        }
        List<Store.User> recipients = recipients(s, b);
        if (recipients.isEmpty()) throw new ApiError(409, "No customers take this shop's updates yet");
        Store.ShopUpdate u = new Store.ShopUpdate();
        u.id = Store.newId();
        u.businessId = b.id;
        u.title = d.title;
        u.message = d.message;
        u.clientReference = reference;
        u.productIds.addAll(d.productIds);
        u.items.addAll(d.items);
        u.createdAt = Json.now();
        for (Store.User r : recipients) u.read.put(r.id, false);
        s.shopUpdates.add(u);
        return new Router.Reply(201, sent(s, b, u));
    }

    private static Object sentUpdates(Store s, Router.Req req) {
        Store.Business b = manager(s, req);
        JsonArray out = new JsonArray();
        for (int i = s.shopUpdates.size() - 1; i >= 0; i--) {
            Store.ShopUpdate u = s.shopUpdates.get(i);
            if (u.businessId.equals(b.id)) out.add(sent(s, b, u));
        }
        return out;
    }
}
