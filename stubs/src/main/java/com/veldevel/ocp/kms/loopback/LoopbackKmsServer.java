// Stand-in for a vendor KMS server: a small HTTP server on 127.0.0.1 that keeps AES-256 master keys in memory and really generates, encrypts and decrypts data keys; the vendor SDK stand-ins reach it through their endpoint setting.
package com.veldevel.ocp.kms.loopback;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Operations: POST /describeKey {keyId}, /generateDataKey {keyId, numberOfBytes},
 * /decrypt {ciphertextBlob}; JSON in and out, Base64 for key bytes. A failure answers HTTP 400
 * with {code, msg}. A ciphertext blob holds the key id, the IV and the AES/GCM sealed data key.
 */
public class LoopbackKmsServer implements AutoCloseable {

    public static final String KEY_STATE_ENABLED = "Enabled";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;

    private final Map<String, SecretKey> masterKeys = new ConcurrentHashMap<>();
    private final Map<String, Long> createTimes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackKmsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * "127.0.0.1:port"
     */
    public String getEndpoint() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Creates a master key and returns its id.
     */
    public String createKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        String keyId = UUID.randomUUID().toString();
        masterKeys.put(keyId, generator.generateKey());
        createTimes.put(keyId, System.currentTimeMillis());
        return keyId;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Client side, for the SDK stand-ins: posts body to the operation at endpoint ("host:port",
     * with or without "http://") and returns the answer, which holds "code" and "msg" on failure.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> call(String endpoint, String operation, Map<String, Object> body)
            throws IOException, InterruptedException {
        String base = endpoint.contains("://") ? endpoint : "http://" + endpoint;
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/" + operation))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)))
                .build();
        HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
        return MAPPER.readValue(response.body(), Map.class);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = MAPPER.readValue(in.readAllBytes(), Map.class);
            String operation = exchange.getRequestURI().getPath().substring(1);
            // Only these three operations are served, and every other path answers 400 with
            // UnsupportedOperation. A real KMS also offers operations such as Encrypt and key
            // management over its API, and keys here are made only through createKey.
            answer = switch (operation) {
                case "describeKey" -> describeKey((String) body.get("keyId"));
                case "generateDataKey" -> generateDataKey((String) body.get("keyId"),
                        ((Number) body.get("numberOfBytes")).intValue());
                case "decrypt" -> decrypt((String) body.get("ciphertextBlob"));
                default -> throw new KmsError("UnsupportedOperation", "unknown operation " + operation);
            };
        } catch (KmsError e) {
            status = 400;
            answer = Map.of("code", e.code, "msg", e.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = Map.of("code", "InvalidParameter", "msg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> describeKey(String keyId) {
        masterKey(keyId);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("keyId", keyId);
        // Each known key is reported Enabled with no other state, because keys here cannot be
        // disabled or scheduled for deletion, while a real KMS reports the key's current state.
        answer.put("keyState", KEY_STATE_ENABLED);
        answer.put("createTime", createTimes.get(keyId));
        return answer;
    }

    private Map<String, Object> generateDataKey(String keyId, int numberOfBytes) throws GeneralSecurityException {
        SecretKey masterKey = masterKey(keyId);
        if (numberOfBytes < 1 || numberOfBytes > 1024) {
            throw new KmsError("InvalidParameter", "numberOfBytes must be 1..1024");
        }
        byte[] plain = new byte[numberOfBytes];
        RANDOM.nextBytes(plain);
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, masterKey, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] id = keyId.getBytes(StandardCharsets.UTF_8);
        byte[] blob = ByteBuffer.allocate(1 + id.length + iv.length + sealed.length)
                .put((byte) id.length).put(id).put(iv).put(sealed).array();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("keyId", keyId);
        answer.put("plaintext", Base64.getEncoder().encodeToString(plain));
        answer.put("ciphertextBlob", Base64.getEncoder().encodeToString(blob));
        return answer;
    }

    private Map<String, Object> decrypt(String ciphertextBlob) throws GeneralSecurityException {
        ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode(ciphertextBlob));
        byte[] id = new byte[blob.get() & 0xff];
        blob.get(id);
        String keyId = new String(id, StandardCharsets.UTF_8);
        SecretKey masterKey = masterKey(keyId);
        byte[] iv = new byte[IV_LENGTH];
        blob.get(iv);
        byte[] sealed = new byte[blob.remaining()];
        blob.get(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, masterKey, new GCMParameterSpec(128, iv));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("keyId", keyId);
        answer.put("plaintext", Base64.getEncoder().encodeToString(cipher.doFinal(sealed)));
        return answer;
    }

    private SecretKey masterKey(String keyId) {
        SecretKey key = keyId == null ? null : masterKeys.get(keyId);
        if (key == null) {
            throw new KmsError("NotFound.Key", "key not found: " + keyId);
        }
        return key;
    }

    private static class KmsError extends RuntimeException {
        private final String code;

        KmsError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
