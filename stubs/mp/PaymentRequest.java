/*
 * Stand-in for the Fortumo SMS payment library (billing, not rebuilt here). The request becomes an intent for the
 * payment screen; nothing here pays.
 */
package mp;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {
    public static final String ACTION_PAYMENT = "mp.PAYMENT";

    private final PaymentRequestBuilder builder;

    private PaymentRequest(PaymentRequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * In this stub the request becomes an intent with an action and the builder's fields as
     * extras, and no library payment screen is targeted.
     */
    public Intent toIntent(Context context) {
        return new Intent(ACTION_PAYMENT)
                .putExtra("serviceId", builder.serviceId)
                .putExtra("serviceSecret", builder.serviceSecret)
                .putExtra("productName", builder.productName)
                .putExtra("displayString", builder.displayString)
                .putExtra("type", builder.type);
    }

    public static class PaymentRequestBuilder {
        private String serviceId;
        private String serviceSecret;
        private String productName;
        private String displayString;
        private int type;

        public PaymentRequestBuilder setService(String serviceId, String serviceSecret) {
            this.serviceId = serviceId;
            this.serviceSecret = serviceSecret;
            return this;
        }

        public PaymentRequestBuilder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public PaymentRequestBuilder setDisplayString(String displayString) {
            this.displayString = displayString;
            return this;
        }

        public PaymentRequestBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(this);
        }
    }
}
