/*
 * Declares a final CouponManager class that has no fields or methods.
 */
package com.zenvirel.nxauctionhouse.coupon;

public final class CouponManager {
}
