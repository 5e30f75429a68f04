/*
 * Stand-in for the payment service the VIP center buys through (the app's purchase is not
 * rebuilt). Every order answers unpaid; only a test's own call to setPaidForTest marks orders paid.
 */
package billing;

public class BillingService {

    private static boolean paid;

    /** For tests only: the answer the following orders get. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** Places an order for the option vipId of buyType at amount; true if it was paid. */
    public static boolean pay(int buyType, String vipId, String amount) {
        return paid;
    }
}
