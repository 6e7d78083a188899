/*
 * Builds and checks journal records for writes to an order API, chiefly a frozen "add goods" POST
 * whose exact body, SHA-256 digest, API identity, order and expected effect are recorded so the
 * write can be checked again and resent after an unknown outcome. freezeAdd checks the body and
 * builds an 11-key record, then runs it through frozenAdd, which is also the check for records
 * read back later; frozenAddForScope ties a record to one identity and order. committedAddLine
 * checks a success response and pulls out the committed line id, which matchingAddReadback then
 * requires exactly once in a re-read order. replayable, samePendingWrite, knownRejection and
 * finishRejectedRetry decide whether a pending write may be resent, or cleared after the server
 * rejects it.
 */
package com.calrenor.warehouse.picking;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class WorkflowWriteJournal {
    private static final String ADD_PATH = "/retailer-peihu/v1/webshop/order/add-goods";
    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";
    /**
     * 2^32 - 1 = 4294967295, the upper bound for order and actor ids in a commit response.
     */
    private static final BigInteger UINT32_MAX = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
    /**
     * 2^64 - 1, the upper bound for the receipt, evidence and line tids.
     */
    private static final BigInteger UINT64_MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private WorkflowWriteJournal() {}

    /**
     * Generic journal entry for a write; the body is stored as its serialized string and the key
     * is left out when the body is null.
     */
    static JSONObject request(String method, String path, JSONObject body) {
        JSONObject request = new JSONObject();
        JsonKit.put(request, "request_method", method);
        JsonKit.put(request, "request_path", path);
        if (body != null) {
            JsonKit.put(request, "request_body", body.toString());
        }
        return request;
    }

    /**
     * Throws IllegalArgumentException("add_journal_invalid") for any bad input and otherwise
     * returns an 11-key record whose outcome starts as "unknown".
     */
    static JSONObject freezeAdd(String path, JSONObject body,
                                String apiIdentity, String orderId) {
        if (!ADD_PATH.equals(path) || body == null
                || !exactText(apiIdentity) || !positiveId(orderId)) {
            throw new IllegalArgumentException("add_journal_invalid");
        }
        // The body is serialized once and that exact string is stored, hashed and parsed again, so
        // the field checks and the digest cover the same text.
        String exactBody = body.toString();
        try {
            JSONObject parsed = new JSONObject(exactBody);
            String requestKey = exactString(parsed, "request_key");
            Long sku = integral(parsed.opt("sku_id"));
            Long spu = integral(parsed.opt("spu_id"));
            Long purchaseNumber = integral(parsed.opt("purchase_number"));
            // request_key must equal idempotency_key, order_id must match the argument, sku must
            // be above 0, spu may be 0, and purchase_number must lie in 1..Integer.MAX_VALUE; for
            // example "3" passes, while "03", "-3" and 3.5 all give null from integral and fail.
            if (!exactText(requestKey)
                    || !requestKey.equals(exactString(parsed, "idempotency_key"))
                    || !orderId.equals(id(parsed.opt("order_id")))
                    || sku == null || sku <= 0
                    || spu == null || spu < 0
                    || purchaseNumber == null
                    || purchaseNumber <= 0 || purchaseNumber > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("add_journal_invalid");
            }
            JSONObject expectedEffect = new JSONObject();
            JsonKit.put(expectedEffect, "operation", "add");
            JsonKit.put(expectedEffect, "request_key", requestKey);
            // sku_id and spu_id are copied as raw values, which may be numbers or digit strings;
            // frozenAdd compares them through integral, so 12 and "12" count as equal.
            JsonKit.put(expectedEffect, "sku_id", parsed.opt("sku_id"));
            JsonKit.put(expectedEffect, "spu_id", parsed.opt("spu_id"));
            // The range check above keeps intValue from truncating.
            JsonKit.put(expectedEffect, "quantity", purchaseNumber.intValue());
            JSONObject write = new JSONObject();
            JsonKit.put(write, "operation", "add");
            JsonKit.put(write, "request_method", "POST");
            JsonKit.put(write, "request_path", path);
            JsonKit.put(write, "request_content_type", JSON_CONTENT_TYPE);
            JsonKit.put(write, "request_body", exactBody);
            JsonKit.put(write, "request_body_sha256", sha256(exactBody));
            JsonKit.put(write, "api_identity", apiIdentity);
            JsonKit.put(write, "order_id", orderId);
            JsonKit.put(write, "request_key", requestKey);
            JsonKit.put(write, "outcome", "unknown");
            JsonKit.put(write, "expected_effect", expectedEffect);
            // Checking the built record with the same test used on stored records means any record
            // returned here passes frozenAdd.
            if (!frozenAdd(write)) {
                throw new IllegalArgumentException("add_journal_invalid");
            }
            return write;
        } catch (IllegalArgumentException e) {
            // The validation error passes through unchanged; any other failure, including the
            // IllegalStateException from sha256 and JSON parse errors, becomes the same
            // add_journal_invalid error.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("add_journal_invalid");
        }
    }

    /**
     * Returns false instead of throwing; it needs exactly the 11 keys freezeAdd writes, so one
     * extra or missing key rejects the record.
     */
    static boolean frozenAdd(JSONObject write) {
        if (write == null
                || write.length() != 11
                || !"add".equals(exactString(write, "operation"))
                || !"POST".equals(exactString(write, "request_method"))
                || !ADD_PATH.equals(exactString(write, "request_path"))
                || !JSON_CONTENT_TYPE.equals(exactString(write, "request_content_type"))
                || !exactText(exactString(write, "api_identity"))
                || !positiveId(exactString(write, "order_id"))) {
            return false;
        }
        String outcome = exactString(write, "outcome");
        // Only "unknown" and "accepted" are allowed outcomes for a frozen add.
        if (!"unknown".equals(outcome) && !"accepted".equals(outcome)) return false;
        String body = exactString(write, "request_body");
        String digest = exactString(write, "request_body_sha256");
        String requestKey = exactString(write, "request_key");
        // The digest must be 64 lowercase hex characters and must equal a fresh hash of the stored
        // body, so any edit to the body after freezing fails here.
        if (body.isEmpty() || !digest.matches("[a-f0-9]{64}")
                || !sha256(body).equals(digest)
                || !exactText(requestKey)) {
            return false;
        }
        Object rawEffect = write.opt("expected_effect");
        if (!(rawEffect instanceof JSONObject)) return false;
        JSONObject expected = (JSONObject) rawEffect;
        // The expected effect must hold exactly its five keys: operation, request_key, sku_id,
        // spu_id and quantity.
        if (expected.length() != 5
                || !"add".equals(exactString(expected, "operation"))
                || !requestKey.equals(exactString(expected, "request_key"))) {
            return false;
        }
        try {
            // The stored body is parsed again and each field must agree with both the record and
            // the expected effect; a parse failure returns false.
            JSONObject parsed = new JSONObject(body);
            Long sku = integral(parsed.opt("sku_id"));
            Long spu = integral(parsed.opt("spu_id"));
            Long quantity = integral(parsed.opt("purchase_number"));
            return requestKey.equals(exactString(parsed, "request_key"))
                    && requestKey.equals(exactString(parsed, "idempotency_key"))
                    && exactString(write, "order_id").equals(id(parsed.opt("order_id")))
                    && sku != null && sku > 0
                    && sku.equals(integral(expected.opt("sku_id")))
                    && spu != null && spu >= 0
                    && spu.equals(integral(expected.opt("spu_id")))
                    && quantity != null && quantity > 0 && quantity <= Integer.MAX_VALUE
                    && quantity.equals(integral(expected.opt("quantity")));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds to frozenAdd that both arguments are well formed and equal the record's api_identity
     * and order_id.
     */
    static boolean frozenAddForScope(JSONObject write, String apiIdentity, String orderId) {
        return frozenAdd(write)
                && exactText(apiIdentity) && positiveId(orderId)
                && apiIdentity.equals(exactString(write, "api_identity"))
                && orderId.equals(exactString(write, "order_id"));
    }

    /**
     * Recognizes an older three-key record holding only a clean request_key, outcome "unknown" and
     * an empty expected_effect object.
     */
    static boolean legacyEmptyUnknown(JSONObject write) {
        if (write == null || write.length() != 3
                || !exactText(exactString(write, "request_key"))
                || !"unknown".equals(exactString(write, "outcome"))) {
            return false;
        }
        Object rawEffect = write.opt("expected_effect");
        return rawEffect instanceof JSONObject && ((JSONObject) rawEffect).length() == 0;
    }

    /**
     * Returns the committed line_tid as a decimal string, or "" on any mismatch, so callers test
     * for empty rather than catch errors.
     */
    static String committedAddLine(JSONObject envelope, String orderId, String requestKey,
                                   String actorId) {
        // orderId and actorId must be decimal text without leading zeros in 1..4294967295, and
        // requestKey must be 8 to 128 printable ASCII characters.
        if (envelope == null || !"success".equals(exactString(envelope, "respond"))
                || !unsignedText(orderId, UINT32_MAX)
                || !unsignedText(actorId, UINT32_MAX)
                || !receiptKey(requestKey)) {
            return "";
        }
        Object rawData = envelope.opt("data");
        if (!(rawData instanceof JSONObject)) return "";
        JSONObject data = (JSONObject) rawData;
        // The response ids must be JSON integer types equal to the arguments, and any "reason" key
        // rejects the response even when the outcome is "committed".
        if (!orderId.equals(unsignedNumber(data.opt("order_id"), UINT32_MAX))
                || !actorId.equals(unsignedNumber(data.opt("actor_id"), UINT32_MAX))
                || !requestKey.equals(exactString(data, "request_key"))
                || !"committed".equals(exactString(data, "outcome"))
                || !"add".equals(exactString(data, "operation"))
                || !typedDigest(data.opt("request_digest"))
                || data.has("reason")) {
            return "";
        }
        String receiptTid = unsignedNumber(data.opt("receipt_tid"), UINT64_MAX);
        String evidenceTid = unsignedNumber(data.opt("action_evidence_tid"), UINT64_MAX);
        // Both tids must be positive, at most 2^64 - 1, and different from each other.
        if (receiptTid.isEmpty() || evidenceTid.isEmpty() || receiptTid.equals(evidenceTid)) {
            return "";
        }
        Object rawResult = data.opt("result");
        if (!(rawResult instanceof JSONObject)) return "";
        JSONObject result = (JSONObject) rawResult;
        BigInteger status = integerNumber(result.opt("status"));
        // The result needs exactly these eight keys including line_tid, status must fit a signed
        // byte (-128..127), and changed must be true with idempotent false, so a replay reported
        // as idempotent yields "".
        if (result.length() != 8
                || !(result.opt("goods_editable") instanceof Boolean)
                || !(result.opt("goods_edit_reason") instanceof String)
                || !typedDigest(result.opt("order_revision"))
                || !orderId.equals(unsignedNumber(result.opt("order_id"), UINT32_MAX))
                || status == null
                || status.compareTo(BigInteger.valueOf(Byte.MIN_VALUE)) < 0
                || status.compareTo(BigInteger.valueOf(Byte.MAX_VALUE)) > 0
                || !Boolean.TRUE.equals(result.opt("changed"))
                || !Boolean.FALSE.equals(result.opt("idempotent"))) {
            return "";
        }
        // Can still be "" when line_tid is missing, not an integer type, zero or too large.
        return unsignedNumber(result.opt("line_tid"), UINT64_MAX);
    }

    /**
     * Requires the order's remoteOrderId to equal orderId, then counts items whose remoteGoodsTid
     * equals lineTid; null items are skipped.
     */
    static boolean matchingAddReadback(Models.Order order, String orderId, String lineTid) {
        if (order == null || order.items == null || !unsignedText(orderId, UINT32_MAX)
                || !unsignedText(lineTid, UINT64_MAX)
                || !orderId.equals(order.remoteOrderId)) return false;
        int matches = 0;
        for (Models.Item item : order.items) {
            if (item != null && lineTid.equals(item.remoteGoodsTid)) matches++;
        }
        // The committed line must appear exactly once in the read-back order.
        return matches == 1;
    }

    private static boolean receiptKey(String value) {
        // 8 to 128 characters, each from space through tilde.
        return value != null && value.matches("[\\x20-\\x7e]{8,128}");
    }

    private static boolean typedDigest(Object value) {
        // A "pw1:" prefix followed by 64 lowercase hex characters.
        return value instanceof String && ((String) value).matches("pw1:[a-f0-9]{64}");
    }

    /**
     * The pattern rejects signs, zero and leading zeros, and BigInteger handles values past long;
     * "4294967296" fails against UINT32_MAX.
     */
    private static boolean unsignedText(String value, BigInteger maximum) {
        if (value == null || !value.matches("[1-9][0-9]*")) return false;
        try {
            return new BigInteger(value).compareTo(maximum) <= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns "" for non-integer types, zero, negatives or values above the maximum.
     */
    private static String unsignedNumber(Object value, BigInteger maximum) {
        BigInteger integer = integerNumber(value);
        return integer != null && integer.signum() > 0
                && integer.compareTo(maximum) <= 0 ? integer.toString() : "";
    }

    /**
     * Only boxed integer types count, so a Double 5.0 or the string "5" gives null.
     */
    private static BigInteger integerNumber(Object value) {
        if (!(value instanceof Byte) && !(value instanceof Short)
                && !(value instanceof Integer) && !(value instanceof Long)
                && !(value instanceof BigInteger)) return null;
        try {
            return new BigInteger(value.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A value that is not a String gives "", so the number 123 never equals "123".
     */
    private static String exactString(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Non-empty, with no leading or trailing whitespace and no ASCII control characters anywhere.
     */
    private static boolean exactText(String value) {
        return value != null && !value.isEmpty() && value.equals(value.trim())
                && !value.matches("(?s).*[\\x00-\\x1f\\x7f].*");
    }

    /**
     * The round trip through id limits values to the long range; "9223372036854775808" matches the
     * pattern, but integral returns null, so it fails.
     */
    private static boolean positiveId(String value) {
        return value != null && value.matches("[1-9][0-9]*")
                && id(value).equals(value);
    }

    /**
     * Accepts any Number, or a string of plain digits; longValueExact rejects fractions and
     * overflow but turns 5.0 into 5, and a negative Number passes through as is.
     */
    private static Long integral(Object value) {
        if (!(value instanceof Number) && !(value instanceof String)) return null;
        if (value instanceof String
                && !((String) value).matches("(?:0|[1-9][0-9]*)")) return null;
        try {
            return new BigDecimal(value.toString()).longValueExact();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Positive values only; anything else gives "".
     */
    private static String id(Object value) {
        Long id = integral(value);
        return id == null || id <= 0 ? "" : String.valueOf(id);
    }

    /**
     * Lowercase hex of the UTF-8 bytes, with a 0 in front of single-digit bytes, so 0x0a becomes
     * "0a".
     */
    static String sha256(String body) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(body.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                int unsigned = value & 0xff;
                if (unsigned < 0x10) out.append('0');
                out.append(Integer.toHexString(unsigned));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("add_journal_digest_unavailable");
        }
    }

    /**
     * A record that is not POST, not "add" and not on ADD_PATH is replayable only as PUT or DELETE
     * with a non-empty path; any other record must be a frozen add still marked "unknown".
     */
    static boolean replayable(JSONObject write) {
        String method = JsonKit.string(write, "request_method");
        if (!"POST".equals(method)
                && !"add".equals(JsonKit.string(write, "operation"))
                && !ADD_PATH.equals(JsonKit.string(write, "request_path"))) {
            return ("PUT".equals(method) || "DELETE".equals(method))
                    && !Models.empty(JsonKit.string(write, "request_path"));
        }
        return frozenAdd(write) && "unknown".equals(exactString(write, "outcome"));
    }

    /**
     * Needs a non-empty request_key on both sides and identical serialized JSON, so any other
     * field change counts as a different write.
     */
    static boolean samePendingWrite(JSONObject attempted, JSONObject current) {
        String attemptedKey = JsonKit.string(attempted, "request_key");
        return !Models.empty(attemptedKey)
                && attemptedKey.equals(JsonKit.string(current, "request_key"))
                && attempted.toString().equals(current.toString());
    }

    /**
     * Callback that clears the stored pending write and reports whether it did.
     */
    interface PendingWriteClear { boolean clear(); }

    /**
     * Only an ApiException with HTTP 200 whose "respond" is msg, failure, fail or error counts;
     * other status codes and exception types are left undecided.
     */
    static boolean knownRejection(Exception e) {
        if (!(e instanceof ApiClient.ApiException)) return false;
        ApiClient.ApiException apiException = (ApiClient.ApiException) e;
        if (apiException.statusCode != 200 || apiException.data == null) return false;
        Object respond = apiException.data.opt("respond");
        return respond instanceof String && ("msg".equals(respond)
                || "failure".equals(respond) || "fail".equals(respond)
                || "error".equals(respond));
    }

    /**
     * The pending write is cleared only after confirming it is the same write, and
     * writeOutcomeUnknown is reset only when clearing succeeds.
     */
    static boolean finishRejectedRetry(Models.Order order, JSONObject attempted, JSONObject current,
                                       Exception e, PendingWriteClear clearPending) {
        if (order == null || !knownRejection(e)
                || !samePendingWrite(attempted, current)) return false;
        if (!clearPending.clear()) return false;
        order.writeOutcomeUnknown = false;
        return true;
    }
}
