package com.xd.intl.payment.entities;

import java.io.Serializable;

/**
 * A product as the server sells it. Serializable, because the checkout dialog keeps it in its
 * arguments.
 */
public class ProductSkuInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Decimal text, e.g. "6.00".
     */
    public String salePrice;

    public String currency;

    public String productSkuName;
}
