package stub;

import com.google.gson.JsonObject;

import java.util.Locale;

/** Sign-in, email codes, password reset and customer registration (no bearer token on these). */
final class AuthRoutes {
    private AuthRoutes() { }

    static void register(Router r, Store s) {
        r.route("POST", "/auth/login", (req, m) -> login(s, req.body));
        r.route("POST", "/auth/email-code/request", (req, m) -> requestCode(s, req.body));
        r.route("POST", "/auth/email-code/verify", (req, m) -> verifyCode(s, req.body));
        r.route("POST", "/auth/password-reset/complete", (req, m) -> completeReset(s, req.body));
        r.route("POST", "/customer/register", (req, m) -> registerCustomer(s, req.body));
    }

    /** The user as the app's User class reads it (business_id absent for customers). */
    static JsonObject userJson(Store.User u) {
        return Json.of("id", u.id, "full_name", u.fullName, "email", u.email == null || u.email.isEmpty() ? null : u.email,
                "phone", u.phone, "role", u.role, "business_id", u.businessId);
    }

    static JsonObject session(Store s, Store.User u) {
        return Json.of("access_token", s.issueToken(u), "token_type", "bearer", "user", userJson(u));
    }

    private static Object login(Store s, JsonObject body) {
        String identity = Json.str(body, "identity").trim();
        String password = Json.str(body, "password");
        if (identity.isEmpty() || password.isEmpty()) throw new ApiError(400, "Enter your email or phone and password");
        Store.User u = identity.contains("@") ? s.userByEmail(identity) : s.userByPhone(identity);
        if (u == null || !u.password.equals(password)) throw new ApiError(401, "Incorrect email/phone or password");
        if (!u.active) throw new ApiError(403, "This account is disabled. Ask the shop owner to enable it");
        return session(s, u);
    }

    private static Object requestCode(Store s, JsonObject body) {
        String email = Json.str(body, "email").trim();
        String purpose = Json.str(body, "purpose").trim();
        if (email.isEmpty()) throw new ApiError(400, "Enter your email");
        if (!purpose.equals("login") && !purpose.equals("reset")) throw new ApiError(400, "purpose must be login or reset");
        Store.User u = s.userByEmail(email);
        if (u == null) throw new ApiError(404, "No account uses this email");
        if (!u.active) throw new ApiError(403, "This account is disabled. Ask the shop owner to enable it");
        Store.Challenge c = new Store.Challenge();
        c.id = Store.newId();
        c.userId = u.id;
        c.email = u.email;
        c.code = String.format("%08d", Store.RANDOM.nextInt(100_000_000));
        c.purpose = purpose;
        c.expiresAt = System.currentTimeMillis() / 1000 + Store.CODE_SECONDS;
        s.challenges.put(c.id, c);
        // No mail is sent in this stub, although the reply says a code went to the address: the
        // code is kept in mailedCodes under the lower-cased email and printed to standard output.
        s.mailedCodes.put(u.email.toLowerCase(Locale.ROOT), c.code);
        System.out.println("[mail] code " + c.code + " for " + u.email + " (" + purpose + ")");
        return Json.of("challenge_id", c.id, "message", "We sent an 8-digit code to " + u.email
                + ". It expires in 10 minutes.", "expires_in", Store.CODE_SECONDS);
    }

    /** Checks the challenge and code, and uses the challenge up. */
    private static Store.Challenge redeem(Store s, JsonObject body, String purpose) {
        Store.Challenge c = s.challenges.get(Json.str(body, "challenge_id").trim());
        if (c == null) throw new ApiError(400, "This code request is not valid. Request a new code");
        if (c.expiresAt <= System.currentTimeMillis() / 1000) {
            s.challenges.remove(c.id);
            throw new ApiError(400, "This code has expired. Request a new code");
        }
        if (!c.purpose.equals(purpose)) {
            throw new ApiError(400, "reset".equals(c.purpose) ? "This code is for a password reset" : "This code is for signing in");
        }
        if (!c.code.equals(Json.str(body, "code").trim())) throw new ApiError(400, "The code is not correct");
        s.challenges.remove(c.id);
        return c;
    }

    private static Object verifyCode(Store s, JsonObject body) {
        Store.Challenge c = redeem(s, body, "login");
        Store.User u = s.users.get(c.userId);
        if (u == null || !u.active) throw new ApiError(403, "This account is disabled. Ask the shop owner to enable it");
        return session(s, u);
    }

    private static Object completeReset(Store s, JsonObject body) {
        String password = Json.str(body, "password");
        if (password.length() < 12 || password.length() > 128) throw new ApiError(400, "Use a password of 12 to 128 characters");
        Store.Challenge c = redeem(s, body, "reset");
        Store.User u = s.users.get(c.userId);
        if (u == null) throw new ApiError(404, "Account not found");
        u.password = password;
        return Json.of("message", "Your password has been changed. Sign in with your new password.");
    }

    private static Object registerCustomer(Store s, JsonObject body) {
        String name = Json.str(body, "name").trim();
        String phone = Json.str(body, "phone").trim();
        String password = Json.str(body, "password");
        if (name.length() < 2 || name.length() > 160) throw new ApiError(400, "Enter your full name (2 to 160 characters)");
        if (phone.length() < 7 || phone.length() > 32 || Store.phoneKey(phone).length() < 7) {
            throw new ApiError(400, "Enter a valid mobile number");
        }
        if (password.length() < 8 || password.length() > 128) throw new ApiError(400, "Use a password of 8 to 128 characters");
        if (s.userByPhone(phone) != null) throw new ApiError(409, "An account already uses this mobile number. Sign in instead");
        Store.User u = new Store.User();
        u.id = Store.newId();
        u.role = "customer";
        u.fullName = name;
        u.phone = phone;
        u.email = "";
        u.password = password;
        s.users.put(u.id, u);
        return new Router.Reply(201, session(s, u));
    }
}
