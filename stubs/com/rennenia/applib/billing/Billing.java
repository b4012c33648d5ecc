package com.rennenia.applib.billing;

/**
 * Stand-in for the store's in-app billing service, which is not rebuilt here. Every purchase
 * answers unpaid; only test code may set it to answer paid.
 */
public final class Billing {

    private static boolean paid = false;

    /** Asks the store to buy the product; true only when it is paid for. */
    public static boolean purchase(String product) {
        return paid;
    }
}
