/*
 * Gates PDF worker exports behind a one-time, signature-checked approval when a public key is
 * configured. ExportSession hands out one random challenge and takes one signed envelope for it.
 * Its execute method then checks the signature, version, operation, challenge, validity window and
 * a hash of the request JSON before mapping the request. The resulting ExportApproval ties that
 * mapped object to the operation and, for ZUGFeRD generation, to an input digest. consume accepts
 * it only once and only for the same object instance, and readVerifiedBytes checks file contents
 * against the digest. With no key configured, challenges are refused and approval checks are
 * skipped.
 */
package de.bririnor.worker;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.SneakyThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

/// One-time approval that binds a signed operation to its parsed request value.
final class ExportApproval {
    /**
     * Rejects envelopes with duplicate keys, so each checked field has exactly one value.
     */
    private static final ObjectMapper strictMapper = new ObjectMapper()
                                                         .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
    /**
     * Request JSON is read with duplicate keys rejected as well, so the mapped request has only
     * one reading of the hashed text.
     */
    private static final ObjectMapper workerMapper = WorkerMain.createMapper()
                                                         .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
    private static final SecureRandom random = new SecureRandom();
    /**
     * Lowercase hex SHA-256 of the input file; execute sets it only for generate-zugferd,
     * otherwise it is null.
     */
    private final String requestHash;
    /**
     * Holds the operation name that execute passes in, and consume compares it against its
     * expected value.
     */
    private final String challenge;
    /**
     * The mapped request object; consume compares it by identity, so an equal but distinct object
     * does not match.
     */
    private final Object result;
    /**
     * Written only inside the synchronized consumeOnce; once true, every later consume fails.
     */
    private boolean consumed;

    private ExportApproval(String challenge, Object result, String requestHash) {
        this.requestHash = requestHash;
        this.challenge = challenge;
        this.result = result;
    }

    /**
     * An empty encoded key switches approval checking off everywhere in this class.
     */
    static boolean isEnabled() { return !EncodedKeyProvider.encodedPublicKey().isEmpty(); }

    /// Does nothing while no public key is configured. Otherwise the approval
    /// must exist, match the expected operation and value, and is usable once.
    static void consume(ExportApproval approval, String expectedChallenge, Object expectedResult) {
        if (!isEnabled()) return;
        if (approval == null) throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
        approval.consumeOnce(expectedChallenge, expectedResult);
    }

    /**
     * Synchronized so two threads cannot both pass the check before consumed is set.
     */
    private synchronized void consumeOnce(String expectedChallenge, Object expectedResult) {
        if (consumed || result != expectedResult || !challenge.equals(expectedChallenge)) {
            throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
        }
        consumed = true;
    }

