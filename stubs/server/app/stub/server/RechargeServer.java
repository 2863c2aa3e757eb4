/*
 * Stand-in for the app's recharge server, which is not to be had here: a small working replacement
 * on localhost (com.sun.net.httpserver and org.json). It keeps its state in memory, seeded from
 * stubs/server/seed.json, and answers each endpoint the app calls in the {"Multi":{...}} shape the
 * app reads. OTPs are printed on the console, as there is no SMS here.
 * Run: java -cp <classes and org.json> app.stub.server.RechargeServer [port] [seed file]; the port
 * defaults to the one in src/main/res/values/strings.xml's server string, where the app sends its requests.
 */
package app.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class RechargeServer {

    static final int PAGE = 10;
    static final String DEFAULT = "default", UTILITY = "utility";

    static class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    final JSONObject seed;
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> operators = new LinkedHashMap<>();
    public final List<JSONObject> recharges = new ArrayList<>(), ledger = new ArrayList<>(), transfers = new ArrayList<>(),
            requests = new ArrayList<>(), complaints = new ArrayList<>(), remitters = new ArrayList<>(),
            beneficiaries = new ArrayList<>(), orders = new ArrayList<>(), feedback = new ArrayList<>();
    final Map<String, String> otps = new HashMap<>();
    final Map<String, Integer> otpAttempts = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    public volatile String lastOtp;
    int sequence = 1000;
    HttpServer http;

    public RechargeServer(String seedFile) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        for (JSONObject u : list(seed.getJSONArray("users"))) {
            u.put("currentBalance", u.getDouble("currentBalance"));
            u.put("utilityBalance", u.getDouble("utilityBalance"));
            users.put(u.getString("userId"), u);
        }
        for (JSONObject o : list(seed.getJSONArray("operators"))) {
            operators.put(o.getString("operatorId"), o);
        }
    }

    public static void main(String[] args) throws Exception {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        java.util.regex.Matcher server = java.util.regex.Pattern.compile("name=\"server\">[^:<]*:(\\d+)<").matcher(strings);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : server.find() ? Integer.parseInt(server.group(1)) : 8089;
        new RechargeServer(args.length > 1 ? args[1] : "stubs/server/seed.json").start(port);
        System.out.println("Recharge server stand-in listening on http://localhost:" + port + "/api/");
    }

    public RechargeServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    void exchange(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buffer.write(b, 0, n);
            }
        }
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        String reply = handle(endpoint, body, ex.getRequestHeaders().getFirst("Authentication"));
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one request: the endpoint name, the JSON body text and the Authentication header. */
    public synchronized String handle(String endpoint, String body, String auth) {
        JSONObject reply;
        try {
            JSONObject m = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body).optJSONObject("Multi");
            if (m == null) {
                m = new JSONObject();
            }
            Object r = answer(endpoint, m, auth);
            if (r instanceof JSONArray) {
                return r.toString();
            }
            reply = (JSONObject) r;
        } catch (Fail f) {
            reply = fail(f.getMessage());
        } catch (Exception e) {
            reply = fail("Invalid request: " + e.getMessage());
        }
        try {
            return new JSONObject().put("Multi", reply).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Object answer(String ep, JSONObject m, String auth) throws Exception {
        switch (ep) {
            case "AppLogin": return login(m);
            case "SignUp": return signUp(m);
            case "ForgotPassword": return forgotPassword(m);
            case "CreatePassword": return createPassword(m);
        }
        JSONObject u = user(m, auth);
        switch (ep) {
            case "GetBalance": return balances(ok(null), u);
            case "GenerateUpiToken": return upiToken(m, u);
            case "UpiResponseAcme": return upiResult(m, u);
            case "PlanApi": return plans(m);
            case "RofferApi": return rOffers(m);
            case "OperatorRecharge": return recharge(m, u);
            case "DthCusomerInfo": return dthInfo(m);
            case "BillDetails": return billDetails(m);
            case "BillPayment": return billPayment(m, u);
            case "OutletOtp": return outletOtp(u);
            case "OutletRegister": return outletRegister(m, u);
            case "RechargeHistory": return rows(balances(ok(null), u), page(history(u, false), m));
            case "UtilityRechargeHistory": return rows(balances(ok(null), u), page(history(u, true), m));
            case "SearchRecharge": return searchRecharge(m, u);
            case "AddComplains": return addComplain(m, u);
            case "Complains": return rows(balances(ok(null), u), page(filter(complaints, "userId", id(u)), m));
            case "RechargeCommission": return rechargeCommission(m, u);
            case "OperatorCommission": return operatorCommission(u);
            case "RemitterDetails": return remitterDetails(m);
            case "RemitterRegister": return remitterRegister(m);
            case "RemitterValidation": return remitterValidation(m);
            case "BeneficiaryRegistration": return beneficiaryRegister(m);
            case "BeneficiaryOtpVerify": return beneficiaryVerify(m);
            case "BeneficiaryVerifyResendOtp": return beneficiaryOtp(m, "verify", "OTP sent to the remitter's mobile number.");
            case "DeleteBeneficiaryOtp": return beneficiaryOtp(m, "delete", "OTP sent to the remitter's mobile number.");
            case "DeleteBeneficiary": return beneficiaryDelete(m);
            case "BeneficiaryAccountValidation": return accountValidation(m, u);
            case "BeneficiaryAmountTransfer": return moneyTransfer(m, u);
            case "AddMember": return addMember(m, u);
            case "TransferBalance": return transfer(m, u, DEFAULT);
            case "UtilityBalanceTransfer": return transfer(m, u, UTILITY);
            case "RevertBalance": return revert(m, u, DEFAULT);
            case "UtilityBalanceRevert": return revert(m, u, UTILITY);
            case "MemberList": return rows(balances(ok(null), u), page(members(u, ""), m));
            case "SearchMember": return rows(balances(ok(null), u), members(u, m.optString("mobileNumber")));
            case "UpdateMemberStatus": return memberStatus(m, u);
            case "MemberRechargeHistory": return memberHistory(m, u, false);
            case "UtilityMemberRechargeHistory": return memberHistory(m, u, true);
            case "ReceivedPaymentList": return rows(balances(ok(null), u), page(paymentRequests(u, "receiverId", m), m));
            case "UpdatePaymentRequestStatus": return paymentRequestStatus(m, u);
            case "TransferList": return transferList(m, u, DEFAULT);
            case "UtilityTransferList": return transferList(m, u, UTILITY);
            case "AccountReport": return accountReport(m, u, DEFAULT);
            case "UtilityAccountReport": return accountReport(m, u, UTILITY);
            case "PaymentRequestList": return rows(balances(ok(null), u), page(paymentRequests(u, "userId", m), m));
            case "AddPaymentRequest": return addPaymentRequest(m, u, u.getString("parentId"));
            case "AddPaymentRequestToAdmin": return addPaymentRequest(m, u, "1");
            case "GetProfileDetails": return profile(u);
            case "UpdateProfile": return updateProfile(m, u);
            case "UpdatePassword": return updatePassword(m, u);
            case "AddFeedBack": return addFeedback(m, u);
            case "OperatorCode": return operatorCodes(u);
        }
        throw new Fail("Unknown endpoint " + ep);
    }

    // ---- sign in, sign up, passwords

    JSONObject login(JSONObject m) throws Exception {
        JSONObject u = byMobile(m.optString("mobileNumber"));
        check(u != null && u.getString("password").equals(m.optString("password")), "Invalid mobile number or password.");
        check("Active".equals(u.getString("status")), "Your account is not active.");
        u.put("authoKey", UUID.randomUUID().toString().replace("-", ""));
        u.put("tokenNumber", String.valueOf(100000 + random.nextInt(900000)));
        u.put("deviceId", m.optString("deviceId"));
        JSONObject r = balances(ok("Login successful."), u);
        for (String k : new String[]{"userId", "authoKey", "outletId", "tokenNumber", "companyName", "parentId", "userType"}) {
            r.put(k, u.getString(k));
        }
        if ("Retailer".equals(u.getString("userType"))) {
            r.put("operator", seed.getJSONArray("operators"));
        }
        return r.put("bank", seed.getJSONArray("bank")).put("account", seed.getJSONArray("account"))
                .put("holiday", seed.getJSONArray("holiday"));
    }

    JSONObject signUp(JSONObject m) throws Exception {
        String type = m.optString("userType"), mobile = m.optString("mobileNumber");
        check(type.equals("Retailer") || type.equals("Distributor") || type.equals("ApiUser"), "Please select a valid user type.");
        check(!m.optString("companyName").trim().isEmpty(), "Please enter your name.");
        check(mobile.matches("\\d{10}"), "Mobile no. should be of 10 digits.");
        check(byMobile(mobile) == null, "This mobile number is already registered.");
        check(m.optString("password").length() >= 6, "The Password field must be at least 6 characters in length.");
        JSONObject u = newUser(type, m.getString("companyName"), mobile, m.getString("password"), "1");
        u.put("commissionType", m.optString("commissionType"));
        return ok("Registration successful. Please login.");
    }

    JSONObject forgotPassword(JSONObject m) throws Exception {
        JSONObject u = byMobile(m.optString("mobileNumber"));
        check(u != null, "This mobile number is not registered.");
        sendOtp("password:" + u.getString("mobileNumber"), u.getString("mobileNumber"), "password reset");
        otpAttempts.put(u.getString("mobileNumber"), 0);
        return ok("OTP sent to your mobile number.");
    }

    JSONObject createPassword(JSONObject m) throws Exception {
        String mobile = m.optString("mobileNumber");
        JSONObject u = byMobile(mobile);
        check(u != null, "This mobile number is not registered.");
        String key = "password:" + mobile;
        if (!otps.containsKey(key)) {
            return fail("OTP expired. Please request a new OTP.").put("otpAttempt", "3");
        }
        if (!otps.get(key).equals(m.optString("otp"))) {
            int attempts = otpAttempts.get(mobile) + 1;
            otpAttempts.put(mobile, attempts);
            if (attempts >= 3) {
                otps.remove(key);
            }
            return fail(attempts >= 3 ? "Wrong OTP entered 3 times. Please request a new OTP." : "Invalid OTP.")
                    .put("otpAttempt", String.valueOf(attempts));
        }
        check(!m.optString("password").isEmpty(), "Please enter password.");
        otps.remove(key);
        u.put("password", m.getString("password"));
        return ok("Password changed successfully. Please login.");
    }

    JSONObject updatePassword(JSONObject m, JSONObject u) throws Exception {
        check(u.getString("password").equals(m.optString("password")), "Old password is wrong.");
        check(m.optString("newPassword").length() >= 6, "The new password must be at least 6 characters in length.");
        u.put("password", m.getString("newPassword"));
        return balances(ok("Password updated successfully."), u);
    }

    // ---- balance, UPI top-up

    JSONObject upiToken(JSONObject m, JSONObject u) throws Exception {
        double amount = amount(m);
        String orderId = "ORD" + next();
        orders.add(new JSONObject().put("OrderId", orderId).put("userId", id(u)).put("amount", amount).put("status", "Pending"));
        return ok("Order created.").put("OrderId", orderId);
    }

    JSONObject upiResult(JSONObject m, JSONObject u) throws Exception {
        JSONObject order = find(orders, "OrderId", m.optString("tokenId"));
        check(order != null && order.getString("userId").equals(id(u)), "Unknown order.");
        check("Pending".equals(order.getString("status")), "This order is already closed.");
        String status = m.optString("paymentStatus");
        order.put("referenceNumber", m.optString("referenceNumber")).put("responseString", m.optString("responseString"));
        if ("Pending".equals(status)) {
            throw new Fail("Payment is pending; the amount will be added once it is confirmed.");
        }
        if (!"Success".equals(status)) {
            order.put("status", "Failure");
            throw new Fail("Payment failed; no amount was added.");
        }
        order.put("status", "Success");
        credit(u, DEFAULT, order.getDouble("amount"), "UPI " + m.optString("referenceNumber"), "Add Money", u.getString("mobileNumber"));
        return balances(ok("Rs " + money(order.getDouble("amount")) + " added to your wallet."), u);
    }

    // ---- plans, offers, recharges, bills

    Object plans(JSONObject m) throws Exception {
        String circle = m.optString("circleCode");
        JSONArray out = new JSONArray();
        for (JSONObject p : list(seed.getJSONArray("plans"))) {
            String c = p.getString("sp_circle");
            if (p.getString("operator").equals(m.optString("operator"))
                    && (circle.equals("-1") || c.equals("ALL") || c.equals(circle))) {
                out.put(p);
            }
        }
        check(out.length() > 0, "No Record Found");
        return out;
    }

    JSONObject rOffers(JSONObject m) throws Exception {
        check(m.optString("mobileNumber").matches("\\d{10}"), "Please enter a valid 10 digit mobile number.");
        JSONArray offers = seed.getJSONObject("rOffers").optJSONArray(m.optString("operator"));
        check(offers != null && offers.length() > 0, "No offers for this number.");
        return ok("Offers found.").put("records", offers);
    }

    JSONObject recharge(JSONObject m, JSONObject u) throws Exception {
        JSONObject op = operator(m);
        String service = op.getString("serviceName"), number = m.optString("mobileNumber");
        boolean utility = !(service.equals("PRE-PAID") || service.equals("POST-PAID") || service.equals("DTH"));
        check(service.equals("DTH") || utility ? !number.isEmpty() : number.matches("\\d{10}"), "Please enter a valid number.");
        double amount = amount(m);
        JSONObject customer = service.equals("DTH") ? dthCustomer(op, number) : null;
        record(u, op, number, amount, utility, service);
        if (customer != null) {
            customer.put("Balance", money(Double.parseDouble(customer.getString("Balance")) + amount));
        }
        return balances(ok("Recharge of Rs " + money(amount) + " to " + number + " is successful."), u);
    }

    JSONObject dthInfo(JSONObject m) throws Exception {
        JSONObject c = dthCustomer(operator(m), m.optString("mobileNumber"));
        check(c != null, "Customer not found.");
        JSONObject row = new JSONObject();
        for (String k : new String[]{"customerName", "Balance", "MonthlyRecharge", "status", "NextRechargeDate", "planname"}) {
            row.put(k, c.getString(k));
        }
        return ok("Customer found.").put("records", new JSONArray().put(row));
    }

    JSONObject billDetails(JSONObject m) throws Exception {
        JSONObject b = bill(operator(m), m.optString("mobileNumber"));
        return ok("Bill found.").put("Customername", b.getString("Customername")).put("Duedate", b.getString("Duedate"))
                .put("Dueamount", b.getString("Dueamount"));
    }

    JSONObject billPayment(JSONObject m, JSONObject u) throws Exception {
        JSONObject op = operator(m);
        JSONObject b = bill(op, m.optString("mobileNumber"));
        double amount = amount(m);
        record(u, op, m.getString("mobileNumber"), amount, true, op.getString("serviceName"));
        double due = Double.parseDouble(b.getString("Dueamount")) - amount;
        b.put("Dueamount", money(Math.max(due, 0)));
        return balances(ok("Bill payment of Rs " + money(amount) + " is successful."), u);
    }

    JSONObject bill(JSONObject op, String consumer) throws Exception {
        for (JSONObject b : list(seed.getJSONArray("bills"))) {
            if (b.getString("operatorId").equals(op.getString("operatorId")) && b.getString("consumerNumber").equals(consumer)) {
                check(Double.parseDouble(b.getString("Dueamount")) > 0, "No bill is due for this consumer number.");
                return b;
            }
        }
        throw new Fail("No bill found for this consumer number.");
    }

    JSONObject dthCustomer(JSONObject op, String customerId) throws Exception {
        for (JSONObject c : list(seed.getJSONArray("dthCustomers"))) {
            if (c.getString("operatorId").equals(op.getString("operatorId")) && c.getString("customerId").equals(customerId)) {
                return c;
            }
        }
        return null;
    }

    /** Takes the amount from the balance the service uses and keeps the recharge for the histories. */
    JSONObject record(JSONObject u, JSONObject op, String number, double amount, boolean utility, String service) throws Exception {
        String rechargeId = String.valueOf(next());
        debit(u, utility ? UTILITY : DEFAULT, amount, op.getString("operatorName") + " " + number, service, number);
        JSONObject r = new JSONObject().put("rechargeId", rechargeId).put("userRcId", "RC" + rechargeId).put("userId", id(u))
                .put("companyName", u.getString("companyName")).put("addDate", now()).put("mobileNumber", number)
                .put("rechargeAmount", money(amount)).put("operatorNumber", "OP" + (100000000 + random.nextInt(900000000)))
                .put("status", "Success").put("operatorId", op.getString("operatorId"))
                .put("operatorName", op.getString("operatorName")).put("serviceName", service).put("utility", utility);
        recharges.add(r);
        return r;
    }

    JSONObject searchRecharge(JSONObject m, JSONObject u) throws Exception {
        String number = m.optString("mobileNumber");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : newestFirst(filter(recharges, "userId", id(u)))) {
            if (r.getString("mobileNumber").contains(number)) {
                found.add(r);
            }
        }
        check(!number.isEmpty(), "No Record Found");
        return rows(balances(ok(null), u), found);
    }

    List<JSONObject> history(JSONObject u, boolean utility) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : newestFirst(filter(recharges, "userId", id(u)))) {
            if (r.getBoolean("utility") == utility) {
                out.add(r);
            }
        }
        return out;
    }

    JSONObject memberHistory(JSONObject m, JSONObject u, boolean utility) throws Exception {
        String number = m.optString("mobileNumber");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : newestFirst(recharges)) {
            JSONObject owner = users.get(r.getString("userId"));
            if (owner.getString("parentId").equals(id(u)) && r.getBoolean("utility") == utility && inRange(r, "addDate", m)
                    && (number.isEmpty() || number.equals(owner.getString("mobileNumber")) || r.getString("mobileNumber").contains(number))) {
                out.add(r);
            }
        }
        return rows(balances(ok(null), u), page(out, m));
    }

    // ---- complaints and commission

    JSONObject addComplain(JSONObject m, JSONObject u) throws Exception {
        String rechargeId = m.optString("rechargeId");
        check(!m.optString("complain").trim().isEmpty(), "Please enter your complaint.");
        if (!rechargeId.isEmpty()) {
            JSONObject r = find(recharges, "rechargeId", rechargeId);
            check(r != null && r.getString("userId").equals(id(u)), "Recharge not found.");
        }
        complaints.add(0, new JSONObject().put("complainId", String.valueOf(next())).put("userId", id(u))
                .put("rechargeId", rechargeId).put("solveBy", "").put("complain", m.getString("complain")).put("status", "Pending")
                .put("adminRemark", "").put("addDate", now()).put("solveDate", "0"));
        return balances(ok("Your complaint has been registered."), u);
    }

    JSONObject rechargeCommission(JSONObject m, JSONObject u) throws Exception {
        Map<String, double[]> sums = new LinkedHashMap<>();
        for (JSONObject r : filter(recharges, "userId", id(u))) {
            if (!r.getBoolean("utility") && inRange(r, "addDate", m)) {
                double amount = r.getDouble("rechargeAmount");
                JSONObject rate = rate(r.getString("operatorId"));
                double c = rate == null ? 0 : "Percent".equals(rate.getString("amountType"))
                        ? amount * rate.getDouble("commissionPercentage") / 100 : rate.getDouble("commissionPercentage");
                double[] s = sums.get(r.getString("operatorName"));
                if (s == null) {
                    sums.put(r.getString("operatorName"), s = new double[2]);
                }
                s[0] += amount;
                s[1] += c;
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            out.add(new JSONObject().put("operatorName", e.getKey()).put("rechargeAmount", money(e.getValue()[0]))
                    .put("commissionAmount", money(e.getValue()[1])));
        }
        return rows(balances(ok(null), u), out);
    }

    JSONObject operatorCommission(JSONObject u) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : list(seed.getJSONArray("commission"))) {
            out.add(new JSONObject().put("operatorName", operators.get(c.getString("operatorId")).getString("operatorName"))
                    .put("commissionPercentage", c.getString("commissionPercentage")).put("amountType", c.getString("amountType")));
        }
        return rows(balances(ok(null), u), out);
    }

    JSONObject operatorCodes(JSONObject u) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : operators.values()) {
            out.add(new JSONObject().put("operatorName", o.getString("operatorName"))
                    .put("rechargeOperatorCode", o.getString("planCode")).put("serviceName", o.getString("serviceName")));
        }
        return rows(balances(ok(null), u), out);
    }

    JSONObject rate(String operatorId) throws Exception {
        return find(list(seed.getJSONArray("commission")), "operatorId", operatorId);
    }

    // ---- outlet, remitters, beneficiaries, money transfer

    JSONObject outletOtp(JSONObject u) throws Exception {
        sendOtp("outlet:" + id(u), u.getString("mobileNumber"), "outlet registration");
        return ok("OTP sent to your mobile number.");
    }

    JSONObject outletRegister(JSONObject m, JSONObject u) throws Exception {
        checkOtp("outlet:" + id(u), m);
        u.put("outletId", "OUT" + id(u));
        return ok("Outlet registered successfully.").put("outletId", u.getString("outletId"));
    }

    JSONObject remitterDetails(JSONObject m) throws Exception {
        JSONObject rem = find(remitters, "mobile", m.optString("remitterMobile"));
        check(rem != null && rem.getBoolean("verified"), "Remitter not registered.");
        JSONArray list = new JSONArray();
        for (JSONObject b : filter(beneficiaries, "remitterId", rem.getString("id"))) {
            list.put(b);
        }
        return ok("Remitter found.").put("data", new JSONObject().put("remitter", rem).put("beneficiary", list));
    }

    JSONObject remitterRegister(JSONObject m) throws Exception {
        String mobile = m.optString("remitterMobile");
        check(mobile.matches("\\d{10}"), "Please enter a valid 10 digit mobile number.");
        check(!m.optString("remitterName").trim().isEmpty(), "Please enter the remitter's name.");
        check(m.optString("pincode").matches("\\d{6}"), "Please enter a valid 6 digit pincode.");
        JSONObject rem = find(remitters, "mobile", mobile);
        check(rem == null || !rem.getBoolean("verified"), "This remitter is already registered.");
        if (rem == null) {
            remitters.add(rem = new JSONObject().put("id", String.valueOf(next())).put("mobile", mobile).put("verified", false));
        }
        rem.put("name", m.getString("remitterName")).put("surname", m.optString("remitterSurname")).put("pincode", m.getString("pincode"));
        sendOtp("remitter:" + rem.getString("id"), mobile, "remitter registration");
        return ok("OTP sent to the remitter's mobile number.").put("data", new JSONObject().put("remitter", rem));
    }

    JSONObject remitterValidation(JSONObject m) throws Exception {
        JSONObject rem = find(remitters, "id", m.optString("remitterId"));
        check(rem != null && rem.getString("mobile").equals(m.optString("remitterMobile")), "Remitter not found.");
        checkOtp("remitter:" + rem.getString("id"), m);
        rem.put("verified", true);
        return ok("Remitter verified successfully.");
    }

    JSONObject beneficiaryRegister(JSONObject m) throws Exception {
        JSONObject rem = find(remitters, "id", m.optString("remitterId"));
        check(rem != null && rem.getBoolean("verified"), "Remitter not found.");
        check(!m.optString("beneficiaryName").trim().isEmpty(), "Please enter the beneficiary's name.");
        check(m.optString("accountNumber").matches("\\d{6,18}"), "Please enter a valid account number.");
        check(m.optString("ifsc").toUpperCase(Locale.US).matches("[A-Z]{4}0[A-Z0-9]{6}"), "Please enter a valid IFSC code.");
        for (JSONObject b : filter(beneficiaries, "remitterId", rem.getString("id"))) {
            check(!b.getString("account").equals(m.getString("accountNumber")), "This beneficiary is already added.");
        }
        String ifsc = m.getString("ifsc").toUpperCase(Locale.US);
        JSONObject b = new JSONObject().put("id", String.valueOf(next())).put("remitterId", rem.getString("id"))
                .put("name", m.getString("beneficiaryName")).put("mobile", m.optString("mobileNumber"))
                .put("account", m.getString("accountNumber")).put("bank", ifsc.substring(0, 4)).put("ifsc", ifsc).put("status", "0")
                .put("last_success_date", "").put("last_success_name", "").put("last_success_imps", "").put("imps", "1");
        beneficiaries.add(b);
        sendOtp("verify:" + b.getString("id"), rem.getString("mobile"), "beneficiary verification");
        return ok("Beneficiary added. OTP sent to the remitter's mobile number.");
    }

    JSONObject beneficiaryVerify(JSONObject m) throws Exception {
        JSONObject b = beneficiary(m);
        checkOtp("verify:" + b.getString("id"), m);
        b.put("status", "1");
        return ok("Beneficiary verified successfully.");
    }

    JSONObject beneficiaryOtp(JSONObject m, String purpose, String message) throws Exception {
        JSONObject b = beneficiary(m);
        check(purpose.equals("delete") || "0".equals(b.getString("status")), "Beneficiary is already verified.");
        sendOtp(purpose + ":" + b.getString("id"), find(remitters, "id", b.getString("remitterId")).getString("mobile"),
                "beneficiary " + (purpose.equals("delete") ? "deletion" : "verification"));
        return ok(message);
    }

    JSONObject beneficiaryDelete(JSONObject m) throws Exception {
        JSONObject b = beneficiary(m);
        checkOtp("delete:" + b.getString("id"), m);
        beneficiaries.remove(b);
        return ok("Beneficiary deleted successfully.");
    }

    JSONObject beneficiary(JSONObject m) throws Exception {
        JSONObject b = find(beneficiaries, "id", m.optString("beneficiaryId"));
        check(b != null && b.getString("remitterId").equals(m.optString("remitterId")), "Beneficiary not found.");
        return b;
    }

    JSONObject accountValidation(JSONObject m, JSONObject u) throws Exception {
        JSONObject rem = find(remitters, "mobile", m.optString("remitterMobile"));
        check(rem != null && rem.getBoolean("verified"), "Remitter not found.");
        for (JSONObject a : list(seed.getJSONArray("bankAccounts"))) {
            if (a.getString("accountNumber").equals(m.optString("accountNumber"))
                    && a.getString("ifsc").equalsIgnoreCase(m.optString("ifscCode"))) {
                return balances(ok("Account verified: " + a.getString("name")), u);
            }
        }
        throw new Fail("Account could not be verified.");
    }

    JSONObject moneyTransfer(JSONObject m, JSONObject u) throws Exception {
        JSONObject rem = find(remitters, "mobile", m.optString("remitterMobile"));
        check(rem != null && rem.getBoolean("verified"), "Remitter not found.");
        JSONObject b = find(beneficiaries, "id", m.optString("beneficiaryId"));
        check(b != null && b.getString("remitterId").equals(rem.getString("id")), "Beneficiary not found.");
        check("1".equals(b.getString("status")), "Please verify the beneficiary first.");
        double amount = amount(m);
        JSONObject op = new JSONObject().put("operatorId", "0").put("operatorName", b.getString("name"));
        JSONObject r = record(u, op, b.getString("account"), amount, true, "Money Transfer");
        b.put("last_success_date", r.getString("addDate")).put("last_success_name", b.getString("name"))
                .put("last_success_imps", r.getString("operatorNumber"));
        return balances(ok("Rs " + money(amount) + " transferred to " + b.getString("name") + "."), u);
    }

    // ---- a distributor's members, balance transfers and requests

    JSONObject addMember(JSONObject m, JSONObject u) throws Exception {
        check(!isRetailerOrApi(u), "Only a distributor can add members.");
        String mobile = m.optString("mobileNumber");
        check(!m.optString("companyName").trim().isEmpty(), "Please enter the name.");
        check(mobile.matches("\\d{10}"), "Mobile no. should be of 10 digits.");
        check(byMobile(mobile) == null, "This mobile number is already registered.");
        String password = String.valueOf(100000 + random.nextInt(900000));
        JSONObject member = newUser("Retailer", m.getString("companyName"), mobile, password, id(u));
        member.put("address", m.optString("address")).put("pincode", m.optString("pincode"));
        System.out.println("[recharge server] password of new member " + mobile + ": " + password);
        return balances(ok("Member added successfully. The password has been sent to the member."), u);
    }

    JSONObject transfer(JSONObject m, JSONObject u, String wallet) throws Exception {
        JSONObject member = member(u, m.optString("transferTo"));
        double amount = amount(m);
        String requestId = m.optString("requestId", "0");
        JSONObject req = null;
        if (!requestId.isEmpty() && !requestId.equals("0")) {
            req = find(requests, "requestId", requestId);
            check(req != null && req.getString("receiverId").equals(id(u)) && req.getString("userId").equals(id(member)),
                    "Payment request not found.");
            check("Pending".equals(req.getString("status")), "This payment request is already closed.");
        }
        debit(u, wallet, amount, member.getString("companyName"), "Transfer", member.getString("mobileNumber"));
        credit(member, wallet, amount, u.getString("companyName"), "Transfer", u.getString("mobileNumber"));
        if (req != null) {
            req.put("status", "Success").put("adminRemark", m.optString("message"));
        }
        transfers.add(0, new JSONObject().put("fromId", id(u)).put("wallet", wallet).put("transferAmount", money(amount))
                .put("companyName", member.getString("companyName")).put("mobileNumber", member.getString("mobileNumber"))
                .put("addDate", now()).put("message", m.optString("message")));
        return balances(ok("Rs " + money(amount) + " transferred to " + member.getString("companyName") + "."), u);
    }

    JSONObject revert(JSONObject m, JSONObject u, String wallet) throws Exception {
        JSONObject member = member(u, m.optString("mobileNumber"));
        double amount = amount(m);
        check(member.getDouble(balanceKey(wallet)) >= amount, "The member's balance is too low.");
        debit(member, wallet, amount, u.getString("companyName"), "Revert", u.getString("mobileNumber"));
        credit(u, wallet, amount, member.getString("companyName"), "Revert", member.getString("mobileNumber"));
        return balances(ok("Rs " + money(amount) + " reverted from " + member.getString("companyName") + "."), u);
    }

    JSONObject member(JSONObject u, String mobile) throws Exception {
        JSONObject member = byMobile(mobile);
        check(member != null && member.getString("parentId").equals(id(u)), "No member with this mobile number.");
        return member;
    }

    List<JSONObject> members(JSONObject u, String mobile) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : newestFirst(filter(new ArrayList<>(users.values()), "parentId", id(u)))) {
            if (c.getString("mobileNumber").contains(mobile)) {
                out.add(new JSONObject().put("memberId", id(c)).put("companyName", c.getString("companyName"))
                        .put("status", c.getString("status")).put("currentBalance", money(c.getDouble("currentBalance")))
                        .put("mobileNumber", c.getString("mobileNumber")).put("addDate", c.getString("addDate")));
            }
        }
        return out;
    }

    JSONObject memberStatus(JSONObject m, JSONObject u) throws Exception {
        JSONObject member = users.get(m.optString("memberId"));
        check(member != null && member.getString("parentId").equals(id(u)), "Member not found.");
        String status = m.optString("status");
        check(status.equals("Active") || status.equals("Cancel"), "Invalid status.");
        member.put("status", status);
        return ok(status.equals("Active") ? "Member activated." : "Member deactivated.");
    }

    JSONObject transferList(JSONObject m, JSONObject u, String wallet) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : filter(transfers, "fromId", id(u))) {
            if (t.getString("wallet").equals(wallet)) {
                out.add(t);
            }
        }
        return rows(balances(ok(null), u), page(out, m));
    }

    JSONObject accountReport(JSONObject m, JSONObject u, String wallet) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : newestFirst(filter(ledger, "userId", id(u)))) {
            if (l.getString("wallet").equals(wallet) && inRange(l, "DATE_TIME", m)) {
                out.add(l);
            }
        }
        return balances(ok(null), u).put("result", new JSONArray(wallet.equals(DEFAULT) ? out : page(out, m)));
    }

    List<JSONObject> paymentRequests(JSONObject u, String side, JSONObject m) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : filter(requests, side, id(u))) {
            if (r.getString("requestFor").equals(m.optString("requestFor"))) {
                out.add(r);
            }
        }
        return out;
    }

    JSONObject addPaymentRequest(JSONObject m, JSONObject u, String receiverId) throws Exception {
        JSONObject bank = find(list(seed.getJSONArray("bank")), "bankId", m.optString("bankId"));
        check(bank != null, "Please select a bank.");
        if (m.has("accountId")) {
            check(find(list(seed.getJSONArray("account")), "accountId", m.optString("accountId")) != null, "Please select an account.");
        }
        check(!m.optString("referenceId").trim().isEmpty(), "Please enter the reference number.");
        String requestFor = m.optString("requestFor");
        check(requestFor.equals("Recharge") || requestFor.equals("Utility"), "Invalid request type.");
        double amount = amount(m);
        requests.add(0, new JSONObject().put("requestId", String.valueOf(next())).put("userId", id(u)).put("receiverId", receiverId)
                .put("requestFor", requestFor).put("paymentId", m.getString("referenceId")).put("addDate", now())
                .put("requestAmount", money(amount)).put("userRemark", m.optString("message")).put("adminRemark", "")
                .put("status", "Pending").put("bankName", bank.getString("bankName")).put("accountId", m.optString("accountId"))
                .put("senderName", u.getString("companyName")).put("mobileNumber", u.getString("mobileNumber")));
        return balances(ok("Payment request sent."), u);
    }

    JSONObject paymentRequestStatus(JSONObject m, JSONObject u) throws Exception {
        JSONObject r = find(requests, "requestId", m.optString("requestId"));
        check(r != null && r.getString("receiverId").equals(id(u)), "Payment request not found.");
        check("Pending".equals(r.getString("status")), "This payment request is already closed.");
        check("Cancel".equals(m.optString("status")), "Invalid status.");
        r.put("status", "Cancel").put("adminRemark", m.optString("message"));
        return ok("Payment request cancelled.");
    }

    // ---- profile and feedback

    JSONObject profile(JSONObject u) throws Exception {
        JSONObject data = new JSONObject();
        for (String k : new String[]{"stateId", "cityId", "companyName", "lastName", "address", "pincode", "emailId", "panNumber", "alternateNumber"}) {
            data.put(k, u.optString(k));
        }
        return balances(ok("Profile found."), u).put("data", data).put("state", seed.getJSONArray("state")).put("city", seed.getJSONArray("city"));
    }

    JSONObject updateProfile(JSONObject m, JSONObject u) throws Exception {
        check(!m.optString("companyName").trim().isEmpty(), "Please enter the company name.");
        check(find(list(seed.getJSONArray("state")), "stateId", m.optString("stateId")) != null, "Please select a state.");
        JSONObject city = find(list(seed.getJSONArray("city")), "cityId", m.optString("cityId"));
        check(city != null && city.getString("stateId").equals(m.getString("stateId")), "Please select a city.");
        for (String k : new String[]{"companyName", "lastName", "emailId", "alternateNumber", "pincode", "panNumber", "address", "stateId", "cityId"}) {
            u.put(k, m.optString(k));
        }
        if (u.getString("alternateNumber").isEmpty()) {
            u.put("alternateNumber", "0");
        }
        return balances(ok("Profile updated successfully."), u);
    }

    JSONObject addFeedback(JSONObject m, JSONObject u) throws Exception {
        check(!m.optString("message").trim().isEmpty(), "Please enter your feedback.");
        feedback.add(new JSONObject().put("userId", id(u)).put("message", m.getString("message")).put("addDate", now()));
        return ok("Thank you for your feedback.");
    }

    // ---- state helpers

    JSONObject user(JSONObject m, String auth) throws Exception {
        JSONObject u = users.get(m.optString("userId"));
        check(u != null && u.has("authoKey") && u.getString("authoKey").equals(auth)
                && u.getString("tokenNumber").equals(m.optString("tokenNumber")), "Authentication failed. Please login again.");
        check("Active".equals(u.getString("status")), "Your account is not active.");
        return u;
    }

    JSONObject newUser(String type, String name, String mobile, String password, String parentId) throws Exception {
        String userId = String.valueOf(next());
        JSONObject u = new JSONObject().put("userId", userId).put("userType", type).put("companyName", name)
                .put("mobileNumber", mobile).put("password", password).put("parentId", parentId).put("outletId", "0")
                .put("status", "Active").put("currentBalance", 0.0).put("utilityBalance", 0.0).put("addDate", now())
                .put("lastName", "").put("address", "").put("pincode", "").put("emailId", "").put("panNumber", "")
                .put("alternateNumber", "0").put("stateId", "1").put("cityId", "1");
        users.put(userId, u);
        return u;
    }

    JSONObject byMobile(String mobile) throws Exception {
        return find(new ArrayList<>(users.values()), "mobileNumber", mobile);
    }

    JSONObject operator(JSONObject m) throws Exception {
        JSONObject op = operators.get(m.optString("operator"));
        check(op != null, "Please select an operator.");
        return op;
    }

    boolean isRetailerOrApi(JSONObject u) throws Exception {
        return u.getString("userType").equals("Retailer") || u.getString("userType").equals("ApiUser");
    }

    void debit(JSONObject u, String wallet, double amount, String to, String type, String mobile) throws Exception {
        check(u.getDouble(balanceKey(wallet)) >= amount, "Insufficient balance.");
        u.put(balanceKey(wallet), u.getDouble(balanceKey(wallet)) - amount);
        entry(u, wallet, amount, to, type, mobile, "DEBIT");
    }

    void credit(JSONObject u, String wallet, double amount, String from, String type, String mobile) throws Exception {
        u.put(balanceKey(wallet), u.getDouble(balanceKey(wallet)) + amount);
        entry(u, wallet, amount, from, type, mobile, "CREDIT");
    }

    void entry(JSONObject u, String wallet, double amount, String other, String type, String mobile, String side) throws Exception {
        ledger.add(new JSONObject().put("userId", id(u)).put("wallet", wallet).put("PAYMENT_TO", other).put("STATUS", "Success")
                .put("DATE_TIME", now()).put("USERBALANCE", money(u.getDouble(balanceKey(wallet)))).put("CREDIT_DEBIT", side)
                .put("TRANSFERTYPE", type).put("AMOUNT", money(amount)).put("MOBILENUMBER", mobile));
    }

    static String balanceKey(String wallet) {
        return wallet.equals(UTILITY) ? "utilityBalance" : "currentBalance";
    }

    void sendOtp(String key, String mobile, String purpose) {
        String otp = String.valueOf(100000 + random.nextInt(900000));
        otps.put(key, otp);
        lastOtp = otp;
        System.out.println("[recharge server] OTP for " + purpose + " to " + mobile + ": " + otp);
    }

    void checkOtp(String key, JSONObject m) throws Fail {
        check(otps.containsKey(key), "OTP expired. Please request a new OTP.");
        check(otps.get(key).equals(m.optString("otp")), "Invalid OTP.");
        otps.remove(key);
    }

    // ---- small helpers

    static void check(boolean condition, String message) throws Fail {
        if (!condition) {
            throw new Fail(message);
        }
    }

    static JSONObject ok(String message) throws Exception {
        JSONObject r = new JSONObject().put("response", "Success");
        return message == null ? r.put("Message", "Success") : r.put("Message", message);
    }

    static JSONObject fail(String message) {
        try {
            return new JSONObject().put("response", "Fail").put("Message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject balances(JSONObject r, JSONObject u) throws Exception {
        return r.put("currentBalance", money(u.getDouble("currentBalance"))).put("utilityBalance", money(u.getDouble("utilityBalance")));
    }

    static JSONObject rows(JSONObject r, List<JSONObject> rows) throws Exception {
        return r.put("data", new JSONArray(rows));
    }

    static double amount(JSONObject m) throws Fail {
        try {
            double a = Double.parseDouble(m.optString("amount"));
            check(a > 0 && a <= 1000000, "Please enter a valid amount.");
            return Math.round(a * 100) / 100.0;
        } catch (NumberFormatException e) {
            throw new Fail("Please enter a valid amount.");
        }
    }

    static List<JSONObject> page(List<JSONObject> rows, JSONObject m) throws Fail {
        int index;
        try {
            index = Integer.parseInt(m.optString("index", "0"));
        } catch (NumberFormatException e) {
            throw new Fail("Invalid page index.");
        }
        int from = Math.max(index, 0) * PAGE;
        return rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE, rows.size()));
    }

    static boolean inRange(JSONObject row, String timeKey, JSONObject m) throws Exception {
        long t = Long.parseLong(row.getString(timeKey));
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String from = m.optString("fromDate").trim(), to = m.optString("toDate").trim();
        try {
            return (from.isEmpty() || t >= f.parse(from).getTime() / 1000) && (to.isEmpty() || t < f.parse(to).getTime() / 1000 + 86400);
        } catch (java.text.ParseException e) {
            throw new Fail("Dates must be written as dd-MM-yyyy.");
        }
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    static List<JSONObject> filter(List<JSONObject> rows, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows) {
            if (value.equals(r.optString(key))) {
                out.add(r);
            }
        }
        return out;
    }

    static JSONObject find(List<JSONObject> rows, String key, String value) {
        List<JSONObject> found = filter(rows, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }

    static String id(JSONObject u) throws Exception {
        return u.getString("userId");
    }

    static String money(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    int next() {
        return ++sequence;
    }
}
