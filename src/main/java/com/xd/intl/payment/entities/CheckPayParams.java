package com.xd.intl.payment.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /trade/v1/client/createOrder for native and Google orders. The QR flow posts
 * ScanQRCodeCheckPayParams to the same endpoint, so fields that mean the same thing carry the same
 * JSON names as there.
 */
public class CheckPayParams {

    @SerializedName("xdRoleId")
    public String roleId;

    @SerializedName("xdServerId")
    public String serverId;

    @SerializedName("channelType")
    public int payChannelType;

    public String currency;

    /**
     * 0 for CN orders (the QR body's country).
     */
    @SerializedName("country")
    public int zeroFlag;

    public String gameOrderId;

    public int productQuantity;

    public String productId;

    @SerializedName("gameExt")
    public String ext;

    @SerializedName("xdUid")
    public String userId;

    public String giftCode;

    @SerializedName("eventSessionId")
    public String googleEventSessionId;

    @SerializedName("price")
    public String unitPrice;

    @SerializedName("priceMicros")
    public String microUnitPrice;

    public CheckPayParams(String roleId, String serverId, int payChannelType, String currency,
                          int zeroFlag, String gameOrderId, int productQuantity, String productId,
                          String ext, String userId, String giftCode, String googleEventSessionId,
                          String unitPrice, String microUnitPrice) {
        this.roleId = roleId;
        this.serverId = serverId;
        this.payChannelType = payChannelType;
        this.currency = currency;
        this.zeroFlag = zeroFlag;
        this.gameOrderId = gameOrderId;
        this.productQuantity = productQuantity;
        this.productId = productId;
        this.ext = ext;
        this.userId = userId;
        this.giftCode = giftCode;
        this.googleEventSessionId = googleEventSessionId;
        this.unitPrice = unitPrice;
        this.microUnitPrice = microUnitPrice;
    }
}
