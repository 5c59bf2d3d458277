/*
 * Order-creation parameters for an inline web payment: everything CheckPayParams holds, plus a
 * sub-channel code and a region.
 */
package com.xd.intl.payment.entities;

public class InlineWebPayOrderParams extends CheckPayParams {
    /**
     * 子渠道 CODE
     */
    public String subChannelCode;
    /**
     * 地区
     */
    public String region;

    public InlineWebPayOrderParams(
            String roleId,
            String serverId,
            int payChannelType,
            String currency,
            int zeroFlag,
            String gameOrderId,
            int productQuantity,
            String productId,
            String ext,
            String userId,
            String giftCode,
            String googleEventSessionId,
            String subChannelCode,
            String region,
            String unitPrice,
            String microUnitPrice
    ) {
        // The first twelve and the last two constructor arguments go to CheckPayParams in its
        // order; only subChannelCode and region are kept here.
        super(roleId, serverId, payChannelType, currency, zeroFlag, gameOrderId, productQuantity, productId, ext, userId, giftCode, googleEventSessionId, unitPrice, microUnitPrice);
        this.subChannelCode = subChannelCode;
        this.region = region;
    }
}
