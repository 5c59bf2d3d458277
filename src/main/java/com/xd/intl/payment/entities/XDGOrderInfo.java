package com.xd.intl.payment.entities;

/**
 * The order a payment callback belongs to. orderId starts empty and gets the server's trade number
 * once the order is created.
 */
public class XDGOrderInfo {

    public String orderId;

    public String productId;

    public String roleId;

    public String serverId;

    public String ext;

    public int payPlatform;

    public int orderType;

    public String gameOrderId;

    public boolean isRestore;

    public XDGOrderInfo(String orderId, String productId, String roleId, String serverId, String ext,
                        int payPlatform, int orderType, String gameOrderId, boolean isRestore) {
        this.orderId = orderId;
        this.productId = productId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.ext = ext;
        this.payPlatform = payPlatform;
        this.orderType = orderType;
        this.gameOrderId = gameOrderId;
        this.isRestore = isRestore;
    }
}
