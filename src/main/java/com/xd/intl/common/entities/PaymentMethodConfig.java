package com.xd.intl.common.entities;

/**
 * A payment method the server configures for the CN checkout dialog, shown in descending weight.
 * payType uses the SDK's pay-type names ("Alipay", "WeChatPay", "CloudQuickPay"); name, when set,
 * replaces the tile's default label.
 */
public class PaymentMethodConfig {
    private String payType;
    private String name;
    private int weight;
    private boolean recommend;

    public String getPayType() {
        return payType;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isRecommend() {
        return recommend;
    }
}
