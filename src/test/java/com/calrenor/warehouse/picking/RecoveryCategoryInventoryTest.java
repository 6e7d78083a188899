package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stale draft recovered or discarded, a line's category, a stock count. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryCategoryInventoryTest {
    /**
     * Barcodes of the seeded milk, yogurt and water goods that the tests scan or type.
     */
    static final String MILK = "2000000041742", YOGURT = "2000000042114", WATER = "2000000043593";
    private Phone phone;

    @Before public void logIn() throws Exception {
        StubServer.admin("/__admin/reset", null);
        phone = Phone.loggedIn();
    }

    /**
     * Opens an order from the pending list by searching its number and tapping the row that starts
     * with "#" plus that number.
     */
    private void open(String number) { phone.tap("Pending · 28"); phone.type("Order number", number); phone.tap("Search"); phone.tapStarting("#" + number); }
    /**
     * On a miss, fails with the whole shown text so the missing string can be seen in context.
     */
    private void see(String... texts) { String shown = phone.show(); for (String text : texts) assertTrue(text + " in:\n" + shown, shown.contains(text)); }

    /** Milk 2 and yogurt 3 picked on the phone (its draft); then a second device saves yogurt 1 on the server, so the draft is stale. */
    private void staleDraft() throws Exception {
        open("WS19001"); phone.tap("Start picking");
        phone.scan(MILK); phone.scan(MILK); for (int i = 0; i < 3; i++) phone.scan(YOGURT);
        see("Picked 2 / 3 pcs", "Picked 3 / 4 pcs");
        Store other = new Store(RuntimeEnvironment.getApplication().getSharedPreferences("second_device", Context.MODE_PRIVATE));
        Models.Settings settings = other.settings(); settings.apiBaseUrl = StubServer.url(); other.saveSettings(settings);
        ApiClient api = new ApiClient(other); new AuthApi(RuntimeEnvironment.getApplication(), other, api).login("picker", "picker123");
        WebshopApi webshop = new WebshopApi(other, api); Models.Order order = webshop.fetchDetail("1901");
        for (Models.Item item : order.items) if (item.name.startsWith("Natural yogurt")) { item.pickedQty = 1; item.pickedQtyExplicit = true; }
        webshop.savePickingDraft(order);
        // Reopening the order makes the phone restore its draft against the new server copy. The
        // draft is not applied, so the server's 0 milk and 1 yogurt are shown.
        phone.tap("Back"); phone.tapStarting("#WS19001");
        see("The local draft conflicts with the server and was not applied: The order revision changed", "[Recover draft]", "Picked 0 / 3", "Picked 1 / 4");
        phone.tap("Recover draft");
        see("Draft recovery · #WS19001", "Whole milk 1 l · A line's revision changed", "[ ] Keep local · 2", "[ ] Take server · 0",
            "Natural yogurt 150 g · A line's revision changed", "[ ] Keep local · 3", "[ ] Take server · 1", "[Discard draft]");
    }

    @Test public void aStaleDraftIsRecoveredRowByRow() throws Exception {
        staleDraft();
        // With Keep local chosen for milk only, Recover refuses and names the yogurt line that
        // still has no choice. After going back and taking the server's 1 for yogurt, recovery
        // applies milk 2 from the draft and yogurt 1 from the server.
        phone.tap("Keep local · 2"); phone.tap("Recover");
        see("Choose local or server for each line: Natural yogurt 150 g");
        phone.back(); phone.tap("Take server · 1"); phone.tap("Recover");
        see("#WS19001 · Picking", "Picked 2 / 3", "Picked 1 / 4");
        assertFalse(phone.show(), phone.show().contains("conflicts"));
    }

    @Test public void aStaleDraftIsDiscarded() throws Exception {
        staleDraft();
        // Discarding keeps the server's quantities, 0 milk and 1 yogurt, and removes the conflict
        // message.
        phone.tap("Discard draft");
        see("#WS19001 · Picking", "Picked 0 / 3", "Picked 1 / 4");
        assertFalse(phone.show(), phone.show().contains("conflicts"));
    }

    @Test public void aFailedRecoveryReadComparesWithTheOrderOnScreenAndMayStillDiscard() throws Exception {
        staleDraft(); phone.back(); StubServer.stop();
        phone.tap("Recover draft");
        see("Draft recovery · #WS19001", "The order could not be read: no connection to the server", "[ ] Keep local · 2", "[Discard draft]");
        phone.tap("Discard draft");
        Models.Order order = new Models.Order(); order.remoteOrderId = "1901";
        assertFalse(new Store(RuntimeEnvironment.getApplication()).hasPickingDraft(order));
    }

    @Test public void aLinesCategoryIsChangedInTheTree() {
        open("WS19001");
        see("Whole milk 1 l", "Category: Dairy / Milk and yogurt");
        // The tree opens with the line's current Milk and yogurt checked; choosing Cheese and OK
        // changes the shown path to Dairy / Cheese.
        phone.tap("Category");
        see("Category · Whole milk 1 l", "[ ] Dairy", "[x] Milk and yogurt", "[ ] Cheese", "[ ] Fresh produce", "[ ] Fruit");
        phone.tap("Cheese"); phone.tap("OK");
        see("Category: Dairy / Cheese");
    }

    @Test public void aStockIsCountedFromHomeAndItsRecordListed() throws Exception {
        // Before the count, North Depot Store 28 and Central Warehouse 240 make 268, the closed
        // Riverside Depot holds 0, and the history already has two records.
        phone.type("Scan or type a code for its stock", MILK); phone.tap("Calibrate stock");
        see("Calibrate stock · Whole milk 1 l", "All warehouses: 268", "North Depot Store: 28", "Central Warehouse: 240", "Riverside Depot (closed): 0 · closed",
            "Count for North Depot Store", "Count history · 2", "28 (-3) · Damaged: three cartons leaking");
        // An empty count and then -2 are both refused with the same message, and back dismisses it
        // before the next try.
        phone.tap("Save count");
        see("Enter the counted quantity: a whole number of 0 or more"); phone.back();
        phone.type("Counted quantity", "-2"); phone.tap("Save count");
        see("Enter the counted quantity: a whole number of 0 or more"); phone.back();
        // Counting 25 against 28 records -3 with the Damaged reason and the note, and the history
        // grows to 3. The server's record list for sku 2005 is then read back to confirm three
        // records.
        phone.type("Counted quantity", "25"); phone.tap("Damaged"); phone.type("Note (optional)", "two leaking"); phone.tap("Save count");
        see("Saved · North Depot Store: 28 \u2192 25 (-3)", "North Depot Store: 25", "Central Warehouse: 240", "Count history · 3", "North Depot Store · 28 \u2192 25 (-3) · Damaged: two leaking");
        JSONObject records = new JSONObject(get("/retailer-peihu/v1/inventory/goods/calibration/records?sku_id=2005"));
        assertEquals(3, records.getJSONObject("data").getInt("list_count"));
    }

    @Test public void aScanOnHomeCountsEveryWarehouse() throws Exception {
        // A scan on the home screen opens the count for the scanned good without typing.
        phone.scan(WATER);
        see("Calibrate stock · Still water 1.5 l", "North Depot Store: 96", "Central Warehouse: 480");
        // With Apply to all warehouses checked, 100 is saved for each open warehouse: 96 → 100 is
        // +4 and 480 → 100 is -380. The total becomes 224 together with the closed depot's
        // unchanged 24.
        phone.type("Counted quantity", "100"); phone.check("Apply to all warehouses"); phone.tap("Save count");
        see("Saved · North Depot Store: 96 \u2192 100 (+4)", "Saved · Central Warehouse: 480 \u2192 100 (-380)", "All warehouses: 224", "Riverside Depot (closed): 24 · closed");
    }

    /**
     * Reads a path through the app's ApiClient using the Store on the default preferences, which
     * holds the phone's login.
     */
    private static String get(String path) throws Exception {
        Store store = new Store(RuntimeEnvironment.getApplication()); return new ApiClient(store).get(path).toString();
    }
}
