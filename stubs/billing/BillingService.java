/*
 * Stand-in for the payment service the VIP center buys through (the app's purchase is not
 * rebuilt). Every order answers unpaid.
 */
package billing;

public class BillingService {

    /** Places an order for the option vipId of buyType at amount; true if it was paid. */
    public static boolean pay(int buyType, String vipId, String amount) {
        return false;
    }
}
