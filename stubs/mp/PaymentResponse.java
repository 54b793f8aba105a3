/*
 * Stand-in for the Fortumo SMS payment library (billing, not rebuilt here). The payment screen's result, read from
 * its intent; without a billing status the payment is unpaid (not sent).
 */
package mp;

import android.content.Intent;

public class PaymentResponse {
    public static final int MESSAGE_STATUS_NOT_SENT = 0;

    private final Intent data;

    public PaymentResponse(Intent data) {
        this.data = data;
    }

    public int getBillingStatus() {
        return data.getIntExtra("billing_status", MESSAGE_STATUS_NOT_SENT);
    }

    public String getCreditAmount() {
        return data.getStringExtra("credit_amount");
    }

    public String getPriceAmount() {
        return data.getStringExtra("price_amount");
    }

    public String getPriceCurrency() {
        return data.getStringExtra("price_currency");
    }

    public String getPaymentCode() {
        return data.getStringExtra("payment_code");
    }
}
