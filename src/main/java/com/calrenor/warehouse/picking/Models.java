/*
 * Holds the plain data types of the picking client: the signed-in user, app settings, orders with
 * their items and weight entries, goods categories, delivery drivers and dispatch details. User
 * and Settings convert to and from JSON objects through JsonKit, and their field defaults match
 * the fallbacks their fromJson methods pass in. Order works out its stage predicates, money
 * figures, progress percentage and submit readiness from its own fields and its item list each
 * time it is asked, with nothing cached. Every model exposes mutable package-private fields, so
 * callers fill them in directly before calling the derived methods.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Models {

    /**
     * Integer stage codes that Order compares against remoteStatus. The value 0 has no name here,
     * yet isFutureReservation still counts it as an active stage.
     */
    static final class Status {
        static final int ONLINE_PAYMENT_PENDING = -1;
        static final int PENDING_CONFIRM = 1;
        static final int CONFIRMED = 2;
        static final int PICKING = 3;
        static final int READY = 4;
        static final int IN_TRANSIT = 9;
        static final int COMPLETED = 99;
        static final int CANCELLED = -9;
        static final int DELETED = -99;
    }

    static final class User {
        String username = "";
        String displayName = "";
        String userAccount = "";
        String userName = "";
        String anotherName = "";
        String userType = "";
        String userId = "";
        String retailerId = "";
        String storeId = "";
        String warehouseId = "";
        String deviceSign = "";

        /**
         * Returns the first non-blank name in a fixed order: displayName, userName, anotherName,
         * then userAccount. The username field is not consulted. If all four are blank it returns
         * userId, which can itself be empty.
         */
        String label() {
            if (!empty(displayName)) return displayName;
            if (!empty(userName)) return userName;
            if (!empty(anotherName)) return anotherName;
            if (!empty(userAccount)) return userAccount;
            return userId;
        }

        /**
         * Writes all eleven fields under keys equal to their field names, so fromJson can read the
         * result back unchanged.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            JsonKit.put(json, "username", username);
            JsonKit.put(json, "displayName", displayName);
            JsonKit.put(json, "userAccount", userAccount);
            JsonKit.put(json, "userName", userName);
            JsonKit.put(json, "anotherName", anotherName);
            JsonKit.put(json, "userType", userType);
            JsonKit.put(json, "userId", userId);
            JsonKit.put(json, "retailerId", retailerId);
            JsonKit.put(json, "storeId", storeId);
            JsonKit.put(json, "warehouseId", warehouseId);
            JsonKit.put(json, "deviceSign", deviceSign);
            return json;
        }

        /**
         * A null input yields a User whose fields are all empty strings rather than null. Each
         * field is read with JsonKit.string under the same key that toJson writes.
         */
        static User fromJson(JSONObject json) {
            User user = new User();
            if (json == null) return user;
            user.username = JsonKit.string(json, "username");
            user.displayName = JsonKit.string(json, "displayName");
            user.userAccount = JsonKit.string(json, "userAccount");
            user.userName = JsonKit.string(json, "userName");
            user.anotherName = JsonKit.string(json, "anotherName");
            user.userType = JsonKit.string(json, "userType");
            user.userId = JsonKit.string(json, "userId");
            user.retailerId = JsonKit.string(json, "retailerId");
            user.storeId = JsonKit.string(json, "storeId");
            user.warehouseId = JsonKit.string(json, "warehouseId");
            user.deviceSign = JsonKit.string(json, "deviceSign");
            return user;
        }
    }

    /**
     * The initial values here are the same defaults fromJson passes for absent keys, so a new
     * Settings and one parsed from an empty object agree.
     */
    static final class Settings {
        String apiBaseUrl = "https://api.warehouse.example";
        String updateManifestUrl = "https://updates.warehouse.example/update.json";
        String routeOriginAddress = "1000 Sample City, Example Street 1";
        String locale = "zh";
        boolean routeUseRoutesApi = false;
        boolean routeReturnToOrigin = false;
        boolean scanSound = true;
        int scanSoundVolumePercent = 100;
        boolean keyboardOnOpen = false;
        boolean orderPolling = true;
        boolean completionAlertEnabled = false;
        boolean completionAlertAllCategories = false;
        /**
         * Category ids for the completion alert. Only positive ids survive a round trip, because
         * toJson drops the others and fromJson skips them and removes duplicates.
         */
        List<Integer> completionAlertCategoryIds = new ArrayList<>();
        String successSoundUri = "";
        String successSoundName = "";
        String failureSoundUri = "";
        String failureSoundName = "";

        /**
         * Non-positive and null category ids are left out of the written array, so a list of [5,
         * 0, null, 7] is stored as [5, 7].
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            JsonKit.put(json, "apiBaseUrl", apiBaseUrl);
            JsonKit.put(json, "updateManifestUrl", updateManifestUrl);
            JsonKit.put(json, "routeOriginAddress", routeOriginAddress);
            JsonKit.put(json, "locale", locale);
            JsonKit.put(json, "routeUseRoutesApi", routeUseRoutesApi);
            JsonKit.put(json, "routeReturnToOrigin", routeReturnToOrigin);
            JsonKit.put(json, "scanSound", scanSound);
            JsonKit.put(json, "scanSoundVolumePercent", scanSoundVolumePercent);
            JsonKit.put(json, "keyboardOnOpen", keyboardOnOpen);
            JsonKit.put(json, "orderPolling", orderPolling);
            JsonKit.put(json, "completionAlertEnabled", completionAlertEnabled);
            JsonKit.put(json, "completionAlertAllCategories", completionAlertAllCategories);
            JSONArray categoryIds = new JSONArray();
            for (Integer categoryId : completionAlertCategoryIds) {
                if (categoryId != null && categoryId > 0) categoryIds.put(categoryId);
            }
            JsonKit.put(json, "completionAlertCategoryIds", categoryIds);
            JsonKit.put(json, "successSoundUri", successSoundUri);
            JsonKit.put(json, "successSoundName", successSoundName);
            JsonKit.put(json, "failureSoundUri", failureSoundUri);
            JsonKit.put(json, "failureSoundName", failureSoundName);
            return json;
        }

        static Settings fromJson(JSONObject json) {
            Settings settings = new Settings();
            if (json == null) return settings;
            // Trailing slashes are stripped so that callers can append paths safely. For example,
            // a stored base URL ending in "//" keeps everything up to the last non-slash
            // character.
            settings.apiBaseUrl = JsonKit.first(json, "https://api.warehouse.example", "apiBaseUrl").replaceAll("/+$", "");
            settings.updateManifestUrl = JsonKit.first(json, "https://updates.warehouse.example/update.json", "updateManifestUrl");
            // Older manifest locations are migrated to the current one.
            if ("https://downloads.warehouse.example/wv1.json".equalsIgnoreCase(settings.updateManifestUrl.trim())
                    || "https://updates.warehouse.example/downloads/update.json".equalsIgnoreCase(settings.updateManifestUrl.trim())) {
                settings.updateManifestUrl = "https://updates.warehouse.example/update.json";
            }
            settings.routeOriginAddress = JsonKit.first(json, "1000 Sample City, Example Street 1", "routeOriginAddress");
            settings.locale = JsonKit.first(json, "zh", "locale");
            settings.routeUseRoutesApi = json.optBoolean("routeUseRoutesApi", false);
            settings.routeReturnToOrigin = json.optBoolean("routeReturnToOrigin", false);
            settings.scanSound = json.optBoolean("scanSound", true);
            // The volume is clamped to the range 0 to 150, so a stored 180 loads as 150 and -5
            // loads as 0. A missing key gives 100.
            settings.scanSoundVolumePercent = Math.max(0, Math.min(150, json.optInt("scanSoundVolumePercent", 100)));
            settings.keyboardOnOpen = json.optBoolean("keyboardOnOpen", false);
            settings.orderPolling = json.optBoolean("orderPolling", true);
            settings.completionAlertEnabled = json.optBoolean("completionAlertEnabled", false);
            settings.completionAlertAllCategories = json.optBoolean("completionAlertAllCategories", false);
            JSONArray categoryIds = JsonKit.array(json, "completionAlertCategoryIds");
            // optInt(i, 0) turns entries that are not numbers into 0, which the id > 0 test then
            // discards. The contains check keeps only the first occurrence, so [3, 3, 8] loads as
            // [3, 8].
            for (int i = 0; i < categoryIds.length(); i++) {
                int id = categoryIds.optInt(i, 0);
                if (id > 0 && !settings.completionAlertCategoryIds.contains(id)) settings.completionAlertCategoryIds.add(id);
            }
            settings.successSoundUri = JsonKit.string(json, "successSoundUri");
            settings.successSoundName = JsonKit.string(json, "successSoundName");
            settings.failureSoundUri = JsonKit.string(json, "failureSoundUri");
            settings.failureSoundName = JsonKit.string(json, "failureSoundName");
            return settings;
        }
    }

    /**
     * Mutable snapshot of one order. The moneyContractAvailable flag switches how the money
     * methods compute, and workflowContractAvailable together with reviewComplete lets the review
     * result override the item-based progress and readiness checks.
     */
    static final class Order {
        String id = "";
        String remoteOrderId = "";
        String remoteOrderNumber = "";
        String uid = "";
        String remoteUid = "";
        String shop = "";
        String fulfillment = "delivery";
        /**
         * isFutureReservation treats an order as a future reservation only when modes equals 1.
         */
        int modes = 1;
        int remoteStatus = 0;
        String payment = "store";
        List<Integer> paymentIds = new ArrayList<>();
        List<String> paymentKeys = new ArrayList<>();
        double paymentAmount = 0;
        double taxAfterAmount = 0;
        double receivableAmount = 0;
        double refundAmount = 0;
        double surchargeAmount = 0;
        String surchargeName = "";
        String surchargeIcon = "";
        double goodsSurchargeAmount = 0;
        String customer = "";
        String customerName = "";
        String customerEmail = "";
        String phone = "";
        String address = "";
        String note = ""; String customerNote = ""; String deliveryNote = "";
        String internalNote = ""; String noteRevision = ""; String orderRevision = "";
        String acceptedFromRevision = ""; String reviewState = "";
        String reviewedRevision = ""; String permissionScope = "";
        String notesActorId = ""; List<String> noteAcknowledgedStages = new ArrayList<>();
        List<String> allowedActions = new ArrayList<>();
        List<Integer> manualStatusTargets = new ArrayList<>();
        String manualCompletionBlockedReason = "";
        List<OrderNotes.Acknowledgement> noteAcknowledgements = new ArrayList<>();
        int deliveryDriverId = 0;
        String deliveryDriverName = "";
        String deliveryDriverPhone = "";
        String plannedDeliveryDate = "";
        String requestedDeliveryDate = "";
        String serverToday = "";
        String reservationTimezone = "";
        String deliveryDelayReason = "";
        String deliveryDelayRemarks = "";
        String createdAt = "";
        long completedAt = 0L;
        boolean completionTimeInferred = false;
        String operator = "";
        String claimedBy = "";
        String claimedByName = "";
        int lockedPreviousStatus = 0;
        long lockedAt = 0L;
        int goodsVariety = 0;
        double goodsTotality = 0.0;
        double remoteAmount = 0.0;
        String currencySymbol = "";
        boolean editItemsAllowed = false; boolean editWeightsAllowed = false;
        List<Item> items = new ArrayList<>();
        double balanceAmount = 0.0;
        double originalReceivableAmount = 0.0;
        double paidAmount = 0.0;
        boolean moneyContractAvailable = false;
        long nextDayAt = 0L; boolean futureReservation = false;
        boolean writeOutcomeUnknown = false; String asOfTime = ""; String recoveryReadProblem = "";
        boolean localBatchSupported = false; boolean recoverySnapshotComplete = false;
        boolean workflowContractAvailable = false;
        boolean measurementTotalCompletion = false; boolean pickingDetailsAvailable = false;
        boolean reviewComplete = false; int reviewProgress = 0;
        org.json.JSONObject localWorkBase = null; org.json.JSONObject raw = new org.json.JSONObject();

        /**
         * An order counts as paid online if any payment key is "online" or "paymentLink", or if
         * any payment id equals 3 or 4. Null ids are skipped. A single match is enough.
         */
        boolean isOnlinePaymentOrder() {
            for (String key : paymentKeys) if ("online".equals(key) || "paymentLink".equals(key)) return true;
            for (Integer id : paymentIds) if (id != null && (id == 3 || id == 4)) return true;
            return false;
        }

        boolean isOnlinePaymentWaiting() {
            return isOnlinePaymentOrder() && remoteStatus == Status.ONLINE_PAYMENT_PENDING;
        }

        boolean isOnlinePaymentUnconfirmed() {
            return isOnlinePaymentOrder() && remoteStatus == Status.PENDING_CONFIRM;
        }

        /**
         * The fulfillment comparison is exact and case-sensitive, so "Delivery" would not match.
         * The same holds for isDeliveryInTransit.
         */
        boolean isDeliveryReady() {
            return "delivery".equals(fulfillment) && remoteStatus == Status.READY;
        }

        boolean isDeliveryInTransit() {
            return "delivery".equals(fulfillment) && remoteStatus == Status.IN_TRANSIT;
        }

        boolean isCompleted() {
            return remoteStatus == Status.COMPLETED;
        }

        /**
         * Shares the rule in canEditOrder, so payment can be switched in every stage except
         * completed, cancelled and deleted.
         */
        boolean canSwitchPayment() {
            return canEditOrder();
        }

        boolean canEditOrder() {
            return remoteStatus != Status.COMPLETED
                    && remoteStatus != Status.CANCELLED
                    && remoteStatus != Status.DELETED;
        }

        /**
         * The stage list covers every named status except COMPLETED, CANCELLED and DELETED, and it
         * also includes the unnamed 0. Once an order is finished or removed it stops being a
         * future reservation, even if the futureReservation flag is still set.
         */
        boolean isFutureReservation() {
            return futureReservation
                    && modes == 1
                    && (remoteStatus == Status.ONLINE_PAYMENT_PENDING
                    || remoteStatus == 0
                    || remoteStatus == Status.PENDING_CONFIRM
                    || remoteStatus == Status.CONFIRMED
                    || remoteStatus == Status.PICKING
                    || remoteStatus == Status.READY
                    || remoteStatus == Status.IN_TRANSIT);
        }

        /**
         * "all" matches every order and "future" matches only future reservations. Any other
         * value, including null, matches only orders that are not future reservations. For
         * example, the filter "today" on a future reservation gives false == true, which is false.
         */
        boolean matchesReservationGroup(String reservationFilter) {
            return "all".equals(reservationFilter)
                    || "future".equals(reservationFilter) == isFutureReservation();
        }

        /**
         * Covers the pre-picking and picking stages. isPostPickingStage covers the later stages,
         * and the two sets do not overlap. Status 0, -1, cancelled and deleted fall in neither.
         */
        boolean needsPickingVerification() {
            return remoteStatus == Status.PENDING_CONFIRM
                    || remoteStatus == Status.CONFIRMED
                    || remoteStatus == Status.PICKING;
        }

        boolean isPostPickingStage() {
            return remoteStatus == Status.READY
                    || remoteStatus == Status.IN_TRANSIT
                    || remoteStatus == Status.COMPLETED;
        }

        /**
         * The decision is made by WorkflowPolicy, which receives the whole order. canEditWeights
         * works the same way.
         */
        boolean canEditItems() {
            return WorkflowPolicy.canEditItems(this);
        }

        boolean canEditWeights() {
            return WorkflowPolicy.canEditWeights(this);
        }

        /**
         * True for an order that has reached ready, in transit or completed but whose line-level
         * picking details were not provided.
         */
        boolean hasHistoricalPickingWithoutDetails() {
            return isPostPickingStage() && !pickingDetailsAvailable;
        }

        /**
         * With the money contract, the sign of balanceAmount decides the result: 12.5 is owed as
         * 12.5, and -3 gives 0 here and 3 from refundDue. Without the contract, the result is the
         * display amount minus the amount paid, floored at zero. A display amount of 50 with 45
         * paid gives 5.
         */
        double balanceDue() {
            if (moneyContractAvailable) return Math.max(0.0, balanceAmount);
            return Math.max(0.0, displayAmount() - paidAmount);
        }

        /**
         * This mirrors balanceDue, so at most one of the two methods returns a positive value for
         * the same fields.
         */
        double refundDue() {
            if (moneyContractAvailable) return Math.max(0.0, -balanceAmount);
            return Math.max(0.0, paidAmount - displayAmount());
        }

        /**
         * Without the money contract, the method falls through in order. If the receivable is
         * non-zero, it returns the receivable minus the refund, so 60 with 10 refunded gives 50.
         * Otherwise it returns the remote amount, then the after-tax amount, and finally the
         * payment amount. When every amount except the payment is zero, a payment of 20 gives 20.
         */
        double displayAmount() {
            if (moneyContractAvailable) {
                return receivableAmount;
            }
            if (receivableAmount != 0.0) return receivableAmount - refundAmount;
            if (remoteAmount != 0.0) return remoteAmount;
            return taxAfterAmount != 0.0 ? taxAfterAmount : paymentAmount;
        }

        /**
         * A finished review returns its own percentage, clamped to 0..100. Otherwise each weight
         * item counts as one unit, and each count item counts as orderQty units. For count items,
         * picked plus shortage is capped at orderQty, so over-picking never pushes the total past
         * 100. Example: a count item with 4 ordered, 2 picked and 1 short adds 3 of 4, and a
         * completed weight item adds 1 of 1, giving round(4/5*100) = 80. Deleted items are
         * skipped, and an order with no countable units reports 0.
         */
        int progress() {
            if (workflowContractAvailable && reviewComplete) {
                return Math.max(0, Math.min(100, reviewProgress));
            }
            double total = 0.0;
            double done = 0.0;
            for (Item item : items) {
                if (item.manualDeleted) continue;
                if (item.isWeight()) {
                    total += 1.0;
                    boolean complete = usesTotalMeasurement(item)
                            ? item.measurementComplete
                            : item.weightTotalMinor() > 0 || item.shortageQty > 0;
                    if (complete) done += 1.0;
                } else {
                    total += item.orderQty;
                    done += Math.max(0, Math.min(item.orderQty, item.pickedQty + item.shortageQty));
                }
            }
            return total > 0 ? (int) Math.round(done / total * 100.0) : 0;
        }

        /**
         * Total measurement applies only when the workflow contract and total completion are both
         * on and the weight item's completion mode is exactly "explicit_total". Otherwise weight
         * items are judged by recorded weight or shortage.
         */
        boolean usesTotalMeasurement(Item item) {
            return workflowContractAvailable
                    && measurementTotalCompletion
                    && item != null
                    && item.isWeight()
                    && "explicit_total".equals(item.measurementCompletionMode);
        }

        /**
         * The checks run in a fixed order. A future reservation is never ready, even after a
         * finished review. A finished review is enough on its own. An empty list fails. Each live
         * weight item needs some weight or shortage, then either explicit completion or at least
         * requiredPortions entries, and no entry with an unknown write outcome. Each count item
         * needs picked plus shortage to reach orderQty. The final return of active makes a list
         * whose items are all manually deleted count as not ready.
         */
        boolean readyToSubmit() {
            if (isFutureReservation()) return false;
            if (workflowContractAvailable && reviewComplete) return true;
            if (items.isEmpty()) return false;
            boolean active = false;
            for (Item item : items) {
                if (item.manualDeleted) continue;
                active = true;
                if (item.isWeight()) {
                    if (item.weightTotalMinor() <= 0 && item.shortageQty <= 0) return false;
                    if (usesTotalMeasurement(item)) {
                        if (!item.measurementComplete) return false;
                    } else if (item.requiredPortions > 0 && item.weightEntries.size() < item.requiredPortions) {
                        return false;
                    }
                    for (WeightEntry entry : item.weightEntries) {
                        if (entry.outcomeUnknown) return false;
                    }
                } else if (item.pickedQty + item.shortageQty < item.orderQty) {
                    return false;
                }
            }
            return active;
        }

        /**
         * Any deleted line or recorded shortage counts as a change straight away. Weight items are
         * then judged only by their recorded weight total, and count items by picked,
         * partial-shortage or over-pick quantities. Unlike hasRecordedPicking, an explicit picked
         * quantity of zero on its own is not counted.
         */
        boolean hasPickingChanges() {
            for (Item item : items) {
                if (item.manualDeleted || item.shortageQty > 0) return true;
                if (item.isWeight()) {
                    if (item.weightTotalMinor() > 0) return true;
                } else if (item.pickedQty > 0 || item.partialShortageQty > 0 || item.overpickQty > 0) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Item {
        String sku = ""; String remoteGoodsTid = ""; String lineRevision = "";
        String remoteSkuId = ""; String remoteSpuId = ""; int remoteStatus = 0;
        boolean remoteDeleted = false; boolean manualDeleted = false;
        String name = ""; String imageUrl = ""; String barcode = ""; List<String> barcodes = new ArrayList<>();
        String type = "normal"; int orderQty = 0; int pickedQty = 0; boolean pickedQtyExplicit = false;
        /**
         * A value of -1 in pendingQuantity and in actualRecordCount below is the unset default,
         * which is distinct from any real count of zero or more.
         */
        boolean serverPickedQtyKnown = true; int serverPickedQty = 0; int shortageQty = 0; int pendingQuantity = -1;
        int originalOrderQty = 0; int partialShortageQty = 0; int overpickQty = 0;
        String unit = "piece"; double unitPrice = 0; double orderWeight = 0;
        double orderedQuantity = 0; double orderedUnitSpec = 0; String orderedUnitSymbol = "";
        String weightInputUnit = ""; String actualValueUnit = ""; String unitValue = "";
        String measurementCompletionMode = "";
        int actualRecordCount = -1; boolean measurementComplete = false;
        boolean measurementCompletionRequested = false;
        String measurementCompletionRequestedRevision = "";
        double requestedValueTotal = 0; boolean requestedValueTotalExplicit = false;
        int requiredPortions = 0;
        String shortageReason = ""; double surchargeAmount = 0;
        String surchargeName = ""; String surchargeIcon = "";
        double actualTotalAmount = 0; boolean actualTotalAmountAvailable = false;
        int portionCount = 0; int directCategoryId = 0;
        List<CategoryNode> categoryPath = new ArrayList<>();
        int pickGroupSort = 0; int pickSequence = 0; String pickLocation = ""; String categorySource = "";
        JSONArray remoteTradeInfoList = new JSONArray();
        List<WeightEntry> weightEntries = new ArrayList<>();
        List<Long> removedWeightTids = new ArrayList<>();
        JSONObject raw = new JSONObject();

        boolean isWeight() {
            return "weight".equals(type);
        }

        /**
         * Sums the entries' minor-unit values as a long. The result is 0 when there are no
         * entries.
         */
        long weightTotalMinor() {
            long total = 0L;
            for (WeightEntry entry : weightEntries) total += entry.minorValue;
            return total;
        }

        /**
         * Takes the larger of the reported record count and the local entry count. With the -1
         * default, the local entries decide, while a reported 3 against 2 local entries gives 3.
         */
        int measurementRecordCount() {
            return Math.max(actualRecordCount, weightEntries.size());
        }

        boolean localBaseDeleted = false;

        /**
         * True as soon as any picking fact exists: an explicit picked flag even at zero, any
         * positive quantity, a manual deletion, or at least one weight entry.
         */
        boolean hasRecordedPicking() {
            return pickedQtyExplicit
                    || pickedQty > 0
                    || shortageQty > 0
                    || partialShortageQty > 0
                    || overpickQty > 0
                    || manualDeleted
                    || !weightEntries.isEmpty();
        }
    }

    /**
     * One recorded weighing held as an integer in minor units. The outcomeUnknown flag marks an
     * entry whose write result is uncertain, and readyToSubmit refuses to submit while any such
     * entry remains.
     */
    static final class WeightEntry {
        boolean outcomeUnknown = false;
        String localId = "";
        long minorValue = 0L;
        String inputUnit = "";
        String sourceBarcode = "";
        String remoteTid = "";
        boolean synced = false;
        String requestKey = "";

        // Mass and volume units use thousandths, length units hundredths; other units are taken as is.
        double baseValueForUnit(String targetUnit) {
            // The unit is matched case-insensitively, and null is treated as an unknown unit. A
            // minorValue of 1250 gives 1.25 for "KG", 12.5 for "cm", and 1250 for "pcs".
            String unit = targetUnit == null ? "" : targetUnit.toLowerCase();
            if ("kg".equals(unit) || "g".equals(unit) || "l".equals(unit) || "ml".equals(unit)) {
                return minorValue / 1000.0;
            }
            if ("m".equals(unit) || "cm".equals(unit)) return minorValue / 100.0;
            return minorValue;
        }
    }

    static final class CategoryNode {
        int categoryId = 0;
        int parentId = 0;
        String name = "";
        int level = 0;
        int sort = 0;
    }

    static final class GoodsCategory {
        int categoryId = 0;
        int parentId = 0;
        String name = "";
    }

    static final class DeliveryDriver {
        int driverId = 0;
        String name = "";
        String phone = "";
        String email = "";
        boolean enabled = true;

        /**
         * When a phone is present, it is joined to the name with a middle dot even if the name is
         * blank. Without a phone, the method returns the name, and with neither it falls back to
         * "#" plus the id, as in "#17".
         */
        String label() {
            if (!empty(phone)) return name + " · " + phone;
            if (!empty(name)) return name;
            return "#" + driverId;
        }
    }

    /**
     * The notifyCustomer field defaults to true, so a dispatch built without changes asks for the
     * customer to be notified.
     */
    static final class DeliveryDispatch {
        int driverId = 0;
        String plannedDate = "";
        String delayReason = "";
        String delayRemarks = "";
        boolean notifyCustomer = true;
    }

    /**
     * Treats null, the empty string and whitespace-only strings alike as empty, so "  " counts as
     * missing in both label methods.
     */
    static boolean empty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
