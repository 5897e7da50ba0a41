/*
 * A stand-in for the app's server, which is not here. It serves the calls that APIManager makes,
 * on this machine, and keeps its state in memory. Its offer, restaurants and surveys come from
 * stubs/seed.json and its images from stubs/images, read from the project's root. An account
 * signs each request with HTTP Basic credentials; an error is answered with a status and a message.
 * An SMS is not sent: its code is printed.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.ServerStub -Dexec.args=8080
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStub implements HttpHandler {

    /** Accounts by id, each with its password. */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** The last SMS code made for each phone number. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Every credit earned, with the account that earned it and the survey's responses. */
    public final List<JSONObject> credits = new CopyOnWriteArrayList<>();

    private final JSONObject seed;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public ServerStub(int port) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ServerStub stub = new ServerStub(Integer.parseInt(args[0]));
        System.out.println("Server stand-in at http://localhost:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An error answer: its status and message. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        try {
            if (path.startsWith("/images/")) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                reply = Files.readAllBytes(Paths.get("stubs/images", path.substring(8)));
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                reply = answer(exchange.getRequestMethod() + " " + path, body, exchange).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure e) {
            status = e.status;
            reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            status = 404;
            reply = "No such image".getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            reply = ("Unreadable request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        if (status != 200) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        }
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream output = exchange.getResponseBody();
        output.write(reply);
        output.close();
    }

    private JSONObject answer(String request, JSONObject body, HttpExchange exchange) throws Failure, JSONException {
        switch (request) {
            case "POST /accounts/anonymous": {
                String id = body.getString("id");
                accounts.put(id, new JSONObject().put("id", id).put("password", id));
                return view(accounts.get(id));
            }
            case "GET /account":
                return view(signedIn(exchange));
            case "POST /sms": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(body.getString("id"), code);
                System.out.println("SMS to " + body.getString("id") + ": your code is " + code);
                return new JSONObject().put("id", body.getString("id")).put("email", body.optString("email"));
            }
            case "POST /accounts": {
                String id = body.getString("id");
                if (!body.optString("code").equals(codes.get(id))) {
                    throw new Failure(400, "Wrong code");
                }
                codes.remove(id);
                // The account keeps the password that it was asked with; it stays inactive, since
                // no activation email is sent.
                JSONObject account = new JSONObject().put("id", id).put("email", body.optString("email"))
                        .put("password", credentials(exchange)[1]).put("verified", true).put("active", false);
                accounts.put(id, account);
                return view(account);
            }
            case "GET /offer":
                signedIn(exchange);
                return seed.getJSONObject("offer");
            case "GET /credits": {
                String id = signedIn(exchange).getString("id");
                JSONArray ready = new JSONArray();
                for (JSONObject credit : credits) {
                    if (credit.getString("account").equals(id)) {
                        ready.put(credit);
                    }
                }
                return new JSONObject().put("credits", ready);
            }
            case "GET /restaurants":
                signedIn(exchange);
                return new JSONObject().put("restaurants", seed.getJSONArray("restaurants"));
        }
        String[] parts = request.split("/");
        if (parts.length == 4 && parts[0].equals("GET ") && parts[3].equals("questions")) {
            signedIn(exchange);
            return new JSONObject().put("questions", restaurant(parts[2]).getJSONArray("questions"));
        }
        if (parts.length == 4 && parts[0].equals("POST ") && parts[3].equals("credits")) {
            String id = signedIn(exchange).getString("id");
            JSONObject restaurant = restaurant(parts[2]);
            JSONObject credit = new JSONObject().put("code", UUID.randomUUID().toString()).put("credit", body.getString("credit"))
                    .put("restaurantId", restaurant.getInt("id")).put("restaurantName", restaurant.getString("name"))
                    .put("account", id).put("responses", body.getJSONArray("responses"));
            credits.add(credit);
            return credit;
        }
        throw new Failure(404, "Not found");
    }

    private JSONObject restaurant(String id) throws Failure, JSONException {
        JSONArray restaurants = seed.getJSONArray("restaurants");
        for (int i = 0; i < restaurants.length(); i++) {
            if (String.valueOf(restaurants.getJSONObject(i).getInt("id")).equals(id)) {
                return restaurants.getJSONObject(i);
            }
        }
        throw new Failure(404, "Unknown restaurant");
    }

    /** The id and password of the request's Basic credentials. */
    private static String[] credentials(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Failure(401, "Not signed in");
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length < 2) {
            throw new Failure(401, "Not signed in");
        }
        return credentials;
    }

    private JSONObject signedIn(HttpExchange exchange) throws Failure, JSONException {
        String[] credentials = credentials(exchange);
        JSONObject account = accounts.get(credentials[0]);
        if (account == null) {
            throw new Failure(401, "Unknown account");
        }
        if (!account.getString("password").equals(credentials[1])) {
            throw new Failure(401, "Wrong password");
        }
        return account;
    }

    /** An account as it is sent: without its password. */
    private static JSONObject view(JSONObject account) throws JSONException {
        JSONObject view = new JSONObject(account.toString());
        view.remove("password");
        return view;
    }
}
