/*
 * Stand-in for the maker's own helper library nine.material (no registry serves it): the billing
 * part. It answers unpaid; only a test's own call to SetPremiumForTest makes it answer paid.
 */
package nine.material.vending;

import android.content.Context;

public class StoreActivity {

    private static boolean premium = false;

    public static boolean PremiumUserLvl(Context context) {
        return premium;
    }

    // For tests only
    public static void SetPremiumForTest(boolean paid) {
        premium = paid;
    }
}