    /// Reads at most 50 MiB and checks the content against the approved
    /// SHA-256 digest.
    @SneakyThrows
    byte[] readVerifiedBytes(Path path) {
        final int maxBytes = 50 * 1024 * 1024;
        try (InputStream input = Files.newInputStream(path)) {
            // Reading one byte past the limit tells a file of exactly 50 MiB (accepted) from a
            // larger one (rejected) without reading the whole file.
            byte[] content = input.readNBytes(maxBytes + 1);
            // An approval created for any operation other than generate-zugferd has a null digest,
            // so equals fails and the read is refused.
            if (content.length > maxBytes || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)).equals(requestHash)) {
                throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
            }
            return content;
        }
    }

    /// Verifies the signed approval envelope for one operation, challenge and
    /// request JSON. The envelope is parsed only after its signature has been
    /// validated.
    static void verifyApproval(String encodedPublicKey, String operation, String requestJson,
            String expectedChallenge, JsonNode approval, long nowEpochSeconds) {
        try {
            // A missing field yields null here; the length check then throws NullPointerException,
            // which the catch below turns into the uniform rejection.
            String payload = approval.path("payload").textValue();
            String signature = approval.path("signature").textValue();
            if (payload.length() > 1024 || signature.length() > 112) {
                throw new IllegalArgumentException();
            }
            Base64.Decoder base64 = Base64.getDecoder();
            // Invalid Base64 in the payload, key or signature throws and is rejected the same way.
            byte[] envelope = base64.decode(payload);
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(base64.decode(encodedPublicKey)));
            Signature signatureVerifier = Signature.getInstance("SHA256withECDSA");
            signatureVerifier.initVerify(publicKey);
            // The signed bytes are this fixed prefix followed by the raw envelope, so a signature
            // over the bare envelope bytes does not verify.
            signatureVerifier.update("BRIRINOR-WorkerExport-v1\n".getBytes(StandardCharsets.US_ASCII));
            signatureVerifier.update(envelope);
            if (!signatureVerifier.verify(base64.decode(signature))) {
                throw new IllegalArgumentException();
            }

            // Parsing happens only after the signature check, so unsigned input never reaches the
            // JSON parser.
            JsonNode parsed = strictMapper.readTree(envelope);
            JsonNode issuedAt = parsed.path("issuedAt");
            // Example with now 1000: issuedAt must lie in 940..1030, and expiresAt must be above
            // both 1000 and issuedAt and at most issuedAt + 60. So issuedAt 990 allows expiresAt
            // 1001..1050.
            JsonNode expiresAt = parsed.path("expiresAt");
            // The envelope must have exactly six fields and a short validity window around now.
            if (!parsed.isObject() || parsed.size() != 6
                    || !parsed.path("version").isIntegralNumber() || parsed.path("version").asInt() != 1
                    || !operation.equals(parsed.path("operation").textValue())
                    || !expectedChallenge.equals(parsed.path("challenge").textValue())
                    || !issuedAt.isIntegralNumber() || !expiresAt.isIntegralNumber()
                    || !issuedAt.canConvertToLong() || !expiresAt.canConvertToLong()
                    || issuedAt.asLong() < nowEpochSeconds - 60L || issuedAt.asLong() > nowEpochSeconds + 30L
                    || expiresAt.asLong() <= nowEpochSeconds || expiresAt.asLong() <= issuedAt.asLong()
                    || expiresAt.asLong() > issuedAt.asLong() + 60L) {
                throw new IllegalArgumentException();
            }

            // The expected requestHash is lowercase hex SHA-256 of the challenge, a newline, then
            // the request JSON as UTF-8, so the signature covers the exact request text for this
            // challenge.
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update((expectedChallenge + "\n").getBytes(StandardCharsets.US_ASCII));
            String actualRequest = HexFormat.of().formatHex(hash.digest(requestJson.getBytes(StandardCharsets.UTF_8)));
            if (!actualRequest.equals(parsed.path("requestHash").textValue())) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // Every failure, whatever its cause, leaves with the same message, so callers cannot
            // tell which check failed.
            throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
        }
    }

    /**
     * Pairs the mapped request with its approval; the approval is null when no key is configured.
     */
    record ApprovedResult<T>(T value, ExportApproval approval) {}

    /// Issues a single challenge, accepts one signed approval for it and
    /// verifies that approval against the request. Without a configured key
    /// the request is parsed without verification.
    static final class ExportSession {
        private String challenge;
        private JsonNode approval;
        private boolean issued;
        private long issuedAtNanos;

        String newChallenge() {
            // A session issues at most one challenge, because issued is never reset.
            if (!isEnabled() || issued) {
                throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
            }
            issued = true;
            // Monotonic start time for the local 60-second limit in execute, separate from the
            // wall-clock times in the envelope.
            issuedAtNanos = System.nanoTime();
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            challenge = HexFormat.of().formatHex(bytes);
            return challenge;
        }

        void attachApproval(JsonNode value) {
            // An invalid attachment, or a second one, also clears the challenge, so the session
            // cannot be retried.
            if (challenge == null || approval != null || !value.isObject() || value.size() != 2
                    || !value.path("payload").isTextual() || !value.path("signature").isTextual()) {
                challenge = null;
                approval = null;
                throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
            }
            approval = value;
        }

        @SneakyThrows
        <T> ApprovedResult<T> execute(String operation, String requestJson, Class<T> type) {
            // Without a key the request is mapped directly and no challenge or approval is needed.
            if (!isEnabled()) return new ApprovedResult<>(workerMapper.readValue(requestJson, type), null);
            String activeChallenge = challenge;
            JsonNode activeApproval = approval;
            // Cleared before any check, so the first execute call spends the challenge and
            // approval even if it fails.
            challenge = null;
            approval = null;
            if (activeChallenge == null || activeApproval == null
                    || System.nanoTime() - issuedAtNanos >= TimeUnit.SECONDS.toNanos(60)) {
                throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
            }
            verifyApproval(EncodedKeyProvider.encodedPublicKey(), operation, requestJson,
                    activeChallenge, activeApproval, java.time.Instant.now().getEpochSecond());
            // The request must be a JSON object; otherwise the cast throws ClassCastException.
            ObjectNode parameters = (ObjectNode) workerMapper.readTree(requestJson);
            String inputSha256 = null;
            // For ZUGFeRD generation the input digest is taken out of the
            // request before mapping and kept for checking the source file.
            if ("generate-zugferd".equals(operation)) {
                var binding = parameters.remove("inputSha256");
                // The digest must be exactly 64 lowercase hex characters, the same form
                // readVerifiedBytes compares against.
                if (binding == null || !binding.isTextual() || !binding.textValue().matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.");
                }
                inputSha256 = binding.textValue();
            }
            T value = workerMapper.treeToValue(parameters, type);
            // The approval holds this exact value instance, which the caller must later pass to
            // consume along with the operation name.
            return new ApprovedResult<>(value, new ExportApproval(operation, value, inputSha256));
        }
    }
}
