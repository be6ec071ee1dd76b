package com.bramevan.mall.portal.domain;

import com.bramevan.mall.model.OmsCartItem;

/**
 * A cart line as the cart list returns it; callers also use it as a plain OmsCartItem.
 */
public class CartItemDetail extends OmsCartItem {
}
