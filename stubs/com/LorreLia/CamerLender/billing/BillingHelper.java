// Stand-in for the in-app billing helper: answers unpaid (setup and inventory work, nothing is owned, a purchase ends unpaid); only a test's setPaidForTest(true) lets a purchase answered RESULT_OK end paid.
package com.LorreLia.CamerLender.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Event purchase);
    }

    public interface ConsumeListener {
        void onConsume(Event purchase, BillingResult result);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private static boolean paid = false;

    private final Set<String> owned = new HashSet<>();
    private String asyncOperation = null;
    private int purchaseRequestCode;
    private String purchaseSku;
    private PurchaseListener purchaseListener;

    public static void setPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws BillingException {
        flagStartAsync("refresh inventory");
        Inventory inventory = new Inventory(owned);
        if (querySkuDetails) {
            inventory.addDetails(moreItemSkus);
            inventory.addDetails(moreSubsSkus);
        }
        flagEndAsync();
        listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener,
                                   String extraData) throws BillingException {
        flagStartAsync("launchPurchaseFlow");
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        act.startActivityForResult(new Intent("com.LorreLia.CamerLender.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("payload", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        if (paid && resultCode == Activity.RESULT_OK) {
            owned.add(purchaseSku);
            listener.onPurchaseFinished(new BillingResult(0, "Purchase successful."), new Event(purchaseSku));
        } else {
            listener.onPurchaseFinished(new BillingResult(1, "Purchase not paid."), null);
        }
        return true;
    }

    public void consumeAsync(Event purchase, ConsumeListener listener) throws BillingException {
        flagStartAsync("consume");
        boolean wasOwned = owned.remove(purchase.getSku());
        flagEndAsync();
        listener.onConsume(purchase, wasOwned ? new BillingResult(0, "Successful consume of sku " + purchase.getSku())
                : new BillingResult(8, "Item not owned: " + purchase.getSku()));
    }

    public void flagEndAsync() {
        asyncOperation = null;
    }

    public void dispose() throws BillingException {
        if (asyncOperation != null) {
            throw new BillingException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
        }
        purchaseListener = null;
    }

    private void flagStartAsync(String operation) throws BillingException {
        if (asyncOperation != null) {
            throw new BillingException("Can't start async operation (" + operation + ") because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }
}
